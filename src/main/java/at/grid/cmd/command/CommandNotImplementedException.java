/*
 * Exception for a command whose action is not carried out; given a Command, its message quotes
 * that command's action.
 */
package at.grid.cmd.command;

import at.grid.cmd.target.CommandTargetException;

public class CommandNotImplementedException extends CommandTargetException {
	
	public CommandNotImplementedException() {
		super("This command is not yet implemented");
	}
	
	public CommandNotImplementedException (Command command) {
		super("The command '" + command.getAction() + "' is not yet implemented");
	}

	public CommandNotImplementedException (String s) {
		super(s);
	}
	
}
