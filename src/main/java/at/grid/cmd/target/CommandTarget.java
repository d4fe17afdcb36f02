package at.grid.cmd.target;

import at.grid.cmd.UISystemException;
import at.grid.cmd.UserInterfaceException;
import at.grid.cmd.application.Message;
import at.grid.cmd.command.Command;
import at.grid.cmd.command.CommandDistributor;
import at.grid.cmd.command.UnknownCommandException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The command target is an abstract class, which is extended by
 * the implementation of user command targets. 
 * After creation a command target object is assigned to a command distributor.
 */
public abstract class CommandTarget {

	/** Distributor of the command target */
	public CommandDistributor distributor;

	/** Name of the command target; string without spaces */
	private String name;
	/** Should the command target always be able to receive command statement */
	private boolean alwaysAccessable;
	/** Descriptive name of the command target */
	private String descript;
	/** Implemented commands */
	protected ArrayList<String> commandNames;

	/**
	 * initialiseCommandList runs inside this constructor, before any subclass constructor body.
	 * Overrides must not use subclass fields, which are still unset. commandNames must be created
	 * before that call.
	 */
	public CommandTarget (CommandDistributor distributor, String targetName, String description) {
		this.distributor = distributor;
		name = new String (targetName);
		descript = new String (description);
		alwaysAccessable = false;
		commandNames = new ArrayList<String>();
		initialiseCommandList();
	}
	
	/**
	 * Executes a command object.
	 * The method calls the internal executeCommand method and
	 * sends an error message if the execution fails.
	 * @param command command to be executed
	 */
	public void execute(Command command) { 
		String errMsg;
		// Every exception from executeCommand becomes an error message with priority 1, so execute
		// throws none to its caller.
		try {
			// Call specific execute command method
			executeCommand (command);
			return;
		} catch( UserInterfaceException uie ) {
			errMsg = uie.getMessage() == null ? "Unspecified user interface exception" : uie.getMessage();
		} catch ( UISystemException uise ) {
			errMsg = uise.getMessage() == null ? "User interface system exception" : uise.getMessage();
		} catch ( Exception ex ) {
			// Without a message, the exception's toString is used so its type is still shown.
			errMsg = ex.getMessage() == null ? "Serios problem: "+ex : "Serios problem: "+ex.getMessage();
		}
		sendErrorMessage (errMsg, 1, command);
	}

	/**
	 * Executes the specific command object.
	 * This method needs to be implemented in subclasses, in order
	 * to connect the user specific functionality to the command object. 
	 * @param command command to be executed
	 */
	public abstract void executeCommand (Command command) 
  throws 
  UISystemException, 
  UnknownCommandException, 
  TargetLockedException, 
  UnknownTargetException;
	
	/**
	 * Get all commands associated with the command target
	 * @return array of command names
	 */
	public String[] getCommandList() {
		// Copy list of commands into array of strings
		String[] strArray = new String[commandNames.size()];
		// A sorted copy; commandNames keeps its insertion order.
		for (int iz=0; iz<commandNames.size(); iz++) {
			strArray[iz] = new String (commandNames.get(iz)) ;			
		}
		// Sort commands alphabetically
		Arrays.sort(strArray);
		// Return commands as array of strings
		return strArray;
	}
	
	/**
	 * Returns the description of the command target.
	 * @return description of the command target.
	 */
	public String getDescription() {
		return descript;
	}
	/**
	 * Returns the name of the command target.
	 * @return name of the command target.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns whether the command target has a command or not.
	 * @param command command statement to be checked
	 * @return true if command statement is valid, otherwise false
	 */
	public boolean hasCommand(Command command) {
    // Case-sensitive match on the action, which Command lowercases, so names must be added in
    // lowercase.
    return commandNames.contains(command.getAction()); 
	}
	
	/**
	 * Initialise all commands which are available for the command target
	 */
	public abstract void initialiseCommandList();
	
	/**
	 * Special targets, which are always accessible for the command distributor
	 * @return true if command target is generally available, false otherwise
	 */
	public boolean isAlwaysAccessable() {
		return alwaysAccessable;
	}
		
	/**
	 * Procedure to set and display error message
	 * @param message new error message
	 * @param priority message priority
	 * @param command command producing the error
	 */
	public void sendErrorMessage (String message, int priority, Command command) {
	  // First, display message at the command source
		command.getSource().displayMessage(distributor.getMessageHandler().newMessage(message, getName(), priority, Message.ERROR));
		// Store it and set error flag
		this.distributor.setError(message);
	}
	
	/**
	 * Procedure to display info message
	 * @param message new info message
	 * @param priority message priority
	 * @param command command producing the message
	 */
	public void sendInfoMessage (String message, int priority, Command command) {
		// The last newMessage argument differs per method: 0 ok, 1 problem, 2 error, 3 status, 5
		// info. Unlike sendErrorMessage, none of these sets the distributor's error flag.
		command.getSource().displayMessage(distributor.getMessageHandler().newMessage(message, getName(), priority, Message.INFO));
	}

	/**
	 * Procedure to display ok message
	 * @param message new ok message
	 * @param priority message priority
	 * @param command command producing the message
	 */
	public void sendOkMessage (String message, int priority, Command command) {
		command.getSource().displayMessage(distributor.getMessageHandler().newMessage(message, getName(), priority, Message.OK));
	}

	/**
	 * Procedure to display problem message
	 * @param message new problem message
	 * @param priority message priority
	 * @param command command producing the message
	 */
	public void sendProblemMessage (String message, int priority, Command command) {
		command.getSource().displayMessage(distributor.getMessageHandler().newMessage(message, getName(), priority, Message.PROBLEM));
	}
	
	/**
	 * Procedure to display status message
	 * @param message new status message
	 * @param priority message priority
	 * @param command command producing the message
	 */
	public void sendStatusMessage (String message, int priority, Command command) {
		command.getSource().displayMessage(distributor.getMessageHandler().newMessage(message, getName(), priority, Message.STATUS));
	}

	/**
	 * Defines whether the command target is always accessible by the command distributor
	 * or not.
	 * @param always true = always accessible, false otherwise
	 */
	public void setAlwaysAccessable(boolean always) {
		alwaysAccessable = always;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return name + " (" + descript + ")";
	}

}
