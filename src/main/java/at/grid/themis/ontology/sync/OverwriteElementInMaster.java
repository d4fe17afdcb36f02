package at.grid.themis.ontology.sync;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsObservation;

import java.util.List;

/**
 * An edit to an element happened in the currently synchronised work application.<br/>
 * The version of the element in the master application will be overwritten with the current work application version.
 *
 */
public class OverwriteElementInMaster extends SynchronisationTask {
    private SynchronisationFeature feature = null;

    /**
     * 
     * @param work The work application
     * @param master The master application
     * @param feature The element that was edited
     * @param event The event id triggering the sync
     */
    public OverwriteElementInMaster(ThemisProject work,ThemisProject master,SynchronisationFeature feature,long event) {
        super(work.getUser().getCurrentLanguage());
        this.work = work;
        this.master = master;
        this.feature = feature;
        this.event = event;
    }
    
    /**
     * Creates the task from a conflict, using its projects, work element and event.
     * @param conflict The conflict
     */
    public OverwriteElementInMaster(SynchronisationConflict conflict) {
        // The conflict's event decides which observation history is applied.
        this(conflict.getWorkProject(),conflict.getMasterProject(),conflict.getSynchronisationFeature(),conflict.event);
    }

    /**
     * Overwrite the element in the master application by copying it from the work to the master application.<br/>
     * In case of an observation only the title, the infos and the history entry of the event will be applied to the master element.<br/>
     * In case of a plan, planfiles missing in the master plan lead to additional copy tasks.<br/>
     * Uploads get new ids and are marked as new.
     * 
     * Add a task to save the element with its relations in the master application.<br/>
     */
    @Override
    public void execute() {
        // The work version is loaded; for an observation it is later replaced by the master
        // version, which is then saved.
        CmsElement element = work.loadElement(feature.elementId, work.getUser());
        if("observation".equals(element.getElementcode())) {
            // Only the history entry of the triggering event is taken over. Its uploads get new
            // ids, are marked new and get status FILEREFERENCE.
            CmsHistory history = ((CmsObservation)element).getHistory(event);
            for(UploadItem item:history.getUploadAttribute("files").getUploadItems()) {
                item.createId();
                item.setNew(true);
                item.setStatus(UploadItem.FILEREFERENCE);
            }
            // Only the title and the infos go from work to master. Infos are added, so infos
            // already in master stay.
            CmsElement masterElement = master.loadElement(feature.elementId, master.getUser());
            masterElement.setAttributeValue("title", element.getAttributeValue("title"));
            for(long infoId:element.getRelationAttribute("infos").getElementIds()) {
                masterElement.getRelationAttribute("infos").add(infoId);
            }
            ((CmsObservation)masterElement).applyHistory(history);
            // From here on the master element is saved, not the work copy.
            element = masterElement;
        } else if("plan".equals(element.getElementcode())) {
            // Planfile ids already linked to the plan in master.
            List<Long> masterPlanfileIds = master.loadElement(feature.elementId, master.getUser()).getRelationAttribute("planfiles").getElementIds();
            if(!masterPlanfileIds.contains(element.getLongAttribute("calibplanfile")))
                element.getLongAttribute("calibplanfile").setValue(element.getLongAttribute("calibplanfile").getLong());
            if(!masterPlanfileIds.contains(element.getLongAttribute("currentplanfile")))
                element.getLongAttribute("currentplanfile").setValue(element.getLongAttribute("currentplanfile").getLong());
            // Every work planfile missing in master queues a copy task that runs after this one.
            for(long planfileId:element.getRelationAttribute("planfiles").getElementIds()) {
                if(!masterPlanfileIds.contains(planfileId))
                    this.addPostSynchronisationTask(new CopyElementToMaster(work, master,new SynchronisationFeature(planfileId, work,0),event));
            }
        }
        element.setApplication(master);
        // The element already exists in master, so it is saved as an update.
        element.setNew(false);
        // Observation uploads were handled above for the event history only; the other master
        // uploads keep their ids.
        if(!"observation".equals(element.getElementcode()))
            this.prepareUploads(element);
        element.save(true,true);
        // Only history entries whose date is missing in master are added.
        this.copyElementHistory(feature.elementId, element.getId());
        this.addPostSynchronisationTask(new SaveWithRelations(master,element));
    }

    @Override
    public String getCode() {
        return feature.elementType;
    }

    @Override
    public String getTitle() {
        return feature.title+(feature.deleted?" [DELETED]":"");
    }

    @Override
    public String getAction() {
        return "In MASTER überschreiben";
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
