/*
 * Stores an optional date and converts it between display text, form input and SQL using the
 * application's time zone. Display and validation use a configurable format that defaults to
 * Util.DATETIME_READ. Parsing text first tries the configured format, or the short format for
 * two-digit years, and then a fixed list of formats. Dates are copied on the way in so callers
 * cannot change the stored value.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.util.Date;
import java.util.logging.Level;

import org.jdom.Element;

public class DateAttribute extends CmsAttribute {

    private Date value;
    private String format;

    public DateAttribute(CmsApplication application, CmsElement parent, Element e) {
        super(application, parent, e);
        format = e.getAttributeValue("format");
        if (format == null) {
            //default format
            format = Util.DATETIME_READ;
        }
    }

    private String getOptionsOfDatepicker(String lang) {
        if ("de".equals(lang)) {
            return ("{dateFormat: 'dd.mm.yy' ,monthNames: ['J\u00e4nner','Februar','M\u00e4rz','April','Mai','Juni',"
                    + "'Juli','August','September','Oktober','November','Dezember']"
                    + ",dayNamesMin: ['So', 'Mo', 'Di', 'Mi', 'Do', 'Fr', 'Sa']}");
        }
        return ("");
    }

    @Override
    protected String renderInput(String id, String buttonAction) {
        String fieldId = "cms_" + id;
        StringBuffer swap = new StringBuffer();

        swap.append("<input class=\"date\" id=\"" + fieldId + "\" name=\"" + id + "\" ");
        swap.append("type=\"text\" ");
        swap.append("value=\"" + getValue() + "\" />");

        return (swap.toString());
    }

    public boolean checkValue(String val) {
        try {
            // Validation accepts only the configured format, although setValue also tries the
            // fallback formats, so a value checkValue rejects can still be stored.
            Util.parseDate(val, format, this.getApplication().getTimeZone());
        } catch (Exception ex) {
            return (false);
        }
        return (true);
    }

    public void clear() {
        value = null;
    }

    public void copyFrom(CmsAttribute other) {
        // Copies the Date object so the two attributes never share a mutable instance. An unset
        // source clears this value.
        this.value = (other.hasValue() ? new Date(((DateAttribute) other).getDate().getTime()) : null);
    }

    public String getDatabaseValue() {
        return (Util.toSqlString(value, this.getApplication().getTimeZone()));
    }

    public Date getDate() {
        return (value);
    }

    public int getType() {
        return (DATE);
    }

    public String getValue() {
        return (value == null ? "" : Util.formatDate(value, format, this.getApplication().getTimeZone()));
    }

    public boolean hasValue() {
        return (isSet());
    }

    public boolean isSet() {
        return ((value != null));
    }

    public void setDate(Date newValue) {
        if (newValue == null) {
            this.value = null;
        } else {
            this.value = new Date(newValue.getTime());
        }
    }

    public void setValue(DataRecord dataRecord, boolean makeEdit) {
        // The column name is the element code joined directly to the attribute code.
        value = dataRecord.getDate(parent.getElementcode() + code, this.getApplication().getTimeZone());
    }

    public void setValue(String val) {
        if (val == null || "".equals(val)) {
            this.value = null;
        } else {
            //Try to use the format from configuration first
            //If nothing matches try different formats
            boolean parsed = false;

            //dates with a two-digit year use the short date format
            String tmpFormat = format;

            String[] strDate = val.split("\\.");
            // For example, "5.3.21" splits into "5", "3" and "21". The last part has fewer than
            // three characters, so Util.DATE_READ_SHORT is used instead of the configured format.
            if (strDate.length == 3 && strDate[2].length() < 3) {
                tmpFormat = Util.DATE_READ_SHORT;
            }

            try {
                this.value = Util.parseDate(val, tmpFormat, this.getApplication().getTimeZone());
                parsed = true;
            } catch (Exception e) {
                this.value = null;
                parsed = false;
            }

            if (!parsed) {
                //try the known formats in turn
                String formatArray[] = {Util.DATE_READ_SHORT, Util.DATE_READ, Util.DATE_ISO, Util.DATE_FILE,
                    Util.DATETIME_READ, Util.DATETIME_ISO, Util.DATETIME_FILE};
                // The formats are tried in this order and the first to parse wins, so the order
                // decides how ambiguous input is read.
                for (String choosenFormat : formatArray) {
                    //if parsing raises an exception the next format is tried
                    try {
                        this.value = Util.parseDate(val, choosenFormat, this.getApplication().getTimeZone());
                        parsed = true;
                        break;
                    } catch (Exception e) {
                        this.value = null;
                    }
                }
                
                // When every format fails, the value stays null and only a warning is logged, with
                // no exception.
                if (!parsed) {
                    //parse was not possible
                    this.getApplication().getLogger().log(Level.WARNING,  "Invalid date '" + val + "', impossible to parse");
                }
            }
        }
    }
}
