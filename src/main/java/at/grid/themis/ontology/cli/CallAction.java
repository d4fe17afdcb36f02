package at.grid.themis.ontology.cli;

import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts an external program and logs its output
 *
 */
public class CallAction extends ThemisAbstractAction {

	public CallAction(CLIApplication application) {
		super(application);
	}

	@Override
	protected String getUsage() {
		return "RUN < file>]\n";
	}

	@Override
	protected String validate(Command command) {
		// Errors from the base check are returned before the argument count is checked.
		String err = super.validate(command);
		if (err!=null) return err;
		
		if (command.countArgs()<1) return "Es fehlt der Aufruf, welches Programm gestartet werden soll.";
		
		return null;
	}
	
	@Override
	protected String getDescription() {
		return new StringBuffer().append("\nStartet ein anderes Programm").toString();
	}

	@Override
	protected String perform(Command command) {

		String parameter = command.getArgument(0);

		try {
			File file = new File(parameter);
			
			// The path is passed as a single argument, so a path containing spaces stays one program.
			Process p = new ProcessBuilder( file.getAbsolutePath() ).redirectErrorStream(true).start();

			BufferedReader bri = new BufferedReader (new InputStreamReader(p.getInputStream()));
			try {
				String line;
				// Blocks until the program closes its output; standard output and standard error
				// are logged together, line by line.
				while ((line = bri.readLine()) != null) {
					project.getLogger().info(line);
				}
				p.waitFor();
			} finally {
				bri.close();
				p.getOutputStream().close();
			}
			project.getLogger().info("Ausführung des externen Programms beendet.");
		}
		catch (Exception e) {
			// Failures are logged only; perform returns null whether or not the program ran.
			project.getLogger().severe( e.getMessage() );
			if (application2.isDebugMode()) e.printStackTrace();
		}			

		return null;
	}

	@Override
	protected String getName() {
		return "run";
	}

}
