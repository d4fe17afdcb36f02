/*
 * Syntax-error exception; CommandDistributor.distribute catches it and shows its message at the
 * command's source.
 */
package at.grid.cmd.command;

import at.grid.cmd.UserInterfaceException;

public class CommandSyntaxException extends UserInterfaceException {
	
	public CommandSyntaxException() {
		super("Syntax error, check usage");
	}

	public CommandSyntaxException(String s) {
		super(s);
	}
	
}
