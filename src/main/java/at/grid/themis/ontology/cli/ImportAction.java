package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.cli.Command;

import java.io.File;

public class ImportAction extends ThemisAbstractAction {

	
	public ImportAction( CLIApplication application) {
		super(application);
	}

	@Override
	protected String getUsage() {
		return "IMPORT <archiv.themis> <projektordner>\n";
	}

	@Override
	protected String validate(Command command) {
		String res = super.validate(command);
		if (res!=null) return res;
		
		if (command.countArgs()<1) return "Es fehlt das Archiv, das importiert werden soll.";
		if (command.countArgs()<2) return "Es fehlt der Projektordner, in den importiert werden soll.";
		
		return null;
	}
	@Override
	protected String getDescription() {
		return new StringBuffer().append("Importiert Daten in ein Projekt").toString();
	}

	@Override
	protected String perform(Command command) {
		File archive = getFile(command.getArgument(0));
		File folder = getFile(command.getArgument(1));

		// As with run, the result and any failure go to the log, which a command given to the
		// program without a console shows too.
		String error = importArchive(archive, folder);
		if (error!=null) project.getLogger().severe(error);
		return null;
	}

	/**
	 * @return <code>null</code> when done, else the reason why not
	 */
	private String importArchive(File archive, File folder) {
		// elements are saved only with a licence that allows editing
		String error = checkLicense(true);
		if (error!=null) return error;
		if (!archive.isFile()) return "Das Archiv '" + archive.getPath() + "' wurde nicht gefunden.";

		// a folder that holds no project yet becomes a new one
		if (ThemisProject.isProjectFolder(folder)) {
			application2.loadProject(folder, false);
		} else {
			application2.createProject(folder, null, true);
		}
		if (!project.isOpen()) return "Das Projekt in '" + folder.getPath() + "' wurde nicht geöffnet.";

		try {
			error = project.importZip(archive, false, true, false);
			if (error!=null) return project.getResourceText(error);
			project.getLogger().info("Archiv '" + archive.getPath() + "' in das Projekt '" + folder.getPath() + "' importiert.");
			return null;
		}
		catch (Exception e) {
			return "Das Archiv '" + archive.getPath() + "' wurde nicht importiert: " + e.getMessage();
		}
		finally {
			project.close();
		}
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
