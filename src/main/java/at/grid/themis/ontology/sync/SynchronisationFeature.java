package at.grid.themis.ontology.sync;

import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisProject;

import java.util.Date;
import java.util.UUID;

/**
 * This class helps to identify an element in the work and in the master application
 *
 */
public class SynchronisationFeature {
    /**
     * Already shifted by the delta when built from an element, so it may be a master-side id.
     */
    long elementId;             //This is the element id key!
    UUID uuid;                  //An unique key of this element
    Date lastEdit;              //The last edit, to see if any of the two objects has been edited
    String elementType;         //The element type
    String title;               //The element title
    boolean deleted = false;
    
    /**
     * 
     * @param elementId The element id in the project
     * @param project The project to load the element from
     * @param delta The delta added to the element id
     */
    public SynchronisationFeature(long elementId,ThemisProject project,long delta) {
        // The element is loaded under the unshifted id; only the stored id gets the delta.
        // Example: id 12 with delta 1000 is kept as 1012.
        CmsElement element = project.loadElement(elementId,project.getUser());
        this.elementId = elementId + delta;
        this.uuid = element.getUUID();
        // Requires a meta_lastedit attribute of type DateAttribute.
        this.lastEdit = ((DateAttribute)element.getAttribute("meta_lastedit")).getDate();
        this.elementType = element.getElementcode();  
        this.title = element.getTitle();
        this.deleted = element.isTrash();
    }    
    
    public SynchronisationFeature(DataRecord record,ThemisProject project) {
        // No delta is applied to ids read from a record. A malformed "uuid" string makes
        // UUID.fromString throw IllegalArgumentException.
        this.elementId = record.getLong("idelement");
        this.uuid = UUID.fromString(record.getString("uuid"));
        this.lastEdit = record.getDate("metalastedit", project.getTimeZone());
        this.elementType = record.getString("elementtype");
        this.title = record.getString("title");
        this.deleted = record.getBoolean("deleted");
    }
    /**
     * Exact, case-sensitive match of type and title.
     */
    boolean hasSameTypeAndTitle(SynchronisationFeature o) {
        if(!this.elementType.equals(o.elementType))
            return false;
        if(!this.title.equals(o.title))
            return false;
        return true;
    }
    public String getElementype() {
        return this.elementType;
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public UUID getUuid() {
        return this.uuid;
    }
    
    public boolean isSameDate(SynchronisationFeature  o) {
        // A missing edit date never counts as the same, even if both are missing.
        if(this.lastEdit==null)
            return false;
        return this.lastEdit.equals(o.lastEdit);
    }
    
    @Override
    public String toString() {
        return this.elementType+" ["+this.elementId+"]: "+this.title;
    }
}
