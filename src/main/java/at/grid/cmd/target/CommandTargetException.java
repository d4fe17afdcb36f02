/*
 * Parent of target errors; as a UserInterfaceException, CommandTarget.execute reports it as an
 * error.
 */
package at.grid.cmd.target;

import at.grid.cmd.UserInterfaceException;

public class CommandTargetException extends UserInterfaceException {
  
  public CommandTargetException () {
		super();
	}

	public CommandTargetException(String s) {
		super(s);
	}
  
}
