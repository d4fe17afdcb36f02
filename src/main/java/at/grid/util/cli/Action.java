package at.grid.util.cli;

/**
 * Base for every command. Subclasses supply the name, usage, description, validation and
 * behaviour, and the application dispatches to executeAction.
 */
public abstract class Action {

	/**
	 * Alias of this action
	 */
	protected String alias = "";
	
	/**
	 * Reference to the application instance
	 */
	protected CLIApplication application;
	
	/**
	 * Create a new action
	 * @param application The reference to the calling application
	 */
	public Action(CLIApplication application) {
		super();
		this.application = application;
	}
	
	/**
	 * The usage for this action
	 * @return The usage text
	 */
	protected abstract String getUsage();
	
	/**
	 * Validate the provided command for it's correctness.
	 * @param command The command to be validated.
	 * @return <code>null</code> in case the command is valid or an error message describing the problem.
	 */
	protected abstract String validate(Command command);
	
	/**
	 * A description of what this action does.
	 * @return The description
	 */
	protected abstract String getDescription();

	/**
	 * Perform the action.
	 * @param command The command to use for performing the action.
	 * @return 
	 * <ul>
	 * <li><code>null</code> indicating a successful termination of the action (independent of the result)</li>
	 * <li>the message describing the failure</li>
	 * </ul>
	 */
	protected abstract String perform(Command command);
	
	/**
	 * The name of this action.
	 * @return The keyword for the action.
	 */
	protected abstract String getName();
	
	/**
	 * Alias under which this action may be called
	 * @return The name of the alias command<br>
	 *         <code>null</code> in case the action does not have an alias.
	 */
	protected String getAlias() {
		return null;
	}
	
	/**
	 * Execute the action represented by this command class.
	 * 
	 * @param command The Command object holding all necessary information for executing the correct action.
	 */
	public final void executeAction(final Command command) {

		// Validation always runs, but its message is used only when the command is not a help
		// request, so "/?" shows the usage even with wrong arguments.
		String errmsg = validate(command);
		
		String response = null;

		if (command.isHelprequest()) {
			// command explicitly identified as a help request
			response = getUsage() + "\n" +
					   "... " + getDescription();
		} else
		if (errmsg != null) {
			// command validation failed.
			response = "ERROR! " + errmsg + " - Please check the usage:\n" +
				   "Usage: " + getUsage();
		} else {
			// command has passed the validation
			errmsg = perform(command);
			// A successful perform prints nothing here, so any output must come from the action
			// itself.
			if (errmsg == null) {
				return;
			}
			response = "ERROR! " + errmsg;
		}
		
		command.display(response);
		
	}

}
