/*
 * Prepares and serves a MariaDB database for the CMS storage layer. At start-up
 * checkAndCreateDatabase probes db.uri and, when no connection can be made, connects to the server
 * part of the URI and creates the schema there. postInitialise then builds the connection pool.
 * Every connection handed out by getConnection is wrapped through SqlDialect.wrap with dialect as
 * its rewrite function, and freeConnection unwraps it before the base class takes it back.
 * getFieldType and getByteArrayFieldType supply MariaDB column types.
 */
package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.util.db.ConnectionPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Storage back end whose connection pool is built in postInitialise from the db.* properties,
 * with db.poolsize defaulting to 5.
 */
public class MySQLDatastorage extends DataStorage {

    protected long lastInsertId = -1;

    public MySQLDatastorage() {
    }

    public MySQLDatastorage(CmsApplication application, Properties properties) {
        super(application, properties);
    }

    @Override
    public void postInitialise(CmsApplication application, Properties properties) {
        // The pool size stays a string here and is parsed inside the try, so a non-numeric value
        // reaches the NumberFormatException handler.
        String poolsize = properties.getProperty("db.poolsize", "5");
        String driverClassPath = getDriver();
        try {
            // A failed pool creation, either an SQL error or a db.poolsize that is not a number,
            // is only logged. Initialisation still completes and connectionPool is not assigned.
            connectionPool = new ConnectionPool(driverClassPath,  properties.getProperty("db.uri"), properties.getProperty("db.user"), properties.getProperty("db.password"), 1, Integer.parseInt(poolsize), true);
        } catch (SQLException ex) {
            getApplication().getLogger().log(Level.SEVERE, "SQL Exception", ex);
        } catch(NumberFormatException exc) {
            getApplication().getLogger().log(Level.SEVERE, "Poolsize is could not be parsed", exc);
        }
    }

    @Override
    protected boolean createDatabaseIfMissing(String uri, String owner, String schema, Properties info) {
        // The schema name goes into the statement as given, e.g. schema "cms" gives "CREATE
        // DATABASE cms CHARACTER SET utf8"; owner only appears in the error log.
        String sql = "CREATE DATABASE "+schema+" CHARACTER SET utf8";
        try {
            // The connection goes to the server URI without a database, so the schema can be
            // created before it exists; try-with-resources closes it on every path.
            try (Connection conn = DriverManager.getConnection(uri, info)) {
                try (Statement stCreate = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    stCreate.execute(sql);
                } catch (SQLException e1) {
                    getApplication().getLogger().log(Level.SEVERE, "Cannot create database using SQL: "+sql+ " TEMPLATE="+owner+", terminating", e1);
                    // A failed CREATE stops start-up with an Error rather than a false return;
                    // false is only returned when the connection itself fails, which is caught
                    // below.
                    throw new Error("Application error, unable to continue");
                }
            }
            getApplication().getLogger().log(Level.INFO, "Database '"+schema+"' created");
            return true;
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.WARNING, "SQL Error : "+e.getMessage());
        }
        return false;
    }

    @Override
    public boolean checkAndCreateDatabase(Properties info) {
        String user = info.getProperty("db.user");
        String uri = info.getProperty("db.uri");
        String password = info.getProperty("db.password");

        getApplication().getLogger().log(Level.INFO, "Checking database '"+uri+"' ... ");

        try {
            // Loading the driver class by name lets DriverManager find it; without the driver on
            // the class path start-up stops here.
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            System.out.println("Can't find class for database driver: "+getDriver());
            throw new Error("Application error, unable to continue");
        }

        // Only the JDBC keys user and password reach the driver, copied from db.user and
        // db.password and left out when unset.
        Properties info2 = new Properties();
        if (user != null) {
            info2.setProperty("user", user);
        }
        if (password != null) {
            info2.setProperty("password", password);
        }

        try {
            // The probe connection is closed at once; reaching it means the schema already exists,
            // which is reported as true.
            DriverManager.getConnection(uri, info2).close();
            getApplication().getLogger().log(Level.INFO, "Ok, database is available");
            return true;
        } catch (SQLException e) {
            getApplication().getLogger().log(Level.WARNING, "Cannot establish connection to database '"+uri+"', trying to initialise database");
            if (createDatabaseIfMissing(uri.substring(0, uri.lastIndexOf("/")+1), "", uri.substring(uri.lastIndexOf("/")+1), info2)) {
                getApplication().getLogger().log(Level.INFO, "Ok, database successfully initialised");
            } else {
                getApplication().getLogger().log(Level.SEVERE, "Cannot initialise database, terminating");
                throw new Error("Application error, unable to continue");
            }
            // False tells the caller the database had to be created rather than found; a failed
            // creation never returns but throws Error.
            return false;
        }
    }

    public String getDriver() {
        return "org.mariadb.jdbc.Driver";
    }


    /**
     * Get the database specific type of a property depending on its attribute type
     * @param type the attribute type
     * @param size the length used for VARCHAR fields
     * @return String SQL Type
     */
    @Override
    public String getFieldType(int type, int size) {
        // Codes 10 and 15 to 18 return null, meaning no column type. Size only matters for code
        // 12, e.g. (12, 255) gives "VARCHAR(255)". Any unlisted code throws
        // IllegalArgumentException.
        switch(type) {
            case 1 : return "BOOLEAN";
            case 2 : return "TIMESTAMP";
            case 3 : return "FLOAT";
            case 7 : return "INT";
            case 8 : return "BIGINT";
            case 9 : return "BIGINT";
            case 10 : return null;
            case 12 : return "VARCHAR("+size+")";
            case 13 : return "TEXT";
            case 14 : return "BIGINT";
            case 15 :
            case 16 :
            case 17 :
            case 18 : return null;
            case 22 : return "BIGINT";
        }
        throw new IllegalArgumentException("Unknown attribute type: "+type);
    }

    @Override
    public String sqlSequenceNextval(String userReference) {
        // The reference is inserted unchanged, e.g. "seq" gives "SELECT nextval(seq) AS nextval".
        return "SELECT nextval(" + userReference + ") AS nextval";
    }

    @Override
    public String getByteArrayFieldType() {
        return "LONGBLOB";
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        // Both connection methods synchronize on this storage. The caller must hand this wrapped
        // connection back to freeConnection so it can be unwrapped.
        return SqlDialect.wrap(super.getConnection(), this::dialect);
    }

    @Override
    public synchronized void freeConnection(Connection conn) {
        // Unwraps before handing back to the base class, the counterpart of the wrap in
        // getConnection.
        super.freeConnection(SqlDialect.unwrap(conn));
    }

    /**
     * MariaDB's form of the shared SQL: the column key quoted, boolean literals as TRUE and FALSE,
     * sequence names unquoted and key table references with their column.
     */
    protected String dialect(String sql) {
        // Example: "SELECT key, v FROM t WHERE a='t'" becomes "SELECT `key`, v FROM t WHERE
        // a=TRUE". key is quoted only when preceded by one of "(", comma or space and followed by
        // one of space, comma, "=" or ")". Quoted booleans are replaced only when no word
        // character or quote touches them. "nextval('s')" becomes "nextval(s)", and "REFERENCES
        // tkeyx ON" becomes "REFERENCES tkeyx (idx) ON".
        return sql.replaceAll("(?<=[(, ])key(?=[ ,=)])", "`key`")
                .replaceAll("(?<![\\w'])'(t|true)'(?![\\w'])", "TRUE").replaceAll("(?<![\\w'])'(f|false)'(?![\\w'])", "FALSE")
                .replaceAll("nextval\\('(\\w+)'\\)", "nextval($1)")
                .replaceAll("REFERENCES tkey(\\w+) ON", "REFERENCES tkey$1 (id$1) ON");
    }


    @Override
    public String verifyProperties() {
        Properties p = getProperties();
        // Returns the first missing setting as a message, or null when both are set; db.password
        // is not checked.
        if (p.getProperty("db.user") == null) {
            return "Missing database user [db.user]";
        }
        if (p.getProperty("db.uri") == null) {
            return "Missing database URI [db.uri]";
        }
        return null;
    }
}
