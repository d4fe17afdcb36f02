/*
 * A CommandSyntaxException for an unrecognised argument, with a check-usage default message.
 */
package at.grid.cmd.command;

public class UnknownArgumentException extends CommandSyntaxException {
	
	public UnknownArgumentException() {
		super("Unknown argument, check usage");
	}
	
	public UnknownArgumentException (String s) {
		super(s);
	}
	
}
