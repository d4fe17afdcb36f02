/*
 * Holds a nullable string and renders it as text for display, form input and SQL. Display and
 * input output pass the text through a local HTML escaper. Password attributes show "***" and use
 * a password input. A link, when the parent class reports one, wraps the escaped text. Size and
 * the password flag come from the defining element.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class TextAttribute extends CmsAttribute {
	
    private String value;
    /**
     * The default is 250 unless the element gives a "size" attribute. Subclasses may override it,
     * as TextareaAttribute sets 0.
     */
    protected int size=250;
    private boolean password;
    
    public TextAttribute(CmsApplication application, CmsElement parent, Element element) throws DataConversionException {
        super(application, parent, element);
        if (element.getAttribute("size")!=null) {
            // A non-integer "size" makes getIntValue throw DataConversionException out of the
            // constructor.
            size=element.getAttribute("size").getIntValue();
        }
        password=readFlag(element, "password");
    }
    
    @Override
    protected String formatValue(String role) {
    	// The mask is fixed at three asterisks, so the length of the stored text is not revealed.
    	if (isPassword()) return "***";
    	else if (hasLink())
            return "<a target=\"_new\" href=\"" + getLink() + "\">"+escapeHtml(getValue())+"</a>";
        else
            return escapeHtml(getValue());
    }
    
    /**
     * Replaces the five HTML special characters with entities, for example a<"b" becomes
     * a&lt;&quot;b&quot;. A null argument throws, which is why callers pass getValue(), never
     * null.
     */
    private static String escapeHtml(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
    
    
    @Override
    protected String renderInput(String id, String style)  {
        return new StringBuilder()
          .append("<input id=\""+"cms_"+id+"\" name=\""+id+"\" ")
          .append("type=\""+(isPassword()?"password":"text")+"\" size=\"45\" ")
          .append("value=\""+escapeHtml(getValue())+"\" />")
          .toString();
    }
    
	@Override
    public boolean checkValue(String value) {
        return true;
    }
	

    @Override
	public void clear() {
		value=null;
	}
	    
	@Override
	public void copyFrom(CmsAttribute source) {
        this.value=((TextAttribute)source).value;        
    }
	
    @Override
    public String getDatabaseValue() {
        // Quoting for SQL is left entirely to Util.toSqlString.
        return Util.toSqlString(value);
    }
	
	public int getSize() {
        return size;
    }
	
	@Override
	public int getType() {
       return TEXT;
    }
	
    @Override
	public String getValue() {
		return value==null ? "" : value;
	}
	
    @Override
	public boolean hasValue() {
		// The empty string counts as no value, the same as null.
		return !((value==null) || ("".equals(value)));
	}
    
    public boolean isPassword() {
        return password;
    }
	    
    @Override
	public void setValue(DataRecord dr, boolean trusted) {
		this.value = dr.getString(parent.getElementcode()+code);
	}
	
    @Override
	public void setValue(String value) {
		// The text is stored exactly as given, including null. Escaping happens only when the
		// value is rendered.
		this.value = value;
	}    
	
}
