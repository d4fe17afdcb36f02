/*
 * Manages one project folder backed by an embedded H2 database, plus the session state of the user
 * working in it. open() builds the folder tree, writes a lock file, connects with up to three
 * credential setups, loads or creates the single project element and checks license and schema
 * versions; close() undoes this and removes the lock. Exports go through saveElementsAsZip, whose
 * createZipEntry overloads share the zipEntries list to keep entry names unique. importZip reads
 * such an archive and matches elements by UUID, remapping ids before saving. reportProgress
 * upgrades the schema one numbered step at a time, and most property and query methods need
 * isOpen() to be true.
 */
package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsGroup;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.util.Pair;
import at.grid.gui.Dialogs;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.compat.MapCompat;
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
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.geotools.util.LRULinkedHashMap;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.JDOMParseException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Represents a CmsProject for the THEMIS application, stored in a local embedded database H2
 */
public final class ThemisProject extends CmsApplication {

	/**
	 * Parsed by getVersionDate with the Util.DATETIME_READ pattern in the application time zone;
	 * if the text does not match that pattern, getVersionDate returns null instead of throwing.
	 */
	public static final String VERSIONDATE = "28.07.2020 17:00:00";
	/**
	 * Turned into text by float-to-string conversion when VERSION is built, so this value supplies
	 * the part before the first dot and the first digit group after it.
	 */
	public static final float VERSIONNUMBER = 5.1f;
	public static final int BUILD_NUMBER = 1847;
	public static final String VERSION_SUBNUMBER = "5";
	public static final String VERSION_BETA = "";
	/**
	 * Written as the "version" key of statistics.properties on every getProjectStatistics call,
	 * replacing whatever value the stored file held before.
	 */
	public static final String STATISTICS_VERSION = "2";
	/**
	 * Written as the "version" entry at the start of every export archive; importZip parses that
	 * entry and rejects archives whose number is larger than this one, so raising it makes older
	 * program builds refuse new archives.
	 */
	public static final String ZIP_VERSION = "2";
	/**
	 * Worked example with the values above: 5.1f prints as "5.1", the non-empty subnumber adds
	 * ".5", the empty beta flag adds nothing and the build adds "-1847", giving "5.1.5-1847".
	 * getSoftwareVersion reads only the first two number groups of this string.
	 */
	public static final String VERSION = VERSIONNUMBER + ("".equals(VERSION_SUBNUMBER) ? "" : "."
			+ VERSION_SUBNUMBER)
			+ ("".equals(VERSION_BETA) ? "" : ".beta")
			+ ("-" + BUILD_NUMBER);
	/**
	 * DB-Name for embedded Database
	 */
	public static final String DB_NAME = "themis";
	/**
	 * Stored as conf.applicationversion when the connection properties are built. open() refuses a
	 * database whose stored application version is above this number, and the highest step that
	 * reportProgress knows is 52, so the two must be raised together when a new upgrade step is
	 * added.
	 */
	private static final int DBAPPVERSION = 52;
	/**
	 * DB-Password
	 */
	public static final String CONF_DB_PWD_3 = "<db-password-3>";
	/**
	 * DB-Password
	 */
	public static final String CONF_DB_PWD_42 = "<db-password-42>";

	/**
	 * Action codes for the action log. The literals passed to createActionLog in this class
	 * ("project_open", "project_create", "project_close", "license_reduced") have the same text as
	 * ACTION_PROJECT_OPEN, ACTION_PROJECT_CREATE, ACTION_PROJECT_CLOSE and ACTION_LICENSE_REDUCED,
	 * so changing one of these values leaves the entries written here unchanged.
	 */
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
	 * The stored string ends in "_save" even though the constant name says APPLY; anything
	 * comparing logged action codes sees the string value, not the name.
	 */
	public static final String ACTION_SYSTEMSETTING_APPLY = "systemsetting_save";
	public static final String ACTION_LICENSE_REDUCED = "license_reduced";
	public static final String ACTION_PROJECTSETTING_APPLY = "projectsetting_apply";
	public static final String ACTION_PROJECTSETTING_EXPORT = "projectsetting_export";
	public static final String ACTION_PROJECTSETTING_LOAD = "projectsetting_load";

	/**
	 * Element type codes registered in the constructor. Most queries and createElement calls in
	 * this class spell the same codes as literals ("event", "location", "observation"), so a value
	 * changed here must also be changed in those literals.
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

	/**
	 * Written by setCurrentPlanId every time the current plan changes, so the last shown plan is
	 * kept in the project database.
	 */
	public static final String CONF_PLAN_LOADED = "project.plan.loaded";

	/**
	 * Read by getProjectVersion and overwritten by open() with getSoftwareVersion() each time a
	 * project opens successfully.
	 */
	public static final String CONF_PROJECTVERSION = "project.version";

	/**
	 * Read by getLicenseLevel, which stores 10 under this key the first time it finds no value.
	 */
	public static final String CONF_LICENSE = "license.level";
	/**
	 * These project description keys seed the attributes of a newly created project element in
	 * open() and are copied from conf/themis.properties by schema step 15.
	 */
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

	/**
	 * open() creates conf, db, data and temp with literal names equal to these values; emails,
	 * images and plansnippet are created only when their getter is first called.
	 */
	public static final String FOLDER_CONF = "conf";
	public static final String FOLDER_DATA = "data";
	public static final String FOLDER_DB = "db";
	public static final String FOLDER_EMAILS = "emails";

	public static final String FOLDER_IMAGES = "images";
	public static final String FOLDER_PLANSNIPPET = "plansnippet";
	public static final String FOLDER_TEMP = "temp";
	public static final String CONF_FILTER_OPENED = "display.filter";

	/**
	 * The lock file lives in the db folder next to the database in use; close() and a failed
	 * open() delete it through tryDeleteThemisLog.
	 */
	public static final String PROJECT_LOCK_FILE = "themis.lock";
	public static final String PROJECT_PROPERTIES_FILE = "themis.properties";
	/**
	 * isProjectFolder treats a folder as a project when either this file or the Android
	 * replacement file exists below db.
	 */
	public static final String PROJECT_DATABASE_FILE = "themis.h2.db";
	public static final String PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT = "themis.h2.db.android";

	public static final int LOCATION_NUMBER_PROJECT = 0;
	public static final int LOCATION_NUMBER_BUILDING = 1;
	public static final int LOCATION_NUMBER_PLAN = 2;

	public static final int PHOTO_INTERNAL = 2;

	public static final String CONF_LOCOBS_PANEL_DIVIDER = "display.loc-obs-dialog.divider";
	public static final String CONF_SHOW_PANEL = "display.loc-obs-dialog.panel.";
	/**
	 * Base key of the location template settings: the last used template id is stored under this
	 * key, and the recent-template list uses this key plus a suffix from ".0" to ".9".
	 */
	public static final String CONF_LAST_LOCATIONTEMPLATE_ID = "lastlocationtemplateid";
	
	/**
	 * Replaced by the constructor argument, so the singleton value only holds until construction
	 * finishes.
	 */
	ThemisApplication application = ThemisApplication.getInstance();
	/**
	 * Set by open() to the result of copying the database to the local temp folder; writeLockFile
	 * adds the computer and source keys only while this is true.
	 */
	boolean databaseCopied = false;
	/**
	 * The single project element, loaded or created in open() and reset to null by close();
	 * getProjectElement returns it directly.
	 */
	private CmsProject project = null;
	/**
	 * Resource text describing the last failed open; open() resets it to null at the start, so a
	 * null value after open means the last attempt did not record an error.
	 */
	private String projectError = null;
	/**
	 * -1 means no plan is current; clearCurrentPlanId and close() restore that value.
	 */
	private long currentPlanId = -1;
	/**
	 * Cached by getUser and reset by open() and close(), so the user record is looked up again for
	 * each project.
	 */
	private CmsUser currentUser = null;
	/**
	 * Shared list exposed by getObservationids; setObservationids stores the caller's list
	 * reference instead of filling this one.
	 */
	ArrayList<Long> elementIds = new ArrayList<Long>();
	/**
	 * -1 marks "none" for this id and for copiedLocationId and mapRefToLocId; the has* methods
	 * test for a value above zero, so 0 is treated as none as well.
	 */
	private long editLocGeometryId;
	private long copiedLocationId;
	/**
	 * Both selection lists are returned as the live objects by their getters. Every method that
	 * changes the location selection also clears the observation selection, except
	 * setSelectedLocationId, which may pick an observation of the new location.
	 */
	private ArrayList<Long> selectedObservationIds = new ArrayList<Long>();
	private ArrayList<Long> selectedLocationIds = new ArrayList<Long>();
	private ThemisProject masterProject = null;
	/**
	 * Most recently used template id first, at most ten entries; updateRecentLocTemplatesList
	 * writes it into the project properties and loadRecentLocTemplates reads it back.
	 */
	ArrayList<Long> recentLocTemplateIds = new ArrayList<Long>();

	/**
	 * Static arrays rebuilt by every constructor with labels in the application locale. open()
	 * passes OPTIONS_YES_NO_DONTSHOW to showInfoOptionDialog and switches on the returned index 0,
	 * 1 or 2, so the order of the labels must stay as it is.
	 */
	static public Object[] OPTIONS_YES_NO_DONTSHOW;
	static public Object[] OPTIONS_OK_DONTSHOW;
	/**
	 * Id-based and object-based form of the same pending operation; hasAddMapRefToLocId counts
	 * either one, and clearAddMapRefToLocId resets both.
	 */
	private long mapRefToLocId;
	private CmsLocation mapRefToLoc;
	final int fileLimit = 10;
	/**
	 * Entry names already written to the archive being built. saveElementsAsZip clears this list
	 * before writing, and both createZipEntry overloads that write bytes skip a name found here.
	 */
	private ArrayList<String> zipEntries = new ArrayList<String>();
	/**
	 * Messages about attachment files that were missing during an export; shown together in one
	 * error dialog once the archive is closed.
	 */
	private ArrayList<String> zipErrors = new ArrayList<String>();
	/**
	 * Connection properties built by open(); after connecting, every key of the database
	 * configuration is copied into it.
	 */
	private Properties themisProperties;

	/**
	 * Years of every event made current in this session; getProjectStatistics uses them when not
	 * consolidating, and close() empties the list after the final statistics write.
	 */
	private ArrayList<Integer> yearsForStatistics = new ArrayList<Integer>();

	boolean removeLocationWithObservation = true;
	/**
	 * A non-null value is one of the three conditions of isOpen(); open() sets it before
	 * connecting and close() clears it.
	 */
	private File projectFolder;
	private CmsEvent currentEvent;
	private TemplateManager templateManager;

	/**
	 * Sets up logging, dialog labels, element types and the template manager, but opens no
	 * project; isOpen() stays false until open() assigns a folder and the datastorage connects.
	 */
	public ThemisProject(final ThemisApplication application) {

		setLogger(ThemisLogger.logger);

		// FINE is needed for the "OPENPROJECT" timing lines in open(), which are logged through
		// fine().
		ThemisLogger.logger.setLevel(Level.FINE);
		this.getLogger().info("==================================================");
		this.getLogger().info("Initialising THEMIS Version " + getVersion());
		this.getLogger().info("==================================================");

		projectFolder = null;
		currentEvent = null;
		this.application = application;

		ThemisProject.OPTIONS_YES_NO_DONTSHOW = new Object[] {
				getResourceText("app.core.text.yes", this.application.getLocale()),
				getResourceText("app.core.text.no", this.application.getLocale()),
				getResourceText("app.core.text.dontshow", this.application.getLocale()) };

		ThemisProject.OPTIONS_OK_DONTSHOW = new Object[] {
				getResourceText("app.core.text.ok", this.application.getLocale()),
				getResourceText("app.core.text.dontshow", this.application.getLocale()) };

		// Each code is bound to a prototype instance; createElement, getDefaultElement and the
		// searches resolve element codes through these registrations.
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
		
		// Created last, after all element types are registered, and receives this project
		// instance.
		this.templateManager = new TemplateManager(application, this);
	}

	/**
	 * Collects the ids exported for an event: the observation ids held by the event element, then
	 * the ids of locations, infos and companies linked to the event through trelEventElement. The
	 * result starts from the list that getObservationIds returns and the query results are
	 * appended to it.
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
		// idevent is a long, so the concatenation always forms a plain numeric literal in the SQL
		// text.
		sqlEvent.append(" WHERE r.idevent = " + idevent);
		sqlEvent.append(" AND e.elementtype IN ('" + ThemisProject.CMS_LOCATION + "','" + ThemisProject.CMS_INFO
				+ "', '" + ThemisProject.CMS_COMPANY + "')");

		// The select aliases the id as meta_id, the same column name the other queries in this
		// class use before calling getResultIds.
		elementIds.addAll(getDatastorage().executeQuery(sqlEvent.toString(), true).getResultIds());
		return elementIds;
	}
	
	/**
	 * Parses a ZIP entry in the java.util.Properties text format; Properties.load on an
	 * InputStream reads the bytes as ISO-8859-1 and resolves escape sequences.
	 */
	private java.util.Properties getPropertiesFromZip(final ZipFile zipFile, final ZipEntry zipEntry) throws IOException {
		
		InputStream entryStream = zipFile.getInputStream(zipEntry);
		java.util.Properties themisProperties = new java.util.Properties();
		themisProperties.load(entryStream);
		Util.closeStream(entryStream);
		return themisProperties;
	}
	
	/**
	 * Builds the number stored as project.version. Worked example: VERSION "5.1.5-1847" loses the
	 * build part, splits into 5, 1 and 5, and gives 5*100+1 = 501; the third group is ignored, and
	 * a version without a dot gives only the first group times 100.
	 */
	public static int getSoftwareVersion() {
		
		String version = ThemisProject.VERSION.split("-")[0];
		String[] parts = version.split("\\.");
		int versionInt = Integer.parseInt(parts[0])*100;
		if (parts.length>1)
			versionInt += Integer.parseInt(parts[1]);
		return versionInt; 
	}
	
	/**
	 * Reads the whole entry in chunks of 1024 bytes until read returns -1 and decodes each chunk
	 * separately with the platform default charset. importZip uses it for the short "version"
	 * entry.
	 */
	public static String getStringFromZip(final ZipFile zFile, final ZipEntry zipEntry) throws IOException {
		
		InputStream entryStream = zFile.getInputStream(zipEntry);
		
		StringBuilder sb = new StringBuilder();
		
		int i = 1;
		int sz = 1024;
		byte[] buffer = new byte[sz];

		try {
			while (i>=0) {
				i = entryStream.read(buffer, 0, sz);
				if (i>0)
					sb.append(new String(buffer,0,i));
			}
		} finally {
			Util.closeStream(entryStream);
		}
		return sb.toString();
	}
	
	/**
	 * Builds a JDOM document from one entry with external general entities, external parameter
	 * entities and external DTD loading switched off, so the parse reads only the entry itself.
	 * The stream is closed in the finally block whether parsing succeeds or not.
	 */
	public static Document getXmlDocument(final ZipFile zFile, final ZipEntry zipEntry) throws IOException, JDOMParseException {
		
		InputStream entryStream = zFile.getInputStream(zipEntry);
		SAXBuilder sbuilder = new SAXBuilder();
		sbuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sbuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sbuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document;
		try {
			document = sbuilder.build(entryStream);
		} catch (JDOMException e) {
			// a parser that fails other than on the entry's text is reported like a parse error
			throw e instanceof JDOMParseException ? (JDOMParseException) e : new JDOMParseException(e.getMessage(), e);
		} finally {
			Util.closeStream(entryStream);
		}
		
		return document;
	}

	/**
	 * Check if the project database file (or its Android replacement) exists
	 */
	public static boolean isProjectFolder(final File folder) {

		final File file1 = new File(folder, ThemisProject.FOLDER_DB + "/" + ThemisProject.PROJECT_DATABASE_FILE);
		final File file2 = new File(folder, ThemisProject.FOLDER_DB + "/" + ThemisProject.PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT);
		return file1.isFile() || file2.isFile();
	}

	public static boolean isProjectFolderAndroidReplacement(final File folder) {

		final File file2 = new File(folder, ThemisProject.FOLDER_DB + "/" + ThemisProject.PROJECT_DATABASE_FILE_ANDROID_REPLACEMENT);
		return file2.isFile();
	}

	/**
	 * Makes two delete attempts: exceptions of the first are ignored, and if the file is still
	 * there the thread sleeps 100 ms and tries again, logging a warning only when that second
	 * attempt throws. The warning names themis.lock because the callers pass that file.
	 */
	private void tryDeleteThemisLog(File f) {
		
		if (f.exists())
		try {
			getFileAccess().delete(f);
		} catch (Exception ex) {}

		if (f.exists()) {
			try {
				Thread.sleep(100);
				getFileAccess().delete(f);
			} catch (Exception e) {
				ThemisLogger.logger.warning("Could not delete themis.lock file");
			}
		}

	}

	/**
	 * Returns the properties read so far, possibly none, when the file is missing or unreadable,
	 * and never throws; open() relies on this when it reads lock files and then falls back to
	 * default texts for missing keys.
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
			Util.closeStream(propertyStream);
		}
		return properties;
	}
	
	/**
	 * The bundle base name used to resolve every resource key this project looks up.
	 */
	@Override
	protected ResourceBundle getResourceBundle(final Locale locale) {

		return ResourceBundle.getBundle("at.grid.themis.ontology.BundleThemis", locale);
	}
	
	/**
	 * Goes through setProjectProperty, so the level is stored only when a project is open;
	 * otherwise the user sees the cannot-write error dialog.
	 */
	void setLicenseLevel(int level) {
		setProjectProperty(CONF_LICENSE, Integer.toString(level));
	}


    /**
     * Adds without a duplicate check and clears the observation selection, because the selected
     * observations no longer match the selected locations.
     */
    public void addSelectedLocationId(long id) {
        selectedLocationIds.add(id);
        clearSelectedObservationIds();
    }

    /**
     * Checks an archive only by entry names. The if/else order decides each count: a name
     * containing "template" counts only as templates, "event.xml" must match exactly, and the
     * observation and location prefixes are compared case-insensitively. Example:
     * "locationtemplate_3_element.xml" sets templates, while "location_12_element.xml" adds one
     * location. On a read error the dialog is shown and the result holds false flags and zero
     * counts.
     */
    public Properties analyseZip(File file) {
        Properties result = new Properties();

        boolean eventFound = false;
        boolean templatesFound = false;
        int countObservation = 0;
        int countLocation = 0;
        // analyse ZIP file
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (entryName == null) {
                    continue;
                } else if (entryName.contains("template")) {
                    templatesFound = true;
                } else if (entryName.equals("event.xml")) {
                    eventFound = true;
                } else if (entryName.toLowerCase().startsWith("observation_")) {
                    countObservation++;
                } else if (entryName.toLowerCase().startsWith("location_")) {
                    countLocation++;
                }
            }
        } catch (IOException ex) {
            // set status that cannot be read
            application.getDialog().showErrorDialog("error.zip.read");
            getLogger().severe("Error reading ZIP: " + ex.getMessage());
        }

        // All values are strings, "true"/"false" and decimal counts, because Properties holds text
        // only.
        result.setProperty("event", eventFound ? "true" : "false");
        result.setProperty("templates", templatesFound ? "true" : "false");
        result.setProperty("countobservation", Integer.toString(countObservation));
        result.setProperty("countlocation", Integer.toString(countLocation));

        return result;
    }

    /**
     * Writes the user and access time as properties to the given file.
     *
     * @param lockFile File
     * @throws IOException
     */
    protected void writeLockFile(File lockFile) throws IOException {
        final FileOutputStream fos = new FileOutputStream(lockFile);

        Properties logData = new Properties();
        final String userName = System.getProperty("user.name");
        logData.setProperty("user", ((userName != null && !userName.isEmpty()) ? userName : "admin"));
        logData.setProperty("access.start",
                Util.formatDate(Calendar.getInstance().getTime(), Util.DATETIME_READ,
                getTimeZone()));
        if (databaseCopied) {
            logData.setProperty("computer", application.getLicense().getHostname());
            logData.setProperty("source", projectFolder.getAbsolutePath());
        }
        logData.store(fos, null);
        Util.closeStream(fos);
    }

    /**
     * Base connection properties for the embedded database. db.uri is set only when a project
     * folder exists; open() later overwrites it with the real database location and H2 options.
     * Example: a folder C:\data\p1 gives "jdbc:h2:C:/data/p1/db/themis", because the regex "\\\\"
     * matches one backslash and each one becomes a forward slash.
     */
    @Override
    protected Properties loadProperties() {
        Properties props = new Properties();

        // project settings
        props.setProperty("db.user", "themis");
        props.setProperty("db.password", "<DB_PASSWORD>");
        if (getProjectFolder() != null) {
            props.setProperty("db.uri", "jdbc:h2:" + getProjectFolder().getAbsolutePath()
                    .replaceAll("\\\\", "/") + "/db/themis");
        }
        props.setProperty("db.storageclass", "at.grid.cms.storage.H2Datastorage");
        props.setProperty("conf.elementtypes", "/at/grid/themis/ontology/elementtypes.xml");
        props.setProperty("conf.projectcode", "themis");
        // The value checked against the database's stored application version when a project is
        // opened.
        props.setProperty("conf.applicationversion", Integer.toString(DBAPPVERSION));
        props.setProperty("conf.primarylang", "de");
        props.setProperty("conf.multilingual", "false");
        props.setProperty("conf.workflow", "false");
        props.setProperty("conf.showmeta", "false");
        // getTimeZone reads this key while a project is open, so all project dates are formatted
        // and parsed in this zone unless the config holds another one.
        props.setProperty("conf.timezone", "CET");
        props.setProperty("conf.elementhistory", "true");
        props.setProperty("conf.default.writeaccess", "owner");
        props.setProperty("conf.default.readaccess", "owner");
        props.setProperty("conf.bundle", "at.grid.themis.ontology.resourcebundle");
        props.setProperty("user.language", "DE");
        props.setProperty("user.country", "AT");
        props.setProperty("user.dateformat", "dd.MM.yyyy");

        // Email SMTP settings
        props.setProperty("mail.smtp", "smtp.example");
        // Geo Settings
        props.setProperty("geo.srs", "");

        return props;
    }

    /**
     * Returns true at once when an event is current. Otherwise the user is asked; cancelling
     * returns false, and confirming creates an event titled with the automatic text and dated now,
     * with the time as HH:mm:ss in the application zone. The event is saved and announced with
     * EVENT_SAVED before setCurrentEvent makes it current, which fires EVENT_SET_AS_CURRENT in
     * turn.
     */
    public boolean checkAndCreateEvent() {
        if (getCurrentEventId() > 0) {
            // we have current event
            return true;
        } else {
            if (!application.getDialog().showOptionDialog(
                    application.getProject().getResourceText(
                    "app.core.text.noevent.create", application.getLocale()),
                    "",
                    new Object[]{
                        application.getProject().getResourceText(
                        "event.buttoncreatenew", application.getLocale()),
                        application.getProject().getResourceText(
                        "core.text.cancel", application.getLocale())
                    })) {
                return false;
            } else {
                CmsEvent event = (CmsEvent) createElement("event");
                event.setAttributeValue("title", application.getProject().getResourceText(
                        "app.core.text.event.auto", application.getLocale()));
                event.getDateAttribute("date").setDate(new Date());
                event.setAttributeValue("time", Util.formatDate(
                        new Date(), "HH:mm:ss", application.getTimeZone()));
                event.save();
                application.getActionProvider().invokeAction(
                        ThemisAction.EVENT_SAVED.setId(event.getId()));
                setCurrentEvent(event);
                return true;
            }
        }
    }

    public boolean checkForCurrentEvent() {
        return checkForCurrentEvent(true);
    }

    /**
     * Tests the field directly; the warning dialog appears only when warn is true and no event is
     * current.
     */
    public boolean checkForCurrentEvent(boolean warn) {
        if (currentEvent == null) {
            if (warn) {
                application.getDialog().showWarningDialog(application.getProject().getResourceText(
                        "app.core.text.noevent", application.getLocale()));
            }
            return false;
        } else {
            return true;
        }
    }

    public void clearAddMapRefToLocId() {
        mapRefToLocId = -1L;
        mapRefToLoc = null;
    }

    public void clearCopiedLocationId() {
        copiedLocationId = -1L;
    }

    public void clearCurrentPlanId() {
        currentPlanId = -1L;
    }

    public void clearEditLocGeometryId() {
        editLocGeometryId = -1L;
    }

    public void clearSelectedLocationIds() {
        selectedLocationIds.clear();
    }

    public void clearSelectedObservationIds() {
        selectedObservationIds.clear();
    }

    /**
     * Deletes only the direct children of the temp folder, which getTempfileLocation creates if it
     * does not exist; importZip calls this before reading an archive.
     */
    public void clearTempfileLocation() {
        for (File f : getTempfileLocation().listFiles()) {
            getFileAccess().delete(f);
        }
    }

    public void close() {
        close(true);
    }

    public void close(boolean invokeAction) {
        close(invokeAction, false);
    }
    /**
     * Does nothing unless a project is open. The statistics file and the close log entry are
     * written first because both read the database and the user; the folder is kept in destination
     * so the lock file can still be found after projectFolder is cleared. PROJECT_CLOSED fires
     * only when invokeAction is true, optionally waiting for its handlers, and the action provider
     * is switched back on at the end in every case.
     */
    public void close(final boolean invokeAction, final boolean wait) {
        if (isOpen()) {
            application.getFilter().clearAll(false);
            File destination = getProjectFolder();
            // Persists the statistics with the years still in yearsForStatistics, which are
            // cleared right after.
            getProjectStatistics(false, true);
            createActionLog("project_close", 0, "");

            // unset values
            currentUser = null;
            projectFolder = null;
            currentEvent = null;
            currentPlanId = -1L;
            project = null;
            yearsForStatistics.clear();
            try {
                getDatastorage().close();
            } catch (Exception e) {
                ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + e.getLocalizedMessage(), e);
            }
            getDatastorage().closeTraceFile();
            // reset license level of project
            application.getLicense().clearProjectLicenseLevel(invokeAction);
            clearSelectedLocationIds();
            clearSelectedObservationIds();
            tryDeleteThemisLog(new File(destination.getAbsolutePath() + "/db/themis.lock"));
            if (invokeAction) {
                if (wait) {
                    application.getActionProvider().invokeAction(
                            ThemisAction.PROJECT_CLOSED.from(
                                    this, "project closed").setWaitForExecution());
                } else {
                    application.getActionProvider().invokeAction(
                            ThemisAction.PROJECT_CLOSED.from(this, "project closed"));
                }
            }
            application.getActionProvider().setActive(true);
        }
    }

    public void closeAndWait() {
        close(true, true);
    }

    public void copyDatabaseFile(File dbSource, String targetProjectPath) {
    }

    /**
     * Counts the elements in the project filtered by the type
     *
     * @param date Timestamp since when the elements should be counted
     * @param elementtype Type of elements (elementcode) or null if type not relevant
     * @return Count of elements
     */
    public int countElementsSince(Date date, String elementtype) {
        if (!isOpen()) {
            return 0;
        }
        String query = "SELECT count(e.idelement) AS count"
                + " FROM tdtaElement AS e"
                + " INNER JOIN tdtaelementlng AS el ON (e.idelement=el.idelement)"
                + " WHERE "
                + " true "
                + (elementtype != null ? " AND elementtype=" + Util.toSqlString(elementtype) : "")
                + (date != null ? " AND el.metacreated > " + Util.toSqlString(date, getTimeZone()) : "");

        DataRecord res = getDatastorage().executeQuery(query, true).firstRow();
        if (res != null) {
            return res.getInt("count");
        } else {
            return 0;
        }
    }

    /**
     * @param action String
     * @param elementId long
     * @param actionText String
     */
    public void createActionLog(String action, long elementId, String actionText) {
        if (isOpen()) {
            CmsElement element = createElement("action");
            element.setAttributeValue("username", getUser().getUsername());
            element.setAttributeValue("action", action);
            element.setAttributeValue("actiontext", actionText);
            element.getLongAttribute("elementid").setValue(elementId);
            element.setAttributeValue("hardwareid", application.getLicense().getHardwareIdentifier());
            element.setAttributeValue("product", application.getLicense().getProductEdition());
            element.save();
        }
    }

    public CmsElement createElement(String code) {
        return createElement(code, getUser());
    }

    /**
     * Writes each element as an XML entry and returns the counter advanced by one per id, so calls
     * can be chained. Example: three ids with nr 0 report progress 0, 1 and 2 and return 3.
     * handler may be null.
     */
    public int createElementZipEntries(ArrayList<Long> elements, ZipOutputStream source, boolean includeAttachments, ProgressHandler handler, int nr) {
        for (long id : elements) {
            if (handler != null) {
                handler.progress(nr++);
            }
            createZipEntry(loadElement(id, getUser()), source, includeAttachments);
        }
        return nr;
    }

    /**
     * @param elements ArrayList<Long>
     */
    public void createElementZipEntries(ArrayList<Long> elements, ZipOutputStream source, boolean includeAttachments) {
        createElementZipEntries(elements, source, includeAttachments, null, 0);
    }

    /**
     * @param e CmsEvent
     * @param o CmsObservation
     * @return CmsHistory
     */
    public CmsHistory createHistoryElement(CmsEvent e, CmsObservation o) {
        CmsHistory history = (CmsHistory) createElement("history");
        history.setEventAndObservation(e, o);
        return history;
    }

    /**
     * Wraps every keytable's XML in one "keytables" root; importZip walks the children of that
     * root and uses each child's "table" attribute to pick the keytable to reinitialise.
     */
    public void createKeytableZipEntry(ZipOutputStream dest) {
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        Element root = new Element("keytables");

        for (String keytable : getKeytableNames()) {
            root.addContent(getKeytable(keytable).toXMLElement());
        }

        createZipEntry("keytables.xml", xmlOutputter.outputString(root), dest);
    }

    /**
     * @param templateId long
     * @return CmsLocation
     */
    public CmsLocation createLocation(long templateId) {
        CmsLocation location = (CmsLocation) createElement("location");
        if (templateId > 0) {
            CmsLocationTemplate template = (CmsLocationTemplate) loadElement(
                    templateId, getUser());
            template.applyTo(location);
            location.getLongAttribute("templateid").setValue(template.getId());
            setProjectProperty("lastlocationtemplateid", "" + template.getId());
            updateRecentLocTemplatesList(template.getId(), false);
        }

        return location;
    }

    /**
     * @param location CmsLocation
     * @return CmsObservation
     */
    public CmsObservation createObservation(CmsLocation location) {
        CmsObservation observation = (CmsObservation) createElement("observation");
        observation.setLocation(location);
        observation.setNumber(location.getNextObservationNumber());
        location.updateMD5();
        return observation;
    }

    /**
     *
     * @param buildingId long
     * @return CmsPlan
     */
    public CmsPlan createPlan(long buildingId) {
        if (ThemisLicense.isLessThanSpecialApplication(application)
                || (ThemisLicense.isLessThanProfessional(application) && getPlans().size() >= 15)) {
            return null;
        }

        CmsPlan plan = (CmsPlan) createElement("plan");
        if (buildingId > 0) {
            plan.getRelationAttribute("building").add(buildingId);
        }

        return plan;
    }

    /**
     * Writes every plan with its attachments, advancing the progress counter once per plan, and
     * then writes the building of each plan. A building shared by several plans is added several
     * times to buildingIds, but entry names repeat, so only its first copy reaches the archive.
     */
    public int createPlanZipEntry(ZipOutputStream dest, ProgressHandler handler, int nr) {
        ArrayList<Long> buildingIds = new ArrayList<Long>();

        for (CmsElementSummary summary : getPlans()) {
            if (handler != null) {
                handler.progress(nr++);
            }

            CmsElement plan = summary.getElement();
            createZipEntry(plan, dest, true);

            long buildingId = plan.getRelationAttribute("building").
                    getFirstElementId();
            if (buildingId > 0) {
                buildingIds.add(buildingId);
            }
        }

        // add buildings
        for (Long id : buildingIds) {
            createZipEntry(loadElement(id, getUser()), dest, true);
        }
        return nr;
    }

    /**
     * @param dest ZipOutputStream
     */
    public void createPlanZipEntry(ZipOutputStream dest) {
        createPlanZipEntry(dest, null, 0);
    }

    /**
     * @param dest ZipOutputStream
     */
    public void createProjectZipEntry(ZipOutputStream dest) {
        createZipEntry("project.xml", getProjectElement().toXML(), dest);
        UploadItem upload = getProjectElement().getUploadAttribute("projectimage").
                getFirstUploadItem();
        if (upload != null) {
            createZipEntry(upload.getFile().getName(), upload.getFile(), dest);
        }
        upload = getProjectElement().getUploadAttribute("projectlogo").
                getFirstUploadItem();
        if (upload != null) {
            createZipEntry(upload.getFile().getName(), upload.getFile(), dest);
        }
    }

    /**
     * settings.properties holds the raw project configuration and settings.xml the application
     * settings; importZip applies both unless it is told to ignore property files.
     */
    public void createSettingsZipEntry(ZipOutputStream dest) {
        createZipEntry("settings.properties", getProjectPropertiesAsString(), dest);
        createZipEntry("settings.xml", application.getSettings().getXmlAsString(), dest);
    }

    /**
     * @param username String
     * @return CmsUser
     */
    public CmsUser createUser(String username) {
        CmsUser user;
        long userId = getDatastorage().checkUser(username);
        if (userId < 0) {
            // create user and group
            long gId = getDatastorage().checkGroup("themis");
            if (gId < 0) {
                CmsGroup group = (CmsGroup) createElement("group", getAdminUser());
                group.setAttributeValue("groupname", "themis");
                group.save();
                gId = group.getId();
            }
            user = (CmsUser) createElement("user", getAdminUser());
            user.setAttributeValue("username", username);
            user.setAttributeValue("email", "no-email");
            user.setAttributeValue("sirname", "THEMIS");
            user.setMainGroup(gId, getAdminUser());
            user.addGroup(gId, 4L);
            user.save();
        } else {
            user = ((CmsUser) loadElement(userId, getAdminUser()));
        }
        user.setAuthenticated(true);
        return user;
    }

    /**
     * @param element CmsElement
     * @param dest ZipOutputStream
     * @param includeAttachments boolean
     */
    public void createZipEntry(CmsElement element, ZipOutputStream dest, boolean includeAttachments) {
        createZipEntry(element, dest, includeAttachments, false);
    }

    /**
     * @param element CmsElement
     * @param dest ZipOutputStream
     * @param includeAttachments boolean
     * @param exportObservationFiles boolean
     */
    public void createZipEntry(CmsElement element, ZipOutputStream dest, boolean includeAttachments, boolean exportObservationFiles) {
        if (element == null) {
            return;
        }
        boolean doForceSetFiles = false;
        if ("observation".equals(element.getElementcode()) && exportObservationFiles) {
            element.getAttribute("files").setVirtual(false);
            // Each upload of the observation is written first, then added to the files attribute
            // when that attribute lacks an item with the same id, so the XML lists every written
            // file.
            for (UploadItem item : ((CmsObservation) element).getUploads(false)) {
                createZipEntry(item.getFile().getName(), item.getFile(), dest);
                // get UploadItem from upload attribute
                UploadItem elementItem = element.getUploadAttribute("files").
                        getUploadItemById(item.getId());
                if (elementItem == null) {
                    element.getUploadAttribute("files").addUpload(item);
                }
            }
            doForceSetFiles = true;
        }
        String xmlString = element.toXML();
        createZipEntry(element.getElementcode() + "_" + element.getId()
                + "_element.xml", xmlString, dest);
        // Restored right after serialising, so later saves of this element see the attribute as
        // virtual again.
        if (doForceSetFiles) {
            // mark the files attribute as virtual again
            element.getAttribute("files").setVirtual(true);
        }
        if (includeAttachments) {
            for (UploadAttribute attribute : element.getUploadAttributes()) {
                if (!attribute.isVirtual()) {
                    for (UploadItem item : attribute.getUploadItems()) {
                        // The missing file is only recorded here; the createZipEntry call below
                        // logs it and writes nothing.
                        if (!item.getFile().isFile()) {
                            zipErrors.add(getResourceText("error.zip.file-not-found") + ": "
                                    + item.getFile().getAbsolutePath());
                        }
                        createZipEntry(item.getFile().getName(), item.getFile(), dest);
                    }
                }
            }
            // add uploads of sub-elements
            for (RelationAttribute ra : element.getRelationAttributes()) {
                if (ra.isSubelement()) {
                    for (CmsElement sub_e : ra.getFullElements()) {
                        for (UploadAttribute attribute : sub_e.getUploadAttributes()) {
                            for (UploadItem item : attribute.getUploadItems()) {
                                createZipEntry(item.getFile().getName(), item.getFile(), dest);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param zipEntryName String
     * @param sourceFile File
     * @param dest ZipOutputStream
     */
    public void createZipEntry(String zipEntryName, File sourceFile, ZipOutputStream dest) {
        // Entry names are unique per export: the first entry with a given name wins, and later
        // files or XML with the same name are skipped. ZipOutputStream would otherwise fail on a
        // duplicate entry.
        if (zipEntries.contains(zipEntryName)) {
            return;
        }
        // A missing file is logged and skipped without registering its name, so a later entry with
        // the same name can still be written.
        if (!sourceFile.isFile()) {
            getLogger().severe("Cannot create ZIP entry for file '"
                    + sourceFile.getAbsolutePath() + "', file not found");
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(sourceFile);
            // The name is registered only after the source file opened, just before the entry
            // begins; the caller owns dest and closes it.
            zipEntries.add(zipEntryName);
            ZipEntry entry = new ZipEntry(zipEntryName);
            dest.putNextEntry(entry);
            int c;
            byte[] arr = new byte[1024];
            while ((c = fis.read(arr)) >= 0) {
                dest.write(arr, 0, c);
            }
            dest.closeEntry();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE,
                    null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE,
                    null, ex);
        } finally {
            Util.closeStream(fis);
        }
    }

  /**
   * Returns the live list, so changes by the caller are seen by this project.
   */
  public ArrayList<Long> getObservationids() {
    return elementIds;
  }

  /**
   * Text entries are written as UTF-8; the archive stream stays open for further entries.
   */
  public void createZipEntry(String zipEntryName, String content, ZipOutputStream zip) {
    try {
      // ZipOutputStream rejects a second entry with the same name, so a path that was already
      // written is skipped.
      if (zipEntries.contains(zipEntryName)) {
        return;
      }
      ZipEntry ze = new ZipEntry(zipEntryName);
      zipEntries.add(zipEntryName);
      zip.putNextEntry(ze);
      final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
      zip.write(bytes, 0, bytes.length);
      zip.closeEntry();
    } catch (IOException ex) {
      Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * @return the removeLocationWithObservation
   */
  public boolean doRemoveLocationWithObservation() {
    return removeLocationWithObservation;
  }

  /**
   * Exports the observations matched by the current filter, with no event. The flags reach the
   * ten-argument saveElementsAsZip by position: observations becomes isAnonymized, uploads
   * includeCurrentPlan, deleteGeneratedFiles includeSetup, deleteSignedPdfs includePlans and
   * createParentFolder includeTransientInformation.
   */
  public void exportFilterAsZIP(FileOutputStream file, boolean observations, boolean uploads,
          boolean deleteGeneratedFiles, boolean deleteSignedPdfs, boolean createParentFolder) {
    exportFilterAsZIP(file, observations, uploads, deleteGeneratedFiles, deleteSignedPdfs,
            createParentFolder, null);
  }

  public void exportFilterAsZIP(FileOutputStream file, boolean observations, boolean uploads,
          boolean deleteGeneratedFiles, boolean deleteSignedPdfs, boolean createParentFolder, ProgressHandler pHandler) {
    ArrayList<Long> ids = new ArrayList<Long>();
    ids.addAll(application.getFilter().getFilteredObservationIds());
    saveElementsAsZip(ids, null, file, observations, uploads, deleteGeneratedFiles, deleteSignedPdfs, createParentFolder, pHandler);

  }

  /**
   * Asks before overwriting an existing file and returns false if the user declines; a
   * FileNotFoundException from opening the stream goes to the caller.
   */
  public boolean exportFilterAsZIP(File file, boolean observations, boolean uploads,
          boolean deleteGeneratedFiles, boolean deleteSignedPdfs, boolean createParentFolder) throws FileNotFoundException {
    return exportFilterAsZIP(file, observations, uploads, deleteGeneratedFiles, deleteSignedPdfs,
            createParentFolder, null);
  }

  public boolean exportFilterAsZIP(File file, boolean observations, boolean uploads,
          boolean deleteGeneratedFiles, boolean deleteSignedPdfs, boolean createParentFolder, ProgressHandler pHandler) throws FileNotFoundException {
    if (file.exists()) {
      if (!application.getDialog().showConfirmDialog("ask.overwrite-file")) {
        return false;
      }
    }
    exportFilterAsZIP(new FileOutputStream(file), observations, uploads, deleteGeneratedFiles,
            deleteSignedPdfs, createParentFolder, pHandler);
    return true;
  }

  /**
   * @return the mapRefToLoc
   */
  public CmsLocation getAddMapRefToLoc() {
    return mapRefToLoc;
  }

  /**
   * @return the mapRefToLocId
   */
  public long getAddMapRefToLocId() {
    return mapRefToLocId;
  }

  /**
   * Returns this object, which is itself the CmsApplication.
   */
  public CmsApplication getApplication() {
    return this;
  }

  /**
   * Lists qualified codes like "observation.title", observation attributes first and then location
   * attributes, leaving out buttons, sections and hidden attributes.
   */
  public ArrayList<String> getAttributes() {
    ArrayList<String> atts = new ArrayList<String>();
    
    for (CmsAttribute at : getDefaultElement("observation").getDataAttributes()) {
      if (at.isOfType(CmsAttribute.BUTTON) || at.isOfType(CmsAttribute.SECTION) || at.isHidden()) {
        continue;
      }
      atts.add("observation."+at.getCode());
    }
    for (CmsAttribute at : getDefaultElement("location").getDataAttributes()) {
      if (at.isOfType(CmsAttribute.BUTTON) || at.isOfType(CmsAttribute.SECTION) || at.isHidden()) {
        continue;
      }
      atts.add("location."+at.getCode());
    }
    return atts;
  }

  /**
   * Return all locations that are marked as building.
   *
   * @return
   */
  public ArrayList<CmsElementSummary> getBuildings() {
    CmsElement loc = this.getApplication().getDefaultElement("location");
    CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
    s.addSelectMeta();
    s.removeSelect("el.title");
    s.addSelect("ele.titel", "meta_title");
    s.addSelectAttribute(loc.getAttribute("building"));
    s.addWhereBoolean("ele.building", true);
    s.setSort("ele.titel");
    SearchResult r = s.search();

    return r.getResultAsElementSummary();
  }

  /**
   * @return the copiedLocationId
   */
  public long getCopiedLocationId() {
    return copiedLocationId;
  }

  /**
   * @return the currentEvent
   */
  public CmsEvent getCurrentEvent() {
    return currentEvent;
  }

  /**
   * @return the id of the currentEvent, or -1 if there is none
   */
  public long getCurrentEventId() {
    if (getCurrentEvent() == null) {
      return -1;
    }
    return getCurrentEvent().getId();
  }

  /**
   * @return the currentPlanId
   */
  public long getCurrentPlanId() {
    return currentPlanId;
  }

  /**
   * This function does not check if the filename can be accessed.
   * 
   * @return the database file of this themis application.
   */
  public File getDatabaseFile() {
    return new File(this.getProjectFolder().getAbsolutePath() + "/db/themis.h2.db");
  }
  
  /**
   * Relative to the working directory and keyed only by the project folder's name, e.g.
   * "./dbtemp/site1/themis.h2.db" for any folder named site1; open() copies the database here when
   * local copies are enabled.
   */
  public File getDatabaseTempFile() {
    return new File("./dbtemp/" + this.getProjectFolder().getName() + "/themis.h2.db");
  }

  /**
   * Returns all drawings from Table tdtaDrawing as SimpleGeometries
   *
   * @param uploadId
   * @return
   */
  public ArrayList<SimpleGeometry> getDrawings(long uploadId) {
    ArrayList<SimpleGeometry> res = new ArrayList<SimpleGeometry>();
    SearchResult sres = this.getDatastorage().executeQuery("SELECT * FROM tdtaDrawing WHERE idfileupload = " + uploadId, true);
    for (DataRecord r : sres.getResult()) {
      String geom = r.getString("geometry");
      if ("LINESTRING EMPTY".equalsIgnoreCase(geom)) {
        continue;
      }
      try {
        SimpleGeometry g = SimpleGeometry.fromWKT(geom);
        g.setType(r.getInt("geometrytype"));
        g.setId(r.getLong("idgeometry"));
        res.add(g);
      } catch (IllegalArgumentException e) {
        ThemisLogger.logger.warning("Cannot create geometry with String '" + geom + "'");
      }
    }
    return res;
  }

  /**
   * @return the editLocGeometryId
   */
  public long getEditLocGeometryId() {
    return editLocGeometryId;
  }

  /**
   * Maps each observation type id to the distinct ids of non-deleted observations that have a
   * history linked through "historyobservation", optionally limited by history eventdate. Example:
   * rows (type 1, obs 5), (1, 7) and (2, 9) give {1=[5, 7], 2=[9]}. A from date replaces the whole
   * query with the lower-bounded form, and a to date appends the upper bound.
   */
  public HashMap<Long, ArrayList<Long>> getEditedObservations(Date from, Date to) {
    HashMap<Long, ArrayList<Long>> elementList = new HashMap<Long, ArrayList<Long>>();
    String query = "SELECT distinct r.elementto as idelement, o.idtype as idtype FROM tdtaelehistory as h INNER JOIN tdtarelation as r on (h.idelement=r.elementfrom and r.relationcode='historyobservation') INNER JOIN tdtaeleobservation as o on (r.elementto=o.idelement) INNER JOIN tdtaelement as e on (e.idelement=o.idelement) WHERE NOT e.deleted ";
    if (from != null) {
      query = "SELECT distinct r.elementto as idelement, o.idtype as idtype FROM tdtaelehistory as h INNER JOIN tdtarelation as r on (h.idelement=r.elementfrom and r.relationcode='historyobservation') INNER JOIN tdtaeleobservation as o on (r.elementto=o.idelement) INNER JOIN tdtaelement as e on (e.idelement=o.idelement) WHERE NOT e.deleted AND eventdate >= " + Util.toSqlString(from, this.application.getTimeZone());
    }
    if (to != null) {
      query += "AND eventdate <= " + Util.toSqlString(to, this.application.getTimeZone());
    }
    SearchResult result = this.getDatastorage().executeQuery(query, true);

    for (DataRecord record : result.getResult()) {
      long iD = record.getLong("idtype");
      long ele = record.getLong("idelement");
      // MapCompat.getOrDefault returns the stored list or the new empty one; put stores it again,
      // which matters only the first time a type appears.
      ArrayList<Long> elementListSingle = MapCompat.getOrDefault(elementList, iD, new ArrayList<Long>());
      if (!elementListSingle.contains(ele)) {
        elementListSingle.add(ele);
      }
      elementList.put(iD, elementListSingle);
    }

    return elementList;
  }

  /**
   * Parses the bundled elementtypes.xml and returns its root element, or null when reading or
   * parsing fails.
   */
  public Element getElementtypesRoot() {
    final SAXBuilder saxBuilder = new SAXBuilder();
    try {
      Document d = saxBuilder.build(this.openStreamFromPath("/at/grid/themis/ontology/elementtypes.xml"));
      return d.getRootElement();
    } catch (JDOMException | IOException e) {
      return null;
    }
  }

  /**
   * Creates the emails folder on every call if needed, so callers may write into it right away.
   */
  public File getEmailsfileLocation() {
    File location = new File(this.getProjectFolder(), "emails");
    this.getFileAccess().mkdirs(location);
    return location;
  }

  /**
   * Both dates stay null when the query returns no row or finds no non-deleted events;
   * getProjectStatistics then adds no yearly counters in consolidated mode.
   */
  public Pair<Date, Date> getEventDateRange() {
    final String query = "SELECT min(ev.date) AS mindate, max(ev.date) AS maxdate"
            + " FROM tdtaEleEvent AS ev INNER JOIN tdtaElement AS e ON "
            + "(ev.idelement=e.idelement)"
            + " WHERE NOT e.deleted";
    final DataRecord rec = this.getDatastorage().executeQuery(query, true).firstRow();
    Date minDate = null;
    Date maxDate = null;
    if (rec != null) {
      minDate = rec.getDate("mindate", this.getTimeZone());
      maxDate = rec.getDate("maxdate", this.getTimeZone());
    }
    return new Pair<>(minDate, maxDate);
  }

  public SearchResult getEventSearchResult() {
    return this.getEventSearchResult(-1, false);
  }

  public SearchResult getEventSearchResult(int year) {
    return this.getEventSearchResult(year, false);
  }

  /**
   * Year or month values of 0 or below add no filter, and lockedOnly keeps only locked events.
   * Results are sorted newest first by date, then hour, then id, so firstRow is the latest event,
   * which is what getProjectStatistics reports as last event.
   */
  public SearchResult getEventSearchResult(int year, int month, boolean lockedOnly) {
    final CmsSqlSearch s = new CmsSqlSearch(this, this.getUser(), false);
    s.setElementtypes("event");
    s.addSelectMeta();
    s.addSelectAttribute(this.getDefaultElement("event").getAttribute("date"));
    s.addSelectAttribute(this.getDefaultElement("event").getAttribute("timehours"));
    s.addSelectAttribute(this.getDefaultElement("event").getAttribute("locked"));
    s.addSelectAttribute(this.getDefaultElement("event").getAttribute("time"));
    s.addSelectAttribute(this.getDefaultElement("event").getAttribute("place"));
    s.addSelectUploadItem(this.getDefaultElement("event").getAttribute("signature"));
    if (year > 0) {
      s.addWhere("year(ele.date)=" + year);
    }
    if (month > 0) {
      s.addWhere("month(ele.date)=" + month);
    }
    if (lockedOnly) {
      s.addWhere("ele.locked");
    }
    s.setSort("ele.date desc,ele.timehours desc,e.idelement desc");
    return s.search();
  }

  public SearchResult getEventSearchResult(int year, boolean lockedOnly) {
    return this.getEventSearchResult(year, -1, lockedOnly);
  }

  public ArrayList<CmsElementSummary> getEvents() {
    return this.getEventSearchResult().getResultAsElementSummary();
  }

  public ArrayList<CmsElementSummary> getEventsLocked() {
    return this.getEventSearchResult(-1, true).getResultAsElementSummary();
  }

  /**
   * The parent folder of the local database copy.
   */
  public File getFileLocalLocation() {
    return getDatabaseTempFile().getParentFile();
  }

  @Override
  public File getFileLocation() {
    return new File(this.getProjectFolder(), "data");
  }

  public File getFileRemoteLocation() {
    return new File(this.getProjectFolder(), "data");
  }

  /**
   * @return Returns the date of the access or null
   */
  public Date getFirstAccessDate() {
    if (!isOpen()) {
      return null;
    }
    final String query = "SELECT min(metalastedit) AS mindate FROM tdtaElementLng";
    DataRecord mindate = this.getDatastorage().executeQuery(query, true).firstRow();
    if (mindate != null) {
      return mindate.getDate("mindate", getTimeZone());
    }
    return null;
  }

  public int getHistoryCount() {
    if (isOpen()) {
      final String query = "SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='history' AND not deleted";
      DataRecord rec = this.getDatastorage().executeQuery(query, true).firstRow();
      if (rec != null) {
        return rec.getInt("count");
      }
    }
    return 0;
  }

  /**
   * Returns the saved history linking this event and observation, loading the first match, or a
   * new unsaved one when none exists. setObservationAsNotReviewed tells the two cases apart with
   * isNew().
   */
  public CmsHistory getHistoryElement(CmsEvent event, CmsObservation observation) {
    CmsHistory proto = (CmsHistory) this.getDefaultElement("history");
    CmsSqlSearch search = new CmsSqlSearch(this, this.getUser(), false);
    search.setElementtypes("history");
    search.addWhereRelationId(proto.getAttribute("event"), "=", Long.toString(event.getId()));
    search.addWhereRelationId(proto.getAttribute("observation"), "=", Long.toString(
            observation.getId()));
    SearchResult result = search.search();
    if (!result.isEmpty()) {
      return (CmsHistory) loadElement(result.getResultIds().get(0), getUser());
    }
    return createHistoryElement(event, observation);
  }

  /**
   * Returns an special type icon with a given title.
   *
   * @param title
   * @return
   */
  public CmsElement getIcon(String title) {
    CmsSqlSearch s = new CmsSqlSearch(this, this.getUser());
    s.setElementtypes("icon");
    CmsAttribute iTi = this.getDefaultElement("icon").getAttribute("title");
    s.addSelectAttribute(iTi);
    s.addWhere("ele.title", "=", Util.toSqlString(title));
    DataRecord rec = s.search().firstRow();
    if (rec == null) {
      return null;
    }
    return this.loadElement(rec.getLong("meta_id"), getUser());
  }

  /**
   * Sucht das Icon mit dem entsprechenden Namen
   * 
   * @param icontmp
   * @return 
   */
  public CmsElement getIconByFile(String icontmp) {
    CmsSqlSearch s = new CmsSqlSearch(this, this.getUser());
    s.setElementtypes("icon");
    CmsAttribute iTi = this.getDefaultElement("icon").getAttribute("title");
    s.addSelectAttribute(iTi);
    s.addSelectUploadItem(this.getDefaultElement("icon").getUploadAttribute("file"));
    s.addWhere("iconfiletbl.name", "=", Util.toSqlString(icontmp));
    List<DataRecord> result = s.search().getResult();
    if (result.isEmpty()) {
      return null;
    }
    return this.loadElement(result.get(0).getLong("meta_id"), getUser());
  }

  /**
   * Returns the name of an Icon with file ref. name icontmp
   * 
   * @param icontmp
   * @return 
   */
  public String getIconName(String icontmp) {
    CmsSqlSearch s = new CmsSqlSearch(this, this.getUser());
    s.setElementtypes("icon");
    CmsAttribute iTi = this.getDefaultElement("icon").getAttribute("title");
    s.addSelectAttribute(iTi);
    s.addSelectUploadItem(this.getDefaultElement("icon").getUploadAttribute("file"));
    s.addWhere("iconfiletbl.name", "=", Util.toSqlString(icontmp));
    List<DataRecord> result = s.search().getResult();
    if (result.isEmpty()) {
      return null;
    }

    return result.get(0).getString("icontitle");
  }

  /**
   * Builds lightweight elements from the rows, each with its "file" attribute set from the row's
   * filepath column; sorted by title.
   */
  public ArrayList<CmsBasicElement> getIcons() {
    ArrayList<CmsBasicElement> result = new ArrayList<CmsBasicElement>();
    CmsSqlSearch s = new CmsSqlSearch(this, this.getUser(), false);
    s.setElementtypes("icon");
    s.setSort("el.title");
    s.addSelectMeta();
    s.addSelectAttribute(this.getDefaultElement("icon").getUploadAttribute("file"));
    for (DataRecord record : s.search().getResult()) {
      CmsBasicElement bcms = new CmsBasicElement(record);
      bcms.setAttribute("file", record.getString("filepath"));
      result.add(bcms);
    }
    return result;
  }

  public File getImagefileLocation() {
    File location = new File(this.getProjectFolder(), "images");
    this.getFileAccess().mkdirs(location);
    return location;
  }

  /**
   * @return DAte of last access
   */
  public Date getLastAccessDate() {
    if (!isOpen()) {
      return null;
    }
    final String query = "SELECT max(metalastedit) AS maxdate FROM tdtaElementLng";
    DataRecord maxdate = this.getDatastorage().executeQuery(query, true).firstRow();
    if (maxdate != null) {
      return maxdate.getDate("maxdate", getTimeZone());
    }
    return null;
  }

  /**
   * Returns -1 without an open project and 0 when the query returns no row.
   */
  public long getLastElementId() {
    if (!this.isOpen()) {
      return -1;
    }
    String query = "SELECT max(idelement) AS maxid FROM tdtaElement";
    DataRecord rec = getDatastorage().executeQuery(query, true).firstRow();
    if (rec != null) {
      return rec.getLong("maxid");
    }
    return 0;
  }

  public long getLastUploadId() {
    if (!this.isOpen()) {
      return -1;
    }
    String query = "SELECT max(idfileupload) AS maxid FROM tdtaFileUpload";
    DataRecord rec = this.getDatastorage().executeQuery(query, true).firstRow();
    if (rec != null) {
      return rec.getLong("maxid");
    }
    return 0;
  }

  /**
   * @return the license level of the project; 10 if none is stored yet.
   */
  public int getLicenseLevel() {
    final String p = getProjectProperty("license.level", null);
    if (p == null) {
      // no level stored yet: store and use the default
      setLicenseLevel(10);

      return 10;
    }
    return Integer.parseInt(p);
  }

  /**
   * @return Returns the number of elements which are location
   */
  public int getLocationCount() {
    if (isOpen()) {
      String query = "SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='location' AND not deleted";
      DataRecord rec = getDatastorage().executeQuery(query, true).firstRow();

      if (rec != null) {
        return rec.getInt("count");
      }
    }
    return 0;
  }

  /**
   * Finds the (first, only) location of the observation.
   * 
   * @param id 
   * @return 
   */
  public CmsLocation getLocationForObservation(long id) {
    CmsElement loc = this.getApplication().getDefaultElement("location");
    CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
    s.addSelectMeta();
    s.addWhereRelationId(loc.getAttribute("observations"), "=", Long.toString(id));
    SearchResult r = s.search();
    ArrayList<Long> ids = r.getResultIds();
    if (ids.isEmpty()) {
      return null;
    }
    return (CmsLocation) this.loadElement((ids.get(0)), getUser());
  }

  /**
   * The property holds "code:width:type" specs separated by commas; only the codes are returned,
   * so the default gives [locnumber, plan, location, locationgroup].
   */
  public ArrayList<String> getLocationTableColumnCodes() {
    String prop = getProjectProperty("table.location.columns", "locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
    ArrayList<String> result = new ArrayList<String>();
    for (String s : Arrays.asList(prop.split(","))) {
      result.add(s.split(":")[0]);
    }
    return result;
  }

  /**
   * @return the locationTableColumns
   */
  public ArrayList<String> getLocationTableColumns() {
    String prop = getProjectProperty("table.location.columns", "locnumber:30:integer,plan:70:string,location:70:string,locationgroup:70:string");
    return new ArrayList<String>(Arrays.asList(prop.split(",")));
  }

  /**
   * @return Returns all elements which are "location"
   */
  public ArrayList<CmsElementSummary> getLocations() {
    CmsElement loc = this.getApplication().getDefaultElement("location");
    CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
    s.addSelectMeta();
    s.addSelectAttribute(loc.getAttribute("number"));
    s.setSort(loc.getAttribute("number"));
    SearchResult r = s.search();

    return r.getResultAsElementSummary();
  }

  /**
   * Returns all locations which are in a given plan.
   * 
   * @param plan
   * @return 
   */
  public ArrayList<CmsElementSummary> getLocationsInPlan(long plan) {
    CmsElement loc = this.getApplication().getDefaultElement("location");
    CmsAttribute planAttribute = loc.getAttribute("plan");
    CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "location");
    s.addSelectMeta();
    s.addSelectAttribute(loc.getAttribute("number"));
    s.addSelectRelationId(planAttribute);
    s.addWhereRelationId(planAttribute, "=", Long.toString(plan));
    s.setSort(loc.getAttribute("number"));
    SearchResult r = s.search();

    return r.getResultAsElementSummary();
  }

  /**
   * Returns, per type, the observations edited up to `to` that had no history up to one day before
   * `from`. The day is subtracted from the caller's Date object itself. Example: from January 1
   * compares against histories up to December 31 of the previous year. Types found only in the old
   * map are absent, and a type in the new map keeps its key even when its list ends up empty.
   */
  public HashMap<Long, ArrayList<Long>> getNewObservations(Date from, Date to) {
    from.setTime(from.getTime() - 1000 * 60 * 60 * 24);
    HashMap<Long, ArrayList<Long>> oldElements = getEditedObservations(null, from);
    HashMap<Long, ArrayList<Long>> newElements = getEditedObservations(null, to);

    for (long iD : newElements.keySet()) {
      ArrayList<Long> newElementsSingle = new ArrayList<Long>();
      for (long eleNew : MapCompat.getOrDefault(newElements, iD, new ArrayList<Long>())) {
        if (!MapCompat.getOrDefault(oldElements, iD, new ArrayList<Long>()).contains(eleNew)) {
          newElementsSingle.add(eleNew);
        }
      }
      newElements.put(iD, newElementsSingle);
    }

    return newElements;
  }

  public int getObservationCount() {
    if (isOpen()) {
      String query = "SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='observation' AND not deleted";
      DataRecord rec = this.getDatastorage().executeQuery(query, true).firstRow();
      if (rec != null) {
        return rec.getInt("count");
      }
    }
    return 0;
  }

  /**
   * An empty stored value gives an empty list; the result is a new ArrayList, so
   * moveObservationListAttribute can reorder it before storing it back.
   */
  public ArrayList<String> getObservationListAttributes() {
    String prop = getProjectProperty("observationtable.display", "fullnumber,location,observationtitle,plan,duedate,done,control");
    if (prop == null || "".equals(prop)) {
      return new ArrayList<String>();
    }
    return new ArrayList<String>(Arrays.asList(prop.split(",")));
  }

  /**
   * @return the observationTableColumns
   */
  @Deprecated
  public ArrayList<String> getObservationTableColumns() {
    String prop = getProjectProperty("table.observation.columns", "");
    return new ArrayList<String>(Arrays.asList(prop.split(",")));
  }

  /**
   * Returns all elements which are of elementtype "plan"
   *
   * @return
   */
  public ArrayList<CmsElementSummary> getPlans() {
    if (!isOpen()) {
      return new ArrayList<CmsElementSummary>();
    }
    CmsBasicSearch s = new CmsBasicSearch(this, getUser(), "plan");
    s.addSelectMeta();
    s.addElementJoin("plan", "plan");
    s.addSelect("plan.sort", "sort");
    s.setSort("plan.sort");
    s.addSelect("plan.currentplanfile", "currentplanfile");
    SearchResult r = s.search();

    return r.getResultAsElementSummary();
  }

    /**
     * An id of 0 or more selects plans related to that building; a negative id selects plans with
     * no building relation.
     */
    public ArrayList<CmsElementSummary> getPlansForBuilding(long idBuilding) {
        CmsElement planElement = getApplication().getDefaultElement("plan");
        CmsAttribute buildingAttribute = planElement.getAttribute("building");
        CmsBasicSearch search = new CmsBasicSearch(this, getUser(), "plan");
        search.addSelectMeta();
        search.addSelectAttribute(planElement.getAttribute("sort"));
        search.addSelectRelationId(buildingAttribute);
        if (idBuilding >= 0) {
            search.addWhereRelationId(buildingAttribute, "=",
                    Long.toString(idBuilding));
        } else {
            search.addWhereRelationNone(buildingAttribute);
        }
        search.addElementJoin("plan", "plan");
        search.addSelect("plan.sort", "sort");
        search.setSort("plan.sort");
        return search.search().getResultAsElementSummary();
    }

    /**
     * returns a list of Plans
     * @return list of plans, or empty list if no data base is open
     */
    public ArrayList<CmsBasicElement> getPlansWithBuildings() {
        ArrayList<CmsBasicElement> list = new ArrayList<>();
        if (!isOpen()) {
            return list;
        }
        CmsBasicSearch search = new CmsBasicSearch(this, getUser(), "plan");
        search.addSelectMeta();
        search.addElementJoin("plan", "plan");
        search.addSelect("plan.sort", "sort");
        search.addSelect("plan.currentplanfile", "currentplanfile");
        search.addSelectRelationTerm(
                getDefaultElement("plan").getAttribute("building"));
        // sort by building, then by the sort order of the plan
        search.setSort("planbuilding,sort");
        for (DataRecord item : search.search().getResult()) {
            CmsBasicElement plan = new CmsBasicElement(item);
            String planBuilding = item.getString("planbuilding");
            if (planBuilding == null) {
                planBuilding = "";
            }
            if (!"".equals(planBuilding)) {
                planBuilding = "[" + planBuilding + "] ";
            }
            plan.setTitle(planBuilding + plan.getTitle());
            list.add(plan);
        }
        return list;
    }

    /**
     * @return the folder where plansnippets are stored as files.
     */
    public File getPlansnippetLocation() {
        File folder = new File(getProjectFolder(), "plansnippet");
        getFileAccess().mkdirs(folder);
        return folder;
    }

    /**
     * Gibt die Projektdatenbank zur&uuml;ck.
     *
     * @return  das Projekt
     */
    public CmsProject getProjectElement() {
        return project;
    }

    /**
     *
     * @return an identifier of an error that occured. to use it as resource key
     */
    public String getProjectError() {
        return projectError;
    }

    /**
     * @return the folder, where the project is located
     */
    public File getProjectFolder() {
        return projectFolder;
    }

    /**
     * get a Map of project values, such as number of records, uuid, etc.
     * @return the project values, or an empty map if no project is open
     */
    public LinkedHashMap<String, String> getProjectInfo() {
        LinkedHashMap<String, String> map = new LRULinkedHashMap<>();
        if (isOpen()) {
            String query = "SELECT e.elementtype AS elementtype,"
                    + " count(e.idelement) AS count"
                    + " FROM tdtaElement AS e"
                    + " WHERE NOT e.deleted"
                    + " GROUP BY e.elementtype"
                    + " ORDER BY e.elementtype ";
            for (DataRecord row : getDatastorage().executeQuery(query, true).getResult()) {
                map.put("count" + row.getString("elementtype"),
                        row.getString("count"));
            }
            query
                    = "SELECT count(idelement) AS count FROM tdtaElement WHERE deleted";
            map.put("countdeleted", getDatastorage().executeQuery(query, true).firstRow().getString("count"));
            map.put("datefirstaccess", Util.formatDate(getFirstAccessDate(),
                    Util.DATETIME_READ, getTimeZone()));
            map.put("datelastaccess", Util.formatDate(getLastAccessDate(),
                    Util.DATETIME_READ, getTimeZone()));
            map.put("maxidelement", Long.toString(getLastElementId()));
            map.put("maxidupload", Long.toString(getLastUploadId()));
            map.put("projectuuid", getProjectElement().getUUID().
                    toString());
        }
        return map;
    }

    /**
     * get all project properties as string in property file format
     * @return the project properties
     */
    public String getProjectPropertiesAsString() {
        StringWriter sw = new StringWriter();
        try {
            getDatastorage().getConfig().store(sw, "");
        } catch (IOException ex) {
            // ignored
        }
        StringBuffer buff = sw.getBuffer();
        String properties = buff.toString();
        return properties;
    }

    /**
     * Retrieves a project property.
     *
     * @param   key   name of the property
     * @return value of a property of the associated database.
     *         If the property does not exist, <code>null</code> is returned.
     */
    public final String getProjectProperty(String key) {
        return isOpen() ? getDatastorage().getConfig(key) : null;
    }

    /**
     * Retrieves a project property.
     *
     * @param   key   name of the property
     * @param   defaultValue value to return, in case, that a property is not defined.
     * @return value of a property of the associated database. If the property does not exist,
     *         <code>defaultValue</code>
     *         is returned.
     */
    public final String getProjectProperty(String key, String defaultValue) {
        String val = getProjectProperty(key);
        return val == null ? defaultValue : val;
    }

    /**
     * @see     #getProjectStatistics(boolean, boolean)
     * @return property list with all values
     */
    public Properties getProjectStatistics() {
        return getProjectStatistics(false, false);
    }

    /**
     * Creates a property list with the most important properties of the project, and
     * returns them.
     *
     * @param   cons  indicates whether the statistics should be read consilidated (<code>true</code>), or not (<code>false</code>).
     * @param   persist state, if the properties shall be written back to the file.
     * @return property list with all values
     */
    public Properties getProjectStatistics(boolean cons, boolean persist) {
        if (!isOpen()) {
            return null;
        }
        //
        // first reading of values from file
        //
        Properties props = new Properties();
        File storedFile = new File(getProjectFolder(), "statistics.properties");
        FileReader fr;
        if (storedFile.isFile()) {
            try {
                fr = new FileReader(storedFile);
                try { props.load(fr); } finally { fr.close(); };
            } catch (IOException ex) {
                    Logger.getLogger(ThemisFile.class.getName()).
                            log(Level.SEVERE, null, ex);
            }

        }
        //
        // counting statistical values
        //
        props.setProperty("version", STATISTICS_VERSION);
        props.setProperty("count.plans", Integer.toString(
                this.getDatastorage().getElementtypeCount("plan")));
        props.setProperty("count.buildings",
                Integer.toString(this.getDatastorage().
                getElementtypeCount("location", "tdtaelelocation", "building")));
        props.setProperty("count.locations", Integer.toString(this.getDatastorage().
                getElementtypeCount("location")));
        // The search is sorted newest first, so this row is the latest event.
        DataRecord record = getEventSearchResult().firstRow();
        props.setProperty("last.event", record != null ? record.getString(
                "meta_title") : "-");
        if (getProjectElement() != null) {
            props.setProperty("access.creator",
                    getProjectElement().getAttributeValue("meta_iduser_name"));
        }
        props.setProperty("access.last-user", getUser().getUsername());
        props.setProperty("access.last", Util.formatDate(getLastAccessDate(),
                Util.DATETIME_READ, getTimeZone()));
        props.setProperty("access.first", Util.formatDate(getFirstAccessDate(),
                Util.DATETIME_READ, getTimeZone()));
        if (getProjectElement() != null) {
            props.setProperty("project.id", getProjectElement().
                    getAttributeValue("projectid"));
            props.setProperty("project.title", getProjectElement().
                    getAttributeValue("projecttitle"));
            props.setProperty("project.number", getProjectElement().
                    getAttributeValue("projectnumber"));
            File picturefile = getProjectElement().
                    getUploadAttribute("projectimage").getFirstUploadItemFile();
            props.setProperty("project.image",
                    (picturefile == null) ? "" : picturefile.getName());
            props.setProperty("project.uuid",
                    getProjectElement().getUUID().toString());
        }
        HashMap<Long, ArrayList<Long>> obsList = getEditedObservations(null, null);
        int countObsTotal = 0;
        // Only types 1 and 2 are counted into count.observations; other type ids in the map are
        // left out of this total.
        for (int typ : new int[]{1, 2}) {
            int count = 0;
            // the map is keyed by Long, so the type has to be looked up as long
            if (obsList.containsKey((long) typ)) {
                count = obsList.get((long) typ).size();
            }
            countObsTotal += count;
            props.setProperty("count.observations.type" + typ,
                    Integer.toString(count));
        }
        props.setProperty("count.observations", Integer.toString(countObsTotal));
        props.setProperty("count.events", Integer.toString(this.getDatastorage().
                getElementtypeCount("event")));
        // Open tasks are observations not marked done whose type id is 1 or 4.
        props.setProperty("count.opentasks", Integer.toString(this.getDatastorage().
                getElementtypeCount("observation", "tdtaeleobservation", "NOT done AND idtype IN (1,4)")));
        // count events and changes for every year
        // where any event exists in the current project
        ArrayList<Integer> listOfYears = new ArrayList<>();
        if (cons) {
            Pair<Date, Date> eventDTRange = getEventDateRange();
            Calendar calc = new java.util.GregorianCalendar();
            if (eventDTRange.value1 != null && eventDTRange.value2 != null) {
                calc.setTime(eventDTRange.value1);
                int startYear = calc.get(Calendar.YEAR);
                calc.setTime(eventDTRange.value2);
                int endYear = calc.get(Calendar.YEAR);
                for (int i = startYear; i <= endYear; i++) {
                    listOfYears.add(i);
                }
            }
        } else {
            listOfYears.addAll(yearsForStatistics);
        }
        for (int year : listOfYears) {
            // count events dated in this year
            props.setProperty("count.events." + year,
                    Integer.toString(this.getDatastorage().
                    getElementtypeCount("event", this.getDefaultElement(
                    "event").
                    getTablename(), "date >= '" + year + "-01-01' AND date <= '" + year + "-12-31'")));
            // count history entries of this year
            props.setProperty("count.checks." + year,
                    Integer.toString(this.getDatastorage().
                    getElementtypeCount("history", this.getDefaultElement(
                    "history").
                    getTablename(), "eventdate >= '" + year + "-01-01' AND eventdate <= '" + year + "-12-31'")));
            // GregorianCalendar months start at 0, so these are January 1 and December 31 of the
            // year.
            Date dateStart = new java.util.GregorianCalendar(year, 0, 1).getTime();
            Date dateEnd = new java.util.GregorianCalendar(year, 11, 31).getTime();
            // count the edited observations up to the end of the given year
            obsList = getEditedObservations(null, dateEnd);
            int countOfObs = 0;
            for (long typ : obsList.keySet()) {
                countOfObs += obsList.get(typ).size();
                props.setProperty("count.observations.type" + typ + "." + year,
                        Integer.toString(obsList.get(typ).size()));
            }
            props.setProperty("count.observations." + year,
                    Integer.toString(countOfObs));
            // count new observations raised in the given year
            obsList = getNewObservations(dateStart, dateEnd);
            countOfObs = 0;
            for (long typ : obsList.keySet()) {
                countOfObs += obsList.get(typ).size();
                props.setProperty("count.newobservations.type" + typ + "." + year,
                        Integer.toString(obsList.get(typ).size()));
            }
            props.setProperty("count.newobservations." + year,
                    Integer.toString(countOfObs));
        }

        //
        // last write to file
        //
        if (persist) {
            try {
                OutputStream out = getFileAccess().outputStream(storedFile);
                try { props.store(out, ""); } finally  { if (out != null) out.close(); }
            } catch (IOException ex) {
                getLogger().severe("Cannot write statistics to project folder");
            }
        }
        return props;
    }

    /**
     * gets the version of the current loaded project, representet by the property "project.version".
     * @return the project version, or 403 if the property is not set
     */
    public int getProjectVersion() {
        String versionString = getProjectProperty("project.version");
        if (versionString == null) {
            return 403;
        } else {
            int versionInt = Integer.parseInt(versionString);
            return versionInt > 9999 ? versionInt / 100 : versionInt;
        }
    }

    /**
     * a list of temporarily saved templates, that have been selcted in the current session. The list can be used for quickly selecting them the following times.
     *
     * @return the ids of the recently used location templates
     */
    public ArrayList<Long> getRecentLocTemplatesList() {
        return recentLocTemplateIds;
    }

    /**
     * Returns a resource text for a desired key.
     *
     * @param   key   resource key
     * @return the text for the key in the locale of the application
     *
     */
    public String getResourceText(String key) {
        return getResourceText(key, application.getLocale());
    }

    public ArrayList<Long> getSelectedLocationIds() {
        return selectedLocationIds;
    }

    public ArrayList<Long> getSelectedObservationIds() {
        return selectedObservationIds;
    }

    /**
     * retrieves a setting for a colum in an observation table view from the database properties.
     *
     * @param uuid	the UUID of the attribute
     * @return	either a string describint the configurating, or the value "null".
     */
    public String getTableAttribute(String uuid) {
        return getProjectProperty("observationtable.attribute."
                + uuid, "null");
    }

    @Override
    public File getTempfileLocation() {
        File folder = new File(getProjectFolder(), "temp");
        // ensure, that folder exists.
        getFileAccess().mkdirs(folder);
        return folder;
    }

    public TemplateManager getTemplateManger() {
        return templateManager;
    }

    /**
     * Getter for TimeZone property
     *
     * @return    the time zone set in the property "conf.timezone" (default CET)
     * if a project is open, else the time zone of the application.
     */
    @Override
    public java.util.TimeZone getTimeZone() {
        if (isOpen()) {
            String timezoneString = getProperty("conf.timezone", "CET");
            return TimeZone.getTimeZone(timezoneString);
        } else {
            return application.getTimeZone();
        }
    }

    /**
     *
     * @param attributeid
     * @param uuid
     * @return a file representing the path to the file with the given uuid in
     * an upload attribute with the given uuid, or <code>null</code> if no
     * project folder is set
     */
    @Override
    public File getUploadFile(String attributeid, String uuid) {
        File projectFolder = getProjectFolder();
        if (projectFolder == null) {
            return null;
        }
        File folder2 = new File(projectFolder, "data");
        return new File(folder2, attributeid + "/" + uuid);
    }

    /**
     * Returns the current user.
     * Not the user stored in the database column user, but the current user,
     * who is working with this database.
     *
     * @return  current user
     */
    public CmsUser getUser() {
        if (currentUser != null) {
            return currentUser;
        } else {
            String username = System.getProperty("user.name");
            if (username == null || "".equals(username)) {
                currentUser = this.getAdminUser();
            } else {
                if (this.isOpen()) {
                    setUser(username);
                }
            }
            return currentUser;
        }
    }

    public ArrayList<String> getUsernames() {
        return getDatastorage().getUsernames();
    }

    /**
     *
     * @return current version of Themis
     */
    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     *
     * @return gets the program version date
     */
    public Date getVersionDate() {
        try {
            return Util.parseDate(VERSIONDATE, Util.DATETIME_READ,
                    application.getTimeZone());
        } catch (ParseException ex) {
            return null;
        }
    }

    public boolean hasAddMapRefToLocId() {
        return mapRefToLocId > 0 || mapRefToLoc != null;
    }

    public boolean hasCopiedLocationId() {
        return (copiedLocationId > 0);
    }

    public boolean hasEditLocGeometryId() {
        return editLocGeometryId > 0;
    }

    public boolean hasSelectedLocationIds() {
        return !selectedLocationIds.isEmpty();
    }

    public boolean hasSelectedObservationIds() {
        return !selectedObservationIds.isEmpty();
    }

    /**
     * These overloads pass their flags to the seven-argument importZip by position: sampleData
     * becomes updateProject, ignorePropFiles is true unless the templates flag is given,
     * filesWithThemis becomes ignoreUuidMismatch and verify becomes askMismatchProject; the event
     * title stays null.
     */
    public String importZip(File zipfile, boolean sampleData,
            boolean filesWithThemis,
            boolean verify)
            throws IOException, JDOMParseException {
        return importZip(zipfile, sampleData, true, filesWithThemis, verify, null, null);
    }

    public String importZip(File zipfile, boolean sampleData,
            boolean filesWithThemis,
            boolean verify, ProgressHandler progress)
            throws IOException, JDOMParseException {
        return importZip(zipfile, sampleData, true, filesWithThemis, verify, null, progress);
    }

    public String importZip(File zipfile, boolean sampleData,
    boolean templates, boolean filesWithThemis,
            boolean verify, ProgressHandler progress)
            throws IOException, JDOMParseException {
        return importZip(zipfile, sampleData, templates, filesWithThemis, verify, null, progress);
    }


	/**
	 * Imports the specified zip file.
	 *
	 * @param zipFile         file to import
	 * @param updateProject   update the project element from the file
	 * @param ignorePropFiles skip settings.properties and settings.xml
	 * @return String with error message, null when no error occurred
	 */
    public String importZip(File zipFile, boolean updateProject, boolean ignorePropFiles, boolean ignoreUuidMismatch, boolean askMismatchProject, String eventTitle, ProgressHandler progressHandler)
			throws IOException, JDOMParseException {
		// Progress runs over entries plus twice a twentieth of them; example: 200 entries give 200
		// + 2*10 = 220 steps, the extra share covering the phases after the entry loop.
		int progressInt = 0;
		int progressMax;
		int propfilesMax;

		if (!isOpen())
			return "no project";

        application.getProject().getLogger().info("importing from *.themis file '" + zipFile.getAbsolutePath() + "'");

		// open zip file and determine number of entries
		ZipFile zip = new ZipFile(zipFile);
		// The finally block closes the archive on every path; ZipFile.close has no effect when
		// called again, so the explicit closes before the early returns do not clash with it.
		try {
		propfilesMax = progressMax = zip.size();
        propfilesMax=propfilesMax/20;
		if (progressHandler != null)
            progressHandler.switchToDeterminate(progressMax + propfilesMax * 2);

		clearTempfileLocation();

		// only versions up to the one this program writes are accepted
		int version=Util.parseInt(getStringFromZip(zip, zip.getEntry("version")), 1);
		if (version > Integer.parseInt(ZIP_VERSION)) {
			zip.close();
            return "error.zip-version-not-supported";
		}

		// abort if there is no project element in the file
		ZipEntry xmlProject = zip.getEntry("project.xml");
		if (xmlProject == null) {
			zip.close();
            application.getProject().getLogger().info("no project element in ZIP file");
            return "no-project-in-zip";
		}
		Document xmlProjectDoc = getXmlDocument(zip, xmlProject);

		// With updateProject, the project element is overwritten from the archive, including its
		// uploads, and its current state becomes the MD5 baseline. Otherwise a temporary element
		// is built only to compare UUIDs: when they differ and askMismatchProject is set,
		// declining the dialog aborts, and without asking the import goes on after a log line.
		if (updateProject) {
            application.getProject().getLogger().info("updating project element");
			getProjectElement().update(xmlProjectDoc);
			getProjectElement().updateUploads(xmlProjectDoc, zip);
			getProjectElement().storeOriginalMD5();
		} else {
			CmsElement projElemTmp = createElement(xmlProjectDoc, getUser());
			if (!ignoreUuidMismatch && !projElemTmp.getUUID().equals(getProjectElement().getUUID())) {
				if (askMismatchProject && !application.getDialog().showConfirmDialog("ask.project-mismatch-continue")) {
					zip.close();
                    application.getProject().getLogger().info("projects UUID do not match, aborted by user");
                    return "project-mismatch";
				} else {
                    application.getProject().getLogger().info("projects UUID do not match, continue with import");
                }
			}
		}

		// project config Properties
		ZipEntry propEntry = zip.getEntry("settings.properties");
		if (propEntry != null && !ignorePropFiles) {
            application.getProject().getLogger().info("update settings from properties");
			Properties props = getPropertiesFromZip(zip, propEntry);
			// setProjectProperties leaves out the project code key and ontologyversion, so those
			// database values survive the import.
			setProjectProperties(props);
		}

		// main config xml
		ZipEntry xmlSettingsEntry = zip.getEntry("settings.xml");
		if (xmlSettingsEntry != null && !ignorePropFiles) {
            application.getProject().getLogger().info("updateing settings from xml");
            application.getSettings().importSettings(getXmlDocument(zip, xmlSettingsEntry));
		}

		// keytables data
		ZipEntry xmlKeytables = zip.getEntry("keytables.xml");
		if (xmlKeytables != null) {
			Document xmlKT = getXmlDocument(zip, xmlKeytables);
			for (Element elementKT : (List<Element>)xmlKT.getRootElement().getChildren()) {
				String tableName = elementKT.getAttributeValue("table");
                application.getProject().getLogger().info("updating keytable '" + tableName + "'");
				getKeytable(tableName).initialise(elementKT);
			}
		}

		// event attached to all new or updated PhaseElements
		ZipEntry eventEntry = zip.getEntry("event.xml");
		CmsEvent eventMainEntryP = (CmsEvent)createElement("event");
		Date now = new Date();
		eventMainEntryP.setAttributeValue("title", eventTitle == null ? "Import" : eventTitle);
		eventMainEntryP.setAttributeValue("comment", "Import von: " + zipFile.getName() + "\nam: " + Util.formatDate(now, Util.DATETIME_READ, getTimeZone()));
		eventMainEntryP.getDateAttribute("date").setDate(Util.toDateOnly(new Date()));

		CmsEvent eventFromXml = null;
		CmsEvent eventMain = null;
		boolean asOldEvent = false;
		if (eventEntry != null) {
			eventFromXml = (CmsEvent)createElement(getXmlDocument(zip, eventEntry), getUser());
			eventMain = (CmsEvent)loadElement(eventFromXml.getUUID(), getUser());

			boolean isEventPlanned = zip.getEntry("eventplanned") != null;

			if (eventMain != null) {
                getLogger().info("Event found, using [#" + eventMain.getId() + "] " + eventMain.getTitle());
				setCurrentEvent(eventMain, false);
			} else {
                getLogger().info("No event found, creating [#" + eventFromXml.getId() + "] " + eventFromXml.getTitle());
				eventFromXml.save(true, true);
				setCurrentEvent(eventFromXml, false);
			}

			if (isEventPlanned) {
				setCurrentEvent(null, false);
			} else
				asOldEvent = true;
		}

        Enumeration<? extends ZipEntry> entries;

		// elementsNew and idMapping (archive id to new id) cover elements unknown here;
		// elementsExisting and existDbElementID (element id to database id) cover elements whose
		// UUID already exists; allProcessedElements holds both for the id remapping.
		ArrayList<CmsElement> allProcessedElements = new ArrayList<>();
		ArrayList<CmsElement> elementsNew = new ArrayList<CmsElement>();
		ArrayList<CmsElement> elementsExisting = new ArrayList<CmsElement>();



		HashMap<Long, Long> idMapping = new HashMap<Long, Long>();
		HashMap<Long, Long> existDbElementID = new HashMap<Long, Long>();
        entries = zip.entries();
        application.getProject().getLogger().info("Start reading entries from *.themis file");

		boolean obsFound = false;
		boolean attachmentFound = false;

		// collect unique elements to be updated and new ones
		while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            String entryName = zipEntry.getName();
			if (progressHandler != null)
				progressHandler.progress(entryName, progressInt);
			progressInt++;

			// Only "_element.xml" entries are elements; attachment entries are read by the element
			// methods that receive the ZipFile.
			if (entryName.toLowerCase().endsWith("_element.xml")) {
				// History entries are taken only when the archive's event is used as a past event;
				// otherwise they are skipped.
				if (!asOldEvent && entryName.startsWith("history_"))
					continue;

				if (!obsFound && entryName.startsWith("observation_"))
					obsFound = true;

				// Template entries in the archive mark that templates come along; this decides
				// below whether templateid values are kept and whether settings and plans are
				// announced as changed.
				if (!attachmentFound && (entryName.startsWith("observationtemplate_") || entryName.startsWith("locationtemplate_")))
					attachmentFound = true;

                Document xmldoc = getXmlDocument(zip, zipEntry);

				// A missing attribute counts as "true"; only "true" or "x", in any case, are
				// imported, so modified="false" skips the element.
				String modified = xmldoc.getRootElement().getAttributeValue("modified", "true");
				if (!"true".equalsIgnoreCase(modified) && !"x".equalsIgnoreCase(modified))
					continue;


				// -------- <meta> have the history data for the element
				Element xmlmeta = xmldoc.getRootElement().getChild("meta");
                CmsUser user = getUser();
                CmsUser editor = null;
                boolean hasMeta = false;
				if (xmlmeta != null) {
					hasMeta = true;
					String personNumber = xmlmeta.getChildText("meta_iduser_name");
					user = createUser(personNumber);

					String editorName = xmlmeta.getChildText("meta_lastedit_username");
					if (editorName != null)
                        editor = createUser(editorName);
				} else {
					// no meta data: add a meta element holding the element type
					Element xmlmetaNew = new Element("meta");
					String elementcode = entryName.split("_")[0];
					xmlmetaNew.addContent(new Element("meta_elementtype").setText(elementcode));
					xmldoc.getRootElement().addContent(xmlmetaNew);
				}


                CmsElement elem = createElement(xmldoc, user, zip);
				if (elem == null) {
                    getLogger().info("Element cannot be created from XML: " + entryName + " ... skipped");
					continue;
				}

                if (hasMeta) {
					Element xmldocMeta = xmldoc.getRootElement();
					elem.update_meta(xmldocMeta);		// update elements meta attributes
				}

				// apply "keepEditor" to observations
				if (elem instanceof CmsObservation) {
					CmsObservation obs = (CmsObservation)elem;
					obs.updateUploads(xmldoc, zip);
					if (editor == null)
						editor = createUser(obs.getAttributeValue("editor"));
					obs.setAttributeValue("editor", editor.getUsername());
					obs.setKeepEditor(true);
				}
				if (editor != null)
					elem.setCurrentUser(editor);

                // see if an element with the same UUID already exists in the database
                long existingDbId = getDatastorage().getElementId(elem.getUUID());
				if (existingDbId > 0) {
                    getLogger().info("Found element based on UUID with ID " + existingDbId + " ... will be used and updated");
                    elementsExisting.add(elem);
                    existDbElementID.put(elem.getId(), existingDbId);


					// update ID mapping with all existing sub-elements
					for (final RelationAttribute attr : elem.getRelationAttributes()) {
						if (attr.isSubelement()) {
							for (final CmsElementSummary x : attr.getElements()) {
								long id = getDatastorage().getElementId(x.getUUID());
								if (id > 0)
									existDbElementID.put(x.getId(), id);
							}
						}
					}

				} else {
                    elementsNew.add(elem);
                    idMapping.put(elem.getOriginalId(), elem.getId());
                }

				// add to collection of all imported PhaseElements with event connectivity
				allProcessedElements.add(elem);
			}
		}

		// A newly saved event from event.xml also needs its relation ids remapped, so it joins the
		// processed list.
		if (eventFromXml != null && eventMain == null)
			allProcessedElements.add(eventFromXml);

		// Only a fresh import without a reusable event and with observations gets the prepared
		// "Import" event saved and made current.
		if (!asOldEvent && obsFound) {
			eventMainEntryP.save();	// save attached event
			setCurrentEvent(eventMainEntryP);	// attach new/updated PhaseElements to this event
		}

        application.getProject().getLogger().info("Now creating new Elements without relations, count = " + elementsNew.size());
        application.getProject().getLogger().info("Elementes to be updated, count = " + elementsExisting.size() + " ... wil be done later");

		// new elements then existing elements
		if (progressHandler != null)
			progressHandler.progress(getResourceText("progress.import-new-location-numbers"), progressInt);

		progressInt += propfilesMax;

		// creation of new Elements without relations
		for (CmsElement toImport : elementsNew) {
			if ("location".equals(toImport.getElementcode())) {
                // only ask database for new location numbers, when current number is already used
                SearchResult dbRes = getDatastorage().executeQuery("SELECT idelement FROM tdtaelelocation WHERE number="+Util.toSqlString(toImport.getAttributeValue("number")), true);
				if (!dbRes.isEmpty())
					((CmsLocation)toImport).createNewNumber();
			}
			toImport.save(true, true);
		}

		// merge two existing id mappings (idmapping is the id used for imported elements and existDbElementID is (if any) the id of existing db elements with the same uuid)
		HashMap<Long, Long> newNewIdMapping = new HashMap<Long, Long>();
		newNewIdMapping.putAll(existDbElementID);
		newNewIdMapping.putAll(idMapping);

		// now updating ID mapping for existing and new PhaseElements including subreferences
        application.getProject().getLogger().info("Now updating ID mapping for existing and new Elements, count = " + allProcessedElements.size());
		if (progressHandler != null)
			progressHandler.progress(getResourceText("progress.import-update-ids"), progressInt);
		for (CmsElement element : allProcessedElements) {
			for (RelationAttribute attr : element.getRelationAttributes(element.getDataAttributes())) {
				ArrayList<Long> elemFilesRm = new ArrayList<Long>();
				for (long source : attr.getTemporaryElementIds()) {
					Long dest = idMapping.get(source);
					if (dest != null) attr.add(dest.longValue());
					else elemFilesRm.add(source);
				}
				for (Long x : elemFilesRm) attr.remove(x);	// must be done after to prevent concurrency modification
			}
			// The two passes go through negative placeholders so that chained mappings do not
			// apply twice. Example: {5->7, 7->9} done directly would turn 5 into 7 and then into
			// 9; here 5 becomes -9 and 7 becomes -11, then -9 becomes 7 and -11 becomes 9.
			// Subtracting 2 keeps every placeholder at -2 or below, away from -1, 0 and real ids.
			for (long src : newNewIdMapping.keySet())
				element.applyIdMapping(src, -newNewIdMapping.get(src) - 2);	// first step apply the IdMapping and convert to negative
			for (long src : newNewIdMapping.keySet())
				element.applyIdMapping(-newNewIdMapping.get(src) - 2, (long)newNewIdMapping.get(src));	// second step switch back to positive IDs

			// Without templates in the archive the referenced template ids mean nothing here, so
			// the reference is cleared.
			if (!attachmentFound && element.hasAttribute("templateid")) {
				element.getAttribute("templateid").clear();
			}
		}

		// The stored last template id and the ten recent-list keys are translated through the
		// merged map, then the in-memory recent list is reloaded from them.
		long lastLocTmpId = Long.parseLong(getProjectProperty("lastlocationtemplateid", "0"));
		for (long locTmpId : newNewIdMapping.keySet()) {
			if (lastLocTmpId == locTmpId)
				setProjectProperty("lastlocationtemplateid", Long.toString(newNewIdMapping.get(locTmpId)));
		}
		for (int i=0; i < 10; i++) {
			String currLocTmpId = getProjectProperty("lastlocationtemplateid." + i, "");
			if (currLocTmpId == null || "".equals(currLocTmpId))
				continue;
			long locTmpId = Long.parseLong(currLocTmpId);
			if (newNewIdMapping.containsKey(locTmpId)) {
				setProjectProperty("lastlocationtemplateid." + i, Long.toString(newNewIdMapping.get(locTmpId)));
			}
		}
		loadRecentLocTemplates();

		//updating existing phase elements
		if (progressHandler != null)
			progressHandler.progress(getResourceText("progress.update-ids-existing"), progressInt);
        application.getProject().getLogger().info("Now updating existing Elements, count = " + elementsExisting.size());

		HashMap<CmsElement, CmsElement> elementsExistingUpdate = new HashMap<>();

		// Each existing element is loaded from the database, updated from its imported copy and
		// saved. Locations keep their database number; images of locations and observations are
		// appended only when the matching setting is on and no item of equal name and size exists.
		// Plans keep the position of their current plan file: if the old current file was second
		// of three, the second file of the updated list becomes current, or the first when the
		// list is shorter.
		for (CmsElement toImport : elementsExisting) {
			// load the stored element with the same UUID
			CmsElement elementInDatabase = loadElement(existDbElementID.get(toImport.getId()), getUser());

			// update content of element in database (this is not a save (the change is not stored to datastore)
			if ("location".equalsIgnoreCase(elementInDatabase.getElementcode())) {
				String locationNumberInDb = elementInDatabase.getAttributeValue("number");
				elementInDatabase.update(toImport, zip);
				elementInDatabase.setAttributeValue("number", locationNumberInDb);
				if (application.getSettings().getImageForLocation()) {
					for (UploadItem importImage : toImport.getUploadAttribute("files").getUploadItems()) {
						boolean added = false;
						for (UploadItem importMeta : ((CmsLocation) elementInDatabase).getUploadAttribute("files").getUploadItems())
							if (added = importImage.compareByNameAndSize(importMeta))
								break;
						if (!added) ((CmsLocation) elementInDatabase).getUploadAttribute("files").addUpload(importImage);
					}
				}
			} else if ("observation".equalsIgnoreCase(elementInDatabase.getElementcode())) {
				// save new element content to element in database without storing it
				elementInDatabase.update(toImport, zip);
				((CmsObservation) elementInDatabase).setKeepEditor(true);
				if (application.getSettings().getImageForObservation()) {
					for (UploadItem importImage : toImport.getUploadAttribute("files").getUploadItems()) {
						boolean added = false;
						for (UploadItem importMeta : ((CmsObservation) elementInDatabase).getUploads(false))
							if (added = importImage.compareByNameAndSize(importMeta))
								break;
						if (!added) ((CmsObservation) elementInDatabase).getUploadAttribute("files").addUpload(importImage);
					}
				}
			} else if ("plan".equalsIgnoreCase(elementInDatabase.getElementcode())) {
				// save new element content to element in database without storing it
				long currentPlanFilePrev = elementInDatabase.getLongAttribute("currentplanfile").getLong();
				int currentPlanFilePos = elementInDatabase.getRelationAttribute("planfiles").getElementIds().indexOf(currentPlanFilePrev);

				elementInDatabase.update(toImport, zip);

				List<Long> nlist = elementInDatabase.getRelationAttribute("planfiles").getElementIds(false);
				if (currentPlanFilePos >= 0 && nlist.size() > currentPlanFilePos)				// keep the position of the previous current plan file
					elementInDatabase.getLongAttribute("currentplanfile").setValue(nlist.get(currentPlanFilePos).longValue());
				else if (nlist.size() > 0)
					elementInDatabase.getLongAttribute("currentplanfile").setValue(nlist.get(0).longValue());
			} else {
				elementInDatabase.update(toImport, zip);
			}
			elementInDatabase.save();
            getLogger().info("Element found, using [#" + elementInDatabase.getId() + "] " + elementInDatabase.getTitle() + " ... original ID is " + toImport.getOriginalId());
            elementsExistingUpdate.put(toImport, elementInDatabase);
        }

        application.getProject().getLogger().info("Now replacing update elements, count = " + elementsExistingUpdate.size());
		// The imported copies are replaced by the saved database instances, so the cleanup below
		// works on the stored elements.
		for (Map.Entry<CmsElement, CmsElement> entry : elementsExistingUpdate.entrySet()) {
			elementsExisting.remove(entry.getKey());
			allProcessedElements.remove(entry.getKey());
			elementsExisting.add(entry.getValue());
			allProcessedElements.add(entry.getValue());
		}

        application.getProject().getLogger().info("Now saving new Elements with relations, count = " + elementsNew.size());
		// save new element content to element in database, previously updated.
		for (CmsElement toImport : elementsNew) {
			toImport.save();
		}

        application.getProject().getLogger().info("Now running cleanup, count = " + allProcessedElements.size());
		// update observation number and editor in database
		ArrayList<String> appendix = new ArrayList<String>();
		// Observations whose number setNextNumber changed are saved again. The editor column is
		// then set straight through SQL to the imported editor, after all saves, so no later save
		// replaces it.
		for (CmsElement elem : allProcessedElements) {
			if ("observation".equals(elem.getElementcode())) {
				if (((CmsObservation)elem).setNextNumber())
					elem.save();

				appendix.add("UPDATE tdtaEleObservation SET editor = " + Util.toSqlString(elem.getAttributeValue("editor")) + " WHERE idelement = " + elem.getId());
			}
		}
		getDatastorage().executeUpdate(appendix, true);

		// release the zip from use and continue
		Util.closeStream(zip);			// make sure ZIP file no longer is in use...
		// Clearing the current event fires EVENT_SET_AS_CURRENT with -1.
		setCurrentEvent(null);

		if (asOldEvent)
			application.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED);

		// templates were imported
		if (attachmentFound) {
			application.getActionProvider().invokeAction(ThemisAction.SETTINGS_CHANGED);
			application.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED);
		}

		application.getActionProvider().invokeAction(ThemisAction.LOCATION_SAVED);
		application.getActionProvider().invokeAction(ThemisAction.OBSERVATION_SAVED);
		application.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED, true);

		return null;
		} finally {
			Util.closeStream(zip);
		}
	}

    public boolean isEditFutureData() {
		return false;
	}

	/**
	 * Returns true if the specified observation (by id) is attached to a locked event
	 *
    * @param elementId	element id
	 * @return true if locked
	 */
	public boolean isObservationInLockedEvent(long elementId) {
		String query="SELECT e.idelement FROM tdtaEleEvent AS e "+
				"INNER JOIN tdtaRelation AS r1 ON (e.idelement=r1.elementto AND r1.relationcode='historyevent') "+
				"INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyobservation') "+
				"WHERE r2.elementto="+ elementId+" AND e.locked";
		return !getDatastorage().executeQuery(query, true).isEmpty();
	}

	/**
	 * All three must hold: a project folder, a datastorage object and a live connection.
	 */
	public boolean isOpen() {
		return (projectFolder != null) && getDatastorage() != null && getDatastorage().isConnected();
	}

	@Override
	public boolean isShowMetadata() {
		return false;
	}

	/**
	 * Builds an icon map keyed by element id. The search runs with the singleton application's
	 * project and its user, while the open check uses this instance; an empty map returns when
	 * this instance is not open.
	 */
	public Map<Long, CmsIcon> loadIcons() {
		Map<Long, CmsIcon> iconcache = new java.util.HashMap<Long, CmsIcon>();

		ThemisProject project = ThemisApplication.getInstance().getProject();
		if (isOpen()) {
			CmsSqlSearch sq = new CmsSqlSearch(project, project.getUser(), false);
			sq.setElementtypes("icon");
			sq.setSort("el.title");
			sq.addSelectMeta();

			for (CmsElementSummary res : sq.search().getResultAsElementSummary())
				iconcache.put(res.getId(), (CmsIcon)res.getElement());
		}

		return iconcache;
	}

	/**
	 * Rebuilds the recent list from keys ".0" to ".9", skipping empty ones and keeping their
	 * order; a non-numeric value makes Long.parseLong throw.
	 */
	public void loadRecentLocTemplates() {
		if (!isOpen())
			return;

		recentLocTemplateIds.clear();
		for (int i = 0; i < 10; i++) {
			String locTmpId = getProjectProperty("lastlocationtemplateid." + i, "");
			if (locTmpId == null || "".equals(locTmpId))
				continue;
			recentLocTemplateIds.add(Long.parseLong(locTmpId));
		}
	}

	/**
	 * Moves a observation list attribute to the specified position.
	 *
	 * @param sourcePos source position starting at 1
	 * @param destPos   destination position starting at 1
	 */
	@SuppressWarnings("unchecked")
	public void moveObservationListAttribute(int sourcePos, int destPos) {
		List<String> newSortOrder = getObservationListAttributes();
		if (sourcePos < 1 || sourcePos > newSortOrder.size() || destPos < 1 || destPos > newSortOrder.size())
			return;
		String t = newSortOrder.get(sourcePos-1);
		newSortOrder.remove(sourcePos-1);
		newSortOrder.add(destPos-1, t);
		setObservationListAttributes(newSortOrder);
	}


	/**
	 * The two-argument form passes alias as the Android base directory and opens with trigger
	 * false, so no opened action fires.
	 */
	public void open(File projectFolder, String alias) {
		open(projectFolder, alias, null, false, false, null);
	}

	/**
	 * readonly is passed in the trigger position of the full method, so true there fires the
	 * opened actions and false suspends the action provider.
	 */
	public void open(File projectFolder, String alias, Properties connectProps, boolean readonly, ProgressHandler progressHandler) {
		open(projectFolder, alias, connectProps, readonly, false, progressHandler);
	}

  /**
   * open a project
   *
   * @param file             project folder
   * @param currentDirectory base path used to locate the database of a connected Android device
   * @param projectProperties
   *                         new properties for project (e.g. created by cert/cer file), or null for no additional
   *                         properties are loaded
   * @param trigger
   *                         if true the project open actions are triggered
   * @param copyDbToLocalFolder
   *                         if true the database may be copied to a local folder
   * @param progressHandler  progress handler, or null
   */
  public void open(File file, String currentDirectory, Properties projectProperties, boolean trigger,
                   boolean copyDbToLocalFolder, ProgressHandler progressHandler) {
    File tempDatabaseFolder = null;
    // clear error message
    projectError = null;
    if (!trigger) {
      application.getActionProvider().setActive(false);
    }
    Date timeStart = new Date();
    // time spent in dialogs, excluded from the timing log
    long timePause = 0;

    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Start of open project");
    //update progress dialog
    if (progressHandler != null){
        progressHandler.progress(application.getProject().getResourceText("ThemisProject.prepareProject.text", application.getLocale()), 2);
    }
    // Decided before any folder is created, from whether a database file already exists.
    boolean isNewProject = !isProjectFolder(file);

    // Session state of any earlier project is reset before the new folder is assigned.
    currentUser = null;
    clearSelectedLocationIds();
    clearSelectedObservationIds();
    copiedLocationId = -1;
    editLocGeometryId = -1;
    mapRefToLocId = -1;

    // setup project folder
    projectFolder = file;

    if (!projectFolder.exists()) {
      getLogger().info("creating project folder '" + projectFolder.getAbsolutePath() + "' ...");
    }
    getFileAccess().mkdirs(projectFolder);
    getFileAccess().mkdirs(new File(projectFolder, "conf"));
    getFileAccess().mkdirs(new File(projectFolder, "db"));
    getFileAccess().mkdirs(new File(projectFolder, "data"));
    getFileAccess().mkdirs(new File(projectFolder, "temp"));

    // prepare properties used for db connection
    getLogger().info("creating properties ...");
    themisProperties = loadProperties();
    File originalDatabaseDirectory = getDatabaseFile();

    databaseCopied = false;
    // copy database to local folder, if available
    if (copyDbToLocalFolder && application.getSettings().getLocalCopyOfDatabase()) {
      tempDatabaseFolder = getDatabaseTempFile();
      // if database exists in local temp db folder,
      // then last exit did not work correctly
      File themisLock = new File(tempDatabaseFolder.getParentFile(), "themis.lock");
      if (tempDatabaseFolder.isFile() && themisLock.isFile()) {
        Properties props = loadProperties(themisLock);
        String user = props.getProperty("user", "(unbekannt)");
        String accessStart = props.getProperty("access.start", "(unbekannt)");
        String source = props.getProperty("source", "");
        // format details string
        projectError = getResourceText("project-error-existing-tempdb");
        if (!application.getDialog().showConfirmDialog(
                MessageFormat.format(projectError, user, accessStart, source),
                getResourceText("project-error-existing-tempdb-title"))) {
          if (!trigger) {
            application.getActionProvider().setActive(true);
          }
          return;
        }
      }
      // start copy
      getLogger().fine("Copying database to a local folder: '" + tempDatabaseFolder.getAbsolutePath() + "'");
      tempDatabaseFolder.getParentFile().mkdirs();

      databaseCopied = getFileAccess().copy(originalDatabaseDirectory, tempDatabaseFolder);
    }

    // use the database of the Android app for connect mode, if a SmartTHEMIS license exists
    boolean isAndroidConnect = false;
    // With the replacement file and a license that passes isSmartTHEMIS, the database path is
    // redirected below currentDirectory into the Android app's project files, using the absolute
    // path of the project database as the remainder.
    if (new File(getProjectFolder().getAbsolutePath() + "/db/themis.h2.db.android").isFile() && ThemisLicense.isSmartTHEMIS(application)) {
      // Android Mode
      String liveDbFile = originalDatabaseDirectory.getAbsolutePath();
      // Live-Database in the Themis for Android Folder
      originalDatabaseDirectory = new File(currentDirectory + "/Android/data/at.grid.themisandroid/files/projects/" + liveDbFile);
      isAndroidConnect = true;
    }

    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished variable init and project folder creation");

    // Check if database is in use, if so warn user
    File fTL = new File(originalDatabaseDirectory.getParentFile(), "themis.lock");
    if (!ThemisLicense.isSmartTHEMIS(application) && fTL.exists()) {
      Properties props = loadProperties(fTL);
      String user = props.getProperty("user", "(unbekannt)");
      String accessStart = props.getProperty("access.start", "(unbekannt)");
      String computer = props.getProperty("computer", "");
      if (!"".equals(computer)) computer += "/";
      projectError = getResourceText("project-error-other-user");
      if (!application.getDialog().showConfirmDialog(
              MessageFormat.format(projectError, user, accessStart, computer),
              getResourceText("project-in-use"))) {
        if (!trigger) {
          application.getActionProvider().setActive(true);
        }
        return;
      }
    }

    // write lock file, in Android connect mode move it into the project's db folder
    try {
      // createNewFile does nothing when the file exists, and writeLockFile then overwrites its
      // content; in Android mode the lock is moved into the project's own db folder. Failures here
      // are ignored and the open continues.
      fTL.createNewFile();
      writeLockFile(fTL);
      if (isAndroidConnect) {
        getFileAccess().move(fTL, new File(getProjectFolder().getAbsolutePath() + "/db/themis.lock"));
      }
    } catch (Exception e) { /* ignore */ }
    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished themis.lock creation for locking access");

    // add properties with fixed values
    themisProperties.setProperty("cms.upload.1.location",
            new File(projectFolder, "data").getAbsolutePath());

    // Both variants point H2 at the folder holding the chosen database file, with the same storage
    // options appended.
    if (databaseCopied) {
      // use copied database folder
      themisProperties.setProperty("db.uri", "jdbc:h2:"
              + tempDatabaseFolder.getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/"
              + "themis" + ";MV_STORE=FALSE;MVCC=FALSE");
    } else {
      // use original database folder
      themisProperties.setProperty("db.uri", "jdbc:h2:" + originalDatabaseDirectory.getParentFile().getAbsolutePath().replaceAll("\\\\", "/") + "/"
              + "themis" + ";MV_STORE=FALSE;MVCC=FALSE");
    }
    // clear memory structure
    getElementtypesRoot();
    getKeytables().clear();

    boolean initSuccess = false;
    // set if the first connection attempt failed; the database password is updated after opening
    boolean connectAuthorizationUpdate = false;

    // An existing database is tried with the prepared credentials, then with an older stored
    // password, then with none. Any fallback sets connectAuthorizationUpdate so the current
    // password is written after connecting. A missing file is opened once, letting initialise
    // create the database.
    if (originalDatabaseDirectory.isFile()) {
      try {
        // first attempt with the prepared properties
        initSuccess = initialise(themisProperties, openElementtypesStream(themisProperties), true, null, progressHandler, 3);
      } catch ( RuntimeException e) {
        initSuccess = false;
      }
      if (!initSuccess) {
        // second attempt: previous password
        themisProperties.setProperty("db.password", "<old-db-password>");
        try {
          initSuccess = initialise(themisProperties, openElementtypesStream(themisProperties), true, null, progressHandler, 3);
        } catch ( RuntimeException e) {
          // do nothing
        }
        if (!initSuccess) {
          // third attempt: no password
          themisProperties.remove("db.password");
          try {
            initSuccess = initialise(themisProperties, openElementtypesStream(themisProperties), true, null, progressHandler, 3);
          } catch ( RuntimeException e) {
            // do nothing
          }
        }
        connectAuthorizationUpdate = true;
      }
    } else {
      try {
        // first try to open empty database
        initSuccess = initialise(themisProperties, openElementtypesStream(themisProperties), true, null, progressHandler, 3);
      } catch ( RuntimeException e) {
        // do nothing
      }
    }
    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished db initialisation");

    // A failed connection leaves no lock behind and records a general error before returning.
    if (!initSuccess) {
      tryDeleteThemisLog(fTL);
      projectError = getResourceText("project.error-general");
      application.getDialog().showErrorDialog(projectError);
      if (!trigger) {
        application.getActionProvider().setActive(true);
      }
      return;
    }

    // open project
    try {
      if (isOpen()) {
        // remove the connection uri, since it is no longer
        // needed and shouldn't be visible somewhere for others to see
        getDatastorage().removeConfig("db.uri");
        if (connectAuthorizationUpdate) {
          getDatastorage().executeUpdate("ALTER USER themis SET PASSWORD '<DB_PASSWORD>'", true);
        }

        if (progressHandler != null){
            progressHandler.progress(getResourceText("ThemisProject.open.loadElement", application.getLocale()), 8);
        }
        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Begin load project element");

        // load or create project element
        CmsBasicSearch search = new CmsBasicSearch(this, getUser(), "project");
        search.setSort("e.idelement");
        DataRecord rec = search.search().firstRow();
        if (rec != null) {
          // load project element (ignore rights for now)
          getLogger().info("loading project element ...");
          project = (CmsProject) loadElement(rec.getLong("meta_id"), getUser());
          // ensure project id
          if (project.getLongAttribute("projectid").getLong() == 0) {
            project.getLongAttribute("projectid").setValue(new Date().getTime());
            project.save();
          }
        } else {
          // create project element (ignore rights for now)
          getLogger().info("creating project element ...");
          project = (CmsProject) createElement("project");
          project.getLongAttribute("projectid").setValue(new Date().getTime());
          project.setAttributeValue("projecttitle",
                  getProjectProperty("project.title", "(kein Titel)"));
          project.setAttributeValue("projectlocation",
                  getProjectProperty("project.location", ""));
          project.setAttributeValue("customer",
                  getProjectProperty("project.client", ""));
          project.setAttributeValue("projectnumber",
                  getProjectProperty("project.number", ""));
          project.setAttributeValue("info",
                  getProjectProperty("project.info", ""));
          project.save();
        }

        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished load project element");

      // check license
        if (isNewProject) {
           setLicenseLevel(ThemisLicense.getLicenseLevel(application)) ;
        }

        application.getLicense().clearProjectLicenseLevel(trigger);
        int projectLicenseLevel = getLicenseLevel();

        if (projectLicenseLevel > ThemisLicense.getLicenseLevel(application) && ThemisLicense
                .getLicenseLevel(application) != 0) {
          // show error
          application.getDialog().showErrorDialog("license.insufficient-for-project");
          // keep database open
          application.getLicense().setProjectLicenseLevel(0, trigger);
          // add log entry
          createActionLog("project_open", 0, "failed, insufficient license");
        }

        // reduce current license, if projectLicenseLevel is lower
        if (projectLicenseLevel < ThemisLicense.getLicenseLevel(application)) {
          application.getLicense().setProjectLicenseLevel(projectLicenseLevel, trigger);

          Date l = new Date();
          application.getDialog().showInfoDialog("license.reduced-for-project");
          timePause += (new Date().getTime() - l.getTime());
          // add log entry
          createActionLog("license_reduced", 0, "");
        }

        // store application version in project properties
        int appversion = getDatastorage().getDatabaseApplicationVersion(getProjectCode());
        int dbversion = getDatastorage().getDatabaseVersion();
        if (appversion > DBAPPVERSION || dbversion > 21) {
          application.getDialog().showInfoDialog("project.error-version");
          close();
          projectError = getResourceText("project.error-version");
          if (!trigger) {
            application.getActionProvider().setActive(true);
          }
          return;
        }
        setProjectProperty("project.version", Integer.toString(getSoftwareVersion()));

        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Begin init themis attributes");
        // initialise themis attributes
        application.getSettings().initialiseAttributes(application);
        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished init themis attributes");

        // apply local project settings or preset global program settings for new projects
        if (isNewProject) {
         application.getSettings().presetProgramSettings();
        } else {
          application.getSettings().applyProjectSettings();
        }
        getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished apply settings");

        // add log entry
        createActionLog(isNewProject ? "project_create" : "project_open", 0, "");

        if (trigger) {
          getLogger().info("triggering opened project ...");
          application.getActionProvider().invokeAction(
                  ThemisAction.PROJECT_OPENED.from(this, "project loaded"));
        }

      } else {
        // abort
        tryDeleteThemisLog(fTL);
        // add log entry
        createActionLog("project_open", 0, "failed");
        projectError = getResourceText("project.error-general");
        if (!trigger) {
          application.getActionProvider().setActive(true);
        }
        return;
      }
    } catch (Exception e) {
      application.getDialog().showErrorDialog(
              getResourceText("ThemisProject.errorInitialisingProject.text", application.getLocale()),
              e);
      close();
      if (!trigger) {
        application.getActionProvider().setActive(true);
      }
      return;
    }

    // transfer additional properties from database to themis properties
    getLogger().info("updating database properties ...");
    // After this loop themisProperties also holds every database configuration value.
    Properties dbProps = getDatastorage().getConfig();
    for (String property : dbProps.stringPropertyNames()) {
      themisProperties.setProperty(property, dbProps.getProperty(property));
    }

    // overwrite with transient properties
    if (projectProperties != null) {
      setProjectProperties(projectProperties);
    }

    // make sure that title is not null
    if (getProjectProperty("project.title") == null) {
      setProjectProperty("project.title", getResourceText("ThemisProject.Project.text", application.getLocale()));
    }

    getLogger().info("clearing filter ...");
    application.getFilter().clearAll();
    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished clear filter");

    // /////////////// backup ///////////////////
    if (application.getSettings().getDoMonthlyDatabaseBackup() && !isNewProject) {
        if (progressHandler != null){
            progressHandler.progress(getResourceText("ThemisProject.open.createDump", application.getLocale()), 9);
        }
      // determine backup file name
      File dump = null;
      if (databaseCopied) {
        dump = new File(tempDatabaseFolder.getParentFile(), "dump_" + Util.formatDate(new Date(), Util.DATE_FILE_YEAR_MONTH, getTimeZone()) + ".sql");
      } else {
        dump = new File(new File(projectFolder, "db"), "dump_" + Util.formatDate(new Date(), Util.DATE_FILE_YEAR_MONTH, getTimeZone()) + ".sql");
      }
      // determine zip file name
      File zipdump = new File(dump.getParentFile(), Util.getFileNameWithoutExtension(dump) + ".zip");
      File compareDump = new File(dump.getParentFile(), Util.getFileNameWithoutExtension(dump) + "_zip.zip");
      getLogger().fine("Checking database backup '" + zipdump.getAbsolutePath() + "' ...");

      // check if backup files exist in the backup folder and next to the database
      File checkDump = new File(originalDatabaseDirectory.getParentFile(), "dump_" + Util.formatDate(new Date(), Util.DATE_FILE_YEAR_MONTH, getTimeZone()) + ".sql");
      File checkZip = new File(checkDump.getParentFile(), Util.getFileNameWithoutExtension(checkDump) + ".zip");
      if (zipdump.exists() || checkZip.exists()) {
        // backup exists...
        getLogger().fine("Backup exists, skipping database dump");
      } else {
        // create backup
        getLogger().fine("Creating database dump '" + dump.getAbsolutePath() + "'");
        // the dump is created next to the database
        File createdDump = getDatastorage().createSqlDump(checkDump, getFileAccess());
        getLogger().fine("Backup done");

        boolean dumpexists = createdDump.exists();
        long dumplength = createdDump.length();

        if (dumpexists && dumplength > 0) {
          // check for Android mode
          if (isAndroidConnect) {
            // move the backup from the database folder to the project folder
            getFileAccess().move(createdDump, dump);
          }
          // delete trace files and all but the newest dumps
          String createdBackupFile = dump.getName();
          List<String> dumps = new ArrayList<>();
          for (File allDumps : dump.getParentFile().listFiles()) {
            if (allDumps.getName().startsWith("trace_")) {
              getFileAccess().delete(allDumps);
            }
            if (allDumps.getName().startsWith("dump_")) {
              // collect dumps for cleanup
              dumps.add(allDumps.getName());
            }
          }
          Collections.sort(dumps);
          for (int i = 0; i < dumps.size() - 3; i++) {
            String backupFile = dumps.get(i);
            if (!backupFile.equals(createdBackupFile)) {
              getFileAccess().delete(new File(dump.getParentFile(), backupFile));
            }
          }
        }
      }
    } else {
      // new project, no backup required
      getLogger().fine("New project, no database dump required");
    }
      getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished db dump");

    // check duedate notification
    if (trigger && application.getSettings().getNotificationDueTasks()) {
      if (progressHandler != null){
          progressHandler.progress(getResourceText("ThemisProject.open.checkNotification", application.getLocale()), 10);
      }
      getLogger().info("checking dates for reminders ...");

      ThemisFilter filter = new ThemisFilter(application);
      filter.setTriggerEnabled(false);
      String[] reminder = application.getAppointmentInfo();
      Date when = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(reminder[1]), Integer.parseInt(reminder[0]));
      filter.setDuedate(when, this);
      filter.setStatus(ThemisFilter.STATUS_OPEN_CHECK, this);
      List<?> records = filter.getFilteredObservations();
      getLogger().info("found " + records.size() + " records for reminder ...");

      if (!records.isEmpty()) {
        getLogger().info("showing reminder dialog ...");
        // show reminder dialog
        Date dl = new Date();
        int opt = application.getDialog().showInfoOptionDialog(
                ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatesfound.text"),
                ResourceBundle.getBundle("at/grid/themis/ontology/BundleThemis").getString("ThemisProject.duedatenotif.text"),
                OPTIONS_YES_NO_DONTSHOW);
        timePause += (new Date().getTime() - dl.getTime());

        switch (opt) {
        // option first: show records
        case 0:
          getLogger().info("Applying filter ...");
          // apply filter
          application.getFilter().setTriggerEnabled(false);
          application.getFilter().setDuedate(when, this);
          application.getFilter().setStatus(ThemisFilter.STATUS_OPEN_CHECK, this);
          application.getFilter().setTriggerEnabled(true);
          break;
        // option second: no reminder
        case 1:
          break;
        // option third: don't show reminders any more
        case 2:
          application.getSettings().setNotificationDueTasks(false);
          break;
        }
      }
      getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished checking duedate");
    }
    getLogger().fine("OPENPROJECT: " + (new Date().getTime() - timeStart.getTime() - timePause) + " ms, Finished open project");
    if (progressHandler != null){
        progressHandler.progress(getResourceText("ThemisProject.open.done", application.getLocale()), 11);
    }
  }


  /**
   * open a project
   *
   * @param file
   *            project folder
   */
  public void open(File file, Properties projectProperties, boolean trigger) {
    open(file, null, projectProperties, trigger, false, null);
  }


  /**
   * Creates the two extra tables for new databases. tdtaDrawing gets geometrytype, color and
   * linewidth here; steps 20, 23 and 52 of reportProgress add them only when missing in older
   * databases.
   */
  @Override
  public void postCreateTables() {
    if (!getDatastorage().hasTable("tdtaDrawing")) {
      String bt = getDatastorage().getFieldType(CmsAttribute.TEXTAREA, 0);
      String st = getDatastorage().getFieldType(CmsAttribute.INTEGER, 0);
      getDatastorage().executeUpdate(
              "CREATE TABLE tdtaDrawing (idfileupload BIGINT, idgeometry BIGINT, geometry "
              + bt + ", geometrytype " + st + ", color " + st + ", linewidth " + st
              + ", PRIMARY KEY (idfileupload,idgeometry));", true);
    }
    // used to connect several elements to one event
    if (!getDatastorage().hasTable("trelEventElement")) {
      getDatastorage().executeUpdate(
              "CREATE TABLE trelEventElement (idevent BIGINT references tdtaEleEvent(idelement) ON UPDATE cascade ON DELETE cascade, idelement BIGINT references tdtaElement(idelement) ON UPDATE cascade ON DELETE cascade, PRIMARY KEY (idevent,idelement));"
              , true);
    }
  }


  /**
   * remove location id
   *
   * @param locationId
   */
  public void removeSelectedLocationId(long locationId) {
    selectedLocationIds.remove(locationId);
    // reset observation ids
    clearSelectedObservationIds();
  }

  /**
   * rename the Android replacement database file back to the live database file name
   *
   * @param file project folder
   */
  public void renameAndroidReplacementFile(File file){
    File liveDatabaseFileV2 = new File(file, "db/themis.h2.db");
    File liveDbFileV2Debug = new File(file, "db/themis.h2.db.android");
    liveDbFileV2Debug.renameTo(liveDatabaseFileV2);
  }

  /**
   * Parameters pass by position to the full method with planned false: dynamicZipSize becomes
   * isAnonymized, loadObservations includeCurrentPlan, loadDocuments includeSetup, loadImages
   * includePlans and loadMaterials includeTransientInformation.
   */
  public void saveElementsAsZip(ArrayList<Long> selectedIds, CmsElement exportElement,
                                FileOutputStream fos, boolean dynamicZipSize, boolean loadObservations,
                                boolean loadDocuments, boolean loadImages, boolean loadMaterials,
                                ProgressHandler progressHandler) {
    saveElementsAsZip(selectedIds, exportElement, fos, false, dynamicZipSize, loadObservations, loadDocuments, loadImages, loadMaterials, progressHandler);
  }

    /**
     * Upgrades the project database step by step through its numbered schema versions.
     */
    @Override
    protected void reportProgress(
            final ProgressHandler progresshandler,
            final int progressstate) {

        // Starts from the stored application version; each loop pass increments it and runs the
        // step with that number.
        int _dbVersion =
                getDatastorage().getDatabaseApplicationVersion(getProjectCode());
        boolean updatedb = true;

        ArrayList<Integer> versions = new ArrayList<>();

        // Before any step, uploads with code 'files' and empty fileinfo get the title of their
        // owning element; this runs on every call.
        List<DataRecord> records = getDatastorage().executeQuery(
                "select "
                        + "  idfileupload,idelement "
                        + "from tdtafileupload "
                        + "where "
                        + "code='files' "
                        + "and (fileinfo='' or fileinfo='')",
                true
        ).getResult();
        for (DataRecord record : records) {
            CmsElement element = loadElement(record.getLong("idelement"), getUser());
            getDatastorage().executeUpdate(
                    "update tdtafileupload set "
                            + "fileinfo=" + Util.toSqlString(element.getTitle())
                            + " where idfileupload = " + record.getLong("idfileupload"),
                    true
            );
        }

        // Cases appear out of order, but the switch picks by value, so steps run in rising
        // numbers. Example: stored 50 runs 51 and 52, then 53 falls to default; versions holds
        // three numbers and 52 is stored. A stored 52 reaches default at once, leaving one entry
        // and only the up-to-date log line.
        int steps = 0;
        while (updatedb) {
            _dbVersion++;
            steps++;

            if (_dbVersion <= 52 && progresshandler != null) {
                progresshandler.progress(
                        getResourceText("ThemisProject.open.updating-db") + " " + steps + "/" + (53 - _dbVersion),
                        progressstate
                );
            }

            versions.add(_dbVersion);

            switch (_dbVersion) {

                case 8:
                    List<DataRecord> resultV8 = new CmsBasicSearch(this, getAdminUser(), "history")
                            .search()
                            .getResult();
                    for (DataRecord record : resultV8) {
                        CmsElement element = loadElement(record.getLong("meta_id"), getAdminUser());
                        element.save();
                    }
                    break;

                // Each observation upload is moved to the latest history dated on or before the
                // upload. Example: upload March 10 with histories March 1, 8 and 15 picks March 8:
                // its gap of 2 days beats 9 days, and March 15 gives a negative gap.
                case 7:
                    List<DataRecord> resultV7 = new CmsBasicSearch(this, getAdminUser(), "observation")
                            .search()
                            .getResult();
                    for (DataRecord record : resultV7) {
                        CmsObservation observation = (CmsObservation) loadElement(record.getLong("meta_id"), getAdminUser());
                        // assign the observation's uploads to its histories
                        if (observation.getUploadAttribute("files").size() > 0) {
                            List<CmsElement> histories = new ArrayList<CmsElement>();
                            List<Long> historyIds = observation.getRelationAttribute("histories").getElementIds();
                            for (Long historyId : historyIds) {
                                histories.add(loadElement(historyId, getAdminUser()));
                            }
                            if (!histories.isEmpty()) {
                                Collections.sort(histories, new Comparator<CmsElement>() {
                                    @Override
                                    public int compare(CmsElement history1, CmsElement history2) {
                                        if (history1.hasAttributeValue("eventdate") && history2.hasAttributeValue("eventdate")) {
                                            return history1.getDateAttribute("eventdate").getDate().before(history2.getDateAttribute("eventdate").getDate()) ? -1 : 1;
                                        } else {
                                            return 0;
                                        }
                                    }
                                });
                                for (UploadItem file : observation.getUploadAttribute("files").getUploadItems()) {
                                    Date uploaddate = file.getUploaddate();
                                    CmsHistory bestHistory = null;
                                    for (CmsElement history : histories) {
                                        if (bestHistory == null) {
                                            bestHistory = (CmsHistory) history;
                                        } else {
                                            long diff1 = uploaddate.getTime() - bestHistory.getDateAttribute("eventdate").getDate().getTime();
                                            long diff2 = uploaddate.getTime() - history.getDateAttribute("eventdate").getDate().getTime();
                                            if (diff2 >= 0 && diff2 < diff1) {
                                                bestHistory = (CmsHistory) history;
                                            }
                                        }
                                    }
                                    if (bestHistory == null) {
                                        bestHistory = (CmsHistory) histories.get(histories.size() - 1);
                                    }
                                    bestHistory.getUploadAttribute("files").addUpload(file);
                                }
                                for (CmsElement history : histories) {
                                    history.save();
                                }
                            }
                        }
                    }
                    break;

                // done is derived from whether donedate is set, for both observations and
                // histories.
                case 6:
                    getDatastorage().executeUpdate(
                            "UPDATE tdtaEleObservation SET done='false' WHERE donedate IS NULL",
                            true
                    );
                    getDatastorage().executeUpdate(
                            "UPDATE tdtaEleObservation SET done='true' WHERE donedate IS NOT NULL",
                            true
                    );
                    getDatastorage().executeUpdate(
                            "UPDATE tdtaEleHistory SET done='false' WHERE donedate IS NULL",
                            true
                    );
                    getDatastorage().executeUpdate(
                            "UPDATE tdtaEleHistory SET done='true' WHERE donedate IS NOT NULL",
                            true
                    );
                    break;

                // Histories take their event's date; then for each observation and event pair only
                // the first history found is kept and the others are removed.
                case 5:
                    CmsSqlSearch search = new CmsBasicSearch(this, getAdminUser(), "event");
                    search.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
                    List<DataRecord> events = search.search().getResult();
                    for (DataRecord event : events) {
                        long parentId = event.getLong("meta_id");
                        if (!event.isEmpty("eventdate")) {
                            String eventdate = event.getString("eventdate");
                            getDatastorage().executeUpdate(
                                    "UPDATE tdtaEleHistory SET eventdate = " + Util.toSqlString(eventdate)
                                            + " WHERE idelement IN ("
                                            + "  SELECT elementfrom FROM tdtarelation "
                                            + "  WHERE relationcode = 'historyevent' "
                                            + "AND elementto = " + parentId
                                            + ")",
                                    true
                            );
                        }
                    }

                    List<DataRecord> history2Events = getDatastorage().executeQuery(
                            "SELECT ro.elementto AS observationid, re.elementto AS eventid, ro.elementfrom AS historyid "
                                    + " FROM tdtaRelation AS ro "
                                    + " INNER JOIN tdtaRelation AS re ON ("
                                    + "   ro.elementfrom=re.elementfrom "
                                    + "   AND ro.relationcode='historyobservation' "
                                    + "   AND re.relationcode='historyevent'"
                                    + "   AND ro.elementto!=re.elementto"
                                    + ") ",
                            true
                    ).getResult();
                    ArrayList<String> sets = new ArrayList<String>();
                    for (DataRecord history2Event : history2Events) {
                        String areference = history2Event.get("observationid") + "." + history2Event.getString("eventid");
                        if (sets.contains(areference)) {
                            CmsElement.remove(this, history2Event.getLong("historyid"), getAdminUser());
                        } else {
                            sets.add(areference);
                        }
                    }
                    break;

                // Plans without a sort value get their own id, so ordering by sort stays defined.
                case 4:
                    List<DataRecord> plans = new CmsBasicSearch(this, getAdminUser(), "plan")
                            .search()
                            .getResult();
                    for (DataRecord record : plans) {
                        CmsElement element = loadElement(record.getLong("meta_id"), getAdminUser());
                        if (!element.hasAttributeValue("sort")) {
                            element.setAttributeValue("sort", Long.toString(element.getId()));
                            element.save();
                        }
                    }
                    break;

                case 3:
                    List<DataRecord> records3 = new CmsBasicSearch(this, getAdminUser(), "observation")
                            .search()
                            .getResult();
                    for (DataRecord record : records3) {
                        CmsElement element = loadElement(record.getLong("meta_id"), getAdminUser());
                        element.save();
                    }
                    break;

                case 1:
                case 2:
                    break;

                // Companies become terms of the topic keytable, keyed by their element id, and
                // observations take their topic from the former company relation.
                case 9:
                    CmsSqlSearch companySearch = new CmsBasicSearch(this, getUser(), "company");
                    companySearch.addSelectMeta();
                    List<DataRecord> companies = companySearch.search().getResult();
                    if (!companies.isEmpty()) {
                        Keytable topickt = getKeytable("topic");
                        topickt.clear();
                        for (DataRecord company : companies) {
                            topickt.addTerm(company.getLong("meta_id"), company.getString("meta_lang"), company.getString("meta_title"));
                        }
                        topickt.save();
                        getDatastorage().executeUpdate(
                                "UPDATE tdtaEleObservation AS o SET idtopic = (SELECT elementTo FROM tdtaRelation AS r WHERE o.idelement=r.elementFrom AND r.relationcode='observationcompany')",
                                true
                        );
                        getDatastorage().executeUpdate(
                                "DELETE FROM tdtaRelation WHERE r.relationcode='observationcompany')",
                                true
                        );
                    }
                    break;

                // Adds German names to three keytables only where none exist.
                case 10:
                    Keytable priokt = getKeytable("priority");
                    if (!priokt.hasName("de")) {
                        priokt.addName("de", "Priorität");
                    }

                    Keytable typekt = getKeytable("observationtype");
                    if (!typekt.hasName("de")) {
                        typekt.addName("de", "Kategorie");
                    }

                    Keytable topickt = getKeytable("topic");
                    if (!topickt.hasName("de")) {
                        topickt.addName("de", "Thema");
                    }
                    break;

                case 11:
                    getDatastorage().executeUpdate(
                            "ALTER TABLE tdtaElementHistory DROP PRIMARY KEY",
                            true
                    );
                    break;

                case 13:
                    break;

                case 12:
                    List<Long> observations = new CmsBasicSearch(this, getAdminUser(), "observationtemplate")
                            .search()
                            .getResultIds();
                    for (long id : observations) {
                        CmsElement observation = loadElement(id, getAdminUser());
                        observation.save();
                    }
                    break;

                // An observation upload counts for the first history listing it; uploads of a
                // history not left in the observation's list are deleted from that history.
                // Uploads left unclaimed trigger a warning naming the observation.
                case 14:
                    List<Long> observations14 = new CmsBasicSearch(this, getAdminUser(), "observation")
                            .search()
                            .getResultIds();
                    for (long id : observations14) {
                        CmsObservation observation = (CmsObservation) loadElement(id, getAdminUser());
                        ArrayList<UploadItem> observationUploads = observation.getUploads(false);
                        List<CmsElement> histories = observation.getHistories();

                        ArrayList<Long> errors = new ArrayList<>();
                        for (CmsElement history : histories) {
                            List<UploadItem> uploads = history.getUploadAttribute("files").getUploadItems();
                            errors.clear();
                            for (UploadItem upload : uploads) {
                                if (observationUploads.contains(upload)) {
                                    observationUploads.remove(upload);
                                } else {
                                    errors.add(upload.getId());
                                }
                            }
                            for (long error : errors) {
                                history.getUploadAttribute("files").deleteUpload(error);
                            }
                            history.getUploadAttribute("files").removeDeletedItems();
                        }
                        if (!observationUploads.isEmpty()) {
                            application.getDialog().showWarningDialog("unreferenced upload in osbervation " + observation.getTitle());
                        }
                        observation.save();
                    }
                    break;

                // Locations are renumbered 1, 2, 3 in id order. On confirmation, observations take
                // their position in the location's list plus 1, or the list size plus 1 when
                // absent, and observations without a location go to trash. Description values from
                // conf/themis.properties fill missing properties, a project element is created,
                // and every key of that file is copied into the configuration, overwriting stored
                // values.
                case 15:
                    CmsSqlSearch sqlSearch = new CmsBasicSearch(this, getAdminUser(), "location");
                    sqlSearch.setSort("meta_id");
                    List<Long> locations = sqlSearch.search().getResultIds();
                    int number = 1;
                    for (long id : locations) {
                        // update location number
                        getDatastorage().executeUpdate(
                                "UPDATE tdtaEleLocation SET number = '" + number + "' WHERE idelement=" + id,
                                true
                        );
                        loadElement(id, getAdminUser()).save();
                        number++;
                    }

                    boolean updateNrs = application.getDialog().showConfirmDialog("Sollen die Beobachtungen neu nummeriert werden?", "Beobachtungen neu nummerieren");
                    if (updateNrs) {
                        List<Long> observationIds = new CmsBasicSearch(this, getAdminUser(), "observation")
                                .search()
                                .getResultIds();
                        for (long observationId : observationIds) {
                            CmsObservation observation = (CmsObservation) loadElement(observationId, getAdminUser());
                            if (observation.getRelationAttribute("location").getFirstElement() != null) {
                                CmsLocation location = (CmsLocation) observation.getRelationAttribute("location").getFirstElement().getElement();
                                int getNextId;
                                getNextId = location.getRelationAttribute("observations").getElementIds().indexOf(observationId);
                                if (getNextId < 0) {
                                    getNextId = location.getRelationAttribute("observations").size() + 1;
                                } else {
                                    getNextId++;
                                }
                                observation.getLongAttribute("number").setValue(getNextId);
                                observation.setCurrentHistoryToBeIgnored();
                                observation.save();
                            } else {
                                getLogger().warning("Observation deleted due to missing location: #" + observation.getId() + " " + observation.getTitle());
                                observation.moveToTrash();
                            }
                        }
                    }
                    // integrate themis.properties into database
                    Properties themisProperties = new Properties();
                    File props = new File(new File(projectFolder, "conf"), "themis.properties");

                    if (props.isFile()) {
                        try {
                            try (FileReader propsReader = new FileReader(props)) {
                                themisProperties.load(propsReader);
                            }
                            themisProperties.remove("db.uri");
                            if (getProjectProperty("project.title") == null) {
                                setProjectProperty("project.title", themisProperties.getProperty("project.title", ""));
                            }
                            if (getProjectProperty("project.info") == null) {
                                setProjectProperty("project.info", themisProperties.getProperty("project.info", ""));
                            }
                            if (getProjectProperty("project.client") == null) {
                                setProjectProperty("project.client", themisProperties.getProperty("project.client", ""));
                            }
                            if (getProjectProperty("project.number") == null) {
                                setProjectProperty("project.number", themisProperties.getProperty("project.number", ""));
                            }
                        } catch (IOException e) {
                        }
                    }

                    CmsProject projectElement = (CmsProject) createElement("project");
                    projectElement.setAttributeValue("projecttitle", getProjectProperty("project.title"));
                    projectElement.setAttributeValue("customer", getProjectProperty("project.client"));
                    projectElement.setAttributeValue("projectnumber", getProjectProperty("project.number"));
                    projectElement.setAttributeValue("info", getProjectProperty("project.info"));
                    projectElement.save();

                    List<Long> allObservationIds = new CmsBasicSearch(this, getAdminUser(), "observation")
                            .search()
                            .getResultIds();
                    for (long observationId : allObservationIds) {
                        CmsElement observation = loadElement(observationId, getAdminUser());
                        observation.save();
                    }

                    try {
                        Properties projectProperties = new Properties();
                        File configFile = new File(projectFolder, "conf/themis.properties");
                        if (configFile.exists()) {
                            try (FileReader configReader = new FileReader(configFile)) {
                                projectProperties.load(configReader);
                            }
                            for (String key : projectProperties.stringPropertyNames()) {
                                setProjectProperty(key, projectProperties.getProperty(key));
                            }
                        } else {
                            ThemisLogger.logger.log(Level.INFO, "Project properties file does not exist!");
                        }
                    } catch (IOException e) {
                        ThemisLogger.logger.log(Level.SEVERE, "Error while trying to load project properties: " + e.getLocalizedMessage(), e);
                    }
                    break;

                case 16:
                    List<Long> observationIds16 = new CmsBasicSearch(this, getAdminUser(), "observation")
                            .search()
                            .getResultIds();
                    for (long id : observationIds16) {
                        CmsObservation observation = (CmsObservation) loadElement(id, getAdminUser());
                        observation.getUploads(false);
                        observation.save();
                        List<CmsElement> histories = observation.getHistories();
                        for (CmsElement history : histories) {
                            history.save();
                        }
                    }
                    break;

                // Ownership, creator and translator go to the current user and its main group.
                // Observations are saved again only if step 15 did not run in this call, since 15
                // already saved them all.
                case 17:
                    CmsUser user = getUser();
                    long groupId = user.getMainGroupId();
                    getDatastorage().executeUpdate("UPDATE tdtaElement SET metaowner = " + groupId, true);
                    getDatastorage().executeUpdate("UPDATE tdtaElementlng SET metatranslator = " + user.getId(), true);
                    getDatastorage().executeUpdate("UPDATE tdtaElement SET metacreator = " + user.getId(), true);
                    getDatastorage().executeUpdate("UPDATE tdtaElement SET idwriteaccess = 3", true);

                    if (!versions.contains(15)) {
                        List<Long> observationIds17 = new CmsBasicSearch(this, getUser(), "observation")
                                .search()
                                .getResultIds();
                        for (long id : observationIds17) {
                            CmsObservation observation17 = (CmsObservation) loadElement(id, getAdminUser());
                            observation17.save();
                        }
                    }
                    break;

                case 18:
                    break;

                case 19:
                    CmsUser user18 = getUser();
                    long groupId18 = user18.getMainGroupId();
                    getDatastorage().executeUpdate("UPDATE tdtaElement SET metaowner = " + groupId18, true);
                    getDatastorage().executeUpdate("UPDATE tdtaElementlng SET metatranslator = " + user18.getId(), true);
                    getDatastorage().executeUpdate("UPDATE tdtaElement SET metacreator = " + user18.getId(), true);
                    getDatastorage().executeUpdate("UPDATE tdtaElement SET idwriteaccess = 3", true);
                    break;

                // Creates only the early form of the drawing table; later steps add geometrytype,
                // color and linewidth.
                case 20:
                    String fieldType = getDatastorage().getFieldType(CmsAttribute.TEXTAREA, 0);
                    if (!getDatastorage().hasTable("tdtaDrawing")) {
                        getDatastorage().executeUpdate(
                                "CREATE TABLE tdtaDrawing (idfileupload BIGINT, idgeometry BIGINT, geometry " + fieldType + ", PRIMARY KEY (idfileupload,idgeometry));",
                                true
                        );
                    }
                    break;

                // The editor becomes the user name of each observation's translator, and the
                // editor column is hidden.
                case 21:
                    getDatastorage().executeUpdate("UPDATE tdtaEleObservation AS o SET editor = " +
                            "(SELECT u.username FROM tdtaUser AS u INNER JOIN tdtaElementLng AS el ON (el.metatranslator=u.idelement) WHERE o.idelement=el.idelement) ", true);
                    setProjectProperty("observationtable.column.editor", "hide");
                    break;

                case 22:
                    getDatastorage().executeUpdate("ALTER USER themis SET PASSWORD '<DB_PASSWORD>'", true);
                    break;

                case 23:
                    String geometryType = getDatastorage().getFieldType(CmsAttribute.INTEGER, 0);
                    if (!getDatastorage().hasTableField("tdtaDrawing", "geometrytype")) {
                        getDatastorage().executeUpdate("ALTER TABLE tdtaDrawing ADD geometrytype " + geometryType, true);
                    }
                    break;

                case 24:
                    List<DataRecord> locationTemplateIcons = getDatastorage().executeQuery(
                            "SELECT elementfrom,elementto FROM tdtarelation WHERE relationcode='locationtemplategroup'", true
                    ).getResult();
                    for (DataRecord locationTemplateIcon : locationTemplateIcons) {
                        getDatastorage().executeUpdate(
                                "UPDATE tdtaEleLocationtemplate SET idgroup = " + locationTemplateIcon.getLong("elementto") + " WHERE idelement = " + locationTemplateIcon.getLong("elementfrom"),
                                true
                        );
                    }
                    break;

                // Each plan's longside and image move onto its current plan file, which is linked
                // to the plan and set as current; the plan's own image list is emptied.
                case 25:
                    List<Long> planIds = new CmsBasicSearch(this, getUser(), "plan")
                            .search()
                            .getResultIds();
                    for (long planId : planIds) {
                        CmsPlan plan = (CmsPlan) loadElement(planId, getUser());
                        CmsElement planFile = plan.getCurrentPlanfileElement();
                        planFile.getIntegerAttribute("longside").setValue(plan.getIntegerAttribute("longside").getIntValue());
                        UploadItem uploadItem = plan.getUploadAttribute("image").getFirstUploadItem();
                        if (uploadItem != null) {
                            planFile.getUploadAttribute("image").addUpload(uploadItem);
                        }
                        plan.getRelationAttribute("planfiles").add(planFile);
                        plan.getLongAttribute("currentplanfile").setValue(planFile.getId());
                        plan.getUploadAttribute("image").getUploadItems().clear();
                        plan.save();
                    }
                    break;

                case 26:
                    List<Long> elementIds26 = new CmsBasicSearch(this, getUser(), "plan")
                            .search()
                            .getResultIds();
                    for (long id : elementIds26) {
                        loadElement(id, getUser()).save();
                    }

                    List<Long> companyIds = new CmsBasicSearch(this, getAdminUser(), "company")
                            .search()
                            .getResultIds();
                    for (long id : companyIds) {
                        loadElement(id, getUser()).save();
                    }

                    List<Long> eventIds = new CmsBasicSearch(this, getUser(), "event")
                            .search()
                            .getResultIds();
                    for (long id : eventIds) {
                        loadElement(id, getUser()).save();
                    }

                    List<Long> locationIds = new CmsBasicSearch(this, getUser(), "location")
                            .search()
                            .getResultIds();
                    for (long id : locationIds) {
                        loadElement(id, getUser()).save();
                    }

                    List<Long> infoIds = new CmsBasicSearch(this, getUser(), "info")
                            .search()
                            .getResultIds();
                    for (long id : infoIds) {
                        loadElement(id, getUser()).save();
                    }

                    getDatastorage().executeUpdate(
                            "UPDATE tdtaElementLng AS el SET summary = (SELECT description FROM tdtaEleObservation AS o WHERE el.idelement=o.idelement)", true
                    );
                    break;

                case 27:
                    getDatastorage().executeUpdate(
                            "UPDATE tdtaEleObservation SET idtype = 1", true
                    );
                    break;

                // Terms 1 and 2 are added in the user's language only where missing.
                case 28:
                    Keytable uploaddetailkt = getKeytable("uploaddetail");
                    if (!uploaddetailkt.hasId(1L, getUser().getCurrentLanguage())) {
                        uploaddetailkt.addTerm(1L, getUser().getCurrentLanguage(), "Protokoll");
                    }
                    if (!uploaddetailkt.hasId(2L, getUser().getCurrentLanguage())) {
                        uploaddetailkt.addTerm(2L, getUser().getCurrentLanguage(), "Intern");
                    }
                    break;

                case 29:
                    Keytable obstypekt = getKeytable("obstype");
                    if (!obstypekt.hasId(4L, getUser().getCurrentLanguage())) {
                        obstypekt.addTerm(4L, getUser().getCurrentLanguage(), "Aufgabe");
                        obstypekt.save();
                    }
                    break;

                case 30:
                    break;

                case 31:
                    List<DataRecord> drawingConstraints = getDatastorage().executeQuery(
                            "select distinct constraint_name as c "
                                    + "from information_schema.constraints "
                                    + "where lower(table_name)='tdtadrawing' "
                                    + "and lower(column_list)='idfileupload'",
                            true
                    ).getResult();
                    for (DataRecord drawingConstraint : drawingConstraints) {
                        String constraintName = drawingConstraint.getString("c");
                        getDatastorage().executeUpdate(
                                "alter table tdtadrawing "
                                        + "drop constraint " + constraintName,
                                true
                        );
                    }
                    break;

                // Histories missing a code or quantity copy the value of their observation.
                case 32:
                    List<DataRecord> v32 = getDatastorage().executeQuery("SELECT "
                                    + "h.idelement AS idHistory, "
                                    + "h.code AS histCode, "
                                    + "h.quantity AS histquantity, "
                                    + "o.code AS obsCode, "
                                    + "o.quantity AS obsquantity "
                                    + "FROM tdtaelehistory AS h "
                                    + "INNER JOIN tdtarelation AS r ON (h.idelement=r.elementfrom AND r.relationcode='historyobservation') "
                                    + "INNER JOIN tdtaeleobservation AS o ON (o.idelement=r.elementto)",
                            true
                    ).getResult();
                    for (DataRecord record : v32) {
                        String obsCode = record.getString("obscode");
                        String obsQuantity = record.getString("obsquantity");
                        if (record.isNull("histcode")) {
                            getDatastorage().executeUpdate(
                                    "UPDATE tdtaEleHistory SET code=" + Util.toSqlString(obsCode)
                                            + " WHERE idelement = " + record.getLong("idhistory"), true
                            );
                        }
                        if (record.isNull("histquantity")) {
                            getDatastorage().executeUpdate(
                                    "UPDATE tdtaEleHistory SET quantity=" + Util.toSqlString(obsQuantity)
                                            + " WHERE idelement = " + record.getLong("idhistory"), true
                            );
                        }
                    }
                    break;

                case 33:
                    getDatastorage().executeUpdate(
                            "UPDATE tdtaEleObservation SET idtype=1 WHERE idtype IS NULL", true
                    );
                    break;

                case 34:
                    break;

                case 35:
                    List<Long> planIds35 = new CmsBasicSearch(this, getAdminUser(), "plan")
                            .search()
                            .getResultIds();
                    for (long id : planIds35) {
                        CmsElement planElement = loadElement(id, getAdminUser());
                        planElement.save();
                    }
                    break;

                case 36:
                    break;

                // Each TEXTAREA field and four fixed fields become plain varchar by adding a "vc"
                // column, copying, dropping the old column and renaming the new one.
                case 37:
                    // update all varchar fields to dynamic varchar length
                    List<String> varcharList = new ArrayList<String>();

                    for (String elementType : getElementtypes()) {
                        CmsElement element = getDefaultElement(elementType);
                        for (CmsAttribute attr : element.getAttributes()) {
                            if (attr.isOfType(CmsAttribute.TEXTAREA)) {
                                varcharList.add(element.getTablename() + ":" + attr.getField());
                            }
                        }
                    }

                    // add special fields
                    varcharList.add("tdtadrawing:geometry");
                    varcharList.add("tdtafileupload:path");
                    varcharList.add("tdtaelementlng:summary");
                    varcharList.add("config:stringval");

                    for (String fieldPath : varcharList) {
                        String[] elements = fieldPath.split(":");
                        String table = elements[0];
                        String field = elements[1];

                        getDatastorage().executeUpdate("ALTER TABLE " + table + " ADD " + field + "vc varchar", true);
                        getDatastorage().executeUpdate("UPDATE " + table + " SET " + field + "vc = " + field, true);
                        getDatastorage().executeUpdate("ALTER TABLE " + table + " DROP " + field, true);
                        getDatastorage().executeUpdate("ALTER TABLE " + table + " ALTER COLUMN " + field + "vc rename to " + field, true);
                        getLogger().info("updated table field " + table + "." + field + " to VARCHAR ...");
                    }
                    break;

                // Keeps the newest row of each key in a new config table, then replaces the old
                // one. A zero row count returns early, which skips the version write at the end,
                // so the sequence restarts from the stored version next time.
                case 38:
                    // cleanup config table, so that only the latest version of each config record is preserved
                    getDatastorage().executeUpdate("create table config2 as select * from config where key='ontologyversion'", true);
                    int rowcount = 0;
                    for (DataRecord distinctKeyRow : getDatastorage().executeQuery("select distinct key from config", true).getResult()) {
                        DataRecord latestRow = getDatastorage().executeQuery("select * from config where key=" + Util.toSqlString(distinctKeyRow.getString("key")) + " order by datetime desc limit 1", true).firstRow();
                        String intval = "null";
                        if (!latestRow.isEmpty("intval")) {
                            intval = latestRow.getString("intval");
                        }
                        rowcount += getDatastorage().executeUpdate(
                                "insert into config2 values ("
                                        + Util.toSqlString(latestRow.getString("datetime")) + ","
                                        + Util.toSqlString(latestRow.getString("key")) + ","
                                        + intval + ","
                                        + Util.toSqlString(latestRow.getString("stringval"))
                                        + ")",
                                true
                        );
                        if (rowcount == 0) {
                            return;
                        }
                    }

                    getDatastorage().executeUpdate("drop table config", true);
                    getDatastorage().executeUpdate("alter table config2 rename to config", true);
                    getDatastorage().executeUpdate("create index config_key on config(key)", true);
                    break;

                case 39:
                    getDatastorage().executeUpdate(
                            "UPDATE tdtaEleLocation AS l SET (groupfullid) = (SELECT r.elementto || '.' FROM tdtaRelation AS r WHERE (l.idelement=r.elementfrom AND r.relationcode='locationgroup'))",
                            true
                    );
                    break;

                // Recomputes the statistics over all event years and writes the file.
                case 40:
                    getProjectStatistics(true, true);
                    break;

                case 41:
                    getDatastorage().executeUpdate("MERGE INTO tdtaelementlng(idelement,title) KEY (idelement) SELECT idelement,title FROM tdtaeleobservation", true);
                    getDatastorage().executeUpdate("MERGE INTO tdtaelementlng(idelement,title) KEY (idelement) SELECT idelement,titel FROM tdtaelelocation", true);
                    break;

                case 42:
                    List<Long> trashedIds = getDatastorage().executeQuery(
                            "SELECT t.idelement AS meta_id FROM tdtaEleObservationTemplate AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE e.deleted", true
                    ).getResultIds();
                    trashedIds.addAll(getDatastorage().executeQuery(
                            "SELECT t.idelement AS meta_id FROM tdtaEleLocationTemplate AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE e.deleted", true
                    ).getResultIds());
                    trashedIds.addAll(getDatastorage().executeQuery(
                            "SELECT t.idelement AS meta_id FROM tdtaelelocationgroup AS t INNER JOIN tdtaElement AS e ON (t.idelement=e.idelement) WHERE e.deleted", true
                    ).getResultIds());
                    // move deleted templates and location groups to trash
                    for (Long locationid : trashedIds) {
                        CmsElement location = loadElement(locationid, getUser());
                        location.moveToTrash();
                    }
                    break;

                case 43:
                    getDatastorage().executeUpdate("UPDATE tdtaEleLocationgroup SET groupfullid = idelement || '.', groupfullname = titel", true);
                    break;
                case 44:
                    getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET done = 'false' WHERE idType IN (2,3) ", true);
                    break;
                case 45:
                    getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET idtype = 1 WHERE idtype IS NULL OR idtype < 0 ", true);
                    getDatastorage().executeUpdate("UPDATE tdtaEleObservationtemplate SET idtype = 1 WHERE idtype IS NULL OR idtype < 0 ", true);

                    break;

                case 46:
                    getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET rpz = null WHERE rpz = 0 ", true);
                    getDatastorage().executeUpdate("UPDATE tdtaEleHistory SET rpz = null WHERE rpz = 0 ", true);
                    break;
                case 47:
                    getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET done = 'f' WHERE idtype IN (2,3) ", true);
                    break;

                case 48:
                    List<DataRecord> templates = getDatastorage().executeQuery(
                            "SELECT t.idelement AS idelement, f.path AS file FROM tdtaelelocationtemplate AS t"
                                    + " LEFT JOIN tdtaRelation AS r ON (t.idelement=r.elementfrom AND r.relationcode='locationtemplateicon')"
                                    + " LEFT JOIN tdtafileupload AS f ON (f.idelement=r.elementto)", true
                    ).getResult();
                    for (DataRecord template : templates) {
                        String iconfile = template.getString("file");
                        if (iconfile != null) {
                            getDatastorage().executeUpdate("UPDATE tdtaelelocationtemplate SET iconfile="
                                    + Util.toSqlString(template.getString("file")) + " WHERE idelement="
                                    + template.getLong("idelement"), true);
                        }
                    }

                    break;

                case 49:
                    break;

                // Upload files move from data into a subfolder named after their element type,
                // e.g. data/a.jpg of a location goes to data/location/a.jpg; the type comes from
                // the row or from the element id. Rows without an element are skipped.
                case 50:

                    File filedata = new File(getProjectFolder(), "data");
                    List<DataRecord> files = getDatastorage().executeQuery("select * from tdtafileupload", true).getResult();
                    if (files.size() > 30 && progresshandler != null) {
                        progresshandler.setDisplayName(files.size() + " Dateien werden aktualisiert - dies kann ggf. etwas dauern ...");
                    }
                    for (DataRecord file : files) {
                        if (file.isEmpty("idelement")) {
                            continue;
                        }
                        long elementid = file.getLong("idelement");
                        String type = file.getString("elementtype");
                        if (type == null || "".equals(type)) {
                            type = getDatastorage().getElementtypeById(elementid);
                        }
                        String filename = file.getString("path");
                        // move file
                        File elementDataFolder = new File(filedata, type);
                        elementDataFolder.mkdirs();
                        getFileAccess().move(new File(filedata, filename), new File(elementDataFolder, filename));
                        // update file database fields
                        getDatastorage().executeUpdate(
                                "update tdtafileupload set elementtype=" + Util.toSqlString(type)
                                        + " where idfileupload = " + file.getLong("idfileupload"), true
                        );
                    }
                    break;

                case 51:
                    break;

                case 52:
                    String colorType = getDatastorage().getFieldType(CmsAttribute.INTEGER, 0);
                    if (!getDatastorage().hasTableField("tdtaDrawing", "color")) {
                        getDatastorage().executeUpdate("ALTER TABLE tdtaDrawing ADD color " + colorType, true);
                        getDatastorage().executeUpdate("ALTER TABLE tdtaDrawing ADD linewidth " + colorType, true);
                    }
                    break;


                default:
                    updatedb = false;
            }
        }
        if (progresshandler != null) progresshandler.progress(application.getProject().getResourceText("ThemisProject.updatingDB.done",application.getLocale()),progressstate);

        // More than one entry means at least one real step ran; the stored version becomes the
        // last applied number.
        if (versions.size() > 1) {
            getDatastorage().setDatabaseApplicationVersion("themis", _dbVersion - 1);
        } else {
            getLogger().info("Application database is up to date");
        }
    }
	
	/**
	 * Select the current event
	 * @param event
	 */
	public void setCurrentEvent(CmsEvent event) {
		setCurrentEvent(event, true);
	}
	
	/**
	 * Adds the event's year to the statistics years; the year comes from the event's date in the
	 * default time zone of GregorianCalendar. With fireEvent the id, or -1 when cleared, is
	 * announced.
	 */
	public void setCurrentEvent(CmsEvent event, boolean fireEvent) {
		long eventId = -1l;
		
		currentEvent = event;
		if (currentEvent!=null) {
			
			eventId = currentEvent.getId();
			
			Calendar eventCal = new GregorianCalendar();
			eventCal.setTime(currentEvent.getDateAttribute("date").getDate());
			int yearToAdd = eventCal.get(Calendar.YEAR);
			if(!yearsForStatistics.contains(yearToAdd))
				yearsForStatistics.add(yearToAdd);
		}		
		
		if (fireEvent) {			
			application.getActionProvider().invokeAction(
					ThemisAction.EVENT_SET_AS_CURRENT.setId(eventId));
		}
	}
	
	public void updateCurrentEvent() {		
		if (currentEvent!=null)
			currentEvent.reload();
	}

	public void setTableAttribute(String group, String value) {
		setProjectProperty("observationtable.attribute." + group, value, true);
	}

	/**
	 * Stores "show" or "hide", the two values showAttribute compares against.
	 */
	public void setAttributeVisibility(String code, boolean visible) {
		setProjectProperty("observationtable.column." + code, visible ? "show" : "hide", true);
	}
	/**
	 * Keeps the caller's list reference.
	 */
	public void setObservationids(ArrayList<Long> ids) {
		this.elementIds = ids;
	}

	public void setSelectedObservationId(long id) {
		selectedObservationIds.clear();
		selectedObservationIds.add(id);
	}

	public void setSelectedObservationIds(List<Long> ids) {
		setSelectedObservationIds(ids, true);
	}

	/**
	 * Replaces the observation selection and, if asked, selects the locations of those
	 * observations, leaving out buildings unless the setting allows them. The old location
	 * selection is cleared when no location is found, or when exactly one is found that is not
	 * already selected. Example: selected [3], observations in location 8 only gives [8]; in 3
	 * only keeps [3]; in 8 and 9 gives [3, 8, 9]. An empty id list leaves locations as they are.
	 */
	public void setSelectedObservationIds(List<Long> ids, boolean selectLocations) {
		selectedObservationIds.clear();
		for (long id : ids) {
			selectedObservationIds.add(id);
		}
		if (selectLocations == false) return;

        if (hasSelectedObservationIds()) {
			boolean allowBuildingLoc = application.getSettings().getShowBuildingsInLocList();
			CmsElement location = getDefaultElement("location");
			// search the locations associated with the selected observations
			
			CmsSqlSearch locationIdSearch = new CmsSqlSearch(this, getUser(), false);
			locationIdSearch.setElementtypes("location");
			locationIdSearch.addSelectAttribute(location.getAttribute("building"));
			locationIdSearch.addWhereRelationId(location.getAttribute("observations"), " IN ", 
				Util.toSqlString(getSelectedObservationIds()));
			if (!allowBuildingLoc) {
				locationIdSearch.addWhere("NOT ele.building");
			} 
			ArrayList<Long> locationIds = locationIdSearch.search().getResultIds();
			if (locationIds.isEmpty() || locationIds.size() == 1 && !selectedLocationIds.contains(locationIds.get(0))) {
				selectedLocationIds.clear();				
			}
			for (long ll : locationIds) {
				if (!selectedLocationIds.contains(ll)) {
					selectedLocationIds.add(ll);
				}
			}
		}		
	}

	public void setLocationTableColumns(ArrayList<String> attrCodes) {
		setProjectProperty("table.location.columns", String.join(",", attrCodes));
	}
	
	/**
	 * Keeps the stored spec of each listed code and stores unknown codes bare. Example: current
	 * "locnumber:30:integer,plan:70:string" with codes [plan, status] stores
	 * "plan:70:string,status".
	 */
	public void setLocationTableColumnCodes(ArrayList<String> locationTableColumnCodes) {
		ArrayList<String> columnDescriptions = getLocationTableColumns();
		ArrayList<String> columns = new ArrayList<String>();
		for (String code : locationTableColumnCodes) {
			String spec = code;
			for (String desc : columnDescriptions) {
				if (desc.split(":")[0].equals(code)) {
					spec = desc;
					break;
				}
			}
			columns.add(spec);
		}
		setProjectProperty("table.location.columns", String.join(",", columns));
	}
		
	public void setObservationAsDoneNotDone(long observationId, boolean isDone) {
		setObservationAsDoneNotDone((CmsObservation)loadElement(observationId, getUser()), isDone, true);
	}
	
	public void setObservationAsDoneNotDone(long observationId, boolean isDone, boolean fireEvent) {
		setObservationAsDoneNotDone((CmsObservation)loadElement(observationId, getUser()), isDone, fireEvent);
	}
	
	public void setObservationAsDoneNotDone(CmsObservation obs, boolean isDone) {
		setObservationAsDoneNotDone(obs, isDone, true);
	}
	
	/**
	 * Nothing happens without a current event. Only defects and tasks get the done flag; each is
	 * saved, and with fireEvent the filter result is reset before OBSERVATION_SAVED fires.
	 */
	public void setObservationAsDoneNotDone(CmsObservation obs, boolean isDone, boolean fireEvent) {
		if (getCurrentEvent()==null) return;
		
		if (obs.isOfType(CmsObservation.TYPE_DEFECT) || obs.isOfType(CmsObservation.TYPE_TASK)) {
			obs.setDone(isDone);
			obs.save();
			
			if (fireEvent) {
				
				application.getFilter().resetSearchResult();
				application.getActionProvider().invokeAction(
						ThemisAction.OBSERVATION_SAVED.setId(
								obs.getId()).from(this, "observation set as " + (isDone ? "DONE" : "NOT DONE")));
			}
		}
	}
	
	public boolean setObservationAsNotReviewed(long observationId) {
		return setObservationAsNotReviewed((CmsObservation)loadElement(observationId, getUser()));
	}

	public boolean setObservationAsNotReviewed(long observationId, boolean fireEvent) {
		return setObservationAsNotReviewed((CmsObservation)loadElement(observationId, getUser()), fireEvent);
	}
	
	public boolean setObservationAsNotReviewed(CmsObservation obs) {
		return setObservationAsNotReviewed(obs, true);
	}

	/**
	 * Removes the current event's history only when it was saved before and the observation has
	 * more than one history, so its last history always stays. Returns true only when a history
	 * was removed.
	 */
	public boolean setObservationAsNotReviewed(CmsObservation obs, boolean fireEvent) {
		if (getCurrentEvent()==null) 
			return false;
		
		CmsHistory hiToRemove = getHistoryElement(currentEvent, obs);
		
		if (!hiToRemove.isNew() ) {
			if (obs.getRelationAttribute("histories").size() > 1) {
				obs.removeHistory(hiToRemove.getId());
				if (fireEvent) {
					application.getFilter().resetSearchResult();
					application.getActionProvider().invokeAction(
							ThemisAction.OBSERVATION_SAVED.setId(
									obs.getId()).from(this, "observation set as NOT_REVIEWD"));
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * set the observation reviewd in the current event
	 * @param observationId
	 * @param fireEvent
	 */
	public void setObservationAsReviewed(long observationId, boolean fireEvent) {
		setObservationAsReviewed((CmsObservation)loadElement(observationId, getUser()), fireEvent);
	}
	
	/**
	 * Without a current event nothing happens. For checks, a positive result from
	 * applyRepeatPeriod shows the skipped-control warning; the observation is saved in every case.
	 */
	public void setObservationAsReviewed(CmsObservation obs, boolean fireEvent) {
		if (getCurrentEvent()==null) return;
		
		if (obs.isOfType(CmsObservation.TYPE_CHECK)) {
			if (obs.applyRepeatPeriod() > 0) {
				application.getDialog().showWarningDialog(getResourceText("warning.skipped-control", application.getLocale()));
			}			
		}
		
		obs.save();
		
		if (fireEvent) {
			application.getFilter().resetSearchResult();
			
			application.getActionProvider().invokeAction(
					ThemisAction.OBSERVATION_SAVED.setId(
							obs.getId()).from(this, "observation set as reviewd"));
		}
	}
	
	/**
	 * The last location template used for a new location
	 * 
	 * @param templateId
	 * @param removeIfExists
	 */
	public void updateRecentLocTemplatesList(Long templateId, boolean removeIfExists) {
		recentLocTemplateIds.remove(templateId);
		if (removeIfExists) {
			// only removed from list
		} else {
			// insert into beginning of list
			recentLocTemplateIds.add(0, templateId);
		}

		if (recentLocTemplateIds.size() > 10) {
			recentLocTemplateIds.remove(recentLocTemplateIds.size() - 1);
		}
		
		// store project properties
		for (int i=0; i<recentLocTemplateIds.size(); i++) {
			setProjectProperty("lastlocationtemplateid." + i, recentLocTemplateIds.get(i).toString());
		}
	}

	public void setAddMapRefToLoc(CmsLocation newLoc) {
		this.mapRefToLoc = newLoc;
	}

	/**
	 * in this location the add mapref is called
	 * @param newLocId
	 */
	public void setAddMapRefToLocId(long newLocId) {
		this.mapRefToLocId = newLocId;
	}
	public void setEditLocGeometryId(long editLocGeometryId) {
		this.editLocGeometryId = editLocGeometryId;
	}

	public void setRemoveLocationWithObservation(boolean removeLocationWithObservation) {
		this.removeLocationWithObservation = removeLocationWithObservation;
	}
	public void setCopiedLocationId(long copiedLocationId) {
		this.copiedLocationId = copiedLocationId;
	}
		
	public ThemisFile toThemisFile() {
		return new ThemisFile(getProjectFolder(), getProjectElement().getTitle());
	}
	/**
	 * sortSql goes into ORDER BY as given, and handler must not be null. Every number is first set
	 * to startNum-1, e.g. 0 for startNum 1; then each location in query order gets
	 * createNewNumber, trashed ones -1.
	 */
	public void updateAllLocationNumbers(int startNum, String sortSql, ProgressHandler handler) {
		String sort;
		if (sortSql == null) {
			sort = "p.sort,l.idelement";
		} else {
			sort = sortSql;
		}
		ArrayList<Long> locationIds = getDatastorage().executeQuery(
				"SELECT l.idelement AS meta_id FROM tdtaelelocation AS l "
				+ "LEFT JOIN tdtarelation AS r on (l.idelement=r.elementfrom AND r.relationcode='locationplan') "
				+ "LEFT JOIN tdtaeleplan as p on (r.elementto=p.idelement) "
				+ "ORDER BY " + sort, true).getResultIds();
		
		int count = 1;
		handler.switchToDeterminate(locationIds.size());
		handler.progress(getResourceText("project.reset-location-numbers.progress", application.getLocale()), count);
		
		getDatastorage().executeUpdate("UPDATE tdtaelelocation SET number = " + (startNum-1), true);
		
		for (long locationId:locationIds) {
			CmsLocation loc = (CmsLocation)loadElement(locationId,getUser());
			if (loc.isTrash()) {
				loc.setAttributeValue("number", "-1");
			} else {
				loc.createNewNumber();
			}
			loc.save();
			handler.progress(count++);
		}
		handler.done();
		application.getFilter().resetSearchResult();
		application.getActionProvider().invokeAction(ThemisAction.LOCATION_SAVED);
	}

	/**
	 * handler must not be null; each location renumbers its own observations.
	 */
	public void updateObservationNumbers(ProgressHandler handler) {
		List<DataRecord> locations = new CmsBasicSearch(this, getAdminUser(), "location")
			.search().getResult();
		handler.switchToDeterminate(locations.size());
		int count = 1;
		handler.progress(getResourceText("project.reset-observation-numbers.progress", application.getLocale()), count);
		for (DataRecord meta_record : locations) {
			CmsLocation loc = (CmsLocation)loadElement(meta_record.getLong("meta_id"), getAdminUser());
			loc.updateObservationNumbers();
			handler.progress(count++);
		}
		handler.done();
		application.getActionProvider().invokeAction(ThemisAction.OBSERVATION_SAVED);
	}

	/**
	 * Also stored, so the last shown plan survives a restart.
	 */
	public void setCurrentPlanId(long planId) {
		currentPlanId = planId;
		setProjectProperty("project.plan.loaded", String.valueOf(planId));
	}

	public void setObservationListAttributes(List<String> attrCodes) {
		setProjectProperty("observationtable.display", String.join(",", attrCodes), true);
	}

	public final void setProjectProperty(String key, String value) {
		setProjectProperty(key, value, true);
	}
	/**
	 * sets a project related property
	 * @param key
	 * @param value
	 * @param isPrivate
	 */
	public final void setProjectProperty(String key, String value, boolean isPrivate) {
		// Without an open project nothing is stored and an error dialog is shown.
		if (isOpen()) {
			getDatastorage().setConfig(key, value);
		} else {
				application.getDialog().showErrorDialog("error.cannot-write-properites-without-project");
		}
	}
	/**
	 * The single selected observation stays when it belongs to this location; otherwise the first
	 * related observation is selected, if any.
	 */
	public void setSelectedLocationId(long locationId) {
		selectedLocationIds.clear();
		selectedLocationIds.add(locationId);
		// keep the selected observation if it belongs to this location, else select its first observation
		if (selectedObservationIds.size()!=1|| !getDatastorage().hasRelation(locationId, selectedObservationIds.get(0), "locationobservation")) {
			clearSelectedObservationIds();
			ArrayList<Long> obsIds = getDatastorage().getRelationIds(locationId, "locationobservation", true);
			if (!obsIds.isEmpty()) {
				setSelectedObservationId(obsIds.get(0));
			}
		}
	}

	public void setSelectedLocationIds(ArrayList<Long> selectedLocationIds) {
		this.selectedLocationIds.clear();
		for (long locId:selectedLocationIds) {
			this.selectedLocationIds.add(locId);
		}
		clearSelectedObservationIds();
	}

	/**
	 * @param username
	 */
	public void setUser(String username) {
		currentUser = createUser(username);
	}

	@Deprecated
	public boolean showAttribute(String code) {
		// these columns are hidden unless configured otherwise
		String[] hiddenByDefault = {"title", "control", "measure", "quantity", "locDimension", "freetext1", "freetext2",
				"freetext3", "risk"};
		String defaultValue = "show";
		for (String hidden : hiddenByDefault) {
			if (hidden.equals(code)) {
				defaultValue = "hide";
				break;
			}
		}
		return "show".equals(getProjectProperty("observationtable.column." + code, defaultValue));
	}

	/**
	 * Reads the project element and folder, so it needs an open project.
	 */
	@Override
	public String toString() {
		CmsProject project = getProjectElement();
		StringBuffer text = new StringBuffer();
		text.append(getResourceText("ThemisProject.project2.text", application.getLocale()));
		text.append(project.getTitle());
		text.append(getResourceText("ThemisProject.directory.text", application.getLocale()));
		text.append(getProjectFolder().getAbsolutePath());
		text.append(getResourceText("ThemisProject.lastEntry.text", application.getLocale()));
		text.append(Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
		LinkedHashMap<String, String> projectInfo = getProjectInfo();
		for (String key : projectInfo.keySet()) {
			text.append("\n  ");
			text.append(key);
			text.append(": ");
			text.append(projectInfo.get(key));
		}
		return text.toString();
	}

	public final void setProjectProperties(Properties p) {
		for (String key : p.stringPropertyNames()) {
			// the project code and the ontology version are not taken over
			if (!getProjectCode().equals(key) && !"ontologyversion".equals(key)) {
				setProjectProperty(key, p.getProperty(key));
			}
		}
	}
	
	/**
	 * Save observations and their related elements as zip
	 * @param observationIds
	 * @param currentEvent - written as event.xml if not null
	 * @param file - of a zip archive
	 * @param includeSetup - adds location groups, templates and their icons and infos as zip entries
	 * @param includePlans - includes all plans
	 * @param handler
	 * @return false if an existing file shall not be overwritten
	 */
	public boolean saveElementsAsZip(ArrayList<Long> observationIds, CmsElement currentEvent, File file, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup, 
			boolean includePlans, boolean includeTransientInformation, ProgressHandler handler) throws FileNotFoundException {
		return saveElementsAsZip(observationIds, currentEvent, file, false, isAnonymized, includeCurrentPlan, includeSetup, includePlans, includeTransientInformation, handler);
	}
	public boolean saveElementsAsZip(ArrayList<Long> observationIds, CmsElement currentEvent, File file, boolean planned, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup, 
			boolean includePlans, boolean includeTransientInformation, ProgressHandler handler) throws FileNotFoundException {
		if (file.exists() && !application.getDialog().showConfirmDialog("ask.overwrite-file")) {
			return false;
		} else {
			saveElementsAsZip(observationIds, currentEvent, new FileOutputStream(file), planned, isAnonymized, includeCurrentPlan, includeSetup, includePlans, includeTransientInformation, handler);
			return true;
		}
	}
	/**
	 * Writes in order: version, project, event, settings, keytables, the planned marker, setup
	 * elements, plans, the listed elements, then their related locations, infos and responsibles
	 * not already listed. zipEntries is cleared first, so names from an earlier export do not
	 * block entries.
	 */
	public void saveElementsAsZip(ArrayList<Long> observationIds, CmsElement currentEvent, FileOutputStream fos, boolean planned, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup,
			boolean includePlans, boolean includeTransientInformation, ProgressHandler handler) {
		ArrayList<Long> locationGroupIds = new ArrayList<>();
		ArrayList<Long> locationTemplateIds = new ArrayList<>();
		ArrayList<Long> observationTemplateIds = new ArrayList<>();
		ArrayList<Long> measureTemplateIds = new ArrayList<>();
		ArrayList<Long> iconIds = new ArrayList<>();
		ArrayList<Long> infoIds = new ArrayList<>();
		ArrayList<Long> obsInfoIds = new ArrayList<>();
		
		if (includeSetup) {
			// all other non location and non observation elements
			locationGroupIds = new CmsBasicSearch(this, getUser(), "locationgroup").search().getResultIds();
			locationTemplateIds = new CmsBasicSearch(this, getUser(), "locationtemplate").search().getResultIds();
			observationTemplateIds = new CmsBasicSearch(this, getUser(), "observationtemplate").search().getResultIds();
			measureTemplateIds = new CmsBasicSearch(this, getUser(), "measuretemplate").search().getResultIds();
	
			iconIds = getDatastorage().getRelationIds(locationTemplateIds, "locationtemplateicon", true);
			infoIds = getDatastorage().getRelationIds(locationTemplateIds, "locationtemplateinfo", true);
			obsInfoIds = getDatastorage().getRelationIds(observationTemplateIds, "observationtemplateinfo", true);
		}
		
		// Progress total counts listed ids, setup ids and plans, e.g. 10 observations with no
		// setup or plans give 10; related elements are not counted.
		int statCounter = observationIds.size() + locationGroupIds.size() + locationTemplateIds.size() + observationTemplateIds.size() + measureTemplateIds.size() + iconIds.size() + infoIds.size() + obsInfoIds.size();
		if (includePlans) {
			statCounter += getPlans().size();
		}
		
		if (handler!=null) {
			handler.switchToDeterminate(statCounter);
		}
		int counterCounter = 0;
		
		zipEntries.clear();
		zipErrors.clear();
	
		ZipOutputStream zos = new ZipOutputStream(fos);
	
		// set version for compatibility of zip archive
		createZipEntry("version", ZIP_VERSION, zos);
		createProjectZipEntry(zos);
	
		// adding the current event to the zip-file
		if (currentEvent!=null) createZipEntry("event.xml", currentEvent.toXML(), zos);
	
		createSettingsZipEntry(zos);		
		createKeytableZipEntry(zos);
		
		if (planned) {
			// marks the archive as holding a planned event
			createZipEntry("eventplanned", "true", zos);
		}
	
		if (includeSetup) {
			// Innermost call runs first: location groups, location templates, observation
			// templates and measure templates without attachments, then icons, infos and
			// observation template infos with attachments; each return feeds the next.
			counterCounter = createElementZipEntries(
					obsInfoIds, zos, true, handler, createElementZipEntries(
							infoIds, zos, true, handler, createElementZipEntries(
									iconIds, zos, true, handler, createElementZipEntries(
											measureTemplateIds, zos, false, handler, createElementZipEntries(
													observationTemplateIds, zos, false, handler, createElementZipEntries(
															locationTemplateIds, zos, false, handler, createElementZipEntries(
																	locationGroupIds, zos, false, handler, counterCounter)))))));
		}
		if (includePlans) {
			createPlanZipEntry(zos);
		}
		CmsElement element;
		/**
		 * collect the related locations, infos and responsibles
		 */
		HashSet<Long> observationIfInfoElementIds = new HashSet<Long>();
		for (long eId : observationIds) {
			if (handler!=null) {
				handler.progress(counterCounter++);
			}
			element = loadElement(eId, getUser());
	
			// elements in the trash are skipped
			if (element.isTrash()) {
				continue;
			}
			if ("observation".equals(element.getElementcode())) {		
				if (currentEvent!=null) {
					CmsObservation observation = (CmsObservation)element;
					// With an event, the observation shows that event's history and only its
					// uploads before serialising.
					CmsHistory all = observation.getHistory((CmsEvent) currentEvent);
					observation.applyHistory(all);
					observation.restrictToHistoryUploads(all);
				}
				long locationId = element.getRelationAttribute("location").getFirstElementId();
				if (locationId >= 0) observationIfInfoElementIds.add(locationId);
				observationIfInfoElementIds.addAll(element.getRelationAttribute("infos").getElementIds(false));
				observationIfInfoElementIds.addAll(element.getRelationAttribute("responsible").getElementIds(false));
			}
			// The event is already in event.xml, so its element entry is skipped.
			if (currentEvent == null || currentEvent.getId() != eId) {
				createZipEntry(element, zos, true, includeTransientInformation);
			}
		}
		// add all related locations, infos and responsibles
		for (long Id : observationIfInfoElementIds) {
			if (!observationIds.contains(Id)) {
				createZipEntry(loadElement(Id, getUser()), zos, true, includeTransientInformation);
			}
		}
		// Closing the archive stream also closes the caller's file stream.
		Util.closeStream(zos);
		
		if (!zipErrors.isEmpty()) {
			String errText = getResourceText("error.zip.creation") + ":";
			for (String zipError:zipErrors) {
				errText += "\n- " + zipError;
			}
			Dialogs.showErrorDialog(errText);
		}
	}

	/**
	 * saves the elements of an event as zip into the given stream
	 * @param fos
	 * @param eventId
	 * @param isPlanned
	 * @param isAnonymized
	 * @param includeSetup
	 * @param includePlans
	 * @param isTransient
	 */
	public void saveEventAsZip(FileOutputStream fos, long eventId, boolean isPlanned, boolean isAnonymized, boolean includeSetup, boolean includePlans, boolean isTransient) {
		saveEventAsZip(fos, eventId, isPlanned, isAnonymized, includeSetup, includePlans, isTransient, null);
	}
	/**
	 * A missing event shows an error; the event's observations and linked elements are exported
	 * without the current plan.
	 */
	public void saveEventAsZip(FileOutputStream fos, long eventId, boolean isPlanned, boolean isAnonymized, boolean includeSetup, boolean includePlans, boolean isTransient, ProgressHandler handler) {
		CmsEvent selectedEvent = (CmsEvent) loadElement(eventId, getUser());
		
		if (selectedEvent==null) {
			application.getDialog().showErrorDialog("error.no-event-found");
		} else {
			saveElementsAsZip(getEventElementIds(eventId), selectedEvent, fos, isPlanned, isAnonymized, false, includeSetup, includePlans, isTransient, handler);
		} 
	}
	
	/**
	 * saves an event as zip
	 * @param file
	 * @param eventId
	 * @param isAnonymized 
	 * @param includeCurrentPlan 
	 * @param includeSetup 
	 * @param includePlans 
	 * @param isTransient 
	 * @return true on success
	 */
	public boolean saveEventAsZip(File file, long eventId, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup, boolean includePlans, boolean isTransient) throws FileNotFoundException {
		return saveEventAsZip(file, eventId, false, isAnonymized, includeCurrentPlan, includeSetup, includePlans, isTransient, null);
	}
	
	public boolean saveEventAsZip(File file, long eventId, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup, boolean includePlans, boolean isTransient, ProgressHandler handler) throws FileNotFoundException {
		return saveEventAsZip(file, eventId, false, isAnonymized, includeCurrentPlan, includeSetup, includePlans, isTransient, handler);
	}
	
	/**
	 * saves an event as zip
	 * @param file
	 * @param eventId
	 * @param planned - exports the planned observations of the event
	 * @param isAnonymized
	 * @param includeCurrentPlan
	 * @param includeSetup
	 * @param includePlans
	 * @param isTransient
	 * @param handler
	 * @return true on success
	 */
	public boolean saveEventAsZip(File file, long eventId, boolean planned, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup, boolean includePlans, boolean isTransient, ProgressHandler handler) throws FileNotFoundException {
		CmsEvent selectedEvent = (CmsEvent) loadElement(eventId, getUser());
		
		if (selectedEvent==null) {
			application.getDialog().showErrorDialog("error.no-event-found");
			return false;
		} else {
			return saveElementsAsZip(
					planned ? selectedEvent.getPlannedObservationIds() : getEventElementIds(eventId), selectedEvent, file, planned, isAnonymized, includeCurrentPlan, includeSetup, includePlans, isTransient, handler);
		}

	}

	/**
	 * Codes equal the CMS_PLAN, CMS_PLANFILE and CMS_ICON string constants.
	 */
	public enum Elementtype {
		CMS_PLAN("plan"),
		CMS_PLANFILE("planfile"),
		CMS_ICON("icon");

		private final String code;

		Elementtype(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}
}
