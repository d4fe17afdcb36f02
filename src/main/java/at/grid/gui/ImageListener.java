/*
 * Callback interface that receives image positions as row and column, both for clicks and for
 * position reports.
 */
package at.grid.gui;

public interface ImageListener {

	public void imageClicked(int imageRow, int imageCol);

	public void imagePosition(int imageRow, int imageCol);

}
