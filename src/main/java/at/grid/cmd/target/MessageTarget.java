/*
 * Built-in target named "Message" whose only command, list, shows each message held by the
 * distributor's MessageApplication at the command's source. CommandDistributor registers it with
 * its target application at start-up.
 */
package at.grid.cmd.target;

import at.grid.cmd.application.MessageApplication;
import at.grid.cmd.command.Command;
import at.grid.cmd.command.CommandDistributor;
import at.grid.cmd.command.UnknownCommandException;

/**
 * Command target for the message list management.
 */
public class MessageTarget extends CommandTarget {

	/** Messageapplication object */
	private MessageApplication application;

	public MessageTarget(CommandDistributor distributor, MessageApplication application) {
		super(distributor, "Message", "Message list management");
		this.application = application;
	}

	/**
	 * Walks indexes 0 to getNoOfMessages()-1, one display call per message; with no messages
	 * nothing is shown.
	 */
	public void exeList (Command command) {
		for (int i = 0; i < application.getNoOfMessages(); i++) {
			command.getSource().display(application.getMessage(i).toString());
		}
	}

	/**
	 * @see at.grid.cmd.target.CommandTarget#executeCommand(at.grid.cmd.command.Command)
	 */
	@Override
	public void executeCommand(Command command)
		throws UnknownCommandException {
		String cmdName = command.getAction().toLowerCase();
    // Any other action throws UnknownCommandException, which CommandTarget.execute turns into an
    // error message.
    if (!cmdName.equals("list")) 
    	throw new UnknownCommandException();  
    exeList(command);
	}

	/**
	 * @see at.grid.cmd.target.CommandTarget#initialiseCommandList()
	 */
	@Override
	public void initialiseCommandList() {
    commandNames.add("list");
	}

}
