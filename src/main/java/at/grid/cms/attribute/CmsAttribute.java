/*
 * Base class for typed attributes of a CMS element. Each attribute is configured from a JDOM
 * element and renders itself as an HTML table row for view or edit. Subclasses supply the type
 * code, the value storage, parsing and the SQL literal. The constructor sets the default attribute
 * group before reading the configuration, so a "group" setting overrides "main". Display flags
 * from the "show" setting decide whether toHTMLview and toHTMLedit produce any output.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public abstract class CmsAttribute {

    /**
     * Type codes returned by getType. They are compared by value in isOfType, so each code must
     * stay unique.
     */
    public static final int BOOLEAN = 1;
    public static final int BUTTON = 18;
    public static final int COUNTER = 22;
    public static final int DATE = 2;
    public static final int FLOAT = 3;
    public static final int GEOLINE = 4;
    public static final int GEOPOINT = 5;
    public static final int GEOPOINTTEXT = 19;
    public static final int GEOPOLY = 6;
    public static final int IMAGE = 16;
    public static final int INTEGER = 7;
    public static final int KEY = 8;
    public static final int LONG = 9;
    public static final int MULTIKEY = 10;
    public static final int RELATION = 14;
    public static final int SECTION = 17;
    public static final int TEXT = 12;
    public static final int TEXTAREA = 13;
    public static final int UPLOAD = 15;
    /**
     * Attribute code
     */
    protected String code;
    protected boolean multilingual;
    protected String field;
    protected boolean virtual, readonly, hidden, showEdit, showView, required;
    protected String attributegroup;
    protected boolean metadata = false;
    protected String label = null;
    protected String link = null;
    protected String dbreference = null;
    protected CmsElement parent;
    protected CmsApplication application;
    /**
     * Holds configuration entries whose names begin with an underscore, keyed by the name without
     * the underscore.
     */
    protected HashMap<String, String> customProperties;
    

    public CmsAttribute() {
        // Every attribute needs an application, a parent and a configuration element, so
        // construction without them is refused.
        throw (new UnsupportedOperationException("Empty constructor not supported"));
    }

    public CmsAttribute(CmsApplication application, CmsElement parent, Element e) {
        this.parent = parent;
        this.application = application;
        customProperties = new HashMap<String, String>();
        setAttributegroup("main");
        initialiseAttribute(e);
    }

    private String toHTML(String s) {
        StringBuffer swap = new StringBuffer();
        // The label cell gets a separate CSS class when the attribute is required, so required
        // fields can be styled differently.
        swap.append("<tr><td class=\"" + (isRequired() ? "grid_ele_label" + "_required" : "grid_ele_label") + "\" valign=\"top\">");
        swap.append(getLabel());
        swap.append("</td><td class=\"grid_ele_value\" valign=\"top\">");
        swap.append(s);
        swap.append("</td></tr>");
        return (swap.toString());
    }

    /**
     * Read-only and view rendering go through this method. Subclasses such as the button override
     * it to render markup instead of the plain formatted value.
     */
    protected String formatValue(String buttonAction) {
        return getFormattedValue();
    }

    /**
     * Render the value of the attribute into a form field to be used in
     * HTML-Templates
     *
     * @param id the code used for the field's id and name
     */
    protected abstract String renderInput(String id, String buttonAction);

    protected boolean readFlag(Element e, String key) {
        try {
            if (e.getAttribute(key) != null) {
                // A missing attribute or a value JDOM cannot convert to a boolean both give false.
                if (e.getAttribute(key).getBooleanValue()) {
                    return (true);
                }
            }
        } catch (DataConversionException ex) {
        }
        return (false);
    }

    public abstract boolean checkValue(String val);

    public abstract void clear();

    public abstract void copyFrom(CmsAttribute other);

    public boolean equals(CmsAttribute other) {
        // Two attributes are equal when their XML forms match, which compares only the code and
        // the text value, not the type or parent.
        return (this.toXML().equals(other.toXML()));
    }

    public CmsAttribute forceMultilingual() {
        this.multilingual = true;
        return (this);
    }

    public CmsApplication getApplication() {
        return application;
    }

    public String getAttributegroup() {
        return attributegroup;
    }

    public String getCode() {
        return code;
    }

    public String getCustomProperty(String customKey) {
        return customProperties.get(customKey);
    }

    public abstract String getDatabaseValue();

    public String getDbreference() {
        return dbreference;
    }

    public String getField() {
        return field;
    }

    /**
     * Value formatted for display; numbers use the current user's locale
     */
    public String getFormattedValue() {
        try {
            if (isNumber()) {
            	// Empty or null number values format as an empty string instead of failing to
            	// parse.
            	if("".equals(getValue()) || getValue() == null)
                {
                    return "";
                }
            	else if (isOfType(CmsAttribute.FLOAT)) {
                    // Uses the current user's locale. For example, a FLOAT value "1234.5" under a
                    // German locale becomes "1.234,5". Any parse or lookup failure falls back to
                    // the raw value in the catch below.
                    return (NumberFormat.getNumberInstance(parent.getCurrentUser().getCurrentLocale()).format(Double.parseDouble(getValue())));
                } else {
                    // LONG, COUNTER and INTEGER values go through Long.parseLong. A value too
                    // large for a long throws and falls back to the raw text.
                    return (NumberFormat.getIntegerInstance(parent.getCurrentUser().getCurrentLocale()).format(Long.parseLong(getValue())));
                }
                
            } else {
                return (getValue());
            }
        } catch (Exception ex) {
            return (getValue());
        }
    }

    public String getIdentifier() {
        // Without a parent, the identifier is just the code. Otherwise it is qualified, for
        // example "user.name".
        return ((parent == null) ? code : (parent.getElementcode() + "." + code));
    }

    public String getLabel() {
        // An explicit label wins. Otherwise the label comes from a resource key: metadata
        // attributes use the core metadata key, the "user" and "group" elements use core keys, and
        // every other element uses app keys.
        if (label != null) {
            return (label);
        } else if (metadata) {
            return (getApplication().getResourceText("core.attribute.meta." + getCode(), parent.getCurrentUser().getCurrentLocale()));
        } else if (getParent().getElementcode().equals("user") || getParent().getElementcode().equals("group")) {
            return (getApplication().getResourceText("core.attribute." + parent.getElementcode() + "." + getCode(),
                    parent.getCurrentUser().getCurrentLocale()));
        } else {
            return (getApplication().getResourceText("app.attribute." + parent.getElementcode() + "." + getCode(),
                    parent.getCurrentUser().getCurrentLocale()));
        }
    }

    public String getLink() {
        return (link);
    }

    public CmsElement getParent() {
        return (parent);
    }

    public abstract int getType();

    public String getTypeAsString() {
        return (getClass().getSimpleName().replace("Attribute.java", ""));
    }

    public abstract String getValue();

    public boolean hasDbreference() {
        return (dbreference != null);
    }

    public boolean hasLink() {
        return (link != null);
    }

    public abstract boolean hasValue();

    public void initialiseAttribute(Element e) {
        code = e.getAttributeValue("code");
        field = e.getAttributeValue("field");
        dbreference = e.getAttributeValue("dbreference");
        multilingual = readFlag(e, "multilingual");
        virtual = readFlag(e, "virtual");
        hidden = readFlag(e, "hidden");
        required = readFlag(e, "required");

        readonly = readFlag(e, "readonly");
        String value = e.getAttributeValue("show");

        // "show" is compared case-insensitively. A missing or unknown value shows the attribute in
        // both modes.
        if ("edit".equalsIgnoreCase(value)) {
            showEdit = true;
            showView = false;
        } else if ("view".equalsIgnoreCase(value)) {
            showEdit = false;
            showView = true;
        } else if ("none".equalsIgnoreCase(value)) {
            showEdit = false;
            showView = false;
            // "none" also forces hidden, overriding any "hidden" flag read above.
            hidden = true;
        } else {
            showEdit = true;
            showView = true;
        }
        if (e.getAttributeValue("group") != null) {
            setAttributegroup(e.getAttributeValue("group"));
        }

        // custom attributes start with underline
        for (Attribute a : (List<Attribute>) e.getAttributes()) {
            if (a.getName().startsWith("_")) {
                // For example, the configuration attribute _width="80" is stored as custom
                // property "width" with value "80".
                customProperties.put(a.getName().substring(1), a.getValue());
            }
        }
    }

    public boolean isGeoAttribute() {
        return (false);
    }

    public boolean isGeometry() {
        return (isOfType(GEOLINE) || isOfType(GEOPOINT) || isOfType(GEOPOLY) || isOfType(GEOPOINTTEXT));
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isMultilingual() {
        return (multilingual);
    }

    public boolean isNumber() {
        return (isOfType(FLOAT) || isOfType(LONG) || isOfType(COUNTER) || isOfType(INTEGER));
    }

    public boolean isOfType(int type) {
        return (getType() == type);
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isShowEdit() {
        return showEdit;
    }

    public boolean isShowView() {
        return showView;
    }

    /**
     * DATE, TEXT, TEXTAREA and BOOLEAN return true. The BOOLEAN literal from BooleanAttribute
     * already includes its own quotes.
     */
    public boolean isSqlQuoted() {
        if (isOfType(DATE)) {
            return (true);
        }
        if (isOfType(TEXT)) {
            return (true);
        }
        if (isOfType(TEXTAREA)) {
            return (true);
        }
        if (isOfType(BOOLEAN)) {
            return (true);
        }
        return (false);
    }

    public boolean isStandardAttribute() {
        if (isOfType(BOOLEAN)) {
            return (true);
        }
        if (isOfType(DATE)) {
            return (true);
        }
        if (isOfType(FLOAT)) {
            return (true);
        }
        if (isOfType(INTEGER)) {
            return (true);
        }
        if (isOfType(KEY)) {
            return (true);
        }
        if (isOfType(LONG)) {
            return (true);
        }
        if (isOfType(TEXT)) {
            return (true);
        }
        if (isOfType(TEXTAREA)) {
            return (true);
        }
        if (isOfType(COUNTER)) {
            return (true);
        }
        if (isOfType(RELATION)) {
            // A relation counts as standard only when it is single or of size one. The cast relies
            // on every RELATION-typed attribute being a RelationAttribute.
            if (((RelationAttribute) this).isSingle() || ((RelationAttribute) this).isSizeOne()) {
                return (true);
            }
        }
        return (false);
    }

    public boolean isVirtual() {
        return (virtual);
    }

    public void readFromDatabase(long t) {
    	// Loading is delegated to the datastorage, which receives this attribute and the value t.
    	application.getDatastorage().loadAttribute(this, t);
    }

    public CmsAttribute setAttributegroup(String attributegroup) {
        this.attributegroup = attributegroup;
        return (this);
    }

    public CmsAttribute setHidden(boolean value) {
        this.hidden = value;
        return (this);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMetdata() {
        metadata = true;
    }

    public void setParent(CmsElement element) {
        this.parent = element;
    }

    public CmsAttribute setReadonly(boolean value) {
        this.readonly = value;
        return (this);
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setShowEdit(boolean showEdit) {
        this.showEdit = showEdit;
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
    }

    public abstract void setValue(DataRecord dataRecord, boolean makeEdit);

    public abstract void setValue(String val);

    public void setValue(Element e) {
        // A null element clears the value. Otherwise the element text goes through the subclass's
        // string parser.
        if (e == null) {
            clear();
        } else {
            setValue(e.getText());
        }
    }

    public CmsAttribute setVirtual(boolean value) {
        this.virtual = value;
        return (this);
    }

    public String toHTMLedit(String id, String buttonAction) {
        // Hidden attributes, and those not shown in edit mode, render nothing.
        if (isHidden() || !isShowEdit()) {
            return ("");
        }
        // A read-only attribute shows its display value. Otherwise an input is rendered, named
        // after the attribute code.
        return (toHTML((isReadonly() ? formatValue(buttonAction) : renderInput(getCode(), buttonAction))));
    }

    public String toHTMLview(String id, String buttonAction) {
        if (isHidden() || !isShowView()) {
            return ("");
        }
        return (toHTML(formatValue(buttonAction)));
    }

    public Element toJDOMElement() {
        // The element name is the attribute code and its text is getValue, so the code must be a
        // legal XML name.
        return (new Element(code).setText(getValue()));
    }

    public String toString() {
        return (getIdentifier() + " = " + getValue());
    }

    public String toXML() {
        return (new XMLOutputter(Format.getRawFormat()).outputString(toJDOMElement()));
    }
}
