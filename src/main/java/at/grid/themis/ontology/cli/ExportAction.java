package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.File;

public class ExportAction extends ThemisAbstractAction {

	
	public ExportAction(CLIApplication application) {
		super(application);
	}

	@Override
	protected String getUsage() {
		return "EXPORT <projektordner> <archiv.themis>\n";
	}

	@Override
	protected String validate(Command command) {
		String res = super.validate(command);
		if (res!=null) return res;
		
		if (command.countArgs()<1) return "Es fehlt der Projektordner, aus dem exportiert werden soll.";
		if (command.countArgs()<2) return "Es fehlt das Archiv, in das exportiert werden soll.";
		
		return null;
	}
	
	@Override
	protected String getDescription() {
		return new StringBuffer().append("Exportiert Daten aus einem Projekt").toString();
	}

	@Override
	protected String perform(Command command) {
		File folder = getFile(command.getArgument(0));
		File archive = getFile(command.getArgument(1));

		// As with run, the result and any failure go to the log, which a command given to the
		// program without a console shows too.
		String error = exportProject(folder, archive);
		if (error!=null) project.getLogger().severe(error);
		return null;
	}

	/**
	 * @return <code>null</code> when done, else the reason why not
	 */
	private String exportProject(File folder, File archive) {
		String error = checkLicense(false);
		if (error!=null) return error;

		application2.loadProject(folder, false);
		if (!project.isOpen()) return "Das Projekt in '" + folder.getPath() + "' wurde nicht geöffnet.";

		try {
			// the observations of the project's list, with its setup and plans
			if (!project.saveElementsAsZip(application2.getFilter().getFilteredObservationIds(), null, archive, false, false, true, true, false, null)) {
				return "Das Archiv '" + archive.getPath() + "' gibt es schon.";
			}
			project.getLogger().info("Projekt '" + folder.getPath() + "' in das Archiv '" + archive.getPath() + "' exportiert.");
			return null;
		}
		catch (Exception e) {
			return "Das Archiv '" + archive.getPath() + "' wurde nicht geschrieben: " + e.getMessage();
		}
		finally {
			project.close();
		}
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
