package at.grid.themis.ontology.sync;

import at.grid.cms.content.Keytable;
import at.grid.themis.ontology.ThemisProject;

/**
 * When a term of a keytable is added in the work application, that is not available in the master application:<br/>
 * Terms are identified by a unique id in the database.<br/>
 * The work and master application may have added terms with the same id.<br/>
 * In this case the new term from the work application will get a new id, which is free in both tables.<br/>
 * The term is then added to the master application with this id.
 *
 */
public class CreateKeytableTerm extends SynchronisationTask {
    /**
     * Id of the term in the work table; execute() may move it to a new id.
     */
    private long idWork = -1;
    private Keytable tblWork = null;
    private Keytable tblMaster = null;
    private String term = null;
    
    /**
     * 
     * @param tblWork The table in the work application
     * @param tblMaster The table in the master application
     * @param idWork The id of the new term in the work application
     * @param term The new term
     */
    public CreateKeytableTerm(Keytable tblWork,Keytable tblMaster,long idWork,String term) {
        super(((ThemisProject)tblWork.getApplication()).getUser().getCurrentLanguage());
        this.tblMaster = tblMaster;
        this.tblWork = tblWork;
        this.idWork = idWork;
        this.term = term;
    }
    
    /**
     * Assign an id to the new term that does not yet exist within the master application table and add the term there.
     */
    @Override
    public void execute() {
        // The search starts at the work id. Ids taken in master are skipped, and so are ids taken
        // in work except the term's own. Example: idWork 5, master holds 5 and 6, work holds 7,
        // giving 8.
        long nextid = idWork;
        while(tblMaster.hasId(nextid, language) || (tblWork.hasId(nextid, language) && nextid!=idWork))
            nextid++; 
        // Work is renumbered first, so both tables hold the term under the same id.
        tblWork.updateId(idWork, nextid);        
        tblMaster.addTerm(nextid,language,term);
        tblMaster.save();
    }

    @Override
    public String getCode() {
        return tblWork.getCode().toUpperCase();
    }

    @Override
    public String getTitle() {
        return this.term; 
    }

    @Override
    public String getAction() {
        return "Auswahloption in MASTER hinzufügen";
    }
    
    @Override
    public long getIdWork() {
        return idWork;
    }
    
    @Override
    public long getIdMaster() {
        // The master id is only found in execute(), so -1 is reported.
        return -1;
    }    
    
    @Override
    public int getCategory() {
        return KEYTABLE;
    }
}
