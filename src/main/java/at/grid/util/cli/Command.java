package at.grid.util.cli;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Parsed form of one input line: lower-cased action name, positional arguments, options and a help
 * flag, plus the console that receives the output.
 */
public class Command {
	
	/**
	 * The action identified for this command
	 */
	private String action;
	
	/**
	 * List of arguments for the action triggered by this command
	 */
	private ArrayList<String> args;
	
	/**
	 * Set to <code>true</code> in case the command indicates it was a help request. 
	 *<p>
	 * The Action performing the command will be informed via this information to return to the calling terminal the appropriate usage string.
	 *</p>
	 */
	private boolean helprequest;

	/**
	 * List of options for the action triggered by this command
	 */
	private HashMap<String, String> options;
	
	/**
	 * Name of the file to which the resulting output shall be redirected.
	 * If this property is set to <code>null</code> no redirection must be performed. 
	 */
	private String redirect;
	
	/**
	 * The terminal that issued this command and will also receive the result
	 */
	private Console source;
	
	/**
	 * The source text of this command 
	 */
	private String text;
	
	/**
	 * Marks whether the command is supposed to be executed exclusively.
	 */
	private boolean exclusive;
	

	/**
	 * Instantiate an new Command object
	 * @param source Console from which the command originated
	 * @param text The command text
	 */
	public Command(final Console source, final String text) {

		super();
		
		// An empty text has no action token to parse.
		if (text.trim().equals("")) {
			throw new InvalidParameterException("No action text provided");
		}

		this.source = source;
		this.text = text;
		parseText(text);
		this.exclusive = false;
		
	}
	
	private void parseText(String text) {
		
		// Shorthand for macros: ":setup" and "&setup" both become "runmacro setup".
		if (text.startsWith(":")) {
			text = "runmacro " + text.substring(1);
		}

		if (text.startsWith("&")) {
			text = "runmacro " + text.substring(1);
		}

		// Split on spaces only; runs of spaces produce no empty tokens.
		StringTokenizer tknzr = new StringTokenizer(text, " ");
	
		args = new ArrayList<String>();
		options = new HashMap<String, String>();
		// The first token is always the action.
		action = tknzr.nextToken().toLowerCase();
	
		boolean quoted = false;
		String arg = "";
		String nextArg;
		while (tknzr.hasMoreTokens()) {
			// A quoted argument spanning several tokens is rebuilt with single spaces, so two
			// spaces between quoted words come back as one.
			if (quoted) {
				nextArg = " " + tknzr.nextToken();
				arg = arg + nextArg;
			} else {
				nextArg = tknzr.nextToken();
				arg = nextArg;
			}
			// An unquoted token with '=' after its first character is an option: "Mode=Fast" gives
			// key "mode" and value "Fast", and the value keeps its case.
			if ((!quoted) && arg.indexOf("=") > 0) {
				String kv[] = arg.split("=", 2);
				options.put(kv[0].toLowerCase(), kv[1]);
				continue;
			}
			if ("/?".equals(arg) || "-?".equals(arg)) {
				setHelprequest(true);
				continue;
			}
			// Any other token starting with '-' (or '/' where '/' does not start a path) is a flag
			// stored with an empty value, so "-v" gives key "v" mapped to "".
			if ((arg.startsWith("/") && File.separatorChar != '/') || arg.startsWith("-")) {
				options.put(arg.substring(1).toLowerCase(), "");
				continue;
			}
			if (arg.startsWith("\"")) {
				arg = arg.substring(1);
				quoted = true;
			}
			if (arg.endsWith("\"")) {
				arg = arg.substring(0, arg.length()-1);
				quoted = false;
			}
			// An argument is stored, lower-cased, only once its closing quote has been seen.
			// hasArgument therefore compares against lower case.
			if (!quoted) {
				args.add(arg.toLowerCase());
			}
		}
		
	}
	
	private void setHelprequest(boolean helprequest) {
		this.helprequest = helprequest;
	}

	/**
	 * Count number of arguments provided to the command
	 * @return The number of provided command arguments
	 */
	public int countArgs() {
		return args.size();
	}

	/**
	 * Count number of options provided to the command
	 * @return The number of provided command options
	 */
	public int countOptions() {
		return options.size();
	}

	/**
	 * Display a string on the command source's screen
	 * @param text The text to be printed
	 */
	public void display(final String text) {
		if (getSource() != null) {
			getSource().display(text);
		}
	}
	
	/**
	 * Returns the action triggered by this Command object.
	 * @return The action to be triggered by this Command object.
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Returns the arguments collection of the command.
	 * @return The arguments collection of the command.
	 */
	public ArrayList<String> getArgs() {
		return args;
	}

	/**
	 * Get value for a specific command argument, identified by it's sequence number.
	 * @param number A number starting with 0 designating the position of the argument within the action specification.
	 * @return The value of the argument at the specified position.
	 */
	public String getArgument(final int number) {
		// Negative numbers are not checked here and fail in the list lookup instead.
		if (number >= countArgs()) {
			throw new ArrayIndexOutOfBoundsException("Index " + number + " exceeds number of arguments: " + countArgs());
		}
		return args.get(number);
	}

	/**
	 * Get the value of a specific command argument identified by it's sequence number, allowing to provide a default value.
	 * @param number A number starting with 0 designating the position of the argument within the action specification.
	 * @param defaultValue The default to be returned in case the requested argument is missing.
	 * @return The value of the argument at the specified position or <code>defaultValue</code> in case there is not such an argument.
	 */
	public String getArgument(final int number, final String defaultValue) {
		if ((number >= countArgs()) || (number < 0)) {
			return defaultValue;
		}
		return args.get(number);
	}
	
	/**
	 * Return the option value attached to an action identified by the provided name.
	 * @param name The name of the option to be returned.
	 * @return The option value for this parameter or <code>null</code> if there is no such parameter.
	 */
	public String getOption(final String name) {
		// Option keys are stored lower-cased, so this lookup ignores case.
		return options.get(name.toLowerCase());
	}
	
	/**
	 * Return the option value attached to an action identified by the provided name.
	 * @param name The name of the option to be returned.
	 * @param defaultValue The default value to be returned if such a parameter does not exist.
	 * @return The value for the requested option or <code>defaultValue</code> if there is no such option.
	 */
	public String getOption(final String name, final String defaultValue) {
		String value = options.get(name.toLowerCase());
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * Returns the option list attached to this action.
	 * @return Collection of options provided for this Command.
	 */
	public HashMap<String, String> getOptions() {
		return options;
	}

	/**
	 * Name of the file to which output must be redirected.
	 * @return Name of the file to which output must be redirected.
	 */
	public String getRedirect() {
		return redirect;
	}
	
	/**
	 * The console that issued this command.
	 * @return The console that issued this command.
	 */
	public Console getSource() {
		return source;
	}
	
	/**
	 * The text from which this Command object was generated.
	 * @return The text from which this Command object was generated.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Check whether the command contains an argument identified by it's value.
	 * @param value The value an argument must have to conform with this test.
	 * @return <code>true</code> if the command contains at least one argument with that value, otherwise <code>false</code>.  
	 */
	public boolean hasArgument(final String value) {
		return args.contains(value.toLowerCase());
	}

	/**
	 * Check whether an option identified by it's name is attached to this command.
	 * @param name The name of the option to be tested.
	 * @return <code>true</code> in case the option was attached to this command, otherwise <code>false</code>.
	 * @see #getOption(String)
	 */
	public boolean hasOption(final String name) {
		return options.containsKey(name.toLowerCase());
	}
	
	/**
	 * Used internally to indicate whether the output command's result must be redirected to an external file. 
	 * @return <code>true</code> in case output must be redirected to a file.
	 */
	public boolean hasRedirect() {
		return redirect != null;
	}
	
	/**
	 * Indicate whether this command must be excecuted exclusively.
	 * @return <code>true</code> if the command is marked exclusive, otherwise <code>false</code>.
	 */
	public boolean isExclusive() {
		return exclusive;
	}

	/**
	 * Indicates whether the action was built as a help request
	 * @return <code>true</code> if the command is a help request, otherwise <code>false</code>.
	 */
	public boolean isHelprequest() {
		return helprequest;
	}
	
	/**
	 * Sets the action name of this Command object.
	 * @param action The action name to be set for this Command object.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Used internally to mark a Command as exclusively to be executed.
	 * @param exclusive Boolean defining whether the Command shall be executed exclusively or not.
	 */
	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
	}

}
