/*
 * Prepares and serves a PostgreSQL database for the CMS storage layer. checkAndCreateDatabase
 * probes db.uri and, when no connection can be made, tries to create the database through a series
 * of template databases on the same server, stopping start-up if none works. postInitialise runs
 * the base initialisation and then builds the connection pool from the db.* properties, with
 * db.poolsize defaulting to 5. getFieldType maps attribute type codes to PostgreSQL column types.
 */
package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.util.db.ConnectionPool;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

public class PostgresDatastorage extends DataStorage {
    public PostgresDatastorage() {
    }

    public PostgresDatastorage(CmsApplication application, Properties properties) {
        super(application, properties);
    }

    @Override
    protected String sqlCreateDatabase(String specific_prefix, String user, String schema) {
        // Example: prefix "cms" and user "app" give "CREATE DATABASE cms ENCODING='utf8' OWNER=app";
        // the caller appends the template.
        return "CREATE DATABASE "+ specific_prefix+" ENCODING='utf8' OWNER="+user;
    }

    @Override
    public boolean checkAndCreateDatabase(Properties info) {
        String user = info.getProperty("db.user");
        String uri = info.getProperty("db.uri");
        String password = info.getProperty("db.password");

        getApplication().getLogger().log(Level.INFO, "Checking database '" + uri + "' ... ");

        try {
            // Loading the driver class by name lets DriverManager find it; a missing driver stops
            // start-up with an Error.
            Class.forName(getDriver());
        } catch(ClassNotFoundException e) {
            System.out.println("Can't find class for database driver: " + getDriver());
            throw new Error("Application error, unable to continue");
        }

        // Only the JDBC keys user and password reach the driver, and only when they are set.
        Properties info2 = new Properties();
        if(user != null) info2.setProperty("user", user);
        if(password != null) info2.setProperty("password", password);

        try {
            // A successful probe closes the connection at once and falls through to the true
            // return.
            DriverManager.getConnection(uri, info2).close();
        } catch(SQLException e) {
            // Keeps the URI up to its last slash, e.g. ".../host:5432/cms" gives ".../host:5432".
            // A URI with no slash makes substring throw StringIndexOutOfBoundsException.
            String baseUrl = uri.substring(0, uri.lastIndexOf("/"));
            getApplication().getLogger().log(Level.WARNING, "Cannot establish connection to database '" + uri + "', trying to initialise database");
            if(createDatabaseIfMissing(baseUrl+"/template0", uri.substring(uri.lastIndexOf("/") + 1), "template0", info2)) {
                getApplication().getLogger().log(Level.INFO, "Using template 'template0'");
            } else  if(createDatabaseIfMissing(baseUrl+"/template1", uri.substring(uri.lastIndexOf("/") + 1), "template1", info2)) {
                getApplication().getLogger().log(Level.INFO, "Using template 'template1'");
            } else if(createDatabaseIfMissing(baseUrl+"/template_postgis", uri.substring(uri.lastIndexOf("/") + 1), "template_postgis", info2)) {
                getApplication().getLogger().log(Level.INFO, "Using template 'template_postgis'");
            } else if(createDatabaseIfMissing(baseUrl+"/postgres", uri.substring(uri.lastIndexOf("/") + 1), "postgres", info2)) {
                getApplication().getLogger().log(Level.INFO, "Using template 'postgres'");
            }
            else if(createDatabaseIfMissing(baseUrl+"/template2", uri.substring(uri.lastIndexOf("/") + 1), "template2", info2)) {
                getApplication().getLogger().log(Level.INFO, "Using template 'template2'");
            }
            else {
                getApplication().getLogger().log(Level.SEVERE, "Cannot initialise database, terminating");
                // Reached only when all five template attempts have failed.
                throw new Error("Application error, unable to continue");
            }
            getApplication().getLogger().log(Level.INFO, "Ok, database successfully initialised");
            // False tells the caller the database was created rather than found.
            return false;
        }
        getApplication().getLogger().log(Level.INFO, "Ok, database is available");
        return true;
    }

    public String getDriver() {
        return "org.postgresql.Driver";
    }


    /**
     * Get the database specific type of a property depending on its attribute type
     *
     * @param type the attribute type
     * @param size the length used for VARCHAR fields
     * @return String SQL Type
     */
    @Override
    public String getFieldType(int type, int size) {
        // Codes 10 and 15 to 18 give null, meaning no column type. Size is used only for code 12,
        // e.g. (12, 64) gives "VARCHAR(64)". Unlisted codes throw IllegalArgumentException.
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
    public void postInitialise(CmsApplication app, Properties prop) {
        // The base initialisation runs before the pool is built.
        super.postInitialise(app, prop);
        String poolsize = prop.getProperty("db.poolsize", "5");

        String driverClassPath = getDriver();
        String uri = prop.getProperty("db.uri");
        String userName = prop.getProperty("db.user");

        getApplication().getLogger().info("Creating postgresql datastorage class for database "+uri+" with user "+userName+" ...");
        try {
            // Failures here are only logged and leave connectionPool unassigned by this method; a
            // non-numeric db.poolsize ends in the NumberFormatException handler.
            this.connectionPool = new ConnectionPool(driverClassPath,  uri, userName, prop.getProperty("db.password"), 1, Integer.parseInt(poolsize), true);
            getApplication().getLogger().info("Connection pool created");
        } catch (SQLException ex) {
            getApplication().getLogger().log(Level.SEVERE, "Could not create connection pool to DB : "+ex.getMessage(), ex);
        } catch(NumberFormatException exc) {
            getApplication().getLogger().log(Level.SEVERE, (String) null, exc);
        }
    }

    @Override
    public String verifyProperties() {
        Properties p = getProperties();
        // Returns the first missing setting as a message, or null when db.user and db.uri are both
        // set; db.password is not checked.
        if(p.getProperty("db.user") == null) return "Missing database user [db.user]";
        if(p.getProperty("db.uri") == null)  return "Missing database URI [db.uri]";
        return null;
    }
}
