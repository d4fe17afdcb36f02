package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

public class ExportAction extends ThemisAbstractAction {

	
	public ExportAction(CLIApplication application) {
		super(application);
	}

	@Override
	protected String getUsage() {
		return "EXPORT ...";
	}

	@Override
	protected String validate(Command command) {
		// Inherits the base check, which always returns null, so any arguments are accepted.
		String res = super.validate(command);
		
		return res;
	}
	
	@Override
	protected String getDescription() {
		return new StringBuffer().append("Exportiert Daten aus einem Projekt").toString();
	}

	@Override
	protected String perform(Command command) {

		return null;
	}

	@Override
	protected String getName() {
		// Name "export" and alias "e" must stay unique among registered commands.
		return "export";
	}
	@Override
	protected String getAlias() {
		return "e";
	}	
	

}
