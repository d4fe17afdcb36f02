package at.grid.util.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Holds the registered actions and the current directory that all of them share. The built-in
 * actions are registered before any subclass constructor body runs.
 */
public abstract class CLIApplication {
	
	/**
	 * Sorted by name, so HELP lists the commands alphabetically.
	 */
	TreeMap<String, Action> actions = new TreeMap<String, Action>();
	
	/**
	 * Maps each alias to the action name it stands for.
	 */
	HashMap<String, String> aliases = new HashMap<String, String>();
	
	/**
	 * Starts as the absolute form of the process working directory.
	 */
	private File currentDir = (new File("")).getAbsoluteFile();
	
	/**
	 * Instantiate a new application object.
	 */
	public CLIApplication() {
		super();
		// A subclass that later registers an action under one of these names replaces the built-in
		// one.
		registerAction(new DefaultHelpAction(this));
		registerAction(new DefaultExitAction(this));
		registerAction(new DefaultCDAction(this));
		registerAction(new DefaultPWDAction(this));
		registerAction(new DefaultDirAction(this));
		registerAction(new DefaultRunMacroAction(this));
	}

	/**
	 * Callback function for the application to perform some custom clean-up upon application termination.
	 */
	protected void shutdown() {
		// just do nothing
	}
	
	/**
	 * Execute the command
	 * @param command The Command object holding all necessary information for executing the correct action
	 */
	public void execute(final Command command) {

		// Aliases are resolved first, so an alias equal to another action's name hides that
		// action.
		String actionName = aliases.get(command.getAction());
		if (actionName == null) {
			actionName = command.getAction();
		}
		Action action = actions.get(actionName);
		if (action == null) {
			// Without a source console, an unknown command is dropped silently.
			if (command.getSource() != null) {
				command.getSource().display("ERROR! Command not found: " + actionName);
			}
		} else {
			action.executeAction(command);
		}
	}
	
	/**
	 * Returns a reference to the action specified by the given name
	 * @param actionName The name of the action
	 * @return The reference to the <code>Action</code> identified by <code>actionName</code> 
	 *         or <code>null</code> if there is no such action registered.
	 */
	public Action getAction(final String actionName) {
		return actions.get(actionName);
	}
	
	/**
	 * Returns a collection containing all registered actions
	 * @return A collection containing all registered actions
	 */
	public Collection<Action> getActions() {
		return actions.values();
	}

	/**
	 * Function used internally to determine the current working directory. 
	 */
	public File getCurrentDir() {
		return currentDir;
	}
	
	/**
	 * Register a new Action object which is called by name
	 * @param action The Action object to be registered.
	 */
	public final void registerAction(final Action action) {
		// Registering the same name again replaces the earlier action. Its old alias entry stays
		// in the map and now resolves to the new action.
		actions.put(action.getName(), action);
		if (action.getAlias() != null) {
			aliases.put(action.getAlias(), action.getName());
		}
	}
	
	/**
	 * Function used internally to set the current working directory. 
	 */
	public void setCurrentDir(File currentDir) {
		this.currentDir = currentDir;
	}
	
	private static class DefaultRunMacroAction extends Action {

		public DefaultRunMacroAction(CLIApplication application) {
			super(application);
		}

		@Override
		protected String getUsage() {
			return "RUNMACRO < file>\n" +
			"  < file> is the macro to be executed";
		}

		@Override
		protected String validate(Command command) {
			if (command.countArgs() != 1) {
				return "Insufficient number of arguments.";
			}
			return null;
		}

		@Override
		protected String getDescription() {
			return "Run all commands within the file as macro";
		}

		@Override
		protected String perform(Command command) {

			int lineNo = 0;
			File macroFile = null;
			String macroFileName = command.getArgument(0);
			// An argument naming an existing file is used as given; anything else is taken
			// relative to the current directory.
			File tmpFile = new File(macroFileName);
			if (tmpFile.isFile()) {
				macroFile = tmpFile;
			} else {
				macroFile = new File(application.getCurrentDir(), macroFileName);
			}
			String filename = macroFile.getName();
			File dir = macroFile.getParentFile();
			// Only a name without any dot gets ".mc", even when the plain file exists: "setup"
			// becomes "setup.mc", while "setup.txt" stays as it is.
			if (filename.indexOf(".") < 0) {
				// default file extension if not specified
				filename += ".mc";
			}
			macroFile = new File(dir, filename);
			if (!macroFile.exists()) {
				return "Cannot find macro file '" + macroFile.getAbsolutePath() + "'";
			} else if (!macroFile.isFile()) {
				return "The macro file '" + macroFile.getAbsolutePath() + "' seems to be a directory";
			} else {
				// execute the macro file
				try {
					BufferedReader mfReader = new BufferedReader(new FileReader(macroFile));
					try {
					String line;
					while ((line = mfReader.readLine()) != null) {
						line = line.trim();
						// Counted before blank and comment lines are skipped, so the error reports
						// the physical line in the file.
						lineNo++;
						if (line.startsWith("#") || line.equals("")) {
							continue;
						} else {
							Command subcmd = new Command(command.getSource(), line);
							// Each line is echoed and then run as its own exclusive command, with
							// the same source console as the macro call.
							subcmd.setExclusive(true);
							command.display(line);
							application.execute(subcmd);
						}
					}
					} finally {
						mfReader.close();
					}
				} catch (IOException e) {
					return "I/O exception in macro file, line " + lineNo + " (" + e.getLocalizedMessage() + ")"; 
				}
			}
			return null;
		}

		@Override
		protected String getName() {
			return "runmacro";
		}
		
		@Override
		protected String getAlias() {
			return "rm";
		}

	}
	
	private static class DefaultDirAction extends Action {

		public DefaultDirAction(CLIApplication application) {
			super(application);
		}

		@Override
		protected String getUsage() {
			return "DIR"; 
		}

		@Override
		protected String validate(Command command) {
			// no checking necessary so just return null otherwise the action will be executed.
			return null;
		}

		@Override
		protected String getDescription() {
			return "Display content of current directory";
		}

		@Override
		protected String perform(Command command) {
			String[] content = application.getCurrentDir().list();
			for (int i = 0; i < content.length; i++) {
				// Entries are resolved against the current directory, not the process directory.
				if ((new File(application.getCurrentDir(), content[i])).isDirectory()) {
					content[i] = "[dir] " + content[i];
				} else {
					content[i] = "      " + content[i];
				}
			}
			// Sorting after prefixing puts files first, because six spaces sort before "[dir] ",
			// and each group is alphabetical. Prefix and padding are both six characters wide, so
			// the names line up.
			Arrays.sort(content);
			StringBuilder out = new StringBuilder();
			for (String line: content) {
				out.append("  ");
				out.append(line);
				out.append("\n");
			}
			command.display(out.toString());
			return null;
		}

		@Override
		protected String getName() {
			return "dir";
		}
		
		@Override
		protected String getAlias() {
			return "ls";
		}

	}
	
	private static class DefaultPWDAction extends Action {

		public DefaultPWDAction(CLIApplication application) {
			super(application);
		}

		@Override
		protected String getUsage() {
			return "PWD";
		}

		@Override
		protected String validate(Command command) {
			// no checking necessary so just return null otherwise the action will be executed.
			return null;
		}

		@Override
		protected String getDescription() {
			return "Print the current working directory.";
		}

		@Override
		protected String perform(Command command) {
			command.display(application.getCurrentDir().getAbsolutePath());
			return null;
		}

		@Override
		protected String getName() {
			return "pwd";
		}

	}
	
	private static class DefaultCDAction extends Action {

		public DefaultCDAction(CLIApplication application) {
			super(application);
		}

		@Override
		protected String getUsage() {
			return "CD <new_directory>\n" +
						   "  <new_directory> absolute or relative path to the new directory";
		}

		@Override
		protected String validate(Command command) {
			if (command.countArgs() != 1) {
				return "Insufficient number of arguments.";
			}
			return null;
		}

		@Override
		protected String getDescription() {
			return "Change the current directory";
		}

		@Override
		protected String perform(Command command) {
			String newDir = command.getArgument(0);
			// ".." is replaced by the parent path of the current directory, or kept at the root.
			if (newDir.equals("..")) {
				newDir = application.getCurrentDir().getParent();
				if (newDir == null) {
					newDir = application.getCurrentDir().getAbsolutePath();
				}
			} else if ((newDir.indexOf(":") < 0) && !newDir.startsWith(File.separator)) {
				newDir = application.getCurrentDir().getAbsolutePath() + File.separator + newDir;
			}
			File d = new File(newDir);
			if (d.isDirectory()) {
				application.setCurrentDir(d);
			} else {
				return "'" + command.getArgument(0) + "' is not a valid directory";
			}
			return null;
		}

		@Override
		protected String getName() {
			return "cd";
		}

	}
	
	private static class DefaultExitAction extends Action {

		public DefaultExitAction(CLIApplication application) {
			super(application);
		}

		@Override
		protected String getUsage() {
			return "EXIT";
		}

		@Override
		protected String validate(Command command) {
			// no checking necessary so just return null otherwise the action will be executed.
			return null;
		}

		@Override
		protected String getDescription() {
			return "Terminate the application.";
		}

		@Override
		protected String perform(Command command) {
			// The custom cleanup runs before the message and before the JVM exits with status 0.
			// The return is never reached and exists only to satisfy the signature.
			application.shutdown();
			command.display("... terminating!");
			System.exit(0);
			return null;
		}

		@Override
		protected String getName() {
			return "exit";
		}

		@Override
		protected String getAlias() {
			return "x";
		}

	}
	
	private static class DefaultHelpAction extends Action {

		public DefaultHelpAction(CLIApplication application) {
			super(application);
		}

		@Override
		protected String getUsage() {
			return "HELP [<command>]\n" +
					   "  <command> Name of the command to be explained";
		}

		@Override
		protected String validate(Command command) {
			// no checking necessary so just return null otherwise the action will be executed.
			return null;
		}

		@Override
		protected String getDescription() {
			return "Show available commands with a short description or show the usage for a specific command.";
		}

		@Override
		protected String perform(Command command) {
			if (command.countArgs()  > 0) {
				// Looked up by action name only; aliases are not resolved here.
				Action action = application.getAction(command.getArgument(0));
				if (action == null) {
					return "No such command: '" + command.getArgument(0) + "'";
				}
				StringBuilder out = new StringBuilder();
				out.append(action.getName().toUpperCase());
				out.append(action.getAlias() == null ? "" :  " | " + action.getAlias().toUpperCase());
				out.append("\n");
				out.append(action.getDescription());
				out.append("\nUsage: ");
				out.append(action.getUsage());
				command.display(out.toString());
			} else {
				command.display("The following commands are available:");
				for (Action action: application.getActions()) {
					command.display(action.getName().toUpperCase() +
							(action.getAlias() == null ? "" :  " | " + action.getAlias().toUpperCase()));
				}
			}
			return null;
		}

		@Override
		protected String getName() {
			return "help";
		}

		@Override
		protected String getAlias() {
			return "h";
		}

	}

}
