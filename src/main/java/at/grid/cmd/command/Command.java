package at.grid.cmd.command;

import at.grid.cmd.application.Message;
import at.grid.cmd.application.MessageApplication;

import java.security.InvalidParameterException;
import java.util.StringTokenizer;

/**
 * The Command object represents a command statement command.
 * The fixed objects of the command (e.g. action command, arguments
 * and switches) are extracted on initialisation.<br/>
 * There are the following identifiers for arguments,
 * switches and values:<br/>
 * <ul>
 *   <li>Arguments: '<b>text</b>'</li>
 *   <li>Switches: '<b>/switchtext</b>' or '<b>/switchtext=value</b>'</li>
 *   <li>redirect: '<b>&gt;outputfile</b>'</li>
 * </ul>
 * The command string is parsed as follows:
 * <ul>
 *   <li>The command statement is divided into two parts, which can be
 *     addressed as 'target' and 'action'.</li>
 *   <li>The target is the object or receiver of the command statement;
 *    this is an optional part.</li>
 *   <li>The action consists of the command component of the statement,
 *     the arguments for the command and possible additional
 *     definitions of the command environment, e.g. optional  attributes
 *     or parameters.</li>
 * </ul>
 */
public class Command {

	/** The command part of the input string which defines the action */
	private String action; 
	/** The array of arguments in the input string */
	private String[] args; 
	/** user requests help (specified via /?)
	 * Usually means that the help for this function should
	 * be displayed.  */
	private boolean helpRequested; 
	/** The redirect file name */
	private String redirect; 
	/** The array of switch values in the input string. These values may be
	 * null if no specific values are used */
	private String[] switchValues; 
	/** The array of switches in the input string */
	private String[] switches; 
	/** The command text fed into the command line. This text is defined
	 * as the concatination of the action command and all subsequent
	 * arguments, switches including their optional values and the redirect operator,
	 * if applied.<br/>
	*/
	private String text;

	/** Source of the command */
	private CommandSource source;

	/** Target of the command, if specified */
	private String target;
	
	/** Command line definition */
	private String commandLine;
	
	/** Exclusive mode active? */
	private boolean exclusive;
	
	/**
	 * Default constructor.<br/>
	 * Builds a new Command object for the specified input command statement line
	 * and the source. If a target is specified in the command line, it
	 * is extracted.
	 * @param source object of the command
	 * @param line command statement command line
	 * @throws InvalidParameterException
	 */
	public Command(CommandSource source, String line) {
		// Check input parameters
		if (line.equals("")) {
			// Only the exact empty string is rejected here, before any other field is set.
			throw new InvalidParameterException("No action text provided");
		}			
		this.source = source;
		// target must be null before parseText runs. Null tells it no target was given, so it may
		// take one from a "name." prefix or fall back to "".
		target = null;
		// Get command line and store it
		commandLine = new String(line);
		// Evaluate command line elements
		parseText(line);	
		// Set to non-exclusive mode
		exclusive = false;
	}

	/**
	 * Leading constructor.<br/>
	 * Builds a new Command object for the specified input command statement line
	 * and the source. If a target is specified in the command line, it
	 * is extracted.
	 * @param source object of the command
	 * @param targetName name of the communication partner in the case the target is already specified
	 * @param line command statement command line
	 * @throws InvalidParameterException
	 */
	public Command(CommandSource source, String targetName, String line) {
		// Check input parameters
		if (targetName.equals("") || line.equals("")) {
			throw new InvalidParameterException("No target or action text provided");
		}			
		this.source = source;
		// A non-null target here makes parseText reject a line that also carries a "name." prefix
		// ("Double target definition").
		target = new String (targetName);
		// Get command line and store it
		commandLine = new String(line);
		// Evaluate command line elements
		parseText(line);	
		// Set to non-exclusive mode
		exclusive = false;
	}
		
	/**
	 * Parses the command statement and filles the data structures.
	 * Command statement shortcuts '>', ':' and '&' are evaluated.
	 * ">ABC" is converted to "target ABC", ":ABC" and "&ABC"
	 * are converted to "runmacro ABC".
	 * @param input command statement command line
	 */
	private void parseText (String input) 
	{
		// Preprocessing
		String text = input;
		// Commands beginning with '>' are converted to "target" commands
		if (text.startsWith(">")) {
			// The three prefixes are tested in this order on the running text. Each replacement
			// starts with a letter, so at most one applies: ">:m" becomes "target :m". The
			// inserted blank makes the rest a separate token.
			text = "target " + text.substring(1);
		}
		// Commands beginning with ':' are converted to "runmacro" commands
		if (text.startsWith(":")) {
			text = "runmacro " + text.substring(1);
		}
		// Commands beginning with '&' are converted to "runmacro commands"
		if (text.startsWith("&")) {
			text = "runmacro " + text.substring(1);
		}
		// The action is defined as the part from the command line string 
		// until the first " "
		StringTokenizer st = new StringTokenizer (text, " ");
		if (st.countTokens() == 0) {
			throw new InvalidParameterException("No action text provided");
		}
		// The maximum number of arguments is the overall number of tokens minus
		// one token used for the action 
		String[] tokens = new String[st.countTokens()-1];
		// Get action component from the statement text
		action = st.nextToken().toLowerCase();
		// Split the action text into command target and action
		StringTokenizer stTargets = new StringTokenizer (action, ".");
		// The action is lowercased before this split, so "Shell.Run" gives target "shell" and
		// action "run". StringTokenizer skips empty parts, so ".run" or "run." counts as one part
		// and the action keeps its dot. "a.b.c" is rejected.
		if (stTargets.countTokens() == 1) {
			// means that no prefixed target name (e.g. "SHELL.") 
			// so use functional target
			if (target == null) {
				// An empty target, never null, marks "no target"; hasTarget relies on this.
				target = new String();
			}
		} else if (stTargets.countTokens() == 2) {
			// Found prefixed target
			if (target != null) {
			  // constructor also provided a target description
				throw new InvalidParameterException ("Double target definition");
			}
			// Taken from the lowercased action, so a prefixed target is always lowercase.
			target = stTargets.nextToken();
			action = stTargets.nextToken();
		} else {
			throw new InvalidParameterException("Parsing error of action string");
		}
		// From the leading tokenizer get the remaining tokens
		StringBuffer buffer = new StringBuffer ();
		// text starts with the action without its target prefix, then adds every token after a
		// single blank, redirect tokens included. Example: "Shell.Run  a /x=1 >out" gives text
		// "run a /x=1 >out".
		buffer.append(action);
		int ab = 0;
		int snr = 0;
		// tokens was sized from countTokens() before the action was taken, so it holds exactly the
		// remaining tokens. Runs of blanks count as one separator. This pass only counts, so args
		// and switches can be sized exactly; a redirect token is counted in neither.
		for (int z=0; z<tokens.length; z++) {
			tokens[z] = st.nextToken();
			// Check, whether the token is an argument or a switch definition
			if (tokens[z].startsWith("/")) {
				snr++;
			} else
				if (tokens[z].startsWith(">")) {
					// redirection needs to be stored in a separate variable
				} else
		  	{
		  		ab++;
		  	}
			// Concat the token
			buffer.append(" ");
			buffer.append(tokens[z]);
		}

		// Store full command text
		this.text = buffer.toString();
		// redirect stays null unless a '>' token follows. A later '>' token overwrites an earlier
		// one, and a bare ">" gives "", which still counts as a redirect.
		redirect = null;
				
		// Store the tokens as array of strings
		args = new String[ab];
		// switchValues runs parallel to switches: index i in both arrays belongs to the same
		// switch.
		switches  = new String[snr];
		switchValues = new String[snr];
		int iab = 0;
		int isnr = 0;
		for (int iz=0; iz<tokens.length; iz++) {
			if (tokens[iz].startsWith("/")) {
				// Token is a switch definition
				// Divide the switch text into switch and value components
				StringTokenizer stToken = new StringTokenizer(tokens[iz], "=");
				// The switch name keeps its leading '/', so lookups must pass "/size", not "size".
				// Only the part after the first run of '=' becomes the value: "/x=a=b" gives "a",
				// "/x=" gives null.
				switches[isnr] = new String (stToken.nextToken());
				// User requests help?
				if (switches[isnr].equals("/?")) {
					// Compares only the part before '=', so "/?=1" also requests help; "/?" must
					// match exactly.
					setHelpRequested(true);
				}
				// Value assigned?
				if (stToken.hasMoreTokens()) {
					// Yes, assigned
					switchValues[isnr] = new String(stToken.nextToken());
				} else {
					// No values
					switchValues[isnr] = null;
				}
				isnr++;
			} else {
				if (tokens[iz].startsWith(">")) {
					// substring(1) drops the '>', leaving the bare file name.
					redirect = tokens[iz].substring(1);
					// redirection needs to be stored in a separate variable
				} else {
					// Token is an argument
					args[iab] = new String (tokens[iz]);
					iab++;
				}
			}
		}
	}
	
	/**
	 * Sets the helpRequested property.
	 * @param help true if the user requests help, false otherwise
	 */
	private void setHelpRequested(boolean help) {
		this.helpRequested = help;
	}

	/**
	 * Returns the action component of the command statement.
	 * @return action command
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Returns the array of arguments defined in the command statement.
	 * @return all command arguments
	 */
	public String[] getAllArgs() {
		// Returns the internal array itself, as do the other getAll methods; changing its elements
		// changes this command.
		return args;
	}

	/**
	 * Returns the array of values assigned to switches defined in
	 * the command statement.
	 * @return all associated switch values
	 */
	public String[] getAllSwitchValues() {
		return (switchValues);
	}

	/**
	 * Returns the array of switch identifiers defined in the command statement
	 * @return all command switches
	 */
	public String[] getAllSwitches() {
		return switches;
	}

	/**
	 * Returns the command argument associated with the specified index.
	* @param index index of the argument in the list of all arguments of the command statement
	 * @return argument
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public String getArgs(int index) {
		// Only the upper bound is checked here; a negative index reaches args[index], which throws
		// ArrayIndexOutOfBoundsException itself.
		if (index >= getNoOfArgs()) {
			throw new ArrayIndexOutOfBoundsException ("Index " + index + " exceeds number of arguments: " + getNoOfArgs() );
		}
		return args[index];
	}

	/**
	 * Returns the number of arguments defined in the command statement.
	 * @return number of arguments
	 */
	public int getNoOfArgs() {
		return args.length;
	}

	/**
	 * Returns the number of switches defined in ths command statement, regardless
	 * whether a value has been assigned to it.
	 * @return number of command switches
	 */
	public int getNoOfSwitches() {
		return switches.length;
	}
	
	/**
	 * Get redirect file
	 * @return redirect file name
	 */
	public String getRedirect() {
		return redirect;
	}

	/**
	 * Returns the source object associated with this command.
	 * @return command source, originator of the command statement
	 */
	public CommandSource getSource() {
		return source;
	}

	/**
	 * Returns the index number of a specific switch identified by its name, e.g. '/size'.
	 * Returns -1 if the switch does not exist in the command statement.
	 * @param switchIdent name of switch
	 * @return index of the switch name
	 */
	public int getSwitchIndex(String switchIdent) {
		// Comparison ignores case, and the first match wins when a switch appears twice.
		int z = -1;
    for (int iz=0; (iz<switches.length) && (z < 0); iz ++) {
    	if (switches[iz].toLowerCase().equals(switchIdent.toLowerCase())) {
    	  z = iz;
    	}
    }
    return z;
	}
	
	/**
	 * Returns the switch value for an individual switch, identified by
	 * its index.
	 * The index has to be within the range of available switches.
	 * @param index index of the switch
	 * @return switch value
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public String getSwitchValue(int index) {
		if (index >= getNoOfSwitches()) {
			throw new ArrayIndexOutOfBoundsException ("Index " + index + " exceeds number of switches: " + getNoOfSwitches() );
		}
		return switchValues[index];
	}
	
	/**
	 * Returns the switch value for a specific switch, identified via
	 * its name. If the switch is not assigned to the command statement or 
	 * no value is associated with the switch, 'null' is returned.
	 * @param switchName name of the switch
	 * @return associated switch value, null if value not available or switch not assigned to the command statement
	 */
	public String getSwitchValue(String switchName) {
		// null comes back both for an absent switch and for a switch given without a value;
		// hasSwitch tells them apart.
		int z = getSwitchIndex(switchName);
	  if (z < 0) {
	  	return null;
	  } else {
	  	return getSwitchValues(z);
	  }
	}

	/**
	 * Returns the switch value for an individual switch, identified by
	 * its index.
	 * The index has to be within the range of available switches.
	 * Please note: this method shows always the same behaviour as
	 * the getSwitchValue method.
	 * @param index index of the switch
	 * @return switch value
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public String getSwitchValues(int index) {
		return getSwitchValue(index);
	}
	
	/**
	 * Returns an identifier of an individual switch. The switch is identified via
	 * its index within the array of switches.
	 * @param index index of the switch identifier, counting from 0
	 * @return switch identifier
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public String getSwitches(int index) {
		if (index >= getNoOfSwitches()) {
			throw new ArrayIndexOutOfBoundsException ("Index " + index + " exceeds number of switches: " + getNoOfSwitches() );
		}
		return switches[index];
	}

	/**
	 * Returns the name of the command target.
	 * @return command target, empty string if no target specified
	 */
	public String getTarget() {
		return target;
	}
	
	/**
	 * Return full input command statement text. This text is defined
	 * as the concatination of the action command and all subsequent
	 * arguments, switches including their optional values and the redirect operator.
	 * The original text may not correspond 1:1 to this redefinition of
	 * the command statement.
	 * @return command statement text
	 */
	public String getText() 
	{
		return text;
	}

	/**
	 * Returns whether the command statement contains a redirect operator or not. 
	 * @return true if command output redirect exists, false otherwise
	 */
	public boolean hasRedirect() {
		return (redirect != null);
	}
	
	/**
	 * Returns whether the command statement contains a switch or not.
	 * Usually this method is used to check whether a flag is set or not.
	 * @param name name of the switch
	 * @return true if switch found otherwise false
	 */
	public boolean hasSwitch(String name) {
		boolean exists = false;
    for (int iz=0; (iz<switches.length) && (exists == false); iz ++) {
    	if (switches[iz].toLowerCase().equals(name.toLowerCase())) {
    	  exists = true;
    	}
    }
    return exists;
	}
	
	/**
	 * Returns whether the command statement contains a command target or not. 
	 * @return true if command target exists, false otherwise
	 */
	public boolean hasTarget() {
		// After either constructor target is never null: the given name, the prefix, or "".
		return !(target.equals(""));
	}

	public boolean isExclusive() {
		return exclusive;
	}
	
	/**
	 * Returns whether the user requested help for this command using the
	 * help switch '/?'.
	 * @return true if help requested, false otherwise
	 */
	public boolean isHelpRequested() {
		return (helpRequested);
	}
	
	/**
	 * Creates a message from the command line and displays it at the source
	 * @param messageApp message application
	 * @return new message object
	 */
	public Message sendMessage (MessageApplication messageApp) {
		// Uses commandLine, the raw input before shortcut expansion and lowercasing, not
		// getText().
		Message m = messageApp.newMessage(commandLine, getSource().getIdentification(), 1, Message.COMMAND);
		// Send message to source
		getSource().displayMessage(m);
		return m;
	}

	/**
	 * Sets the action text of the command.
	 * @param action new action text
	 */
	public void setAction(String action) {
    // Only the action changes; getText() still shows the action parsed from the line.
    this.action = action;
	}
	
	/**
	 * Sets the exclusive flag of the command.
	 * @param exclusive true if exclusive, otherwise false 
	 */
	public void setExclusive (boolean exclusive) {
		this.exclusive = exclusive;
	}

	/**
	 * Sets the target name of the command.
	 * @param newTarget name of the new target
	 */
	public void setTarget(String newTarget) {
    target = new String(newTarget);
	}
	
}
