package at.grid.themis.ontology.sync;

import at.grid.themis.ontology.ThemisProject;

/**
 * Class to execute an SQL statement on the master application DB
 *
 */
public class SqlTask extends SynchronisationTask {
    private String sql = null;
    private ThemisProject master = null;
    
    /**
     * 
     * @param master The master application
     * @param sql the SQL statement to be executed on the master application DB
     */
    public SqlTask(ThemisProject master, String sql) {
        super(master.getUser().getCurrentLanguage());
        this.master = master;
        this.sql = sql;
    }

    @Override
    public void execute() {
        // Runs the statement as is on the master datastorage; the work database is never touched.
        master.getDatastorage().executeUpdate(sql, true);
    }

    @Override
    public String getCode() {
        // No element or keytable code applies, so the code is empty.
        return "";
    }

    @Override
    public String getTitle() {
        // The SQL text itself is the title shown to the user.
        return this.sql; 
    }

    @Override
    public String getAction() {
        return "SQL ausführen";
    }
    
    @Override
    public long getIdWork() {
        return -1;
    }
    
    @Override
    public long getIdMaster() {
        return -1;
    }    
    
    @Override
    public int getCategory() {
        return SQL;
    }        

}
