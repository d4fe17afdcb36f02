/*
 * Static helpers around the report export dialog. They pre-fill its fields and switches from
 * project properties, gather the entered values into a ReportSpecification, write the choices back
 * as project properties and build the output file. The keys written by updateProjectProperties are
 * the same ones setDefaultDialogValues reads, and the flags are stored as "yes" or "no", so the
 * values saved at one export come back as the defaults of the next dialog. Every method except
 * createExportFile does nothing, or returns null, when the application has no project.
 */
package at.grid.themisandroid.util.themis.pdf;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.export.ReportSpecification;
import at.grid.themisandroid.util.media.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class PdfExportUtils
{
	/**
	 * Slashes and backslashes in the name become "-" and spaces become "_" before trimming, so
	 * spaces are never trimmed away. For example, name "Site A/B", number "7", includeNumber true
	 * and includeDate false give "Site_A-B_7.pdf". With includeDate the name is prefixed by the
	 * current day as yyyyMMdd plus "_".
	 */
	public static File createExportFile (String directory, String name, String number, boolean includeNumber, boolean includeDate)
	{
		String number2String = null;
		String name2String = "";
		File exportFile = null;

		if (includeNumber)
			number2String = "_" + number;
		else
			number2String = "";

		if (!name.isEmpty())
			name2String = name.replace ("/", "-").replace ("\\", "-").replace (" ", "_").trim ();

		if (includeDate)
			name2String = (new SimpleDateFormat ("yyyyMMdd")).format (new Date ()) + "_" + name2String;

		exportFile = new File (new File (directory), name2String + number2String + ".pdf");

		return (exportFile);
	}

	/**
	 * A null TextView leaves its field at the ReportSpecification default instead of an empty
	 * string. A null event falls back to the project's current event. The status and
	 * observation-type labels are always taken from the settings' terms.
	 */
	public static ReportSpecification createReportSpecification (TextView tvProtNummer, TextView tvProtKenntnis, TextView tvProtVerfasser, TextView tvProtVersion, TextView tvProtVerteiler, CmsEvent event)
	{
		ThemisSettings settings = ThemisApplication.getInstance ().getSettings ();
		ThemisProject project = ThemisApplication.getInstance ().getProject ();

		if (project == null)
			return (null);

		ReportSpecification repspec = new ReportSpecification ();

		if (tvProtNummer != null)
			repspec.protNummer = tvProtNummer.getText ().toString ();

		if (tvProtKenntnis != null)
			repspec.protKenntnis = tvProtKenntnis.getText ().toString ();

		if (tvProtVerfasser != null)
			repspec.protVerfasser = tvProtVerfasser.getText ().toString ();

		if (tvProtVersion != null)
			repspec.protVersion = tvProtVersion.getText ().toString ();

		if (tvProtVerteiler != null)
			repspec.protVerteiler = tvProtVerteiler.getText ().toString ();

		if (event != null)
			repspec.event = event;
		else
			repspec.event = project.getCurrentEvent ();

		repspec.textStatusOpen = settings.getTerm (ThemisSettings.Term.StatusOffen);
		repspec.textStatusDone = settings.getTerm (ThemisSettings.Term.StatusErledigt);
		repspec.textObservationtypeMangel = settings.getTerm (ThemisSettings.Term.TypMangel);
		repspec.textObservationtypeKontrolle = settings.getTerm (ThemisSettings.Term.TypKontrolle);
		repspec.textObservationtypeAufgabe = settings.getTerm (ThemisSettings.Term.TypAufgabe);
		repspec.textObservationtypeInfo = settings.getTerm (ThemisSettings.Term.TypInformation);

		return (repspec);
	}

	public static String getLastExportPath (Activity activity, TextView txtView)
	{
		String last_path;

		// The remembered path is read through FileUtils under the fixed keys "last_volume_report"
		// and "last_export_path", with the TextView passed along.
		last_path = FileUtils.getLastPath (activity, "last_volume_report", "last_export_path", txtView);

		return (last_path);
	}

	/**
	 * Any of the views may be null and is then skipped. A missing property fills a field with
	 * empty text. A switch is turned on only when its property equals "yes" in any letter case, so
	 * a missing value or "no" leaves it off.
	 */
	public static void setDefaultDialogValues (TextView tvProtNummer, TextView tvProtVerfasser, TextView tvProtVersion,
											   TextView tvProtVerteiler, TextView tvProtInformationssperre,
											   TextView tvExportName, SwitchCompat swAddDate,
											   SwitchCompat swAddNumber, SwitchCompat swWithPlans)
	{
		ThemisProject project = ThemisApplication.getInstance ().getProject ();

		if (project == null)
			return;

		if (tvProtNummer != null)
			tvProtNummer.setText (project.getProjectProperty ("export.protocol.number", ""));

		if (tvProtVerfasser != null)
			tvProtVerfasser.setText (project.getProjectProperty ("export.protocol.author", ""));

		if (tvProtVersion != null)
			tvProtVersion.setText (project.getProjectProperty ("export.protocol.version", ""));

		if (tvProtVerteiler != null)
			tvProtVerteiler.setText (project.getProjectProperty ("export.protocol.distribution", ""));

		if (tvProtInformationssperre != null)
			tvProtInformationssperre.setText (project.getProjectProperty ("export.protocol.information", ""));

		if (tvExportName != null)
			tvExportName.setText (project.getProjectProperty ("export.name", ""));

		if (swAddDate != null)
			swAddDate.setChecked ("yes".equalsIgnoreCase (project.getProjectProperty ("export.includeDate", "")));

		if (swAddNumber != null)
			swAddNumber.setChecked ("yes".equalsIgnoreCase (project.getProjectProperty ("export.includeNumber", "")));

		if (swWithPlans != null)
			swWithPlans.setChecked ("yes".equalsIgnoreCase (project.getProjectProperty ("export.withPlans", "")));
	}

	/**
	 * Every text field of repspec and exportName must be non-null, because Properties rejects null
	 * values with a NullPointerException.
	 */
	public static void updateProjectProperties (ReportSpecification repspec, String exportName, boolean addNumber, boolean addDate, boolean withPlans)
	{
		ThemisProject project = ThemisApplication.getInstance ().getProject ();

		if (project == null)
			return;

		Properties projectProperties = new Properties ();

		// The protocol number and the export name get slashes and backslashes replaced by "-" and
		// are trimmed, but unlike createExportFile their spaces are kept: "12/3 " is stored as
		// "12-3".
		projectProperties.setProperty ("export.protocol.number", repspec.protNummer.replace ("/", "-").replace ("\\", "-").trim ());
		projectProperties.setProperty ("export.protocol.author", repspec.protVerfasser);
		projectProperties.setProperty ("export.protocol.version", repspec.protVersion);
		projectProperties.setProperty ("export.protocol.distribution", repspec.protVerteiler);
		projectProperties.setProperty ("export.protocol.information", repspec.protKenntnis);
		projectProperties.setProperty ("export.name", exportName.replace ("/", "-").replace ("\\", "-").trim ());

		// Booleans are stored as "yes" or "no", the form setDefaultDialogValues checks for when it
		// restores the switches.
		projectProperties.setProperty ("export.includeNumber", (addNumber ? "yes" : "no"));
		projectProperties.setProperty ("export.includeDate", (addDate ? "yes" : "no"));
		projectProperties.setProperty ("export.withPlans", (withPlans ? "yes" : "no"));

		project.setProjectProperties (projectProperties);
	}
}
