/*
 * Sends an action to every registered listener, in registration order, while the provider is
 * active. deactivate silences all three invokeAction overloads until activate is called. The
 * positioned overload gives each listener its own copy from Action.setPosition.
 */
package at.grid.gui.event;

import java.util.ArrayList;

public class ActionProvider {
	
	
	 ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

  private boolean active = true;

  public synchronized void activate()
  {
    active = true;
  }

  public synchronized void deactivate()
  {
    active = false;
  }


	public void invokeAction(Action action)
	{
    if (active)
		for (ActionListener l :listeners) l.onAction(action, null);
	}

	
	
	public void invokeAction(Action action, Object source)
	{
    if (active)
		for (ActionListener l :listeners) l.onAction(action, source);
	}


	public void invokeAction(Action action, Object source, int x, int y)
	{

    if (active)
		for (ActionListener l :listeners) l.onAction(action.setPosition(x, y), source);
	}





	
	public void register(ActionListener listener)
	{
		listeners.add(listener);
	}
	

	
	

}
