package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.util.Pair;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.compat.MapCompat;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Represents a themis project
 * 
 */
public final class ThemisProject extends CmsApplication {

  ThemisApplication application = ThemisApplication.getInstance();
  private long currentPlanId = -1L;
  ArrayList<Long> elementIds = new ArrayList<>();
  private long copiedLocationId;
  private long mapRefToLocId;
  private CmsLocation mapRefToLoc;

  public ArrayList<Long> getObservationids() {
    // This returns the field's own list, so changes made by callers change this project's list.
    return elementIds;
  }

  private long editLocGeometryId;
  private ArrayList<String> zipEntries;
  boolean removeLocationWithObservation;

  public void createZipEntry(String pathPrefix, String content, ZipOutputStream zip) {
    try {
      // ZipOutputStream rejects a second entry with the same name, so a path that was already
      // written is skipped. zipEntries must be set to a list before the first call, or this throws
      // NullPointerException.
      if (zipEntries.contains(pathPrefix)) {
        return;
      }
      ZipEntry ze = new ZipEntry(pathPrefix);
      // The path is recorded before writing, so if the write fails, later calls with the same path
      // are still skipped.
      zipEntries.add(pathPrefix);
      zip.putNextEntry(ze);
      final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
      zip.write(bytes, 0, bytes.length);
      zip.closeEntry();
    } catch (IOException ex) {
      // IOException is only logged, so the caller gets no sign that the entry is missing or
      // incomplete.
      Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * @return the removeLocationWithObservation
   */
  public boolean doRemoveLocationWithObservation() {
    return removeLocationWithObservation;
  }

  public void exportFilterAsZIP(FileOutputStream file, boolean observations, boolean uploads,
          boolean deleteGeneratedFiles, boolean deleteSignedPdfs, boolean createParentFolder) {
    exportFilterAsZIP(file, observations, uploads, deleteGeneratedFiles, deleteSignedPdfs,
            createParentFolder, null);
  }

  public void exportFilterAsZIP(FileOutputStream file, boolean observations, boolean uploads,
          boolean deleteGeneratedFiles, boolean deleteSignedPdfs, boolean createParentFolder, ProgressHandler pHandler) {
    // The filtered ids are copied into a new list before they are passed on.
    ArrayList<Long> ids = new ArrayList<Long>();
    ids.addAll(application.getFilter().getFilteredObservationIds());
    saveElementsAsZip(ids, null, file, observations, uploads, deleteGeneratedFiles, deleteSignedPdfs, createParentFolder, pHandler);

  }

  public boolean exportFilterAsZIP(File file, boolean observations, boolean uploads,
          boolean deleteGeneratedFiles, boolean deleteSignedPdfs, boolean createParentFolder) throws FileNotFoundException {
    return exportFilterAsZIP(file, observations, uploads, deleteGeneratedFiles, deleteSignedPdfs,
            createParentFolder, null);
  }

  public boolean exportFilterAsZIP(File file, boolean observations, boolean uploads,
          boolean deleteGeneratedFiles, boolean deleteSignedPdfs, boolean createParentFolder, ProgressHandler pHandler) throws FileNotFoundException {
    // An existing file is replaced only after the user confirms. Declining returns false and opens
    // no stream.
    if (file.exists()) {
      if (!application.getDialog().showConfirmDialog("ask.overwrite-file")) {
        return false;
      }
    }
    // Opening the stream throws FileNotFoundException if the file cannot be created. In that case
    // nothing is exported.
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

  public CmsApplication getApplication() {
    return this;
  }

  public ArrayList<String> getAttributes() {
    ArrayList<String> atts = new ArrayList<String>();
    
    for (CmsAttribute at : getDefaultElement("observation").getDataAttributes()) {
      // Hidden attributes and those of types 17 and 18 are left out. Each kept code is prefixed
      // with its element type, for example "location.number".
      if (at.isOfType(18) || at.isOfType(17) || at.isHidden()) {
        continue;
      }
      atts.add("observation."+at.getCode());
    }
    for (CmsAttribute at : getDefaultElement("location").getDataAttributes()) {
      if (at.isOfType(18) || at.isOfType(17) || at.isHidden()) {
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
    // The title column is taken from ele.titel and is returned as meta_title, and the results are
    // sorted by that same column.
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

  private CmsEvent currentEvent;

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
    // -1 stands for no current event.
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
    // The path is only built here; the file is neither checked nor created.
    return new File(this.getProjectFolder().getAbsolutePath() + "/db/themis.h2.db");
  }
  
  public File getDatabaseTempFile() {
    // The path is relative to the working directory and is keyed only by the project folder's
    // name, so two projects whose folders share a name map to the same temp file.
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
    // uploadId is a long, so only a number can end up in the query text.
    SearchResult sres = this.getDatastorage().executeQuery("SELECT * FROM tdtaDrawing WHERE idfileupload = " + uploadId, true);
    for (DataRecord r : sres.getResult()) {
      String geom = r.getString("geometry");
      // Empty line strings are skipped. Rows whose WKT cannot be parsed are logged and skipped, so
      // the list may hold fewer geometries than there are rows.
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

  public HashMap<Long, ArrayList<Long>> getEditedObservations(Date from, Date to) {
    HashMap<Long, ArrayList<Long>> elementList = new HashMap<Long, ArrayList<Long>>();
    String query = "SELECT distinct r.elementto as idelement, o.idtype as idtype FROM tdtaelehistory as h INNER JOIN tdtarelation as r on (h.idelement=r.elementfrom and r.relationcode='historyobservation') INNER JOIN tdtaeleobservation as o on (r.elementto=o.idelement) INNER JOIN tdtaelement as e on (e.idelement=o.idelement) WHERE NOT e.deleted ";
    if (from != null) {
      // A lower bound replaces the whole query with one that adds the eventdate filter, so the two
      // query texts must keep the same joins and columns.
      query = "SELECT distinct r.elementto as idelement, o.idtype as idtype FROM tdtaelehistory as h INNER JOIN tdtarelation as r on (h.idelement=r.elementfrom and r.relationcode='historyobservation') INNER JOIN tdtaeleobservation as o on (r.elementto=o.idelement) INNER JOIN tdtaelement as e on (e.idelement=o.idelement) WHERE NOT e.deleted AND eventdate >= " + Util.toSqlString(from, this.application.getTimeZone());
    }
    if (to != null) {
      // The upper bound is appended to whichever query text was chosen above.
      query += "AND eventdate <= " + Util.toSqlString(to, this.application.getTimeZone());
    }
    SearchResult result = this.getDatastorage().executeQuery(query, true);

    for (DataRecord record : result.getResult()) {
      long iD = record.getLong("idtype");
      long ele = record.getLong("idelement");
      // getOrDefault returns a fresh list for an unseen type. The put below stores it, so later
      // rows of the same type reuse it.
      ArrayList<Long> elementListSingle = MapCompat.getOrDefault(elementList, iD, new ArrayList<Long>());
      // The same element is kept once per type. For example, rows (type 3, element 7) and (type 3,
      // element 7) give {3=[7]}.
      if (!elementListSingle.contains(ele)) {
        elementListSingle.add(ele);
      }
      elementList.put(iD, elementListSingle);
    }

    return elementList;
  }

  public Element getElementtypesRoot() {
    final SAXBuilder saxBuilder = new SAXBuilder();
    try {
      // A parse or read failure returns null instead of throwing, so callers must handle null.
      Document d = saxBuilder.build(this.openStreamFromPath("/at/grid/themis/ontology/elementtypes.xml"));
      return d.getRootElement();
    } catch (JDOMException | IOException e) {
      return null;
    }
  }

  public File getEmailsfileLocation() {
    File location = new File(this.getProjectFolder(), "emails");
    // The folder is created if it is missing, on every call.
    this.getFileAccess().mkdirs(location);
    return location;
  }

  public Pair<Date, Date> getEventDateRange() {
    final String query = "SELECT min(ev.date) AS mindate, max(ev.date) AS maxdate"
            + " FROM tdtaEleEvent AS ev INNER JOIN tdtaElement AS e ON "
            + "(ev.idelement=e.idelement)"
            + " WHERE NOT e.deleted";
    // Deleted events are ignored. If no events exist, both dates are null in the returned pair.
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
    // A year of 0 or less means no year filter. A month filter alone then matches that month in
    // every year.
    if (year > 0) {
      s.addWhere("year(ele.date)=" + year);
    }
    if (month > 0) {
      s.addWhere("month(ele.date)=" + month);
    }
    if (lockedOnly) {
      s.addWhere("ele.locked");
    }
    // Newest events come first, and the element id breaks ties so the order is stable.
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

  public File getFileLocalLocation() {
    // Local files are kept next to the temporary database copy.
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
    // Returns null while the project is closed.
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
    // Returns 0 while the project is closed or when no row comes back. Deleted histories are not
    // counted.
    if (isOpen()) {
      final String query = "SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='history' AND not deleted";
      DataRecord rec = this.getDatastorage().executeQuery(query, true).firstRow();
      if (rec != null) {
        return rec.getInt("count");
      }
    }
    return 0;
  }

  public CmsHistory getHistoryElement(CmsEvent event, CmsObservation observation) {
    CmsHistory proto = (CmsHistory) this.getDefaultElement("history");
    CmsSqlSearch search = new CmsSqlSearch(this, this.getUser(), false);
    search.setElementtypes("history");
    search.addWhereRelationId(proto.getAttribute("event"), "=", Long.toString(event.getId()));
    search.addWhereRelationId(proto.getAttribute("observation"), "=", Long.toString(
            observation.getId()));
    SearchResult result = search.search();
    // If several histories match, only the first id is used. If none matches, a new history
    // element is created, so this call can add data.
    if (!result.isEmpty()) {
      CmsElement c = loadElement(((Long) result.getResultIds().get(0)), getUser());
      return (CmsHistory) c;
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
    // Returns null when no icon has this title. Otherwise the first match is loaded.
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
    // Returns null when no icon file has this name. Otherwise the first match is loaded.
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
    // Returns null when no icon file has this name. Otherwise the first match's title is returned.
    if (result.isEmpty()) {
      return null;
    }

    return result.get(0).getString("icontitle");
  }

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
    // Returns null while the project is closed.
    if (!isOpen()) {
      return null;
    }
    final String query = "SELECT max(metalastedit) AS maxdate FROM tdtaElementLng";
    DataRecord mindate = this.getDatastorage().executeQuery(query, true).firstRow();
    if (mindate != null) {
      return mindate.getDate("maxdate", getTimeZone());
    }
    return null;
  }

  public long getLastElementId() {
    // Returns -1 while the project is closed, and 0 if the query gives no row.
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
    // Returns -1 while the project is closed, and 0 if the query gives no row.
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
    // Reading the level has a side effect. The first read with no stored value saves 10 as the
    // project property.
    final String p = getProjectProperty("license.level", null);
    if (p == null) {
      // no level stored yet: store and use the default
      setLicenseLevel(10);

      return 10;
    }
    // A stored value that is not an integer makes this throw NumberFormatException.
    return Integer.parseInt(p);
  }

  /**
   * @return Returns the number of elements which are location
   */
  public int getLocationCount() {
    // Returns 0 while the project is closed or when no row comes back. Deleted locations are not
    // counted.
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
    // Returns null if no location is linked. If several are linked, only the first id is loaded.
    if (ids.isEmpty()) {
      return null;
    }
    return (CmsLocation) this.loadElement((ids.get(0)), getUser());
  }

  public ArrayList<String> getLocationTableColumnCodes() {
    // Each column spec is code:width:type. For example, "locnumber:30:integer" gives the code
    // "locnumber". The default must match the one in getLocationTableColumns.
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
    // Only locations whose plan attribute equals the given plan id are returned.
    s.addWhereAttribute(planAttribute, "=", Long.toString(plan));
    (new CmsLocation()).getRelationAttribute("observation").getElements();
    s.setSort(loc.getAttribute("number"));
    SearchResult r = s.search();

    return r.getResultAsElementSummary();
  }

  public HashMap<Long, ArrayList<Long>> getNewObservations(Date from, Date to) {
    // This shifts the caller's own Date object back by one day (1000 * 60 * 60 * 24 = 86,400,000
    // ms), so the caller sees the changed value afterwards. A null from throws
    // NullPointerException here.
    from.setTime(from.getTime() - 1000 * 60 * 60 * 24);
    // Observations edited up to one day before from count as old. Both calls pass null as the
    // lower bound, so each covers all history up to its end date.
    HashMap<Long, ArrayList<Long>> oldElements = getEditedObservations(null, from);
    HashMap<Long, ArrayList<Long>> newElements = getEditedObservations(null, to);

    // For each type, the result keeps only ids found up to to but not up to from minus one day. A
    // type with no new observations stays in the map with an empty list.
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
    // Returns 0 while the project is closed or when no row comes back. Deleted observations are
    // not counted.
    if (isOpen()) {
      String query = "SELECT count(idelement) AS count FROM tdtaelement WHERE elementtype='observation' AND not deleted";
      DataRecord rec = this.getDatastorage().executeQuery(query, true).firstRow();
      if (rec != null) {
        return rec.getInt("count");
      }
    }
    return 0;
  }

  public ArrayList<String> getObservationListAttributes() {
    String prop = getProjectProperty("observationtable.display", "fullnumber,location,observationtitle,plan,duedate,done,control");
    // An empty property gives an empty list. Without this check, split would return one empty
    // string.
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
    // An empty property gives a list with one empty string, because "".split(",") returns [""].
    return new ArrayList<String>(Arrays.asList(prop.split(",")));
  }

  /**
   * Returns all elements which are of elementtype "plan"
   *
   * @return
   */
  public ArrayList<CmsElementSummary> getPlans() {
    // A closed project yields an empty list instead of a search.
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

}
