package at.grid.action;

import java.util.ArrayList;

/**
 * Acts as an event provider.
 * 
 */
public class GridActionProvider {
	/**
	 * List of registered {@link GridActionListener}s.
	 */
	ArrayList<GridActionListener> listeners;

	/**
	 * Constructor.
	 */
	public GridActionProvider() {
		listeners = new ArrayList<GridActionListener>();
	}

	/**
	 * Signals a certain {@link GridAction} to all {@link GridActionListener}s.
	 * 
	 * @param action
	 *            the action to signal.
	 */
	public void invokeAction(GridAction action) {
		// Listeners run in registration order on the calling thread; one that throws stops
		// delivery to the rest.
		for (GridActionListener gridActionListener : listeners) {
			gridActionListener.onAction(action);
		}
	}

	/**
	 * Register a {@link GridActionListener}.
	 * 
	 * @param l
	 *            the {@link GridActionListener}.
	 */
	public void register(GridActionListener l) {
		// Duplicates are not filtered, so a listener registered twice is called twice.
		listeners.add(l);
	}
}
