package at.grid.cmd.command;

import at.grid.cmd.application.CommonApplication;
import at.grid.cmd.application.Message;
import at.grid.cmd.application.MessageApplication;
import at.grid.cmd.application.TargetApplication;
import at.grid.cmd.target.CommandTarget;
import at.grid.cmd.target.CommonTarget;
import at.grid.cmd.target.MessageTarget;
import at.grid.cmd.target.TargetLockedException;
import at.grid.cmd.target.UnknownTargetException;
import at.grid.cmd.terminal.NullTerminal;

import java.io.File;
import java.io.IOException;

/** The class CommandDistributor forwards a command object to the
 * related target objects. These target objects are identified
 * by the unique target name of the command object.<br/>
 * Target management methods are provided including the addition
 * of new targets and the selection of active targets.    
 */
public abstract class CommandDistributor {
	
	/** General applications */
	protected CommonApplication commonApp;

	/** CommonTarget object, a default target */
	private CommonTarget common;
	/** Error message */
	private String errormessage;	
	/** MessageTarget object, a default target */
	private MessageTarget message;
	/** Messageapplication object */
	private MessageApplication messageApp;
	/** TargetApplication object */
	private TargetApplication targetApp;	
	/** Error flag */
	private boolean haderror = false;
	
	/**
	 * Default constructor.
	 */
	public CommandDistributor() {
	  this("Version not defined");
	}

	/**
	 * Standard constructor.
	 * This constructor sets automatically the specified version of the
	 * project.
	 * @param version project version
	 */
	public CommandDistributor(String version) {
		// Application objects must exist first. The internal targets receive commonApp and
		// targetApp, and setVersion writes to commonApp.
		initialiseApplicationObjects();
		initialiseInternalTargets();    
    // Set version of the program
    setVersion(version);
	}
	
	/**
	 * Creates and initalises all application objects which can be
	 * used by the command target objects.
	 */
	private final void initialiseApplicationObjects() {
		messageApp = new MessageApplication(100,100);
		targetApp = new TargetApplication(this);
		commonApp = new CommonApplication(this);		
	}
	
	/**
	 * Creates and initialises the internal target objects, which
	 * are default components of the command distributor
	 */
	private final void initialiseInternalTargets() {
		// common is not registered with targetApp. distribute asks it first for every command, so
		// its command names take precedence over any target's, whatever target the command names.
		common = new CommonTarget (this, commonApp, targetApp);
    message = new MessageTarget(this, messageApp);
    //  Add internal objects as targets
    targetApp.addTarget(message);
	}

	/**
	 * Adds a new command target to the command handler
	 * @param target new command target
	 */
	public void connectTarget(CommandTarget target) {
		targetApp.addTarget(target);
	}
	
	/**
	 * Distributes the command object to the related target object and
	 * sends possible error messages.
	 * @param command command currently processed
	 */
	public final void distribute(Command command) {
		String errMsg;
		try {
			// The flag is reset for each command. Any error reported while this command runs,
			// including through CommandTarget.sendErrorMessage, sets it again. Shortcuts are
			// replaced before the common lookup, so "x" and "ls" reach CommonTarget as "exit" and
			// "dir".
			haderror = false;
			// Replace command if applicable
			replaceShortcut(command);
			// First, check common commands: if valid then execute them
			if (common.hasCommand(command))
			{ 
				common.execute (command);
			} else {
				// Command is not an common command: check for target...
				CommandTarget t = null;
				// An explicit target wins over the current target. getTarget throws
				// UnknownTargetException for an unknown name, which is handled below.
				if (command.hasTarget()) {
					// Get user defined target
					t = targetApp.getTarget(command.getTarget());
				} else {
					// No target defined 
					if (targetApp.hasCurrentTarget()) {
						t = targetApp.getCurrentTarget();
					} else {
						// UnknownCommandException is a CommandSyntaxException, so it lands in the
						// first catch.
						throw new UnknownCommandException ();
					}					
				}
				// Execute command
				t.execute (command);
			}
			// Exceptions inside t.execute or common.execute are reported by CommandTarget.execute
			// and do not reach these catches.
			return;
		} catch(CommandSyntaxException cse) {
			errMsg = cse.getMessage(); 
		} catch (UnknownTargetException ute) {
			// Falls back to a fixed text when the exception carries no message.
			errMsg = ute.getMessage()==null ? "Unknown target" : ute.getMessage();
		}
		sendErrorMessage (errMsg, command);
	}
	
	/**
	 * Gets the current directory of the application
	 * @return current directory
	 */
	public File getCurrentDir() {
		return commonApp.getCurrentDir();
	}
	
	/**
	 * Returns the error message.
	 * @return error message
	 */
	public String getErrorMessage() {
		return errormessage;
	}
	
  /**
   * Returns the message handler object.
   * @return messageapplication object   
   */
  public MessageApplication getMessageHandler() {
  	return messageApp;
  }

	/**
	 * Provides the current status of the last command.
	 * @return true if an error has occured, false otherwise
	 */
	public boolean hadError() {
		return haderror;
	}
	
	/** 
	 * Replaces built-in command shortcuts by the official command.
	 * @param command command statement command
	 */
	public final void replaceInternalShortcut (Command command) {
		// Command already lowercases the action, so exact lowercase comparison is enough. Only the
		// action changes, not getText().
		String cmdName = command.getAction();
		String newCmdName = null;
		// Check whether command shortcut exists
		if (cmdName.equals("x")) {
			// Change to exit command
			newCmdName = "exit";
		} else if (cmdName.equals("r")) {
			// Change to runmacro command
			newCmdName = "runmacro";
		} else if (cmdName.equals("t")) {
			// Change to target command
			newCmdName = "target";
		} else if (cmdName.equals("ls")) {
			// Change to dir command
			newCmdName = "dir";
		}
		if (newCmdName != null) {
			command.setAction(newCmdName);
		}
	}
	
	/** 
	 * Replaces command shortcuts by the official command.
	 * This method may be overridden by inherited classes and
	 * by default calls the method replaceInternalShortcut.
	 * @param command command statement command
	 */
	public void replaceShortcut (Command command) {
		// Call internal method
		replaceInternalShortcut (command);
	}
	
	/**
	 * Executes a list of commands from a macro file.
	 * The output is sent to a null terminal.
	 * @throws IOException
	 * @param fileName Filename of the macro file
	 */
	public void runMacro (String fileName) throws IOException {
		// false sits where CommonTarget.runMacro passes hasSwitch("/q"); output goes to a
		// NullTerminal.
		commonApp.runMacro(fileName, false, new NullTerminal() );
	}
	
	/**
	 * Executes a list of commands from a string text value.
	 * @param text text of the command file
	 * @param source source of the text string
	 */
	public void runMacroString (String text, CommandSource source) {
		commonApp.runMacroString(text,false,source);
	}
	
	/**
	 * Procedure to set and display error message
	 * @param message new error message
	 * @param command command producing the error
	 */
	public final void sendErrorMessage (String message, Command command) {
	  // First, display message at the command source
		command.getSource().displayMessage(messageApp.newMessage(message, "Distributor", 1, Message.ERROR));
		// Store it and set error flag
		this.haderror = true;
		// Unlike setError, this also shows the message at the command source.
		this.errormessage = message;
	}
	
	/**
	 * Sets the error flag and a user specified error message.
	 * @param errmsg error message
	 */
	public void setError (String errmsg) {
		// Records the error without displaying it. CommandTarget.sendErrorMessage displays first,
		// then calls this.
		haderror = true;
		errormessage = errmsg;
	}

	/**
	 * Selects a target as command request of the current user. This target will be used
	 * to address all subsequent commands, if the commands itself do not contain
	 * a target specification.
	 * @param targetName name of the target for the subsequent commands
	 * @throws TargetLockedException
	 * @throws UnknownTargetException
	 */
	public void setTarget (String targetName) 
	throws TargetLockedException, UnknownTargetException {
		targetApp.select(targetName);
	}

  public void setVersion(String version)
  {
    commonApp.setVersion(version);
  }

}
