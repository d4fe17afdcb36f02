/*
 * Extends the text attribute to multi-line text. It renders a 40-by-5 textarea for input, and
 * turns line breaks into br tags for display. The "format" attribute decides whether stored text
 * is emitted as raw HTML, which is the default, or escaped first. Storage, value handling and the
 * password flag are inherited, but this formatValue ignores the password flag and link.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class TextareaAttribute extends TextAttribute {
    
    private String format="html";
    
    public TextareaAttribute(CmsApplication application, CmsElement parent, Element element) throws DataConversionException {
        super(application,parent,element);
        if (element.getAttribute("format")!=null) {
            format=element.getAttributeValue("format");
        }
        // Size is set to 0 after the parent constructor, so any "size" attribute on the element is
        // overridden.
        size=0;
    }
    
    @Override
    protected String formatValue(String role) {
        // With format "html" the text passes through unescaped. With any other format, "a<b\nc"
        // becomes "a&lt;b<br>c".
        String value = "html".equals(format) ? getValue() : escapeHtml(getValue());
        return value.replace("\n", "<br>");
    }
    
    @Override
    protected String renderInput(String id, String style)  {
        return new StringBuffer()
          .append("<textarea id=\""+"cms_"+id+"\" name=\""+id+"\" ")
          .append("cols=\"40\" rows=\"5\">")
          .append(escapeHtml(getValue()))
          .append("</textarea>")
          .toString();
    }
    
    /**
     * A local copy of the escaper, because the one in TextAttribute is private and cannot be
     * reached from here.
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
    public int getType() {
        return TEXTAREA;
    }
     
}
