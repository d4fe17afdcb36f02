package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.util.Pair;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.util.LRULinkedHashMap;
import org.jdom.input.JDOMParseException;

/**
 * Holds the state of one open project database for the session: current user, selected ids and ids
 * of pending copy, geometry-edit and map-reference operations.
 */
public final class ThemisProject extends CmsApplication {

    /**
     * the program version
     */
    public static final String VERSION = 5.1F
            + ("".equals("5") ? "" : ".5")
            + ("".equals("") ? "" : ".beta") + "-" + 1847;
    /**
     * The currently selected project database
     *
     */
    private CmsProject project = null;
    private String projectError = null;
    /**
     * the current user who is working with the database
     */
    private CmsUser currentUser = null;
    /**
     * the id of the location of a plan, from which locations, observations and
     * tables are copied.
     */
    private long copiedLocationId;
    ArrayList<Long> elementIds = new ArrayList<>();
    /**
     * the ids of the selected observations
     */
    private ArrayList<Long> selectedObservationIds = new ArrayList<>();
    /**
     * a set of selected ids
     */
    private ArrayList<Long> selectedLocationIds = new ArrayList<>();
    /**
     * a list of all recently (in the current session) used location templates
     */
    ArrayList<Long> recentLocTemplateIds = new ArrayList<>();
    /**
     * The id of a location which the geometry is edited.
     */
    private long editLocGeometryId;
    /**
     * The id of a location to which a raster project shall be added.
     */
    private long mapRefToLocId;
    /**
     * The instance of a location to which a raster project shall be added.
     */
    private CmsLocation mapRefToLoc;
    /**
     * the years for which statistics are counted
     */
    private ArrayList<Integer> yearsForStatistics;
    /**
     * The folder, where the project is located.
     *
     */
    private File projectFolder;
    /**
     * The template manager of this project.
     */
    private TemplateManager templateManager;
    /**
     * common themis application
     */
    ThemisApplication application
            = ThemisApplication.getInstance();

    /**
     * Returns the plans of one building ordered by plan.sort, including the meta fields and the
     * building relation id.
     */
    public ArrayList<CmsElementSummary> getPlansForBuilding(long idBuilding) {
        CmsElement planElement = getApplication().getDefaultElement("plan");
        CmsAttribute buildingAttribute = planElement.getAttribute("building");
        CmsBasicSearch search = new CmsBasicSearch(this, getUser(), "plan");
        search.addSelectMeta();
        search.addSelectAttribute(planElement.getAttribute("sort"));
        search.addSelectRelationId(buildingAttribute);
        // A negative id selects plans that have no building at all, instead of matching an id.
        if (idBuilding >= 0) {
            search.addWhereRelationId(buildingAttribute, "=",
                    Long.toString(idBuilding));
        } else {
            search.addWhereRelationNone(buildingAttribute);
        }
        // The join is needed so that plan.sort can be selected and used as the sort key.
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
            // A building name becomes a prefix, so building "B1" and plan "Ground floor" give
            // "[B1] Ground floor". Plans without a building keep their title.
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
        // mkdirs runs on every call, so callers always get an existing folder.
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
                // One key per element type, e.g. type "plan" with 12 live rows gives "countplan" =
                // "12".
                map.put("count" + row.getString("elementtype"),
                        row.getString("count"));
            }
            query
                    = "SELECT count(idelement) AS count FROM tdtaElement WHERE deleted";
            // A COUNT without GROUP BY always yields exactly one row, so firstRow is not null
            // here.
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
            // The output starts with comment lines that include a timestamp. StringWriter does not
            // throw, so the catch only satisfies the signature of store.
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
        // A closed database yields null for every key, the same as a missing property.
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
        // Unlike getProjectInfo, this returns null rather than an empty result when no project is
        // open.
        if (!isOpen()) {
            return null;
        }
        //
        // first reading of values from file
        //
        Properties props = new Properties();
        File storedFile = new File(getProjectFolder(), "statistics.properties");
        FileReader fr;
        // Loading the old file first keeps keys not recomputed in this run, such as per-year
        // counts for years outside listOfYears. They are written back unchanged when persist is
        // set.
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
        props.setProperty("version", "2");
        // Each setProperty overwrites the value read from the file, so the stored file never wins
        // over a fresh count.
        props.setProperty("count.plans", Integer.toString(
                this.getDatastorage().getElementtypeCount("plan")));
        props.setProperty("count.buildings",
                Integer.toString(this.getDatastorage().
                getElementtypeCount("location", "tdtaelelocation", "building")));
        props.setProperty("count.locations", Integer.toString(this.getDatastorage().
                getElementtypeCount("location")));
        // firstRow may be null when no event exists, so "-" is stored instead.
        DataRecord record = getEventSearchResult().firstRow();
        props.setProperty("last.event", record != null ? record.getString(
                "meta_title") : "-");
        // The project element can be null even while the database is open, so its keys are only
        // written when it exists.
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
            // The image key is empty when the upload attribute holds no file.
            File picturefile = getProjectElement().
                    getUploadAttribute("projectimage").getFirstUploadItemFile();
            props.setProperty("project.image",
                    (picturefile == null) ? "" : picturefile.getName());
            props.setProperty("project.uuid",
                    getProjectElement().getUUID().toString());
        }
        HashMap<Long, ArrayList<Long>> obsList = getEditedObservations(null, null);
        int countObsTotal = 0;
        // Only types 1 and 2 count towards count.observations. Other types in obsList are left out
        // of the total.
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
        // Open tasks are observations that are not done and have idtype 1 or 4.
        props.setProperty("count.opentasks", Integer.toString(this.getDatastorage().
                getElementtypeCount("observation", "tdtaeleobservation", "NOT done AND idtype IN (1,4)")));
        // count events and changes for every year
        // where any event exists in the current project
        ArrayList<Integer> listOfYears = new ArrayList<>();
        // With cons, the years span from the first to the last event date. Without it, they come
        // from yearsForStatistics, which must not be null here or addAll throws.
        if (cons) {
            Pair<Date, Date> eventDTRange = getEventDateRange();
            Calendar calc = new java.util.GregorianCalendar();
            // If either end of the range is missing, no year is listed and no per-year keys are
            // written. Events from March 2018 to January 2020 give the years 2018, 2019 and 2020.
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
        // The date bounds are compared as text against the date columns, for example "date >=
        // '2019-01-01' AND date <= '2019-12-31'".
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
            // Both dates are midnight at the start of the day in the JVM default time zone, not in
            // getTimeZone(). dateEnd is the start of 31 December, not its end.
            Date dateStart = new java.util.GregorianCalendar(year, 0, 1).getTime();
            Date dateEnd = new java.util.GregorianCalendar(year, 11, 31).getTime();
            // count the edited observations up to the end of the given year
            obsList = getEditedObservations(null, dateEnd);
            int countOfObs = 0;
            // Unlike the totals above, which sum only types 1 and 2, every type returned gets its
            // own key and adds to the yearly sum.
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
                // The null check lets close be skipped when no stream was returned.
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
            // Versions stored with two extra digits are scaled down, so "50105" gives 501 while
            // "501" stays 501. A value that is not a number makes parseInt throw
            // NumberFormatException.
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
        // The default is the four-letter string "null", not a null reference, so callers compare
        // against that text.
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
            // The project time zone defaults to CET when conf.timezone is unset. It is only
            // consulted while a project is open.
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
        // The path is <projectFolder>/data/<attributeid>/<uuid>. Existence of the file is not
        // checked.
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
        // The user is resolved lazily from the system property user.name. An empty or missing name
        // falls back to the admin user.
        if (currentUser != null) {
            return currentUser;
        } else {
            String username = System.getProperty("user.name");
            if (username == null || "".equals(username)) {
                currentUser = this.getAdminUser();
            } else {
                // When a name is set but no database is open, currentUser stays null, null is
                // returned and the next call tries again.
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
            // The version date is a fixed text parsed in the application time zone. null is
            // returned only if parsing fails.
            return Util.parseDate("28.07.2020 17:00:00", Util.DATETIME_READ,
                    application.getTimeZone());
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Either the id or the instance marks a pending map reference. Ids of 0 or below mean unset.
     */
    public boolean hasAddMapRefToLocId() {
        return mapRefToLocId > 0 || mapRefToLoc != null;
    }

    /**
     * An id of 0 or below means nothing has been copied.
     */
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

    public String importZip(File zipfile, boolean sampleData,
            boolean filesWithThemis,
            boolean verify)
            throws IOException, JDOMParseException {
        // All shorter overloads delegate to the seven-argument form and pass null as the sixth
        // argument. This one and the next also pass templates as true.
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

}
