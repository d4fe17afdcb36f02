package at.grid.themis.ontology.sync;

import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.attribute.FloatAttribute;
import at.grid.cms.attribute.IntegerAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.LongAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.util.ArrayList;

/**
 * This is a conflict to solve.<br/>
 * A conflict occurs, when the same element differs between the work and the master application.<br/>
 * The user can resolve for the whole element, deciding which version of the element should be used,<br/>
 * or decide for each attribute, which value should count.
 *
 */

public class SynchronisationConflict extends SynchronisationTask {
    /** No solution is set up and the user must correct this*/
    public static final int NONE = -1;
    /** The current work application values are used after the synchronisation task is executed*/
    public static final int USE_WORK = 1;
    /** The current master application values are kept after the synchronisation task is executed*/
    public static final int USE_MASTER = 2;

    private SynchronisationFeature featureWork = null;
    private SynchronisationFeature featureMaster = null;
    private ThemisProject work = null;
    private ThemisProject master = null;
    /**
     * Filled once in the constructor; it does not change when the elements change later.
     */
    private ArrayList<Conflict> conflicts = new ArrayList<Conflict>();
    /**
     * A whole-element choice takes precedence over the per-attribute solutions in execute() and
     * isSolved().
     */
    private int elementSolution = NONE;
    
    /**
     * A synchronisation conflict is there to resolve the conflicts between different versions of the same element stored within a work and a master application.<br/>
     * Every non virtual attribute whose values differ (except meta_ attributes) becomes a conflict.
     * @param work The current work application
     * @param master The current master application
     * @param featureWork The work application element
     * @param featureMaster The master application element
     * @param event The event id triggering the sync
     */
    public SynchronisationConflict(ThemisProject work,ThemisProject master,SynchronisationFeature featureWork,SynchronisationFeature featureMaster,long event) {
        super(work.getUser().getCurrentLanguage());
        this.work = work;
        this.master = master;
        this.featureWork = featureWork;
        this.featureMaster = featureMaster;
        this.event = event;
        //Pruefen welche Attribute unterschiedliche Werte haben. Ausgenommen sind meta_ Attribute
        CmsElement workElement = work.loadElement(featureWork.elementId,work.getUser());
        CmsElement masterElement = master.loadElement(featureMaster.elementId,master.getUser());
        // Only attributes of the work element are compared, by their string values. Virtual
        // attributes are skipped, as are meta_ attributes such as meta_lastedit, so an edit time
        // alone never makes a conflict.
        for(CmsAttribute att:workElement.getAttributes()) {
            if(att.isVirtual())
                continue;
            String valWork = att.getValue();
            String valMaster = masterElement.getAttribute(att.getCode()).getValue();
            if(!valWork.equals(valMaster)) {
                if(!att.getCode().startsWith("meta_"))
                    conflicts.add(new Conflict(att.getCode(),valWork,valMaster));
            }
        }
    }
    
    /**
     * 
     * @return The conflicting attributes
     */
    public ArrayList<Conflict> getConflicts() {
        return conflicts;
    }
    
    /**
     * Remove all setup solutions. Result: elementSolution is -1 and all solutions are -1
     */
    public void clearSolutions() {
        for(Conflict c:conflicts) {
            // Each attribute and the element as a whole go back to NONE, so isSolved() is false
            // again if any conflict exists.
            c.solution = NONE;
        }
        this.elementSolution = NONE;
    }
    
    /**
     * Compare the element with the other applications element
     * @return An empty string
     */
    public String compare() {
        // Always returns an empty string.
        String html = "";
        return html;
    }

    /**
     * Merge the conflicts regarding the resolutions.<br/>
     * If the work application element is chosen as a whole, an "Overwrite element in master" task is executed.<br/>
     * If the master application element is chosen as a whole, nothing is done.<br/>
     * Otherwise the attributes resolved for the work application are copied to the master application element, which is then saved.
     */
    @Override
    public void execute() {
        // Both elements are loaded fresh, so values edited since the constructor are the ones
        // merged.
        CmsElement workElement = work.loadElement(featureWork.elementId,work.getUser());
        CmsElement masterElement = master.loadElement(featureMaster.elementId,master.getUser());
        // USE_WORK hands the whole element to OverwriteElementInMaster with this conflict's event.
        // USE_MASTER changes nothing and saves nothing.
        if(elementSolution==USE_WORK) {
            //Overwrite element in master
            (new OverwriteElementInMaster(this)).execute();
        } else if(elementSolution==USE_MASTER) {
            //Master values are kept
        } else {
            // Only conflicts resolved to USE_WORK are copied. Those left at NONE or USE_MASTER
            // keep the master value.
            for(Conflict c:conflicts) {
                if(c.solution==USE_WORK) {
                    CmsAttribute workAtt = workElement.getAttribute(c.att);
                    CmsAttribute masterAtt = masterElement.getAttribute(c.att);
                    // Values are copied by the work attribute's type code through the matching
                    // typed setter. Codes not listed here are skipped silently.
                    switch (workAtt.getType()) {
                        case CmsAttribute.TEXT:
                        case CmsAttribute.TEXTAREA: {
                            masterAtt.setValue(workAtt.getValue());
                        }break;
                        case CmsAttribute.INTEGER: { 
                            ((IntegerAttribute)masterAtt).setValue(((IntegerAttribute)workAtt).getValue()); 
                        }break;
                        case CmsAttribute.KEY: {
                            ((KeyAttribute)masterAtt).setValue(((KeyAttribute)workAtt).getId()); 
                        }break;
                        case CmsAttribute.LONG: {
                            ((LongAttribute)masterAtt).setValue(((LongAttribute)workAtt).getLong()); 
                        }break;
                        // The master ids are cleared first, so master ends with exactly the work
                        // ids, not a union.
                        case CmsAttribute.MULTIKEY: {
                            ((MultikeyAttribute)masterAtt).clear(); 
                            for(Long id:((MultikeyAttribute)workAtt).getIds())
                                ((MultikeyAttribute)masterAtt).addId(id); 
                        }break;
                        case CmsAttribute.RELATION: {
                            ((RelationAttribute)masterAtt).clear(); 
                            for(Long id:((RelationAttribute)workAtt).getElementIds())
                               ((RelationAttribute)masterAtt).add(id.longValue());
                        }break;
                        case CmsAttribute.DATE:{
                            ((DateAttribute)masterAtt).setDate(((DateAttribute)workAtt).getDate());
                        }break;
                        case CmsAttribute.BOOLEAN:{
                            ((BooleanAttribute)masterAtt).setValue(((BooleanAttribute)workAtt).isSet());
                        }break;
                        case CmsAttribute.FLOAT:{
                            ((FloatAttribute)masterAtt).setValue(((FloatAttribute)workAtt).getFloatValue());
                        }break;
                    }
                }
            }
            // Saved only in the per-attribute branch, even if no conflict chose USE_WORK.
            masterElement.save(); 
        }
    }

    @Override
    public String getCode() {
        return featureWork.elementType;
    }

    @Override
    public String getTitle() {
        return featureWork.title+(featureWork.deleted?" [DELETED]":""); 
    }

    @Override
    public String getAction() {
        return "Konflikt";
    }
    
    @Override
    public long getIdWork() {
        return featureWork.elementId;
    }
    
    @Override
    public long getIdMaster() {
        return featureMaster.elementId;
    }
    
    @Override
    public int getCategory() {
        return ELEMENT;
    }    
    
    /**
     * Internal helper class that describes the conflict and tells how the conflict will be resolved
     *
     */
    public class Conflict {
        public String att;
        public String valWork;
        public String valMaster;
        
        /** If -1 then it must be resolved.*/  
        public int solution = NONE;
        
        public Conflict(String att, String valWork,String valMaster) {
            this.att = att;
            this.valWork = valWork;
            this.valMaster = valMaster;
        }
        
        @Override
        public String toString() {
            // Label from the resource key "attribute.<element type>.<attribute>", for example
            // "attribute.plan.title", in the application locale.
            return ThemisApplication.getInstance().getProject().getResourceText("attribute."+SynchronisationConflict.this.getSynchronisationFeature().getElementype()+"."+att, ThemisApplication.getInstance().getLocale());
        }
        
    }
    
    public SynchronisationFeature getSynchronisationFeature() {
        return this.featureWork;
    }
    
    public boolean isSolved() {
        // A whole-element choice solves the conflict at once. With no conflicting attributes it
        // counts as solved too.
        if(elementSolution!=NONE)
            return true;
        for(Conflict conflict:conflicts) {
            if(conflict.solution==NONE)
                return false;
        }
        return true;
    }
    
    public void setElementSolution(int solution) {
        this.elementSolution = solution;
    }
    
    public ThemisProject getWorkProject() {
        return this.work;
    }
    
    public ThemisProject getMasterProject() {
        return this.master;
    }

}
