/*
 * Holds the application-wide singleton that owns one ThemisProject, one ThemisFilter and one
 * ThemisSettings, and reads and writes user configuration in a properties file under the user's
 * home folder. Lookups through getConfiguration check the open project's properties first and fall
 * back to the file-backed properties, while most setters write only to the file-backed set and
 * save it at once. The constructor loads settings, then configuration, then up to five recent
 * projects, then applies the system language and only then fires the initialisation-done action.
 * Creating, loading and closing projects all go through this class, which applies license checks,
 * keeps the recent-project list and saves settings on close. A repair routine rebuilds a project's
 * H2 database with the H2 Recover and RunScript tools.
 */
package at.grid.themis.ontology;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.action.ActionProvider;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.communication.ThemisDefaultDialog;
import at.grid.themis.ontology.communication.ThemisDialog;
import at.grid.themis.ontology.interfaces.AwtColorManager;
import at.grid.themis.ontology.interfaces.AwtImageHandler;
import at.grid.themis.ontology.interfaces.ColorManager;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.LoggerProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.h2.tools.Recover;
import org.h2.tools.RunScript;
import org.jdom.JDOMException;

public class ThemisApplication {

    /**
     * The SHOW_ constants hold attribute names; several of them equal entries in the list inside
     * showAttribute, which turns a name into the key CONF_ATTRIBUTE_VISIBILITY plus a dot plus the
     * name.
     */
    public static final String SHOW_OBS_STATUS = "done";
    public static final String SHOW_OBS_CODE1 = "obsCode1";
    public static final String SHOW_OBS_QUANTITY = "quantity";
    public static final String SHOW_OBS_MEASURE = "measure";
    public static final String SHOW_OBS_PRIORITY = "priority";
    public static final String SHOW_OBS_DUEDATE = "duedate";
    public static final String SHOW_OBS_REFERENCEDATE = "referencedate";
    public static final String SHOW_OBS_OBSERVATIONTYPE = "observationtype";
    public static final String SHOW_OBS_CONTACT = "contactname";
    public static final String SHOW_OBS_EDITOR = "editor";
    public static final String SHOW_OBS_DOCUMENT = "document";
    public static final String SHOW_OBS_FREETEXT1 = "freetext1";
    public static final String SHOW_OBS_FREETEXT2 = "freetext2";
    public static final String SHOW_OBS_FREETEXT3 = "freetext3";
    public static final String SHOW_OBS_LANGTEXT1 = "langtext1";
    public static final String SHOW_OBS_LANGTEXT2 = "langtext2";
    public static final String SHOW_OBS_RISK = "risk";
    public static final String SHOW_OBS_TOPIC = "topic";
    public static final String SHOW_LOC_LIST1 = "locList1";
    public static final String SHOW_LOC_LIST2 = "locList2";
    public static final String SHOW_LOC_QUANTITY = "locQuantity";
    public static final String SHOW_LOC_DIMENSION = "locDimension";
    public static final String SHOW_LOC_GROUP = "locGroup";
    public static final String SHOW_LOC_ICON = "locIcon";
    public static final String SHOW_LOC_BARCODE = "locBarcode";
    public static final String SHOW_LOC_PREFIXSUFFIX = "locPrefixSuffix";
    public static final String SHOW_LOC_CODE1 = "locCode1";
    public static final String SHOW_LOC_CODE2 = "locCode2";
    public static final String SHOW_LOC_DOCUMENT = "locDocument";
    /**
     * The CONF_ constants are property keys read through getConfiguration and written through
     * setConfiguration, so a key present in the open project's properties overrides the same key
     * in the file.
     */
    public static final String CONF_EXPORT_FOLDER = "file.exportfolder";
    public static final String CONF_EXPORT_FOLDER_KUBUS360 = "file.exportfolderkubus360";
    public static final String CONF_FILEFOLDER = "file.filefolder";
    public static final String CONF_UPLOADFOLDER = "file.uploadfolder";
    public static final String CONF_UNPACK_FOLDER = "file.unpackfolder";
    public static final String CONF_PICTURE_IMPORT_FOLDER = "file.pictureimportfolder";
    public static final String CONF_ICON_IMPORT_FOLDER = "file.pictureimportfolder";
    public static final String CONF_DOCUMENT_IMPORT_FOLDER = "file.documentimportfolder";
    public static final String CONF_PLAN_UPLOADFOLDER = "file.planuploadfolder";
    public static final String CONF_PLAN_LONGSIDE = "file.planlongside";
    public static final String CONF_TEMPLATE_PROTOCOL = "file.templateprotocol";
    public static final String CONF_TEMPLATE_CHK_BOX = "file.templatechkbox";
    public static final String CONF_TEMPLATE_LOCATION_OBSERVATION = "file.templatelocationobservation";
    public static final String CONF_OPENPROJECTTFOLDER = "file.openprojectfolder";
    public static final String CONF_CURRENTFOLDER = "file.currentfolder";
    public static final String CONF_LASTPROJECT = "file.lastproject";
    /**
     * Used with a numeric suffix: the recent-project list is stored under this key plus ".0" up to
     * ".4", most recent first.
     */
    public static final String CONF_RECENTPROJECT = "system.lastproject";
    public static final String CONF_ICON_POINT = "display.icon.point";
    public static final String CONF_ICON_POINTSEL = "display.icon.pointsel";
    public static final String CONF_ICON_POINTINACTIVE = "display.icon.pointinactive";
    public static final String CONF_ICON_DOSCALE = "display.scaleicons";
    public static final String CONF_ROOTFOLDER = "file.rootfolder";
    public static final String CONF_EMAIL_FOLDER_THYSSEN = "file.emailfolderthyssen";
    public static final String CONF_DIALOG_LOCATION = "dialog.#.location";
    public static final String CONF_DIALOG_SIZE = "dialog.#.size";
    public static final String CONF_TIME_ZONE = "system.timezone";
    public static final String CONF_LANGUAGE = "system.language";
    public static final String CONF_DISPLAY_LABEL = "display.label";
    public static final String CONF_DISPLAY_TRANSPARENCY = "display.transparency";
    public static final String CONF_DISPLAY_HIDEDONE = "display.hidedone";
    public static final String CONF_OEHMKE_EXPORT_FOLDER = "oehmke.export.folder";
    public static final String CONF_OEHMKE_EXPORT_OUTPUT = "oehmke.export.output";
    public static final String CONF_OEHMKE_EXPORT_EDITOR = "oehmke.export.editor";
    public static final String CONF_OEHMKE_EXPORT_NR = "oehmke.export.nr";
    public static final String CONF_OEHMKE_EXPORT_FILENAME = "oehmke.export.filename";
    public static final String CONF_SHOW_NOTIFICATION = "display.notification";
    public static final String CONF_SHOW_NOTIFICATION_APPOINTMENT = "display.notification.appointment";
    public static final String CONF_SHOW_NOTIFICATION_APPOINTMENT_COUNT = "display.notification.count";
    public static final String CONF_SHOW_NOTIFICATION_APPOINTMENT_REPEAT = "display.notification.repeat";
    public static final String CONF_SHOW_NOTIFICATION_EVENT = "display.notification.event";
    public static final String CONF_OEHMKE_EXPORT_TEMPLATE = "oehmke.export.template";
    public static final String CONF_EMAIL_FROM = "system.email.from";
    public static final String CONF_EMAIL_SMTP = "system.email.smtp";
    public static final String CONF_EMAIL_PORT = "system.email.port";
    public static final String CONF_EMAIL_ENCRYPT = "system.email.encrypt";
    public static final String CONF_EMAIL_IMAP = "system.email.imap";
    public static final String CONF_EMAIL_IMAP_PORT = "system.email.imap.port";
    public static final String CONF_EMAIL_IMAP_ENCRYPT = "system.email.imap.encrypt";
    public static final String CONF_EMAIL_SYNC_ENABLED = "system.email.sync.enabled";
    public static final String CONF_LICENSE_TYPE = "license.type";
    public static final String CONF_LICENSE_FLOATING_SERVER = "license.floating-server";
    public static final String CONF_FILE_SINGLECLICK = "file.singlecklick";
    public static final String CONF_OBSERVATIONLIST_ATTRIBUTES = "observationtable.display";
    public static final String CONF_CHECKLIST_ATTRIBUTES = "checklist.display";
    public static final String CONF_ATTRIBUTE_TABLE = "observationtable.attribute";
    public static final String CONF_ATTRIBUTE_VISIBILITY = "observationtable.column";
    /**
     * These notification keys have no dotted prefix; CONF_NOTIFICATION_DUEDATE holds the same
     * string as SHOW_OBS_DUEDATE.
     */
    public static final String CONF_NOTIFICATION_NOEVENT = "noevent";
    public static final String CONF_NOTIFICATION_DUEDATE = "duedate";
    public static final String CONF_NOTIFICATION_NOSTARTSCREEN = "dontshowstartscreen";
    public static final String CONF_LAST_USED_CAMERA = "system.camera.lastused";
    public static final String CONF_LOGOFILE = "company.logo";
    public static final String CONF_COMPANYNAME = "company.name";
    public static final String CONF_LOC_TEMPLATE_ID = "loc.last.used.locationtemplate";
    /**
     * Stores a millisecond timestamp as a decimal string; getLastSystemStart parses it and uses -1
     * when it is missing or not a number.
     */
    public static final String CONF_LAST_SYSTEM_START = "file.systemid";
    public static final String CONF_SYSTEM_RAM = "system.system.ram";
    public static final String CONF_SYSTEM_CORES = "system.system.cores";
    public static final String CONF_SYSTEM_USE_INTEGRATED_JAVA = "system.system.useInegratedJava";
    public static final String CONF_IMAGE_SYNC_DELTA = "image.sync.delta";
    public static final String CONF_UPDATE_AUTO = "system.update.auto";
    public static final String CONF_UPDATE_LASTCHECK = "system.update.lastcheck";
    public static final String CONF_UPDATE_SOURCE = "system.update.source";
    public static final String CONF_UPDATE_SOURCE_SELECTION = "system.update.source.selection";

    public static final String CONF_PROJECT_LOGO = "system.project.logo";
    /**
     * Created eagerly when the class initialises, so the whole constructor sequence, including
     * file reads and the initialisation-done action, runs on first use of the class.
     */
    private static ThemisApplication app = new ThemisApplication();
    /**
     * Kept only in this static field; nothing in this class writes it into conf or the properties
     * file.
     */
    public static String emailAuthenticationPassword = "";
    ThemisLicense license;
    private OntologyImageHandler imageHandler = new AwtImageHandler();
    private boolean updateRunning;
    /**
     * Ordered most recent first and capped at maxRecentProjects by updateRecentProjectList; the
     * constructor rebuilds it from configuration.
     */
    ArrayList<File> recentProjects = new ArrayList<File>();
    final int maxRecentProjects = 5;
    List<ThemisFile> themisFiles = null;
    /**
     * File-backed configuration read by loadConfiguration and written as a whole by
     * saveConfiguration; project-level overrides live in the project, not here.
     */
    private Properties conf = new Properties();
    /**
     * Besides isAdminMode, this flag decides whether setPlanLongside writes the configuration file
     * at once.
     */
    private boolean adminMode = false;
    private boolean debugMode = false;
    private boolean locationEdit = false;
    private boolean uploadDirectoryWarning = false;
    /**
     * Replaced only through setActionProvider, which carries the registered listeners over to the
     * new provider.
     */
    private ActionProvider actionProvider = new ActionProvider();
    private boolean performancetest = false;
    /**
     * Default dialog and color manager use AWT; the setters let callers swap them for other
     * implementations.
     */
    private ThemisDialog dialog = new ThemisDefaultDialog();
    private ColorManager colorManager = new AwtColorManager();
    public static final String VIEW_TREE_MAP = "system.tree.plan";
    public static final String VIEW_TREE_EXPLORER = "system.tree.explorer";
    public static final String VIEW_TREE_TEMPLATES = "system.tree.template";

    /**
     * One project object lives for the lifetime of the application; opening and closing change its
     * state instead of replacing it.
     */
    ThemisProject project;
    ThemisFilter filter;
    private ThemisSettings settings;

    public ThemisApplication() {
        // The project is built first because ThemisSettings takes it in its constructor.
        project = new ThemisProject(this);
        filter = new ThemisFilter(this);
        settings = new ThemisSettings(this, this.project);
        this.settings.initialiseAttributes(this);
        // A failure to read the settings file is only logged, so the application starts with the
        // attributes set up by initialiseAttributes.
        try {
            this.settings.loadFromFile();
        } catch (JDOMException | IOException ex) {
            Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Must run before the recent-project loop and setSysemLanguage, which both read from conf.
        loadConfiguration();

        // load list of recent projects
        for (int i = 0; i < maxRecentProjects; i++) {
            String chk = getConfiguration(CONF_RECENTPROJECT + "." + i);

            // Missing indices are skipped, so if ".1" is absent the entry stored under ".2" ends
            // up at list position 1.
            if (chk != null) {
                recentProjects.add(new File(chk));
            }
        }

        setSysemLanguage();
        // Fired last, so listeners see settings, configuration, recent projects and locale already
        // in place.
        getActionProvider().invokeAction(ThemisAction.THEMIS_INITIALISATION_DONE);
    }

    /**
     * Maps type to a java.util.Calendar field: 2 is WEEK_OF_YEAR (weeks), 3 is MONTH, 4 is YEAR,
     * and any other value falls back to DAY_OF_YEAR (days). Example: type 2 with interval 3 adds
     * 21 days. A negative interval moves the date back. Any null argument gives null.
     */
    public static Date applyPeriodToDate(Date date, Integer type, Integer interval) {
        if (date == null || type == null || interval == null) {
            return null;
        }
        int calItem = Calendar.DAY_OF_YEAR;
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        switch (type) {
            case 2:
                calItem = Calendar.WEEK_OF_YEAR;
                break;
            case 3:
                calItem = Calendar.MONTH;
                break;
            case 4:
                calItem = Calendar.YEAR;
                break;
        }
        // Calendar.add carries overflow into larger fields; a day of month that the target month
        // lacks is clamped to that month's last day.
        cal.add(calItem, interval);
        return cal.getTime();
    }

    /**
     * Passes onApplicationClosing as true, so closeProject() and closeProjectAndWait() both close
     * with that flag set.
     */
    private void closeProject(boolean wait) {
        closeProject(wait, true);
    }

    /**
     * Delegates to the list overload with the attribute's image upload items.
     */
    public static ArrayList<UploadItem> getExportImages(UploadAttribute allImages) {
        return getExportImages(allImages.getImageUploadItems());
    }

    /**
     * Builds a new list holding every item whose upload detail is not 2, leaving the input
     * unchanged; items with details 0, 2, 1 give a list of two. A null list throws a
     * NullPointerException in the loop.
     */
    public static ArrayList<UploadItem> getExportImages(ArrayList<UploadItem> allImages) {
        ArrayList<UploadItem> exportImages = new ArrayList<>();
        for (UploadItem item : allImages) {
            if (2 != item.getUploadDetail()) {
                exportImages.add(item);
            }
        }
        return exportImages;
    }

    /**
     * Returns the instance created during class initialisation; JVM class initialisation
     * guarantees every thread sees the same object.
     */
    public static ThemisApplication getInstance() {
        return app;
    }

    /**
     * Merges the file into conf; a missing file leaves conf as is without a message, and a read
     * error is only logged as a warning.
     */
    private void loadConfiguration() {
        File file = getConfigFile();
        try {
            if (file.isFile()) {
                try (FileReader reader = new FileReader(file)) {
                    conf.load(reader);
                }
            }
        } catch (IOException ex) {
            ThemisLogger.logger.warning("Error while loading application configuration properties from " + file.getAbsolutePath());
        }
    }

    /**
     * Moves file to the front, or only removes it when onlyRemove is set, then rewrites the
     * numbered keys. With [A,B,C,D,E], opening C gives [C,A,B,D,E]; opening a new F gives six
     * entries and E is dropped.
     */
    private void updateRecentProjectList(File file, boolean onlyRemove) {
        recentProjects.remove(file);
        if (!onlyRemove) {
            recentProjects.add(0, file);
        }

        if (recentProjects.size() > maxRecentProjects) {
            recentProjects.remove(recentProjects.size() - 1);
        }

        for (int i = 0; i < recentProjects.size(); i++) {
            // Written with store false so the file is saved once, by saveConfiguration at the end,
            // rather than once per entry.
            setConfiguration(CONF_RECENTPROJECT + "." + i, recentProjects.get(i).getAbsolutePath(), false);
        }
        // Clears keys above the new size; without this a shrunken list would leave old paths that
        // the constructor reloads at the next start.
        for (int i = recentProjects.size(); i < maxRecentProjects; i++) {
            conf.remove(CONF_RECENTPROJECT + "." + i);
        }
        saveConfiguration();
    }

    protected File getConfigFile() {
        return new File(getThemisHomeFolder(), "themis42.properties");
    }

    /**
     * A stored value of -1 (nothing stored or not a number) records the current time and returns
     * true. Otherwise newTime below the stored value returns false and stores nothing; with stored
     * 1000, newTime 900 gives false and 1000 gives true.
     */
    public boolean checkLastSystemStartTime(BigInteger newTime) {
        BigInteger chk = getLastSystemStart();
        if (chk.compareTo(new BigInteger("-1")) == 0) {
            setLastSystemStart();
            return true;
        }

        if (newTime.compareTo(chk) == -1) {
            return false;
        } else {
            // Stores the current clock time from setLastSystemStart, not newTime.
            setLastSystemStart();
            return true;
        }
    }

    /**
     * Goes through closeProject(false), so it closes without waiting and with onApplicationClosing
     * true.
     */
    public void closeProject() {
        closeProject(false);
    }

    public void closeProject(boolean wait, boolean onApplicationClosing) {
        //Einstellung beim schließen des Projektes 
        String savingSettings = getSettings().save();
        if (savingSettings != null) {
            getInstance().getDialog().showErrorDialog(getInstance().getProject().getResourceText("warning.cannot-save-settings") + ": " + savingSettings);
        }
        if (isProjectOpen()) {
            if (wait) {
                // onApplicationClosing has no effect in the waiting branch.
                project.closeAndWait();
            } else {
                project.close(onApplicationClosing);
            }
        }
    }

    public void closeProjectAndWait() {
        closeProject(true);
    }

    public ThemisProject createProject(File projectRoot, Properties moreDB, boolean readOnly) {
        return createProject(projectRoot, moreDB, readOnly, false);
    }

    /**
     * Any open project is closed and waited for first, so open() never runs on an open project.
     * When the license check fails, the method returns the project without opening it.
     */
    public ThemisProject createProject(File projectRoot, Properties moreDB, boolean readOnly, boolean isBackup) {
        if (project.isOpen()) {
            closeProjectAndWait();
        }

        if (ThemisLicense.isLessThanSpecialApplication(app)) {
            return project;
        }
        project.open(projectRoot, null, moreDB, readOnly, isBackup, null);

        //Vorlagen für Sonderanwendung je nach Edition der Lizenz
        if (ThemisLicense.isSpecialApplication(app)) {
            URL template = null;
            switch (license.getProductEdition()) {
                case "Brandschutzbuch":
                    template = getClass().getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_brandschutz-eigenkontrolle.xlsx");
                    break;
                case "VdS-Arbeitssicherheit":
                    template = getClass().getResource("/at/grid/themis/ontology/media/vorlagen/projektvorlage_vds_arbeitssicherheit.xlsx");
                    break;
                case "ZIP-TEST":
                    // This case loads its templates from a ZIP directly and leaves template null,
                    // so the XLS step below is skipped for it.
                    project.getTemplateManger().loadTemplatesFromZIP("/at/grid/themis/ontology/media/vorlagen/test_vorlage.zip");
                    break;
            }

            // getResource returns null when the resource is absent, which also skips the XLS load.
            if (null != template) {
                try {
                    project.getTemplateManger().loadTemplatesFromXls(template.openStream(), null);
                } catch (IOException ex) {
                    Logger.getLogger(ThemisApplication.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        ThemisLogger.logger.info("Project created at " + projectRoot.getAbsolutePath());
        // Puts projectRoot at the front of the recent list and saves the configuration.
        updateRecentProjectList(projectRoot, false);

        return project;
    }

    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    /**
     * Returns {count, repeat} as strings, defaulting to "14" and "1" when neither the project nor
     * the file sets them.
     */
    public String[] getAppointmentInfo() {
        String count = getConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_COUNT, "14");
        String repeat = getConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_REPEAT, "1");
        return new String[]{count, repeat};
    }

    /**
     * count becomes the interval and repeat the period type for applyPeriodToDate. With the
     * defaults, type 1 falls back to days, so the result is now plus 14 days; repeat 2 with count
     * 3 gives now plus 21 days.
     */
    public Date getAppointmentInfoDate() {
        Date now = new Date();

        String[] appointment = getAppointmentInfo();
        // Integer.parseInt throws a NumberFormatException when a stored value is not a number.
        Integer count = Integer.parseInt(appointment[0]);
        Integer type = Integer.parseInt(appointment[1]);

        Date notify = applyPeriodToDate(now, type, count);
        return notify;
    }

    public ColorManager getColorManager() {
        return colorManager;
    }

    public String getConfiguration(String key) {
        return getConfiguration(key, null);
    }

    /**
     * When a project is open its property wins; only a null result falls through to conf, so a
     * project value of any other kind, even empty, is returned as is.
     */
    public String getConfiguration(String key, String defValue) {
        String result = null;

        if (null != project && project.isOpen()) {
            result = project.getProjectProperty(key, null);
        }

        // CONF_ICON_DOSCALE always answers "yes", whatever the project or the file holds.
        if (key.equals(CONF_ICON_DOSCALE)) {
            result = "yes";
        }

        if (null == result) {
            return conf.getProperty(key, defValue);
        } else {
            return result;
        }
    }

    /**
     * The folder getters wrap whatever getConfiguration returns, so an open project's property
     * overrides the path kept in the file.
     */
    public File getCurrentFolder() {
        return new File(getConfiguration(CONF_CURRENTFOLDER, ""));
    }

    public File getDefaultTemplateFile() {
        return new File(getThemisHomeFolder(), "themis_templates.xml");
    }

    public ThemisDialog getDialog() {
        return dialog;
    }

    public File getDocumentImportFolder() {
        return new File(getConfiguration(CONF_DOCUMENT_IMPORT_FOLDER, ""));
    }

    public File getFileFolder() {
        return new File(getConfiguration(CONF_FILEFOLDER, ""));
    }

    public ThemisFilter getFilter() {
        return filter;
    }

    /**
     * Returns null when the server key is set neither in the project nor in the file.
     */
    public String getFloatingLicenseServer() {
        return getConfiguration(CONF_LICENSE_FLOATING_SERVER);
    }

    /**
     * Reads CONF_PICTURE_IMPORT_FOLDER, the same key that getPictureImportFolder reads.
     */
    public File getIconImportFolder() {
        return new File(getConfiguration(CONF_PICTURE_IMPORT_FOLDER, ""));
    }

    public File getIconPoint() {
        return new File(getConfiguration(CONF_ICON_POINT, ""));
    }

    public File getIconPointInactive() {
        return new File(getConfiguration(CONF_ICON_POINTINACTIVE, ""));
    }

    public File getIconPointSel() {
        return new File(getConfiguration(CONF_ICON_POINTSEL, ""));
    }

    public OntologyImageHandler getImageHandler() {
        return imageHandler;
    }

    public BigInteger getLastSystemStart() {
        BigInteger last = null;
        String chk = getConfiguration(CONF_LAST_SYSTEM_START, "-1");
        try {
            last = new BigInteger(chk);
        } catch (Exception ex) {
            last = new BigInteger("-1");
        }

        return last;
    }

    public ThemisLicense getLicense() {
        return license;
    }

    public boolean getLoadTemplateFile() {
        // Only "show" counts as true; the default string "null" and "hide" both give false.
        return "show".equals(getConfiguration(CONF_TEMPLATE_CHK_BOX, "null"));
    }

    public Locale getLocale() {
        // Reflects the JVM default locale, which setSysemLanguage sets during construction.
        return Locale.getDefault();
    }

    public File getOpenProjectFolder() {
        return new File(getConfiguration(CONF_OPENPROJECTTFOLDER, ""));
    }

    public File getPathApplicationTemp() {
        // A relative path, so it resolves against the process working directory.
        return new File("temp");
    }

    public File getPathExportFolder() {
        return new File(getConfiguration(CONF_EXPORT_FOLDER, ""));
    }

    public File getPathExportKubus360() {
        return new File(getConfiguration(CONF_EXPORT_FOLDER_KUBUS360, ""));
    }

    public File getPathTemplateLocationObservation() {
        return new File(getConfiguration(CONF_TEMPLATE_LOCATION_OBSERVATION, ""));
    }

    public File getPathUnpackFolder() {
        return new File(getConfiguration(CONF_UNPACK_FOLDER, ""));
    }

    public File getPathUpdateFolder() {
        return new File(getConfiguration(CONF_UPDATE_SOURCE, ""));
    }

    public File getPictureImportFolder() {
        return new File(getConfiguration(CONF_PICTURE_IMPORT_FOLDER, ""));
    }

    public File getPlanImportFolder() {
        return new File(getConfiguration(CONF_PLAN_UPLOADFOLDER, ""));
    }

    public String getPlanLongside() {
        // An open project answers from its own property with default "5000"; otherwise the
        // configuration chain is used with the same default.
        if (project.isOpen()) {
            return project.getProjectProperty(CONF_PLAN_LONGSIDE, "5000");
        } else {
            return getConfiguration(CONF_PLAN_LONGSIDE, "5000");
        }
    }

    public ThemisProject getProject() {
        return project;
    }

    public ArrayList<File> getRecentProjectList() {
        return recentProjects;
    }

    public ThemisSettings getSettings() {
        return settings;
    }

    public String getSystemLanguage() {
        // Returns "de" regardless of CONF_LANGUAGE and of the locale chosen by setSysemLanguage.
        return "de";
    }

    /**
     *
     * @return File the themis folder in the user's home directory
     */
    public File getThemisHomeFolder() {
        return new File(System.getProperty("user.home", "") + "/.themis");
    }

    /**
     *
     * @return File the themis program folder (Ort an dem das Programm
     * installiert wurde)
     */
    public File getThemisProgramFolder() {
        // The working directory of the process, made absolute.
        return new File(".").getAbsoluteFile();
    }

    public File getThemisProgramTempFolder() {
        return new File(getThemisProgramFolder(), "temp");
    }

    public File getThemisRootFolder() {
        String folder = getConfiguration(CONF_ROOTFOLDER, null);
        // Null when no root folder is configured, so callers must handle the unset case.
        return (folder != null) ? new File(folder) : null;
    }

    public TimeZone getTimeZone() {
        // A closed project uses the configured zone ID, default "CET"; TimeZone.getTimeZone
        // returns GMT for an ID it does not recognise.
        return (project.isOpen()) ? project.getTimeZone() : TimeZone.getTimeZone(getConfiguration(CONF_TIME_ZONE, "CET"));
    }

    public File getUploadFolder() {
        String path = getConfiguration(CONF_UPLOADFOLDER, "");
        // A non-empty configured path is returned as is.
        if (!"".equals(path)) {
            return new File(getConfiguration(CONF_UPLOADFOLDER, ""));
        } else {
            // When no path is configured, builds a camera-roll path under the Windows user profile
            // from the user.name property and stores it, so later calls take the first branch.
            path = "C:\\Users\\" + System.getProperty("user.name") + "\\Pictures\\Camera Roll";
            setUploadFolder(new File(path));
            return new File(path);
        }

    }

    /**
     * Returns only the flag set by setAdminMode; isUserAdministrator does not consult it.
     */
    @Deprecated
    public boolean isAdminMode() {
        return adminMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    @Deprecated
    public boolean isEditTemplateAllowed() {
        return isUserAdministrator();
    }

    public boolean isFloatingLicense() {
        // Type "1" means floating; "0" is set by setStandardLicense, and a non-numeric value
        // throws a NumberFormatException.
        return Integer.parseInt(getConfiguration(CONF_LICENSE_TYPE, "0")) == 1;
    }

    /**
     * True only when a license is present and its client ID is non-empty and either contains a
     * fixed marker or equals a fixed ID; a null license gives false.
     */
    public boolean isGridLicense() {
        ThemisLicense t = getLicense();
        String licensee = t != null ? t.getClientID() : null;
        return (licensee != null
                && !licensee.equals("")
                && (licensee.contains("EXAMPLE-VENDOR")
                || "1097".equals(licensee)));
    }

    public boolean isLocationEdit() {
        return locationEdit;
    }

    public boolean isPerformancetest() {
        return performancetest;
    }

    public boolean isProjectOpen() {
        return (project != null && project.isOpen());
    }

    public boolean isUpdateRunning() {
        return updateRunning;
    }

    /**
     * Checks in order: a license matched by isGridLicense grants access, a non-professional
     * license denies it, then the template-edit permission decides.
     */
    public boolean isUserAdministrator() {
        if (isGridLicense()) {
            return true;
        }
        if (!ThemisLicense.isProfessional(this)) {
            return false;
        }

        String userName = System.getProperty("user.name");
        String permission = app.getSettings().getPermissionEditTemplates();
        if (userName != null) {
            userName = userName.trim();
        }

        // A permission of "*" admits every user.
        if ("*".equals(permission)) {
            return true;
        }
        // Otherwise the permission is a comma-separated list; entries and the OS user name are
        // both trimmed, so " u1 , u2 " admits user "u2".
        String[] tmp = permission.split(",");
        for (String s : tmp) {
            if (s.trim().equals(userName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This shortest overload opens read-only, with no progress handler and no ZIP import.
     */
    public ThemisProject loadProject(File projectRoot, boolean close) {
        return loadProject(projectRoot, close, true, null);
    }

    public ThemisProject loadProject(File projectRoot, boolean close, boolean readonly, ProgressHandler progressHandler) {
        return loadProject(projectRoot, close, readonly, progressHandler, null);
    }

    public ThemisProject loadProject(File projectRoot, boolean close, boolean readonly, ProgressHandler progressHandler, File zipPath) {
        return loadProject(projectRoot, close, readonly, false, progressHandler, zipPath);
    }

    /**
     * Checks run in order: license, project-folder test, Android replacement, then closing any
     * open project, opening, and post-open steps that run only if the open succeeded.
     */
    public ThemisProject loadProject(File projectRoot, boolean close, boolean readonly, boolean isBackup, ProgressHandler progressHandler, File zipPath) {
        if (null == progressHandler) {
            // Without a caller handler, progress is reported through a handler that writes to the
            // project's logger.
            progressHandler = new LoggerProgressHandler(this.project.getLogger(), MessageFormat.format(this.project.getResourceText("ThemisApplication.loadProject.text", getLocale()), projectRoot.getAbsolutePath()));
        }
        progressHandler.progress(MessageFormat.format(this.project.getResourceText("ThemisApplication.closingProject.text", getLocale()), projectRoot.getAbsolutePath()), 1);

        // When the license denies the action, the current project is closed and returned without
        // opening the new one.
        if (ThemisLicense.isActionDeniedWithoutLicense(app)) {
            getProject().getLogger().fine("action denied for creating loading project");
            closeProject();
            return project;
        }
        if (!ThemisProject.isProjectFolder(projectRoot)) {
            getProject().getLogger().fine("folder '" + projectRoot.getAbsolutePath() + "' is not a project folder");
            // With close false, a folder that is not a project leaves the current project
            // untouched and returns it; with close true, the path is dropped from the recent list
            // and null is returned.
            if (!close) {
                dialog.showErrorDialog(MessageFormat.format(this.project.getResourceText("ThemisApplication.notAProjectDirectory.text", getLocale()), projectRoot.getAbsolutePath()));
                return project;
            } else {
                dialog.showErrorDialog(MessageFormat.format(this.project.getResourceText("ThemisApplication.projectDirectory.text", getLocale()), projectRoot.getAbsolutePath()));
                app.updateRecentProjectList(projectRoot, true);
                return null;
            }
        }

        if (ThemisProject.isProjectFolderAndroidReplacement(projectRoot)) {
            // Declining the confirmation aborts and returns the current project; accepting renames
            // the replacement file before opening.
            if (!dialog.showConfirmDialog(project.getResourceText("project.project-in-use-android"))) {
                return project;
            }
            project.renameAndroidReplacementFile(projectRoot);
        }

        if (project.isOpen()) {
            closeProject();
        }
        getProject().getLogger().fine("calling the project.open() method");
        project.open(projectRoot, null, new Properties(), readonly, isBackup, progressHandler);
        if (project.isOpen()) {
            // Special applications skip the import, and only files whose name ends with ".themis"
            // are imported; an exception from the import does not stop the open.
            if (!ThemisLicense.isSpecialApplication(app) && zipPath != null && zipPath.getName().endsWith(".themis")) {
                try {
                    project.importZip(zipPath, true, true, true);
                } catch (Exception ex) {
                }
            }
            ThemisLogger.logger.info("Project opened from " + projectRoot.getAbsolutePath());
            updateRecentProjectList(projectRoot, false);
            project.loadRecentLocTemplates();
            // done() is called only on a successful open; the failure paths above return without
            // it.
            progressHandler.done();
        }
        return project;
    }

    public void repairDatabase(File root) {
        // Expects the page-store database file db/themis.h2.db under root; the backup goes to
        // repair/<timestamp>/ using the project's time zone.
        File dbFolder = new File(root, "db");
        File dbFile = new File(dbFolder, "themis" + ".h2.db");
        File corruptedDb = new File(root, "repair/" + Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone()) + "/themis.h2.db");

        // Closes the project only when it is open on this same root, so the database file is not
        // in use during repair.
        if (getProject().isOpen() && getProject().getProjectFolder().equals(root)) {
            project.close(true, true);
        }
        String error = null;
        boolean success = false;
        Recover reparierer;
        RunScript restore;
        try {
            corruptedDb.getParentFile().mkdirs();
            // The copy is made before anything is deleted and later serves as the rollback source.
            Util.copy(dbFile, corruptedDb);
            reparierer = new Recover();
            restore = new RunScript();

            // H2's Recover tool writes a SQL script, themis.h2.sql, into the database folder from
            // the existing file.
            reparierer.runTool("-dir", dbFolder.getAbsolutePath(), "-db", "themis");
            // The original is deleted and rebuilt only when the backup copy exists, so the data
            // always remains in at least one file.
            if (corruptedDb.isFile()) {
                dbFile.delete();
                // RunScript replays the recovered script into a new database; MV_STORE=FALSE keeps
                // the page-store format that matches the .h2.db file name.
                restore.runTool("-url", "jdbc:h2:" + dbFolder.getAbsolutePath() + "/themis;MV_STORE=FALSE", "-script", dbFolder.getAbsolutePath() + "/themis.h2.sql", "-checkResults");
                // The script is moved next to the backup so the database folder holds only the
                // rebuilt file.
                new File(dbFolder, "themis.h2.sql").renameTo(new File(corruptedDb.getParentFile(), "themis.h2.sql"));
                success = true;
                app.getDialog().showInfoDialog("Datenbank repariert");
                success = true;
            }
        } catch (IOException e) {
            error = e.getMessage();
        } catch (SQLException e) {
            error = e.getMessage();
        } catch (Exception e) {
            error = e.getMessage();
        }

        // On failure any new database file is set aside as themis_fail.h2.db and the backup is
        // renamed back into place as themis.h2.db.
        if (!success) {
            if (dbFile.isFile()) {
                dbFile.renameTo(new File(dbFolder, "themis_fail.h2.db"));
            }
            corruptedDb.renameTo(new File(dbFolder, "themis.h2.db"));
            app.getDialog().showErrorDialog("Fehler beim Reparieren: " + error + "<br>Die alte Datenbank-Version wird wiederhergestellt");
        }
    }

    public void saveConfiguration() {
        // Writes the whole conf, replacing the file; the parent folder is created first, and a
        // write failure is only logged.
        File file = getConfigFile();
        file.getParentFile().mkdirs();
        try {
            try (FileWriter writer = new FileWriter(file)) {
                conf.store(writer, null);
            }
        } catch (IOException ex) {
            ThemisLogger.logger.warning("Error while saving application configuration properties to " + file.getAbsolutePath());
        }
    }

    public void setActionProvider(ActionProvider provider) {
        // Listeners are registered on the new provider before the swap, so none are lost; the old
        // provider keeps its own registrations.
        for (ThemisActionListener listener : actionProvider.getListeners()) {
            provider.register(listener);
        }
        actionProvider = provider;
    }

    //TODO durch isUserAdministrator in den jenigen Funktionen ersetzen 
    // wo diese Berechtigung notwendig ist!
    @Deprecated
    public void setAdminMode(boolean adminMode) {
        this.adminMode = adminMode;
    }

    /**
     * Each value is saved separately, so the file is written twice.
     */
    public void setAppointmentInfo(String count, String repeat) {
        setConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_COUNT, count, true);
        setConfiguration(CONF_SHOW_NOTIFICATION_APPOINTMENT_REPEAT, repeat, true);
    }

    public void setColorManager(ColorManager colorManager) {
        this.colorManager = colorManager;
    }

    /**
     * With store false the change stays in memory until some later saveConfiguration call;
     * Properties rejects a null value with a NullPointerException.
     */
    public void setConfiguration(String key, String value, boolean store) {
        conf.setProperty(key, value);
        if (store) {
            saveConfiguration();
        }
    }

    /**
     * Merges keys into conf without removing keys missing from the argument, then saves once.
     */
    public void setConfiguration(Properties conf) {
        for (String key : conf.stringPropertyNames()) {
            this.conf.setProperty(key, conf.getProperty(key));
        }
        saveConfiguration();
    }

    public void setCurrentFolder(File file) {
        setConfiguration(CONF_CURRENTFOLDER, file.getAbsolutePath(), true);
    }

    /**
     * Sets FINE in debug mode or INFO otherwise on the project logger and on each of its handlers.
     */
    public void setDebug(boolean debugMode) {
        this.debugMode = debugMode;
        project.getLogger().setLevel(debugMode ? Level.FINE : Level.INFO);
        for (Handler handler : project.getLogger().getHandlers()) {
            handler.setLevel(debugMode ? Level.FINE : Level.INFO);
        }
        if (project.isOpen()) {
            try {
                if (debugMode) {
                    // With an open project, debug mode starts a timestamped SQL trace file in the
                    // project's db folder; leaving debug mode closes it.
                    File traceFile = new File(new File(project.getProjectFolder(), "db"), "trace_" + Util.formatDate(new Date(), Util.DATETIME_FILE, getTimeZone()) + ".sql");
                    getProject().getDatastorage().setTraceFile(traceFile, getProject().getFileAccess());
                } else {
                    getProject().getDatastorage().closeTraceFile();
                }
            } catch (IOException ex) {
                getProject().getLogger().severe("Cannot create database trace file");
            }
        }
        // Logs "Debug mode activated" or "Debug mode deactivated".
        project.getLogger().info("Debug mode " + (debugMode ? "" : "de") + "activated");
    }

    public void setDocumentImportFolder(File file) {
        setConfiguration(CONF_DOCUMENT_IMPORT_FOLDER, file.getAbsolutePath(), true);
    }

    public void setFileFolder(File file) {
        setConfiguration(CONF_FILEFOLDER, file.getAbsolutePath(), true);
    }

    public void setFloatingLicense(String floatingLicenseServer) {
        // The server is stored without saving; the next call saves, and since the whole conf is
        // written, both values reach the file.
        setConfiguration(CONF_LICENSE_FLOATING_SERVER, floatingLicenseServer, false);
        setConfiguration(CONF_LICENSE_TYPE, "1", true);
    }

    public void setIconImportFolder(File file) {
        setConfiguration(CONF_ICON_IMPORT_FOLDER, file.getAbsolutePath(), true);
    }

    public void setIconPoint(File file) {
        setConfiguration(CONF_ICON_POINT, file.getAbsolutePath(), true);

    }

    public void setIconPointInactive(File file) {
        setConfiguration(CONF_ICON_POINTINACTIVE, file.getAbsolutePath(), true);
    }

    public void setIconPointSel(File file) {
        setConfiguration(CONF_ICON_POINTSEL, file.getAbsolutePath(), true);

    }

    public void setImageHandler(OntologyImageHandler imgHandler) {
        this.imageHandler = imgHandler;
    }

    public void setLastSystemStart() {
        // Stores the current clock in milliseconds, which checkLastSystemStartTime later compares
        // with.
        setConfiguration(CONF_LAST_SYSTEM_START, "" + System.currentTimeMillis(), true);
    }

    public void setLoadTemplateFile(boolean loadTemplateFile) {
        // Stores "show" or "hide", the two values getLoadTemplateFile distinguishes.
        setConfiguration(CONF_TEMPLATE_CHK_BOX, loadTemplateFile ? "show" : "hide", true);
    }

    public void setLocationEdit(boolean locationEdit) {
        this.locationEdit = locationEdit;
    }

    public void setOpenProjectFolder(File file) {
        setConfiguration(CONF_OPENPROJECTTFOLDER, file.getAbsolutePath(), true);
    }

    public void setPathExportFolder(File file) {
        setConfiguration(CONF_EXPORT_FOLDER, file.getAbsolutePath(), true);
    }

    public void setPathExportKubus360(File file) {
        setConfiguration(CONF_EXPORT_FOLDER_KUBUS360, file.getAbsolutePath(), true);
    }

    public void setPathTemplateLocationObservation(File file) {
        setConfiguration(CONF_TEMPLATE_LOCATION_OBSERVATION, file.getAbsolutePath(), true);
    }

    public void setPathUnpackFolder(File file) {
        setConfiguration(CONF_UNPACK_FOLDER, file.getAbsolutePath(), true);
    }

    public void setPathUpdateFolder(File file) {
        setConfiguration(CONF_UPDATE_SOURCE, file.getAbsolutePath(), true);
    }

    public void setPerformancetest(boolean performancetest) {
        this.performancetest = performancetest;
    }

    public void setPictureImportFolder(File file) {
        setConfiguration(CONF_PICTURE_IMPORT_FOLDER, file.getAbsolutePath(), true);
    }

    public void setPlanImportFolder(File file) {
        setConfiguration(CONF_PLAN_UPLOADFOLDER, file.getAbsolutePath(), true);
    }

    public void setPlanLongside(String longside) {
        if (project.isOpen()) {
            // An open project receives the value as its own property, which getPlanLongside reads
            // first.
            project.setProjectProperty(CONF_PLAN_LONGSIDE, longside);
        }
        // conf is always updated, but the file is written right away only when adminMode is true;
        // otherwise the value waits for the next save.
        setConfiguration(CONF_PLAN_LONGSIDE, longside, adminMode);
    }

    public void setStandardLicense() {
        // Type "0" makes isFloatingLicense false.
        setConfiguration(CONF_LICENSE_TYPE, "0", true);
    }

    public void setSysemLanguage() {
        // Unset defaults to "Deutsch", giving de_DE; "English" gives en_GB; any other value leaves
        // the JVM default locale unchanged.
        String language = getConfiguration(CONF_LANGUAGE, "Deutsch");
        Locale locale = null;
        if ("Deutsch".equals(language)) {
            locale = new Locale("de", "DE");
        } else if ("English".equals(language)) {
            locale = new Locale("en", "GB");
        } else {
            return;
        }
        Locale.setDefault(locale);
    }

    public void setThemisDialog(ThemisDialog dialog) {
        this.dialog = dialog;
    }

    public void setThemisLicense(ThemisLicense licence) {
        this.license = licence;
    }

    public void setThemisRootFolder(File file) {
        setConfiguration(CONF_ROOTFOLDER, file.getAbsolutePath(), true);
    }

    public void setTimeZone(String timeZoneName) {
        setConfiguration(CONF_TIME_ZONE, timeZoneName, true);
    }

    public void setUpdateRunning(boolean updateRunning) {
        this.updateRunning = updateRunning;
        // Logs through the project's logger, so the project must exist.
        getProject().getLogger().info("Update process set to '" + ((updateRunning) ? "TRUE" : "FALSE") + "'");
    }

    public void setUploadDirectoryWarningShown(boolean uploadDirectoryWarning) {
        this.uploadDirectoryWarning = uploadDirectoryWarning;
    }

    public void setUploadFolder(File file) {
        setConfiguration(CONF_UPLOADFOLDER, file.getAbsolutePath(), true);
    }

    @Deprecated
    public boolean showAttribute(String attribute) {
        // Attributes in this list are hidden unless explicitly shown; every other attribute is
        // shown unless explicitly hidden.
        String[] except = {
            "title",
            "control",
            "measure",
            "quantity",
            "locDimension",
            "freetext1",
            "freetext2",
            "freetext3",
            "langtext1",
            "langtext2",
            "risk",
            "topic"
        };

        for (String s : except) {
            if (s.equals(attribute)) {
                // Only the exact value "show" counts: an unset "risk" gives false, an unset
                // "editor" gives true, and "editor" set to "hide" gives false.
                return "show".equals(getConfiguration(CONF_ATTRIBUTE_VISIBILITY + "." + attribute, "hide"));
            }
        }
        return "show".equals(getConfiguration(CONF_ATTRIBUTE_VISIBILITY + "." + attribute, "show"));
    }

    public boolean uploadDirectoryWarningShown() {
        return uploadDirectoryWarning;
    }

}
