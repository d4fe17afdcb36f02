package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

public class ImportAction extends ThemisAbstractAction {

	
	public ImportAction( CLIApplication application) {
		super(application);
	}

	@Override
	protected String getUsage() {
		return "IMPORT ...";
	}

	@Override
	protected String validate(Command command) {
		// Inherits the base check, which always returns null, so any arguments are accepted.
		String res = super.validate(command);
		
		return res;
	}
	@Override
	protected String getDescription() {
		return new StringBuffer().append("Importiert Daten in ein Projekt").toString();
	}

	@Override
	protected String perform(Command command) {
		return null;
	}

	@Override
	protected String getName() {
		// Name "import" and alias "i" must stay unique among registered commands.
		return "import";
	}
	@Override
	protected String getAlias() {
		return "i";
	}	
	

}
