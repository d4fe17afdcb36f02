/*
 * Declares the single callback that ActionProvider calls for each dispatched ThemisAction.
 */
package at.grid.themis.ontology.action;

public interface ThemisActionListener {
	public void onAction(ThemisAction actionbox);
}
