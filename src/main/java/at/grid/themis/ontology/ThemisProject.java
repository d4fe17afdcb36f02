package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.themis.ontology.element.CmsAction;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsMeasureTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsPlanfile;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import org.jdom.Document;
import org.jdom.input.JDOMParseException;
import org.jdom.input.SAXBuilder;

/**
 * Represents a CmsProject for the THEMIS application, stored in a local embedded database H2
 */
public final class ThemisProject extends CmsApplication {

	/**
	 * Display form only. The numeric and version values below feed the VERSION string and
	 * getSoftwareVersion.
	 */
	public static final String VERSIONDATE = "28.07.2020 17:00:00";
	public static final float VERSIONNUMBER = 5.1f;
	public static final int BUILD_NUMBER = 1847;
	public static final String VERSION_SUBNUMBER = "5";
	public static final String VERSION_BETA = "";
	public static final String STATISTICS_VERSION = "2";
	public static final String ZIP_VERSION = "2";
	/**
	 * Float-to-string gives "5.1", so this builds "5.1.5-1847". The beta flag only adds ".beta"
	 * and never its own text. Changing the format changes what getSoftwareVersion parses.
	 */
	public static final String VERSION = VERSIONNUMBER + ("".equals(VERSION_SUBNUMBER) ? "" : "."
			+ VERSION_SUBNUMBER)
			+ ("".equals(VERSION_BETA) ? "" : ".beta")
			+ ("-" + BUILD_NUMBER);
	/**
	 * DB-Name for embedded Database
	 */
	public static final String DB_NAME = "themis";
	private static final int DBAPPVERSION = 52;
	/**
	 * DB-Password
	 */
	public static final String CONF_DB_PWD_3 = "<db-password-3>";
	/**
	 * DB-Password
	 */
	public static final String CONF_DB_PWD_42 = "<db-password-42>";

	public static final String ACTION_PROJECT_SYNC = "project_sync";
	public static final String ACTION_PROJECT_CREATE = "project_create";
	public static final String ACTION_PROJECT_SAVE = "project_save";
	public static final String ACTION_PROJECT_OPEN = "project_open";
	public static final String ACTION_PROJECT_CLOSE = "project_close";
	public static final String ACTION_OBSERVATION_CREATE = "observation_create";
	public static final String ACTION_OBSERVATION_EDIT = "observation_edit";
	public static final String ACTION_OBSERVATION_MULTIEDIT = "observation_multiedit";
	public static final String ACTION_OBSERVATION_DELETE = "observation_delete";
	public static final String ACTION_OBSERVATION_CONTROLLED = "observation_controlled";
	public static final String ACTION_OBSERVATION_DONE = "observation_done";
	public static final String ACTION_OBSERVATION_NOTCONTROLLED = "observation_notcontrolled";
	public static final String ACTION_LOCATION_CREATE = "location_create";
	public static final String ACTION_LOCATION_EDIT = "location_edit";
	public static final String ACTION_LOCATION_MULTIEDIT = "location_multiedit";
	public static final String ACTION_LOCATION_MOVE = "location_move";
	public static final String ACTION_LOCATION_MOVELABEL = "location_movelabel";
	public static final String ACTION_LOCATION_DELETE = "location_delete";
	public static final String ACTION_EVENT_CREATE = "event_create";
	public static final String ACTION_EVENT_EDIT = "event_edit";
	public static final String ACTION_EVENT_DELETE = "event_delete";
	public static final String ACTION_EVENT_SIGN = "event_sign";
	public static final String ACTION_EVENT_PLAN = "event_plan";
	public static final String ACTION_EVENT_UNPLAN = "event_unplan";
	public static final String ACTION_EVENT_LOCK = "event_lock";
	public static final String ACTION_EVENT_UNLOCK = "event_unlock";
	public static final String ACTION_EVENT_SETINACTIVE = "event_setinactive";
	public static final String ACTION_EVENT_SETACTIVE = "event_setactive";
	public static final String ACTION_CONTACT_CREATE = "contact_create";
	public static final String ACTION_CONTACT_EDIT = "contact_edit";
	public static final String ACTION_CONTACT_DELETE = "contact_delete";
	public static final String ACTION_DOCUMENT_CREATE = "document_create";
	public static final String ACTION_DOCUMENT_EDIT = "document_edit";
	public static final String ACTION_DOCUMENT_DELETE = "document_delete";
	public static final String ACTION_BUILDING_CREATE = "building_create";
	public static final String ACTION_BUILDING_EDIT = "building_edit";
	public static final String ACTION_PLAN_CREATE = "plan_create";
	public static final String ACTION_PLAN_EDIT = "plan_edit";
	public static final String ACTION_PLAN_DELETE = "plan_delete";
	public static final String ACTION_PLAN_ROTATE = "plan_rotate";
	public static final String ACTION_PLAN_SORT = "plan_sort";
	public static final String ACTION_PLAN_NEWVERSION = "plan_newversion";
	public static final String ACTION_PLAN_CALIBRATED = "plan_calibrated";
	public static final String ACTION_PLAN_CALIBRATIONREMOVED = "plan_calibrationremoved";
	public static final String ACTION_IMPORT_CSV = "import_csv";
	public static final String ACTION_EXPORT_REPORT = "export_report";
	public static final String ACTION_PHOTO_IMPORT = "photo_import";
	public static final String ACTION_PHOTO_DRAW = "photo_draw";
	public static final String ACTION_PHOTO_INTERN = "photo_intern";
	public static final String ACTION_PHOTO_ROTATE = "photo_rotate";
	public static final String ACTION_PHOTO_TITLE = "photo_title";
	public static final String ACTION_EMAIL_OBSERVATION = "email_observation";
	/**
	 * The stored text is "systemsetting_save", not "..._apply", so code matching on the text must
	 * use that value.
	 */
	public static final String ACTION_SYSTEMSETTING_APPLY = "systemsetting_save";
	public static final String ACTION_LICENSE_REDUCED = "license_reduced";
	public static final String ACTION_PROJECTSETTING_APPLY = "projectsetting_apply";
	public static final String ACTION_PROJECTSETTING_EXPORT = "projectsetting_export";
	public static final String ACTION_PROJECTSETTING_LOAD = "projectsetting_load";

	/**
	 * These values double as the elementtype strings queried in getEventElementIds, so renaming
	 * one breaks that lookup.
	 */
	public static final String CMS_ACTION = "action";
	public static final String CMS_COMPANY = "company";
	public static final String CMS_EVENT = "event";
	public static final String CMS_FILTER = "filter";
	public static final String CMS_HISTORY = "history";
	public static final String CMS_ICON = "icon";
	public static final String CMS_INFO = "info";
	public static final String CMS_LOCATION = "location";
	public static final String CMS_LOCATIONGROUP = "locationgroup";
	public static final String CMS_LOCATIONTEMPLATE = "locationtemplate";
	public static final String CMS_OBSERVATIONTEMPLATE = "observationtemplate";
	public static final String CMS_LOG = "log";
	public static final String CMS_MEASURETEMPLATE = "measuretemplate";
	public static final String CMS_OBSERVATION = "observation";
	public static final String CMS_PLAN = "plan";
	public static final String CMS_PLANFILE = "planfile";
	public static final String CMS_PROJECT = "project";

	public static final String CONF_PLAN_LOADED = "project.plan.loaded";

	public static final String CONF_PROJECTVERSION = "project.version";

	public static final String CONF_LICENSE = "license.level";
	public static final String CONF_TITLE = "project.title";
	public static final String CONF_CLIENT = "project.client";
	public static final String CONF_NUMBER = "project.number";

	public static final String CONF_INFO = "project.info";
	public static final String CONF_LOCATION = "project.location";
	public static final String CONF_PLAN = "project.plan";
	public static final String CONF_PLAN_LABEL = "project.plan.label";
	public static final String CONF_PLAN_LABELNUMBER = "project.plan.label-number";
	
	public static final String CONF_AVOID_MOVING_LABEL = "display.avoid-moving-of-label";

	public static final String CONF_MAPSNIPPET_SIZE = "export.plansize";
	public static final String CONF_EXPORT_ALL_IMAGES = "export.allimages";

	public static final String CONF_MAPSNIPPET_WITH_LABEL = "export.mapsnippet.withlabel";
	public static final String CONF_PLANSNIPPET_SIZE_USER_DEFINED = "export.plansnippet.userdefined";
	public static final String CONF_PLANSNIPPET_FONT_SIZE = "export.plansnippet.fontsize";
	public static final String CONF_PLANSNIPPET_LINE_SIZE = "export.plansnippet.linesize";
	/**
	 * This key text is "iconsize", while CONF_PLANSNIPPET_ICON_SIZE uses "iconsize2". The text,
	 * not the constant name, decides which setting is read.
	 */
	public static final String CONF_PLANSNIPPET_POINT_SIZE = "export.plansnippet.iconsize";
	public static final String CONF_PLANSNIPPET_ICON_SIZE = "export.plansnippet.iconsize2";
	public static final String CONF_EXPORT_PDF_COMPRESSION = "export.pdf.compression";

	public static final String CONF_COLOR_DEFAULT = "display.color.default";
	public static final String CONF_DISPLAY_POINTSIZE = "display.point.size";
	public static final String CONF_COLOR_SEL = "display.color.sel";

	public static final String CONF_ATT_LOCNUMBERINDIVIDUAL = "attribute.locnumber.individual";
	public static final String CONF_ATT_LOCNUMBERSCHEME = "attribute.locnumber.scheme";
	public static final String CONF_ATT_LOCNUMBERSCHEME_CONSECUTIVE = "attribute.locnumber.consecutive";

	public static final String CONF_EXPORT_FILE_TYPE = "export.filetype";

	public static final String FOLDER_CONF = "conf";
	public static final String FOLDER_DATA = "data";
	public static final String FOLDER_DB = "db";
	public static final String FOLDER_EMAILS = "emails";

	public static final String FOLDER_IMAGES = "images";
	public static final String FOLDER_PLANSNIPPET = "plansnippet";
	public static final String FOLDER_TEMP = "temp";
	public static final String CONF_FILTER_OPENED = "display.filter";

	public static final String PROJECT_LOCK_FILE = "themis.lock";
	public static final String PROJECT_PROPERTIES_FILE = "themis.properties";
	public static final String PROJECT_DATABASE_FILE = "themis.h2.db";
	public static final String PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT = "themis.h2.db.android";

	public static final int LOCATION_NUMBER_PROJECT = 0;
	public static final int LOCATION_NUMBER_BUILDING = 1;
	public static final int LOCATION_NUMBER_PLAN = 2;

	public static final int PHOTO_INTERNAL = 2;

	public static final String CONF_LOCOBS_PANEL_DIVIDER = "display.loc-obs-dialog.divider";
	/**
	 * Ends in a dot, so text appended to it forms a full key.
	 */
	public static final String CONF_SHOW_PANEL = "display.loc-obs-dialog.panel.";
	public static final String CONF_LAST_LOCATIONTEMPLATE_ID = "lastlocationtemplateid";
	
	ThemisApplication application = ThemisApplication.getInstance();
	boolean databaseCopied = false;
	private CmsProject project = null;
	private String projectError = null;
	private long currentPlanId = -1;
	private CmsUser currentUser = null;
	ArrayList<Long> elementIds = new ArrayList<Long>();
	private long editLocGeometryId;
	private long copiedLocationId;
	private ArrayList<Long> selectedObservationIds = new ArrayList<Long>();
	private ArrayList<Long> selectedLocationIds = new ArrayList<Long>();
	private ThemisProject masterProject = null;
	ArrayList<Long> recentLocTemplateIds = new ArrayList<Long>();

	static public Object[] OPTIONS_YES_NO_DONTSHOW;
	static public Object[] OPTIONS_OK_DONTSHOW;
	private long mapRefToLocId;
	private CmsLocation mapRefToLoc;
	final int fileLimit = 10;
	private ArrayList<String> zipEntries = new ArrayList<String>();
	private ArrayList<String> zipErrors = new ArrayList<String>();
	private Properties themisProperties;

	private ArrayList<Integer> yearsForStatistics = new ArrayList<Integer>();

	boolean removeLocationWithObservation = true;
	private File projectFolder;
	private CmsEvent currentEvent;
	private TemplateManager templateManager;

	public ThemisProject(final ThemisApplication application) {

		setLogger(ThemisLogger.logger);

		// Sets the level on the shared ThemisLogger.logger, so it applies to every user of that
		// logger, not just this project.
		ThemisLogger.logger.setLevel(Level.FINE);
		this.getLogger().info("==================================================");
		this.getLogger().info("Initialising THEMIS Version " + getVersion());
		this.getLogger().info("==================================================");

		projectFolder = null;
		currentEvent = null;
		this.application = application;

		// These arrays are static and replaced by every new instance, using that instance's
		// application locale.
		ThemisProject.OPTIONS_YES_NO_DONTSHOW = new Object[] {
				getResourceText("app.core.text.yes", this.application.getLocale()),
				getResourceText("app.core.text.no", this.application.getLocale()),
				getResourceText("app.core.text.dontshow", this.application.getLocale()) };

		ThemisProject.OPTIONS_OK_DONTSHOW = new Object[] {
				getResourceText("app.core.text.ok", this.application.getLocale()),
				getResourceText("app.core.text.dontshow", this.application.getLocale()) };

		// Each element type is registered under its CMS_ key, which is the name the rest of the
		// class uses to refer to it.
		this.addElementtype(CMS_COMPANY, new CmsCompany());
		this.addElementtype(CMS_EVENT, new CmsEvent());
		this.addElementtype(CMS_LOCATION, new CmsLocation());
		this.addElementtype(CMS_OBSERVATION, new CmsObservation());
		this.addElementtype(CMS_PLAN, new CmsPlan());
		this.addElementtype(CMS_PLANFILE, new CmsPlanfile());
		this.addElementtype(CMS_INFO, new CmsInfo());
		this.addElementtype(CMS_ICON, new CmsIcon());
		this.addElementtype(CMS_HISTORY, new CmsHistory());
		this.addElementtype(CMS_LOCATIONTEMPLATE, new CmsLocationTemplate());
		this.addElementtype(CMS_OBSERVATIONTEMPLATE, new CmsObservationTemplate());
		this.addElementtype(CMS_LOCATIONGROUP, new CmsLocationgroup());
		this.addElementtype(CMS_MEASURETEMPLATE, new CmsMeasureTemplate());
		this.addElementtype(CMS_PROJECT, new CmsProject());
		this.addElementtype(CMS_ACTION, new CmsAction());
		this.addElementtype(CMS_FILTER, new ThemisFilter(this.application));
		ThemisLogger.logger.info("Elementtypes registered");
		
		// Created last, so it receives this project with all element types already registered.
		this.templateManager = new TemplateManager(application, this);
	}

	/**
	 * Returns the event's observation ids first, then the ids of its locations, infos and
	 * companies linked through trelEventElement.
	 */
	private ArrayList<Long> getEventElementIds(long idevent) {

		CmsEvent cmsEvent = (CmsEvent) loadElement(idevent, getUser());
		ArrayList<Long> elementIds = cmsEvent.getObservationIds();

		// Get all Elements of the event except observations
		StringBuilder sqlEvent = new StringBuilder();
		sqlEvent.append("SELECT e.idelement AS meta_id,");
		sqlEvent.append(" e.elementtype AS elementtype");
		sqlEvent.append(" FROM tdtaElement AS e");
		sqlEvent.append(" INNER JOIN trelEventElement AS r");
		sqlEvent.append(" ON (e.idelement=r.idelement)");
		// idevent is a long, so concatenating it yields only digits in the SQL text.
		sqlEvent.append(" WHERE r.idevent = " + idevent);
		sqlEvent.append(" AND e.elementtype IN ('" + ThemisProject.CMS_LOCATION + "','" + ThemisProject.CMS_INFO
				+ "', '" + ThemisProject.CMS_COMPANY + "')");

		elementIds.addAll(getDatastorage().executeQuery(sqlEvent.toString(), true).getResultIds());
		return elementIds;
	}
	
	/**
	 * Properties.load on a byte stream reads ISO-8859-1 with unicode escapes.
	 */
	private java.util.Properties getPropertiesFromZip(final ZipFile zipFile, final ZipEntry zipEntry) throws IOException {
		
		InputStream decryptedStream = zipFile.getInputStream(zipEntry);
		java.util.Properties themisProperties = new java.util.Properties();
		themisProperties.load(decryptedStream);
		Util.closeStream(decryptedStream);
		return themisProperties;
	}
	
	/**
	 * Encodes major and minor as major*100 + minor. For "5.1.5-1847": "5.1.5" splits into [5,1,5],
	 * giving 5*100 + 1 = 501. The third part is ignored.
	 */
	public static int getSoftwareVersion() {
		
		String version = ThemisProject.VERSION.split("-")[0];
		String[] parts = version.split("\\.");
		int versionInt = Integer.parseInt(parts[0])*100;
		// A version with no dot yields major*100 alone, e.g. "5" gives 500.
		if (parts.length>1)
			versionInt += Integer.parseInt(parts[1]);
		return versionInt; 
	}
	
	public static String getStringFromZip(final ZipFile zFile, final ZipEntry zipEntry) throws IOException {
		
		// The UTF-8 charset given here applies to entry names read by ZipInputStream, not to the
		// bytes appended below.
		InputStream decryptedStream = new ZipInputStream(zFile.getInputStream(zipEntry), StandardCharsets.UTF_8);
		
		StringBuilder sb = new StringBuilder();
		
		// Starts at 1 so the loop body runs at least once. It ends when read returns -1, and a
		// read of 0 bytes appends nothing.
		int i = 1;
		int sz = 1024;
		byte[] buffer = new byte[sz];

		while (i>=0) {
			i = decryptedStream.read(buffer, 0, sz);
			if (i>0)
				sb.append(new String(buffer,0,i));
		}
		Util.closeStream(decryptedStream);
		return sb.toString();
	}
	
	public static Document getXmlDocument(final ZipFile zFile, final ZipEntry zipEntry) throws IOException, JDOMParseException {
		
		InputStream decryptedStream = zFile.getInputStream(zipEntry);
		SAXBuilder sbuilder = new SAXBuilder();
		// These three features stop the parser from resolving external general entities, external
		// parameter entities or an external DTD named in the entry. Parsing then reads only the
		// entry's own bytes.
		sbuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sbuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sbuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = sbuilder.build(decryptedStream);
		Util.closeStream(decryptedStream);
		
		return document;
	}

	/**
	 * Check if the project database file (or its Android replacement) exists
	 */
	public static boolean isProjectFolder(final File folder) {

		// File accepts "/" inside the child path on every platform, so the same check works on
		// Windows.
		final File file1 = new File(folder, ThemisProject.FOLDER_DB + "/" + ThemisProject.PROJECT_DATABASE_FILE);
		final File file2 = new File(folder, ThemisProject.FOLDER_DB + "/" + ThemisProject.PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT);
		// Either the regular database file or the Android replacement is enough for a folder to
		// count as a project.
		return file1.isFile() || file2.isFile();
	}

	/**
	 * True only when the Android replacement file is present, whether or not the regular database
	 * file also exists.
	 */
	public static boolean isProjectFolderAndroidReplacement(final File folder) {

		final File file2 = new File(folder, ThemisProject.FOLDER_DB + "/" + ThemisProject.PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT);
		return file2.isFile();
	}

	/**
	 * Deletes f with one retry. A failure on the first try is ignored. If the file still exists,
	 * it waits 100 ms and tries again, and only that second failure is logged.
	 */
	private void tryDeleteThemisLog(File f) {
		
		if (f.exists())
		try {
			getFileAccess().delete(f);
		} catch (Exception ex) {}

		if (f.exists()) {
			try {
				// An interrupt during this sleep skips the second delete and is logged as a delete
				// failure.
				Thread.sleep(100);
				getFileAccess().delete(f);
			} catch (Exception e) {
				// The message names themis.lock whatever file f is.
				ThemisLogger.logger.warning("Could not delete themis.lock file");
			}
		}

	}

	/**
	 * Never returns null. If the file is missing or unreadable, the caller gets an empty or partly
	 * filled Properties instead of an exception.
	 */
	protected Properties loadProperties(final File propertyFile) {

		final Properties properties = new Properties();
		FileInputStream propertyStream = null;
		try {
			propertyStream = new FileInputStream(propertyFile);
			properties.load(propertyStream);
		} catch (final Exception e) {
			return properties;
		} finally {
			// Runs on both the normal and the early-return path, so the stream is closed in either
			// case.
			Util.closeStream(propertyStream);
		}
		return properties;
	}
	
	@Override
	protected ResourceBundle getResourceBundle(final Locale locale) {

		// Lookup falls back along the locale chain to the base bundle. ResourceBundle throws
		// MissingResourceException if no bundle of this name exists.
		return ResourceBundle.getBundle("at.grid.themis.ontology.BundleThemis", locale);
	}
	
	void setLicenseLevel(int level) {
		// The level is stored as decimal text under "license.level", e.g. 3 becomes "3".
		setProjectProperty(CONF_LICENSE, Integer.toString(level));
	}

}
