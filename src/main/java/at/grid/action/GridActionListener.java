package at.grid.action;

/**
 * Interface for event listener.
 * 
 */
public interface GridActionListener {
	/**
	 * Function called when an Action is invoked.
	 * 
	 * @param action
	 *            Action that has happened.
	 */
	void onAction(GridAction action);
}
