package at.grid.themis.ontology.sync;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsObservation;

/**
 * Adds a history entry of the work application to an observation of the master application.
 */
public class AddHistoryToObservation extends SynchronisationTask {
    /**
     * Set only by the constructor; the observation is saved in place by execute().
     */
    private CmsObservation masterObservation = null; 
    private CmsElement workHistory = null;
    private ThemisProject master = null;
    private long deltaId = 0;
    
    /**
     * 
     * @param master master
     * @param masterObservation The observation from the master application (which is updated with the history)
     * @param workHistory The history that should be added to the master observation
     * @param deltaId The delta between element ids in the work application and the master application
     */
    public AddHistoryToObservation(ThemisProject master,CmsObservation masterObservation,CmsElement workHistory,long deltaId) {
        super(master.getUser().getCurrentLanguage());
        this.master = master;
        this.masterObservation = masterObservation;
        this.workHistory = workHistory;
        this.deltaId = deltaId;
    }

    /**
     * Add the history to the master observation (in the master application)
     */
    @Override
    public void execute() {
        // The history goes both into the "histories" relation and into the list from
        // getHistories(), and one save follows.
        masterObservation.getRelationAttribute("histories").add(workHistory);
        masterObservation.getHistories().add(workHistory);
        masterObservation.save();
    }

    @Override
    public String getCode() {
        return "history";
    }

    @Override
    public String getTitle() {
        return workHistory.getTitle(); 
    }

    @Override
    public String getAction() {
        return "History neu zur Beobachtung hinzufügen";
    }
    
    @Override
    public long getIdWork() {
        // Returns -1 when no history was given, so toString() still works.
        return workHistory==null?-1:workHistory.getId();
    }
    
    @Override
    public long getIdMaster() {
        // Work id plus delta; for example, work id 120 with delta 1000 gives master id 1120.
        return workHistory==null?-1:workHistory.getId()+deltaId; //the delta id was added to the work id
    }    
    
    @Override
    public int getCategory() {
        return ELEMENT;
    }        

}
