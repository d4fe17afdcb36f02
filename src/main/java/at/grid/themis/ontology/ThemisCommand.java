/*
 * Starts the THEMIS command-line interface. It uses the running application's project, makes sure
 * a license is loaded, and registers the export, import and call actions. It then either opens an
 * interactive console or runs a single command.
 */
package at.grid.themis.ontology;

import at.grid.themis.ontology.cli.CallAction;
import at.grid.themis.ontology.cli.ExportAction;
import at.grid.themis.ontology.cli.ImportAction;
import at.grid.themis.ontology.license.ThemisLicenseDesktop;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Command;
import at.grid.util.cli.Console;

/**
 * THEMIS command line interface.
 *
 */
public class ThemisCommand extends CLIApplication {
    /**
     * Both fields are initialized before the constructor body runs, so the application and its
     * project must already exist.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    
    public ThemisCommand(String commandLine) {
        // The application's licence, or the one stored in the user's settings folder.
        if (app.getLicense() == null) {
            new ThemisLicenseDesktop(app);
        }
        project.getLogger().info("THEMIS Version " + ThemisProject.VERSION + " [" + ThemisProject.BUILD_NUMBER + "]");
        project.getLogger().info("Befehle werden registriert ...");
        registerAction(new ExportAction(this));
        registerAction(new ImportAction(this));
        registerAction(new CallAction(this));
        // Without an argument an interactive console starts. Otherwise only main's first argument
        // is executed, so a command with spaces must be passed as one quoted argument.
        if (commandLine == null) {
            project.getLogger().info("Starte die Befehlskonsole ...");
            new Console(this, "THEMIS " + ThemisProject.VERSION);
        } else {
            execute(new Command(null, commandLine));
            
        }
        
    }
    
    public static void main(String[] args) {
        String commandLine = args.length > 0 ? args[0] : null;
        new ThemisCommand(commandLine);
    }
}
