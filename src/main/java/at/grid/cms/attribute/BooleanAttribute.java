/*
 * Holds a boolean attribute value and moves it between HTML forms, the datastorage and text. The
 * storage format depends on the datastorage class: for a class whose name ends in DerbyDatastorage
 * the value is stored as 't' or 'f', and otherwise as 'true' or 'false'. A missing or unreadable
 * stored value becomes false.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import java.util.logging.Level;

import org.jdom.Element;

public class BooleanAttribute extends CmsAttribute {

    private boolean value;

    public BooleanAttribute(CmsApplication application, CmsElement parent, Element e) {
        super(application, parent, e);
        value = false;

    }

    @Override
    protected String renderInput(String id, String buttonAction) {
        StringBuffer swap = new StringBuffer();

        //hidden marker field sent alongside the checkbox
        swap.append("<input type=\"hidden\" name=\"" + id + "_checkbox" + "\" value=\"yes\"> ");

        // The field is named by the plain id and gets the "cms_" prefix only in its element id.
        swap.append("<input type=\"checkbox\" id=\"cms_" + id + "\" name=\"" + id + "\" ");

        if (value) {
            swap.append("checked=\"checked\"");
        }
        swap.append("/>");
        return (swap.toString());
    }

    public boolean checkValue(String val) {
        return true;
    }

    public void clear() {
        value = false;
    }

    public void copyFrom(CmsAttribute other) {
        this.value = ((BooleanAttribute) other).value;
    }

    public String getDatabaseValue() {
        // Selects the literal by the datastorage class name. The result is already wrapped in
        // single quotes for direct use in SQL.
        if (this.getApplication().getDatastorage().getClass().getName().endsWith("DerbyDatastorage")) {
            return ("'" + (value ? "t" : "f") + "'");
        }
        return ("'" + (value ? "true" : "false") + "'");
    }

    public int getType() {
        return (BOOLEAN);
    }

    public String getValue() {
        // Text form is "X" when set and empty when not, so getValue cannot be parsed back through
        // setValue(String).
        return (value ? "X" : "");
    }

    public boolean hasValue() {
        return (true);
    }

    public boolean isSet() {
        return value;
    }

    public void setValue(DataRecord dataRecord, boolean makeEdit) {
        try {
            //Derby storage holds boolean values as 't' / 'f'
			if (this.getApplication().getDatastorage().getClass().getName().endsWith("DerbyDatastorage")) {
                // Any string other than t or f leaves the value unchanged.
                String s = dataRecord.getString(parent.getElementcode() + code);
                // A null column value throws on equalsIgnoreCase. The catch below then sets the
                // value to false and logs the error.
                if (s.equalsIgnoreCase("f")) {
                    value = false;
                } else if (s.equalsIgnoreCase("t")) {
                    value = true;
                }
            } else {
                value = dataRecord.getBoolean(parent.getElementcode() + code, false);
            }
        } catch (Exception ex) {
            value = false;
            this.getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public void setValue(String val) {
        // Only null, empty, "false", "f" and "no" (in any case) give false. Anything else is true,
        // so "0" and "off" also set the checkbox.
        value = (val != null && !"".equals(val) && !"false".equalsIgnoreCase(val)
                && !"f".equalsIgnoreCase(val) && !"no".equalsIgnoreCase(val));
    }

    public void setValue(boolean val) {
        value = val;
    }
}
