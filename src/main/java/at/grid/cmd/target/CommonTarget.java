package at.grid.cmd.target;

import at.grid.cmd.UISystemException;
import at.grid.cmd.application.CommonApplication;
import at.grid.cmd.application.TargetApplication;
import at.grid.cmd.command.Command;
import at.grid.cmd.command.CommandDistributor;
import at.grid.cmd.command.UnknownCommandException;
import at.grid.cmd.util.StringTool;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The common target implements general commands of the command distributor.
 */
public class CommonTarget extends CommandTarget {
  
  /** Application with common functions */
  private CommonApplication commonApp;

  /** Application managing command targets */
  private TargetApplication targetApp;   
    
	public CommonTarget(CommandDistributor distributor, CommonApplication commonApp, TargetApplication targetApp) {
		// The super constructor calls initialiseCommandList before commonApp and targetApp are set
		// below; the command list uses neither.
		super(distributor, "Common", "Common commands");
    this.commonApp = commonApp;
    this.targetApp = targetApp;
	}
  
  /**
   * Changes the current application directory
   * @param command command statement to be processed
   */
  protected void changeDirectory (Command command) {
    if (command.isHelpRequested()) {
  		StringBuffer sb = new StringBuffer();
  		sb.append("Usage: CD [newdir]\n");
  		sb.append("  Change working directory.");
  		command.getSource().display(sb.toString());
    } else 
    	if (command.getNoOfArgs() == 0) {
    		// Without an argument cd prints the same text as pwd.
    		command.getSource().display("Current directory is: " + commonApp.getCurrentDir().getAbsolutePath());
    } else {
      try {
      	// Only the first argument is used; further arguments and switches are ignored. A missing
      	// directory is reported as an error, not thrown.
      	commonApp.setCurrentDir(command.getArgs(0));
      } catch (FileNotFoundException fnfe) {
      	sendErrorMessage(fnfe.getMessage(), 1, command);
      }
    }
  }
  
  /**
   * Lists all files and directories of the current
   * directory
   * @param command command statement to be processed
   */
  protected void listDirectory (Command command) {
    if (command.isHelpRequested()) {
  		StringBuffer sb = new StringBuffer();
  		sb.append("Usage: DIR\n");
  		sb.append("  Shows the content of the current directory.");
  		command.getSource().display(sb.toString());
    } else {
  		command.getSource().display(
  				StringTool.arraylistToString("Content of '"+ commonApp.getCurrentDir().getAbsolutePath() + "':", 
  				commonApp.getDirectoryContent(), false));
    }
  }
    
  /**
   * Implements the behaviour of the command target by
   * defining and executing the logic for each command.
   * @param command command statement
   */
  @Override
  public void executeCommand (Command command) 
	throws 
	UISystemException, 
	UnknownCommandException, 
	TargetLockedException, 
	UnknownTargetException {
  	// Every name here must also be in initialiseCommandList. distribute calls this only after
  	// hasCommand found the action there, so a name missing from the list is never reached.
  	String cmdName = command.getAction().toLowerCase();
    if (cmdName.equals("help")) {
      showHelp(command);
  	} else if (cmdName.equals("pwd")) {
  		printWorkingDirectory(command);
  	} else if (cmdName.equals("cd")) {
  		changeDirectory(command);
  	} else if (cmdName.equals("dir")) {
  		listDirectory(command);
  	} else if (cmdName.equals("exit")) {
  		exitProgram(command );
  	} else if (cmdName.equals("runmacro")) {
  		runMacro(command);
  	}  else if (cmdName.equals("target")) {
  		selectTarget(command);
  	} else if (cmdName.equals("macropath")) {
  		setMacroPath(command);
  	} else if (cmdName.equals("version")) {
    	showVersion(command);
  	} else {
  		throw new UnknownCommandException ();
  	}
	}
    
  /**
   * Terminates the program
   * @param command command statement to be processed
   */
  protected void exitProgram (Command command) {
    if (command.isHelpRequested()) {
  		StringBuffer sb = new StringBuffer();
  		sb.append("Usage: EXIT\n");
  		sb.append("  Terminates the program.");
  		command.getSource().display(sb.toString());
    } else {
      sendStatusMessage ("Initialising program shut down", 1, command);
      // The status message is sent first because System.exit does not return.
      System.exit(0);
    }
  }
  
  /**
   * Runs a macro, defined by the macro filename.
   * @param command command statement to be processed
   */
  protected void runMacro (Command command) {
    // Needs exactly one argument and at most one switch. Any single switch passes, but only "/q"
    // changes the call below: "runmacro a.mac /x" runs as without a switch.
    if (command.isHelpRequested() || (command.getNoOfArgs() != 1) || (command.getNoOfSwitches() > 1)) {
  		StringBuffer sb = new StringBuffer();
  		sb.append("Usage: RUNMACRO filename [/q]");
  		sb.append("\n  Load and run a command macro. Every line of the file");
  		sb.append("\n  represents a command line which is interpreted and executed");
  		sb.append("\n  as if entered via the keyboard.");
  		sb.append("\n  If the macro cannot be found in the current directory,");
  		sb.append("\n  the common macro path will be used to search for the file.");
  		sb.append("\n  The switch '/q' sets the message echo of.");
  		command.getSource().display(sb.toString());
    } else {
      try {
      	// hasSwitch ignores case, so "/Q" works too.
      	commonApp.runMacro(command.getArgs(0), command.hasSwitch("/q"), command.getSource() );
      } catch (IOException ioE) {
      	sendErrorMessage(ioE.getMessage(), 1, command);
      }
    }
  }

  /**
   * Select an other command target for the command distributor.
   * Without a commandtarget arguments, the list of all command 
   * targets is displayed.
   * @param command command statement to be processed
   * @throws UISystemException
   * @throws TargetLockedException
   * @throws UnknownTargetException
     */            		
  protected void selectTarget (Command command)
	throws UISystemException, TargetLockedException, UnknownTargetException {
		// Any switch, or more than one argument, shows usage and the target list instead of
		// selecting.
		if (command.isHelpRequested() || (command.getNoOfArgs() > 1) || (command.getNoOfSwitches() > 0) ) {
      StringBuffer sb = new StringBuffer();
      sb.append("Usage: TARGET [commandtarget]");
      sb.append("\n  Select one of the command targets.");
      sb.append("\n"+StringTool.arraylistToString("List of targets", targetApp.getTargetList()));
      command.getSource().display(sb.toString());
	  } else {
	  	// With no argument, only the current target and the list are shown. One argument selects a
	  	// target; select may throw TargetLockedException or UnknownTargetException, which execute
	  	// turns into an error message.
	  	if (command.getNoOfArgs() == 0) {
	  	  sendStatusMessage("Current command target: " + targetApp.getCurrentTargetName(), 1, command);
	  	  command.getSource().display(StringTool.arraylistToString("List of targets", targetApp.getTargetList()));
	  	} else {
	  	  // Select new target
	  	  targetApp.select(command.getArgs(0));
	  	}
	  }
	}  

  /**
   * Defines the file path of the default position for all macro files.
   * @param command command statement to be processed
   */
  protected void setMacroPath (Command command) {
    // Needs exactly one argument; switches are ignored.
    if (command.isHelpRequested() || (command.getNoOfArgs() != 1)) {
  		StringBuffer sb = new StringBuffer();
  		sb.append("Usage: MACROPATH path");
  		sb.append("\n  Define the path to common macros. If a macro is not available");
  		sb.append("\n  within the current directory, it is searched for in this");
  		sb.append("\n  common directory.");
  		command.getSource().display(sb.toString());
    } else {
      commonApp.setMacroPath(command.getArgs(0));
    }
  }
    
  /**
   * Prints the available commands for the command target.
   * @param command command statement
   * @throws UnknownTargetException
   */
	protected void showHelp(Command command) throws UnknownTargetException   {
    // help ignores /? and arguments and always prints this text.
    StringBuffer sb = new StringBuffer();
    sb.append("Usage: HELP");
    sb.append("\n  In order to get help for a specific command, enter the");
    sb.append("\n  the command with the switch '/?'. The following commands");
    sb.append("\n  are available for the currently selected target:");
    sb.append("\n  Common commands:");
    sb.append("\n"+commonApp.getCommandList(this));    
    // Target commands are listed only when a current target is selected.
    if(targetApp.hasCurrentTarget()) {
    	sb.append("\n  Target commands:");
    	sb.append("\n"+commonApp.getCommandList(targetApp.getCurrentTarget()));
    }
    command.getSource().display(sb.toString());
	}
    
  /**
   * Prints the current working directory
   * @param command command statement to be processed
   */
  protected void printWorkingDirectory (Command command) {
    if (command.isHelpRequested()) {
  		StringBuffer sb = new StringBuffer();
  		sb.append("Usage: PWD\n");
  		sb.append("  Print current working directory.");
  		command.getSource().display(sb.toString());
    } else {
  		command.getSource().display("Current directory is: " + commonApp.getCurrentDir().getAbsolutePath());
    }
  }
      
  /**
   * Shows the version of the project.
   * @param command command statement to be processed
   */
  protected void showVersion (Command command) {
    if (command.isHelpRequested()) {
  		StringBuffer sb = new StringBuffer();
  		sb.append("Usage: VERSION\n");
  		sb.append("  Display the version of the project.");
  		command.getSource().display(sb.toString());
    } else {
      command.getSource().display(commonApp.getVersion());
    }
  }

	/**
	 * Initialises the list of command identifiers for this target.
	 */
	@Override
	public void initialiseCommandList() {
  	// Add commands to the list
  	commandNames.add("help");
  	// Lowercase names, so hasCommand matches the lowercased action.
  	commandNames.add("pwd");
  	commandNames.add("cd");
  	commandNames.add("dir");
  	commandNames.add("exit");
  	commandNames.add("runmacro");
  	commandNames.add("target");
  	commandNames.add("macropath");
  	commandNames.add("version");
	}

}
