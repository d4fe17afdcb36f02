package at.grid.themis.ontology.sync;

import at.grid.themis.ontology.ThemisProject;

/**
 * The id of an element in the work application does not match the id of the same element in the master application.<br/>
 * References to the work application id will be substituted by references to the master application id.<br/>
 */
public class ReplaceElementWithMasterElement extends SynchronisationTask {
    /**
     * The ids are only spliced into the SQL text; nothing is changed until the cleanup tasks run.
     */
    private long idWork = -1;
    private long idMaster = -1;
    private SynchronisationFeature feature = null;
    private ThemisProject work = null;
    private ThemisProject master = null;
    
    /**
     * 
     * @param work the work application
     * @param master the master application
     * @param idWork the work application element id
     * @param idMaster the master application element id
     * @param feature The element in the work application
     */
    public ReplaceElementWithMasterElement(ThemisProject work,ThemisProject master,long idWork,long idMaster,SynchronisationFeature feature) {
        super(work.getUser().getCurrentLanguage());
        this.idWork = idWork;
        this.idMaster = idMaster;
        this.work = work;
        this.master = master;
        this.feature = feature;
    }

    /**
    *<ul> 
    * <li>Adding a cleanup task, to replace the work id with the master id in relations from the element</li>
    * <li>Adding a cleanup task, to replace the work id with the master id in relations to the element</li>
    *</ul>
    */    
    @Override
    public void execute() {
        // Two cleanup tasks run on master after synchronisation. One rewrites relations from the
        // element and one rewrites relations to it. Example: with idWork 40 and idMaster 55, every
        // elementfrom or elementto of 40 becomes 55.
        this.addCleanupTask(new SqlTask(master,"UPDATE tdtaRelation SET elementfrom = "+idMaster+" WHERE elementfrom = "+idWork));
        this.addCleanupTask(new SqlTask(master,"UPDATE tdtaRelation SET elementto = "+idMaster+" WHERE elementto = "+idWork));
    }
    
    @Override
    public String getCode() {
        return feature.elementType.toUpperCase();
    }

    @Override
    public String getTitle() {
        // Title and trash flag come from the work element.
        return feature.title+(feature.deleted?" [DELETED]":"");
    }

    @Override
    public String getAction() {
        return "In MASTER durch bestehendes Element ersetzen";
    }
    
    @Override
    public long getIdWork() {
        return idWork;
    }
    
    @Override
    public long getIdMaster() {
        // Both ids are reported, unlike the tasks that create new ids.
        return idMaster;
    }    
    
    @Override
    public int getCategory() {
        return ELEMENT;
    }    
}
