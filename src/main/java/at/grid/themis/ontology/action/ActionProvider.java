/*
 * Calls every registered listener in registration order, then clears the action's source, note and
 * id with reset(). A call is dropped while the provider is inactive or already dispatching, unless
 * forced. This lets a listener that fires from inside onAction be ignored.
 */
package at.grid.themis.ontology.action;

import java.util.ArrayList;

public class ActionProvider {

	ArrayList<ThemisActionListener> listeners = new ArrayList<ThemisActionListener>();
	protected boolean dispatching = false;
	boolean active = true;

	public ActionProvider() {
		super();
	}

	public ArrayList<ThemisActionListener> getListeners() {
		return new ArrayList<ThemisActionListener>(listeners);
	}

	public synchronized void invokeAction(ThemisAction actionbox) {
		if (isActive())
			invokeAction(actionbox, false);
	}

	public synchronized void invokeAction(ThemisAction actionbox, boolean force) {
		if ((!isActive() || dispatching) && !force)
			return;

		dispatching = true;
		try {
			for (ThemisActionListener l : listeners) {
				l.onAction(actionbox);
			}
		} finally {
			dispatching = false;
		}
		// Not reached if a listener throws.
		actionbox.reset();
	}

	public boolean isActive() {
		return active;
	}

	public void register(ThemisActionListener l) {
		listeners.add(l);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
