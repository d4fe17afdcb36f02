package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.util.db.ConnectionPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

public class DerbyDatastorage extends DataStorage {

    protected long lastSequenceValue = -1;
    
    
    public DerbyDatastorage() {
    }

    public DerbyDatastorage(CmsApplication app, Properties props)
    {
    	super(app, props);
    }

    @Override
    public void postInitialise(CmsApplication app, Properties props)
    {
    	setDerbyHome();
    	String poolSize = props.getProperty("db.poolsize", "5");
    	String driverClassPath = getDriver();

    	try {

    		connectionPool = new ConnectionPool(driverClassPath, 
    				props.getProperty("db.uri"), 
    				props.getProperty("db.user"), 
    				null /* passwd */, 
    				1 /* min connections */, 
    				Integer.parseInt(poolSize), 
    				true);


    	} catch (SQLException ex) {
    		getApplication().getLogger().log(Level.SEVERE, "SQL Exception", ex);

    	} catch (NumberFormatException ex) {
    		getApplication().getLogger().log(Level.SEVERE, "Poolsize is could not be parsed", ex);
    	}    	
    }
    
	@Override
	protected boolean createDatabaseIfMissing(String server, String username,
			String password, Properties prop) {
		// Default assumption is, that the database exists
		return false;
	}
 

    /**
     * Derby specific version which also creates the application database if it does not already exists.
     * 
     * @return
     */
    public boolean checkAndCreateDatabase(Properties props)
    {
    	String user = props.getProperty("db.user");
    	String url = props.getProperty("db.uri");
    	String password = props.getProperty("db.password");
    	
    	try
        {
            Class.forName(getDriver());
        }
        catch (ClassNotFoundException e)
        {
            System.out.println("Can't find class for database driver: "+getDriver());
            throw new Error("Application error, unable to continue");
        }
        
        Properties p = new Properties();
        if( user != null ) p.setProperty( "user", user );
        if( password != null ) p.setProperty( "password", password );
        p.setProperty("create", "true");  // This line makes sure that if the DB is not yet there, it is created.
        
        
        try
        {

			DriverManager.getConnection(url,p);
			getApplication().getLogger().log(Level.INFO,"Ok, database is available");
        	return true;
        }
        catch (SQLException e)
        {
        	getApplication().getLogger().log(Level.INFO, "Cannot initialise database, terminating");
        	throw new Error("Application error, unable to continue");
        }
        
    }

    @Override
    public String sqlSequenceNextval(String name) {
        return "SELECT NEXT VALUE FOR " + name + " AS nextval FROM SYSIBM.SYSDUMMY1";
    }

    @Override
    public String getByteArrayFieldType() {
        return "BLOB";
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        return SqlDialect.wrap(super.getConnection(), this::dialect);
    }

    @Override
    public synchronized void freeConnection(Connection conn) {
        super.freeConnection(SqlDialect.unwrap(conn));
    }

    /**
     * Derby's form of the shared SQL: no closing semicolon, no ON UPDATE CASCADE, the column key
     * quoted, CURRENT_TIMESTAMP for now(), Derby's sequences and row limit, the column types of
     * getFieldType, and boolean columns compared with 't'.
     */
    protected String dialect(String sql) {
        String s = sql.trim().replaceAll(";$", "").replace(" ON UPDATE CASCADE", "")
                .replaceAll("(?<=[(, ])key(?=[ ,=)])", "\"KEY\"").replace("now()", "CURRENT_TIMESTAMP")
                .replaceAll("nextval\\('(\\w+)'\\)", "NEXT VALUE FOR $1").replaceAll(" LIMIT (\\d+)", " FETCH FIRST $1 ROWS ONLY")
                .replaceAll("\\bNOT (?!NULL\\b)([\\w.]+)(?=\\s*(\\)|AND\\b|OR\\b|$))", "$1 <> 't'");
        if (s.startsWith("CREATE") || s.startsWith("ALTER")) {
            s = s.replaceAll("\\bTEXT\\b", getFieldType(CmsAttribute.TEXTAREA, 0)).replaceAll("\\bBOOLEAN\\b", getFieldType(CmsAttribute.BOOLEAN, 0))
                    .replaceAll("^CREATE SEQUENCE (\\w+)$", "CREATE SEQUENCE $1 AS BIGINT START WITH 1");
        }
        return s;
    }

    public final String getDriver() {
		return "org.apache.derby.jdbc.EmbeddedDriver";
	}
 
	
	/**
	 * Maps the attribute type <code>typeNumber</code> to a Derby column type.
	 */
	public String getFieldType(int typeNumber, int length) {
		switch (typeNumber) {
			case 1: return "CHAR(1)";
			case 2: return "TIMESTAMP";
			case 3: return "FLOAT";
			case 7: return "INT";
			case 8: return "BIGINT";
			case 9: return "BIGINT";
			case 10: return null;
			case 12: return "VARCHAR(" + length + ")";
			case 13: return "VARCHAR(10000)";
			case 14: return "BIGINT";
			case 15:
			case 16:
			case 17:
			case 18: return null;
			case 22: return "BIGINT";
		}
		throw new IllegalArgumentException("Unknown attribute type: " + typeNumber);		
	}
	
	public void setDerbyHome()
	{
        // Get the database location from properties
        String derbyUrl = getApplication().getProperty("db.home",null);
        
        if ( derbyUrl == null || derbyUrl.equalsIgnoreCase("") )
        {
	    	// No parameters given, create a derby directory within
	    	// the users home directory
	    	String home = System.getProperty("user.home",".");
	    	derbyUrl = home + "/." + getApplication().getProjectCode();
	    	System.setProperty("derby.system.home", derbyUrl);
	    	getApplication().getLogger().log(Level.INFO,"Derby database location : "+derbyUrl);
        }
        else
        {
        	System.setProperty("derby.system.home", derbyUrl);        	
        	getApplication().getLogger().log(Level.INFO,"Derby database location : "+derbyUrl);
        }
	}	
	
	
	/**
	 * Checks if all necessasry properties exist in the properties
	 * attribute.
	 * 
	 * @return null if successfull
	 */
	public String verifyProperties()
	{
		Properties p = getProperties();
		
    	if (p.getProperty("db.user") == null) return "Missing database user [db.user]";
    	if (p.getProperty("db.uri") == null) return "Missing database URI [db.uri]";
    	return null;
	}
}
