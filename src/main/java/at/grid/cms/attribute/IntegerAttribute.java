/*
 * Holds a nullable Integer and converts it between form text, database records, SQL literals and
 * formatted display. Null means "no value" throughout: getValue gives "", getDatabaseValue gives
 * the SQL literal null, and getIntValue gives 0. An optional DecimalFormat pattern from the
 * element's "format" attribute is used only for getFormattedValue.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import java.text.DecimalFormat;
import java.util.logging.Level;

import org.jdom.Element;

/**
 * Class to store values of type Integer. Null values - which are possible when
 * storing to the database or importing from elements with incomplete data - 
 * are handled properly.
 */
public class IntegerAttribute extends CmsAttribute {

    private Integer value;
    private DecimalFormat format=null;    
    
    public IntegerAttribute(CmsApplication application, CmsElement parent, Element element) {
        super(application, parent, element); 
        // The pattern is compiled once here. An invalid pattern makes DecimalFormat throw, so
        // construction fails.
        String format_s = element.getAttributeValue("format");
        if (format_s!=null) format = new DecimalFormat(format_s);
    }     
    
    @Override
    protected String renderInput(String id, String style) {
        return new StringBuffer()
          .append("<input id=\""+"cms_"+id+"\" name=\""+id+"\" ")
          .append("type=\"text\" ")
          .append("value=\""+getValue()+"\" />")
          .toString();
    }

    @Override
    public boolean checkValue(String value) {
        try {
            Integer.parseInt(value);
            return true;
        }
        catch(Exception e) {        
            return false;
        }        
}    
    @Override
    public void clear() {
        value=null;
    }
    
    @Override 
    public void copyFrom(CmsAttribute source) {             
        this.value=((IntegerAttribute)source).value;        
    }    

    @Override
    public String getDatabaseValue() {
        // The unquoted text "null" is what gets written to SQL. A value of 42 gives "42" through
        // getValue.
        if (value==null) return "null";
        return getValue();
    }
    
    @Override
    public String getFormattedValue() {
        if (format==null) return super.getFormattedValue();
        // With a format such as "#,##0", the value 12345 renders as "12,345" in an English locale.
        // A null value renders as "" rather than as a formatted zero.
        return value==null ? "" : format.format(value);
    }
    
    
    
    public int getIntValue() {
        // Returns 0 for a missing value, so callers cannot tell 0 from empty. getValueAsInt below
        // behaves the same way.
        if (value==null) return 0;
        return value.intValue();
    }
    
    
    
    @Override
    public int getType() {
       return INTEGER;
    }

    @Override
    public String getValue() {
        return value==null ? "" : Integer.toString(value);
    }
    
    
    
    public int getValueAsInt() {
        if (value==null) return 0;
        return value.intValue();
    }
    
    @Override
    public boolean hasValue() {
        return value!=null;
    }
    
    
    
    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public void setValue(DataRecord dr, boolean trusted) {
        this.value = dr.getInt(parent.getElementcode()+code);
    } 

    @Override
    public void setValue(String value) {
        // The empty string clears the value. checkValue("") returns false, so validation and
        // assignment disagree on empty input.
        if ("".equals(value)) {
            this.value=null;
            return;
        }
        try {
           this.value = Integer.parseInt(value);
        }
        catch(Exception e) {
            // Unparsable text, including null, which parseInt rejects, leaves the attribute empty
            // instead of keeping the old value. The error is then logged.
            this.value=null;
            getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

}
