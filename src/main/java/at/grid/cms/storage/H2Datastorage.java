/*
 * Supplies the DataStorage hooks for the H2 database engine: driver class, column type mapping,
 * column rename and sequence restart SQL, and a check of required properties. One JDBC connection
 * is shared. getConnection opens it lazily from db.uri, db.user and db.password, freeConnection
 * leaves it open, and close sends SHUTDOWN and closes it. checkAndCreateDatabase only tests
 * whether a connection can be opened, and reports failure by returning false.
 */
package at.grid.cms.storage;

import at.grid.cms.CmsApplication;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Datastorage class for the H2 database engine.
 */
public class H2Datastorage extends DataStorage {

    
    /**
     * The one connection returned by every getConnection call. It is null before the first call
     * and after a successful close.
     */
    private Connection conn;

 
	public H2Datastorage() {
	}
	
    public H2Datastorage(CmsApplication app, Properties props)
    {
    	super(app, props);    					
    }
	
	/**
	 * Returns false without contacting the server, treating the database as already existing.
	 */
	@Override
	protected boolean createDatabaseIfMissing(String server, String username,
			String password, Properties prop) {
		// Default assumption is, that the database exists
		return false;
	}

	@Override
	protected String sqlRenameColumn(String table, String oldname, String newname) {
		// For table "page", old name "a" and new name "b", this gives "ALTER TABLE page ALTER a
		// RENAME TO b".
		return "ALTER TABLE " + table + " ALTER " + oldname + " RENAME TO " + newname;		
	}
 
	
    
    public boolean checkAndCreateDatabase(Properties props)
    {
    	String user = props.getProperty("db.user");
    	String url = props.getProperty("db.uri");
    	String password = props.getProperty("db.password");
    	
        getApplication().getLogger().info("Checking database '" + url + "' ... ");

        try {
            // Loading the class registers the driver. A missing driver ends startup with an Error
            // instead of a false return.
            Class.forName(getDriver());
        } catch (ClassNotFoundException e) {
            System.out.println("Can't find class for database driver: " + getDriver());
            throw new Error("Application error, unable to continue");
        }

        Properties p = new Properties();
        if (user != null) {
            p.setProperty("user", user);
        }
        if (password != null) {
            p.setProperty("password", password);
        }


        try {
            Connection c = DriverManager.getConnection(url, p);
            if (c != null) {
                getApplication().getLogger().info("Ok, database is available");
            }
            return true;
        } catch (SQLException e) {
            // Unlike a missing driver, a failed connection is only logged and reported as false.
            getApplication().getLogger().severe("Database connection problem: " + e.getMessage());
            return false;
        }

    }

    @Override
    public void close() {
        if (conn != null) {
            try {
                // The database is shut down through the shared connection before that connection
                // is closed. Resetting conn lets a later getConnection open a new one. On
                // SQLException the error is logged and conn stays set.
                executeUpdate("SHUTDOWN", true);
                conn.close();
                conn = null;
            } catch (SQLException ex) {
                Logger.getLogger(H2Datastorage.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }



    @Override
    public String getByteArrayFieldType()
    {
        return "binary";
    }

    /**
     * Synchronized so that two threads cannot both open a connection. db.user must be set, since
     * Properties.setProperty rejects a null value; verifyProperties checks this.
     */
    @Override
    public synchronized Connection getConnection() throws SQLException {
    	if (conn == null) {
    		Properties props = new Properties();
    		props.setProperty("user", getProperties().getProperty("db.user"));
    		String password = getProperties().getProperty("db.password");
    		if (password != null)
    		{
    			props.setProperty("password", password);
    		}

    		conn = DriverManager.getConnection(getProperties().getProperty("db.uri"), props); 
    	}
    	return conn;
    }
      
    /**
     * Does nothing, so the shared connection stays open for the next caller.
     */
    @Override
    public synchronized void freeConnection(Connection con) {
       
    }

    public String getDriver() {
    	return "org.h2.Driver";
	}
    
    /**
	 * Maps the attribute type <code>typeNumber</code> to an H2 column type.
	 */
	public String getFieldType(int typeNumber, int length) {
		switch (typeNumber) {
			case 1: return "BOOLEAN";
			case 2: return "TIMESTAMP";
			case 3: return "FLOAT";
			case 7: return "INT";
			case 8: return "BIGINT";
			case 9: return "BIGINT";
			case 10: return null;
			case 12: return "VARCHAR(" + length + ")";
			case 13: return "VARCHAR";
			case 14: return "BIGINT";
			case 15:
			case 16:
			case 17:
			case 18: return null;
			case 22: return "BIGINT";
		}
		throw new IllegalArgumentException("Unknown attribute type: " + typeNumber);		
	}
    
  
    
	/**
	 * For ("SID", 100) this runs "alter sequence SID restart with 100" and returns 100. A negative
	 * result from executeUpdate gives -1.
	 */
	public long updateSequence(String sequenceName, long newValue)
	{
		String sql =  sqlSequenceSetval(sequenceName, newValue);
	    int ret = executeUpdate(sql, true);
	    if (ret >= 0)
	    {
	    	return newValue;
	    }
	    else
	    {
	    	return -1;
	    }
	    
	}
	
	/**
	 * True from the first getConnection until a successful close.
	 */
	public boolean isConnected() {
		return (conn != null);
	}

    /** The SQL Statement used to restart a sequence with a new value.
     * 
     * @param sequenceName
     * @param newValue
     * @return
     */
	public String sqlSequenceSetval(String sequenceName, long newValue)
	{
		// H2: alter sequence TABLE_NAME [SID_NEXTID] restart with 100
        String sql = "alter sequence " + sequenceName + " restart with " + newValue;
        return sql;
	}

	
	/**
	 * Checks if all necessasry properties exist in the properties
	 * attribute.
	 * 
	 * @return null if successfull
	 */
	public String verifyProperties()
	{
		// Returns the message for the first missing property, or null when user and URI are both
		// set. The password is optional.
		Properties p = getProperties();
		
    	if (p.getProperty("db.user") == null) return "Missing database user [db.user]";
    	if (p.getProperty("db.uri") == null) return "Missing database URI [db.uri]";
    	return null;
	}
}
