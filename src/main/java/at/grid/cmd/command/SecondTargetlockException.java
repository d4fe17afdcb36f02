/*
 * A UISystemException whose default message says another target is already locked.
 */
package at.grid.cmd.command;

import at.grid.cmd.UISystemException;

public class SecondTargetlockException extends UISystemException {
	
	public SecondTargetlockException() {
		super("Another target is already locked");
	}
	
	public SecondTargetlockException (String s) {
		super(s);
	}
	
}
