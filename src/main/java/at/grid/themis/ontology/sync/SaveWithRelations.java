package at.grid.themis.ontology.sync;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisProject;

/**
 * Save an element in the master application together with its relations.<br/>
 *
 */
public class SaveWithRelations extends SynchronisationTask {
    private CmsElement element = null;
    private ThemisProject master = null;
    
    /**
     * 
     * @param master The master application
     * @param element The element to save with its relations
     */
    public SaveWithRelations(ThemisProject master,CmsElement element) {
        // The language comes from the master user, since only master is touched.
        super(master.getUser().getCurrentLanguage());
        this.master = master;
        this.element = element;
    }

    /**
     * This definitely has to save with relations!
     */
    @Override
    public void execute() {
        // The application is set again before saving, so the element is stored in master even if
        // it was loaded from work.
        element.setApplication(master);
        // Uses the plain save(), unlike the save(true,true) of the tasks that queue this one.
        element.save();
    }

    @Override
    public String getCode() {
        return element.getElementcode().toUpperCase();
    }

    @Override
    public String getTitle() {
        return element.getTitle()+(element.isTrash()?" [DELETED]":""); 
    }

    @Override
    public String getAction() {
        return "Das Element wird neu mit Verknüpfungen gespeichert";
    }
    
    @Override
    public long getIdWork() {
        // No work id is known here; the master id is the element's id after saving.
        return -1;
    }
    
    @Override
    public long getIdMaster() {
        return element.getId();
    } 
    
    @Override
    public int getCategory() {
        return ELEMENT;
    }        

}
