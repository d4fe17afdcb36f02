/*
 * A skeleton console command named test, alias t. It keeps the inherited validation, does nothing
 * when performed and returns placeholder German usage and description texts.
 */
package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

public class ActionTemplate extends ThemisAbstractAction {

	
	public ActionTemplate(CLIApplication application) {
		super(application);
	}

	@Override
	protected String getUsage() {
		return "BEFEHL <param> - Beschreibung       <param2> - Beschreibung";
	}

	@Override
	protected String validate(Command command) {
		// The inherited validate shown returns null, so this override accepts every command.
		String res = super.validate(command);
		
		return res;
	}
	@Override
	protected String getDescription() {
		return "Beschreibung, was der Befehl eigentlich macht";
	}

	@Override
	protected String perform(Command command) {
		
		return null;
	}

	@Override
	protected String getName() {
		return "test";
	}

	@Override
	protected String getAlias() {
		return "t";
	}

}
