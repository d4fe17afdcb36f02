/*
 * Loads one of three bundled project templates from the class path into the current project's
 * template manager. The allowed file names are fixed in the constructor. loadTemplate rejects any
 * other name with an error dialog before it reads the spreadsheet stream.
 */
package at.grid.themis.ontology.template;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class Unpacker {

	public static final String PROJECT_BRANDSCHUTZ_EIGENKONTROLLE = "projekt_brandschutz_eigenkontrolle.zip";
	public static final String PROJECT_BRANDSCHUTZ_MANGEL = "projekt_brandschutz_mangel.zip";
	
	public static final String TEMPLATE_BRANDSCHUTZ_MANGEL = "projektvorlage_brandschutz_mangel.xlsx";
	public static final String TEMPLATE_BRANDSCHUTZ_KATALOG = "projektvorlage_brandschutz_katalog.xlsx";
	public static final String TEMPLATE_BRANDSCHUTZ_EIGENKONTROLLE = "projektvorlage_brandschutz_eigenkontrolle.xlsx";

	/**
	 * Application and project are fetched once, when the Unpacker is created, so this instance
	 * keeps using the project that was current at that moment.
	 */
	ThemisApplication application=ThemisApplication.getInstance();
	ThemisProject project=application.getProject();
	ArrayList<String> templateFiles=new ArrayList<String>();
	ArrayList<String> pendingFiles=new ArrayList<String>();	
	
	public Unpacker() {
		templateFiles.add(TEMPLATE_BRANDSCHUTZ_MANGEL);
		templateFiles.add(TEMPLATE_BRANDSCHUTZ_KATALOG);
		templateFiles.add(TEMPLATE_BRANDSCHUTZ_EIGENKONTROLLE);
	}
	
	public ArrayList<String> getProjektvorlagen() {
		// Returns the same list that loadTemplate checks, so a caller adding to it widens the set
		// of accepted names.
		return templateFiles;
	}
	
	public void loadTemplate(String file) {
		if(!templateFiles.contains(file)) { application.getDialog().showErrorDialog("Vorlage nicht gefunden");return; }
		// Template spreadsheets are resolved directly under the media folder, not under the
		// vorlagen subfolder that TemplateDescription uses.
		URL in=this.getClass().getResource("/at/grid/themis/ontology/media/"+file);
		try {
			project.getTemplateManger().loadTemplatesFromXls(in.openStream(), null);
		} catch (IOException e) {			
			application.getDialog().showErrorDialog(e.getMessage());
		}
	}

}
