/*
 * Target-name error; distribute shows "Unknown target" when its message is null.
 */
package at.grid.cmd.target;

public class UnknownTargetException extends CommandTargetException {
	
	public UnknownTargetException() {
		super("Unknown target");
	}

	public UnknownTargetException(String s) {
		super(s);
	}
	
}
