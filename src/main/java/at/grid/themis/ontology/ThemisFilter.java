/*
 * Holds location and observation filter criteria and turns them into one CmsSqlSearch over
 * location rows left-joined to their observations, key lists, plans and contacts. Setters store a
 * value and call fireChanged, which marks the filter as used, drops the cached results and, while
 * triggers are enabled, invokes the FILTER_CHANGED action. getFilteredLocations and
 * getFilteredObservations run that search and cache the rows under the sort and where clause they
 * used; the location variant folds the rows into one per location with observation counts and
 * colors. Preset methods switch triggers off, clear, set a few criteria and switch triggers back
 * on. clearAll first snapshots the old criteria into a default filter, which reapply restores
 * while the filter is still empty.
 */
package at.grid.themis.ontology;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.util.Pair;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.ThemisElement;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemisFilter extends ThemisElement {

    /**
     * Values for status. getSearchLocation adds done and idtype conditions for OPEN, OPEN_CHECK,
     * OPEN_INFO and DONE, while NOTSET adds none.
     */
    public static final int STATUS_NOTSET = 0;
    public static final int STATUS_OPEN = 1;
    public static final int STATUS_OPEN_INFO = 2;
    public static final int STATUS_OPEN_CHECK = 3;
    public static final int STATUS_DONE = 4;

    public static final int EVENT_DATE_CONTROLLED = 0;
    public static final int EVENT_DATE_NOTCONTROLLED = 1;
    public static final int EVENT_DATE_CREATED = 2;
    public static final int EVENT_DATE_TODO = 3;
    public static final int EVENT_DATE_PLANNED = 4;
    public static final int LOCATION_VISIBILITY_NOTSET = 0;
    public static final int LOCATION_VISIBILITY_DELETED = 1;
    public static final int LOCATION_VISIBILITY_ALL = 2;
    /**
     * Year and month of the due date. Each adds its own equality condition only when it is greater
     * than 0, so 0 leaves that part open.
     */
    protected int duedateYear;
    protected int duedateMonth;
    /**
     * Observation text criteria. "" adds no condition, "~" matches an empty or null column, and
     * any other value matches case-insensitively as a substring through LIKE.
     */
    protected String obsTitle;
    protected String obsTextFilter;
    protected String obsCode;
    protected String obsFreetext1;
    protected String obsFreetext2;
    protected String obsFreetext3;
    protected String obsAmount;
    /**
     * Risk criterion parsed in getSearchLocation. It may be a number, a comparison such as ">=5",
     * or a range such as "3-8", "-8" or "3-". A value containing ';' adds no condition.
     */
    protected String obsRisk;
    /**
     * One of the STATUS_ constants.
     */
    protected int status;
    protected int locationVisibility;
    protected boolean includeStatusOpen;
    /**
     * Location text criteria, with the same "", "~" and substring rules as the observation texts.
     */
    protected String locationTitle;
    protected String locTextFilter;
    protected String locText1;
    protected String locText2;
    protected String locText3;
    protected String locText4;
    protected String locLongtext1;
    protected String locLongtext2;
    protected String locLongtext3;
    protected String locLongtext4;
    /**
     * Barcode pattern whose '*' wildcards getLocBarcode turns into SQL '%'. Unlike the other
     * texts, it is not wrapped in '%'.
     */
    protected String locBarcode;
    /**
     * Inclusive upper bound on observation.duedate; null means no bound.
     */
    protected Date duedate;
    protected boolean showDeleted = false;
    protected boolean pendingFlag = false;
    /**
     * Selects which EVENT_DATE_ rule applies when eventIdList is non-empty.
     */
    protected int eventOption = EVENT_DATE_CONTROLLED;
    protected int eventYear = -1;
    protected int eventMonth = 0;

    protected int eventQuarter = 0;
    /**
     * Inclusive bounds on the event date. Either may be null for an open side, and when both are
     * null the date condition is off.
     */
    protected Date eventFromDate = null;
    protected Date eventUntilDate = null;
    /**
     * Explicit observation ids. One id gives an equality condition, several give an IN list, and
     * none add nothing.
     */
    protected ArrayList<Long> observationIds = new ArrayList<Long>();
    /**
     * Location number ranges as (from, until) pairs, where -1 marks an open side. The pairs are
     * OR-combined.
     */
    protected List<Pair<Integer, Integer>> locRange = new ArrayList<Pair<Integer, Integer>>();
    /**
     * Set only by setCurrentPlanFilter and cleared by clearAll or clearCurrentPlanFilterFlag.
     * Neither getCopy nor setFilter copies it.
     */
    boolean currentPlanFilter = false;
    // the application is not yet assigned when these are created
    protected ThemisFilterBoolean locFlag1 = new ThemisFilterBoolean(this, this.application);
    protected ThemisFilterBoolean locFlag2 = new ThemisFilterBoolean(this, this.application);
    protected ThemisFilterBoolean locFlag3 = new ThemisFilterBoolean(this, this.application);
    protected ThemisFilterBoolean locFlag4 = new ThemisFilterBoolean(this, this.application);
    /**
     * Restricts results to one location element when greater than 0.
     */
    protected long locationId = -1;
    protected boolean externalModification = false;
    /**
     * Gate for the FILTER_CHANGED action sent by fireChanged. Preset methods switch it off while
     * they build their criteria.
     */
    private boolean triggerEnabled = true;
    ArrayList<Long> locationIdCache = new ArrayList<>();
    /**
     * Location rows from the last stored query, one per location; null forces a new query. The
     * last* fields below hold the sort and where keys each cache was built with.
     */
    ArrayList<DataRecord> filteredLocationCache = null;
    /**
     * Observation rows from the last stored query; null forces a new query.
     */
    List<DataRecord> filteredObservationCache = null;
    String lastLocationSort = null;
    String lastLocationWhere = null;
    String lastObservationSort = null;
    String lastObservationWhere = null;
    /**
     * True after clearAll and false after any change through fireChanged or setFilterByText.
     * reapply only restores the default while this is true.
     */
    private boolean empty = true;

    /**
     * Snapshot of the criteria, taken by clearAll before it resets them and restored by reapply.
     * It is null for filters built without a default.
     */
    ThemisFilter defaultFilter = null;
    /**
     * When false, locations without any observation are dropped from the search.
     */
    private boolean emptyLocations = true;
    ThemisApplication application;
    ThemisProject project;

    /**
     * Id list criteria. In most of them the id -9 also admits rows whose column or relation is
     * null.
     */
    protected ThemisFilterListItem planList;
    protected ThemisFilterListItem locBuildingList;
    ThemisFilterListItem eventIdList;
    ThemisFilterListItem companyIdList;
    ThemisFilterListItem obsRealTypeList;
    ThemisFilterListItem obsTypeList;
    ThemisFilterListItem priorityList;
    ThemisFilterListItem topicList;
    ThemisFilterListItem locGroupList;
    
    ThemisFilterListItem locList1;
    ThemisFilterListItem locList2;
    ThemisFilterListItem locList3;
    ThemisFilterListItem locList4;
    
    /**
     * Creates a filter that sends change notifications and keeps a default snapshot.
     */
    public ThemisFilter(ThemisApplication application) {
        this(application,true);
    }

    /**
     * Triggers are always enabled here; only the default snapshot is optional.
     */
    public ThemisFilter(ThemisApplication application, boolean withDefaultFilter) {
        this(application,true, withDefaultFilter);
    }

    /**
     * Unlike the flag fields, the list items receive the application after it has been assigned.
     * clearAll runs before defaultFilter exists, so no snapshot is taken; with triggers enabled it
     * ends by sending FILTER_CHANGED. The default filter is built with triggers off and without a
     * default of its own, so construction recurses only one level.
     */
    public ThemisFilter(ThemisApplication application, boolean triggerEnabled, boolean withDefaultFilter) {
        this.application = application;
        this.project=application.getProject();
        this.triggerEnabled = triggerEnabled;
        planList=new ThemisFilterListItem(this, application);
        locBuildingList = new ThemisFilterListItem(this, application);
        eventIdList = new ThemisFilterListItem(this, application);
        companyIdList = new ThemisFilterListItem(this, application);
        obsRealTypeList = new ThemisFilterListItem(this, application);
        obsTypeList = new ThemisFilterListItem(this, application);
        priorityList = new ThemisFilterListItem(this, application);
        topicList = new ThemisFilterListItem(this, application);
        locGroupList = new ThemisFilterListItem(this, application);
        locList1 = new ThemisFilterListItem(this, application);
        locList2 = new ThemisFilterListItem(this, application);
        locList3 = new ThemisFilterListItem(this, application);
        locList4 = new ThemisFilterListItem(this, application);
        clearAll(triggerEnabled);
        if (withDefaultFilter) {
            defaultFilter = new ThemisFilter(application, false, false);
        }
    }

    /**
     * Finds pObservationId among the filtered observations and steps by pDirection (+1 or -1),
     * wrapping at both ends, to the next row with a positive observation id. It returns -1 if the
     * id is absent or no other positive id comes before the walk reaches the start again. Example:
     * ids [5, 0, 9], starting at 9 with +1: index 3 wraps to 0 and 5 is returned. The wrap happens
     * after the loop test, so a one-row list gives the same id back.
     */
    private long getNextFilteredObservationId(long pObservationId, int pDirection) {
        List<DataRecord> tObservations = getFilteredObservations();
        for (int i = 0; i < tObservations.size(); i++) {
            if (tObservations.get(i).getLong("observationid") == pObservationId) {
                for (int ii = i + pDirection; ii != i; ii = ii + pDirection) {
                    if (ii == tObservations.size()) {
                        ii = 0;
                    } else if (ii < 0) {
                        ii = tObservations.size() - 1;
                    }
                    long t = tObservations.get(ii).getLong("observationid");
                    if (t > 0) {
                        return t;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Called by every setter. It marks the filter as used and drops both cached results, so the
     * next query sees the new criteria. The notification is skipped while triggers are disabled.
     */
    protected void fireChanged(Object pSource) {
        empty = false;
        resetSearchResult();
        if (triggerEnabled) {
            application.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.from(pSource));
        }

    }

    /**
     * True when the observation passes the current criteria. This search always excludes deleted
     * observations.
     */
    public boolean checkObservation(long pId) {
        CmsSqlSearch tSearch = getSearchLocation(true);
        tSearch.addWhere("observation.idelement = " + pId);
        return !tSearch.search().isEmpty();
    }

    /**
     * True only when the number of result rows equals the number of ids. If each observation
     * yields one row, a duplicated id in pObservations therefore makes the result false.
     */
    public boolean checkObservations(List<Long> pObservations) {
        CmsSqlSearch tSearch = getSearchLocation(true);
        tSearch.addWhere("observation.idelement IN " + Util.toSqlString(pObservations));
        return tSearch.search().size() == pObservations.size();
    }

    /**
     * Resets all criteria and sends FILTER_CHANGED.
     */
    public void clearAll() {
        clearAll(true);
    }

    /**
     * Copies the current criteria into defaultFilter before resetting them, so reapply can bring
     * them back. With pNotify, triggers are switched off for the reset and switched on at the end,
     * and that final call sends FILTER_CHANGED. Without pNotify, the trigger state is left as it
     * was. This reset does not touch locationVisibility, showDeleted, pendingFlag or
     * externalModification.
     */
    public synchronized void clearAll(boolean pNotify) {
        if (defaultFilter != null) {
            defaultFilter.setFilter(this, false);
        }
        if (pNotify) {
            setTriggerEnabled(false);
        }
        eventIdList.clear(null);
        eventYear = -1;
        eventMonth = 0;
        eventQuarter = 0;
        eventFromDate = null;
        eventUntilDate = null;
        currentPlanFilter = false;
        locationTitle = "";
        locTextFilter = "";
        locGroupList.clear(null);
        planList.clear(null);
        locText1 = "";
        locText2 = "";
        locText3 = "";
        locText4 = "";
        locLongtext1 = "";
        locLongtext2 = "";
        locLongtext3 = "";
        locLongtext4 = "";
        locFlag1.clear(null);
        locFlag2.clear(null);
        locFlag3.clear(null);
        locFlag4.clear(null);
        locList1.clear(null);
        locList2.clear(null);
        locList3.clear(null);
        locList4.clear(null);
        locRange.clear();
        locBarcode = "";
        locBuildingList.clear(null);
        obsTitle = "";
        obsTextFilter = "";
        companyIdList.clear(null);
        duedate = null;
        duedateYear = 0;
        duedateMonth = 0;
        obsCode = "";
        obsFreetext1 = "";
        obsFreetext2 = "";
        obsFreetext3 = "";
        obsAmount = "";
        obsRisk = "";
        status = STATUS_NOTSET;
        includeStatusOpen = false;
        priorityList.clear(null);
        obsTypeList.clear(null);
        obsRealTypeList.clear(null);
        topicList.clear(null);
        filteredLocationCache = null;
        filteredObservationCache = null;
        lastLocationSort = null;
        lastObservationSort = null;
        lastObservationWhere = null;
        observationIds.clear();
        locationId = -1;
        eventOption = EVENT_DATE_CONTROLLED;
        // Set only after every criterion has been reset, so the filter reports empty afterwards.
        empty = true;
        emptyLocations = true;
        resetSearchResult();
        if (pNotify) {
            setTriggerEnabled(true, null, true);
        }
    }

    /**
     * Only resets the flag; the plan list criterion stays in place.
     */
    public void clearCurrentPlanFilterFlag() {
        currentPlanFilter = false;
    }

    /**
     * @return whether open observations are included
     */
    public boolean doIncludeStatusOpen() {
        return includeStatusOpen;
    }

    /**
     * @return the companyId
     */
    public ThemisFilterListItem getCompanyId() {
        return companyIdList;
    }

    /**
     * Builds a new filter, which sends its own FILTER_CHANGED while it is constructed, and assigns
     * the criteria directly instead of through the setters and their fireChanged. Strings get new
     * instances and dates get new Date objects, but the locRange pairs are shared.
     * currentPlanFilter, emptyLocations and the caches are not copied, so the copy keeps locations
     * without observations and queries afresh.
     */
    public ThemisFilter getCopy() {
        ThemisFilter tFilter = new ThemisFilter(application);
        tFilter.eventIdList.setList(eventIdList.getList());
        tFilter.companyIdList.setList(companyIdList.getList());
        tFilter.locGroupList.setList(locGroupList.getList());
        tFilter.locList1.setList(locList1.getList());
        tFilter.locList2.setList(locList2.getList());
        tFilter.locList3.setList(locList3.getList());
        tFilter.locList4.setList(locList4.getList());
        tFilter.locFlag1.setValue(locFlag1.getValue(), null);
        tFilter.locFlag2.setValue(locFlag2.getValue(), null);
        tFilter.locFlag3.setValue(locFlag3.getValue(), null);
        tFilter.locFlag4.setValue(locFlag4.getValue(), null);
        tFilter.obsRealTypeList.setList(obsRealTypeList.getList());
        tFilter.obsTypeList.setList(obsTypeList.getList());
        tFilter.priorityList.setList(priorityList.getList());
        tFilter.topicList.setList(topicList.getList());
        tFilter.locBuildingList.setList(locBuildingList.getList());
        tFilter.planList.setList(planList.getList());
        tFilter.locBarcode = new String(locBarcode);
        tFilter.locLongtext1 = new String(locLongtext1);
        tFilter.locLongtext2 = new String(locLongtext2);
        tFilter.locLongtext3 = new String(locLongtext3);
        tFilter.locLongtext4 = new String(locLongtext4);
        tFilter.locText1 = new String(locText1);
        tFilter.locText2 = new String(locText2);
        tFilter.locText3 = new String(locText3);
        tFilter.locText4 = new String(locText4);
        tFilter.locTextFilter = new String(locTextFilter);
        tFilter.locationTitle = new String(locationTitle);
        tFilter.obsAmount = new String(obsAmount);
        tFilter.obsCode = new String(obsCode);
        tFilter.obsFreetext1 = new String(obsFreetext1);
        tFilter.obsFreetext2 = new String(obsFreetext2);
        tFilter.obsFreetext3 = new String(obsFreetext3);
        tFilter.obsRisk = new String(obsRisk);
        tFilter.obsTextFilter = new String(obsTextFilter);
        tFilter.obsTitle = new String(obsTitle);
        tFilter.externalModification = externalModification;
        tFilter.includeStatusOpen = includeStatusOpen;
        tFilter.pendingFlag = pendingFlag;
        tFilter.showDeleted = showDeleted;
        tFilter.duedateMonth = duedateMonth;
        tFilter.duedateYear = duedateYear;
        tFilter.eventMonth = eventMonth;
        tFilter.eventOption = eventOption;
        tFilter.eventQuarter = eventQuarter;
        tFilter.eventYear = eventYear;
        tFilter.locationVisibility = locationVisibility;
        tFilter.status = status;
        tFilter.locationId = locationId;
        tFilter.duedate = duedate == null ? null : new Date(duedate.getTime());
        tFilter.eventFromDate = eventFromDate == null ? null : new Date(eventFromDate.getTime());
        tFilter.eventUntilDate = eventUntilDate == null ? null : new Date(eventUntilDate.getTime());
        tFilter.observationIds.clear();
        tFilter.observationIds.addAll(observationIds);
        tFilter.locRange.clear();
        tFilter.locRange.addAll(locRange);
        tFilter.empty = empty;
        return tFilter;
    }

    /**
     * @return the date
     */
    public Date getDuedate() {
        return duedate;
    }

    /**
     * @return the duedateMonth
     */
    public int getDuedateMonth() {
        return duedateMonth;
    }

    /**
     * @return the duedateYear
     */
    public int getDuedateYear() {
        return duedateYear;
    }

    /**
     * True when locations without observations are kept in the results.
     */
    public boolean getEmptyLocation() {
        return emptyLocations;
    }

    public Date getEventFromDate() {
        return eventFromDate;
    }

    public ThemisFilterListItem getEventId() {
        return eventIdList;
    }

    /**
     * @return the eventMonth
     */
    @Deprecated
    public int getEventMonth() {
        return eventMonth;
    }

    /**
     * @return the eventQuarter
     */
    @Deprecated
    public int getEventQuarter() {
        return eventQuarter;
    }

    public Date getEventUntilDate() {
        return eventUntilDate;
    }

    /**
     * @return the eventYear
     */
    @Deprecated
    public int getEventYear() {
        return eventYear;
    }

    /**
     * Location ids (meta_id) of the filtered locations, in the last stored sort order.
     */
    public List<Long> getFilteredLocationIds() {
        ArrayList<Long> tResult = new ArrayList<Long>();
        for (DataRecord twd : getFilteredLocations()) {
            tResult.add(twd.getLong("meta_id"));
        }
        return tResult;
    }

    /**
     * @return the filteredLocations
     */
    public List<DataRecord> getFilteredLocations() {
        // Repeats the last stored sort with no where clause. A cache that was built with a where
        // clause therefore misses and is rebuilt.
        return getFilteredLocations(lastLocationSort, null, true);
    }

    public synchronized List<DataRecord> getFilteredLocations(String pOrder) {
        return getFilteredLocations(pOrder, null, true);
    }

    /**
     * Runs the location search and folds its rows into one row per location, adding
     * hasObservation, numObservations and color fields. The result is cached under its sort and
     * where keys, and an identical request returns the same list instance. With pStoreCache false,
     * the fresh list is returned while the previous cache and keys stay in place. A closed project
     * yields a new empty list and leaves the cache alone.
     */
    public synchronized List<DataRecord> getFilteredLocations(String pOrder, String pWhereClause, boolean pStoreCache) {
        if (!project.isOpen()) {
            return new ArrayList<DataRecord>();
        }
        // Check cached result
        if (filteredLocationCache != null) {
            // Null-safe comparison: two nulls match, but a null and a value do not.
            boolean tSameSort = ((pOrder == null && lastLocationSort == null) || (pOrder != null && pOrder.equals(lastLocationSort)));
            boolean tSameWhere = ((pWhereClause == null && lastLocationWhere == null) || (pWhereClause != null && pWhereClause.equals(lastLocationWhere)));
            if (tSameSort && tSameWhere) {
                project.getLogger().fine("Using previously generated list for filtered locations");
                return filteredLocationCache;
            }
        }
        // Remember the current sort and where clause
        if (pStoreCache) {
            // The keys are recorded before the query, so the cache built below is tagged with
            // them.
            lastLocationSort = pOrder;
            lastLocationWhere = pWhereClause;
        }
        long tStart = new Date().getTime();
        // Read locations
        CmsSqlSearch tSearch = getSearchLocation(false);
        String tOrderBy = pOrder;
        if (pOrder != null) {
            // locnumber is expanded to the underlying columns. With both prefix and suffix in use
            // it becomes "ele.prenumber,ele.number,ele.postnumber,observation.number". Any other
            // order string goes to the search as given, and a null order keeps the default sort
            // set by getSearchLocation.
            if ("locnumber".equalsIgnoreCase(pOrder)) {
                boolean tPrenumber = application.getSettings().getLocationAttribute("prefixsuffix").isUsed();
                boolean tPostnumber = application.getSettings().getLocationAttribute("suffix").isUsed();
                tOrderBy = (tPrenumber ? "ele.prenumber," : "")
                        + "ele.number,"
                        + (tPostnumber ? "ele.postnumber," : "")
                        + "observation.number";
            }
            tSearch.setSort(tOrderBy);
        }

        if (pWhereClause != null) {
            tSearch.addWhere(pWhereClause);
        }

        List<DataRecord> tResult = tSearch.search().getResult();
        project.getLogger().fine("PERFORMANCE: " + (new Date().getTime() - tStart) + " ms,  getFilteredLocation(" + tOrderBy + ")");
        // Kept so that a non-storing call can put the previous cache back at the end.
        ArrayList<DataRecord> tPreviousCache = filteredLocationCache;
        filteredLocationCache = new ArrayList<DataRecord>();
        ArrayList<Long> tLocationIds = new ArrayList<Long>();
        // Maps each location id to its row in filteredLocationCache. The first row seen for a
        // location becomes its representative; later rows of that location only update it.
        Map<Long, Integer> tLocation2index = new HashMap<>();
        // Observation count per location. It starts at 0, so locations without observations report
        // 0.
        Map<Long, Integer> tLocationObservationMap = new HashMap<>();

        // Reference date for the urgency colors. It is separate from the current time used for the
        // overdue test.
        Date tNow = ThemisApplication.getInstance().getAppointmentInfoDate();
        ColorOption tOption = application.getSettings().getDisplayColorOption();
        for (DataRecord twd : tResult) {
                
            long tLocationId = twd.getLong("meta_id");
            // A row without an observation id falls back to -1 and is then neither counted nor
            // colored.
            long tObservationId = twd.getLong("observationid", -1L);
            if (!tLocationIds.contains(tLocationId)) {
                filteredLocationCache.add(twd);
                tLocation2index.put(tLocationId, tLocationIds.size());
                tLocationIds.add(tLocationId);
                tLocationObservationMap.put(tLocationId, 0);
            }

            // Colors
            Integer tLocationColorInt = -1;
            // Only rows with an observation count towards the location and set its colors. The
            // level starts at -1, which never replaces a stored level.
            if (tObservationId >= 0) {
                
                tLocationObservationMap.put(tLocationId, tLocationObservationMap.get(tLocationId) + 1);
                
                filteredLocationCache.get(tLocation2index.get(tLocationId)).add("hasObservation", "true");

                switch (tOption.getMethod()) {
                    // Due-in is true when there is no due date or the due date falls before the
                    // appointment reference date. Overdue needs a due date before now. A missing
                    // idtype counts as 1.
                    case URGGENCY:
                        boolean tDone = twd.getBoolean("done", false);
                        Date tDuedate = twd.getDate("duedate", null, project.getTimeZone());
                        boolean tDuein = tDuedate == null ? true : tDuedate.before(tNow);
                        boolean tOverdue = tDuedate == null ? false : tDuedate.before(new Date());

                        int tTypeId = twd.getInt("idtype", 1);
                        tLocationColorInt = ThemisColors.getObservationColorLevel(tTypeId, false, tDone, tDuein, tOverdue);
                        break;

                    // Done observations get level 1 and all others level 2, so one open
                    // observation gives its whole location level 2.
                    case STATUS:
                        boolean tDone2 = twd.getBoolean("done", false);
                        tLocationColorInt = (tDone2) ? 1 : 2;
                        break;

                    // The level is the sort value of the configured attribute, read from the
                    // column named after its SQL select plus "sort". A null value skips the color
                    // update below.
                    case ATTRIBUTE:
                        String tAttribute = tOption.attribute.getSqlSelect();
                        Integer tObservationSortInt = twd.getInt(tAttribute + "sort");
                        tLocationColorInt = tObservationSortInt;
                        break;
                }

                // Keeps the highest level among a location's observations, with a stored default
                // of 0: levels 2 then 1 leave 2. The colors come from the row that raised the
                // level, as long as getColor returns one.
                if (tLocationColorInt != null) {
                    if (filteredLocationCache.get(tLocation2index.get(tLocationId)).getInt("colorlevel", 0) < tLocationColorInt) {
                        filteredLocationCache.get(tLocation2index.get(tLocationId)).add("colorlevel", Integer.toString(tLocationColorInt));
                        Integer tLocationColor = tOption.getColor(twd);
                        if (tLocationColor != null) {
                            filteredLocationCache.get(tLocation2index.get(tLocationId)).add("colorbackground", Integer.toString(tLocationColor));
                            filteredLocationCache.get(tLocation2index.get(tLocationId)).add("colorforeground", Integer.toString(ColorOption.getForegroundColor(tLocationColor)));
                        }
                    }

                }
            }

        }
        // Written after the loop, because a count is only complete once all rows have been seen.
        for(Map.Entry<Long,Integer> e : tLocationObservationMap.entrySet()){
            filteredLocationCache.get(tLocation2index.get(e.getKey())).add("numObservations", e.getValue()+"");            
        }

        // Swaps the previous cache back, so a one-off query does not replace the shared result.
        if (!pStoreCache) {
            ArrayList<DataRecord> tLocations = filteredLocationCache;
            filteredLocationCache = tPreviousCache;
            return tLocations;
        }
        return filteredLocationCache;
    }
    ;

    /**
     * @return the filteredObservationIds
     */
    public ArrayList<Long> getFilteredObservationIds() {
        // Uses the last stored observation sort and where clause. After getSelectedObservations,
        // it therefore returns only the selection.
        return getFilteredObservationIds(lastObservationSort, lastObservationWhere);
    }
    /**
     * Uses no where clause and stores the result as the new cache.
     */
    public ArrayList<Long> getFilteredObservationIds(String pOrder) {
        return getFilteredObservationIds(pOrder, null);
    }

    /**
     * Collects the positive observation ids in row order and skips rows whose id is not positive.
     */
    public ArrayList<Long> getFilteredObservationIds(String pOrder, String pWhereClause) {
        ArrayList<Long> tResult = new ArrayList<Long>();
        for (DataRecord twd : getFilteredObservations(pOrder, pWhereClause)) {
            if (twd.getLong("observationid") > 0) {
                tResult.add(twd.getLong("observationid"));
            }
        }
        return tResult;
    }

    /**
     * @return the filteredObservations
     */
    public List<DataRecord> getFilteredObservations() {
        // Repeats the last stored sort and where clause, returning the cache while it is still
        // valid.
        return getFilteredObservations(lastObservationSort, lastObservationWhere, true);
    }

    public synchronized List<DataRecord> getFilteredObservations(String pOrder, String pWhereClause) {
        return getFilteredObservations(pOrder, pWhereClause, true);
    }

    /**
     * Same caching scheme as getFilteredLocations, but the rows are returned without folding them
     * per location, and deleted observations are always excluded. A stored result also invokes
     * FILTER_CHANGED, and this call is not gated by triggerEnabled.
     */
    public synchronized List<DataRecord> getFilteredObservations(String pOrder, String pWhereClause, boolean pStoreCache) {
        if (!project.isOpen()) {
            return new ArrayList<DataRecord>();
        }
        if (filteredObservationCache != null) {
            boolean tSameSort = ((pOrder == null && lastObservationSort == null) || (pOrder != null && pOrder.equals(lastObservationSort)));
            boolean tSameWhere = ((pWhereClause == null && lastObservationWhere == null) || (pWhereClause != null && pWhereClause.equals(lastObservationWhere)));
            if (tSameSort && tSameWhere) {
                project.getLogger().fine("Using previously generated list for filtered observations");
                return filteredObservationCache;
            }
        }
        if (pStoreCache) {
            lastObservationSort = pOrder;
            lastObservationWhere = pWhereClause;
        }
        // Read locations
        CmsSqlSearch tSearch = getSearchLocation(true);

        if (pOrder != null) {
            tSearch.setSort(pOrder);
        }
        if (pWhereClause != null) {
            tSearch.addWhere(pWhereClause);
        }
        if (pStoreCache) {
            filteredObservationCache = tSearch.search().getResult();
            application.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED);
            return filteredObservationCache;
        } else {
            return tSearch.search().getResult();
        }
    }
    ;

    /**
     * @return the locBarcode
     */
    public String getLocBarcode() {
        // Turns each '*' into the SQL wildcard '%', so "AB*" becomes "AB%". A lone "*" becomes
        // "%", which getSearchLocation reads as any non-empty barcode.
        return locBarcode.replaceAll("\\*", "\\%");
    }

    /**
     * @return the locBuildingId
     */
    public ThemisFilterListItem getLocBuildingId() {
        return locBuildingList;
    }

    /**
     * @return the locFlag1
     */
    public ThemisFilterBoolean getLocFlag1() {
        return locFlag1;
    }

    /**
     * @return the locFlag2
     */
    public ThemisFilterBoolean getLocFlag2() {
        return locFlag2;
    }

    /**
     * @return the locFlag3
     */
    public ThemisFilterBoolean getLocFlag3() {
        return locFlag3;
    }

    /**
     * @return the locFlag4
     */
    public ThemisFilterBoolean getLocFlag4() {
        return locFlag4;
    }

    public ThemisFilterListItem getLocGroupId() {
        return locGroupList;
    }

    public ThemisFilterListItem getLocList1() {
        return locList1;
    }
    public ThemisFilterListItem getLocList2() {
        return locList2;
    }
    public ThemisFilterListItem getLocList3() {
        return locList3;
    }
    public ThemisFilterListItem getLocList4() {
        return locList4;
    }

    /**
     * @return the locLongtext1
     */
    public String getLocLongtext1() {
        return locLongtext1;
    }

    /**
     * @return the locLongtext2
     */
    public String getLocLongtext2() {
        return locLongtext2;
    }

    /**
     * @return the locLongtext3
     */
    public String getLocLongtext3() {
        return locLongtext3;
    }

    /**
     * @return the locLongtext4
     */
    public String getLocLongtext4() {
        return locLongtext4;
    }

    /**
     * @return the locRange
     */
    public List<Pair<Integer, Integer>> getLocRange() {
        // Returns the live list, so changes made by the caller alter the filter without a change
        // event.
        return locRange;
    }

    /**
     * Formats locRange for display. Equal bounds print as one number, a pair as "a - b", open
     * sides as "- b" or "a -", and pairs with both sides negative are skipped. Example: (3,5),
     * (7,7) and (11,-1) give "3 - 5,7,11 -"; the trailing space of the open range is trimmed only
     * because it ends the string.
     */
    public String getLocRangeAsString() {
        if (getLocRange().isEmpty()) {
            return "";
        }
        StringBuilder tResult = new StringBuilder();
        for (Pair<Integer, Integer> tRange : locRange) {
            if (tRange.value1 < 0 && tRange.value2 < 0) {
                continue;
            }
            if (tResult.length() > 0) {
                tResult.append(",");
            }
            if (tRange.value1.equals(tRange.value2)) {
                tResult.append(tRange.value1);
                continue;
            }
            if (tRange.value1 >= 0) {
                tResult.append(tRange.value1);
                tResult.append(" - ");
            }
            if (tRange.value2 >= 0) {
                if (tRange.value1 < 0) {
                    tResult.append("- ");
                }
                tResult.append(tRange.value2);
            } else {
                continue;
            }
        }
        return tResult.toString().trim();
    }
    /**
     * @return the text1
     */
    public String getLocText1() {
        return locText1;
    }

    /**
     * @return the locText2
     */
    public String getLocText2() {
        return locText2;
    }

    /**
     * @return the locText3
     */
    public String getLocText3() {
        return locText3;
    }

    /**
     * @return the locText4
     */
    public String getLocText4() {
        return locText4;
    }

    /**
     * @return the freeText
     */
    public String getLocTextFilter() {
        return locTextFilter;
    }

    /**
     * @return the locationTitle
     */
    public String getLocationTitle() {
        return locationTitle;
    }

    /**
     * @return the locationVisibility
     */
    public int getLocationVisibility() {
        return locationVisibility;
    }

    /**
     * Returns the location id that follows pLocationId in the filtered list, wrapping from the
     * last to the first. An id that is not in the list yields the first filtered location, and an
     * empty list yields -1. Example: with ids [4, 7, 9], 9 gives 4, 7 gives 9 and 5 gives 4.
     */
    public long getNextFilteredLocationId(long pLocationId) {
        long tResult = -1;
        // The loop below reads the ids taken from the filtered locations.
        List<Long> tFilteredLocationIds = getFilteredLocationIds();
        for (int i = 0; i < tFilteredLocationIds.size(); i++) {
            if (tFilteredLocationIds.get(i) == pLocationId) {
                int ii = i + 1;
                if (ii == tFilteredLocationIds.size()) {
                    ii = 0;
                }
                tResult = tFilteredLocationIds.get(ii);
                break;
            }
        }
        // Fallback for an id that was not found by the loop.
        if (tResult < 0) {
            if (tFilteredLocationIds.isEmpty()) {
                tResult = -1;
            } else {
                int tIndex = tFilteredLocationIds.indexOf(pLocationId);
                if (tIndex < 0 || tIndex == tFilteredLocationIds.size() - 1) {
                    tResult = tFilteredLocationIds.get(0);
                } else {
                    tResult = tFilteredLocationIds.get(tIndex + 1);
                }
            }
        }
        return tResult;
    }

    public long getNextFilteredObservationId(long pObservationId) {
        return getNextFilteredObservationId(pObservationId, 1);
    }

    /**
     * @return the obsAmount
     */
    public String getObsAmount() {
        return obsAmount;
    }

    /**
     * @return the obsCode
     */
    public String getObsCode() {
        return obsCode;
    }

    /**
     * @return the obsFreetext1
     */
    public String getObsFreetext1() {
        return obsFreetext1;
    }

    /**
     * @return the obsFreetext2
     */
    public String getObsFreetext2() {
        return obsFreetext2;
    }

    /**
     * @return the obsFreetext3
     */
    public String getObsFreetext3() {
        return obsFreetext3;
    }

    /**
     * @return the obsRealType
     */
    public ThemisFilterListItem getObsRealType() {
        return obsRealTypeList;
    }

    /**
     * @return the obsRisk
     */
    public String getObsRisk() {
        return obsRisk;
    }

    /**
     * @return the obsTextFilter
     */
    public String getObsTextFilter() {
        return obsTextFilter;
    }

    /**
     * @return the obsTitle
     */
    public String getObsTitle() {
        return obsTitle;
    }

    /**
     * @return the obsType
     */
    public ThemisFilterListItem getObsType() {
        return obsTypeList;
    }

    /**
     * @return the observationIds
     */
    public ArrayList<Long> getObservationIds() {
        return observationIds;
    }

    /**
     * @return the planId
     */
    public ThemisFilterListItem getPlanId() {
        return planList;
    }

    /**
     * Previous observation in the filtered list, wrapping from the first to the last.
     */
    public long getPreviousFilteredObservationId(long pObservationId) {
        return getNextFilteredObservationId(pObservationId, -1);
    }

    /**
     * @return the priorityList
     */
    public ThemisFilterListItem getPriority() {
        return priorityList;
    }

    /**
     * @return the search
     */
    public CmsSqlSearch getSearchLocation(boolean pWithoutDeleted) {

        // Construct the search
        boolean tFilterActive = false;
        // Builds the search behind every query of this filter: location rows left-joined to their
        // observations and to the related key lists, plans and contacts, followed by one condition
        // per active criterion. Observation criteria set tFilterActive, while location-only
        // criteria do not. Deleted observations are dropped when pWithoutDeleted is true or an
        // observation criterion applied. The search is not run here, so callers can still add
        // conditions or replace the sort.
        CmsSqlSearch tSearch = new CmsSqlSearch(project, project.getUser(), false);
        CmsElement tLocation = project.getDefaultElement("location");
        CmsElement tObservation = project.getDefaultElement("observation");
        // The aliases ele, el and e used below are not defined in this method but by the search
        // for the location element type.
        tSearch.setElementtypes("location");
        tSearch.addSelectMeta();
        tSearch.addSelectAttribute(tLocation.getAttribute("number"));
        tSearch.addSelectAttribute(tLocation.getAttribute("prenumber"));
        tSearch.addSelectAttribute(tLocation.getAttribute("postnumber"));
        boolean tPrenumber = application.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        boolean tPostnumber = application.getSettings().getLocationAttribute("suffix").isUsed();
        // Displayable location number made of prefix, number and suffix joined with ||, with nulls
        // replaced. With both parts in use, prefix "A", number 12 and suffix "b" give "A12b"; a
        // null number shows as 0.
        tSearch.addSelect((tPrenumber ? "IFNULL(ele.prenumber,'') || " : "")
                + "IFNULL(ele.number,0)"
                + (tPostnumber ? " || IFNULL(ele.postnumber,'') " : ""), "locnumber");

        tSearch.addSelectRelationTerm(tLocation.getAttribute("locationgroup"));
        tSearch.addSelectRelationId(tLocation.getAttribute("locationgroup"));
        tSearch.addSelect("ele.titel", "location");
        tSearch.addSelect("ele.description", "description");
        tSearch.addSelect("ele.barcode", "barcode");
        tSearch.addSelect("ele.quantity", "locquantity");
        tSearch.addSelect("ele.code", "loccode");
        tSearch.addSelect("ele.code2", "code2");
        tSearch.addSelect("ele.text3", "loctext3");
        tSearch.addSelect("ele.text4", "loctext4");
        tSearch.addSelect("ele.idlist1", "list1id");
        tSearch.addSelect("ele.idlist2", "list2id");
        tSearch.addSelect("ele.idlist3", "loclist3id");
        tSearch.addSelect("ele.idlist4", "loclist4id");
        
        tSearch.addSelect("ele.longtext1", "loclongtext1");
        tSearch.addSelect("ele.longtext2", "loclongtext2");
        tSearch.addSelect("ele.longtext3", "loclongtext3");
        tSearch.addSelect("ele.longtext4", "loclongtext4");

        tSearch.addSelect("ele.date1", "locdate1");
        tSearch.addSelect("ele.date2", "locdate2");
        tSearch.addSelect("ele.date3", "locdate3");
        tSearch.addSelect("ele.date4", "locdate4");

        tSearch.addSelect("ele.boolean1", "locboolean1");
        tSearch.addSelect("ele.boolean2", "locboolean2");
        tSearch.addSelect("ele.boolean3", "locboolean3");
        tSearch.addSelect("ele.boolean4", "locboolean4");
        
        tSearch.addSelect("ele.templateid", "templateid");
        tSearch.addSelect("ele.building", "building");
        tSearch.addSelect("ele.position", "position");
        tSearch.addSelect("ele.gps", "locgps");
        tSearch.addSelect("ele.labelposition", "labelposition");
        tSearch.addSelect("ele.iconfile", "iconfile");
        tSearch.addSelectRelationId(tLocation.getAttribute("icon"));

        // Each key list is joined twice: the base table gives the sort value, and the language
        // table limited to el.lang gives the term.
        tSearch.addLeftJoin("tkeylist1 AS list1tbl0 ON ele.idlist1=list1tbl0.idlist1 ");
        tSearch.addSelect("list1tbl0.list1Sort", "list1sort");
        tSearch.addLeftJoin("tkeylist1Lng AS list1tbl ON ele.idlist1=list1tbl.idlist1 AND list1tbl.lang=el.lang");
        tSearch.addSelect("list1tbl.list1Term", "list1");

        tSearch.addLeftJoin("tkeylist2 AS list2tbl0 ON ele.idlist2=list2tbl0.idlist2");
        tSearch.addSelect("list2tbl0.list2Sort", "list2sort");
        tSearch.addLeftJoin("tkeylist2Lng AS list2tbl ON ele.idlist2=list2tbl.idlist2 AND list2tbl.lang=el.lang");
        tSearch.addSelect("list2tbl.list2Term", "list2");

        tSearch.addLeftJoin("tkeylist3 AS list3tbl0 ON ele.idlist3=list3tbl0.idlist3");
        tSearch.addSelect("list3tbl0.list3Sort", "loclist3sort");
        tSearch.addLeftJoin("tkeylist3Lng AS list3tbl ON ele.idlist3=list3tbl.idlist3 AND list3tbl.lang=el.lang");
        tSearch.addSelect("list3tbl.list3Term", "loclist3");

        tSearch.addLeftJoin("tkeylist4 AS list4tbl0 ON ele.idlist4=list4tbl0.idlist4");
        tSearch.addSelect("list4tbl0.list4Sort", "loclist4sort");
        tSearch.addLeftJoin("tkeylist4Lng AS list4tbl ON ele.idlist4=list4tbl.idlist4 AND list4tbl.lang=el.lang");
        tSearch.addSelect("list4tbl.list4Term", "loclist4");

        tSearch.addSelectRelationTerm(tLocation.getAttribute("plan"));
        tSearch.addLeftJoin("tdtaeleplan AS plan ON (planele.idelement=plan.idelement) ");
        tSearch.addSelect("plan.sort", "plansort");
        tSearch.addSelect("plan.idelement", "planid");
        tSearch.addSelect("plan.title", "plantitle");
        tSearch.addSelect("plan.buildingtitle", "planbuilding");

        // The observation tables are left-joined, so rows keep their location data even where the
        // observation columns are null.
        tSearch.addSelectRelationId(tLocation.getAttribute("observations"));
        tSearch.addLeftJoin("tdtaEleObservation AS observation ON observation.idelement=observationsrel.elementTo");
        tSearch.addLeftJoin("tdtaElement AS observationelement ON observationelement.idelement=observationsrel.elementTo");
        tSearch.addSelectRelationTerm(tObservation.getAttribute("responsible"));
        tSearch.addSelect("observation.idelement", "observationid");
        tSearch.addSelect("observation.number", "observationnumber");
        tSearch.addSelect("observation.title", "observationtitle");
        tSearch.addSelect("observation.editor", "editor");
        tSearch.addSelect("observation.duedate", "duedate");
        tSearch.addSelect("observation.donedate", "donedate");
        tSearch.addSelect("observation.done", "done");
        tSearch.addSelect("observation.idtype", "idtype");
        tSearch.addSelect("obstypetbl.obstypeterm", "type");
        tSearch.addSelect("observation.referencedate", "referencedate");
        tSearch.addSelect("observation.description", "observationdescription");
        tSearch.addSelect("observation.hasimage", "hasimage");
        tSearch.addSelect("observation.hasaudio", "hasaudio");
        tSearch.addSelect("observation.code", "code");
        tSearch.addSelect("observation.freetext1", "freetext1");
        tSearch.addSelect("observation.freetext2", "freetext2");
        tSearch.addSelect("observation.freetext3", "freetext3");
        tSearch.addSelect("observation.langtext1", "langtext1");
        tSearch.addSelect("observation.langtext2", "langtext2");
        tSearch.addSelect("observation.float1", "float1");
        tSearch.addSelect("observation.float2", "float2");
        tSearch.addSelect("observation.float3", "float3");
        tSearch.addSelect("observation.float4", "float4");
        tSearch.addSelect("observation.measure", "measure");
        tSearch.addSelect("observation.rpz", "risk");
        tSearch.addSelect("observation.quantity", "quantity");
        tSearch.addLeftJoin("tkeyObstypeLng AS obstypetbl ON observation.idType=obstypetbl.idObstype AND obstypetbl.lang=el.lang");

        tSearch.addLeftJoin("tkeyObservationtype AS observationtypetbl0 ON observation.idObservationtype=observationtypetbl0.idObservationtype");
        tSearch.addSelect("observationtypetbl0.observationtypeSort", "observationtypesort");
        tSearch.addSelect("observationtypetbl0.idobservationtype", "observationtypeid");
        tSearch.addLeftJoin("tkeyObservationtypeLng AS observationtypetbl ON observation.idObservationtype=observationtypetbl.idObservationtype AND observationtypetbl.lang=el.lang");
        tSearch.addSelect("observationtypetbl.observationtypeTerm", "observationtype");
        tSearch.addLeftJoin("tkeypriority AS prioritytbl0 ON observation.idpriority=prioritytbl0.idpriority");
        tSearch.addSelect("prioritytbl0.prioritySort", "prioritysort");
        tSearch.addSelect("prioritytbl0.idpriority", "priorityid");
        tSearch.addLeftJoin("tkeypriorityLng AS prioritytbl ON observation.idpriority=prioritytbl.idpriority AND prioritytbl.lang=el.lang");
        tSearch.addSelect("prioritytbl.priorityTerm", "priority");
        tSearch.addLeftJoin("tkeytopic AS topictbl0 ON observation.idtopic=topictbl0.idtopic");
        tSearch.addSelect("topictbl0.topicSort", "topicsort");
        tSearch.addSelect("topictbl0.idtopic", "topicid");
        tSearch.addLeftJoin("tkeytopicLng AS topictbl ON observation.idtopic=topictbl.idtopic AND topictbl.lang=el.lang");
        tSearch.addSelect("topictbl.topicTerm", "topic");

        // Full number made of the location number, a dot and the observation number, e.g. "12.3".
        // A missing observation number shows as 0.
        tSearch.addSelect((tPrenumber ? "IFNULL(ele.prenumber,'') || " : "") + "IFNULL(ele.number,0)" + (tPostnumber ? "|| IFNULL(ele.postnumber,'') " : "") + " || '.' || IFNULL(observation.number,0)", "fullnumber");

        // Company contact of the observation through the 'observationcompany' relation. The join
        // is a left join, so observations without a contact stay.
        tSearch.addLeftJoin("tdtaRelation AS contactrel ON (observation.idelement=contactrel.elementFrom AND contactrel.relationcode='observationcompany') ");
        tSearch.addLeftJoin("tdtaEleCompany AS contact ON contactrel.elementTo=contact.idelement");
        tSearch.addSelect("contact.name", "contactname");
        tSearch.addSelect("contact.email", "contactemail");
        tSearch.addSelect("contact.tel", "contacttel");

        // Event filter
        if (!(getEventId().isEmpty())) {
            tFilterActive = true;
            String tEventCondition = null;
            String tEventIdList = Util.toSqlString(getEventId().getList());
            // Each option turns the chosen events into an observation condition. An element is
            // linked to an event by 'historyevent' and to observations by 'historyobservation',
            // and plans link through 'plannedobservations'.
            switch (eventOption) {
                // Keeps observations that have no history link to any of the chosen events.
                case EVENT_DATE_NOTCONTROLLED:
                    tEventCondition = "observation.idelement NOT IN (SELECT r2.elementto FROM tdtaRelation AS r1 INNER JOIN tdtaRelation AS r2 ON (r1.elementFrom=r2.elementFrom) WHERE r1.elementTo IN " + tEventIdList + " AND r1.relationcode='historyevent' AND r2.relationcode='historyobservation')";
                    break;
                // Keeps observations with a history link to one of the chosen events.
                case EVENT_DATE_CONTROLLED:
                    tSearch.addLeftJoin("tdtaRelation AS historyrel ON (observation.idelement=historyrel.elementTo AND historyrel.relationcode='historyobservation') ");
                    tEventCondition = "(historyrel.elementFrom IN (SELECT elementFrom FROM tdtaRelation WHERE elementTo IN " + tEventIdList + " AND relationcode='historyevent') )";
                    break;
                // Compares the creation date with each event's date attribute and OR-combines the
                // results, so two events give "(observation.creationdate = ... OR
                // observation.creationdate = ...)".
                case EVENT_DATE_CREATED:
                    StringBuilder tList = new StringBuilder();
                    boolean tFirst = true;
                    for (long tEventId : getEventId().getList()) {
                        String tEventDate = project.getDatastorage().getElementAttribute(tEventId, "date");
                        if (!tFirst) {
                            tList.append(" OR ");
                        }
                        tList.append("observation.creationdate = " + Util.toSqlString(tEventDate) + " ");
                        tFirst = false;
                    }
                    if (!tFirst) {
                        tEventCondition = "(" + tList.toString() + ") ";
                    }
                    break;
                // Keeps observations planned for one of the events that are not yet linked to them
                // through history.
                case EVENT_DATE_TODO:
                    tSearch.addLeftJoin("tdtaRelation AS plannedforrel ON (observation.idelement=plannedforrel.elementTo AND plannedforrel.relationcode='plannedobservations') ");
                    tEventCondition = "(observation.idelement NOT IN (SELECT r2.elementto FROM tdtaRelation AS r1 INNER JOIN tdtaRelation AS r2 ON (r1.elementFrom=r2.elementFrom) WHERE r1.elementTo IN " + tEventIdList + " AND r1.relationcode='historyevent' AND r2.relationcode='historyobservation') ";
                    tEventCondition += " AND plannedforrel.elementFrom IN " + tEventIdList + ")";
                    break;
                // Keeps observations planned for one of the events, whether or not they have been
                // checked.
                case EVENT_DATE_PLANNED:
                    tSearch.addLeftJoin("tdtaRelation AS plannedforrel ON (observation.idelement=plannedforrel.elementTo AND plannedforrel.relationcode='plannedobservations') ");
                    tEventCondition = "plannedforrel.elementFrom IN " + tEventIdList + " ";
                    break;
            }

            tSearch.addWhere(tEventCondition);
        }

        // Date
        if (eventFromDate != null || eventUntilDate != null) {
            // Keeps observations whose history element is linked to an event dated within the
            // bounds. Both bounds are inclusive and are formatted as SQL dates in the project time
            // zone. With only the until date, the inner query reads "... WHERE date <= '...'".
            tFilterActive = true;
            String tEventCondition = "SELECT idelement FROM tdtaEleEvent WHERE ";
            if (eventFromDate != null) {
                tEventCondition = "SELECT idelement FROM tdtaEleEvent WHERE date >= " + "'" + Util.formatDate(eventFromDate, Util.DATE_SQL, project.getTimeZone()) + "'";
            }
            if (eventUntilDate != null) {
                if (eventFromDate != null) {
                    tEventCondition += " AND ";
                }
                tEventCondition += "date <= " + "'" + Util.formatDate(eventUntilDate, Util.DATE_SQL, project.getTimeZone()) + "'";
            }
            // The same historyrel join text is also added by the controlled-event branch and the
            // hide branch.
            tSearch.addLeftJoin("tdtaRelation AS historyrel ON (observation.idelement=historyrel.elementTo AND historyrel.relationcode='historyobservation') ");
            tSearch.addWhere("historyrel.elementFrom IN (SELECT elementFrom FROM tdtaRelation WHERE elementTo IN (" + tEventCondition + ") AND relationcode='historyevent')");
        }
        // An empty id list adds no condition.
        if (getObservationIds().size() == 1) {
            tFilterActive = true;
            tSearch.addWhere("observation.idelement = " + getObservationIds().get(0));
        } else if (getObservationIds().size() > 1) {
            tFilterActive = true;
            tSearch.addWhere("observation.idelement IN " + Util.toSqlString(getObservationIds()));
        }
        // The text criteria below share one pattern: "~" matches empty or null, "" adds nothing,
        // and anything else is lowercased and wrapped in '%' for a substring LIKE. For example,
        // "Crack" becomes the pattern %crack%, quoted by Util.toSqlString.
        if ("~".equals(getObsTitle())) {
            tFilterActive = true;
            tSearch.addWhere("observation.title=''"
                    + " OR observation.title IS NULL");
        } else if (!"".equals(getObsTitle())) {
            tFilterActive = true;
            tSearch.addWhere("lower(observation.title)"
                    + " LIKE " + Util.toSqlString("%" + getObsTitle().toLowerCase() + "%"));
        }

        // The free text searches title or description, but "~" tests only the title.
        if ("~".equals(getObsTextFilter())) {
            tFilterActive = true;
            tSearch.addWhere("observation.title=''"
                    + " OR observation.title IS NULL");
        } else if (!"".equals(getObsTextFilter())) {
            tFilterActive = true;
            tSearch.addWhere("lower(observation.title)"
                    + " LIKE " + Util.toSqlString("%" + getObsTextFilter().toLowerCase() + "%")
                    + " OR lower(observation.description)"
                    + " LIKE " + Util.toSqlString("%" + getObsTextFilter().toLowerCase() + "%"));
        }

        if ("~".equals(getObsCode())) {
            tFilterActive = true;
            tSearch.addWhere("observation.code=''"
                    + " OR observation.code IS NULL");
        } else if (!"".equals(getObsCode())) {
            tFilterActive = true;
            tSearch.addWhere("lower(observation.code)"
                    + " LIKE " + Util.toSqlString("%" + getObsCode().toLowerCase() + "%"));
        }

        if ("~".equals(getObsFreetext1())) {
            tFilterActive = true;
            tSearch.addWhere("observation.freetext1=''"
                    + " OR observation.freetext1 IS NULL");
        } else if (!"".equals(getObsFreetext1())) {
            tFilterActive = true;
            tSearch.addWhere("lower(observation.freetext1)"
                    + " LIKE " + Util.toSqlString("%" + getObsFreetext1().toLowerCase() + "%"));
        }

        if ("~".equals(getObsFreetext2())) {
            tFilterActive = true;
            tSearch.addWhere("observation.freetext2=''"
                    + " OR observation.freetext2 IS NULL");
        } else if (!"".equals(getObsFreetext2())) {
            tFilterActive = true;
            tSearch.addWhere("lower(observation.freetext2)"
                    + " LIKE " + Util.toSqlString("%" + getObsFreetext2().toLowerCase() + "%"));
        }

        if ("~".equals(getObsFreetext3())) {
            tFilterActive = true;
            tSearch.addWhere("observation.freetext3=''"
                    + " OR observation.freetext3 IS NULL");
        } else if (!"".equals(getObsFreetext3())) {
            tFilterActive = true;
            tSearch.addWhere("lower(observation.freetext3)"
                    + " LIKE " + Util.toSqlString("%" + getObsFreetext3().toLowerCase() + "%"));
        }

        // The quantity column is matched as text, like the other fields.
        if ("~".equals(getObsAmount())) {
            tFilterActive = true;
            tSearch.addWhere("observation.quantity=''"
                    + " OR observation.quantity IS NULL");
        } else if (!"".equals(getObsAmount())) {
            tFilterActive = true;
            tSearch.addWhere("lower(observation.quantity)"
                    + " LIKE " + Util.toSqlString("%" + getObsAmount().toLowerCase() + "%"));
        }

        // -9 among the company items also admits observations without a contact: items 4 and -9
        // give an IN list OR contact.idelement IS NULL.
        if (!(getCompanyId().isEmpty())) {
            tFilterActive = true;
            boolean tWithIsNull = getCompanyId().items.contains(-9L);
            tSearch.addWhere("contact.idelement IN " + Util.toSqlString(getCompanyId().getList())
                    + (tWithIsNull ? " OR contact.idelement IS NULL" : ""));
        }

        // Keeps observations due on or before the given date, compared as an SQL date string.
        if (getDuedate() != null) {
            tFilterActive = true;
            tSearch.addWhere("observation.duedate"
                    + " <= '" + Util.formatDate(getDuedate(), Util.DATE_SQL, project.getTimeZone()) + "'");
        }

        // Year and month apply independently, so month 3 alone matches March of any year.
        if (getDuedateYear() > 0) {
            tFilterActive = true;
            tSearch.addWhere("year(observation.duedate) = " + getDuedateYear());
        }
        if (getDuedateMonth() > 0) {
            tFilterActive = true;
            tSearch.addWhere("month(observation.duedate) = " + getDuedateMonth());
        }

        // Parsing order matters: ">=" is tested before ">" and "<=" before "<", because ">=5" also
        // starts with ">". A leading '-' means an upper bound and a trailing '-' a lower bound, so
        // negative values cannot be expressed.
        if ("~".equals(getObsRisk())) {
            tFilterActive = true;
            tSearch.addWhere("observation.rpz=''"
                    + " OR observation.rpz IS NULL");
        } else if (!"".equals(getObsRisk())) {
            // A value containing ';' adds no risk condition and does not set tFilterActive.
            String tCondition = getObsRisk();
            if (tCondition.indexOf(";") < 0) {
                tFilterActive = true;
                // toSqlNumber lets only numbers reach the SQL. A bad part throws before addWhere,
                // so the whole risk condition is dropped and a warning is logged, although
                // tFilterActive is already set. Examples: "-8" gives rpz <= 8, "3-" gives rpz >=
                // 3, "3-8" gives rpz >= 3 AND rpz <= 8, and "7" gives rpz = 7.
                try {
                    if (tCondition.startsWith(">=")) {
                        tSearch.addWhere("observation.rpz >= " + toSqlNumber(tCondition.substring(2)));
                    } else if (tCondition.startsWith(">")) {
                        tSearch.addWhere("observation.rpz > " + toSqlNumber(tCondition.substring(1)));
                    } else if (tCondition.startsWith("<=")) {
                        tSearch.addWhere("observation.rpz <= " + toSqlNumber(tCondition.substring(2)));
                    } else if (tCondition.startsWith("<")) {
                        tSearch.addWhere("observation.rpz < " + toSqlNumber(tCondition.substring(1)));
                    } else if (tCondition.startsWith("-")) {
                        tSearch.addWhere("observation.rpz <= " + toSqlNumber(tCondition.substring(1)));
                    } else if (tCondition.endsWith("-")) {
                        tSearch.addWhere("observation.rpz >= " + toSqlNumber(tCondition.substring(0, tCondition.indexOf("-"))));
                    } else if (tCondition.indexOf("-") > 0) {
                        String[] tRange = tCondition.split("-");
                        tSearch.addWhere("observation.rpz >= " + toSqlNumber(tRange[0]) + " AND observation.rpz <= " + toSqlNumber(tRange[1]));
                    } else {
                        tSearch.addWhere("observation.rpz = " + toSqlNumber(tCondition));
                    }
                } catch (NumberFormatException e) {
                    ThemisLogger.logger.warning("Invalid risk filter value: " + e.getLocalizedMessage());
                }
            }
        }

        // Plan and building are location criteria and do not set tFilterActive.
        if (!(getPlanId().isEmpty())) {
            boolean tWithIsNull = getPlanId().getList().contains(-9L);
            tSearch.addWhereRelationId(tLocation.getAttribute("plan"), "IN", Util.toSqlString(getPlanId().getList()), tWithIsNull);
        }
        // A location passes when its plan belongs to one of the buildings through 'planbuilding',
        // or when the location element itself is one of the listed ids.
        if (!(getLocBuildingId().isEmpty())) {
            CmsAttribute tRelCode = tLocation.getAttribute("plan");

            String tRelTable = tSearch.getAlias(tRelCode);
            tSearch.addRelationJoin(tRelCode, false);

            tSearch.addWhere(
                    tRelTable + "rel.elementTo IN (SELECT elementfrom FROM tdtaRelation WHERE elementto IN " + Util.toSqlString(getLocBuildingId().getList()) + " AND relationcode='planbuilding') "
                    + "OR e.idelement IN " + Util.toSqlString(getLocBuildingId().getList())
            );
        }
        // Only -1 marks an open side here: (3,-1) gives ele.number >= 3, (-1,5) gives ele.number
        // <= 5, (3,5) gives BETWEEN 3 AND 5, and (-1,-1) adds nothing. All parts are OR-combined
        // into one condition.
        if (getLocRange() != null && !getLocRange().isEmpty()) {
            StringBuilder tCondition = new StringBuilder();
            for (Pair<Integer, Integer> tPair : getLocRange()) {
                if (tPair.value1 == -1 || tPair.value2 == -1) {
                    if (tPair.value1 != -1) {
                        if (tCondition.length() > 0) {
                            tCondition.append(" OR ");
                        }
                        tCondition.append("(ele.number >= ").append(tPair.value1).append(")");
                    } else if (tPair.value2 != -1) {
                        if (tCondition.length() > 0) {
                            tCondition.append(" OR ");
                        }
                        tCondition.append("(ele.number <= ").append(tPair.value2).append(")");
                    }
                } else {
                    if (tCondition.length() > 0) {
                        tCondition.append(" OR ");
                    }
                    tCondition.append("(ele.number BETWEEN ").append(tPair.value1).append(" AND ").append(tPair.value2).append(")");
                }
            }
            if (tCondition.length() > 0) {
                tSearch.addWhere(tCondition.toString());
            }
        }
        if (locationId > 0) {
            tSearch.addWhere("e.idelement = " + locationId);
        }
        // The location text criteria follow the same "~" and substring rules as the observation
        // texts but never set tFilterActive.
        if ("~".equals(locationTitle)) {
            tSearch.addWhere("el.title=''"
                    + " OR el.title IS NULL");
        } else if (!"".equals(locationTitle)) {
            tSearch.addWhere("lower(el.title)"
                    + " LIKE " + Util.toSqlString("%" + getLocationTitle().toLowerCase() + "%"));
        }
        if ("~".equals(locTextFilter)) {
            tSearch.addWhere("el.title=''"
                    + " OR el.title IS NULL");
        } else if (!"".equals(locTextFilter)) {
            // The description is searched as well only when that location attribute is in use.
            String tLocText = "lower(el.title)"
                    + " LIKE " + Util.toSqlString("%" + getLocTextFilter().toLowerCase() + "%");
            if (application.getSettings().getLocationAttribute("description").isUsed()) {
                tLocText += " OR lower(ele.description)"
                        + " LIKE " + Util.toSqlString("%" + getLocTextFilter().toLowerCase() + "%");
            }
            tSearch.addWhere(tLocText);
        }
        // locText1 and locText2 match the code and code2 columns; locText3 and locText4 match
        // text3 and text4.
        if ("~".equals(locText1)) {
            tSearch.addWhere("ele.code=''"
                    + " OR ele.code IS NULL");
        } else if (!"".equals(locText1)) {
            tSearch.addWhere("lower(ele.code)"
                    + " LIKE " + Util.toSqlString("%" + getLocText1().toLowerCase() + "%"));
        }
        if ("~".equals(locText2)) {
            tSearch.addWhere("ele.code2=''"
                    + " OR ele.code2 IS NULL");
        } else if (!"".equals(locText2)) {
            tSearch.addWhere("lower(ele.code2)"
                    + " LIKE " + Util.toSqlString("%" + getLocText2().toLowerCase() + "%"));
        }
        if ("~".equals(getLocText3())) {
            tSearch.addWhere("ele.text3=''"
                    + " OR ele.text3 IS NULL");
        } else if (!"".equals(getLocText3())) {
            tSearch.addWhere("lower(ele.text3)"
                    + " LIKE " + Util.toSqlString("%" + getLocText3().toLowerCase() + "%"));
        }
        if ("~".equals(getLocText4())) {
            tSearch.addWhere("ele.text4=''"
                    + " OR ele.text4 IS NULL");
        } else if (!"".equals(getLocText4())) {
            tSearch.addWhere("lower(ele.text4)"
                    + " LIKE " + Util.toSqlString("%" + getLocText4().toLowerCase() + "%"));
        }

        // The long text criteria match longtext1 to longtext4 by the same rules.
        if ("~".equals(getLocLongtext1())) {
            tSearch.addWhere("ele.longtext1=''"
                    + " OR ele.longtext1 IS NULL");
        } else if (!"".equals(getLocLongtext1())) {
            tSearch.addWhere("lower(ele.longtext1)"
                    + " LIKE " + Util.toSqlString("%" + getLocLongtext1().toLowerCase() + "%"));
        }
        if ("~".equals(getLocLongtext2())) {
            tSearch.addWhere("ele.longtext2=''"
                    + " OR ele.longtext2 IS NULL");
        } else if (!"".equals(getLocLongtext2())) {
            tSearch.addWhere("lower(ele.longtext2)"
                    + " LIKE " + Util.toSqlString("%" + getLocLongtext2().toLowerCase() + "%"));
        }
        if ("~".equals(getLocLongtext3())) {
            tSearch.addWhere("ele.longtext3=''"
                    + " OR ele.longtext3 IS NULL");
        } else if (!"".equals(getLocLongtext3())) {
            tSearch.addWhere("lower(ele.longtext3)"
                    + " LIKE " + Util.toSqlString("%" + getLocLongtext3().toLowerCase() + "%"));
        }
        if ("~".equals(getLocLongtext4())) {
            tSearch.addWhere("ele.longtext4=''"
                    + " OR ele.longtext4 IS NULL");
        } else if (!"".equals(getLocLongtext4())) {
            tSearch.addWhere("lower(ele.longtext4)"
                    + " LIKE " + Util.toSqlString("%" + getLocLongtext4().toLowerCase() + "%"));
        }
        
        String tBarcodeFilter = getLocBarcode();

        // The barcode pattern is used as given, without added '%'. "AB%" finds barcodes starting
        // with AB, while a value without wildcards must match the whole barcode.
        if ("~".equals(tBarcodeFilter)) {
            tSearch.addWhere("ele.barcode=''"
                    + " OR ele.barcode IS NULL");
        } else if (!"".equals(tBarcodeFilter)) {
            tSearch.addWhere("%".equals(tBarcodeFilter) ? "ele.barcode!='' AND ele.barcode IS NOT NULL" : "ele.barcode"
                    + " LIKE " + Util.toSqlString(tBarcodeFilter));
        }
        // A flag adds a condition only for YES or NO, and NO also accepts null.
        switch (getLocFlag1().getValue()) {
            case NO:
                tSearch.addWhere("ele.boolean1 IS NULL OR NOT ele.boolean1");
                break;
            case YES:
                tSearch.addWhere("ele.boolean1");
                break;
        }
        switch (getLocFlag2().getValue()) {
            case NO:
                tSearch.addWhere("ele.boolean2 IS NULL OR NOT ele.boolean2");
                break;
            case YES:
                tSearch.addWhere("ele.boolean2");
                break;
        }
        switch (getLocFlag3().getValue()) {
            case NO:
                tSearch.addWhere("ele.boolean3 IS NULL OR NOT ele.boolean3");
                break;
            case YES:
                tSearch.addWhere("ele.boolean3");
                break;
        }
        switch (getLocFlag4().getValue()) {
            case NO:
                tSearch.addWhere("ele.boolean4 IS NULL OR NOT ele.boolean4");
                break;
            case YES:
                tSearch.addWhere("ele.boolean4");
                break;
        }

        // -9 among the list ids also admits locations that have no value in that list.
        if (!(getLocList1().isEmpty())) {
            boolean tWithIsNull = this.locList1.items.contains(-9L);
            tSearch.addWhere("ele.idlist1 IN " + Util.toSqlString(locList1.getList()) + (tWithIsNull ? " OR ele.idlist1 IS NULL" : ""));
        }
        if (!(getLocList2().isEmpty())) {
            boolean tWithIsNull = locList2.items.contains(-9L);
            tSearch.addWhere("ele.idlist2 IN " + Util.toSqlString(locList2.getList()) + (tWithIsNull ? " OR ele.idlist2 IS NULL" : ""));
        }
        if (!(getLocList3().isEmpty())) {
            boolean tWithIsNull = locList3.items.contains(-9L);
            tSearch.addWhere("ele.idlist3 IN " + Util.toSqlString(locList3.getList()) + (tWithIsNull ? " OR ele.idlist3 IS NULL" : ""));
        }
        if (!(getLocList4().isEmpty())) {
            boolean tWithIsNull = locList4.items.contains(-9L);
            tSearch.addWhere("ele.idlist4 IN " + Util.toSqlString(locList4.getList()) + (tWithIsNull ? " OR ele.idlist4 IS NULL" : ""));
        }
        

        // Taken together, OPEN keeps not-done observations of types 1 and 4. Rows without an
        // observation have a null idtype and drop out once any status is set.
        if (getStatus() == STATUS_OPEN) {
            tFilterActive = true;
            // done is tested as null, as the text 'false' and as a boolean, so all three forms
            // count as not done.
            tSearch.addWhere("observation.done IS NULL OR observation.done IS 'false' OR NOT observation.done");
            tSearch.addWhere("observation.idtype=1 OR observation.idtype=4");
        } else if (getStatus() == STATUS_OPEN_CHECK) {
            tFilterActive = true;
            tSearch.addWhere("observation.done IS NULL OR observation.done IS 'false' OR NOT observation.done OR observation.idtype=3");
            tSearch.addWhere("observation.idtype=1 OR observation.idtype=4 OR observation.idtype=2");
        } else if (getStatus() == STATUS_OPEN_INFO) {
            tFilterActive = true;
            tSearch.addWhere("observation.done IS NULL OR observation.done IS 'false' OR NOT observation.done OR observation.idtype=3");
            tSearch.addWhere("observation.idtype=1 OR observation.idtype=4 OR observation.idtype=3");
        } else if (getStatus() == STATUS_DONE) {
            tFilterActive = true;
            tSearch.addWhere("observation.done");
            tSearch.addWhere("observation.idtype=1 OR observation.idtype=4");
        }
        // Hiding applies only when status is neither OPEN nor DONE, because those two already
        // decide whether done observations show.
        int tHide = application.getSettings().getDisplayHideDoneTask();
        if (tHide > 0 && getStatus() != STATUS_OPEN && getStatus() != STATUS_DONE) { // Hide is active and no status open or done is active
            // Keep locations shown always, observations not done and observations of type 2 or 3;
            // with option 2 also the done observations of the current event
            String tHideCondition = "ele.showalways OR observation.done IS NULL OR NOT observation.done OR observation.idtype IN (3,2) ";
            if (tHide == ThemisSettings.DISPLAY_HIDE_DONE_ALWAYS_EXCEPT_EVENT) {
                // The event exception applies only when a current event id of 0 or more exists;
                // otherwise the base hide condition is used.
                long tHistoryevent = project.getCurrentEventId();
                if (tHistoryevent >= 0) {
                    tSearch.addLeftJoin("tdtaRelation AS historyrel ON (observation.idelement=historyrel.elementTo AND historyrel.relationcode='historyobservation') ");
                    tHideCondition = "ele.showalways OR observation.done IS NULL OR NOT observation.done OR observation.idtype IN (3,2)  OR (historyrel.elementFrom IN (SELECT elementFrom FROM tdtaRelation WHERE elementTo = " + tHistoryevent + " AND relationcode='historyevent'))";
                }
            }
            tSearch.addWhere(tHideCondition);
        }
        // -9 among the observation type ids also admits observations without a type.
        if (!(getObsType().isEmpty())) {
            tFilterActive = true;
            boolean tWithIsNull = obsTypeList.items.contains(-9L);
            tSearch.addWhere("observation.idobservationtype IN " + Util.toSqlString(getObsType().getList()) + (tWithIsNull ? " OR observation.idobservationtype IS NULL" : ""));
        }
        // The real type list has no -9 handling, unlike the other observation lists.
        if (!(getObsRealType().isEmpty())) {
            tFilterActive = true;
            tSearch.addWhere("observation.idtype IN " + Util.toSqlString(getObsRealType().getList()));
        }
        if (!(getPriority().isEmpty())) {
            tFilterActive = true;
            boolean tWithIsNull = priorityList.items.contains(-9L);
            tSearch.addWhere("observation.idpriority IN " + Util.toSqlString(getPriority().getList()) + (tWithIsNull ? " OR observation.idpriority IS NULL" : ""));
        }
        if (!(getTopic().isEmpty())) {
            tFilterActive = true;
            boolean tWithIsNull = topicList.items.contains(-9L);
            tSearch.addWhere("observation.idtopic IN " + Util.toSqlString(getTopic().getList()) + (tWithIsNull ? " OR observation.idtopic IS NULL" : ""));
        }
        // Location group ids, passed with the -9 null option in the same way as the plan ids.
        if (!(getLocGroupId().isEmpty())) {
            boolean tWithIsNull = getLocGroupId().getList().contains(-9L);
            tSearch.addWhereRelationId(tLocation.getAttribute("locationgroup"), "IN", Util.toSqlString(getLocGroupId().getList()), tWithIsNull);
        }

        // Hide locations without observations
        if (!emptyLocations) {
            // Keeps only rows that have an observation element.
            tSearch.addWhere("observationelement.idelement IS NOT NULL");
        }

        // Rows without an observation have a null deleted column and pass. getFilteredLocations
        // passes false, so with location-only criteria deleted observations are not removed from
        // its rows or counts.
        if (pWithoutDeleted || tFilterActive) {
            tSearch.addWhere("observationelement.deleted IS NULL or NOT observationelement.deleted");
        }

        // Default sort: the location number parts, then the observation number. Callers that pass
        // an order replace it.
        tSearch.setSort((application.getSettings().getLocationAttribute("prefixsuffix").isUsed() ? "ele.prenumber," : "")
                + "ele.number,"
                + (application.getSettings().getLocationAttribute("suffix").isUsed() ? "ele.postnumber," : "")
                + "observation.number");
        return tSearch;
    }
    ;

    /**
     * Parses the trimmed text as a decimal and prints it without an exponent, so " 7 " gives "7"
     * and "1e3" gives "1000". Anything else throws NumberFormatException.
     */
    private static String toSqlNumber(String pValue) {
        return new java.math.BigDecimal(pValue.trim()).toPlainString();
    }

    /**
     * Restricts the filtered observations to the project's selection. The where clause is stored
     * as the cache key, so later calls of getFilteredObservations() also return only the selection
     * until the keys are reset.
     */
    public List<DataRecord> getSelectedObservations() {
        return getFilteredObservations(null, "observationelement.idelement in " + Util.toSqlString(application.getProject().getSelectedObservationIds()));
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    public ThemisFilterListItem getTopic() {
        return topicList;
    }

    public boolean hasCurrentPlanFilter() {
        return currentPlanFilter;
    }

    /**
     * @return the empty
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * @return the externalModification
     */
    public boolean isExternalModification() {
        return externalModification;
    }

    /**
     * @return the showDeleted
     */
    public boolean isShowDeleted() {
        return showDeleted;
    }

    public boolean isTriggerEnabled() {
        return triggerEnabled;
    }

    /**
     * Loads the stored filter with the project user, then switches triggers off and on. The
     * switch-on sends FILTER_CHANGED and leaves triggers enabled in every case.
     */
    public void load(long pFilterId) {
        load(pFilterId, project.getUser());
        setTriggerEnabled(false);
        setTriggerEnabled(true);
    }

    /**
     * Restores the snapshot from the last clearAll if nothing has been set since, then clears the
     * snapshot so it is restored only once. setFilter notifies and enables triggers.
     */
    @Override
    public void reapply() {
        if (defaultFilter != null && this.isEmpty()) {
            setFilter(defaultFilter);
            defaultFilter.clearAll(false);
        }
    }

    /**
     * Drops both caches and their keys. lastLocationWhere is kept, but keys are only compared
     * while a cache exists.
     */
    public synchronized void resetSearchResult() {
        filteredLocationCache = null;
        filteredObservationCache = null;
        lastLocationSort = null;
        lastObservationSort = null;
        lastObservationWhere = null;
    }

    /**
     * The presets share one pattern: save the trigger state, switch triggers off, clear without
     * notifying (which still snapshots the old criteria into defaultFilter), set the criteria, and
     * switch triggers back on only if they were on before, which sends FILTER_CHANGED. Here only a
     * positive current event id has any effect.
     */
    public void setCurrentEventFilter() {
        long tEventId = application.getProject().getCurrentEventId();
        if (tEventId > 0) {
            boolean tTrigger = triggerEnabled;
            setTriggerEnabled(false);
            clearAll(false);

            getEventId().setItem(tEventId, null);
            setEventOption(EVENT_DATE_CONTROLLED, null);
            if (tTrigger) {
                setTriggerEnabled(true);
            }
        }

    }

    /**
     * Takes the plan id from the application singleton rather than from this filter's application,
     * and sets the flag after the plan.
     */
    public void setCurrentPlanFilter() {
        boolean tTrigger = triggerEnabled;
        setTriggerEnabled(false);
        clearAll(false);
        getPlanId().setItem(ThemisApplication.getInstance().getProject().getCurrentPlanId(), this);
        currentPlanFilter = true;
        if (tTrigger) {
            setTriggerEnabled(true);
        }

    }

    /**
     * @param pYear the duedate year to set
     * @param pMonth the duedate month to set
     */
    public void setDuedate(int pYear, int pMonth, Object pSource) {
        // A year or month of 0 leaves that part unfiltered.
        duedateYear = pYear;
        duedateMonth = pMonth;
        fireChanged(pSource);

    }

    /**
     * @param pDuedate the duedate to set
     */
    public void setDuedate(Date pDuedate, Object pSource) {
        this.duedate = pDuedate;
        fireChanged(pSource);
    }

    /**
     * Preset for open or to-check observations due on or before the appointment reference date.
     */
    public void setDuedateFilter() {
        boolean tTrigger = triggerEnabled;
        Date tDate = application.getAppointmentInfoDate();
        setTriggerEnabled(false);
        clearAll(false);
        setDuedate(tDate, this);
        setStatus(ThemisFilter.STATUS_OPEN_CHECK, this);
        if (tTrigger) {
            setTriggerEnabled(true);
        }

    }

    /**
     * No fireChanged is called here, so cached results stay until the next reset or change.
     */
    public void setEmptyLocation(boolean pEmptyLocation) {
        this.emptyLocations = pEmptyLocation;
    }

    /**
     * @param eventMonth the eventMonth to set
     */
    @Deprecated
    public void setEventMonth(int eventMonth, Object pSource) {
        this.eventMonth = eventMonth;
        fireChanged(pSource);
    }

    /**
     * Takes effect only while eventIdList is non-empty.
     */
    public void setEventOption(int pEventOption, Object pSource) {
        this.eventOption = pEventOption;
        fireChanged(pSource);
    }

    /**
     * @param eventQuarter the eventQuarter to set
     */
    @Deprecated
    public void setEventQuarter(int eventQuarter, Object pSource) {
        this.eventQuarter = eventQuarter;
        fireChanged(pSource);
    }

    /**
     * Set the event.date attributewith which elements the filter should be
     * applied.
     *
     * @param pFrom
     * @param pUntil
     * @param pSource
     */
    public void setEventRange(Date pFrom, Date pUntil, Object pSource) {
        // A null bound leaves that side open, and two nulls remove the date condition.
        eventFromDate = pFrom;
        eventUntilDate = pUntil;
        fireChanged(pSource);
    }

    /**
     * @param eventYear the eventYear to set
     */
    @Deprecated
    public void setEventYear(int eventYear, Object pSource) {
        this.eventYear = eventYear;
        fireChanged(pSource);
    }

    /**
     * @param externalModification the externalModification to set
     */
    public void setExternalModification(boolean externalModification) {
        this.externalModification = externalModification;
    }

    public void setFilter(ThemisFilter pFilter) {
        setFilter(pFilter, true);
    }

    /**
     * Copies every criterion of pFilter by value, without going through the setters, resets the
     * caches and takes over pFilter's empty state. This filter keeps its own trigger flag; with
     * pNotify it then enables triggers and sends FILTER_CHANGED, even if they were off before.
     * currentPlanFilter and emptyLocations are not copied.
     */
    public void setFilter(ThemisFilter pFilter, boolean pNotify) {
        boolean tTrigger = triggerEnabled;
        eventIdList.setList(pFilter.eventIdList.getList());
        companyIdList.setList(pFilter.companyIdList.getList());
        locGroupList.setList(pFilter.locGroupList.getList());
        locList1.setList(pFilter.locList1.getList());
        locList2.setList(pFilter.locList2.getList());
        locList3.setList(pFilter.locList3.getList());
        locList4.setList(pFilter.locList4.getList());
        obsRealTypeList.setList(pFilter.obsRealTypeList.getList());
        obsTypeList.setList(pFilter.obsTypeList.getList());
        priorityList.setList(pFilter.priorityList.getList());
        topicList.setList(pFilter.topicList.getList());
        locBuildingList.setList(pFilter.locBuildingList.getList());
        planList.setList(pFilter.planList.getList());
        locBarcode = new String(pFilter.locBarcode);
        locLongtext1 = new String(pFilter.locLongtext1);
        locLongtext2 = new String(pFilter.locLongtext2);
        locLongtext3 = new String(pFilter.locLongtext3);
        locLongtext4 = new String(pFilter.locLongtext4);
        locText1 = new String(pFilter.locText1);
        locText2 = new String(pFilter.locText2);
        locText3 = new String(pFilter.locText3);
        locText4 = new String(pFilter.locText4);
        locFlag1.setValue(pFilter.getLocFlag1().getValue(), null);
        locFlag2.setValue(pFilter.getLocFlag2().getValue(), null);
        locFlag3.setValue(pFilter.getLocFlag3().getValue(), null);
        locFlag4.setValue(pFilter.getLocFlag4().getValue(), null);


        locTextFilter = new String(pFilter.locTextFilter);
        locationTitle = new String(pFilter.locationTitle);

        obsAmount = new String(pFilter.obsAmount);
        obsCode = new String(pFilter.obsCode);
        obsFreetext1 = new String(pFilter.obsFreetext1);
        obsFreetext2 = new String(pFilter.obsFreetext2);
        obsFreetext3 = new String(pFilter.obsFreetext3);
        obsRisk = new String(pFilter.obsRisk);
        obsTextFilter = new String(pFilter.obsTextFilter);
        obsTitle = new String(pFilter.obsTitle);
        externalModification = pFilter.externalModification;
        includeStatusOpen = pFilter.includeStatusOpen;
        pendingFlag = pFilter.pendingFlag;
        showDeleted = pFilter.showDeleted;

        duedateMonth = pFilter.duedateMonth;
        duedateYear = pFilter.duedateYear;
        eventMonth = pFilter.eventMonth;
        eventOption = pFilter.eventOption;
        eventQuarter = pFilter.eventQuarter;
        eventYear = pFilter.eventYear;
        locationVisibility = pFilter.locationVisibility;

        status = pFilter.status;
        locationId = pFilter.locationId;

        duedate = pFilter.duedate == null ? null : new Date(pFilter.duedate.getTime());
        eventFromDate = pFilter.eventFromDate == null ? null : new Date(pFilter.eventFromDate.getTime());
        eventUntilDate = pFilter.eventUntilDate == null ? null : new Date(pFilter.eventUntilDate.getTime());
        observationIds.clear();
        observationIds.addAll(pFilter.observationIds);
        locRange.clear();
        locRange.addAll(pFilter.locRange);

        resetSearchResult();
        empty = pFilter.empty;
        triggerEnabled = tTrigger;
        if (pNotify) {
            setTriggerEnabled(true);
        }
    }

    /**
     * Adds one criterion from a key and a text value, with the key matched case-insensitively.
     * Location text and number keys call their setters and return. List keys parse the value as an
     * id, defaulting to -1, and add it to the matching list; observation.list1, list2 and list3
     * map to topic, observation type and priority. Unknown keys change nothing, not even the empty
     * flag.
     */
    public void setFilterByText(String pKey, String pValue, Object pSource) {
        ThemisFilterListItem tListItem = null;
        long tId = -1;

        switch (pKey.toLowerCase()) {
            case "location.list1": {
                empty = false;
                // list1 first looks the value up as a key table term and falls back to parsing it
                // as a number.
                tId = project.getKeytable("list1").getId(pValue);
                tListItem = getLocList1();
                if(tId<0){
                    tId=Util.parseLong(pValue, -1);
                }               
                break;
            }
            case "location.list2": {
                empty = false;
                tListItem = getLocList2();
                tId = Util.parseLong(pValue, -1);
                break;
            }
            case "location.list3": {
                empty = false;
                tListItem = getLocList3();
                tId = Util.parseLong(pValue, -1);
                break;
            }
            case "location.list4": {
                empty = false;
                tListItem = getLocList4();
                tId = Util.parseLong(pValue, -1);
                break;
            }
             case "location.number": {
                empty = false;
                setLocRangeAsString(pValue, pSource);
                return;
             }
             case "location.text1": {
                empty = false;
                setLocText1(pValue, pSource);
                return;
             }
             case "location.text2": {
                empty = false;
                setLocText2(pValue, pSource);
                return;
             }
             case "location.text3": {
                empty = false;
                setLocText3(pValue, pSource);
                return;
             }
            case "building.id": {
                empty = false;
                tListItem = getLocBuildingId();
                tId = Util.parseLong(pValue, -1);
                break;
            }
            case "plan.id": {
                empty = false;
                tListItem = getPlanId();
                tId = Util.parseLong(pValue, -1);
                break;
            }
            case "observation.type": {
                empty = false;
                tListItem = getObsRealType();
                tId = Util.parseLong(pValue, -1);
                break;
            }
            case "observation.list1": {
                empty = false;
                tListItem = getTopic();
                tId = Util.parseLong(pValue, -1);
                break;
            }
            case "observation.list2": {
                empty = false;
                tListItem = getObsType();
                tId = Util.parseLong(pValue, -1);
                break;
            }
            case "observation.list3": {
                empty = false;
                tListItem = getPriority();
                tId = Util.parseLong(pValue, -1);
                break;
            }
            // Adds every location group id whose term matches; when none match, nothing is added.
            case "group.term": {
                empty = false;
                List<Long> tItems = project.getTemplateManger().getLocationGroupId(pValue);
                for (long tItemId : tItems) {
                    getLocGroupId().addItem(tItemId, pSource);
                }
                return;
            }
            case "company.id": {
                empty = false;
                tListItem = getCompanyId();
                tId = Util.parseLong(pValue, -1);
                break;
            }
            case "event.id": {
                empty = false;
                tListItem = getEventId();
                tId = Util.parseLong(pValue, -1);
                break;
            }
            default:
                return;
        }
        tListItem.addItem(tId, pSource);

    }

    /**
     * @param pIncludeStatusOpen whether open observations are included
     */
    public void setIncludeStatusOpen(boolean pIncludeStatusOpen, Object pSource) {
        this.includeStatusOpen = pIncludeStatusOpen;
        fireChanged(pSource);
    }

    /**
     * @param locBarcode the locBarcode to set
     */
    public void setLocBarcode(String locBarcode, Object pSource) {
        this.locBarcode = locBarcode;
        fireChanged(pSource);
    }

    /**
     * @param pTextFilter the freeText to set
     */
    public void setLocFreeText(String pTextFilter, Object pSource) {
        this.locTextFilter = pTextFilter;
        fireChanged(pSource);
    }

    /**
     * @param pLocLongtext1 the locLongtext1 to set
     */
    public void setLocLongtext1(String pLocLongtext1, Object pSource) {
        this.locLongtext1 = pLocLongtext1;
        fireChanged(pSource);
    }

    /**
     * @param pLocLongtext2 the locLongtext2 to set
     */
    public void setLocLongtext2(String pLocLongtext2, Object pSource) {
        this.locLongtext2 = pLocLongtext2;
        fireChanged(pSource);
    }

    /**
     * @param pLocLongtext3 the locLongtext3 to set
     */
    public void setLocLongtext3(String pLocLongtext3, Object pSource) {
        this.locLongtext3 = pLocLongtext3;
        fireChanged(pSource);
    }

    /**
     * @param pLocLongtext4 the locLongtext4 to set
     */
    public void setLocLongtext4(String pLocLongtext4, Object pSource) {
        this.locLongtext4 = pLocLongtext4;
        fireChanged(pSource);
    }

    /**
     * @param pLocRange the locRange to set
     */
    public void setLocRange(List<Pair<Integer, Integer>> pLocRange, Object pSource) {
        // A non-empty list is kept by reference, so later changes to it by the caller alter this
        // filter. A null or empty list clears the current list in place.
        if (pLocRange != null && !pLocRange.isEmpty()) {
            this.locRange = pLocRange;
        } else {
            locRange.clear();
        }
        fireChanged(pSource);
    }

    /**
     * Parses a comma separated list of numbers and ranges, e.g. "3-5,7,11-":
     * (3,5), (7,7), (11,-1). A missing bound is stored as -1, entries that
     * cannot be parsed are skipped.
     *
     * @param pString
     */
    public void setLocRangeAsString(String pString, Object pSource) {
        // A null string makes split throw; the error is logged and the range is cleared.
        List<Pair<Integer, Integer>> tRange = new ArrayList<Pair<Integer, Integer>>();
        try {
            String[] tEntries = pString.split(",");
            for (String tEntry : tEntries) {
                try {
                    // "-5" gives (-1,5), and "11-" gives (11,-1) because split drops the trailing
                    // empty part. Entries with spaces, such as " 3", fail to parse and are
                    // skipped.
                    String[] tRangeString = tEntry.split("-");
                    int tA = Integer.parseInt(tRangeString[0].equals("") ? "-1" : tRangeString[0]);
                    int tB = -1;
                    if (tRangeString.length > 1) {
                        tB = Integer.parseInt(tRangeString[1].equals("") ? "-1" : tRangeString[1]);
                    } else if (!tEntry.endsWith("-")) {
                        tB = tA;
                    }
                    if (!(tB < tA) || tB < 0) { // keep the order unless B < A, an open upper bound stays as it is
                        tRange.add(new Pair<Integer, Integer>(tA, tB));
                    } else {
                        tRange.add(new Pair<Integer, Integer>(tB, tA)); // Change the order if B < A => 5-2 e.g
                    }
                } catch (Exception e) {
                    // skip entries that are no valid number range
                }

            }
        } catch (Exception e) {
            ThemisLogger.logger.warning("Failed to parser number filter range string: " + e.getLocalizedMessage());
        }
        setLocRange(tRange, pSource);
    }

    public void setLocText1(String pText1, Object pSource) {
        this.locText1 = pText1;
        fireChanged(pSource);
    }

    /**
     * @param pLocText2 the locText2 to set
     */
    public void setLocText2(String pLocText2, Object pSource) {
        this.locText2 = pLocText2;
        fireChanged(pSource);
    }

    /**
     * @param pLocText3 the locText3 to set
     */
    public void setLocText3(String pLocText3, Object pSource) {
        this.locText3 = pLocText3;
        fireChanged(pSource);
    }

    /**
     * @param pLocText4 the locText4 to set
     */
    public void setLocText4(String pLocText4, Object pSource) {
        this.locText4 = pLocText4;
        fireChanged(pSource);
    }

    /**
     * Values of 0 or less add no location condition.
     */
    public void setLocationId(long pLocationId, Object pSource) {
        this.locationId = pLocationId;
        fireChanged(pSource);
    }

    /**
     * @param pLocationTitle the locationTitle to set
     */
    public void setLocationTitle(String pLocationTitle, Object pSource) {
        this.locationTitle = pLocationTitle;
        fireChanged(pSource);
    }

    /**
     * @param pLocationVisibility the locationVisibility to set
     */
    public void setLocationVisibility(int pLocationVisibility, Object pSource) {
        this.locationVisibility = pLocationVisibility;
        fireChanged(pSource);
    }

    /**
     * Preset for open observations of the CmsObservation.TYPE_DEFECT real type.
     */
    public void setMangelFilter() {
        boolean tTrigger = triggerEnabled;
        setTriggerEnabled(false);
        clearAll(false);
        setStatus(ThemisFilter.STATUS_OPEN, this);
        getObsRealType().setItem(CmsObservation.TYPE_DEFECT, this);
        if (tTrigger) {
            setTriggerEnabled(true);
        }

    }

    /**
     * @param obsAmount the obsAmount to set
     */
    public void setObsAmount(String obsAmount, Object pSource) {
        this.obsAmount = obsAmount;
        fireChanged(pSource);
    }

    /**
     * @param obsCode the obsCode to set
     */
    public void setObsCode(String obsCode, Object pSource) {
        this.obsCode = obsCode;
        fireChanged(pSource);
    }

    public void setObsFreeText(String pTextFilter, Object pSource) {
        this.obsTextFilter = pTextFilter;
        fireChanged(pSource);
    }

    /**
     * @param obsFreetext1 the obsFreetext1 to set
     */
    public void setObsFreetext1(String obsFreetext1, Object pSource) {
        this.obsFreetext1 = obsFreetext1;
        fireChanged(pSource);
    }

    /**
     * @param obsFreetext2 the obsFreetext2 to set
     */
    public void setObsFreetext2(String obsFreetext2, Object pSource) {
        this.obsFreetext2 = obsFreetext2;
        fireChanged(pSource);
    }

    /**
     * @param obsFreetext3 the obsFreetext3 to set
     */
    public void setObsFreetext3(String obsFreetext3, Object pSource) {
        this.obsFreetext3 = obsFreetext3;
        fireChanged(pSource);
    }

    /**
     * @param obsRisk the obsRisk to set
     */
    public void setObsRisk(String obsRisk, Object pSource) {
        this.obsRisk = obsRisk;
        fireChanged(pSource);
    }

    /**
     * @param obsTitle the obsTitle to set
     */
    public void setObsTitle(String obsTitle, Object pSource) {
        this.obsTitle = obsTitle;
        fireChanged(pSource);
    }

    /**
     * Replaces all explicit ids with this single id.
     */
    public void setObservationId(long pId, Object pSource) {
        this.observationIds.clear();
        this.observationIds.add(pId);
        fireChanged(pSource);
    }

    /**
     * @param observationIds the observationIds to set
     */
    public void setObservationIds(ArrayList<Long> observationIds, Object pSource) {
        // Copies the contents, so the caller's list is not kept.
        this.observationIds.clear();
        this.observationIds.addAll(observationIds);
        fireChanged(pSource);
    }

    /**
     * @param pShowDeleted the showDeleted to set
     */
    public void setShowDeleted(boolean pShowDeleted) {
        this.showDeleted = pShowDeleted;
        // Notifies with a null source.
        fireChanged(null);
    }

    /**
     * @param status the status to set
     */
    public void setStatus(int status, Object pSource) {
        this.status = status;
        fireChanged(pSource);
    }

    /**
     * Works like the other presets but also accepts event id 0. Without a current event it shows a
     * warning and leaves the filter unchanged.
     */
    public void setTodoFilter() {
        boolean tTrigger = triggerEnabled;
        long tEventId = application.getProject().getCurrentEventId();
        if (tEventId >= 0) {
            setTriggerEnabled(false);
            clearAll(false);

            getEventId().setItem(tEventId, this);
            setEventOption(EVENT_DATE_TODO, this);
            if (tTrigger) {
                setTriggerEnabled(true);
            }
        } else {
            application.getDialog().showWarningDialog(application.getProject().getResourceText("app.core.text.noevent", application.getLocale()));

        }

    }

    public void setTriggerEnabled(boolean pTriggerEnabled) {
        this.setTriggerEnabled(pTriggerEnabled, null, true);
    }

    /**
     * Only switching on with pTransmit sends FILTER_CHANGED; switching off never notifies.
     */
    public void setTriggerEnabled(boolean pTriggerEnabled, Object pSource, boolean pTransmit) {
        this.triggerEnabled = pTriggerEnabled;
        if (this.triggerEnabled && pTransmit) {
            application.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED.setSource(pSource));

        }
    }
    ;

}
