package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.cli.Action;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

/**
 * erweitert Action um Zugriff auf die Themis-Anwendung und das aktuelle Projekt
 *
 */
public abstract class ThemisAbstractAction extends Action {
	
	/**
	 * Both fields are set when the action is constructed; project is not refreshed if the
	 * application opens another one.
	 */
	ThemisApplication application2 = ThemisApplication.getInstance();
	ThemisProject project = application2.getProject();
	

	public ThemisAbstractAction(CLIApplication application) {
		super(application);
	}
	
	@Override
	protected String validate(Command cmd) {
		// Returns null, meaning no error; subclasses call this first and return any non-null
		// result.
		return null;
	}
	
}
