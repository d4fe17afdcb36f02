/*
 * Thrown for unknown actions, and by distribute when no target is available.
 */
package at.grid.cmd.command;

public class UnknownCommandException extends CommandSyntaxException {
	
	public UnknownCommandException() {
		super("Unknown command");
	}
	
	public UnknownCommandException (String s) {
		super(s);
	}
	
}
