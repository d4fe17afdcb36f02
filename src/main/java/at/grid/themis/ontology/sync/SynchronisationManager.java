/*
 * Plans and runs a one-way synchronisation of one event and its related elements from a work
 * project into a master project. analyse, or its variant analyse2, checks the licence and the open
 * state of both projects and matches keytable terms. It then reads a snapshot of every element row
 * from both databases, keyed by UUID, and shifts the work ids that would collide with master ids.
 * From this it queues SynchronisationTask objects: terms to create or renumber, elements to copy,
 * overwrite or replace, and conflicts. execute runs the queue in a fixed order: the id update,
 * then event and user tasks, then every other non-conflict task, then the post-synchronisation and
 * cleanup tasks those return, and the conflicts last. The two phases share the task lists,
 * idUpdateTask, currentElementId and nextElementId through fields, so an analysis must run before
 * execute, and execute empties the lists when it ends.
 */
package at.grid.themis.ontology.sync;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SynchronisationManager {

    /**
     * Snapshots of every element row, keyed by element UUID, from the work and master databases,
     * filled anew by each analysis. After the id shift, work features whose id lies above the
     * highest shared id carry ids raised by idDelta, while the work database keeps the old ids
     * until idUpdateTask runs.
     */
    HashMap<UUID, SynchronisationFeature> workFeatures, masterFeatures;

    /**
     * Application singleton, read once when the manager is built; execute uses it for the licence
     * check and getResult uses it for resource texts of its current project.
     */
    ThemisApplication application = ThemisApplication.getInstance();
    /**
     * Main work queue: filled in order by analyse or analyse2, run by execute and emptied at the
     * end of execute. getSynchronisationTasks hands out this same list.
     */
    ArrayList<SynchronisationTask> tasks = new ArrayList<>();
    /**
     * Follow-up tasks returned by each task that execute runs in its main pass; they run only
     * after all main tasks are done.
     */
    ArrayList<SynchronisationTask> postSynchronisationTasks = new ArrayList<>();
    /**
     * Cleanup tasks gathered the same way; they run after the post-synchronisation tasks and
     * before the conflicts.
     */
    ArrayList<SynchronisationTask> cleanupTasks = new ArrayList<>();
    /**
     * Renumbering task for the work project; set only when the master's last id lies above the
     * highest shared work id (idDelta above zero), and run first in execute.
     */
    SynchronisationTask idUpdateTask = null;
    boolean sameProject = true;
    /**
     * Title of the analysed event as set by analyse and printed by getResult; analyse2 does not
     * set it, so after analyse2 the summary shows the previous value or an empty string.
     */
    String elementTitle = "";
    /**
     * currentElementId is the id under which execute loads the event from master; nextElementId is
     * the value execute writes into the master idelement sequence. Both stay -1 until an analysis
     * gets past its guards.
     */
    long currentElementId = -1, nextElementId = -1;
    ThemisProject workProject, masterProject;
    /**
     * Kept from construction so execute can reopen the master project if it has been closed in the
     * meantime.
     */
    File masterFolder;
    /**
     * The event is loaded again by each analysis; the in-memory event may receive a shifted id,
     * but this field keeps the unshifted value.
     */
    long eventId;

    /**
     * Create a {@link SynchronisationManager} for the given {@link ThemisProject}s and {@link CmsElement#getId()}
     *
     * @param workProject the project to synchronise from
     * @param masterProject the project to synchronise into
     * @param eventId always the event id in the work project!
     */
    public SynchronisationManager(ThemisProject workProject, ThemisProject masterProject, long eventId) {
        // masterProject must be non-null here because its folder is read at once; nothing is
        // compared until analyse or analyse2 is called.
        this.workProject = workProject;
        this.masterProject = masterProject;
        this.masterFolder = masterProject.getProjectFolder();
        this.eventId = eventId;
    }

    private void analyseKeytables() {
        for (String keytableName : workProject.getKeytableNames()) {
            ArrayList<Long> wids = workProject.getKeytable(keytableName).getIds();
            ArrayList<Long> mids = this.masterProject.getKeytable(keytableName).getIds();
            for (long wid : wids) {
                if (!mids.contains(wid)) {
                    // copy missing ids!
                    for (String lng : workProject.getKeytable(keytableName).getLanguages()) {
                        masterProject.getKeytable(keytableName).addTerm(
                                wid,
                                lng,
                                workProject.getKeytable(keytableName).getTerm(wid, lng));
                    }
                    masterProject.getKeytable(keytableName).save();
                }
            }
        }
    }

    /**
     * Returns true at the first history date inside the window, and false when none matches or the
     * list is empty. Example: a reference of 10400 ms and an entry of 11300 ms are 900 ms apart
     * and match; entries exactly 1000 ms apart do not.
     */
    private boolean checkElementHistory(ArrayList<Date> history, Date referenceDate) {
        // dates less than one second apart count as equal
        long rd = referenceDate.getTime();
        for (Date t : history) {
            long td = t.getTime();
            if (Math.abs(td - rd) < 1000) {
                return true;
            }
        }
        return false;
    }

    private void copyUploadItemsToMaster(CmsElement workElement, String attrCode, ThemisProject masterProject) {
        for (UploadItem item : workElement.getUploadAttribute(attrCode).getUploadItems()) {
            File sourceFile = new File(workProject.getProperty("data", ""), item.getFilename());
            try {
                Util.copy(sourceFile, new File(masterProject.getProjectProperty("temp"), item.getName()));
            } catch (IOException iOException) {
            }
            item.setReference(1L);
            item.setNew(true);
        }
    }

    private void saveElementToMaster(CmsElement workElement, ThemisProject masterProject, boolean isNew, boolean force) {
        workElement.setApplication(masterProject);
        if (isNew) {
            workElement.setNew(true);
        }
        workElement.save(false, force);
    }

    /**
     * calculate the changes necessary to get an equal master project
     *
     * @param replacexisting replace new elements by master elements of the same type and title
     * @return a summary of the found tasks or an error message
     */
    public String analyse(boolean replacexisting) {
        // Each guard returns a localised message instead of a summary, in this order: licence,
        // master open, work open. Returning here leaves tasks and all other fields from any
        // earlier analysis untouched.
        if (ThemisLicense.isLessThanProfessional(ThemisApplication.getInstance())) {
            return workProject.getResourceText("license.no-license",
                    ThemisApplication.getInstance().getLocale());
        }
        //
        if (!masterProject.isOpen()) {
            return workProject.getResourceText("symc.master-not-open",
                    ThemisApplication.getInstance().getLocale());
        }
        //
        if (!workProject.isOpen()) {
            return workProject.getResourceText("symc.work-not-open",
                    ThemisApplication.getInstance().getLocale());
        }
        //
        if (!this.workProject.getProjectElement().getUUID().equals(
                this.masterProject.getProjectElement().getUUID())) {
            this.sameProject = false;
        }

        //
        this.tasks.clear();
        // Every queue and idUpdateTask is reset, so calling analyse again replaces the earlier
        // plan instead of adding to it.
        this.postSynchronisationTasks.clear();
        this.cleanupTasks.clear();
        this.idUpdateTask = null;

        // attribute zum Vergleichen der Historie
        CmsElement ident = this.workProject.getDefaultElement("history");
        ArrayList<String> attributesToCompare = new ArrayList<>();
        for (CmsAttribute attr : ident.getDataAttributes()) {
            attributesToCompare.add(attr.getCode());
        }
        attributesToCompare.add("histories");
        // The planning, media and two meta codes extend the comparison beyond the history
        // element's own data attributes.
        attributesToCompare.add("referencedate");
        attributesToCompare.add("plannedfor");
        attributesToCompare.add("plan");
        attributesToCompare.add("hasimage");
        attributesToCompare.add("hasaudio");
        attributesToCompare.add("meta_lasteditby");
        attributesToCompare.add("meta_iduser");

        // 1. Listen
        String lng = this.workProject.getUser().getCurrentLanguage();
        // Keytable terms are matched by their text in the current user's language, not by id.
        // Example: work id 7 is 'Beton' and master holds 'Beton' under id 9, so mid is 9. If work
        // also uses id 9, a SynchroniseKeytableId task is queued; otherwise an UpdateKeytableId
        // task renumbers work 7 to 9. Equal ids queue nothing, and the four codes in the switch
        // are never compared.
        for (String keytableName : this.workProject.getKeytableNames()) {
            switch (keytableName) {
                case "permissionlevel":
                case "uploaddetail":
                case "workflowstatus":
                case "obstype":
                    continue;
            }
            ArrayList<Long> wids = new ArrayList<>();
            Keytable workKeytable = workProject.getKeytable(keytableName);
            for (long wid : workKeytable.getIds()) {
                String term = workKeytable.getTerm(wid, lng);
                // The master keytable is looked up again for each work id; the lookup depends only
                // on the keytable name.
                Keytable masterKeytable = this.masterProject.getKeytable(keytableName);
                long mid = masterKeytable.getIdByTerm(term, lng);
                // A negative id means master has no entry with this term text, so the term is to
                // be created there under the work id.
                if (mid < 0) {
                    // Term does not yet exist
                    this.tasks.add(new CreateKeytableTerm(workKeytable, masterKeytable, wid, term));
                } else if (mid != wid) {
                    // Id des Terms stimmt nicht überein
                    // Prüfen ob in der workProject KeyId bereits in Verwendung
                    if (workKeytable.hasId(mid, lng)) {
                        this.tasks.add(new SynchroniseKeytableId(workKeytable, masterKeytable, wid, mid));
                    } else {
                        // id `mid` is not used in the work keytable
                        this.tasks.add(new UpdateKeytableId(workKeytable, wid, mid));
                    }
                }

            }
        }

        // 2. history
        CmsElement event = this.workProject.loadElement(this.eventId, this.workProject.getUser());
        //
        this.elementTitle = event.getTitle();
        //
        List<Long> eventHistories = event.getRelationAttribute("histories").getElementIds();
        // 2a. observations
        String s = "SELECT elementto AS id FROM tdtaRelation  WHERE elementfrom IN " + Util.toSqlString(eventHistories) + " AND relationcode='historyobservation'";
        // Ids of the observations that any history of the event points to through a
        // historyobservation relation. Steps 5.1 and 5.2 use this list to leave out observations
        // and logs that belong to other events. The event's histories list must be mutable,
        // because the id shift below writes into it.
        List<DataRecord> records = this.workProject.getDatastorage().executeQuery(s, true).getResult();
        ArrayList<Long> historyIds = new ArrayList<>();
        for (DataRecord dr : records) {
            historyIds.add((dr.getLong("id")));
        }

        // 3. features of both projects
        this.workFeatures = new HashMap<>();
        // Both maps are rebuilt for each analysis, so features from an earlier call never mix into
        // this one.
        this.masterFeatures = new HashMap<>();

        // Returns one row per element and language row, deleted elements included; when an element
        // has several language rows, put keeps the last row read for its UUID.
        s = "SELECT e.idelement,uuid,elementtype,el.title,el.metalastedit,e.deleted FROM tdtaelement AS e INNER JOIN tdtaelementlng AS el ON (e.idelement=el.idelement)";
        records = this.workProject.getDatastorage().executeQuery(s, true).getResult();
        for (DataRecord dr : records) {
            SynchronisationFeature feature = new SynchronisationFeature(dr, this.workProject);
            this.workFeatures.put(feature.uuid, feature);
        }
        // The same query runs against the master database to fill masterFeatures.
        records = this.masterProject.getDatastorage().executeQuery(s, true).getResult();
        for (DataRecord dr : records) {
            SynchronisationFeature feature = new SynchronisationFeature(dr, this.workProject);
            this.masterFeatures.put(feature.uuid, feature);
        }

        // shift the ids of work elements that are not in the master project
        long masterLastElementId = this.masterProject.getLastElementId();
        // Worked example of the shift: master's last id is 500 and the highest work id among
        // shared UUIDs is 120, so idDelta is 380. A work-only element 130 becomes 510 in memory,
        // and nextElementId grows from 501 to 511, while ids at or below 120 stay. When master is
        // not ahead (idDelta zero or below), nothing shifts and no idUpdateTask is made.
        long workLastElementId = this.workProject.getLastElementId();
        // nextElementId starts just above master's last id and below only grows, never shrinks.
        nextElementId = masterLastElementId + 1;
        // highest work id of the elements that also exist in master
        long workMaxElementId = 0;
        // workMaxElementId is the highest work id whose UUID also exists in master; with no shared
        // UUIDs it stays 0, so every work id counts as above it.
        for (UUID key : workFeatures.keySet()) {
            if (masterFeatures.keySet().contains(key)) {
                if (workMaxElementId < workFeatures.get(key).elementId) {
                    workMaxElementId = workFeatures.get(key).elementId;
                }
            }
        }
        //
        long idDelta = masterLastElementId - workMaxElementId;
        if (idDelta > 0) {
            //
            for (UUID key : workFeatures.keySet()) {
                SynchronisationFeature fe = workFeatures.get(key);
                // Only ids above the highest shared id move, so shared elements keep their ids,
                // and matching by UUID is unaffected.
                if (fe.elementId > workMaxElementId) {
                    fe.elementId = fe.elementId + idDelta;
                    //
                    if (fe.elementId >= nextElementId) {
                        // This lifts nextElementId to one above the highest shifted id once that
                        // passes the master's last id.
                        nextElementId = fe.elementId + 1;
                    }
                }
            }
            //
            idUpdateTask = new UpdateMultipleElementIds(this.workProject, workMaxElementId, idDelta);
            // The event, its histories and the related observation ids are shifted the same way in
            // memory so they compare equal to the shifted feature ids; the work database changes
            // only when execute runs idUpdateTask.
            if (event.getId() > workMaxElementId) {
                event.setId(event.getId() + idDelta);
            }
            for (int i = 0; i < eventHistories.size(); i++) {
                long hid = eventHistories.get(i);
                if (hid > workMaxElementId) {
                    eventHistories.set(i, hid + idDelta);
                }
            }
            for (int i = 0; i < historyIds.size(); i++) {
                long hid = historyIds.get(i);
                if (hid > workMaxElementId) {
                    historyIds.set(i, hid + idDelta);
                }
            }
        }
        // Also keeps nextElementId above every unshifted work id: with nextElementId 511 and a
        // work last id of 600, it becomes 601.
        if (workLastElementId >= nextElementId) {
            nextElementId = workLastElementId + 1;
        }

        // 4. Event zuerst
        boolean eventIsNew = !this.masterFeatures.containsKey(event.getUUID());
        // An event whose UUID master does not hold is copied as a whole, and its work feature id,
        // shifted if needed, is used as the master event id from then on.
        if (eventIsNew) {

            this.currentElementId = this.workFeatures.get(event.getUUID()).elementId;
            // Queued before any element task found in step 5.
            this.tasks.add(new CopyElementToMaster(
                    this.workProject,
                    this.masterProject,
                    this.workFeatures.get(event.getUUID()),
                    event.getId()));
        } else {
            // id of the event in the master project
            this.currentElementId = this.masterFeatures.get(event.getUUID()).elementId;
        }

        // 5.
        for (UUID fe : this.workFeatures.keySet()) {
            // Each work feature gets at most one task in this loop, and features whose dates match
            // in both projects get none.
            SynchronisationFeature feature = this.workFeatures.get(fe);
            //
            switch (feature.elementType) {
                // history: wird über die Observations mit erzeugt
                // event: wurde bereits behandelt unter 4
                case "history":
                case "planfile":
                case "event":
                    // Every event-typed feature is skipped, so the task from step 4 is the only
                    // event task, and other events of the work project are not synchronised.
                    continue;
            }
            // 5.1 Element does not exist in the master project
            if (!this.masterFeatures.containsKey(fe)) {
                // An observation outside historyIds is linked to no history of this event and is
                // left out.
                if ("observation".equals(feature.elementType)) {
                    // Prüfen, ob zu observation eine History gehört
                    if (!historyIds.contains(feature.elementId)) {
                        continue;
                    }
                }

                // These types may be mapped onto an existing master element instead of being
                // copied when replacexisting is set.
                if ("event".equals(feature.elementType) ||
                        "locationtemplate".equals(feature.elementType) ||
                        "observationtemplate".equals(feature.elementType) ||
                        "measuretemplate".equals(feature.elementType) ||
                        "info".equals(feature.elementType) ||
                        "company".equals(feature.elementType) ||
                        "plan".equals(feature.elementType)) {
                    boolean addTask = false;
                    if (replacexisting) {
                        // The first master feature with the same type and title wins;
                        // masterFeatures is a HashMap, so when several match, which one is reached
                        // first does not follow insertion order.
                        for (SynchronisationFeature masterFe : masterFeatures.values()) {
                            if (feature.hasSameTypeAndTitle(masterFe)) {
                                this.tasks.add(new ReplaceElementWithMasterElement(
                                        this.workProject,
                                        this.masterProject,
                                        feature.elementId,
                                        masterFe.elementId,
                                        feature));
                                addTask = true;
                                break;
                            }
                        }
                    }
                    if (addTask) {
                        continue;
                    }
                    // With no match, or with replacexisting off, the element is copied like any
                    // other new element.
                    this.tasks.add(new CopyElementToMaster(
                            this.workProject,
                            this.masterProject,
                            feature,
                            event.getId()));

                } else if ("log".equals(feature.elementType)) {
                    // copy the log only if its observation belongs to a history of the event
                    long logObservationId = this.workProject.loadElement(
                            feature.elementId - (feature.elementId > workMaxElementId ? idDelta : 0),
                            this.workProject.getUser()).getLongAttribute("observationid").getLong();
                    // The log is loaded by its unshifted id, since the work database still holds
                    // the old ids, and its observationid is then shifted the same way before the
                    // lookup. Example with idDelta 380 and workMaxElementId 120: log feature 515
                    // is loaded as 135, and its observationid 131 is looked up as 511.
                    if (historyIds.contains(logObservationId + (logObservationId > workMaxElementId ? idDelta : 0))) {
                        this.tasks.add(new CopyElementToMaster(
                                this.workProject,
                                this.masterProject,
                                feature,
                                event.getId()));
                    }
                    // Logs never reach the general copy below; a log of an unrelated observation
                    // gets no task.
                    continue;
                } else {
                    // All remaining new types, such as locations, are copied without further
                    // checks.
                    this.tasks.add(new CopyElementToMaster(
                            this.workProject,
                            this.masterProject,
                            feature,
                            event.getId()));

                }
            } // 5.2 Element exists in master project
            else if (!feature.isSameDate(this.masterFeatures.get(fe))) {
                // The element exists in both projects with differing dates; observations outside
                // this event's histories are skipped here as well.
                if ("observation".equals(feature.elementType)) {
                    // Prüfen, ob zu observation eine History gehört
                    if (!historyIds.contains(feature.elementId)) {
                        continue;
                    }
                }
                // 5.2.1
                SynchronisationFeature masterFeature = this.masterFeatures.get(fe);

                // 5.2.1.1
                ArrayList<Date> lastEditH = this.workProject.getDatastorage().getElementHistoryDates(
                        feature.elementId - (feature.elementId > workMaxElementId ? idDelta : 0));
                // A shared element's work id is never above workMaxElementId, so the unshift above
                // leaves it as is; the history dates from both databases decide which side holds
                // the newer version.
                ArrayList<Date> lastEditM = this.masterProject.getDatastorage().getElementHistoryDates(
                        feature.elementId);

                // Decision order: if the work version is in master's history, no task is queued.
                // If the master version is in work's history, a plain overwrite is queued. If
                // neither is found, both sides changed, and the content checks below choose
                // between no task and a conflict.
                if (this.checkElementHistory(lastEditM, feature.lastEdit)) {
                    // 'element-date' des Dokumentes existiert in der Historie der Master-Datei
                    // --> daher keine weitere Aktion notwendig
                    continue;
                }

                if (this.checkElementHistory(lastEditH, masterFeature.lastEdit)) {
                    // 'master-date' des Masters existiert in der Historie der Work-Datei
                    // -> d.h. Push von Work nach Master involviert lediglich überschreiben
                    this.tasks.add(new OverwriteElementInMaster(
                            this.workProject,
                            this.masterProject,
                            feature,
                            event.getId()));
                    continue;
                }

                // 5.2.1.2
                if ("location".equals(feature.elementType)) {
                    // A location becomes a conflict only when the two
                    // getMD5withoutMeta("observations") values differ; equal values queue nothing
                    // even though the dates differ.
                    CmsElement workElement = workProject.loadElement(feature.elementId
                            - (feature.elementId > workMaxElementId ? idDelta : 0),
                            this.workProject.getAdminUser());
                    CmsElement masterElement = masterProject.loadElement(masterFeature.elementId,
                            this.masterProject.getAdminUser());
                    String md5WorkLocation = workElement.getMD5withoutMeta("observations");
                    String md5MasterLocation = masterElement.getMD5withoutMeta("observations");
                    if (!md5WorkLocation.equals(md5MasterLocation)) {
                        this.tasks.add(new SynchronisationConflict(
                                this.workProject,
                                this.masterProject,
                                feature,
                                masterFeature,
                                event.getId()));

                    }
                } else if ("observation".equals(feature.elementType)) {
                    // lade beide elemente
                    // 1. MD5 der Attribute über beide bilden und vergleichen
                    // 2. Abgleichen der History
                    CmsObservation workObservation = (CmsObservation) this.workProject.loadElement(
                            feature.elementId - (feature.elementId > workMaxElementId ? idDelta : 0),
                            this.workProject.getAdminUser());
                    // Observations are checked in two stages: first the MD5 over
                    // attributesToCompare, then the MD5 of the history that belongs to this event.
                    CmsObservation masterObservation = (CmsObservation) this.masterProject.loadElement(masterFeature.elementId, this.masterProject.getAdminUser());
                    String md5WorkObservation = workObservation.getMD5(attributesToCompare);
                    String md5MasterObservation = masterObservation.getMD5(attributesToCompare);
                    // Differing attribute hashes make a conflict, and the history check is then
                    // skipped.
                    if (!md5WorkObservation.equals(md5MasterObservation)) {
                        this.tasks.add(new SynchronisationConflict(
                                this.workProject,
                                this.masterProject,
                                feature,
                                masterFeature,
                                event.getId()));

                        continue;
                    } else {
                        // With a new event, master cannot yet hold a history for it, so the
                        // overwrite is queued without a history comparison.
                        if (eventIsNew) {
                            this.tasks.add(new OverwriteElementInMaster(
                                    this.workProject,
                                    this.masterProject,
                                    feature,
                                    event.getId()));
                            continue;
                        }
                        // The same outcome applies when master's observation has no history for
                        // the master event id.
                        if (masterObservation.getHistory(this.currentElementId) == null) {
                            // no history of this event in master yet
                            this.tasks.add(new OverwriteElementInMaster(
                                    this.workProject,
                                    this.masterProject,
                                    feature,
                                    event.getId()));
                            continue;
                        }

                    }

                    // Both histories of this event are compared by MD5; a difference makes a
                    // conflict, and equality queues nothing.
                    CmsElement workHistory = workObservation.getHistory(event.getId() - (feature.elementId > workMaxElementId ? idDelta : 0));
                    CmsElement masterHistory = masterObservation.getHistory(this.currentElementId);

                    String md5WorkHistory = workHistory.getMD5();
                    String md5MasterHistory = masterHistory.getMD5();
                    if (!md5WorkHistory.equals(md5MasterHistory)) {
                        this.tasks.add(new SynchronisationConflict(
                                this.workProject,
                                this.masterProject,
                                feature,
                                masterFeature,
                                event.getId()));
                    }

                    continue;

                } else {
                    // For other types, the comma-separated string chosen by element type below is
                    // passed to getMD5 on both sides, and differing hashes make a conflict.
                    CmsElement workElement = workProject.loadElement(feature.elementId - (feature.elementId > workMaxElementId ? idDelta : 0),
                            this.workProject.getAdminUser());
                    CmsElement masterElement = masterProject.loadElement(masterFeature.elementId, this.masterProject.getAdminUser());
                    // attributes to compare per element type
                    String compareAttributes;
                    switch (feature.elementType) {
                        case "company":
                            compareAttributes = "tasks";
                            break;
                        case "info":
                            compareAttributes = "object,observations";
                            break;
                        case "locationgroup":
                            compareAttributes = "locationtemplate,observationtemplate";
                            break;
                        case "measuretemplate":
                            compareAttributes = "observationtemplate";
                            break;
                        case "plan":
                            compareAttributes = "sort,locations";
                            break;
                        default:
                            // Any type not listed passes null to getMD5.
                            compareAttributes = null;
                            break;
                    }
                    String md5WorkProject = workElement.getMD5(compareAttributes);
                    String md5MasterProject = masterElement.getMD5(compareAttributes);
                    if (!md5WorkProject.equals(md5MasterProject)) {
                        this.tasks.add(new SynchronisationConflict(
                                this.workProject,
                                this.masterProject,
                                feature,
                                masterFeature,
                                event.getId()));
                    }
                }
            }
        }

        // The returned text is the getResult summary, while the plan itself stays in tasks for
        // execute.
        return this.getResult(tasks);
    }

    public void compareElement(CmsElement element) {
        element.getHistory();

    }

    /**
     * Variant of analyse with these differences: fixed German messages instead of resource texts,
     * and only histories and referencedate added to the compared observation codes. It also does
     * not update elementTitle. It hashes locations with getMD5("observations") and other types
     * with a full getMD5(). The history check of an observation runs inside the branch for equal
     * attribute hashes.
     */
    public String analyse2(boolean replacexisting) {
        if (ThemisLicense.isLessThanProfessional(ThemisApplication.getInstance())) {
            // The guards keep the order used in analyse, but their messages are fixed strings.
            return "No license";
        }
        //
        if (!masterProject.isOpen()) {
            return "MASTER Projekt ist nicht geöffnet";
        }
        //
        if (!workProject.isOpen()) {
            return "WORK Projekt ist nicht geöffnet";
        }
        //
        if (!this.workProject.getProjectElement().getUUID().equals(
                this.masterProject.getProjectElement().getUUID())) {
            this.sameProject = false;
        }

        //
        this.tasks.clear();
        // The queues and idUpdateTask are reset as in analyse, so each call replaces the earlier
        // plan.
        this.postSynchronisationTasks.clear();
        this.cleanupTasks.clear();
        this.idUpdateTask = null;

        // attribute zum Vergleichen der Historie
        CmsElement ident = this.workProject.getDefaultElement("history");
        ArrayList<String> attributesToCompare = new ArrayList<>();
        for (CmsAttribute attr : ident.getDataAttributes()) {
            attributesToCompare.add(attr.getCode());
        }
        // Only these two codes join the default history attributes here.
        attributesToCompare.add("histories");
        attributesToCompare.add("referencedate");

        // 1. Listen
        String lng = this.workProject.getUser().getCurrentLanguage();
        for (String keytableName : this.workProject.getKeytableNames()) {
            switch (keytableName) {
                case "permissionlevel":
                case "uploaddetail":
                case "workflowstatus":
                case "obstype":
                    continue;
            }
            ArrayList<Long> wids = new ArrayList<>();
            Keytable workKeytable = workProject.getKeytable(keytableName);
            // Terms are matched by text in the current language exactly as in analyse, with the
            // same create, synchronise and renumber choices.
            for (long wid : workKeytable.getIds()) {
                String term = workKeytable.getTerm(wid, lng);
                Keytable masterKeytable = this.masterProject.getKeytable(keytableName);
                long mid = masterKeytable.getIdByTerm(term, lng);
                if (mid < 0) {
                    // Term does not yet exist
                    this.tasks.add(new CreateKeytableTerm(workKeytable, masterKeytable, wid, term));
                } else if (mid != wid) {
                    // Id des Terms stimmt nicht überein
                    // Prüfen ob in der workProject KeyId bereits in Verwendung
                    if (workKeytable.hasId(mid, lng)) {
                        this.tasks.add(new SynchroniseKeytableId(workKeytable, masterKeytable, wid, mid));
                    } else {
                        // id `mid` is not used in the work keytable
                        this.tasks.add(new UpdateKeytableId(workKeytable, wid, mid));
                    }
                }

            }
        }

        // 2. history
        CmsElement event = this.workProject.loadElement(this.eventId, this.workProject.getUser());
        // No title is stored here; only the histories list is read from the event.
        List<Long> eventHistories = event.getRelationAttribute("histories").getElementIds();
        // 2a. observations
        String s = "SELECT elementto AS id FROM tdtaRelation  WHERE elementfrom IN " + Util.toSqlString(eventHistories) + " AND relationcode='historyobservation'";
        List<DataRecord> records = this.workProject.getDatastorage().executeQuery(s, true).getResult();
        ArrayList<Long> historyIds = new ArrayList<>();
        for (DataRecord dr : records) {
            historyIds.add((dr.getLong("id")));
        }

        // 3. features of both projects
        this.workFeatures = new HashMap<>();
        this.masterFeatures = new HashMap<>();

        s = "SELECT e.idelement,uuid,elementtype,el.title,el.metalastedit,e.deleted FROM tdtaelement AS e INNER JOIN tdtaelementlng AS el ON (e.idelement=el.idelement)";
        records = this.workProject.getDatastorage().executeQuery(s, true).getResult();
        for (DataRecord dr : records) {
            SynchronisationFeature feature = new SynchronisationFeature(dr, this.workProject);
            this.workFeatures.put(feature.uuid, feature);
        }
        // The master rows fill masterFeatures with the same query, keyed by UUID.
        records = this.masterProject.getDatastorage().executeQuery(s, true).getResult();
        for (DataRecord dr : records) {
            SynchronisationFeature feature = new SynchronisationFeature(dr, this.workProject);
            this.masterFeatures.put(feature.uuid, feature);
        }

        // shift the ids of work elements that are not in the master project
        long masterLastElementId = this.masterProject.getLastElementId();
        long workLastElementId = this.workProject.getLastElementId();
        nextElementId = masterLastElementId + 1;
        // highest work id of the elements that also exist in master
        long workMaxElementId = 0;
        for (UUID key : workFeatures.keySet()) {
            if (masterFeatures.keySet().contains(key)) {
                if (workMaxElementId < workFeatures.get(key).elementId) {
                    workMaxElementId = workFeatures.get(key).elementId;
                }
            }
        }
        //
        long idDelta = masterLastElementId - workMaxElementId;
        // The id shift works exactly as in analyse, including the in-memory update of the event
        // and both id lists.
        if (idDelta > 0) {
            //
            for (UUID key : workFeatures.keySet()) {
                SynchronisationFeature fe = workFeatures.get(key);
                if (fe.elementId > workMaxElementId) {
                    fe.elementId = fe.elementId + idDelta;
                    //
                    if (fe.elementId >= nextElementId) {
                        nextElementId = fe.elementId + 1;
                    }
                }
            }
            //
            idUpdateTask = new UpdateMultipleElementIds(this.workProject, workMaxElementId, idDelta);
            if (event.getId() > workMaxElementId) {
                event.setId(event.getId() + idDelta);
            }
            for (int i = 0; i < eventHistories.size(); i++) {
                long hid = eventHistories.get(i);
                if (hid > workMaxElementId) {
                    eventHistories.set(i, hid + idDelta);
                }
            }
            for (int i = 0; i < historyIds.size(); i++) {
                long hid = historyIds.get(i);
                if (hid > workMaxElementId) {
                    historyIds.set(i, hid + idDelta);
                }
            }
        }
        if (workLastElementId >= nextElementId) {
            nextElementId = workLastElementId + 1;
        }

        // 4. Event zuerst
        boolean eventIsNew = false;
        // As in analyse, a new event is copied first, and its feature id serves as the master
        // event id.
        if (!this.masterFeatures.containsKey(event.getUUID())) {
            eventIsNew = true;

            this.currentElementId = this.workFeatures.get(event.getUUID()).elementId;
            this.tasks.add(new CopyElementToMaster(
                    this.workProject,
                    this.masterProject,
                    this.workFeatures.get(event.getUUID()),
                    event.getId()));
        } else {
            // id of the event in the master project
            this.currentElementId = this.masterFeatures.get(event.getUUID()).elementId;
        }

        // 5.
        for (UUID fe : this.workFeatures.keySet()) {
            SynchronisationFeature feature = this.workFeatures.get(fe);
            //
            if ("history".equals(feature.elementType)
                    || "planfile".equals(feature.elementType)
                    || "event".equals(feature.elementType)) {
                // History, planfile and event features are skipped with an if-chain instead of a
                // switch, with the same effect.
                continue;
            }
            if (!this.masterFeatures.containsKey(fe)) {
                // 5.1 Element does not exist in the master project
                if ("observation".equals(feature.elementType)) {
                    // Prüfen, ob zu observation eine History gehört
                    if (!historyIds.contains(feature.elementId)) {
                        continue;
                    }
                }
                if ("event".equals(feature.elementType) ||
                        "locationtemplate".equals(feature.elementType) ||
                        "observationtemplate".equals(feature.elementType) ||
                        "measuretemplate".equals(feature.elementType) ||
                        "info".equals(feature.elementType) ||
                        "company".equals(feature.elementType) ||
                        "plan".equals(feature.elementType)) {
                    boolean addTask = false;
                    if (replacexisting) {
                        for (SynchronisationFeature masterFe : masterFeatures.values()) {
                            if (feature.hasSameTypeAndTitle(masterFe)) {
                                this.tasks.add(new ReplaceElementWithMasterElement(
                                        this.workProject,
                                        this.masterProject,
                                        feature.elementId,
                                        masterFe.elementId,
                                        feature));
                                addTask = true;
                                break;
                            }
                        }
                    }
                    if (addTask) {
                        continue;
                    }
                    this.tasks.add(new CopyElementToMaster(
                            this.workProject,
                            this.masterProject,
                            feature,
                            event.getId()));

                } else if ("log".equals(feature.elementType)) {
                    // copy the log only if its observation belongs to a history of the event
                    long logObservationId = this.workProject.loadElement(
                            feature.elementId - (feature.elementId > workMaxElementId ? idDelta : 0),
                            this.workProject.getUser()).getLongAttribute("observationid").getLong();
                    // The log is loaded by its unshifted id, and its observationid is shifted
                    // before the lookup, as in analyse.
                    if (historyIds.contains(logObservationId + (logObservationId > workMaxElementId ? idDelta : 0))) {
                        this.tasks.add(new CopyElementToMaster(
                                this.workProject,
                                this.masterProject,
                                feature,
                                event.getId()));
                    }
                    continue;
                } else {
                    this.tasks.add(new CopyElementToMaster(
                            this.workProject,
                            this.masterProject,
                            feature,
                            event.getId()));

                }
            } else if (!feature.isSameDate(this.masterFeatures.get(fe))) {
                // 5.2 Element exists in master project
                if ("observation".equals(feature.elementType)) {
                    // Prüfen, ob zu observation eine History gehört
                    if (!historyIds.contains(feature.elementId)) {
                        continue;
                    }
                }
                // 5.2.1
                SynchronisationFeature masterFeature = this.masterFeatures.get(fe);

                // 5.2.1.1
                ArrayList<Date> lastEditH = this.workProject.getDatastorage().getElementHistoryDates(
                        feature.elementId - (feature.elementId > workMaxElementId ? idDelta : 0));
                ArrayList<Date> lastEditM = this.masterProject.getDatastorage().getElementHistoryDates(
                        feature.elementId);

                // Same decision order as in analyse: work version known to master means no task,
                // and master version known to work means an overwrite.
                if (this.checkElementHistory(lastEditM, feature.lastEdit)) {
                    // 'element-date' des Dokumentes existiert in der Historie der Master-Datei
                    // --> daher keine weitere Aktion notwendig
                    continue;
                }

                if (this.checkElementHistory(lastEditH, masterFeature.lastEdit)) {
                    // 'master-date' des Masters existiert in der Historie der Work-Datei
                    // -> d.h. Push von Work nach Master involviert lediglich überschreiben
                    this.tasks.add(new OverwriteElementInMaster(
                            this.workProject,
                            this.masterProject,
                            feature,
                            event.getId()));
                    continue;
                }

                // 5.2.1.2
                if ("location".equals(feature.elementType)) {
                    CmsElement workElement = workProject.loadElement(feature.elementId
                            - (feature.elementId > workMaxElementId ? idDelta : 0),
                            this.workProject.getAdminUser());
                    CmsElement masterElement = masterProject.loadElement(masterFeature.elementId,
                            this.masterProject.getAdminUser());
                    // Unlike analyse, locations are hashed with getMD5("observations") instead of
                    // getMD5withoutMeta.
                    String md5WorkLocation = workElement.getMD5("observations");
                    String md5MasterLocation = masterElement.getMD5("observations");
                    if (!md5WorkLocation.equals(md5MasterLocation)) {
                        this.tasks.add(new SynchronisationConflict(
                                this.workProject,
                                this.masterProject,
                                feature,
                                masterFeature,
                                event.getId()));

                    }
                } else if ("observation".equals(feature.elementType)) {
                    // lade beide elemente
                    // 1. MD5 der Attribute über beide bilden und vergleichen
                    // 2. Abgleichen der History
                    CmsObservation workObservation = (CmsObservation) this.workProject.loadElement(
                            feature.elementId - (feature.elementId > workMaxElementId ? idDelta : 0),
                            this.workProject.getAdminUser());
                    CmsObservation masterObservation = (CmsObservation) this.masterProject.loadElement(masterFeature.elementId, this.masterProject.getAdminUser());
                    // Observation attributes are hashed over the shorter code list built above.
                    String md5Attributes = workObservation.getMD5(attributesToCompare);
                    String md5MasterAttributes = masterObservation.getMD5(attributesToCompare);
                    if (!md5Attributes.equals(md5MasterAttributes)) {
                        this.tasks.add(new SynchronisationConflict(
                                this.workProject,
                                this.masterProject,
                                feature,
                                masterFeature,
                                event.getId()));

                    } else {
                        if (eventIsNew) {
                            this.tasks.add(new OverwriteElementInMaster(
                                    this.workProject,
                                    this.masterProject,
                                    feature,
                                    event.getId()));
                            continue;
                        }
                        if (masterObservation.getHistory(this.currentElementId) == null) {
                            // no history of this event in master yet
                            this.tasks.add(new OverwriteElementInMaster(
                                    this.workProject,
                                    this.masterProject,
                                    feature,
                                    event.getId()));
                            continue;
                        }
                        // Reached only when the attribute hashes match and master already holds a
                        // history for this event.
                        CmsElement workHistory = workObservation.getHistory(event.getId() - (feature.elementId > workMaxElementId ? idDelta : 0));
                        CmsElement masterHistory = masterObservation.getHistory(this.currentElementId);
                        String md5Current = workHistory.getMD5();
                        String md5MasterCurrent = masterHistory.getMD5();
                        if (!md5Current.equals(md5MasterCurrent)) {
                            this.tasks.add(new SynchronisationConflict(
                                    this.workProject,
                                    this.masterProject,
                                    feature,
                                    masterFeature,
                                    event.getId()));
                        }
                    }
                } else {
                    CmsElement workElement = workProject.loadElement(feature.elementId - (feature.elementId > workMaxElementId ? idDelta : 0),
                            this.workProject.getAdminUser());
                    CmsElement masterElement = masterProject.loadElement(masterFeature.elementId, this.masterProject.getAdminUser());
                    // Other types are hashed in full, without the per-type attribute selection
                    // used by analyse.
                    String md5WorkProject = workElement.getMD5();
                    String md5MasterProject = masterElement.getMD5();
                    if (!md5WorkProject.equals(md5MasterProject)) {
                        this.tasks.add(new SynchronisationConflict(
                                this.workProject,
                                this.masterProject,
                                feature,
                                masterFeature,
                                event.getId()));
                    }
                }
            }
        }

        // Returns the same kind of summary as analyse, but with whatever elementTitle was set
        // before.
        return this.getResult(tasks);
    }

    public void execute(ProgressHandler progressHandler) {
        //
        if (ThemisLicense.isLessThanProfessional(application)) {
            return;
        }

        //
        if (!this.masterProject.isOpen()) {
            // The master is reopened from the folder captured at construction.
            this.masterProject.open(this.masterFolder, null, null, false, null);
        }
        //
        this.workProject.createActionLog("project_sync", 0L, masterProject.getProjectFolder().getAbsolutePath() + "\nEvent-ID: " + this.eventId);

        // Progress budget: one step plus one per task, with 20 percent on top for
        // post-synchronisation, cleanup and conflict tasks. Example: 10 tasks give a taskCount of
        // 11 and maxSteps of 13 (13.2 truncated), leaving 2 steps.
        int taskCount = 1 + this.tasks.size();
        int maxSteps = (int) ((double) taskCount * 1.2);
        progressHandler.switchToDeterminate(maxSteps);
        // The master idelement sequence is set before any task runs; nextElementId lies above
        // master's last id and above every shifted or unshifted work id.
        this.masterProject.getDatastorage().setSequenceValue("idelement", this.nextElementId);
        // update
        if (this.idUpdateTask != null) {
            // This runs first because the features, the event and the id lists from analysis
            // already carry shifted ids, which must match the work database before other tasks
            // read from it.
            this.idUpdateTask.execute();
        }
        //
        int progress = 2;
        progressHandler.progress("Ereignisse übertragen ...", 1);

        // 1.1. event
        // 1.2. user
        for (SynchronisationTask t3 : this.tasks) {
            // The first pass runs only event and user tasks, so the event is in master before
            // anything that refers to it; the event code is compared ignoring case, and the user
            // code exactly.
            if ("event".equalsIgnoreCase(t3.getCode())) {
                t3.execute();
            }
            if ("user".equals(t3.getCode())) {
                t3.execute();
            }
            progress++;
        }
        //
        CmsEvent event = (CmsEvent) this.masterProject.loadElement(
                this.currentElementId,
                this.masterProject.getUser());
        // The event is loaded from master by currentElementId and made current before the
        // remaining tasks run; for a new event, this relies on the first pass having copied it.
        this.masterProject.setCurrentEvent(event, false);
        for (SynchronisationTask t3 : this.tasks) {
            if ((t3 instanceof SynchronisationConflict)) {
            }
        }
        // 1.4. other
        progress = 2;
        // The second pass runs every task that neither ran in the first pass nor is a conflict;
        // each task's follow-up and cleanup tasks are gathered only here, after it has executed.
        for (SynchronisationTask t3 : this.tasks) {
            // Progress advances for every task, including the ones skipped in this pass.
            progressHandler.progress(progress++);
            // skip event, user, conflicts
            if (!"event".equalsIgnoreCase(t3.getCode())
                    && !"user".equalsIgnoreCase(t3.getCode())
                    && !(t3 instanceof SynchronisationConflict)) {
                t3.execute();
                this.postSynchronisationTasks.addAll(t3.getPostSynchronisationTasks());
                this.cleanupTasks.addAll(t3.getCleanupTasks());
            }
        }
        // The steps left over from the budget are spread evenly over the post-synchronisation,
        // cleanup and conflict tasks; with 2 steps and 4 such tasks, each adds 0.5, and the
        // running value is truncated when reported. With none of them, the division result is
        // never used, because the three loops do not run.
        double remainingTaskCount = (double) (
                this.postSynchronisationTasks.size() + 
                this.cleanupTasks.size() + 
                this.getConflictTasks().size());
        // spread the remaining progress steps over the remaining tasks
        double stepsLeft = (double) (maxSteps - taskCount);
        double remainingSteps = stepsLeft / remainingTaskCount;
        double p = (double) progress;
        for (SynchronisationTask t4 : this.postSynchronisationTasks) {
            p += remainingSteps;
            progressHandler.progress((int) p);
            t4.execute();
        }
        for (SynchronisationTask t5 : this.cleanupTasks) {
            p += remainingSteps;
            progressHandler.progress((int) p);
            t5.execute();
        }
        // Conflict tasks run last; getConflictTasks filters them from tasks again, which still
        // holds them at this point.
        for(SynchronisationTask t6: this.getConflictTasks()){
            p += remainingSteps;
            progressHandler.progress((int) p);
            t6.execute();
        }

        // The queues and idUpdateTask are emptied, so another execute needs a new analysis first;
        // the feature maps and the two id fields keep their values.
        tasks.clear();
        postSynchronisationTasks.clear();
        cleanupTasks.clear();
        idUpdateTask = null;
    }

    /**
     * Get all conflicting tasks from the synchronisation process
     *
     * @return the conflicting tasks
     */
    public ArrayList<SynchronisationTask> getConflictTasks() {
        // Builds a new list on each call, in queue order, so changing the returned list does not
        // change the queue.
        ArrayList<SynchronisationTask> conflicts = new ArrayList<>();
        for (SynchronisationTask t : tasks) {
            if (t instanceof SynchronisationConflict) {
                conflicts.add(t);
            }
        }
        return conflicts;
    }

    /**
     * Get a subset of the synchronisation tasks that contain of the given {@link CmsElement#getCode()}
     *
     * @param elementCode the code of the elements to collect the
     * {@link SynchronisationTask}s
     * @return the subset as ArrayList
     */
    public ArrayList<SynchronisationTask> getElementTasks(String elementCode) {
        // Direct ELEMENT tasks whose code matches ignoring case come first, followed by matching
        // entries from each task's postSynchronisationTasks field. Example: for "plan", two queued
        // plan tasks and one plan follow-up of another task give a list of three.
        ArrayList<SynchronisationTask> elementTasks = new ArrayList<>();
        ArrayList<SynchronisationTask> postSync = new ArrayList<>();
        for (SynchronisationTask t : tasks) {
            // category 2: element tasks
            if (t.getCategory() == SynchronisationTask.ELEMENT && t.getCode().equalsIgnoreCase(elementCode)) {
                elementTasks.add(t);
            }
            for (SynchronisationTask t1 : t.postSynchronisationTasks) {
                if (t1.getCategory() == SynchronisationTask.ELEMENT && t1.getCode().equalsIgnoreCase(elementCode)) {
                    postSync.add(t1);
                }
            }
        }
        elementTasks.addAll(postSync);
        return elementTasks;
    }

    /**
     * Get the subset of the synchronisation tasks that concern keytables
     *
     * @return the subset as ArrayList
     */
    public ArrayList<SynchronisationTask> getKeytableTasks() {
        // Keeps only KEYTABLE category tasks in queue order; unlike getElementTasks, it does not
        // search follow-up tasks.
        ArrayList<SynchronisationTask> keytableTasks = new ArrayList<>();
        for (SynchronisationTask t : tasks) {
            // category 1: keytable tasks
            if (t.getCategory() == SynchronisationTask.KEYTABLE) {
                keytableTasks.add(t);
            }
        }
        return keytableTasks;
    }

    public String getResult() {
        // Summary over the current queue; after execute it lists no task counts, because execute
        // empties the queue.
        return this.getResult(tasks);
    }

    public String getResult(ArrayList<SynchronisationTask> tasks) {
        StringBuilder info = new StringBuilder();
        // All labels are resource texts from the application's current project, not from the work
        // or master project.
        info.append(application.getProject().getResourceText("sync.event") + ": '");
        info.append(this.elementTitle + "'");
        info.append("\n... " + application.getProject().getResourceText("sync.copy-info") + ":");
        //
        ArrayList<SynchronisationTask> keytables = this.getKeytableTasks();
        // Each category line is written only when its count is above zero; 3 keytable tasks add a
        // line "- 3 " followed by the sync.lists text.
        info.append(keytables.size() == 0 ? "" : "\n- " + keytables.size() + " "
                + application.getProject().getResourceText("sync.lists"));
        //
        ArrayList<SynchronisationTask> plans = this.getElementTasks("plan");
        info.append(plans.size() == 0 ? "" : "\n- " + plans.size() + " "
                + application.getProject().getResourceText("sync.plans"));
        //
        ArrayList<SynchronisationTask> companies = this.getElementTasks("company");
        info.append(companies.size() == 0 ? "" : "\n- " + companies.size() + " "
                + application.getProject().getResourceText("sync.contacts"));
        //
        ArrayList<SynchronisationTask> infos = this.getElementTasks("info");
        info.append(infos.size() == 0 ? "" : "\n- " + infos.size() + " "
                + application.getProject().getResourceText("sync.documents"));
        //
        ArrayList<SynchronisationTask> templates = this.getElementTasks("locationtemplate");
        // Location, observation and measure templates are counted together on one line.
        templates.addAll(this.getElementTasks("observationtemplate"));
        templates.addAll(this.getElementTasks("measuretemplate"));
        info.append(templates.size() == 0 ? "" : "\n- " + templates.size() + " "
                + application.getProject().getResourceText("sync.templates"));
        //
        ArrayList<SynchronisationTask> locations = this.getElementTasks("location");
        info.append(locations.size() == 0 ? "" : "\n- " + locations.size() + " "
                + application.getProject().getResourceText("sync.locations"));
        //
        ArrayList<SynchronisationTask> observations = this.getElementTasks("observation");
        info.append(observations.size() == 0 ? "" : "\n- " + observations.size() + " "
                + application.getProject().getResourceText("sync.observations"));

        // true if any conflict is not yet solved
        boolean showShort = false;

        // The cast holds because getConflictTasks only returns SynchronisationConflict instances,
        // and one unsolved conflict is enough to stop the loop.
        for (SynchronisationTask task : this.getConflictTasks()) {
            if (!((SynchronisationConflict) task).isSolved()) {
                showShort = true;
                // stop iteration
                break;
            }
        }
        //
        if (this.getConflictTasks().size() > 0) {
            // When there are no conflicts at all, neither text is added.
            info.append(showShort ? "\n" + application.getProject().getResourceText("sync.conflicts")
                    : "\n" + application.getProject().getResourceText("sync.no-conflicts"));
        }

        return info.toString();
    }

    /**
     * Lists the given tasks one per line by their toString, in list order; an empty list gives an
     * empty string.
     */
    public String getResultDetails(ArrayList<SynchronisationTask> tasks) {
        StringBuilder info = new StringBuilder();
        for (SynchronisationTask task : tasks) {
            info.append(task.toString());
            info.append("\n");
        }
        return info.toString();
    }

    public ArrayList<SynchronisationTask> getSynchronisationTasks() {
        // Returns the live queue rather than a copy, so changes made by the caller affect what
        // execute runs.
        return this.tasks;
    }
}
