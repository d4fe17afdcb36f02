package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsGroup;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A Themis project/database.
 *
 * The project class holds the current project element, user, event and
 * selections, and creates elements and ZIP exports for the project.
 */
public final class ThemisProject extends CmsApplication {
    ThemisApplication themis = ThemisApplication.getInstance();
    // location IDs
    private long copiedLocationId;
    private long editLocGeometryId;
    private long mapRefToLocId;
    private CmsLocation mapRefToLoc;

    // whether the database was copied
    boolean databaseCopied = false;
    // the current project element
    private CmsProject project = null;
    // the current plan ID
    private long currentPlanId = -1L;
    // the current active user
    private CmsUser currentUser = null;
    // the current event
    private CmsEvent currentEvent;
    // names of the ZIP entries written
    private ArrayList<String> zipEntries;
    private ArrayList<String> zipErrors;
    // IDs of selected locations
    private ArrayList<Long> selectedLocationIds = new ArrayList<Long>();
    // IDs of selected observations
    private ArrayList<Long> selectedObservationIds = new ArrayList<Long>();

    // years for which we have statistics available
    private ArrayList<Integer> yearsForStatistics;

    // the project folder
    private File projectFolder;

    ArrayList<Long> elementIds = new ArrayList<Long>();

    /**
     * Selecting a location discards the observation selection. The same ID can be added twice.
     */
    public void addSelectedLocationId(long id) {
        selectedLocationIds.add(id);
        clearSelectedObservationIds();
    }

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
            themis.getDialog().showErrorDialog("error.zip.read");
            getLogger().severe("Error reading ZIP: " + ex.getMessage());
        }

        // All values are strings: "true"/"false" for the flags and decimal counts such as "3".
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
        // If user.name is null or empty, "admin" is written as the user.
        logData.setProperty("user", ((userName != null && !userName.isEmpty()) ? userName : "admin"));
        logData.setProperty("access.start",
                Util.formatDate(Calendar.getInstance().getTime(), Util.DATETIME_READ,
                getTimeZone()));
        // Host name and source folder are written only for a copied database.
        if (databaseCopied) {
            logData.setProperty("computer", themis.getLicense().getHostname());
            logData.setProperty("source", projectFolder.getAbsolutePath());
        }
        logData.store(fos, null);
        Util.closeStream(fos);
    }

    @Override
    protected Properties loadProperties() {
        Properties props = new Properties();

        // project settings
        props.setProperty("db.user", "themis");
        props.setProperty("db.password", "<DB_PASSWORD>");
        if (getProjectFolder() != null) {
            // Backslashes become forward slashes for the H2 URL, e.g. C:\data\p gives
            // jdbc:h2:C:/data/p/db/themis. Without a project folder, no db.uri is set.
            props.setProperty("db.uri", "jdbc:h2:" + getProjectFolder().getAbsolutePath()
                    .replaceAll("\\\\", "/") + "/db/themis");
        }
        props.setProperty("db.storageclass", "at.grid.cms.storage.H2Datastorage");
        props.setProperty("conf.elementtypes", "/at/grid/themis/ontology/elementtypes.xml");
        props.setProperty("conf.projectcode", "themis");
        props.setProperty("conf.applicationversion", Integer.toString(52));
        props.setProperty("conf.primarylang", "de");
        props.setProperty("conf.multilingual", "false");
        props.setProperty("conf.workflow", "false");
        props.setProperty("conf.showmeta", "false");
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
     * An event counts as present only when its ID is positive. If the user cancels, nothing is
     * created and false is returned.
     */
    public boolean checkAndCreateEvent() {
        if (getCurrentEventId() > 0) {
            // we have current event
            return true;
        } else {
            if (!themis.getDialog().showOptionDialog(
                    themis.getProject().getResourceText(
                    "app.core.text.noevent.create", themis.getLocale()),
                    "",
                    new Object[]{
                        themis.getProject().getResourceText(
                        "event.buttoncreatenew", themis.getLocale()),
                        themis.getProject().getResourceText(
                        "core.text.cancel", themis.getLocale())
                    })) {
                return false;
            } else {
                // The automatic event is stamped with the current date and time and saved before
                // EVENT_SAVED is fired, so the action carries a real ID. Only then does it become
                // the current event.
                CmsEvent event = (CmsEvent) createElement("event");
                event.setAttributeValue("title", themis.getProject().getResourceText(
                        "app.core.text.event.auto", themis.getLocale()));
                event.getDateAttribute("date").setDate(new Date());
                event.setAttributeValue("time", Util.formatDate(
                        new Date(), "HH:mm:ss", themis.getTimeZone()));
                event.save();
                themis.getActionProvider().invokeAction(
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
     * Unlike checkAndCreateEvent, this tests the currentEvent field rather than the event ID.
     */
    public boolean checkForCurrentEvent(boolean warn) {
        if (currentEvent == null) {
            if (warn) {
                themis.getDialog().showWarningDialog(themis.getProject().getResourceText(
                        "app.core.text.noevent", themis.getLocale()));
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * -1 marks that no ID is set; the cached location is dropped with it.
     */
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
     * Does nothing unless a project is open. Statistics are taken before any field is reset. The
     * folder is kept in destination because projectFolder is nulled below and the lock file path
     * is built from it.
     */
    public void close(final boolean invokeAction, final boolean wait) {
        if (isOpen()) {
            themis.getFilter().clearAll(false);
            File destination = getProjectFolder();
            getProjectStatistics(false, true);

            // unset values
            currentUser = null;
            projectFolder = null;
            currentEvent = null;
            currentPlanId = -1L;
            project = null;
            yearsForStatistics.clear();
            // The close is logged before the datastorage is closed, since the action element is
            // saved through it.
            createActionLog("project_close", 0, "");
            // A failure to close the storage is only logged, so the rest of the teardown and the
            // PROJECT_CLOSED action still run.
            try {
                getDatastorage().close();
            } catch (Exception e) {
                ThemisLogger.logger.log(Level.SEVERE, "Cannot close project: " + e.getLocalizedMessage(), e);
            }
            getDatastorage().closeTraceFile();
            // reset license level of project
            themis.getLicense().clearProjectLicenseLevel(invokeAction);
            clearSelectedLocationIds();
            clearSelectedObservationIds();
            // The lock file is expected at <project folder>/db/themis.lock.
            tryDeleteThemisLog(new File(destination.getAbsolutePath() + "/db/themis.lock"));
            // With wait set, the closed action is marked to wait for execution; otherwise it is
            // only invoked.
            if (invokeAction) {
                if (wait) {
                    themis.getActionProvider().invokeAction(
                            ThemisAction.PROJECT_CLOSED.from(
                                    this, "project closed").setWaitForExecution());
                } else {
                    themis.getActionProvider().invokeAction(
                            ThemisAction.PROJECT_CLOSED.from(this, "project closed"));
                }
            }
            themis.getActionProvider().setActive(true);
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
        // A closed project counts as zero elements.
        if (!isOpen()) {
            return 0;
        }
        // "WHERE true" lets each optional filter be appended with AND. A null type counts all
        // types, and a null date counts from the start. The date filter is strictly after the
        // given time.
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
        // Nothing is logged while no project is open.
        if (isOpen()) {
            CmsElement element = createElement("action");
            element.setAttributeValue("username", getUser().getUsername());
            element.setAttributeValue("action", action);
            element.setAttributeValue("actiontext", actionText);
            element.getLongAttribute("elementid").setValue(elementId);
            element.setAttributeValue("hardwareid", themis.getLicense().getHardwareIdentifier());
            element.setAttributeValue("product", themis.getLicense().getProductEdition());
            element.save();
        }
    }

    public CmsElement createElement(String code) {
        return createElement(code, getUser());
    }

    /**
     * nr is the next progress number. It is advanced once per element before that element is
     * written, and the updated value is returned so several export steps can continue one count.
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
     * Writes a single keytables.xml with one child element per keytable name.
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
        // A positive template ID applies that template. It also stores it as the last used
        // template and puts it in the recent templates list. With zero or less, a plain location
        // is returned.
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
        // The number is taken from the location's next free observation number. The location's MD5
        // is then updated, but neither element is saved here.
        CmsObservation o1 = (CmsObservation) createElement("observation");
        o1.setLocation(location);
        o1.setNumber(location.getNextObservationNumber());
        location.updateMD5();
        return o1;
    }

    /**
     *
     * @param buildingId long
     * @return CmsPlan
     */
    public CmsPlan createPlan(long buildingId) {
        // Below the special application edition no plan can be created. Below professional, the
        // limit is 15 plans. Null is returned when the limit is reached, so callers must check for
        // it.
        if (ThemisLicense.isLessThanSpecialApplication(themis)
                || (ThemisLicense.isLessThanProfessional(themis) && getPlans().size() >= 15)) {
            return null;
        }

        CmsPlan plan = (CmsPlan) createElement("plan");
        if (buildingId > 0) {
            plan.getRelationAttribute("building").add(buildingId);
        }

        return plan;
    }

    /**
     * All plans are written first, each with attachments, and then the first building each plan
     * relates to. A building shared by several plans yields the same entry names, so only its
     * first copy is written.
     */
    public int createPlanZipEntry(ZipOutputStream dest, ProgressHandler handler, int nr) {
        ArrayList<Long> buildingIds = new ArrayList<Long>();

        // The counter advances once per plan and not per building.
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
        // The project image and logo are stored under their bare file names. If the logo has the
        // same name as the image, it is skipped.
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

    public void createSettingsZipEntry(ZipOutputStream dest) {
        createZipEntry("settings.properties", getProjectPropertiesAsString(), dest);
        createZipEntry("settings.xml", themis.getSettings().getXmlAsString(), dest);
    }

    /**
     * @param username String
     * @return CmsUser
     */
    public CmsUser createUser(String username) {
        // A negative ID from the datastorage means the user does not exist yet. The group and user
        // are then created with the admin user, and the "themis" group only if it is missing too.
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
        // Both new and existing users are returned marked as authenticated.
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
        // A null element is ignored, so loads that return null do not abort an export.
        if (element == null) {
            return;
        }
        boolean doForceSetFiles = false;
        // For an observation export, the "files" attribute is made non-virtual only long enough
        // for toXML to include it. Uploads the attribute does not yet hold are added by ID, and
        // the flag is reset to virtual after the XML entry is written.
        if ("observation".equals(element.getElementcode()) && exportObservationFiles) {
            element.getAttribute("files").setVirtual(false);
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
        // Element entries are named code_id_element.xml, e.g. "observation_42_element.xml".
        // analyseZip counts these by their "observation_" and "location_" prefixes.
        createZipEntry(element.getElementcode() + "_" + element.getId()
                + "_element.xml", xmlString, dest);
        if (doForceSetFiles) {
            // mark the files attribute as virtual again
            element.getAttribute("files").setVirtual(true);
        }
        if (includeAttachments) {
            for (UploadAttribute attribute : element.getUploadAttributes()) {
                if (!attribute.isVirtual()) {
                    for (UploadItem item : attribute.getUploadItems()) {
                        // A missing attachment is recorded as a readable error here. The
                        // file-based createZipEntry then logs it and writes nothing.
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
        // duplicate entry. zipEntries and zipErrors are not set up in this class, so they must be
        // non-null before any ZIP method runs.
        if (zipEntries.contains(zipEntryName)) {
            return;
        }
        if (!sourceFile.isFile()) {
            getLogger().severe("Cannot create ZIP entry for file '"
                    + sourceFile.getAbsolutePath() + "', file not found");
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(sourceFile);
            // The name is recorded before putNextEntry, so an entry that fails while writing still
            // blocks a later attempt under the same name.
            zipEntries.add(zipEntryName);
            ZipEntry entry = new ZipEntry(zipEntryName);
            dest.putNextEntry(entry);
            int c;
            byte[] arr = new byte[1024];
            // Copies in 1 KB blocks until read returns -1. A zero-length read just writes nothing.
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
            // The input stream is closed on every path, including after a failed write.
            Util.closeStream(fis);
        }
    }
}
