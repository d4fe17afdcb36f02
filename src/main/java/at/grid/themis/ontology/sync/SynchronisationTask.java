package at.grid.themis.ontology.sync;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the main synchronisation class.
 * It is an abstract class which describes a task to synchronise the current work with the current master application.
 * <br/>
 * Supported tasks are the following:
 * <ul>
 * <li>Changes on an application level like keytables</li>
 * <li>Changes on an element level</li>
 * <li>SQL statements on the master database</li>
 * </ul>
 * Tasks may have subsequent tasks and cleanup tasks.
 * <br/>  
 * 
 *
 */
public abstract class SynchronisationTask {
    
    /** This is a change of a keytable*/
    public static final int KEYTABLE = 1;
    /** This is a change of an element*/
    public static final int ELEMENT = 2; 
    /** This is a task to run as sql on the master database*/
    public static final int SQL = 3;

    String language = null;
    /**
     * Stays -1 unless a constructor or setEvent sets it.
     */
    long event = -1;                                                                //The event, used to find the history entry of an observation
    /**
     * The lists are returned as they are, not copied; the caller runs these tasks after this one
     * and the cleanup tasks after that.
     */
    ArrayList<SynchronisationTask> postSynchronisationTasks = new ArrayList<SynchronisationTask>(); //Array of subsequent synchronisation tasks
    ArrayList<SynchronisationTask> cleanupTasks = new ArrayList<SynchronisationTask>();             //Array of cleanup tasks
    
    /** The project of the application to synchronise from */
    protected ThemisProject work = null;
    
    /** The project of the master application to synchronise to */
    protected ThemisProject master = null;
    
    /**
     * Creates a task to synchronise the work application with the master application
     * @param language in which to execute the task
     */
    public SynchronisationTask(String language) {
        this.language = language;
    }
    
    /**
     * Add a cleanup task
     */
    public void addCleanupTask(SynchronisationTask task) {
        this.cleanupTasks.add(task);
    }
    
    /**
     * 
     * @return cleanup tasks
     */
    public ArrayList<SynchronisationTask> getCleanupTasks() {
        return this.cleanupTasks;
    }
    
    /**
     * 
     * @return Whether cleanup tasks exist
     */
    public boolean hasCleanupTasks() {
        return !this.cleanupTasks.isEmpty();
    }
    
    /**
     * Add a task that will be executed subsequently of the current synchronisation task.
     * 
     */
    public void addPostSynchronisationTask(SynchronisationTask task) {
        this.postSynchronisationTasks.add(task);
    }

    /**
     * 
     * @return The subsequent synchronisation tasks
     */
    public ArrayList<SynchronisationTask> getPostSynchronisationTasks() {
        return this.postSynchronisationTasks;
    }
    
    /**
     * 
     * @return Whether subsequent synchronisation tasks exist
     */
    public boolean hasPostSynchronisationTasks() {
        return !this.postSynchronisationTasks.isEmpty();
    }    
    
    /**
     * Execution of the current synchronisation task.
     */
    protected abstract void execute();
    
    /**
     * @return The code of the synchronised object
     */
    public abstract String getCode();
    
    /**
     * @return The displayable title of the synchronised object
     */
    public abstract String getTitle();

    /**
     * Get an info text that describes what will be done with this task on the master application
     * @return The description of the action
     */
    public abstract String getAction();
    
    /**
     * 
     * @return The category (KEYTABLE, ELEMENT or SQL)
     */
    public abstract int getCategory();
    
    /**
     * Set the event that triggered the synchronisation if any (otherwise it will be -1)
     * @param event
     */
    public void setEvent(long event) {
        this.event = event;        
    }
    
    /**
     * Helper function to copy an elements history from the work application to the master application.<br/>
     * Only history entries whose date is not yet in the master application are inserted (deflated).
     * 
     */
    protected void copyElementHistory(long source,long target) {
        // Histories are keyed by date, so an entry whose date already exists in master is skipped
        // even if its content differs. Example: work has three dates and master has one of them,
        // so two are inserted.
        TreeMap<Date, String> workHistories = work.getDatastorage().getElementHistory(source);
        TreeMap<Date, String> masterHistories = master.getDatastorage().getElementHistory(target);
        for(Date date:workHistories.keySet()) { 
            if(!masterHistories.keySet().contains(date)) {
                try {
                    // The work text is deflated before it is inserted.
                    master.getDatastorage().insertElementHistory(target, Util.deflate(workHistories.get(date)));
                } catch (SQLException ex) {
                    // A failed insert is logged and the loop goes on, so the history may be copied
                    // only in part.
                    Logger.getLogger(SynchronisationTask.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }        
    }
    
    /**
     * Helper function that gives all uploads of an element new ids and marks them as new.
     */
    protected void prepareUploads(CmsElement element) {
        // Every upload of every upload attribute gets a new id, is marked new and gets status 2,
        // so master stores it as a new file.
        for(UploadAttribute att:element.getUploadAttributes()) {
            for(UploadItem up:att.getUploadItems()) {
                up.createId();
                up.setNew(true);
                up.setStatus(UploadItem.FILEREFERENCE);
            }
        }
    }

    /**
     * 
     * @return The id in the work application
     */
    public abstract long getIdWork();
    
    /**
     * 
     * @return The id in the master application
     */
    public abstract long getIdMaster();    
    
    @Override
    public String toString() {
        // Example: "PLAN: Ground floor\n  ID: 12 -> 12\n  Action: ...".
        return getCode()+": "+getTitle()+"\n  ID: "+getIdWork()+" -> "+getIdMaster()+"\n  Action: "+getAction();
    }
    
}
