/*
 * Holds an optional long value for a CMS element attribute and converts it between form text,
 * stored records and database text. A null value means unset and is shown as an empty string.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.Element;

public class LongAttribute extends CmsAttribute {

    /**
     * Null means unset: getLong returns 0 for it, getValue returns "" and getDatabaseValue returns
     * "null".
     */
    private Long value;
    
    public LongAttribute(CmsApplication application, CmsElement parent, Element element) {
        super(application, parent, element);
    }     
    
    @Override
    protected String renderInput(String id, String style)  {
        // The id gets a "cms_" prefix while the name stays the raw id, so the form posts the value
        // under the id itself.
        return new StringBuffer()
          .append("<input id=\""+"cms_"+id+"\" name=\""+id+"\" ")
          .append("type=\"text\" ")
          .append("value=\""+getValue()+"\" />")
          .toString();
    }

    @Override
    public boolean checkValue(String value) {
        // Only tests parsing and stores nothing: "-5" passes, while "" and "5.0" fail.
        try {
            Long.parseLong(value);
            return true;
        }catch(Exception e) {        
            return false;
        }        
    }
	
    @Override
    public void clear() {
        value=null;
    }
    
	@Override 
	public void copyFrom(CmsAttribute source) {             
    	// Throws ClassCastException when the source is not a LongAttribute.
    	this.value=((LongAttribute)source).value;        
    }
    
    @Override
    public String getDatabaseValue() {
        // a referencing attribute stores 0 as null
        if (value==null || (hasDbreference() && value.longValue()==0)) return "null";
        return getValue();
    }    
    
    public long getLong() {
        if (value==null) return 0;
        return value.longValue();
    }
   
    @Override
    public int getType() {
       return LONG;
    }
    
    @Override
    public String getValue() {
        return value==null ? "" : value.toString();
    }
    
    
    
    @Override
    public boolean hasValue() {
        return value!=null;
    }
    
    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public void setValue(DataRecord dr, boolean trusted) {
        // The record key is the element code followed directly by this attribute's code.
        this.value=dr.getLong(parent.getElementcode()+code);
    } 
    
    @Override
    public void setValue(String value) {
        if ("".equals(value)) {
            this.value=null;
            return;
        }
        try {
            this.value = Long.parseLong(value);
        }
        catch(Exception e) {
            // Text that does not parse clears the value and logs the parse error, so no exception
            // reaches the caller.
            this.value=null;
            application.getLogger().severe(e.getMessage());
        }
    }
	
}
