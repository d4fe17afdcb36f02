/*
 * Signals a locked target; given a CommandTarget, the message quotes its name from getName().
 */
package at.grid.cmd.target;

public class TargetLockedException extends CommandTargetException {
  
  public TargetLockedException () {
		super("Current target is locked");
	}
	
	public TargetLockedException (CommandTarget target) {
		super("Current target '" + target.getName() + "' is locked");
	}

	public TargetLockedException(String s) {
		super(s);
	}
  
}
