package at.grid.themis.ontology.sync;

import at.grid.cms.content.Keytable;
import at.grid.themis.ontology.ThemisProject;

/**
 * This is the case when a keytable term is already present in the master application, but under another id.<br/>
 * The term gets a new id, which is free in both tables, in the work and in the master application.
 *
 */
public class SynchroniseKeytableId extends SynchronisationTask {
    private long idWork = -1;
    private long idMaster = -1;
    private Keytable tblWork = null;
    private Keytable tblMaster = null;
    
    public SynchroniseKeytableId(Keytable tblWork,Keytable tblMaster,long idWork,long idMaster) {
        super(((ThemisProject)tblWork.getApplication()).getUser().getCurrentLanguage());
        this.tblMaster = tblMaster;
        this.tblWork = tblWork;
        this.idWork = idWork;
        this.idMaster = idMaster;
    }

    /**
     * Search a free id in the master application DB and the work application DB and set it.
     */
    @Override
    public void execute() {
        // Unlike CreateKeytableTerm, the search starts at the master's next id, not at the work
        // id.
        long nextid = tblMaster.getNextId();
        // Ids taken in master are skipped, and so are ids taken in work except this term's own.
        while(tblMaster.hasId(nextid, language) || (tblWork.hasId(nextid, language) && nextid!=idWork))
            nextid++; 
        // Both tables are renumbered to the same id, so the term matches afterwards.
        tblWork.updateId(idWork, nextid);        
        tblMaster.updateId(idMaster, nextid);        
    }

    @Override
    public String getCode() {
        return tblWork.getCode();
    }

    @Override
    public String getTitle() {
        // The title is read under the old work id, so after execute() it may no longer resolve.
        return tblWork.getTerm(idWork, language);
    }

    @Override
    public String getAction() {
        return "ID der Auswahloption mit MASTER abgleichen";
    }
    
    @Override
    public long getIdWork() {
        return idWork;
    }
    
    @Override
    public long getIdMaster() {
        return idMaster;
    }    
    
    @Override
    public int getCategory() {
        return KEYTABLE;
    }
    
}
