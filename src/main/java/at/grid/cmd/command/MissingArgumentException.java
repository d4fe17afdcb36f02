/*
 * A CommandSyntaxException for a command that lacks an argument.
 */
package at.grid.cmd.command;

public class MissingArgumentException extends CommandSyntaxException {
	
	public MissingArgumentException() {
		super("Missing argument, check usage");
	}
	
	public MissingArgumentException (String s) {
		super(s);
	}
	
}
