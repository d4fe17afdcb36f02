/*
 * Acts as a section heading among an element's attributes rather than as a data field. It is
 * virtual, so it is never stored, and its setters other than setValue(String) do nothing. Both
 * view and edit output produce a single table row: the label alone across two columns, or the
 * label next to a value when one has been set.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.Element;

public class SectionAttribute extends CmsAttribute {
	
    // the section-attribute does not hold a value per default.
    // A value set with setValue(String value) is shown next to the
    // section label.

    String value = null;

    public SectionAttribute (CmsApplication application, CmsElement parent, Element element) {
    
        super(application, parent, element);
        setVirtual(true);  // the section-attribute is not saved to the db
    }
    
    @Override
    protected String renderInput(String id, String style)  {
        return "";
    }

    @Override
    public boolean checkValue(String value) {
        return true;
    }
    
    @Override
    public void clear() {
    }

    @Override 
    public void copyFrom(CmsAttribute source) {
    }

    /**
     * Returns "" rather than the "null" literal used by other attributes, because there is no
     * column behind it.
     */
    @Override
    public String getDatabaseValue() {
        // no value in database for section head attribute
        return "";
    }
     
    @Override
    public int getType() {
        return SECTION;
    }
     
    @Override
    public String getValue() {
        return value==null ? "" : value;
    }
     
    @Override
    public boolean hasValue() {
        // Always true, so a section row is never dropped for lacking a value.
        return true;
    }
     
    @Override
    public void setValue(DataRecord dr, boolean trusted) {
     
    }

    @Override
    public void setValue(String value) {
    	this.value=value;
    }
     
    @Override
    public String toHTMLedit(String codeprefix, String role) {
        // Edit mode shows the same row as view mode. The role is passed as null because the
        // heading does not depend on it.
        return toHTMLview(codeprefix, null);
    }
    
    @Override
    public String toHTMLview(String codeprefix, String role) {
        StringBuffer out = new StringBuffer();      
        String l;      
        // With no value the label spans both columns. Otherwise the label fills the first cell and
        // the value the second, for example label "Address" beside value "optional".
        if (value==null) {
            out.append("<tr>"+
                "<td colspan=\"2\" valign=\"top\" class=\"grid_ele_section\">");
            l=getLabel();
        }
        else {
            out.append("<tr>"+
                "<td valign=\"top\" class=\"grid_ele_section\">");            
            out.append(getLabel());
            out.append("</td>"+
                "<td valign=\"top\" class=\"grid_ele_section\">");
            l=getValue();
        }        
        out.append(l);        
        out.append("</td></tr>");
        return out.toString();
    }
     
}
