/*
 * Callback that ActionProvider invokes for each fired action and its source.
 */
package at.grid.gui.event;

public interface ActionListener {


	public void onAction(Action action, Object source);


}
