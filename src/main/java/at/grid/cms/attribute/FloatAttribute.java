/*
 * Holds an optional float value and converts it between form text, the datastorage and SQL. A null
 * value means unset: it displays as empty, writes SQL null and reads as 0 through getFloatValue.
 * Unparsable input clears the value and is logged.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import java.util.logging.Level;

import org.jdom.Element;

public class FloatAttribute extends CmsAttribute {

    private Float value;

    public FloatAttribute(CmsApplication application, CmsElement parent, Element e) {
        super(application, parent, e);
    }

    @Override
    protected String renderInput(String id, String buttonAction) {
        StringBuffer swap = new StringBuffer();

        swap.append("<input id=\"cms_" + id + "\" name=\"" + id + "\" ");
        swap.append("type=\"text\" ");
        swap.append("value=\"" + getValue() + "\" />");

        return (swap.toString());
    }

    public boolean checkValue(String val) {
        try {
            // Float.parseFloat throws for null, so a null input is reported as invalid.
            Float.parseFloat(val);
        } catch (Exception ex) {
            return (false);
        }
        return (true);
    }

    public void clear() {
        value = null;
    }

    public void copyFrom(CmsAttribute other) {
        this.value = ((FloatAttribute) other).value;
    }

    public String getDatabaseValue() {
        if (value == null) {
            // The unquoted SQL keyword null is returned so the column is cleared rather than set
            // to a string.
            return ("null");
        }
        return (getValue());
    }

    public float getFloatValue() {
        if (value == null) {
            return (0f);
        }
        return (value);
    }

    public int getType() {
        return (FLOAT);
    }

    public String getValue() {
        // Uses Float.toString, so 1234.5f becomes "1234.5", independent of locale.
        // getFormattedValue applies the locale separately.
        return (value == null ? "" : value.toString());
    }

    public boolean hasValue() {
        return (value != null);
    }

    public void setValue(float f) {
        value = f;
    }

    public void setValue(DataRecord dataRecord, boolean makeEdit) {
        value = dataRecord.getFloat(parent.getElementcode() + code);
    }

    public void setValue(String val) {
        if ("".equals(val) || val == null) {
            value = null;
        } else {
            try {
                // Float.parseFloat ignores surrounding whitespace and accepts exponent forms such
                // as "1e3".
                value = Float.parseFloat(val);
            } catch (Exception ex) {
                value = null;
                this.getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }
}
