package at.grid.themis.ontology.cli;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.cli.Action;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;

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

	/**
	 * A path given to a command, taken relative to the console's current directory.
	 */
	protected File getFile(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(application.getCurrentDir(), path);
	}

	/**
	 * The model's licence check: its message when there is no valid licence, or, for a command
	 * that changes a project, when the licence is below the level at which elements are saved.
	 * @return <code>null</code> when the licence allows the command
	 */
	protected String checkLicense(boolean edit) {
		if (ThemisLicense.noLicense(application2)) {
			return project.getResourceText("license.no-license");
		}
		if (edit && ThemisLicense.isLessThanSpecialApplication(application2)) {
			return project.getResourceText("license.not-for-viewer");
		}
		return null;
	}
	
}
