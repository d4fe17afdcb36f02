package at.grid.themis.ontology.sync;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;

/**
 * When a new element is created (or deleted) in the currently synchronised work application, it is not yet in the master application.<br/>
 * This element will be copied from the current work application to the current master application.
 * 
 */
public class CopyElementToMaster extends SynchronisationTask {
    /**
     * Carries the work element id, type, title and trash flag; the same id is reported for work
     * and master.
     */
    private SynchronisationFeature feature = null;
    
    /**
     * 
     * @param work The work application
     * @param master The master application
     * @param feature The element in the work application
     * @param event The event id triggering the sync
     */
    public CopyElementToMaster(ThemisProject work,ThemisProject master,SynchronisationFeature feature,long event) {
        super(work.getUser().getCurrentLanguage());
        this.work = work;
        this.master = master;
        this.feature = feature;
        this.event = event;
    }

    /**
     * Copy the element and its history into the master application<br/>
     * Add a task to save the element with its relations in the master application.
     */
    @Override
    public void execute() {
        // Each element code is prepared before it is moved to master: an observation drops the
        // history of the triggering event, a location loses its "number", and a plan gets its
        // planfiles copied first. Other codes pass unchanged.
        CmsElement element = work.loadElement(feature.elementId, work.getUser());
        if("observation".equals(element.getElementcode()))
            ((CmsObservation)element).removeHistoryForEvent(event);
        else if("location".equals(element.getElementcode()))
            element.getAttribute("number").clear();
        else if("plan".equals(element.getElementcode())) {
            // Each planfile is saved as new in master before the plan itself, with fresh upload
            // ids.
            for(CmsElementSummary planfileSum:((CmsPlan)element).getPlanfiles()) {
                CmsElement planfile = planfileSum.getElement();
                planfile.setNew(true);
                planfile.setApplication(master);
                this.prepareUploads(planfile);
                planfile.save(true,false);
            }
        } else if("observationtemplate".equals(element.getElementcode())) {
            //no preparation needed
        }
        // The application is switched before the new flag and the upload ids are set, so the save
        // below creates the element in master.
        element.setApplication(master);
        element.setNew(true);
        this.prepareUploads(element);
        element.save(true,true);        
        // The element's history is copied after the save, from the work id to the id the element
        // has after saving.
        this.copyElementHistory(feature.elementId, element.getId());
        // Queued to run after this task so the element is saved again together with its relations.
        this.addPostSynchronisationTask(new SaveWithRelations(master,element));        
    }

    @Override
    public String getCode() {
        return feature.elementType.toUpperCase();
    }

    @Override
    public String getTitle() {
        return feature.title+(feature.deleted?" [DELETED]":"");
    }

    @Override
    public String getAction() {
        return "Nach MASTER kopieren und dort neu erstellen";
    }
    
    @Override
    public long getIdWork() {
        return feature.elementId;
    }
    
    @Override
    public long getIdMaster() {
        return feature.elementId;
    }    
    
    @Override
    public int getCategory() {
        return ELEMENT;
    }    

}
