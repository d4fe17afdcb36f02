/*
 * Carries an integer action id plus an optional position and a source label. Two actions are equal
 * when their ids match, ignoring position and source. setPosition returns a positioned copy, so
 * one constant action can be reused for many events.
 */
package at.grid.gui.event;

public class Action   {
	

    /**
     * Set only on copies made by setPosition; otherwise 0.
     */
    private int x;
    private int y;
	  private int action = 0;



	  private String source ;


	  public Action(int action)  {
    
      this.action = action;

      source = null;

	  }


  	@Override
		public boolean equals(Object obj) {

  		return is((Action) obj);
		}




  public Action from(Object obj, String msg)
  {
    // The label is the caller's simple class name, then the message; the method returns this for
    // chaining.
    source= obj.getClass().getSimpleName() +": "+msg;

    return this;
  }




    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }


    @Override
    public int hashCode() {
        // Built only from the id, matching equals, which also compares only the id.
        return 159 + action;
    }

  /**
   * Compares the action id of this action with the one of the given action.
   * @return boolean
   * @param obj Action
   */
  public boolean is(Action obj) {

    boolean result = true;

    result &= action == obj.action;

    return result;

  }


    public Action setPosition(int x, int y) {

      Action newAction = new Action(action);

      newAction.source = source;
      newAction.x =x ;
      newAction.y=y;
      return newAction;
    }

}
