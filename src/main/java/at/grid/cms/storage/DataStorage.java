package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.cms.OntologyFileAccess;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.TextAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.CmsPermission;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsComment;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.util.Util;
import at.grid.util.db.ConnectionPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Database access and manipulation.
 *
 */
public abstract class DataStorage {
    public static final int DBVERSION = 21;
    protected Properties properties;
    private CmsApplication app;
    protected ConnectionPool connectionPool;
    ArrayList<String> createdTables = new ArrayList<String>();
    int databaseVersion = -1;
    File traceFile = null;
    OutputStream traceStream = null;
    PrintWriter traceWriter = null;

    public DataStorage() {

    }

    /**
     * Create a new instance of <code>DataStorage</code>
     *
     * @param app The application
     * @param properties The application configuration properties
     */
    public DataStorage(CmsApplication app, Properties properties) {
        initialise(app, properties);
    }

    public static boolean checkResultSetForField(ResultSet rs, String fieldname) throws SQLException {
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            if (fieldname.equalsIgnoreCase(rs.getMetaData().getColumnLabel(i))) {
                return true;
            }
        }
        return false;
    }

    private int getDatabaseVersion(String key) {
        DataRecord rec = executeQuery(sqlGetVersion(key), false).firstRow();
        if ((rec == null) || rec.isEmpty("version")) {
            rec = executeQuery(sqlGetOldVersion(), false).firstRow();
            if ((rec == null) || rec.isEmpty("version") || (!"ontologyversion".equals(key))) {
                return 0;
            }
        }
        return rec.getInt("version", 0);
    }

    protected String sqlEmptyTrash() {
        return "DELETE FROM tdtaElement WHERE deleted = 't'";
    }

    protected String sqlDeleteElement(long idelement) {
        return " DELETE FROM tdtaElement WHERE idelement = " + idelement + "";
    }

    protected String sqlLockElement(long idelement, long iduser) {
        return "INSERT INTO tdtaelementlock (idelement,iduser,locktime) VALUES (" + idelement + "," + iduser + "," + Util.toSqlString(new Date(), app.getTimeZone()) + ")";
    }

    protected String sqlSelectUploadItemForUser(long idfileupload, CmsUser user) {
        return "SELECT * FROM tdtafileupload as f INNER JOIN tdtaelement as e ON f.idelement = e.idelement  WHERE f.idfileupload = "
                + idfileupload + " AND " + CmsPermission.getWhereClause(user, "e");
    }

    protected String sqlSelectUploadItemsByCode(long idelement, String code) {
        return "SELECT * FROM tdtaFileUpload WHERE idelement = " + idelement + " AND code = '" + code + "'";
    }

    protected String sqlUpdateUploadInfos(long iduploaditem, String comment, long iduploaddetail) {
        return "UPDATE tdtaFileUpload SET comment = " + Util.toSqlString(comment) + ", idUploaddetail = " + iduploaddetail + " WHERE idFileUpload = " + iduploaditem;
    }

    protected String sqlSelectRelationIds(long idelement, String relationCode, boolean openOntology) {
        return "SELECT element" + (openOntology ? "to" : "from") + " AS id FROM tdtarelation WHERE relationcode = " + Util.toSqlString(relationCode) + (idelement > 0 ? " AND element" + (openOntology ? "from" : "to") + "=" + idelement : "");
    }

    protected String sqlDeleteConfig(String key) {
        return "DELETE FROM config WHERE key = " + Util.toSqlString(key) + "";
    }

    protected String sqlInsertConfigInt(String key, int intval) {
        return "INSERT INTO config (datetime,key,intval) VALUES (now(),'" + key + "'," + intval + ")";
    }

    protected String sqlUpdateKeytableId(String keytableCode, long oldId, long newId) {
        return "UPDATE tkey" + keytableCode + " SET id" + keytableCode + " = " + newId + " WHERE id" + keytableCode + " = " + oldId;
    }

    protected String sqlInsertConfigString(String key, String stringval) {
        return "INSERT INTO config (datetime,key,stringval) VALUES (now()," + Util.toSqlString(key) + "," + Util.toSqlString(stringval) + ")";
    }

    protected String sqlCountElementtype(String elementtype, String fromTable, String joinCondition) {
        if (fromTable != null && joinCondition != null) {
            return "SELECT count(*) AS count FROM tdtaElement WHERE elementtype = " + Util.toSqlString(elementtype) + " AND NOT deleted "
                    + " AND idelement IN (SELECT idelement FROM " + fromTable + " WHERE " + joinCondition + ")";
        } else if (joinCondition != null) {
            return "SELECT count(*) AS count FROM tdtaElement WHERE elementtype = " + Util.toSqlString(elementtype) + " AND NOT deleted";
        } else {
            return "SELECT count(*) AS count FROM tdtaElement WHERE elementtype = " + Util.toSqlString(elementtype) + " AND NOT deleted";
        }
    }

    protected String sqlInsertSystemLog(String datestring, String logtype, String message, String sourceclass, String sourcemethod, String stack) {
        return "INSERT INTO tdtasystemlog (idsystemlog,logdate,type,message,sourceclass,sourcemethod,stack) VALUES (nextval('idsystemlog'), '" + datestring + "','"
                + logtype + "'," + Util.toSqlString(message) + ",'" + sourceclass + "','" + sourcemethod + "'," + Util.toSqlString(stack) + ")";
    }

    protected String sqlSelectRelationIdsForElements(ArrayList<Long> list, String relationCode, boolean openOntology) {
        return "SELECT DISTINCT element" + (openOntology ? "to" : "from") + " AS id, orderfrom, orderto FROM tdtarelation WHERE element" + (openOntology ? "from" : "to") + " IN "
                + Util.toSqlString(list, false) + " AND relationcode = " + Util.toSqlString(relationCode) + "ORDER BY " + (openOntology ? "orderfrom" : "orderto");
    }

    protected String sqlSelectElementIdByUuid(UUID uuid) {
        return "SELECT idelement FROM tdtaelement WHERE uuid='" + uuid.toString() + "'";
    }

    /**
     * Create or update the database tables for the given <code>CmsElement</code>.
     *
     * @param element The <code>CmsElement</code> example
     * @return A list of SQL used for updating the required database table
     */
    protected ArrayList<String> sqlCreateElementTables(CmsElement element) {
        ArrayList<String> alter = new ArrayList<String>();

        StringBuilder ontology = new StringBuilder();
        StringBuilder ontologyLng = new StringBuilder();

        ArrayList<String> oldfields = getTableFieldnames(element.getTablename());
        ArrayList<String> oldfieldsLng = getTableFieldnames(element.getTablename() + "lng");

        if (oldfields == null) {
            ontology.append("CREATE TABLE ");
            ontology.append(element.getTablename());
            ontology.append(" (idelement BIGINT REFERENCES tdtaelement "
                    + "(idelement) ON UPDATE CASCADE ON DELETE CASCADE, ");
        } else if (!oldfields.contains("IDELEMENT")) {
            alter.add("ALTER TABLE " + element.getTablename() + " ADD idelement BIGINT");
        }

        if (oldfieldsLng == null) {
            ontologyLng.append("CREATE TABLE ");
            ontologyLng.append(element.getTablename());
            ontologyLng.append("lng (idelement BIGINT, lang CHAR(2), ");
        } else {
            if (!oldfieldsLng.contains("IDELEMENT")) {
                alter.add("ALTER TABLE " + element.getTablename() + "lng ADD idelement BIGINT");
            }
            if (!oldfieldsLng.contains("LANG")) {
                alter.add("ALTER TABLE " + element.getTablename() + "lng ADD lang CHAR(2)");
            }
        }

        for (CmsAttribute attribute : element.getDataAttributes()) {
            String dbreference = attribute.getDbreference();
            String reference = "";
            if (dbreference != null) {
                reference = " REFERENCES " + dbreference + " ON UPDATE CASCADE ON DELETE SET NULL ";
            }
            if (!attribute.isVirtual() && !attribute.isGeoAttribute()) {
                // create possible relation tables
                if (attribute.isOfType(CmsAttribute.MULTIKEY)) {
                    String tablename = ((MultikeyAttribute) attribute).getTableName();
                    if (!hasTable("tkey" + tablename + "rel") && !createdTables.contains("tkey" + tablename + "rel")) {
                        alter.add("CREATE TABLE tkey"
                                + tablename
                                + "rel (idelement BIGINT REFERENCES tdtaelement (idelement) ON UPDATE CASCADE ON DELETE CASCADE, "
                                + "id" + tablename
                                + " BIGINT REFERENCES tkey"
                                + tablename
                                + " ON UPDATE CASCADE ON DELETE CASCADE, PRIMARY KEY (idelement,id"
                                + tablename
                                + "));");
                        createdTables.add("tkey" + tablename + "rel");
                    }
                } else if (attribute.isOfType(CmsAttribute.RELATION) && !((RelationAttribute) attribute).isSingle()) {
                    String tablename = ((RelationAttribute) attribute).getTableName();
                    if (!hasTable(tablename) && !createdTables.contains(tablename)) {
                        alter.add("CREATE TABLE " + tablename
                                + " (elementfrom BIGINT REFERENCES tdtaelement "
                                + "(idelement) ON UPDATE CASCADE ON DELETE CASCADE, "
                                + "elementto BIGINT REFERENCES "
                                + "tdtaelement (idelement) ON UPDATE CASCADE ON DELETE CASCADE, relationcode VARCHAR(100), orderfrom INT,orderto INT,PRIMARY KEY (elementfrom,elementto,relationcode));");
                        createdTables.add(tablename);
                    }
                } else if (attribute.isOfType(CmsAttribute.UPLOAD) || attribute.isOfType(CmsAttribute.IMAGE)) {
                    // create upload table if necessary
                    if (!hasTable("tdtafileupload") && !createdTables.contains("tdtafileupload")) {
                        String createUploadTable = "CREATE TABLE tdtafileupload (idfileupload BIGINT, "
                                + "idelement BIGINT REFERENCES tdtaelement (idelement) ON UPDATE CASCADE ON DELETE CASCADE, "
                                + "iduploaddetail BIGINT REFERENCES tkeyUploadDetail (iduploaddetail) ON UPDATE CASCADE ON DELETE CASCADE, "
                                + "name VARCHAR(250), filesize INT, uploaddate TIMESTAMP, contenttype VARCHAR(100), path "
                                + getFieldType(CmsAttribute.TEXTAREA, 0)
                                + ", urlbase VARCHAR(100), code VARCHAR(100), elementtype VARCHAR(100), title TEXT, deleted BOOLEAN, comment TEXT, fileinfo TEXT, PRIMARY KEY (idfileupload));";
                        if (!alter.contains(createUploadTable)) {
                            alter.add(createUploadTable);
                        }
                        if (!alter.contains("CREATE SEQUENCE idfileupload")) {
                            alter.add("CREATE SEQUENCE idfileupload");
                        }
                        createdTables.add("tdtafileupload");
                    }
                } else if (attribute.isOfType(CmsAttribute.KEY)) {
                    // key attributes reference their key table
                    String tablecode = ((KeyAttribute) attribute).getTableCode();
                    String field = attribute.getField();
                    if (oldfields == null) {
                        ontology.append(field);
                        ontology.append(" ");
                        ontology.append(getFieldType(attribute));
                        ontology.append(" REFERENCES tkey");
                        ontology.append(tablecode);
                        ontology.append(" ON UPDATE CASCADE, ");
                    } else if (!oldfields.contains(field.toUpperCase())) {
                        alter.add("ALTER TABLE " + element.getTablename() + " ADD " + field + " " + getFieldType(attribute));
                        alter.add("ALTER TABLE " + element.getTablename() + " ADD FOREIGN KEY (" + field + ") REFERENCES tkey" + tablecode + " (id" + tablecode + ") ON UPDATE CASCADE");
                    }
                } else {
                    String field = attribute.getField();
                    if (attribute.isMultilingual()) {
                        if (oldfieldsLng == null) {
                            ontologyLng.append(field);
                            ontologyLng.append(" ");
                            ontologyLng.append(getFieldType(attribute));
                            ontologyLng.append(reference);
                            ontologyLng.append(", ");
                        } else if (!oldfieldsLng.contains(field.toUpperCase())) {
                            alter.add("ALTER TABLE " + element.getTablename() + "lng ADD " + field + " " + getFieldType(attribute));
                            if (attribute.hasDbreference()) {
                                alter.add("ALTER TABLE " + element.getTablename() + "lng ADD FOREIGN KEY (" + field + ")  " + reference);
                            }
                        }
                    } else {
                        if (oldfields == null) {
                            ontology.append(field);
                            ontology.append(" ");
                            ontology.append(getFieldType(attribute));
                            ontology.append(reference);
                            ontology.append(", ");
                        } else {
                            if (!oldfields.contains(field.toUpperCase())) {
                                alter.add("ALTER TABLE " + element.getTablename() + " ADD " + field + " " + getFieldType(attribute));
                                if (attribute.hasDbreference()) {
                                    alter.add("ALTER TABLE " + element.getTablename() + " ADD FOREIGN KEY (" + field + ")  " + reference);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (oldfields == null) {
            ontology.append("PRIMARY KEY (idelement))");
        }
        if (oldfieldsLng == null) {
            ontologyLng.append("FOREIGN KEY (idelement,lang) REFERENCES tdtaelementlng "
                    + "(idelement,lang) ON DELETE CASCADE ON UPDATE CASCADE,");
            ontologyLng.append("PRIMARY KEY (idelement,lang));");
        }

        if (oldfields == null) {
            alter.add(ontology.toString());
        }
        if (oldfieldsLng == null) {
            alter.add(ontologyLng.toString());
        }

        // add additional geometry columns
        for (CmsAttribute attribute : element.getDataAttributes()) {
            if (attribute.isGeometry()) {
                alter.add("SELECT AddGeometryColumn('" + element.getTablename() + "', '"
                        + attribute.getCode() + "', " + getApplication().getSRS() + ", '"
                        + getFieldType(attribute) + "', 2);");
            }
        }

        return alter;
    }

    protected ArrayList<String> sqlCreateElementTablesFor(String[] elementtypeCodes) {
        createdTables.clear();
        ArrayList<String> alter = new ArrayList<String>();

        ArrayList<CmsElement> elements = new ArrayList<CmsElement>();
        for (String elementtypeCode : elementtypeCodes) {
            CmsElement element = getApplication().getDefaultElement(elementtypeCode);
            elements.add(element);

            // initialise key tables
            for (KeyAttribute attribute : element.getKeyAttributes()) {
                attribute.getKeytable();
            }
        }

        // create/update keytables 
        for (Keytable table : getApplication().getKeytables().values()) {
            if (!hasTable("tkey" + table.getCode())) {
                alter.addAll(sqlKeytableCreate(table));
            }
        }

        ArrayList<String> oldelement = getTableFieldnames("tdtaelement");
        ArrayList<String> oldelementlng = getTableFieldnames("tdtaelementlng");

        // create metadata tables
        if (oldelement == null) {
            alter.add("CREATE SEQUENCE idelement;");
        }

        StringBuilder mysql = new StringBuilder();
        StringBuilder mysqlLng = new StringBuilder();

        if (oldelement == null) {
            mysql.append("CREATE TABLE tdtaelement (idelement BIGINT, uuid VARCHAR(36), ");
        }
        if (oldelementlng == null) {
            mysqlLng.append("CREATE TABLE tdtaelementlng "
                    + "(idelement BIGINT REFERENCES tdtaelement (idelement) ON UPDATE CASCADE ON DELETE CASCADE, "
                    + "lang CHAR(2), ");
            mysqlLng.append("title VARCHAR(250), summary ");
            mysqlLng.append(getFieldType(CmsAttribute.TEXTAREA, 0));
            mysqlLng.append(", ");
        }
        // use first element to define meta data fields
        if (elementtypeCodes.length > 0) {
            CmsElement element = getApplication().getDefaultElement(elementtypeCodes[0]);
            for (CmsAttribute att : element.getMetaAttributes()) {
                if (!att.isVirtual() && !(att.isOfType(CmsAttribute.RELATION) && !((RelationAttribute) att).isSingle())) {
                    if (att.isMultilingual()) {
                        if (oldelementlng == null) {
                            mysqlLng.append(att.getField());
                            mysqlLng.append(" ");
                            mysqlLng.append(getFieldType(att));
                            mysqlLng.append(", ");
                        } else if (!oldelementlng.contains(att.getField().toUpperCase())) {
                            alter.add("ALTER TABLE tdtaelementlng ADD " + att.getField() + " " + getFieldType(att));
                        }
                    } else {
                        if (oldelement == null) {
                            mysql.append(att.getField());
                            mysql.append(" ");
                            mysql.append(getFieldType(att));
                            mysql.append(", ");
                        } else if (!oldelement.contains(att.getField().toUpperCase())) {
                            alter.add("ALTER TABLE tdtaelement ADD " + att.getField() + " " + getFieldType(att));
                        }
                    }
                }
            }
        }

        if (oldelement == null) {
            mysql.append("PRIMARY KEY (idelement));");
            alter.add(mysql.toString());
        }
        if (oldelementlng == null) {
            mysqlLng.append("PRIMARY KEY (idelement,lang));");
            alter.add(mysqlLng.toString());
        }

        // now the individual Elements
        for (CmsElement element : elements) {
            alter.addAll(sqlCreateElementTables(element));
        }

        if (!hasTable("tdtaelementlock")) {
            alter.add("CREATE TABLE tdtaelementlock ("
                    + "idelement  bigint   "
                    + "REFERENCES tdtaelement(idelement) ON UPDATE CASCADE ON DELETE CASCADE, "
                    + "iduser     bigint   REFERENCES tdtauser(idelement) ON UPDATE CASCADE ON DELETE CASCADE,"
                    + "locktime   TIMESTAMP," + "PRIMARY KEY (idelement,iduser))");
        }

        return alter;
    }

    /**
     * Create the database named <i>dbName</i> using the provided template. If no connection to the
     * server can be established, the method returns false.
     *
     * @param dbUri The server's URI
     * @param dbName The database name
     * @param template The template to use, or null
     * @param dbProperties The connection properties
     * @return True on success, false on error
     */
    protected boolean createDatabaseIfMissing(String dbUri, String dbName, String template, Properties dbProperties) {
        try {
            String sql = sqlCreateDatabase(dbName, dbProperties.getProperty("user"), template);
            Connection con = DriverManager.getConnection(dbUri, dbProperties);
            try {
                if (template != null) {
                    sql += " TEMPLATE=" + template;
                }
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmt.execute(sql);
                getApplication().getLogger().log(Level.INFO, "Database '" + dbName + "' created");
                return true;
            } catch (SQLException e) {
                getApplication().getLogger().log(Level.SEVERE, "Cannot create database using SQL: '" + sql + "', terminating", e);
                throw new Error("Application error, unable to continue");
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.WARNING, "No template '" + template + "' on server using URI '" + dbUri + "'");
            return false;
        }
    }

    /**
     * Register or redefine an event/content relation.
     *
     * @param eventId The event's ID
     * @param elementId A content element's ID
     */
    public void addEventReference(long eventId, long elementId) {
        executeUpdate(sqlDeleteEventElement(eventId, elementId), true);
        executeUpdate(sqlInsertEventElement(eventId, elementId), true);
    }

    /**
     * Persist logging records to the database.
     *
     * @param logrecord <code>LogRecord</code> containing the logging data
     */
    public void addLog(LogRecord logrecord) {
        StringBuilder stacksql = new StringBuilder();
        if (logrecord.getThrown() != null) {
            StackTraceElement[] stack = logrecord.getThrown().getStackTrace();
            for (StackTraceElement el : stack) {
                stacksql.append(el.toString());
                stacksql.append("\n");
            }
        }
        executeUpdate(sqlInsertSystemLog(Util.formatDate(new Date(logrecord.getMillis()), Util.DATETIME_SQL, getApplication().getTimeZone()), logrecord.getLevel().getName(), logrecord.getMessage(), logrecord.getSourceClassName(), logrecord.getSourceMethodName(), stacksql.toString()), true);
    }

    public abstract boolean checkAndCreateDatabase(Properties dbProperties);

    protected String sqlSelectUsernames() {
        return "SELECT u.username FROM tdtaUser AS u "
                + "INNER JOIN tdtaelement AS e ON (u.idelement=e.idelement) "
                + "WHERE NOT e.deleted";
    }

    protected String sqlSelectUploadItemById(long uploadId) {
        return "SELECT * FROM tdtafileupload WHERE idfileupload = " + uploadId;
    }

    protected String sqlUnlockElementDelete(long idelement, long iduser) {
        return "DELETE FROM tdtaelementlock WHERE idelement=" + idelement;
    }

    protected String sqlUpdateUploadComment(long uploadId, String comment) {
        return "UPDATE tdtaFileUpload SET comment = " + Util.toSqlString(comment) + " WHERE idFileUpload = " + uploadId;
    }

    protected String sqlSelectUserId(String username) {
        return "SELECT u.idelement FROM tdtaUser AS u "
                + "INNER JOIN tdtaelement AS e ON (u.idelement=e.idelement) "
                + "WHERE username = " + Util.toSqlString(username) + " AND NOT e.deleted";
    }

    protected String sqlSelectUploadItemsWhere(String sqlCondition, String code) {
        return "SELECT * FROM tdtaFileUpload WHERE " + sqlCondition
                + (code == null ? "" : " AND code = '" + code + "'");
    }

    protected String sqlCreateDatabase(String dbName, String ownerName, String template) {
        return "CREATE DATABASE " + dbName + " ENCODING='utf8' OWNER=" + ownerName;
    }

    protected String sqlSelectLocationGroups() {
        return "SELECT g.idelement AS meta_id "
                + "FROM tdtaElement AS g "
                + "INNER JOIN tdtaRelation AS r ON (g.idelement=r.elementto AND r.relationcode='locationgroup') "
                + "INNER JOIN tdtaElement AS l ON (r.elementfrom=l.idelement) "
                + "WHERE NOT g.deleted AND NOT l.deleted";
    }

    protected String sqlSelectUserName(long idelement) {
        return "SELECT u.username FROM tdtaUser AS u "
                + "INNER JOIN tdtaelement AS e ON (u.idelement=e.idelement) "
                + "WHERE u.idelement = " + idelement + " AND NOT e.deleted";
    }

    protected String sqlSelectElementLock(long idelement, long iduser) {
        Date validlocktime = new Date();
        validlocktime.setTime(validlocktime.getTime() - 60L * 1000L * Long.parseLong(app.getProperty("conf.locktime", "20")));
        String usertime = Util.toSqlString(validlocktime, app.getTimeZone());
        return "SELECT idelement FROM tdtaelementlock WHERE idelement=" + idelement + " AND iduser!=" + iduser + " AND locktime>" + usertime;
    }

    protected String sqlUpdateUploadFileInfo(long uploadId, String fileinfo) {
        return "UPDATE tdtaFileUpload SET fileinfo = " + Util.toSqlString(fileinfo) + " WHERE idFileUpload = " + uploadId;
    }

    String sqlSelectUserFullName(String username) {
        return "SELECT sirname,firstname FROM tdtaUser WHERE username = " + Util.toSqlString(username);
    }

    /**
     * Rename an existing column in a specific table.
     *
     * @param tablename The table name
     * @param oldcolumnname The old column name
     * @param newcolumnname The new column name
     * @return String containing the SQL
     */
    protected String sqlRenameColumn(String tablename, String oldcolumnname, String newcolumnname) {
        return "ALTER TABLE " + tablename + " RENAME " + oldcolumnname + " TO " + newcolumnname;
    }

    /**
     * Change an element's ID to the provided one. The element's ID is only updated if at least one
     * record was changed.
     *
     * @param element The element in question
     * @param newId The new ID
     */
    public void changeId(CmsElement element, long newId) {
        String sql = sqlElementChangeId(element.getId(), newId);
        getApplication().getLogger().log(Level.INFO, sql);
        if (executeUpdate(sql, true) > 0) {
            element.setId(newId);
        }
    }

    /**
     * Check if a connection to the currently configured SQL database can be established. This is a
     * dummy method to be overridden in sub-classes in order to provide specific implementation.
     *
     * @param dbProperties Properties defining the database to use
     * @return True on success, false on error
     */
    public boolean checkConnection(Properties dbProperties) {
        return false;
    }

    /**
     * Check if the given user group is already existing and return the corresponding ID or -1.
     *
     * @param groupName The group's name
     * @return The group's ID
     */
    public long checkGroup(String groupName) {
        String sql = sqlSelectGroupId(groupName);
        long id = -1;
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    id = rs.getLong("idelement");
                }
                stmt.close();
            } catch (SQLException e) {
                getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, e);
            }
            freeConnection(con);
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.SEVERE, "SQL connection error", e);
        }
        return id;
    }

    /**
     * Get the name of the user group with the given ID.
     *
     * @param groupId The group's ID
     * @return Group's name or "-"
     */
    public String checkGroup(long groupId) {
        String groupname = "-";
        String sql = sqlSelectGroupName(groupId);
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    groupname = rs.getString("groupname");
                }
                stmt.close();
            } catch (SQLException e) {
                getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, e);
            }
            freeConnection(con);
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.SEVERE, "SQL connection error", e);
        }
        return groupname;
    }

    /**
     * Check if the given language exists in the database and, if not, return a new <strong>sort
     * order</strong> ID.
     *
     * @param language The language's code
     * @return A new sort order ID for indexing, or -1 if the language exist already
     */
    public int checkLanguage(String language) {
        String sql = sqlLanguageSelectId(language);
        String sqlMax = sqlLanguageMaxSort();
        int langId = -1;
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery(sql);
                if (!rs.next()) {    // language does not exist, return next free sort number
                    rs = stmt.executeQuery(sqlMax);
                    if (rs.next()) {
                        langId = rs.getInt(1) + 1;
                    }
                }
                stmt.close();
            } catch (SQLException e) {
                getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, e);
            }
            freeConnection(con);
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.SEVERE, "SQL connection error", e);
        }
        return langId;
    }

    /**
     * Check if the given user name is already existing and return the corresponding ID or -1.
     *
     * @param username The user name
     * @return The user's database ID
     */
    public long checkUser(String username) {
        String sql = sqlSelectUserId(username);
        long id = -1;
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    id = rs.getLong("idelement");
                }
                stmt.close();
            } catch (SQLException e) {
                getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, e);
            }
            freeConnection(con);
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.SEVERE, "SQL connection error", e);
        }
        return id;
    }

    /**
     * Get the name of the user with the given ID.
     *
     * @param iduser The user's ID
     * @return User name of "-"
     */
    public String checkUser(long iduser) {
        String username = "-";
        String sql = sqlSelectUserName(iduser);
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    username = rs.getString("username");
                }
                stmt.close();
            } catch (SQLException e) {
                getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, e);
            }
            freeConnection(con);
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.SEVERE, "SQL connection error", e);
        }
        return username;
    }

    /**
     * Close the currently open connection pool
     */
    public void close() {
        connectionPool.closeAllConnections();
    }

    /**
     * Close the currently open connection.
     *
     * @param conn The connection to close
     * @throws SQLException
     */
    public void closeConnection(Connection conn) throws SQLException {
        conn.close();
    }

    /**
     * Close the currently active trace file.
     */
    public void closeTraceFile() {
        if (traceWriter != null) {
            traceWriter.close();
        }
        if (traceStream != null) {
            try {
                traceStream.close();
            } catch (IOException ex) {
                // ignore exception
            }
        }
        if ((traceFile != null) && (traceFile.length() == 0)) {
            app.getFileAccess().delete(traceFile);
        }
        traceFile = null;
        traceWriter = null;
        traceStream = null;
    }

    /**
     * Create the core database tables of this application.
     */
    public void createDatabaseBaseTables() {
        for (String sql : sqlDatabaseBaseTablesCreate()) {
            executeUpdate(sql, true);
        }
        getApplication().getLogger().log(Level.INFO, "Core database tables created");
    }

    /**
     * Create the necessary database tables of the specified element types, using the <code>
     * CmsElement</code> instances from <i>app</i>.
     *
     * @param elementtypeCodes The element types to consider
     */
    public void createDatabaseElementTables(ArrayList<String> elementtypeCodes) {
        createDatabaseElementTables(elementtypeCodes.toArray(new String[0]));
    }

    /**
     * Create the necessary database tables of the specified element types, using the <code>
     * CmsElement</code> instances from <i>app</i>.
     *
     * @param elementtypeCodes The element types to consider
     */
    public void createDatabaseElementTables(String[] elementtypeCodes) {
        ArrayList<String> sql = sqlCreateElementTablesFor(elementtypeCodes);
        sql.addAll(getApplication().postCreateTablesSql());
        for (String cmd : sql) {
            executeUpdate(cmd, true);
        }
    }

    /**
     * Create a new ID by incrementing a named sequence entry
     *
     * @param sequenceName The name of the sequence
     * @return The next ID using the given sequence
     */
    public long createId(String sequenceName) {
        SearchResult sr = executeQuery(sqlSequenceNextval(sequenceName), false);
        if ((sr == null) || sr.isEmpty()) {    // sequence not existing, create it
            executeUpdate(sqlSequenceCreate(sequenceName), false);
            sr = executeQuery(sqlSequenceNextval(sequenceName), false);
        }
        if ((sr != null) && (!sr.isEmpty())) {
            DataRecord rec = sr.firstRow();
            if (rec != null) {
                getApplication().getLogger().log(Level.FINE, "New ID created for '" + sequenceName + "': " + rec.getLong("nextval"));
                return rec.getLong("nextval");
            } else {
                getApplication().getLogger().log(Level.SEVERE, "Cannot retrieve sequence value for " + sequenceName.toUpperCase());
            }
        } else {
            getApplication().getLogger().log(Level.SEVERE, "Cannot access or create sequence " + sequenceName.toUpperCase());
        }
        return -1;
    }

    /**
     * Create and store a key table in the database using the <code>Keytable</code> object.
     *
     * @param keytable The keytable to create
     */
    public void createKeytable(Keytable keytable) {
        executeUpdate(sqlKeytableCreate(keytable), true);
    }

    /**
     * Create a new language entry in the database using the given definitions.
     *
     * @param language The language's code to create
     * @param sort The language's sort number
     * @return true on success, false on error
     */
    public boolean createLanguage(String language, int sort) {
        ArrayList<String> sql = new ArrayList<String>();
        sql.add(sqlLangaugeAdd(language, sort));
        sql.add(sqlLangaugeAddLng(language));
        return executeUpdate(sql, true) > 0;
    }

    /**
     * Create a file containing a portable representation of this database.
     *
     * @param destination The destination file
     * @param fileAccess The file access used for creating the files
     * @return <code>File</code> instance of the generated zip file
     */
    public File createSqlDump(File destination, OntologyFileAccess fileAccess) {
        fileAccess.mkdirs(destination.getParentFile());
        File zipFile = new File(destination.getParentFile(), Util.getFileNameWithoutExtension(destination) + ".zip");
        String sql = "script to '" + destination.getAbsolutePath() + "'";
        executeQuery(sql, true);

        OutputStream out = null;
        ZipOutputStream zipOut = null;
        FileInputStream in = null;

        try {
            out = fileAccess.outputStream(zipFile);
            zipOut = new ZipOutputStream(out);
            in = new FileInputStream(destination);

            ZipEntry entry = new ZipEntry(destination.getName());
            zipOut.putNextEntry(entry);
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = in.read(buffer)) >= 0) {
                zipOut.write(buffer, 0, read);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DataStorage.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DataStorage.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                zipOut.close();
            } catch (Exception ex) {
                // ignore
            }
            try {
                in.close();
                fileAccess.delete(destination);
            } catch (Exception ex) {
                // ignore
            }
            try {
                out.close();
            } catch (Exception ex) {
                // ignore
            }
        }
        return zipFile;
    }

    public void createSystemUsers(String groupname) {
        executeUpdate(sqlCreateSystemUsers(groupname), true);
    }

    protected String sqlSelectGroupName(long id) {
        return "SELECT g.groupname FROM tdtaGroup AS g "
                + "INNER JOIN tdtaelement AS e ON (g.idelement=e.idelement) "
                + "WHERE g.idelement = " + id + " AND NOT e.deleted";
    }

    protected String sqlInsertEventElement(long idevent, long idelement) {
        return "INSERT INTO trelEventElement (idevent,idelement) values (" + idevent + "," + idelement + ")";
    }

    protected String sqlUpdateLastLogin(long id, String ipAddress) {
        return "UPDATE tdtaUser SET lastlogin = '" + Util.formatDate(new Date(), Util.DATETIME_SQL, getApplication().getTimeZone()) + "', loginip = " + Util.toSqlString(ipAddress) + ", loggedin='t' WHERE idelement = " + id;
    }

    protected String sqlSelectGroupId(String groupname) {
        return "SELECT g.idelement FROM tdtaGroup AS g "
                + "INNER JOIN tdtaelement AS e ON (g.idelement=e.idelement) "
                + "WHERE g.groupname = " + Util.toSqlString(groupname) + " AND NOT e.deleted";
    }

    protected String sqlUpdateLogout(long iduser) {
        return "UPDATE tdtaUser SET loggedin='f' WHERE idelement = " + iduser;
    }

    protected String sqlDeleteEventElement(long idevent, long idelement) {
        return "DELETE FROM trelEventElement where idevent=" + idevent + " AND idelement=" + idelement;
    }

    /**
     * To be overridden with specific implementation
     *
     * @param name System admin's title
     * @return SQL's
     */
    protected ArrayList<String> sqlCreateSystemUsers(String name) {
        ArrayList<String> ret = new ArrayList<String>();
        long free = createId("idelement");
        ret.add("INSERT INTO tdtaElement (idelement,elementtype,uuid,idworkflowstatus,metaowner,metacreator,idreadaccess,idwriteaccess,deleted,metamasterlang) VALUES ("
                + free + ",'group','" + UUID.randomUUID().toString() + "',4,null,null,4,4,'f','de') ");

        ret.add("INSERT INTO tdtaElementLng (idelement,lang,title,summary,metatranslator,metacreated,metalastedit) VALUES ("
                + free + ",'de','" + name + "','System admin',null,now(),now())");

        ret.add("INSERT INTO tdtaGroup (idElement,groupname,description) VALUES (" + free + ",'" + name + "','')");
        ret.add("INSERT INTO tdtaGroupLng (idElement,lang) VALUES (" + free + ",'" + app.getPrimaryLang() + "')");

        long idsystemuser = createId("idelement");

        ret.add("INSERT INTO tdtaElement (idelement,elementtype,uuid,idworkflowstatus,metaowner,metacreator,idreadaccess,idwriteaccess,deleted,metamasterlang) VALUES ("
                + idsystemuser + ",'user','" + UUID.randomUUID().toString() + "',4," + free + ",null,4,4,'f','de') ");

        ret.add("INSERT INTO tdtaElementLng (idelement,lang,title,summary,metatranslator,metacreated,metalastedit) VALUES ("
                + idsystemuser + ",'de','" + name + "','System admin',null,now(),now())");

        ret.add("INSERT INTO tdtaUser (idElement,username,password,sirname,email,inactive,superadmin,maingroup,settings) VALUES ("
                + idsystemuser + ",'" + name + "','','System admin','','f','t'," + free + ",'')");
        ret.add("INSERT INTO tdtaUserLng (idElement,lang) VALUES (" + idsystemuser + ",'" + app.getPrimaryLang() + "')");

        ret.add("UPDATE tdtaElement SET metaowner = " + free + " WHERE idelement = " + free);
        ret.add("UPDATE tdtaElement SET metacreator = " + idsystemuser + " WHERE idelement = " + free);
        ret.add("UPDATE tdtaElementLng SET metatranslator = " + idsystemuser + " WHERE idelement = " + free);

        ret.add("UPDATE tdtaElement SET metacreator = " + idsystemuser + " WHERE idelement = " + idsystemuser);
        ret.add("UPDATE tdtaElementLng SET metatranslator = " + idsystemuser + " WHERE idelement = " + idsystemuser);

        return ret;
    }

    /**
     * Empty the trash folder
     */
    public void emptyTrash() {
        executeUpdate(sqlEmptyTrash(), true);
    }

    /**
     * Execute the given constant <code>SELECT</code> SQL
     *
     * @param sql The SQL to use
     * @param log True for logging errors, false for no logging (e.g., for SQL containing
     * sensitive data)
     * @return SearchResult instance containing the query result, empty on error
     */
    public SearchResult executeQuery(String sql, boolean log) {
        SearchResult result = new SearchResult();
        try {
            Connection con = getConnection();
            try {
                long t1 = (new Date()).getTime();
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery(sql);
                result = new SearchResult(rs, getApplication());
                result.setSql(sql);
                stmt.close();
                if (!sql.startsWith("SELECT stringval AS val FROM config")) {
                    app.getLogger().finer("PERFORMANCE: " + ((new Date().getTime() - t1)) + " ms, SQL = " + sql.replace("\n", " "));
                }
            } catch (Exception e) {
                if (log) {
                    getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql + "\n                    Exception.Message : " + e.getMessage(), e);
                }
            }
            freeConnection(con);
        } catch (Exception e) {
            getApplication().getLogger().log(Level.SEVERE, "Database connection error: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Execute the given constant <code>SELECT</code> SQL
     *
     * @param sql The SQL to use
     * @param log True for logging errors, false for no logging (e.g., for SQL containing
     * sensitive data)
     * @return ResultSet instance containing the query result or null on error
     */
    public ResultSet executeQueryForResultSet(String sql, boolean log) {
        ResultSet resultSet = null;
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                resultSet = stmt.executeQuery(sql);
            } catch (Exception e) {
                if (log) {
                    getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql + "\n                    Exception.Message : " + e.getMessage(), e);
                }
            }
            freeConnection(con);
        } catch (Exception e) {
            getApplication().getLogger().log(Level.SEVERE, "Database connection error: " + e.getMessage(), e);
        }
        return resultSet;
    }

    /**
     * Execute the given updating SQL.
     *
     * @param sql The SQL to execute
     * @param log True for activating logging, false otherwise
     * @return The amount of updated rows, or -1 on error
     */
    public synchronized int executeUpdate(String sql, boolean log) {
        ArrayList<String> sqls = new ArrayList<String>();
        sqls.add(sql);
        return executeUpdate(sqls, log);
    }

    /**
     * Execute the given updating SQL's.
     *
     * @param sql The SQL's to execute
     * @param log True for activating logging, false otherwise
     * @return The amount of updated rows, or -1 on error
     */
    public synchronized int executeUpdate(ArrayList<String> sql, boolean log) {
        return executeUpdate(sql, log, false);
    }

    /**
     * Execute the given updating SQL's.
     *
     * @param sql The SQL's to execute
     * @param log True for activating logging, false otherwise
     * @param retried True if the current SQL have already been tried
     * @return The amount of updated rows, or -1 on error
     */
    public synchronized int executeUpdate(ArrayList<String> sql, boolean log, boolean retried) {
        long t1 = (new Date()).getTime();
        if (traceWriter != null) {
            for (String s : sql) {
                try {
                    traceWriter.println(s + ";");
                    traceWriter.flush();
                } catch (Exception e) {
                    app.getLogger().severe("Cannot write to trace file: " + e.getMessage());
                }
            }
        }
        int ret = -1;
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ret = 0;
                if (sql.size() > 1) {
                    if (retried) {
                        for (String s : sql) {
                            executeUpdate(s, log);
                        }
                    } else {
                        for (String s : sql) {
                            stmt.addBatch(s);
                        }
                        int[] counts = stmt.executeBatch();
                        for (int i : counts) {
                            ret += i;
                        }
                    }
                } else if (sql.size() == 1) {
                    String s = sql.get(0);
                    ret = stmt.executeUpdate(s);
                    app.getLogger().finer("PERFORMANCE: " + ((new Date().getTime() - t1)) + " ms, UPDATE count = " + ret + ", SQL = " + s.replace("\n", " "));
                }
                stmt.close();
            } catch (SQLException e) {
                ret = -1;
                if (log) {
                    getApplication().getLogger().log(Level.WARNING, "SQL error using: " + sql.toString() + "\n                    " + e.getMessage() + " NextException: " + e.getNextException() + (retried ? "" : "\n... trying again"));
                    if (!retried) {
                        ret = executeUpdate(sql, log, true);
                    }
                }
            }
            freeConnection(con);
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.SEVERE, "SQL connection error", e);
        }
        return ret;
    }

    public synchronized void freeConnection(Connection conn) {
        connectionPool.free(conn);
    }

    /**
     * Get the next augmented counter value.
     *
     * @param where Additional SQL condition or null
     * @return Long containing the next value
     */
    protected long queryNextCounter(String where) {
        long result = 1;
        DataRecord firstRow = executeQuery(sqlNextLocationCounter(where), true).firstRow();
        if (firstRow != null) {
            result = firstRow.getLong("counter");
        }
        return result;
    }

    protected String sqlSelectLocationNumberTitle(long id) {
        return "SELECT number,titel FROM tdtaelelocation WHERE idelement = " + id;
    }

    protected String sqlNextLocationCounter(String where) {
        return "SELECT max(l.number)+1 AS counter FROM tdtaelelocation AS l INNER JOIN tdtaElement AS e ON (l.idelement=e.idelement) LEFT JOIN tdtarelation AS r1 ON (l.idelement=r1.elementfrom AND r1.relationcode='locationplan') LEFT JOIN tdtaRelation AS r2 ON (r2.elementfrom=r1.elementto AND r2.relationcode='planbuilding') WHERE NOT e.deleted "
                + (where == null ? "" : " AND " + where);
    }

    /**
     * Get a list of all existing uploads
     *
     * @return ArrayList of UploadItems
     */
    public ArrayList<UploadItem> getAllUploadItems() {
        ArrayList<UploadItem> items = new ArrayList<UploadItem>();
        SearchResult result = app.getDatastorage().executeQuery(sqlSelectUploadItemsWhere("true", null), true);
        for (DataRecord rec : result.getResult()) {
            UploadItem item = new UploadItem(app, rec);
            items.add(item);
        }
        return items;
    }

    public CmsApplication getApplication() {
        return app;
    }

    public String getByteArrayFieldType() {
        return "bytea";
    }

    /**
     * Get the configuration entry for the provided key
     *
     * @param key The field's keyword
     * @return Value of the first matching entry
     */
    public String getConfig(String key) {
        String ret = null;
        DataRecord rec = executeQuery(sqlGetConfig(key), false).firstRow();
        if (rec != null) {
            ret = rec.getString("val");
        }
        return ret;
    }

    /**
     * Get all entries of the config table as <code>Properties</code>
     *
     * @return All configuration entries
     */
    public Properties getConfig() {
        Properties config = new Properties();
        for (DataRecord rec : executeQuery(sqlGetConfig(), false).getResult()) {
            String val = rec.getString("stringval");
            if ((val == null) || ("".equals(val))) {
                val = rec.getString("intval");
            }
            config.setProperty(rec.getString("key"), val);
        }
        return config;
    }

    /**
     * Get all keywords from table <i>config</i>
     *
     * @return The list of keywords as <code>ArrayList</code>
     */
    public ArrayList<String> getConfigKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        for (DataRecord rec : executeQuery(sqlGetConfigKeys(), false).getResult()) {
            keys.add(rec.get("key"));
        }
        return keys;
    }

    /**
     * Return a Connection object to the requested database
     *
     * @return The <code>Connection</code> object to use
     * @throws SQLException
     */
    public synchronized Connection getConnection() throws SQLException {
        if (connectionPool == null) {
            throw new NullPointerException("Connection pool not initialised");
        }
        return connectionPool.getConnection();
    }

    /**
     * Get a string containing some information about the current database connection
     *
     * @return Database name and username
     */
    public String getConnectionInfo() {
        String connStr = getProperties().getProperty("db.uri");
        int index = connStr.lastIndexOf("/");
        if (index < 0) {
            index = 0;
        }
        if (index == connStr.length() - 1) {
            index = 0;
        }
        return connStr.substring(index + 1) + " (" + getProperties().getProperty("db.user") + ")";
    }

    /**
     * Get the database version field for a sub-application
     *
     * @param applicationCode The identifier of the application
     * @return Integer containing the application's current DB version
     */
    public int getDatabaseApplicationVersion(String applicationCode) {
        return getDatabaseVersion(applicationCode);
    }

    /**
     * Get the database version field if the corresponding primary version field is present.
     *
     * @return Integer containing the current version
     */
    public int getDatabaseVersion() {
        return getDatabaseVersion("ontologyversion");
    }

    /**
     * Get the value of the given attribute of an element.
     *
     * @param idelement The element's ID
     * @param attributecode The attribute's ID
     * @return Attribute value as <code>String</code>
     */
    public String getElementAttribute(long idelement, String attributecode) {

        String elementtypeCode = getElementtypeById(idelement);
        if (elementtypeCode == null) {
            return null;
        }
        CmsElement element = app.getDefaultElement(elementtypeCode);
        CmsAttribute attribute = element.getAttribute(attributecode);

        if (attribute != null) {
            String table = element.getTablename();
            String field = attribute.getField();
            if ((table != null) && (field != null)) {
                String sql = "SELECT " + field + " as v FROM " + table + " WHERE idelement = " + idelement;
                DataRecord rec = executeQuery(sql, true).firstRow();
                if (rec != null) {
                    return rec.getString("v");
                }
            }
        }

        return null;
    }

    /**
     * Get a <i>String</i> representation of the <i>XML</i> for the historic version of an element
     * saved at the given date.
     *
     * @param idelement The element's ID
     * @param date Date of the version to retrieve
     * @return <i>XML</i> document or null
     */
    public String getElementHistory(long idelement, Date date) {
        String data = null;
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery(sqlGetElementHistory(idelement, date));
                while (rs.next()) {
                    data = Util.inflate(rs.getBytes("data"));
                }
                stmt.close();
            } catch (Exception e) {
                getApplication().getLogger().log(Level.SEVERE, "SQL error: " + e.getMessage(), e);
            }
            freeConnection(con);
        } catch (Exception e) {
            getApplication().getLogger().log(Level.SEVERE, "Database connection error: " + e.getMessage(), e);
        }
        return data;
    }

    /**
     * Get all dated versions of an element.
     *
     * @param idelement The element's ID
     * @return Date/<i>XML</i> as <code>TreeMap</code>, empty on error or none existing
     */
    public TreeMap<Date, String> getElementHistory(long idelement) {
        TreeMap<Date, String> xmlHistory = new TreeMap<Date, String>();
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery(sqlGetElementHistory(idelement));
                while (rs.next()) {
                    Timestamp t = rs.getTimestamp("savedate");
                    Date date = new Date(t.getTime());
                    String xml = Util.inflate(rs.getBytes("data"));
                    xmlHistory.put(date, xml);
                }
                stmt.close();
            } catch (Exception e) {
                getApplication().getLogger().log(Level.SEVERE, "SQL error: " + e.getMessage(), e);
            }
            freeConnection(con);
        } catch (Exception e) {
            getApplication().getLogger().log(Level.SEVERE, "Database connection error: " + e.getMessage(), e);
        }
        return xmlHistory;
    }

    /**
     * Get the dates of the saved versions sorted ascending.
     *
     * @param idelement The element's ID
     * @return ArrayList of dates; the last entry is the most recent
     */
    public ArrayList<Date> getElementHistoryDates(long idelement) {
        ArrayList<Date> list = new ArrayList<Date>();
        list.addAll(getElementHistory(idelement).keySet());
        Collections.sort(list);
        return list;
    }

    /**
     * Get the database ID of the element with the given UUID query parameter.
     *
     * @param uuid The element's <code>UUID</code>
     * @return Database ID of the requested element or -1
     */
    public long getElementId(UUID uuid) {
        DataRecord rec = executeQuery(sqlSelectElementIdByUuid(uuid), true).firstRow();
        if (rec != null) {
            return rec.getLong("idelement");
        } else {
            return -1L;
        }
    }

    /**
     * Get a <code>DataRecord</code> containing the meta data for the element whose ID equals
     * <i>idelement</i>.
     *
     * @param idelement The element's ID
     * @return <code>DataRecord</code> containing the needed metadata or null
     */
    public DataRecord getElementMeta(long idelement) {
        return executeQuery(sqlElementMeta(idelement), true).firstRow();
    }

    /**
     * Get the default language title of the Element with the given database id.
     *
     * @param idelement The element's ID
     * @return The element's title in the default language
     */
    public String getElementTitle(long idelement) {
        String title = null;
        DataRecord rec = executeQuery(sqlElementTitle(idelement), true).firstRow();
        if (rec != null) {
            title = rec.getString("title");
        }
        return title;
    }

    /**
     * Get the UUID of an element with the given ID.
     *
     * @param idelement The element's ID
     * @return UUID if existing, null otherwise
     */
    public UUID getElementUUIDById(long idelement) {
        DataRecord rec = executeQuery(sqlElementUUIDById(idelement), true).firstRow();

        if (rec != null) {
            if (rec.isEmpty("uuid")) {
                return null;
            } else {
                return UUID.fromString(rec.getString("uuid"));
            }
        }
        return null;
    }

    /**
     * Get a list of those element ID/s from the provided array that exist in the database.
     *
     * @param idsArray A list of element ID/s as <code>String</code>
     * @return A list of those ID/s that exist in the database
     */
    public List<Long> getElementsInDatabase(String idsArray) {
        String sql = sqlElementsInDatabase(idsArray);
        List<Long> elementIds = new ArrayList<Long>();
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    elementIds.add(rs.getLong(1));
                }
                stmt.close();
            } catch (SQLException e) {
                getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, e);
            }
            freeConnection(con);
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.SEVERE, "SQL connection error", e);
        }
        return elementIds;
    }

    /**
     * Get the element type of the given element ID.
     *
     * @param idelement The element's ID
     * @return The specified element's element type
     */
    public String getElementtypeById(long idelement) {
        DataRecord rec = executeQuery(sqlElementtypeById(idelement), true).firstRow();
        if (rec != null) {
            return rec.getString("elementtype");
        } else {
            return null;
        }
    }

    /**
     * Get the amount of elements of a specified type.
     *
     * @param elementType The element type to query for
     * @return The count of matching elements existing in the database
     */
    public int getElementtypeCount(String elementType) {
        DataRecord rec = executeQuery(sqlCountElementtype(elementType, null, null), true).firstRow();
        if (rec != null) {
            return rec.getInt("count");
        }
        return 0;
    }

    public int getElementtypeCount(String elementType, String fromTable, String joinCondition) {
        DataRecord rec = executeQuery(sqlCountElementtype(elementType, fromTable, joinCondition), true).firstRow();
        if (rec != null) {
            return rec.getInt("count");
        }
        return 0;
    }

    /**
     * Get the field type to be used for a specific attribute type.
     *
     * @param attType The attribute type
     * @param attLength The field's length
     * @return The field type as <code>String</code>
     */
    public abstract String getFieldType(int attType, int attLength);

    /**
     * Get the field type to be used for a specific attribute type.
     *
     * @param att The <code>CmsAttribute</code> instance
     * @return The field type as <code>String</code>
     */
    public String getFieldType(CmsAttribute att) {
        int size = 0;
        if (att.isOfType(CmsAttribute.TEXT)) {
            size = ((TextAttribute) att).getSize();
        }
        return getFieldType(att.getType(), size);
    }

    public SearchResult getKeytable(String tableCode) {
        return executeQuery(sqlKeytable(tableCode), true);
    }

    /**
     * Get a <code>SearchResult</code> instance containing the names of the given keytable.
     *
     * @param tableCode The keytable to query for naming
     * @return All names of the given keytable
     */
    public SearchResult getKeytableNames(String tableCode) {
        return executeQuery(sqlKeytableNames(tableCode), true);
    }

    /**
     * Get the list of all currently used location group IDs.
     *
     * @return The list of relevant IDs
     */
    public ArrayList<Long> getLocationGroupsInUse() {
        return executeQuery(sqlSelectLocationGroups(), true).getResultIds();
    }

    /**
     * Get the number/title of a specific location as formatted String.
     *
     * @param idlocation The location's ID
     * @return A string formatted as "[<i>number</i>] <i>title</i>"
     */
    public String getLocationNumberTitle(long idlocation) {
        DataRecord rec = executeQuery(sqlSelectLocationNumberTitle(idlocation), true).firstRow();
        if (rec != null) {
            return "[" + rec.getString("number") + "] " + rec.getString("titel");
        }
        return "";
    }

    public long getNextBuildingNumber(long idlocation) {
        String where = "l.building AND l.idelement!=" + idlocation;
        return queryNextCounter(where);
    }

    /**
     * Get the next counter value from the given table and field.
     *
     * @param tableName The table to query
     * @param columnName The field containing the counter
     * @return The counter as <code>long</code>
     */
    public long getNextCounter(String tableName, String columnName) {
        return getNextCounter(tableName, columnName, null, false);
    }

    /**
     * Get the next counter value from the given table and field.
     *
     * @param tableName The table to query
     * @param columnName The field containing the counter
     * @param where Additional SQL WHERE clause, or null
     * @param closeGap Check for missing steps inside the counter's range and use the least one of
     * those
     * @return The counter as <code>long</code>
     */
    public long getNextCounter(String tableName, String columnName, String where, boolean closeGap) {
        String sql;
        if (closeGap) {
            sql = sqlNextCounterCloseGap(tableName, columnName, where);
        } else {
            sql = sqlNextCounter(tableName, columnName, where);
        }
        long ret = -1;
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    ret = rs.getLong("counter");
                } else {
                    ret = 1;
                }
                stmt.close();
            } catch (SQLException e) {
                getApplication().getLogger().log(Level.SEVERE, "SQL error using " + sql, e);
            }
            freeConnection(con);
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.SEVERE, "SQL connection error", e);
        }
        return ret == 0 ? ret + 1 : ret;
    }

    /**
     * Get the next free location number.
     *
     * @param idlocation The ID of the requesting location
     * @return New location number
     */
    public long getNextLocationNumber(long idlocation) {
        String where = "NOT l.building AND l.idelement!=" + idlocation;
        return queryNextCounter(where);
    }

    /**
     * Get the next free location number inside the given building.
     *
     * @param idlocation The ID of the requesting location
     * @param idBuilding The building's ID
     * @return New location number
     */
    public long getNextLocationNumberForBuilding(long idlocation, long idBuilding) {
        String where = "NOT l.building AND l.idelement!=" + idlocation + " AND r2.elementto = " + idBuilding;
        if (idBuilding < 0) {
            where = "l.idelement NOT IN (SELECT l.idelement "
                    + "FROM tdtaelelocation AS l LEFT JOIN tdtarelation AS r1 ON (l.idelement=r1.elementfrom "
                    + "AND r1.relationcode='locationplan') LEFT JOIN tdtaRelation AS r2 ON (r2.elementfrom=r1.elementto "
                    + "AND r2.relationcode='planbuilding') WHERE NOT l.building AND l.idelement!=" + idlocation + " AND r2.elementto is not null) "
                    + "AND NOT l.building AND l.idelement!=" + idlocation;
        }
        return queryNextCounter(where);
    }

    /**
     * Get the next free location number inside the given location plan.
     *
     * @param idlocation The ID of the requesting location
     * @param idPlan The plan's ID
     * @return New location number
     */
    public long getNextLocationNumberForPlan(long idlocation, long idPlan) {
        String where = "NOT l.building AND l.idelement!=" + idlocation + " AND r1.elementto = " + idPlan;
        if (idPlan < 0) {
            where = "l.idelement NOT IN (SELECT l.idelement "
                    + "FROM tdtaelelocation AS l LEFT JOIN tdtarelation AS r1 ON (l.idelement=r1.elementfrom "
                    + "AND r1.relationcode='locationplan') LEFT JOIN tdtaRelation AS r2 ON (r2.elementfrom=r1.elementto "
                    + "AND r2.relationcode='planbuilding') WHERE NOT l.building AND l.idelement!=" + idlocation + " AND r1.elementto is not null) "
                    + "AND NOT l.building AND l.idelement!=" + idlocation;
        }

        return queryNextCounter(where);
    }

    /**
     * Get the current properties.
     *
     * @return The current application's settings
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * The place of <i>idto</i> in the relation list of <i>idfrom</i>: its stored order, or one
     * more than the list's last order when there is no such row yet.
     */
    private int getRelationOrder(String tableName, long idfrom, long idto, String relationcode) {
        int order = 1;
        try {
            Connection con = getConnection();
            try (PreparedStatement stmt = con.prepareStatement("SELECT COALESCE(MAX(CASE WHEN elementto = ? THEN orderto END), MAX(orderto) + 1, 1) FROM " + tableName
                    + " WHERE elementfrom = ? AND relationcode = ?")) {
                stmt.setLong(1, idto);
                stmt.setLong(2, idfrom);
                stmt.setString(3, relationcode);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    order = rs.getInt(1);
                }
            } finally {
                freeConnection(con);
            }
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.SEVERE, "Cannot read the relation order: " + e.getMessage(), e);
        }
        return order;
    }

    /**
     * Get the IDs of the related elements.
     *
     * @param idelement The element's ID
     * @param relationCode The related code's ID
     * @param openOntology True for outgoing relations, false for incoming relations
     * @return List of <code>Long</code> objects
     */
    public ArrayList<Long> getRelationIds(long idelement, String relationCode, boolean openOntology) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (DataRecord rec : executeQuery(sqlSelectRelationIds(idelement, relationCode, openOntology), true).getResult()) {
            ids.add(rec.getLong("id"));
        }
        return ids;
    }

    /**
     * Get the IDs of the related elements.
     *
     * @param idlist The element ID list
     * @param relationCode The related code's ID
     * @param openOntology True for outgoing relations, false for incoming relations
     * @return List of <code>Long</code> objects
     */
    public ArrayList<Long> getRelationIds(ArrayList<Long> idlist, String relationCode, boolean openOntology) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (DataRecord rec : executeQuery(sqlSelectRelationIdsForElements(idlist, relationCode, openOntology), true).getResult()) {
            ids.add(rec.getLong("id"));
        }
        return ids;
    }

    /**
     * Get the highest required version number of the database tables
     *
     * @return Integer containing the 'new' version
     */
    public int getRequiredDatabaseVersion() {
        int version = 1;
        while (sqlDatabaseUpdate(version, false) != null) {
            version++;
        }
        return version - 1;
    }

    /**
     * Returns a list of all columns of the specified table.
     *
     * @param tablename The table representing the requested element's data fields
     * @return Column names of the specified table
     */
    public ArrayList<String> getTableFieldnames(String tablename) {
        String sql = sqlSelectAllLimitOne(tablename);
        ArrayList<String> result = null;
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmt.setMaxRows(1);
                ResultSet rs = stmt.executeQuery(sql);
                int fields = rs.getMetaData().getColumnCount();
                result = new ArrayList<String>();
                for (int i = 0; i < fields; i++) {
                    result.add(rs.getMetaData().getColumnName(i + 1).toUpperCase());
                }
                stmt.close();
            } catch (SQLException ex) {
            }
            freeConnection(con);
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.SEVERE, "SQL connection error", e);
        }
        return result;
    }

    /**
     * Get the names of all tables of the database, converted to lowercase.
     *
     * @return All table names
     */
    public ArrayList<String> getTableNames() {
        ArrayList<String> tableNames = new ArrayList<String>();
        SearchResult sr = executeQuery("select table_name from INFORMATION_SCHEMA.TABLES WHERE table_schema='PUBLIC'", true);
        for (DataRecord rec : sr.getResult()) {
            tableNames.add(rec.getString("table_name").toLowerCase());
        }
        return tableNames;
    }

    /**
     * Get all uploaded documents form table <i>tdtafileupload</i> with the code <i>files</i>
     *
     * @return List of <code>UploadItem</code> objects
     */
    public ArrayList<UploadItem> getUploadItems() {
        ArrayList<UploadItem> items = new ArrayList<UploadItem>();
        SearchResult result = app.getDatastorage().executeQuery(sqlSelectUploadItemsWhere("true", "files"), true);
        for (DataRecord rec : result.getResult()) {
            UploadItem item = new UploadItem(app, rec);
            items.add(item);
        }
        return items;
    }

    /**
     * Get all uploaded documents form table <i>tdtafileupload</i> of the given element whith the
     * given code
     *
     * @param idelement The element's ID
     * @param code The code
     * @return The list of uploaded files
     */
    public ArrayList<UploadItem> getUploadItems(long idelement, String code) {
        ArrayList<UploadItem> items = new ArrayList<UploadItem>();
        SearchResult result = app.getDatastorage().executeQuery(sqlSelectUploadItemsByCode(idelement, code), true);
        for (DataRecord rec : result.getResult()) {
            UploadItem item = new UploadItem(app, rec);
            items.add(item);
        }
        return items;
    }

    /**
     * Get all uploaded documents form table <i>tdtafileupload</i> of the given elements
     *
     * @param idelements A list of the elements' IDs
     * @param code The code
     * @return List of <code>UploadItem</code> objects
     */
    public ArrayList<UploadItem> getUploadItems(String idelements, String code) {
        ArrayList<UploadItem> items = new ArrayList<UploadItem>();
        SearchResult result = app.getDatastorage().executeQuery(sqlSelectUploadItemsWhere("idelement IN (" + idelements + ")", code), true);
        for (DataRecord rec : result.getResult()) {
            UploadItem item = new UploadItem(app, rec);
            items.add(item);
        }
        return items;
    }

    /**
     * Get the complete name of the user with the given username
     *
     * @param username The user's username
     * @return User's first name and last name or blank, if not existing
     */
    public String getUserFullName(String username) {
        String name = "";
        String sql = sqlSelectUserFullName(username);
        try {
            Connection con = getConnection();
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    name = CmsUser.getFullname(rs.getString("sirname"), rs.getString("firstname"), username);
                }
                stmt.close();
            } catch (SQLException e) {
                getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, e);
            }
            freeConnection(con);
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.SEVERE, "SQL connection error", e);
        }
        return name;
    }

    /**
     * Retrieve the ID of the user who created the comment with the given ID.
     *
     * @param idcomment The comment's ID
     * @return The user's ID
     */
    public long getUserIdOfComment(long idcomment) {
        for (DataRecord rec : executeQuery("SELECT iduser FROm tdtacomment where idcomment = " + idcomment, true).getResult()) {
            return rec.getLong("iduser");
        }
        return 0;
    }

    /**
     * Get the list off all currently configured usernames except system users.
     *
     * @return List of usernames
     */
    public ArrayList<String> getUsernames() {
        return getUsernames(false);
    }

    /**
     * Get the list off all currently configured usernames.
     *
     * @param includeSystemUsers True for not excluding invisible system users
     * @return List of usernames
     */
    public ArrayList<String> getUsernames(boolean includeSystemUsers) {
        ArrayList<String> usernames = new ArrayList<String>();
        SearchResult result = executeQuery(sqlSelectUsernames(), true);
        for (DataRecord rec : result.getResult()) {
            String username = rec.getString("username");
            if (!includeSystemUsers && username.startsWith("_")) {    //hide system user
                continue;
            }
            usernames.add(username);
        }
        return usernames;
    }

    /**
     * Check the configuration if an entry for the provided key exists
     *
     * @param key The entry's keyword
     * @return True if found, false otherwise
     */
    public boolean hasConfig(String key) {
        String value = getConfig(key);
        return value != null && !"".equals(value);
    }

    /**
     * Check if an element exists.
     *
     * @param idelement The requested element's ID
     * @return True on success, false on error
     */
    public boolean hasElement(long idelement) {
        DataRecord rec = executeQuery(sqlHasElement(idelement), true).firstRow();
        return rec != null;
    }

    /**
     * Check for existence if the specified relation.
     *
     * @param elementFrom The first participant
     * @param elementTo The second one
     * @param relationCode The relation's ID
     * @return True on success, false on error
     */
    public boolean hasRelation(long elementFrom, long elementTo, String relationCode) {
        return !executeQuery(sqlHasRelation(elementFrom, elementTo, relationCode), true).isEmpty();
    }

    /**
     * Check if a table of the given name exists under this datasource.
     *
     * @param tablename The name of the table to check
     * @return True or false
     */
    public boolean hasTable(String tablename) {
        ArrayList<String> fields = getTableFieldnames(tablename.toUpperCase());
        return fields != null;
    }

    /**
     * Check if a table exists and contains a specified field
     *
     * @param tablename The name of the table to check
     * @param fieldname The name of the field to check
     * @return True or false
     */
    public boolean hasTableField(String tablename, String fieldname) {
        ArrayList<String> fields = getTableFieldnames(tablename);
        return fields != null && fields.contains(fieldname.toUpperCase());
    }

    public final void initialise(CmsApplication app, Properties properties) {
        this.app = app;
        this.properties = properties;
        String verifyResult = verifyProperties();
        if (verifyResult != null) {
            getApplication().getLogger().log(Level.SEVERE, "Properties verification failed: " + verifyResult);
            throw new Error("Application error, unable to continue");
        }
        postInitialise(app, properties);
    }

    /**
     * Insert a new comment for the given element.
     *
     * @param comment The new comment
     * @param user The user submitting the comment
     * @param elementId The content element's ID
     */
    public void insertComment(String comment, CmsUser user, long elementId) {
        String sql = "INSERT INTO tdtacomment (idcomment, idelement, lang ,issuedate,comment, iduser,name,email) VALUES ("
                + getNextCounter("tdtacomment", "idcomment") + ","
                + elementId + ",'',now(),"
                + Util.toSqlString(comment) + ","
                + user.getId() + ","
                + Util.toSqlString(String.valueOf(user.getTitle())) + ","
                + Util.toSqlString(String.valueOf(user.getAttributeValue("email"))) + ")";
        System.out.println(sql);
        sql = "INSERT INTO tdtacomment (idcomment, idelement, lang ,issuedate,comment, iduser,name,email) VALUES ("
                + getNextCounter("tdtacomment", "idcomment") + ","
                + elementId + ",'',now(),"
                + Util.toSqlString(comment) + ","
                + user.getId() + ","
                + Util.toSqlString(String.valueOf(user.getTitle())) + ","
                + Util.toSqlString(String.valueOf(user.getAttributeValue("email"))) + ")";
        executeUpdate(sql, true);
    }

    /**
     * Store a new version of an element.
     *
     * @param idelement The element's ID
     * @param data The element's XML, compressed with <code>Util.deflate</code>
     * @throws SQLException
     */
    public void insertElementHistory(long idelement, byte[] data) throws SQLException {
        Connection con = getConnection();
        try (PreparedStatement stmt = con.prepareStatement("INSERT INTO tdtaElementHistory (idelement, savedate, data) VALUES (?, ?, ?)")) {
            Date date = new Date();
            stmt.setLong(1, idelement);
            stmt.setTimestamp(2, new Timestamp(date.getTime()));
            stmt.setBytes(3, data);
            stmt.execute();
        } finally {
            freeConnection(con);
        }
    }

    /**
     * Check if a database connection can be obtained.
     *
     * @return True if it exists, false otherwise
     */
    public boolean isConnected() {
        boolean connected = false;
        try {
            Connection conn = getConnection();
            connected = true;
            freeConnection(conn);
        } catch (Exception ex) {
        }
        return connected;
    }

    /**
     * Query if an element is locked to another user
     *
     * @param idelement The element's ID
     * @param iduser The ID of the user requesting the lock
     * @return True if locked by another user, false otherwise
     */
    public boolean isElementLocked(long idelement, long iduser) {
        return !executeQuery(sqlSelectElementLock(idelement, iduser), true).isEmpty();
    }

    /**
     * Load an attribute from the database if only the database fields data is known.
     *
     * @param attribute Attribute to load the values into
     * @param idelement The element the attribute belongs to
     */
    public void loadAttribute(CmsAttribute attribute, long idelement) {
        CmsSqlSearch search = new CmsSqlSearch(app, app.getAdminUser());
        search.addSelectAttribute(attribute);
        search.addWhere("e.idelement", "=", Long.toString(idelement));
        SearchResult sr = search.search();
        attribute.clear();
        if (!sr.isEmpty()) {
            attribute.setValue(sr.getResult().get(0), true);
        }
    }

    /**
     * Load an element from the database matching the element's ontology.
     *
     * @param element <code>CmsElement</code> instance to load the values to
     * @param idelement The ID of the element to look for
     * @param lang Language of the translation to load
     * @param issearch True if object is representing a search result, false for complete element
     * @param currentUser The <code>CmsUser</code> who's current privileges should be applied to the
     * element's data
     */
    public void loadElement(CmsElement element, long idelement, String lang, boolean issearch, CmsUser currentUser) {
        loadElement(element, sqlElementWhereId(idelement), lang, issearch, currentUser);
    }

    /**
     * Load an element from the database matching the element's ontology and the given query
     * condition.
     *
     * @param element <code>CmsElement</code> instance to load the values to
     * @param where The condition to use for filtering
     * @param lang Language of the translation to load
     * @param issearch True if object is representing a search result, false for complete element
     * @param currentUser The <code>CmsUser</code> who's current privileges should be applied to the
     * element's data
     */
    public void loadElement(CmsElement element, String where, String lang, boolean issearch, CmsUser currentUser) {
        CmsSqlSearch search = new CmsSqlSearch(getApplication(), currentUser);
        search.addSelectAllAttributes(element.getElementcode());
        search.setIgnoreTrash();
        search.addWhere(where);
        SearchResult sr = search.search();
        if (sr.isEmpty()) {
            getApplication().getLogger().log(Level.SEVERE, "Cannot load Element with condition '" + where + "' - no database record found using SQL '" + search.getSql() + "'");
        } else {    // populate the element
            DataRecord rec = sr.getResult().get(0);
            element.create(rec, currentUser, issearch);
        }
    }

    /**
     * Load an element from the database matching the element's ontology.
     *
     * @param element <code>CmsElement</code> instance to load the values to
     * @param uuid The element's <i>UUID</i>
     * @param lang Language of the translation to load
     * @param issearch True if object is representing a search result, false for complete element
     * @param currentUser The <code>CmsUser</code> who's current privileges should be applied to the
     * element's data
     */
    public void loadElement(CmsElement element, UUID uuid, String lang, boolean issearch, CmsUser currentUser) {
        loadElement(element, sqlElementWhereUUID(uuid), lang, issearch, currentUser);
    }

    /**
     * Load the comments associated to the given element
     *
     * @param element The element to load the comments for
     */
    public void loadElementCommnets(CmsElement element) {
        SearchResult result = executeQuery("select * from tdtacomment where idelement = " + element.getId() + " ORDER BY issuedate ASC", true);
        for (DataRecord rec : result.getResult()) {
            CmsComment comment = new CmsComment();
            comment.setName(rec.getString("name"));
            comment.setIdcomment(rec.getInt("idcomment"));
            comment.setIdelement(rec.getInt("idelement"));
            comment.setLang(rec.getString("lang"));
            comment.setIssuedate(rec.getDate("issuedate", getApplication().getTimeZone()));
            comment.setComment(rec.getString("comment"));
            comment.setIduser(rec.getInt("iduser"));
            comment.setEmail(rec.getString("email"));
            element.addComment(comment);
        }
    }

    /**
     * Load the relationship defined by <i>attribute</i> into the given content element, using all
     * available elements if not limited by the selection.
     *
     * @param content An existing <code>CmsElement</code> instance
     * @param relationAtt The requested relation attribute
     */
    public void loadElementRelation(CmsElement content, RelationAttribute relationAtt) {
        CmsSqlSearch search = new CmsSqlSearch(app, content.getCurrentUser());
        search.setIgnoreTrash();
        search.addSelect("el.lang", "meta_lang");
        search.addSelectTitle("meta_title");
        search.addSelectSummary("meta_summary");
        search.addSelectElementtype("meta_elementtype");
        search.addSelect("e.metaowner", "meta_idgroup");
        search.addSelect("e.metacreator", "meta_iduser");
        search.addSelect("el.metalastedit", "meta_lastedit");
        search.addSelect("el.metatranslator", "idmeta_lasteditby");
        search.addSelect("e.idreadaccess", "idmeta_readaccess");
        search.addSelect("e.idwriteaccess", "idmeta_writeaccess");
        search.addSelectWorkflowstatus("idmeta_status");
        search.addSelect("e.deleted", "meta_trash");

        String relationCode = relationAtt.getCode();
        if (relationAtt.getInverseField() != null) {
            String aliasCode = relationAtt.getElementtype();
            String tableName = app.getDefaultElement(aliasCode).getTablename();
            search.addInnerJoin(tableName + " AS rel ON (rel.idelement=e.idelement AND rel." + relationAtt.getInverseField() + " = " + content.getId() + ")");
        } else {    // normal relation
            if (relationAtt.getDirection() == RelationAttribute.FROM_TO) {
                search.addInnerJoin("tdtaRelation AS " + relationCode + "rel ON e.idElement=" + relationCode + "rel.elementTo AND " + relationCode + "rel.relationcode='" + relationAtt.getRelationcode() + "' ");
                search.setSort(relationCode + "rel.orderTo");
                search.addSelect(relationCode + "rel.orderTo", "sortorder");
                search.addWhere(relationCode + "rel.elementFrom=" + content.getId());
            } else {    // inverse direction / incoming
                search.addInnerJoin("tdtaRelation AS " + relationCode + "rel ON e.idElement=" + relationCode + "rel.elementFrom AND " + relationCode + "rel.relationcode='" + relationAtt.getRelationcode() + "' ");
                search.setSort(relationCode + "rel.orderFrom");
                search.addSelect(relationCode + "rel.orderFrom", "sortorder");
                search.addWhere(relationCode + "rel.elementTo=" + content.getId());
            }
        }

        if (relationAtt.hasAutosort()) {
            if (relationAtt.getAutosort().toLowerCase().startsWith("ele.")) {
                search.addElementJoin(relationAtt.getElementtype(), "ele");
                search.addSelect(relationAtt.getAutosort(), relationAtt.getAutosort().replace(".", "_"));
            }
            search.setSort(relationAtt.getAutosort());
        }

        SearchResult sr = search.search();
        for (DataRecord rec : sr.getResult()) {
            CmsElementSummary xel = new CmsElementSummary(content, rec);
            if (!relationAtt.contains(xel.getId())) {
                if (relationAtt.isSubelement()) {
                    CmsElement fullel = content.getApplication().loadElement(xel.getId(), content.getCurrentUser());
                    relationAtt.addFullElement(fullel);
                } else {
                    relationAtt.add(xel);
                }
            }
        }
    }

    /**
     * Load the relationship defined by <i>attribute</i> into the given content element, using all
     * available elements.
     *
     * @param content An existing <code>CmsElement</code> instance
     * @param relationAtt The requested relation attribute
     * @param idlist SQL enumeration of the elements to add
     */
    public void loadElementRelationByIds(CmsElement content, RelationAttribute relationAtt, String idlist) {
        CmsSqlSearch search = new CmsSqlSearch(app, content.getCurrentUser());
        search.setIgnoreTrash();
        search.addSelect("el.lang", "meta_lang");
        search.addSelectTitle("meta_title");
        search.addSelectSummary("meta_summary");
        search.addSelectElementtype("meta_elementtype");
        search.addSelect("e.metaowner", "meta_idgroup");
        search.addSelect("e.metacreator", "meta_iduser");
        search.addSelect("el.metalastedit", "meta_lastedit");
        search.addSelect("el.metatranslator", "idmeta_lasteditby");
        search.addSelect("e.idreadaccess", "idmeta_readaccess");
        search.addSelect("e.idwriteaccess", "idmeta_writeaccess");
        search.addSelectWorkflowstatus("idmeta_status");
        search.addSelect("e.deleted", "meta_trash");

        // Only whole numbers of the enumeration reach the statement, each as a number.
        StringBuilder ids = new StringBuilder();
        for (String id : idlist.split(",")) {
            if (id.trim().matches("-?\\d+")) {
                ids.append(ids.length() > 0 ? "," : "").append(Long.parseLong(id.trim()));
            }
        }
        search.addWhere("e.idelement IN (" + ids + ")");

        SearchResult sr = search.search();
        for (DataRecord rec : sr.getResult()) {
            CmsElementSummary xel = new CmsElementSummary(content, rec);
            if (relationAtt.isSubelement()) {
                CmsElement fullel = content.getApplication().loadElement(xel.getId(), content.getCurrentUser());
                relationAtt.addFullElement(fullel);
            } else {
                relationAtt.add(xel);
            }
        }
    }

    public CmsElementSummary loadElementSummary(long xelementId, CmsUser currentUser) {
        CmsSqlSearch search = new CmsSqlSearch(app, currentUser);
        search.addSelect("el.lang", "meta_lang");
        search.addSelectTitle("meta_title");
        search.addSelectSummary("meta_summary");
        search.addSelectElementtype("meta_elementtype");
        search.addSelect("e.metaowner", "meta_idgroup");
        search.addSelect("e.metacreator", "meta_iduser");
        search.addSelect("el.metalastedit", "meta_lastedit");
        search.addSelect("el.metatranslator", "idmeta_lasteditby");
        search.addSelect("e.idreadaccess", "idmeta_readaccess");
        search.addSelect("e.idwriteaccess", "idmeta_writeaccess");
        search.addSelectWorkflowstatus("idmeta_status");
        search.addSelect("e.deleted", "meta_trash");
        search.addWhere("e.idelement = " + xelementId);

        DataRecord rec = search.search().firstRow();
        if (rec != null) {
            CmsElementSummary xel = new CmsElementSummary(app, rec, currentUser);
            return xel;
        }

        return null;
    }

    /**
     * Load an uploaded file object from the database
     *
     * @param uploadItem The object to load the data into
     * @param fileid The file's ID in the database
     */
    public void loadUploadItem(UploadItem uploadItem, long fileid) {
        SearchResult result = executeQuery(sqlSelectUploadItemById(fileid), true);
        if (!result.isEmpty()) {
            uploadItem.create(getApplication(), result.firstRow());
        }
    }

    /**
     * Load the upload item if it is attached to a visisble / accessible element
     *
     * @param uploadItem The object where the data is to be stored
     * @param fileid ID of the uploaded file
     * @param currentUser The user requesting the file
     */
    public void loadUploadItem(UploadItem uploadItem, long fileid, CmsUser currentUser) {
        SearchResult result = executeQuery(sqlSelectUploadItemForUser(fileid, currentUser), true);
        if (!result.isEmpty()) {
            uploadItem.create(getApplication(), result.firstRow());
        }
    }

    /**
     * Enter or update the locking status of an element regarding a user and a time stamp.
     *
     * @param idobjekt The element's ID
     * @param iduser The ID of the user requesting the lock
     */
    public void lockElement(long idobjekt, long iduser) {
        executeUpdate(sqlUnlockElementDelete(idobjekt, iduser), true);
        executeUpdate(sqlLockElement(idobjekt, iduser), true);
    }

    public boolean migrateDatabaseV38() {
        ArrayList<String> attcols = getTableFieldnames("tdtaelement");
        if (attcols == null) {
            return false;
        }
        if (attcols.contains("IDELEMENTTYPE") && !attcols.contains("ELEMENTTYPE")) {
            getApplication().getLogger().info("Updating v38 database version ...");
            boolean upgrade = true;

            executeUpdate("ALTER TABLE tdtaElementLng RENAME abstract TO summary", true);
            executeUpdate("ALTER TABLE tdtaElement ADD elementtype VARCHAR(100)", true);
            executeUpdate("UPDATE tdtaElement SET elementtype = tkeyElementtype.elementtypecode FROM tkeyElementtype WHERE tkeyElementtype.idElementtype = tdtaElement.idElementtype", true);
            executeUpdate("ALTER TABLE tdtaElement DROP idElementtype", true);
            executeUpdate("ALTER TABLE tdtaElement ADD idworkflowstatus BIGINT", true);
            executeUpdate("UPDATE tdtaElement SET idworkflowstatus = tdtaElementLng.idstatus FROM tdtaElementLng WHERE tdtaElementLng.idElement=tdtaElement.idElement", true);
            executeUpdate("ALTER TABLE tdtaElementLng DROP idstatus", true);
            executeUpdate("ALTER TABLE tdtaRelation ADD relationcode VARCHAR(100)", true);
            executeUpdate("ALTER TABLE tdtaRelation ADD orderfrom INT", true);
            executeUpdate("ALTER TABLE tdtaRelation ADD orderto INT", true);
            executeUpdate("UPDATE tdtaRelation  SET relationcode = tkeyRelationtype.relationtypeterm FROM tkeyRelationtype WHERE tkeyRelationtype.idRelationtype = tdtaRelation.idRelationtype", true);
            executeUpdate("ALTER TABLE tdtaUser ADD loginip VARCHAR(50)", true);
            executeUpdate("ALTER TABLE tdtaelement ALTER COLUMN metaowner DROP NOT NULL", true);
            executeUpdate("ALTER TABLE tdtaelement ALTER COLUMN metacreator DROP NOT NULL", true);
            executeUpdate("ALTER TABLE tdtaelementlng ALTER COLUMN metatranslator DROP NOT NULL", true);
            executeUpdate("ALTER TABLE tdtaRelation DROP idrelationtype CASCADE ", true);
            executeUpdate("ALTER TABLE tdtaRelation DROP idrelation CASCADE ", true);
            executeUpdate("ALTER TABLE tdtaelement DROP CONSTRAINT \"$1\";", true);
            executeUpdate("ALTER TABLE tdtaelement ALTER metaowner DROP not null;", true);
            executeUpdate("ALTER TABLE tdtaelement ALTER metacreator DROP not null;", true);

            executeUpdate("CREATE TABLE cms_config (version INTEGER, datetime TIMESTAMP, PRIMARY KEY(version));", true);
            executeUpdate("INSERT INTO cms_config (version,datetime) VALUES (6,now())", true);

            executeUpdate("DROP TABLE tkeyRelationtypeSpec CASCADE ", true);
            executeUpdate("DROP TABLE tdtarelationatt CASCADE ", true);

            executeUpdate("DROP TABLE tdtaAttributeRelLng CASCADE ", true);
            executeUpdate("DROP TABLE tdtaAttributeRel CASCADE ", true);
            executeUpdate("ALTER TABLE tdtaRelation DROP confirm ", true);
            executeUpdate("ALTER TABLE tdtaRelation DROP confirminverse ", true);
            executeUpdate("DROP TABLE tdtaattributeLng CASCADE", true);
            executeUpdate("DROP TABLE tdtaattribute CASCADE", true);
            executeUpdate("DROP TABLE tdtaattributesubLng CASCADE", true);
            executeUpdate("DROP TABLE tdtaattributesub CASCADE ", true);
            executeUpdate("DROP TABLE tkeyoccurence CASCADE ", true);
            executeUpdate("DROP TABLE tkeyrelationtype CASCADE ", true);
            executeUpdate("DROP TABLE tkeyattributetype CASCADE ", true);
            executeUpdate("DROP TABLE tkeyelementtype CASCADE ", true);
            executeUpdate("DROP TABLE tkeyelementtypeLng CASCADE ", true);

            if (hasTable("tdtasuberdaslicense")) {
                migrateSubelement("suberdaslicense", "erdaslicense", "erdaslicense");
            }
            if (hasTable("tdtasubaddress")) {
                migrateSubelement("subaddress", "address", "address");
            }
            if (hasTable("tdtasubcontact")) {
                migrateSubelement("subcontact", "contactdetails", "contactdetails");
            }
            if (hasTable("tdtasubprojecttask")) {
                migrateSubelement("subprojecttask", "projecttask", "projecttask");
            }
            if (hasTable("tdtasubofferte")) {
                migrateSubelement("subofferte", "teilofferte", "teilofferte");
            }

            return upgrade;
        } else {
            return false;
        }
    }

    public void migrateSubelement(String tableNameFormer, String newName, String relationcode) {
        getApplication().getLogger().info("Migrating former subelement '" + tableNameFormer + "' ...");
        executeUpdate("CREATE TABLE tdtaEle" + newName + " AS SELECT nextval('idelement') AS idelementneu,* FROM tdta" + tableNameFormer, true);
        executeUpdate("ALTER TABLE tdtaEle" + newName + " RENAME idelement TO idelementalt", true);
        executeUpdate("ALTER TABLE tdtaEle" + newName + " RENAME idelementneu TO idelement", true);
        executeUpdate("ALTER TABLE tdtaEle" + newName + " ADD PRIMARY KEY(idElement)", true);
        executeUpdate("CREATE TABLE tdtaEle" + newName + "Lng AS SELECT * FROM tdta" + tableNameFormer + "Lng", true);
        executeUpdate("UPDATE tdtaEle" + newName + "Lng SET idelement = tdtaEle" + newName + ".idElement FROM tdtaEle" + newName + " WHERE tdtaEle" + newName + ".id" + tableNameFormer + "=tdtaEle" + newName + "Lng.id" + tableNameFormer, true);
        executeUpdate("ALTER TABLE tdtaEle" + newName + "Lng ADD PRIMARY KEY(idElement,lang)", true);
        executeUpdate("DROP TABLE tdta" + tableNameFormer + "Lng", true);
        executeUpdate("DROP TABLE tdta" + tableNameFormer, true);
        executeUpdate("INSERT INTO tdtaElement(idelement,metamasterlang,metaowner,metacreator,metanews,idreadaccess,idwriteaccess,sort,deleted,mainid,currentview,currentedit,elementtype,idworkflowstatus) "
                + "SELECT o.idelement,'de',e.metaowner,e.metacreator,'f',e.idreadaccess,e.idwriteaccess,1,e.deleted,o.idelement,'t','t','" + newName + "',e.idworkflowstatus FROM tdtaEle"
                + newName + " AS o INNER JOIN tdtaElement AS e ON (o.idelementalt=e.idelement) ", true);
        executeUpdate("INSERT INTO tdtaElementLng(idelement,lang,title,summary,metatranslator,metacreated,metalastedit) "
                + "SELECT o.idelement,'de','(neu)','',2,now(),now() FROM tdtaEle" + newName + " AS o ", true);
        executeUpdate("INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) SELECT idElementAlt,idElement,'" + relationcode + "' FROM tdtaEle" + newName, true);
    }

    /**
     * Populate a defined key table into the database.
     *
     * @param keytable The keytable to populate in the database
     */
    public void populateKeytable(Keytable keytable) {
        if (keytable.size() > 0) {
            executeUpdate(sqlKeytablePopulatePrepare(keytable.getCode(), keytable.getIdsAsSql()), true);
            for (String lang : keytable.getTable().keySet()) {
                int i = 1;
                for (KeytableRecord keytableRecord : keytable.getTable().get(lang)) {
                    int updated = executeUpdate(sqlKeytablePopulateUpdate(keytable.getCode(), i, keytableRecord.color, keytableRecord.id), true);
                    if (updated == 0) {
                        executeUpdate(sqlKeytablePopulateInsert(keytable.getCode(), i, keytableRecord.color, keytableRecord.id), true);
                    }
                    i++;
                    executeUpdate(sqlKeytablePopulateInsertLng(keytable.getCode(), keytableRecord.id, lang, keytableRecord.term), true);
                }
            }
        }
    }

    /**
     * SQL post-creation helper. To be overridden in sub-classes.
     *
     * @param app The <code>CmsApplication</code> currently connected to this database
     * @param properties The application's configuration properties
     */
    public void postInitialise(CmsApplication app, Properties properties) {
    }

    /**
     * Delete a comment from the currently connected application's database.
     *
     * @param idcomment The ID of the comment to be deleted
     */
    public void removeComment(long idcomment) {
        String sql = "DELETE FROM tdtacomment WHERE idcomment=" + idcomment;
        executeUpdate(sql, true);
    }

    /**
     * Delete a configuration entry from the given table.
     *
     * @param key The field's keyword
     */
    public void removeConfig(String key) {
        executeUpdate(sqlDeleteConfig(key), true);
    }

    /**
     * Remove an element completely from the database.
     *
     * @param element <code>CmsElement</code> instance to remove
     * @return True on success, false on error
     */
    public boolean removeElement(CmsElement element) {
        return executeUpdate(sqlDeleteElement(element.getId()), true) > 0;
    }

    /**
     * Rename a column in a specified table.
     *
     * @param table The table to rename
     * @param oldcolumnname The old column name
     * @param newcolumnname The new column name
     */
    public void renameColumn(String table, String oldcolumnname, String newcolumnname) {
        executeUpdate(sqlRenameColumn(table, oldcolumnname, newcolumnname), true);
    }

    /**
     * Execute the given <i>SELECT</i> statement on the open data source and return the results.
     *
     * @param sql The SQL query to execute
     * @return The query result as a <code>SearchResult</code> object, empty on error
     */
    public SearchResult runQuery(String sql) {
        return executeQuery(sql, false);
    }

    /**
     * Save the provided <code>CmsElement</code> object to the database. If the element is new, a
     * new one is created.
     *
     * @param element The element to save
     */
    public void saveElement(CmsElement element) {
        saveElement(element, false);
    }

    /**
     * Save the provided <code>CmsElement</code> object to the database. If the element is new, a
     * new one is created.
     *
     * @param element The element to be saved
     * @param deep Flag for nested <code>CmsElement</code> saving
     */
    public void saveElement(CmsElement element, boolean deep) {
        for (CmsAttribute att : element.getDataAttributes()) {
            if (att.isOfType(CmsAttribute.COUNTER)) {
                if (!att.hasValue()) {
                    att.setValue(Long.toString(createId(att.getParent().getElementcode() + "_" + att.getCode())));
                }
            }
        }

        // build UPDATE or INSERT SQL statements
        ArrayList<String> sqlList = sqlElementUpdate(element);

        ArrayList<UploadItem> newUploads = new ArrayList<UploadItem>();
        ArrayList<UploadItem> deletedUploads = new ArrayList<UploadItem>();
        ArrayList<Long> uploaddetailIds = app.getKeytable("uploaddetail").getIds();
        for (CmsAttribute attribute : element.getDataAttributes()) {
            if (!attribute.isVirtual()) {
                if (!attribute.isOfType(CmsAttribute.DATE)) {
                    if (attribute.isOfType(CmsAttribute.MULTIKEY)) {
                        String tableName = ((MultikeyAttribute) attribute).getTableName();
                        sqlList.add(sqlElementDeleteMultikey(tableName, element.getId()));
                        sqlList.add(sqlElementInsertMultikey(tableName, element.getId(), attribute.getDatabaseValue()));
                    } else if (attribute.isOfType(CmsAttribute.RELATION) && !((RelationAttribute) attribute).isSingle()) {
                        RelationAttribute relation = (RelationAttribute) attribute;
                        if (deep && !relation.isSubelement()) {
                            continue;
                        }
                        String tableName = relation.getTableName();
                        sqlList.add(sqlElementDeleteRelation(tableName, element.getId(), relation.getRelationcode(), relation.getDirection()));
                        String relationcode = relation.getRelationcode();
                        List<Long> elsInDatabase = getElementsInDatabase(relation.getDatabaseValue());
                        int sort = 1;
                        int invSort = 1;
                        for (CmsElementSummary xel : relation.getElements(false)) {
                            if (xel.isNew() || (elsInDatabase.contains(xel.getId()))) {
                                if (relation.isSubelement()) {
                                    CmsElement subElement = relation.getFullElement(xel.getId());
                                    subElement.save(true);
                                }
                                if (xel.isNew()) {
                                    getApplication().getLogger().log(Level.INFO, "Saving new relation element: " + xel.toString());
                                    xel.save();
                                }
                                // saved from the inverse side, the row keeps its place in the other element's list
                                int order = relation.getDirection() == RelationAttribute.FROM_TO ? sort : getRelationOrder(tableName, xel.getId(), element.getId(), relationcode);
                                sqlList.add(sqlElementInsertRelation(tableName, element.getId(), xel.getId(), relationcode, order, invSort, relation.getDirection()));
                                sort++;
                                invSort++;
                            }
                        }
                        if (relation.deleteRemoved()) {
                            for (long oldid : relation.getElementIds()) {
                                if (!relation.contains(oldid)) {
                                    relationcode = relation.getRelationcode();
                                    // relation has been removed: trash the element and keep the relation
                                    sqlList.add(sqlElementTrash(Arrays.asList(oldid), true));
                                    sqlList.add(sqlElementInsertRelation(tableName, element.getId(), oldid, relationcode, sort, -1, relation.getDirection()));
                                    sort++;
                                } else if (element.isTrash()) {
                                    sqlList.add(sqlElementTrash(Arrays.asList(oldid), true));
                                }
                            }
                        }
                    } else if (attribute.isOfType(CmsAttribute.UPLOAD) || attribute.isOfType(CmsAttribute.IMAGE)) {
                        sqlList.add(sqlElementDeleteUpload("fileupload", element.getId(), attribute.getCode()));
                        UploadAttribute attPic = (UploadAttribute) attribute;

                        for (UploadItem item : attPic.getUploadItems()) {
                            item.setReference(element.getId());
                            // add sql to save new upload item's data
                            if (!item.isInRepository()) {
                                newUploads.add(item);
                            }
                            sqlList.add(sqlElementDeleteUpload("fileupload", item.getId()));
                            long uploaddetailId = item.getUploadDetail();
                            if (!uploaddetailIds.contains(uploaddetailId)) {
                                uploaddetailId = -1;
                            }

                            sqlList.add(sqlElementInsertUpload("fileupload", item.getId(), element.getId(), item.getName(), item.getContenttype(), item.getFilesize(),
                                    item.getUploaddate(), item.createFilename(), attribute.getCode(), item.getFileComment(), item.getFileInfo(), uploaddetailId, item.getElementtype(), item.isDeleted()));
                        }
                        for (UploadItem item : attPic.getDeletedUploadItems()) {
                            deletedUploads.add(item);
                        }
                        attPic.removeDeletedItems();
                    }
                }
            }
        }

        if (executeUpdate(sqlList, true) >= 0) {
            for (int i = 0; i < newUploads.size(); i++) {
                UploadItem item = newUploads.get(i);
                try {
                    // mark the item if a later upload has the same name
                    for (int j = i + 1; j < newUploads.size(); j++) {
                        if (newUploads.get(j).getName().equals(item.getName())) {
                            item.setStatus(UploadItem.FILEREFERENCE);
                            break;
                        }
                    }
                    app.getLogger().log(Level.INFO, "adding file " + item.getId());
                    item.moveFile(getApplication().getFileLocation(element.getElementcode()));
                } catch (IOException ex) {
                    getApplication().getLogger().log(Level.SEVERE, "Cannot move file to target location, location does not exist", ex);
                }
            }
            element.setSaved(true);
            if (!deep && app.isKeepElementHistory() && element.hasChanged()) {
                byte[] xml = Util.deflate(element.toXML());
                try {
                    insertElementHistory(element.getId(), xml);
                    try {
                        Thread.sleep(2);
                    } // short pause between history entries
                    catch (InterruptedException ex) {
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(DataStorage.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        getApplication().getLogger().log(Level.INFO, "Element '" + element.getElementcode() + "' saved, ID = " + element.getId());
    }

    /**
     * Create/update an upload item's database data
     *
     * @param uploadItem The <code>UploadItem</code> object
     */
    public void saveUploadItem(UploadItem uploadItem) {
        ArrayList<Long> uploaddetailIds = app.getKeytable("uploaddetail").getIds();
        long uploaddetailId = uploadItem.getUploadDetail();
        if (!uploaddetailIds.contains(uploaddetailId)) {
            // use fallback detail
            uploaddetailId = -1;
        }
        String sql = sqlElementInsertUpload("fileupload", uploadItem.getId(), uploadItem.getIdelement(), uploadItem.getName(), uploadItem.getContenttype(), uploadItem.getFilesize(),
                uploadItem.getUploaddate(), uploadItem.createFilename(), uploadItem.getAttributeCode(), uploadItem.getFileComment(), uploadItem.getFileInfo(), uploaddetailId, uploadItem.getElementtype(), uploadItem.isDeleted());
        executeUpdate(sql, true);
    }

    /**
     * Set a configuration entry in the config table.
     *
     * @param key The entry's keyword
     * @param value The value for the entry
     */
    public void setConfig(String key, String value) {
        executeUpdate(sqlDeleteConfig(key), true);
        executeUpdate(sqlInsertConfigString(key, value), true);
    }

    /**
     * Set the given db version field to the given version
     *
     * @param applicationCode The ID/code of the application to query
     * @param version The version to set
     */
    public void setDatabaseApplicationVersion(String applicationCode, int version) {
        executeUpdate(sqlInsertConfigInt(applicationCode, version), true);
    }

    /**
     * Update the <i>last edited</i> date/user for the given element. Note that these meta fields
     * must be present in the database table <i>tdtaElementLng</i>.
     *
     * @param idelement The element's ID
     * @param currentUser The user last editing the content
     */
    public void setElementLastEdit(long idelement, CmsUser currentUser) {
        executeUpdate(sqlElementLastEditUser(idelement, currentUser), true);
        executeUpdate(sqlElementLastEditDate(idelement), true);
    }

    /**
     * Deleted or undelete the element with the given ID.
     *
     * @param idelement The element's ID
     * @param delete True for setting the deleted flag, false for removing it
     */
    public void setElementTrash(long idelement, boolean delete) {
        executeUpdate(sqlElementTrash(Arrays.asList(idelement), delete), true);
    }

    /**
     * Deleted or undelete the element with the given ID.
     *
     * @param element The <code>CmsElement</code> to be trashed
     * @param delete True for setting the deleted flag, false for removing it
     */
    public void setElementTrash(CmsElement element, boolean delete) {
        executeUpdate(sqlElementTrash(Arrays.asList(element.getId()), delete), true);
    }

    /**
     * Deleted or undelete the listed elements.
     *
     * @param idlist The list of element IDs
     * @param delete True for setting the deleted flag, false for removing it
     */
    public void setElementTrash(ArrayList<Long> idlist, boolean delete) {
        executeUpdate(sqlElementTrash(idlist, delete), true);
    }

    public void setKeytableNames(Keytable keytable) {
        executeUpdate(sqlKeytableNamesDelete(keytable.getCode()), true);
        ArrayList<String> languages = keytable.getLanguages();
        ArrayList<String> sql = new ArrayList<String>();
        for (String lang : languages) {
            sql.add(sqlKeytableNamesInsert(lang, keytable.getName(lang), keytable.getCode()));
        }
        executeUpdate(sql, true);
    }

    /**
     * Update a sequence counter, creating the sequence if necessary
     *
     * @param sequenceName The name of the sequence
     * @param value The new value to set
     * @return The new sequence value
     */
    public long setSequenceValue(String sequenceName, long value) {
        long count = updateSequence(sequenceName, value);
        if (count > 0) {
            return count;
        }
        // sequence not existing, create it
        executeUpdate(sqlSequenceCreate(sequenceName), false);
        SearchResult sr = executeQuery(sqlSequenceSetval(sequenceName, value), false);
        if ((sr != null) && (!sr.isEmpty())) {
            DataRecord rec = sr.firstRow();
            if (rec != null) {
                getApplication().getLogger().log(Level.FINE, "New ID created for '" + sequenceName + "': " + rec.getLong("setval"));
                return rec.getLong("setval");
            } else {
                getApplication().getLogger().log(Level.SEVERE, "Cannot retrieve sequence value for " + sequenceName.toUpperCase());
            }
        } else {
            getApplication().getLogger().log(Level.SEVERE, "Cannot access or create sequence " + sequenceName.toUpperCase());
        }
        return -1;
    }

    public void setTraceFile(File traceFile, OntologyFileAccess fileAccess) throws FileNotFoundException {
        this.traceFile = traceFile;
        fileAccess.mkdirs(traceFile.getParentFile());
        traceStream = fileAccess.outputStream(traceFile);
        traceWriter = new PrintWriter(traceStream);
    }

    /**
     * Get the standard SQL's for creating the database core tables (tkeylanguage, config,
     * tdtasystemlog etc.)
     *
     * @return List of <code>String</code> objects containing the used SQL's
     */
    public ArrayList<String> sqlDatabaseBaseTablesCreate() {
        ArrayList<String> alter = new ArrayList<String>();

        if (!hasTable("tkeylanguage")) {
            alter.add("CREATE TABLE tkeyLanguage ("
                    + "  idLanguage       CHAR(2) NOT NULL,"
                    + "  lang             CHAR(2),"
                    + "  languageSort     INTEGER,"
                    + "PRIMARY KEY (idLanguage))");
        }
        if (!hasTable("tkeyLanguageLng")) {
            alter.add("CREATE TABLE tkeyLanguageLng (  idLanguage       CHAR(2) NOT NULL REFERENCES tkeyLanguage(idLanguage) ON UPDATE CASCADE ON DELETE CASCADE,  lang             CHAR(2) NOT NULL REFERENCES tkeyLanguage(idLanguage) ON UPDATE CASCADE ON DELETE CASCADE,  languageTerm     VARCHAR(100) NOT NULL,PRIMARY KEY (idLanguage, lang))");
        }
        if (!hasTable("config")) {
            alter.add("CREATE TABLE config (datetime TIMESTAMP, key VARCHAR(100), intval INTEGER, stringval TEXT, PRIMARY KEY(datetime,key));");
            String verSql;
            if (hasTable("cms_config")) {
                verSql = "INSERT INTO config (datetime,key,intval) SELECT now(),'ontologyversion',max(version) FROM cms_config";
                alter.add(verSql);
            } else if (!hasTable("tdtaelement")) {// current version
                verSql = "INSERT INTO config (datetime,key,intval) VALUES (now(),'ontologyversion'," + getRequiredDatabaseVersion() + ")";
                alter.add(verSql);
                verSql = "INSERT INTO config (datetime,key,intval) VALUES (now(),'" + app.getProjectCode() + "'," + app.getApplicationVersion() + ")";
                alter.add(verSql);
            }
        }
        if (!hasTable("tdtasystemlog")) {
            alter.add("CREATE TABLE tdtasystemlog (idsystemlog BIGINT, logdate TIMESTAMP, type VARCHAR(100), sourceclass VARCHAR(250), sourcemethod VARCHAR(250), message TEXT, stack TEXT,PRIMARY KEY (idsystemlog))");
            alter.add("CREATE SEQUENCE idsystemlog");
        }
        if (!hasTable("tdtaElementHistory")) {
            alter.add("CREATE TABLE tdtaElementHistory (idelement BIGINT, savedate TIMESTAMP, data " + getByteArrayFieldType() + ")");
        }
        if (!hasTable("tdtacomment")) {
            alter.add("CREATE TABLE tdtacomment (idcomment BIGINT, idelement BIGINT, lang CHAR(2), issuedate TIMESTAMP, comment " + getFieldType(CmsAttribute.TEXTAREA, 0)
                    + ", iduser BIGINT, name VARCHAR(250), email VARCHAR(250), PRIMARY KEY (idcomment))");
        }
        return alter;
    }

    /**
     * Get the SQL's for a specific database version.
     *
     * @param version The database version to get the SQL's for
     * @param doLogging True for also executing the version's direct database operations, false for
     * only collecting the SQL's
     * @return List of SQL's, or null if the version is unknown
     */
    public ArrayList<String> sqlDatabaseUpdate(int version, boolean doLogging) {
        ArrayList<String> alter = new ArrayList<String>();
        String verSql = null;
        switch (version) {
            case 1:
                alter.add("ALTER TABLE tdtaelement ADD trash BOOLEAN");
                verSql = "UPDATE tdtaelement SET trash = 'f'";
                break;
            case 2:
                verSql = "ALTER TABLE tdtaelementlng ADD lasteditby BIGINT";
                break;
            case 3:
                verSql = "UPDATE tdtaelement SET idworkflowstatus = 4";
                break;
            case 4:
                verSql = "ALTER TABLE tdtauser ADD loginip VARCHAR(250)";
                break;
            case 5:
                verSql = "ALTER TABLE tdtafileupload ADD code VARCHAR(100)";
                break;
            case 6:
                alter.add("ALTER TABLE tdtaelement RENAME trash TO deleted");
                alter.add("ALTER TABLE tdtauser RENAME pwd TO password");
                alter.add("ALTER TABLE tdtauser RENAME active TO inactive");
                alter.add("UPDATE tdtauser SET inactive = NOT inactive");

                alter.add("ALTER TABLE tdtaelement RENAME iduser TO metacreator");
                alter.add("ALTER TABLE tdtaelement RENAME idgroup TO metaowner");
                alter.add("ALTER TABLE tdtaelement RENAME masterlang TO metamasterlang");
                alter.add("ALTER TABLE tdtaelementlng RENAME lastedit TO metalastedit");
                alter.add("ALTER TABLE tdtaelementlng RENAME lasteditby TO metatranslator");
                verSql = "ALTER TABLE tdtaelementlng RENAME created TO metacreated";
                break;
            case 7:
            case 10:
            case 17:
                break;
            case 8:
                alter.add("UPDATE tdtaGroup SET idelement = nextval('idelement')");
                verSql = "UPDATE tdtaUser SET idelement = nextval('idelement')";
                break;
            case 9:
                // modify idgroup, iduser
                // create element records for all existing database records of groups and users
                // modify all existing relations
                long metaownerId = -1;
                long metacreatorId = -1;
                long userMetacreatorId = -1;
                SearchResult result = executeQuery("SELECT idelement FROM tdtaGroup", false);
                if ((result != null) && (result.size() > 0)) {
                    metaownerId = result.getResult().get(0).getLong("idelement");
                }
                result = executeQuery("SELECT iduser,idelement FROM tdtaUser WHERE superadmin", false);
                if ((result != null) && (result.size() > 0)) {
                    metacreatorId = result.getResult().get(0).getLong("iduser");
                }
                // groups
                alter.add("UPDATE tdtaGroup SET idgroup = idelement");
                alter.add("ALTER TABLE tdtaGroup DROP idelement");
                alter.add(sqlRenameColumn("tdtaGroup", "idgroup", "idelement"));
                alter.add("INSERT INTO tdtaElement (idelement,elementtype,idworkflowstatus,metaowner,metacreator,idreadaccess,idwriteaccess,deleted,metamasterlang) SELECT idelement,'group',4," + metaownerId + "," + metacreatorId + ",3,4,'f','" + app.getPrimaryLang() + "' FROM tdtaGroup");
                alter.add("INSERT INTO tdtaElementLng (idelement,lang,title,summary,metacreated,metalastedit,metatranslator) "
                        + " SELECT idelement,'" + app.getPrimaryLang() + "',groupname,description,now(),now()," + metacreatorId + " FROM tdtaGroup");
                alter.add("INSERT INTO tdtaGroupLng SELECT idelement,'" + app.getPrimaryLang() + "' FROM tdtaGroup");
                // users
                result = executeQuery("SELECT idelement FROM tdtaUser WHERE iduser=" + metacreatorId, false);
                if ((result != null) && (result.size() > 0)) {
                    userMetacreatorId = result.getResult().get(0).getLong("idelement");
                }
                alter.add("UPDATE tdtaUser SET iduser = idelement");
                alter.add("ALTER TABLE tdtaUser DROP idelement");
                alter.add(sqlRenameColumn("tdtaUser", "iduser", "idelement"));
                alter.add("INSERT INTO tdtaElement (idelement,elementtype,idworkflowstatus,metaowner,metacreator,idreadaccess,idwriteaccess,deleted,metamasterlang) SELECT idelement,'user',4," + metaownerId + "," + userMetacreatorId + ",3,4,'f','" + app.getPrimaryLang() + "' FROM tdtaUser");
                alter.add("INSERT INTO tdtaElementLng (idelement,lang,title,summary,metacreated,metalastedit,metatranslator) "
                        + " SELECT idelement,'" + app.getPrimaryLang() + "',username,fullname,now(),now()," + userMetacreatorId + " FROM tdtaUser");
                alter.add("INSERT INTO tdtaUserLng SELECT idelement,'" + app.getPrimaryLang() + "' FROM tdtaUser");
                // relations
                alter.add("INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) SELECT iduser,idgroup,'groupguest' FROM trelusergroup WHERE idrole=1");
                alter.add("INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) SELECT iduser,idgroup,'groupauthor' FROM trelusergroup WHERE idrole=2");
                alter.add("INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) SELECT iduser,idgroup,'groupeditor' FROM trelusergroup WHERE idrole=3");
                verSql = "INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) SELECT iduser,idgroup,'groupadmin' FROM trelusergroup WHERE idrole=4";
                break;
            case 11:
                verSql = "ALTER TABLE tdtafileupload ADD comment TEXT ";
                break;
            case 12:
                verSql = "ALTER TABLE tdtafileupload ADD fileinfo TEXT ";
                break;
            case 13:
                if (doLogging) {
                    executeUpdate("ALTER TABLE tdtaelement ADD uuid VARCHAR(36) ", true);
                    try {
                        Connection con = getConnection();
                        try (PreparedStatement stmt = con.prepareStatement("UPDATE tdtaelement SET uuid = ? WHERE idelement = ?")) {
                            for (DataRecord rec : executeQuery("SELECT idelement FROM tdtaelement", true).getResult()) {
                                stmt.setString(1, UUID.randomUUID().toString());
                                stmt.setLong(2, rec.getLong("idelement"));
                                stmt.executeUpdate();
                            }
                        } finally {
                            freeConnection(con);
                        }
                    } catch (SQLException ex) {
                        Logger.getLogger(DataStorage.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                break;
            case 14:
                verSql = "ALTER TABLE tdtauser ADD idsprache INT ";
                break;
            case 15:
                verSql = "ALTER TABLE tdtaElementHistory ADD data " + getByteArrayFieldType();
                break;
            case 16:
                if ((!hasTable("tkeyuploaddetail")) && doLogging) {
                    new Keytable(app, "uploaddetail");
                }
                verSql = "ALTER TABLE tdtaFileUpload ADD iduploaddetail BIGINT ";
                break;
            case 18:
                if ((!hasTable("tkeyuploaddetail")) && doLogging) {
                    new Keytable(app, "uploaddetail");
                }
                if (!hasTableField("tdtafileupload", "iduploaddetail")) {
                    verSql = "ALTER TABLE tdtaFileUpload ADD iduploaddetail BIGINT ";
                }
                break;
            case 19:
                alter.add("ALTER TABLE tdtaFileUpload ADD deleted BOOLEAN");
                verSql = "UPDATE tdtaFileUpload SET deleted = 'f'";
                break;
            case 20:
                // add a color column to each key table
                for (String table : getTableNames()) {
                    if (table.toLowerCase().startsWith("tkey") && !table.toLowerCase().endsWith("lng")) {
                        alter.add(("ALTER TABLE " + table + " ADD " + table.toLowerCase().substring(4) + "color INT"));
                    }
                }
                break;
            case 21:
                alter.add("ALTER TABLE tdtafileupload ADD elementtype VARCHAR(100)");
                if (!hasTableField("tdtaFileUpload", "deleted")) {
                    alter.add("ALTER TABLE tdtaFileUpload ADD deleted BOOLEAN");
                    verSql = "UPDATE tdtaFileUpload SET deleted = 'f'";
                }
                break;
            default:
                alter = null;
        }
        if (verSql != null) {
            alter.add(verSql);
        }
        return alter;
    }

    public ArrayList<String> sqlDatabaseUpdateAfterInit() {
        ArrayList<String> alter = new ArrayList<String>();
        if (databaseVersion < 17) {
            for (CmsElement element : getApplication().getDefaultElements()) {
                for (KeyAttribute att : element.getDataKeyAttributes()) {
                    String tabcode = att.getTableCode();
                    alter.add("ALTER TABLE " + element.getTablename() + " ADD FOREIGN KEY (" + att.getField() + ") REFERENCES tkey" + tabcode + " (id" + tabcode + ") ON UPDATE CASCADE");
                }
            }
        }
        return alter.isEmpty() ? null : alter;
    }

    public String sqlElementChangeId(long oldId, long newId) {
        return "UPDATE tdtaElement SET idelement = " + newId + " WHERE idelement = " + oldId + "";
    }

    public String sqlElementDeleteMultikey(String tableName, long idelement) {
        return "DELETE FROM tkey" + tableName + "rel WHERE idelement = " + idelement;
    }

    public String sqlElementDeleteRelation(String tableName, long idelement, String relationcode, int direction) {
        return "DELETE FROM " + tableName + " WHERE relationcode = '" + relationcode + "' AND " + (direction == RelationAttribute.FROM_TO ? "elementfrom = " : "elementto = ") + idelement;
    }

    public String sqlElementDeleteUpload(String tablename, long idupload) {
        return "DELETE FROM tdta" + tablename + " WHERE id" + tablename + " = " + idupload;
    }

    public String sqlElementDeleteUpload(String tablename, long idelement, String attributecode) {
        return "DELETE FROM tdta" + tablename + " WHERE idelement = " + idelement + " AND code = '" + attributecode + "'";
    }

    public ArrayList<String> sqlElementInsert(CmsElement element) {
        ArrayList<String> sql = new ArrayList<String>();
        StringBuilder mysql = new StringBuilder();
        StringBuilder mysqlLng = new StringBuilder();
        StringBuilder tableMysql = new StringBuilder();
        StringBuilder tableMysqlLng = new StringBuilder();

        mysql.append("INSERT INTO tdtaelement (idelement,uuid");
        mysqlLng.append("INSERT INTO tdtaelementlng (idelement,lang,title,summary");
        tableMysql.append("INSERT INTO ");
        tableMysql.append(element.getTablename());
        tableMysql.append(" (idelement");
        tableMysqlLng.append("INSERT INTO ");
        tableMysqlLng.append(element.getTablename());
        tableMysqlLng.append("lng (idelement,lang");

        for (CmsAttribute attribute : element.getMetaAttributes()) {
            if (!attribute.isVirtual()) {
                if (attribute.isMultilingual()) {
                    mysqlLng.append(",");
                    mysqlLng.append(attribute.getField());
                } else {
                    mysql.append(",");
                    mysql.append(attribute.getField());
                }
            }
        }
        mysql.append(") VALUES (");
        mysql.append(element.getId());
        mysql.append(",'");
        mysql.append(element.getUUID().toString());
        mysql.append("'");
        mysqlLng.append(") VALUES (");
        mysqlLng.append(element.getId());
        mysqlLng.append(",'");
        mysqlLng.append(element.getLang());
        mysqlLng.append("'");
        mysqlLng.append(",");
        mysqlLng.append(Util.toSqlString(element.getTitle()));
        mysqlLng.append(",");
        mysqlLng.append(Util.toSqlString(element.getSummary()));
        mysqlLng.append("");

        for (CmsAttribute attribute : element.getMetaAttributes()) {
            if (!attribute.isVirtual()) {
                if (attribute.isMultilingual()) {
                    mysqlLng.append(",");
                    mysqlLng.append(attribute.getDatabaseValue());
                } else {
                    mysql.append(",");
                    mysql.append(attribute.getDatabaseValue());
                }
            }
        }
        mysql.append(")");
        mysqlLng.append(")");

        for (CmsAttribute attribute : element.getDataAttributes()) {
            if (!(attribute.isVirtual() || attribute.getField() == null)) {
                if (attribute.isMultilingual()) {
                    tableMysqlLng.append(",");
                    tableMysqlLng.append(attribute.getField());
                } else {
                    tableMysql.append(",");
                    tableMysql.append(attribute.getField());
                }
            }
        }
        tableMysql.append(") VALUES (");
        tableMysql.append(element.getId());
        tableMysqlLng.append(") VALUES (");
        tableMysqlLng.append(element.getId());
        tableMysqlLng.append(",'");
        tableMysqlLng.append(element.getLang());
        tableMysqlLng.append("'");

        for (CmsAttribute attribute : element.getDataAttributes()) {
            if (!(attribute.isVirtual() || attribute.getField() == null)) {
                if (attribute.isMultilingual()) {
                    tableMysqlLng.append(",");
                    tableMysqlLng.append(attribute.getDatabaseValue());
                } else {
                    if (attribute.isOfType(CmsAttribute.RELATION)) {
                        RelationAttribute relation = (RelationAttribute) attribute;
                        if (relation.size() > 0) {
                            if (relation.getFirstElement().isNew()) {
                                relation.getFirstElement().save();
                            }
                        }
                    }
                    tableMysql.append(",");
                    tableMysql.append(attribute.getDatabaseValue());
                }
            }
        }
        tableMysql.append(")");
        tableMysqlLng.append(")");

        sql.add(mysql.toString());
        sql.add(tableMysql.toString());
        sql.add(mysqlLng.toString());
        sql.add(tableMysqlLng.toString());
        return sql;
    }

    public String sqlElementInsertMultikey(String tablename, long idelement, String idlist) {
        String sql = "INSERT INTO tkey" + tablename + "rel (idelement,id" + tablename + ") SELECT " + idelement + ",id" + tablename + " FROM tkey" + tablename + " WHERE id" + tablename + " IN " + idlist;
        return sql;
    }

    public String sqlElementInsertRelation(String tableName, long idelementfrom, long idelementto, String relationcode, int sort, int invSort, int direction) {
        String sql = "INSERT INTO " + tableName + " (elementfrom,elementto,relationcode,orderfrom,orderto) VALUES (";
        if (direction == RelationAttribute.FROM_TO) {
            sql += idelementfrom + "," + idelementto + ",'" + relationcode + "'," + sort + "," + invSort;
        } else {
            sql += idelementto + "," + idelementfrom + ",'" + relationcode + "'," + invSort + "," + sort;
        }

        return sql + ")";
    }

    public String sqlElementInsertUpload(String tablename, long idupload, long idelement, String name, String contenttype, long filesize, Date uploaddate, String path, String code, String comment, String fileinfo, long uploaddetail, String elementtype, boolean trash) {
        return "INSERT INTO tdta" + tablename + " (id" + tablename + ",idelement,name,contenttype,filesize,uploaddate,urlbase,path,code,comment,fileinfo,iduploaddetail,elementtype,deleted) "
                + "VALUES (" + idupload + "," + idelement + "," + Util.toSqlString(String.valueOf(name)) + "," + Util.toSqlString(String.valueOf(contenttype)) + "," + filesize + ",'" + Util.formatDate(uploaddate, Util.DATETIME_SQL, getApplication().getTimeZone()) + "','',"
                + Util.toSqlString(path) + "," + Util.toSqlString(code) + "," + (comment == null ? "''" : Util.toSqlString(comment)) + "," + (fileinfo == null ? "''" : Util.toSqlString(fileinfo)) + "," + (uploaddetail < 0 ? "null" : uploaddetail)
                + "," + Util.toSqlString(elementtype) + "," + (trash ? "'t'" : "'f'") + ")";
    }

    public String sqlElementLastEditDate(long idelement) {
        return " UPDATE tdtaElementLng SET metalastedit = now() WHERE idelement = " + idelement + "";
    }

    public String sqlElementLastEditUser(long idelement, CmsUser user) {
        return " UPDATE tdtaElementLng SET metatranslator = " + user.getId() + " WHERE idelement = " + idelement + "";
    }

    public String sqlElementMeta(long idelement) {
        return "SELECT * FROM tdtaelementlng AS el INNER JOIN tdtaelement AS e ON (e.idelement=el.idelement AND el.lang=e.metamasterlang) WHERE e.idelement = " + idelement;
    }

    public String sqlElementTitle(long idelement) {
        return "SELECT el.title FROM tdtaelementlng AS el INNER JOIN tdtaelement AS e ON (e.idelement=el.idelement AND lower(el.lang)=lower(e.metamasterlang)) WHERE e.idelement = " + idelement;
    }

    public String sqlElementTrash(List<Long> ids, boolean delete) {
        return " UPDATE tdtaElement SET deleted = '" + (delete ? "t" : "f") + "' WHERE idelement IN " + Util.toSqlString(ids, false) + "";
    }

    public String sqlElementUUIDById(long idelement) {
        return "SELECT uuid FROM tdtaelement WHERE idelement = " + idelement;
    }

    /**
     * Create and return array of SQL's for inserting/updating the provided element.
     *
     * @param element The element to insert
     * @return List containing the needed SQL statement's
     */
    public ArrayList<String> sqlElementUpdate(CmsElement element) {
        if (element.isNew()) {
            return sqlElementInsert(element);
        }
        
        ArrayList<String> sql = new ArrayList<String>();
        StringBuilder mysql = new StringBuilder();
        StringBuilder mysqlLng = new StringBuilder();
        StringBuilder tableMysql = new StringBuilder();
        StringBuilder tableMysqlLng = new StringBuilder();
        
        mysql.append("UPDATE tdtaelement SET ");
        mysqlLng.append("UPDATE tdtaelementlng SET ");
        tableMysql.append("UPDATE ");
        tableMysql.append(element.getTablename());
        tableMysql.append(" SET ");
        tableMysqlLng.append("UPDATE ");
        tableMysqlLng.append(element.getTablename());
        tableMysqlLng.append("lng SET ");
        
        mysql.append("uuid = ");
        mysql.append("'");
        mysql.append(element.getUUID().toString());
        mysql.append("'");
        
        mysqlLng.append("title = ");
        mysqlLng.append(Util.toSqlString(element.getTitle()));
        mysqlLng.append(",summary = ");
        mysqlLng.append(Util.toSqlString(element.getSummary()));
        for (CmsAttribute attribute : element.getMetaAttributes()) {
            if (!attribute.isVirtual()) {
                if (attribute.isMultilingual()) {
                    mysqlLng.append(",");
                    mysqlLng.append(attribute.getField());
                    mysqlLng.append(" = ");
                    mysqlLng.append(attribute.getDatabaseValue());
                } else {
                    mysql.append(",");
                    mysql.append(attribute.getField());
                    mysql.append(" = ");
                    mysql.append(attribute.getDatabaseValue());
                }
            }
        }
        mysql.append(" WHERE idelement = ");
        mysql.append(element.getId());
        mysql.append(" ");
        
        mysqlLng.append(" WHERE idelement = ");
        mysqlLng.append(element.getId());
        mysqlLng.append(" AND lower(lang) = '");
        mysqlLng.append(element.getLang().toLowerCase());
        mysqlLng.append("' ");
        
        boolean tableMysqlDone = true;
        boolean tableMysqlLngDone = true;
        for (CmsAttribute attribute : element.getDataAttributes()) {
            if (!(attribute.isVirtual() || attribute.getField() == null)) {
                if (attribute.isMultilingual()) {
                    if (!tableMysqlLngDone) {
                        tableMysqlLng.append(",");
                    }
                    tableMysqlLng.append(attribute.getField());
                    tableMysqlLng.append(" = ");
                    tableMysqlLng.append(attribute.getDatabaseValue());
                    tableMysqlLngDone = false;
                } else {
                    if (!tableMysqlDone) {
                        tableMysql.append(",");
                    }
                    if (attribute.isOfType(CmsAttribute.RELATION)) {
                        RelationAttribute relation = (RelationAttribute) attribute;
                        if (relation.size() > 0) {
                            if (relation.getFirstElement().isNew()) {
                                relation.getFirstElement().save();
                            }
                        }
                    }
                    tableMysql.append(attribute.getField());
                    tableMysql.append(" = ");
                    tableMysql.append(attribute.getDatabaseValue());
                    tableMysqlDone = false;
                }
            }
        }

        tableMysql.append(" WHERE idelement = ");
        tableMysql.append(element.getId());
        tableMysql.append(" ");

        tableMysqlLng.append(" WHERE idelement = ");
        tableMysqlLng.append(element.getId());
        tableMysqlLng.append(" AND lower(lang) = '");
        tableMysqlLng.append(element.getLang().toLowerCase());
        tableMysqlLng.append("' ");

        sql.add(mysql.toString());
        if (!tableMysqlDone) {
            sql.add(tableMysql.toString());
        }
        sql.add(mysqlLng.toString());
        if (!tableMysqlLngDone) {
            sql.add(tableMysqlLng.toString());
        }

        return sql;
    }

    public String sqlElementWhereId(long idelement) {
        return "e.idelement = " + idelement;
    }

    public String sqlElementWhereUUID(UUID uuid) {
        return "e.uuid = '" + uuid.toString() + "'";
    }

    public String sqlElementsInDatabase(String idsArray) {
        return "SELECT idelement FROM tdtaelement WHERE idelement in " + idsArray;
    }

    public String sqlElementtypeById(long idelement) {
        return "SELECT elementtype FROM tdtaelement WHERE idelement = " + idelement;
    }

    /**
     * Get all entries of the config table.
     *
     * @return The SQL string
     */
    public String sqlGetConfig() {
        return "SELECT key,intval,stringval FROM config ORDER BY datetime ASC";
    }

    /**
     * Get the configuration entries for the provided key, most recent first.
     *
     * @param key The field's keyword
     * @return The SQL string
     */
    public String sqlGetConfig(String key) {
        return "SELECT stringval AS val FROM config WHERE key='" + key + "' ORDER BY datetime DESC";
    }

    /**
     * Get all keywords from table <i>config<i>
     *
     * @return The list of keywords as <code>String</code>
     */
    public String sqlGetConfigKeys() {
        return "SELECT DISTINCT key FROM config";
    }

    /**
     * Get all stored versions of an element.
     *
     * @param idelement The element's ID
     * @return All versions as <code>String</code>
     */
    public String sqlGetElementHistory(long idelement) {
        return "SELECT * FROM tdtaElementHistory WHERE idelement = " + idelement + " ORDER BY savedate ASC";
    }

    /**
     * Get the stored version of an element saved at the given date.
     *
     * @param idelement The element's ID
     * @param date Date of the version to retrieve
     * @return Requested version as <code>String</code>
     */
    public String sqlGetElementHistory(long idelement, Date date) {
        return "SELECT * FROM tdtaElementHistory WHERE idelement = " + idelement + " AND savedate = '" + new Timestamp(date.getTime()).toString() + "'";
    }

    /**
     * Get the old/deprecated config location.
     *
     * @return The SQL string
     */
    public String sqlGetOldVersion() {
        return "SELECT max(version) AS version FROM cms_config";
    }

    /**
     * Get the config entry for a specific field and version.
     *
     * @param key The field's keyword
     * @return The SQL string
     */
    public String sqlGetVersion(String key) {
        return "SELECT max(intval) AS version FROM config WHERE key='" + key + "'";
    }

    public String sqlHasElement(long idelement) {
        return "SELECT idelement FROM tdtaelement WHERE idelement = " + idelement;
    }

    public String sqlHasRelation(long elementFrom, long elementTo, String relationCode) {
        return "SELECT elementfrom FROM tdtaRelation WHERE elementfrom=" + elementFrom + " AND elementTo=" + elementTo + " AND relationcode=" + Util.toSqlString(relationCode);
    }

    /**
     * Select the entries of a key table.
     *
     * @param tableCode The key table's ID
     * @return The SQL string
     */
    public String sqlKeytable(String tableCode) {
        return "SELECT * FROM tkey" + tableCode + " AS k INNER JOIN tkey" + tableCode + "lng AS kl ON (k.id" + tableCode + " = kl.id" + tableCode + ") ORDER BY " + tableCode + "sort";
    }

    /**
     * Create and return a list of SQL's needed to create the provided keytable.
     *
     * @param table The keytable for creation
     * @return A String list containing the needed SQL's
     */
    public ArrayList<String> sqlKeytableCreate(Keytable table) {
        ArrayList<String> alter = new ArrayList<String>();

        if (!hasTable("tdtaKeytableNames")) {
            alter.add("CREATE TABLE tdtaKeytableNames ("
                    + "  code VARCHAR(250), "
                    + "  lang CHAR(2) REFERENCES tkeylanguage(idlanguage) ON DELETE CASCADE ON UPDATE CASCADE, "
                    + "  term VARCHAR(250), PRIMARY KEY (code,lang));");
        }

        if (!hasTable("tkey" + table.getCode())) {
            alter.add("CREATE TABLE tkey" + table.getCode() + " ("
                    + "  id" + table.getCode() + " BIGINT, "
                    + table.getCode() + "sort INTEGER, "
                    + table.getCode() + "color INTEGER, PRIMARY KEY (id" + table.getCode() + "));");
            alter.add("CREATE TABLE tkey" + table.getCode() + "lng ("
                    + "  id" + table.getCode() + " BIGINT REFERENCES tkey" + table.getCode() + "(id" + table.getCode() + ") ON DELETE CASCADE ON UPDATE CASCADE, "
                    + " lang CHAR(2) REFERENCES tkeylanguage(idlanguage) ON DELETE CASCADE ON UPDATE CASCADE, "
                    + table.getCode() + "term VARCHAR(250), PRIMARY KEY (id" + table.getCode() + ",lang));");
        }

        return alter;
    }

    /**
     * Get the SQL for querying the names of the given keytable.
     *
     * @param tablecode The keytable to query for naming
     * @return The keytable naming SQL
     */
    public String sqlKeytableNames(String tablecode) {
        return "SELECT * FROM tdtaKeytableNames WHERE code='" + tablecode + "'";
    }

    /**
     * Get the SQL for deleting the given keytable's names.
     *
     * @param tablecode The keytable to query for naming
     * @return The existing keytable naming SQL
     */
    public String sqlKeytableNamesDelete(String tablecode) {
        return "DELETE FROM tdtaKeytableNames WHERE code='" + tablecode + "'";
    }

    /**
     * Get the SQL for defining a keytable's naming.
     *
     * @param lang The language to add a naming for
     * @param name The naming in the given language
     * @param tablecode The ID of the tablecode to be defined
     * @return The keytable naming SQL
     */
    public String sqlKeytableNamesInsert(String lang, String name, String tablecode) {
        return "INSERT INTO tdtaKeytableNames (lang,term,code) VALUES ("
                + Util.toSqlString(lang) + ","
                + Util.toSqlString(name) + ","
                + Util.toSqlString(tablecode) + ")";
    }

    public String sqlKeytablePopulateInsert(String name, int sort, Integer color, long id) {
        return "INSERT INTO tkey" + name + " (id" + name + "," + name + "sort," + name + "color) VALUES ("
                + id + "," + sort + "," + (color == null ? "null" : color) + ")";
    }

    public String sqlKeytablePopulateInsertLng(String name, long id, String lang, String term) {
        return "INSERT INTO tkey" + name + "lng (id" + name + ",lang," + name + "term) VALUES (" + id + ",'" + lang + "'," + Util.toSqlString(term) + ")";
    }

    /**
     * Prepare the database so a complete update of a key table can be performed.
     *
     * @param name The keytable
     * @param idlist SQL enumeration of all used IDs
     * @return Array of <code>String</code> containing the required SQL
     */
    public ArrayList<String> sqlKeytablePopulatePrepare(String name, String idlist) {
        ArrayList<String> sql = new ArrayList<String>();
        sql.add("DELETE FROM tkey" + name + " WHERE id" + name + " NOT IN " + idlist);
        sql.add("DELETE FROM tkey" + name + "lng");
        return sql;
    }

    public String sqlKeytablePopulateUpdate(String name, int sort, Integer color, long id) {
        return "UPDATE tkey" + name + " SET "
                + name + "sort=" + sort + ","
                + name + "color=" + (color == null ? "null" : color) + " "
                + " WHERE id" + name + " = " + id;
    }

    public String sqlLangaugeAdd(String lang, int sort) {
        return "INSERT INTO tkeyLanguage (idlanguage,lang,languagesort) VALUES ('" + lang + "','" + lang + "'," + sort + ")";
    }

    /**
     * Get the SQL for adding the naming of a language.
     *
     * @param lang The language
     * @return SQL containing the needed SQL's
     */
    public String sqlLangaugeAddLng(String lang) {
        return "INSERT INTO tkeyLanguagelng (idlanguage,lang,languageterm) VALUES ('" + lang + "','" + lang + "','" + lang + "')";
    }

    public String sqlLanguageMaxSort() {
        return "SELECT max(languagesort) FROM tkeyLanguage";
    }

    public String sqlLanguageSelectId(String language) {
        return "SELECT idLanguage FROM tkeyLanguage" + " WHERE lang = '" + language + "'";
    }

    /**
     * Get the next counter value from the requested table and field.
     *
     * @param tableName The table to query
     * @param columnName The field containing the counter
     * @param where Additional SQL WHERE clause or null
     * @return The SQL manipulating for querying the maximum
     */
    public String sqlNextCounter(String tableName, String columnName, String where) {
        return "SELECT (max(" + columnName + ")+1) AS counter FROM " + tableName
                + (where == null ? "" : " WHERE " + where);
    }

    /**
     * Find the first missing element of a continuous series in a table column. E.g., the sequence
     * '1,2,3,4,6,7,8' will return 5 as result.
     *
     * @param tableName The table to query
     * @param columnName The field containing the counter
     * @param where Additional SQL WHERE clause or null
     * @return The counter after the last continuous counter value
     */
    public String sqlNextCounterCloseGap(String tableName, String columnName, String where) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT  MIN(").append(columnName);
        sql.append(") + 1 AS counter FROM ").append(tableName);
        sql.append(" AS mo ");
        sql.append(" WHERE NOT EXISTS");
        sql.append(" (SELECT NULL FROM ").append(tableName).append(" AS mi");
        sql.append(" WHERE mi.").append(columnName).append(" = mo.").append(columnName).append(" + 1 ");
        sql.append(where == null ? "" : " AND " + where);
        sql.append(" )");
        return sql.toString();
    }

    public String sqlSelectAllLimitOne(String tablename) {
        return "SELECT * FROM " + tablename + " LIMIT 1";
    }

    public String sqlSequenceCreate(String name) {
        return "CREATE SEQUENCE " + name;
    }

    public String sqlSequenceNextval(String name) {
        return "SELECT nextval('" + name + "') AS nextval";
    }

    public String sqlSequenceSetval(String name, long value) {
        return "SELECT setval('" + name + "'," + value + ") AS setval";
    }

    public String sqlUpdateUploadItem(long idupload, long idelement, String name, String contenttype, long filesize, Date uploaddate, String path, String code, String comment, String fileinfo) {
        return "UPDATE tdtafileupload SET  "
                + "idelement = " + idelement + ","
                + "name = " + Util.toSqlString(String.valueOf(name)) + ","
                + "contenttype = " + Util.toSqlString(String.valueOf(contenttype)) + ","
                + "filesize = " + filesize + ","
                + "uploaddate = '" + Util.formatDate(uploaddate, Util.DATETIME_SQL, getApplication().getTimeZone()) + "',"
                + "urlbase = '',"
                + "path = " + Util.toSqlString(path) + ","
                + "code = " + Util.toSqlString(code) + ","
                + "comment = " + (comment == null ? "''" : Util.toSqlString(comment)) + ","
                + "fileinfo = " + (fileinfo == null ? "''" : Util.toSqlString(fileinfo)) + " "
                + "WHERE id" + "fileupload" + " = " + idupload + "";
    }

    /**
     * Delete the locking status of an element regarding a user.
     *
     * @param idobjekt The element's ID
     * @param iduser The user's ID
     */
    public void unlockElement(long idobjekt, long iduser) {
        executeUpdate(sqlUnlockElementDelete(idobjekt, iduser), true);
    }

    public void updateDatabaseTables() {
        int version = getDatabaseVersion() + 1;
        databaseVersion = version - 1;
        ArrayList<String> versionSql = sqlDatabaseUpdate(version, true);
        boolean done = false;
        while (versionSql != null) {
            getApplication().getLogger().log(Level.INFO, "Updating databsae to version " + version + " using the following SQL's");
            for (String sql : versionSql) {
                getApplication().getLogger().log(Level.INFO, "- " + sql);
            }
            if (versionSql.isEmpty() || (executeUpdate(versionSql, true) >= 0)) {
                if (versionSql.isEmpty()) {
                    getApplication().getLogger().log(Level.INFO, "No specific SQL's to be executed");
                }
                executeUpdate(sqlInsertConfigInt("ontologyversion", version), true);
                getApplication().getLogger().log(Level.INFO, "Database updated to version " + version);
                done = true;
            } else {
                getApplication().getLogger().log(Level.WARNING, "Error while updating database to version " + version);
            }
            version++;
            versionSql = sqlDatabaseUpdate(version, true);
        }
        if (!done) {
            getApplication().getLogger().log(Level.INFO, "System database is up to date");
        }
    }

    public void updateDatabaseTablesAfterInit() {
        boolean done = false;
        ArrayList<String> sql = sqlDatabaseUpdateAfterInit();
        if (sql != null) {
            getApplication().getLogger().log(Level.INFO, "Updating databsae after initialisation from initial version " + databaseVersion
                    + " using the following SQL's");
            for (String s : sql) {
                getApplication().getLogger().log(Level.INFO, "- " + s);
            }
            if (sql.isEmpty() || (executeUpdate(sql, true) >= 0)) {
                if (sql.isEmpty()) {
                    getApplication().getLogger().log(Level.INFO, "No specific SQL's to be executed");
                }
                getApplication().getLogger().log(Level.INFO, "Database updated");
                done = true;
            } else {
                getApplication().getLogger().log(Level.WARNING, "Error while updating database ");
            }
        }
        if (!done) {
            getApplication().getLogger().log(Level.INFO, "No updates after initialisation required");
        }
    }

    /**
     * Update an element's title.
     *
     * @param idelement The element's ID
     * @param currentUser The user requesting the update
     */
    public void updateElementTitle(long idelement, CmsUser currentUser) {
        CmsElement element = getApplication().loadElement(idelement, currentUser);
        if (element != null) {
            String title = element.getTitle();
            String lang = element.getLang();
            String sql = "UPDATE tdtaElementLng SET title = " + Util.toSqlString(title) + " WHERE idelement = " + idelement + " AND lang = " + Util.toSqlString(lang);
            executeUpdate(sql, true);
        }
    }

    /**
     * Convenience method for element summaries
     *
     * @see updateElementTitle(long idelement, CmsUser currentUser)
     *
     * @param xElement The common element's data abstraction
     */
    public void updateElementTitle(CmsElementSummary xElement) {
        updateElementTitle(xElement.getId(), xElement.getCurrentUser());
    }

    public void updateKeytableId(String tableCode, long oldId, long newId) {
        executeUpdate(sqlUpdateKeytableId(tableCode, oldId, newId), true);
    }

    /**
     * Write a login event to the database.
     *
     * @param currentUser The <code>CmsUser</code> instance to store the login data for
     * @param ipAddress The user's logging host IP address
     */
    public void updateLastLogin(CmsUser currentUser, String ipAddress) {
        executeUpdate(sqlUpdateLastLogin(currentUser.getId(), ipAddress), true);
    }

    /**
     * Write a log out event to the database.
     *
     * @param currentUser The <code>CmsUser</code> instance to update
     */
    public void updateLogout(CmsUser currentUser) {
        executeUpdate(sqlUpdateLogout(currentUser.getId()), true);
    }

    /**
     * Update a sequence counter
     *
     * @param sequenceName The name of the sequence
     * @param value The new value to set
     * @return The new sequence value, or -1 on error
     *
     * @deprecated
     */
    @Deprecated
    public long updateSequence(String sequenceName, long value) {
        SearchResult sr = executeQuery(sqlSequenceSetval(sequenceName, value), false);
        if ((sr != null) && (!sr.isEmpty())) {
            return sr.firstRow().getLong("setval");
        }
        return -1;
    }

    /**
     * Update an upload item's database data.
     *
     * @param uploadItem The upload item to update
     */
    public void updateUploadItem(UploadItem uploadItem) {
        executeUpdate(sqlUpdateUploadItem(uploadItem.getId(), uploadItem.getIdelement(), uploadItem.getFilename(), uploadItem.getContenttype(), uploadItem.getFilesize(), uploadItem.getUploaddate(), uploadItem.getFilename(), uploadItem.getAttributeCode(), uploadItem.getFileComment(), uploadItem.getFileInfo()), true);
    }

    /**
     * Update the comment for the uploaded item with the given ID.
     *
     * @param uploadId The upload's ID
     * @param comment The new comment
     * @return The amount of affected rows
     */
    public int updateUploadItemComment(long uploadId, String comment) {
        return executeUpdate(sqlUpdateUploadComment(uploadId, comment), true);
    }

    /**
     * Update the file information for the uploaded item with the given ID.
     *
     * @param uploadId The upload's ID
     * @param fileInfo The new file information
     * @return The amount of affected rows
     */
    public int updateUploadItemFileInfo(long uploadId, String fileInfo) {
        return executeUpdate(sqlUpdateUploadFileInfo(uploadId, fileInfo), true);
    }

    /**
     * Update an upload record giving the specified file comment and upload detail key table ID.
     *
     * @param iduploaditem The ID of the requested upload record
     * @param comment The new file comment
     * @param iduploaddetail The new ID of the upload detail's key table, 0 is replaced by 1
     * @return The amount of affected rows
     */
    public int updateUploadItemInfos(long iduploaditem, String comment, long iduploaddetail) {
        iduploaddetail = iduploaddetail == 0 ? 1l : iduploaddetail;

        return executeUpdate(sqlUpdateUploadInfos(iduploaditem, comment, iduploaddetail), true);
    }

    /**
     * Check if all required database parameters (database name, user, password) are present. The
     * existence of required configuration parameters must be checked before the data base can be
     * used.
     *
     * @return A string containing the missing parameter's key name or, all parameters are present,
     * null
     */
    public abstract String verifyProperties();
}
