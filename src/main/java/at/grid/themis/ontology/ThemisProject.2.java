package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Project-level application that, among other things, upgrades the project database through its
 * numbered schema versions when the project is opened.
 */
public final class ThemisProject extends CmsApplication {

    /**
     * Declare parent application field.
     */
    ThemisApplication application = ThemisApplication.getInstance();

    /**
     * Declare project instance.
     */
    private CmsProject project = null;


    ArrayList<Long> elementIds = new ArrayList<>();

    /**
     * Declare folder of project.
     */
    private File projectFolder;

    /**
     * Upgrades the project database step by step through its numbered schema versions.
     */
    @Override
    protected void reportProgress(
            final ProgressHandler progresshandler,
            final int progressstate) {

        // The stored schema number is the last upgrade already applied. Each pass of the loop
        // first raises it by one and then runs that version's case. A database at 50 therefore
        // runs 51 and 52 and then reaches 53.
        int _dbVersion =
                getDatastorage().getDatabaseApplicationVersion(getProjectCode());
        boolean updatedb = true;

        ArrayList<Integer> versions = new ArrayList<>();

        // This runs on every call, whatever the schema version, before the version loop starts.
        // Each selected upload row gets the title of its owning element, which is loaded with the
        // current user.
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

        int steps = 0;
        // The loop has no upper bound of its own. It ends only when the version number reaches the
        // default branch, which is the first number without a case, currently 53. A new upgrade
        // step therefore needs a new case with the next number.
        while (updatedb) {
            _dbVersion++;
            steps++;

            // Progress is reported only for real step numbers. This keeps the terminating pass
            // past 52 from posting a message.
            if (_dbVersion <= 52 && progresshandler != null) {
                progresshandler.progress(
                        getResourceText("ThemisProject.open.updating-db") + " " + steps + "/" + (53 - _dbVersion),
                        progressstate
                );
            }

            versions.add(_dbVersion);

            // The case labels are not in numeric order. Order of execution comes only from the
            // rising version number, with exactly one case per pass, so moving a case block has no
            // effect.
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
                                // Histories are sorted ascending by eventdate. When either history
                                // lacks an eventdate, the comparator reports them as equal.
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
                                    // Each upload goes to the history with the latest eventdate
                                    // that is not after the upload date. For example, an upload on
                                    // day 10 with histories on days 3 and 8 gives diff 7 and then
                                    // diff 2, so day 8 wins. If the upload predates every history,
                                    // all diffs are negative and the first, earliest history is
                                    // kept.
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
                                // Every history is saved, including those that received no upload.
                                // The observation itself is not saved in this step.
                                for (CmsElement history : histories) {
                                    history.save();
                                }
                            }
                        }
                    }
                    break;

                // The done flag is derived only from whether donedate is set, for both
                // observations and histories.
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

                case 5:
                    CmsSqlSearch search = new CmsBasicSearch(this, getAdminUser(), "event");
                    search.addSelectAttribute(getDefaultElement("event").getAttribute("date"));
                    List<DataRecord> events = search.search().getResult();
                    // The event's date is copied onto every history related to that event through
                    // historyevent. Events with an empty eventdate leave their histories
                    // unchanged.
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

                    // This finds histories that link to both an observation and an event. A set
                    // key is built as observation id, a dot, then event id, for example "12.40".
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
                        // Only the first history per observation and event pair is kept, in the
                        // order the query returns the rows. Every later history with the same pair
                        // is removed.
                        if (sets.contains(areference)) {
                            CmsElement.remove(this, history2Event.getLong("historyid"), getAdminUser());
                        } else {
                            sets.add(areference);
                        }
                    }
                    break;

                case 4:
                    List<DataRecord> plans = new CmsBasicSearch(this, getAdminUser(), "plan")
                            .search()
                            .getResult();
                    for (DataRecord record : plans) {
                        CmsElement element = loadElement(record.getLong("meta_id"), getAdminUser());
                        // Plans that lack a sort value get their own id, so each gets a distinct
                        // value. Plans that already have a value keep it.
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

                // Empty cases must stay in the switch. If a number between two real steps were
                // missing, that number would fall into the default branch and end the upgrade
                // before the later steps.
                case 1:
                case 2:
                    break;

                case 9:
                    CmsSqlSearch companySearch = new CmsBasicSearch(this, getUser(), "company");
                    companySearch.addSelectMeta();
                    List<DataRecord> companies = companySearch.search().getResult();
                    // The topic key table is cleared and rebuilt only when companies exist. Each
                    // company's meta_id becomes its term id, so idtopic can take the related
                    // company id directly.
                    if (!companies.isEmpty()) {
                        Keytable topickt = getKeytable("topic");
                        topickt.clear();
                        for (DataRecord company : companies) {
                            topickt.addTerm(company.getLong("meta_id"), company.getString("meta_lang"), company.getString("meta_title"));
                        }
                        topickt.save();
                        // An observation with no observationcompany relation gets a null idtopic,
                        // because the subquery returns no row.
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

                case 10:
                    Keytable priokt = getKeytable("priority");
                    // A German name is added only where the key table has none, so existing names
                    // are kept.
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

                case 14:
                    List<Long> observations14 = new CmsBasicSearch(this, getAdminUser(), "observation")
                            .search()
                            .getResultIds();
                    for (long id : observations14) {
                        CmsObservation observation = (CmsObservation) loadElement(id, getAdminUser());
                        ArrayList<UploadItem> observationUploads = observation.getUploads(false);
                        List<CmsElement> histories = observation.getHistories();

                        ArrayList<Long> errors = new ArrayList<>();
                        // Each history upload consumes its match from the observation's list. An
                        // upload that has no match, or whose match an earlier history already
                        // consumed, is deleted from that history.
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
                        // Uploads still left in the list belong to no history. Such an observation
                        // gets a warning dialog, but it is still saved.
                        if (!observationUploads.isEmpty()) {
                            application.getDialog().showWarningDialog("unreferenced upload in osbervation " + observation.getTitle());
                        }
                        observation.save();
                    }
                    break;

                case 15:
                    CmsSqlSearch sqlSearch = new CmsBasicSearch(this, getAdminUser(), "location");
                    sqlSearch.setSort("meta_id");
                    List<Long> locations = sqlSearch.search().getResultIds();
                    // Locations are numbered 1, 2, 3 in ascending meta_id order. Each one is
                    // resaved after its number column is written.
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
                                // An observation's number is its position in its location's
                                // observations relation plus one. For example, the third entry
                                // gets 3. If it is not in that list, it gets the list size plus
                                // one.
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

                    // Only the four project keys are taken from the file here, and only those not
                    // yet set, with a missing key stored as an empty string. The remove call
                    // affects only this in-memory copy.
                    if (props.isFile()) {
                        try {
                            themisProperties.load(new FileReader(props));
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

                    // A project element is created from the project properties that are now set,
                    // so it must come after the properties are copied.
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

                    // This reads the same file again and copies every key it contains. Values set
                    // above are overwritten.
                    try {
                        Properties projectProperties = new Properties();
                        File configFile = new File(projectFolder, "conf/themis.properties");
                        if (configFile.exists()) {
                            projectProperties.load(new FileReader(configFile));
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
                        // getUploads is called before the observation and each of its histories
                        // are resaved.
                        observation.getUploads(false);
                        observation.save();
                        List<CmsElement> histories = observation.getHistories();
                        for (CmsElement history : histories) {
                            history.save();
                        }
                    }
                    break;

                case 17:
                    // Ownership, creator and translator of all elements are set to the user
                    // running the upgrade and that user's main group. Step 19 repeats the same
                    // four updates.
                    CmsUser user = getUser();
                    long groupId = user.getMainGroupId();
                    getDatastorage().executeUpdate("UPDATE tdtaElement SET metaowner = " + groupId, true);
                    getDatastorage().executeUpdate("UPDATE tdtaElementlng SET metatranslator = " + user.getId(), true);
                    getDatastorage().executeUpdate("UPDATE tdtaElement SET metacreator = " + user.getId(), true);
                    getDatastorage().executeUpdate("UPDATE tdtaElement SET idwriteaccess = 3", true);

                    // Step 15 already resaves every observation. When 15 ran in this same pass,
                    // the resave is skipped here.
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

                case 20:
                    String fieldType = getDatastorage().getFieldType(13, 0);
                    // The existence checks let these schema steps run again on a database that
                    // already has the table or column.
                    if (!getDatastorage().hasTable("tdtaDrawing")) {
                        getDatastorage().executeUpdate(
                                "CREATE TABLE tdtaDrawing (idfileupload BIGINT, idgeometry BIGINT, geometry " + fieldType + ", PRIMARY KEY (idfileupload,idgeometry));",
                                true
                        );
                    }
                    break;

                case 21:
                    // The editor column is filled from the username of each element's translator,
                    // and that column is then hidden in the observation table.
                    getDatastorage().executeUpdate("UPDATE tdtaEleObservation AS o SET editor = " +
                            "(SELECT u.username FROM tdtaUser AS u INNER JOIN tdtaElementLng AS el ON (el.metatranslator=u.idelement) WHERE o.idelement=el.idelement) ", true);
                    setProjectProperty("observationtable.column.editor", "hide");
                    break;

                case 22:
                    getDatastorage().executeUpdate("ALTER USER themis SET PASSWORD 'DB_PASSWORD_PLACEHOLDER'", true);
                    break;

                case 23:
                    String geometryType = getDatastorage().getFieldType(7, 0);
                    if (!getDatastorage().hasTableField("tdtaDrawing", "geometrytype")) {
                        getDatastorage().executeUpdate("ALTER TABLE tdtaDrawing ADD geometrytype " + geometryType, true);
                    }
                    break;

                case 24:
                    List<DataRecord> locationTemplateIcons = getDatastorage().executeQuery(
                            "SELECT elementfrom,elementto FROM tdtarelation WHERE relationcode='locationtemplategroup'", true
                    ).getResult();
                    // The locationtemplategroup relation is copied into the idgroup column of each
                    // location template.
                    for (DataRecord locationTemplateIcon : locationTemplateIcons) {
                        getDatastorage().executeUpdate(
                                "UPDATE tdtaEleLocationtemplate SET idgroup = " + locationTemplateIcon.getLong("elementto") + " WHERE idelement = " + locationTemplateIcon.getLong("elementfrom"),
                                true
                        );
                    }
                    break;

                case 25:
                    List<Long> planIds = new CmsBasicSearch(this, getUser(), "plan")
                            .search()
                            .getResultIds();
                    for (long planId : planIds) {
                        CmsPlan plan = (CmsPlan) loadElement(planId, getUser());
                        // The plan's longside value and only its first image upload move to its
                        // current plan file. The plan file is then linked and set as current, and
                        // the plan's own image list is emptied.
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

                case 28:
                    Keytable uploaddetailkt = getKeytable("uploaddetail");
                    // Terms are added only when their id is missing for the current language, so
                    // running this again adds nothing.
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
                    // Every constraint on tdtadrawing whose column list is exactly idfileupload is
                    // dropped, one statement per name.
                    for (DataRecord drawingConstraint : drawingConstraints) {
                        String constraintName = drawingConstraint.getString("c");
                        getDatastorage().executeUpdate(
                                "alter table tdtadrawing "
                                        + "drop constraint " + constraintName,
                                true
                        );
                    }
                    break;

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
                    // A history's code and quantity are filled from its observation only where the
                    // history value is null. Existing values are kept.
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

                case 37:
                    // update all varchar fields to dynamic varchar length
                    List<String> varcharList = new ArrayList<String>();

                    for (String elementType : getElementtypes()) {
                        CmsElement element = getDefaultElement(elementType);
                        for (CmsAttribute attr : element.getAttributes()) {
                            if (attr.isOfType(13)) {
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

                        // Each varchar conversion must run in this order: add a temporary column
                        // named with the suffix vc, copy, drop, then rename. Dropping before the
                        // copy would lose the data. The same steps run for every entry, so a table
                        // field whose name plus vc already exists cannot be converted this way.
                        getDatastorage().executeUpdate("ALTER TABLE " + table + " ADD " + field + "vc varchar", true);
                        getDatastorage().executeUpdate("UPDATE " + table + " SET " + field + "vc = " + field, true);
                        getDatastorage().executeUpdate("ALTER TABLE " + table + " DROP " + field, true);
                        getDatastorage().executeUpdate("ALTER TABLE " + table + " ALTER COLUMN " + field + "vc rename to " + field, true);
                        getLogger().info("updated table field " + table + "." + field + " to VARCHAR ...");
                    }
                    break;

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
                        // The values go in positionally as datetime, key, intval, stringval, so
                        // they must match the column order of config. intval is written unquoted,
                        // as the literal null when it is empty.
                        rowcount += getDatastorage().executeUpdate(
                                "insert into config2 values ("
                                        + Util.toSqlString(latestRow.getString("datetime")) + ","
                                        + Util.toSqlString(latestRow.getString("key")) + ","
                                        + intval + ","
                                        + Util.toSqlString(latestRow.getString("stringval"))
                                        + ")",
                                true
                        );
                        // rowcount is cumulative, so this can only be true if the very first
                        // insert affected no row. In that case the method returns before config is
                        // dropped and before any version is stored, so on the next call the
                        // upgrade starts again from the stored version.
                        if (rowcount == 0) {
                            return;
                        }
                    }

                    // config is replaced only after all keys have been copied. Dropping it earlier
                    // would lose the rows that config2 is still reading from.
                    getDatastorage().executeUpdate("drop table config", true);
                    getDatastorage().executeUpdate("alter table config2 rename to config", true);
                    getDatastorage().executeUpdate("create index config_key on config(key)", true);
                    break;

                case 39:
                    // The group id is stored with a trailing dot, for example group 17 becomes
                    // "17.". A location with no locationgroup relation gets null.
                    getDatastorage().executeUpdate(
                            "UPDATE tdtaEleLocation AS l SET (groupfullid) = (SELECT r.elementto || '.' FROM tdtaRelation AS r WHERE (l.idelement=r.elementfrom AND r.relationcode='locationgroup'))",
                            true
                    );
                    break;

                case 40:
                    getProjectStatistics(true, true);
                    break;

                case 41:
                    getDatastorage().executeUpdate("MERGE INTO tdtaelementlng(idelement,title) KEY (idelement) SELECT idelement,title FROM tdtaeleobservation", true);
                    getDatastorage().executeUpdate("MERGE INTO tdtaelementlng(idelement,title) KEY (idelement) SELECT idelement,titel FROM tdtaelelocation", true);
                    break;

                case 42:
                    // Observation templates, location templates and location groups flagged as
                    // deleted are collected and then moved to trash.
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
                    // Each location group's full id is its own id plus a dot, for example "5.".
                    // Its full name is its title.
                    getDatastorage().executeUpdate("UPDATE tdtaEleLocationgroup SET groupfullid = idelement || '.', groupfullname = titel", true);
                    break;
                case 44:
                    getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET done = 'false' WHERE idType IN (2,3) ", true);
                    break;
                case 45:
                    // Null or negative type ids are normalised to 1 for both observations and
                    // templates.
                    getDatastorage().executeUpdate("UPDATE tdtaEleObservation SET idtype = 1 WHERE idtype IS NULL OR idtype < 0 ", true);
                    getDatastorage().executeUpdate("UPDATE tdtaEleObservationtemplate SET idtype = 1 WHERE idtype IS NULL OR idtype < 0 ", true);

                    break;

                case 46:
                    // A zero rpz becomes null in both observations and histories.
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
                    // Rows come from LEFT JOINs, so templates without an icon relation have a null
                    // file and are skipped.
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

                case 50:

                    File filedata = new File(getProjectFolder(), "data");
                    List<DataRecord> files = getDatastorage().executeQuery("select * from tdtafileupload", true).getResult();
                    // The longer notice is shown only for more than 30 files.
                    if (files.size() > 30 && progresshandler != null) {
                        progresshandler.setDisplayName(files.size() + " Dateien werden aktualisiert - dies kann ggf. etwas dauern ...");
                    }
                    // Upload rows without an owning element are skipped. A missing elementtype is
                    // looked up from the element itself.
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
                    String colorType = getDatastorage().getFieldType(7, 0);
                    // Both columns are added only when color is missing, and linewidth uses the
                    // same field type as color.
                    if (!getDatastorage().hasTableField("tdtaDrawing", "color")) {
                        getDatastorage().executeUpdate("ALTER TABLE tdtaDrawing ADD color " + colorType, true);
                        getDatastorage().executeUpdate("ALTER TABLE tdtaDrawing ADD linewidth " + colorType, true);
                    }
                    break;


                // Reaching this branch also stops the loop. Even so, the terminating number has
                // already been added to versions before the switch, and the final store subtracts
                // one to allow for that.
                default:
                    updatedb = false;
            }
        }
        // The done message is posted whenever a handler is given, even when no step ran.
        if (progresshandler != null) progresshandler.progress(application.getProject().getResourceText("ThemisProject.updatingDB.done",application.getLocale()),progressstate);

        // versions always holds the terminating number as well, so a size of 1 means no real step
        // ran. For example, stored 50 gives versions [51, 52, 53], so 52 is written back. Stored
        // 52 gives [53], so nothing is written.
        if (versions.size() > 1) {
            getDatastorage().setDatabaseApplicationVersion("themis", _dbVersion - 1);
        } else {
            getLogger().info("Application database is up to date");
        }
    }
}
