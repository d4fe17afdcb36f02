/*
 * Delivers app events to listeners through one instance that getInstance creates on first use,
 * under the class lock. The listener list is copy-on-write, so a listener may register or
 * unregister inside onAction without disturbing the running loop. Such a change takes effect from
 * the next invoke.
 */
package at.grid.themisandroid.util.action;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus: invoke hands an action to every registered listener, on the calling
 * thread.
 */
public class ActionProvider {

    private static ActionProvider INSTANCE;

    private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();

    private ActionProvider() {
    }

    public static synchronized ActionProvider getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ActionProvider();
        }
        return INSTANCE;
    }

    public void invoke(Action action) {
        for (ActionListener listener : listeners) {
            listener.onAction(action);
        }
    }

    public void register(ActionListener listener) {
        // Registering the same listener again by equals is ignored, so it receives each action
        // only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(ActionListener listener) {
        listeners.remove(listener);
    }

    public interface ActionListener {
        void onAction(Action action);
    }
}
