/*
 * Renders an attribute as a push button that holds no data, so it is marked virtual and its value
 * methods do nothing. The button calls a client-side handler named by the buttonAction argument,
 * passing the parent element id, the attribute code and a mode.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.Element;

public class ButtonAttribute extends CmsAttribute {

    String buttonText = null;

    public ButtonAttribute(CmsApplication application, CmsElement parent, Element e) {
        super(application, parent, e);
        
        //a button holds no value of its own
        setVirtual(true);
    }

    @Override
    protected String formatValue(String buttonAction) {
        StringBuffer swap = new StringBuffer();
        swap.append("<button type=\"button\" onclick=\"");
        // This produces markup such as action.buttonAction(42,'send', 'view'). The only difference
        // from the edit rendering is the mode string.
        swap.append(buttonAction + ".buttonAction(" + parent.getId() + ",'" + getCode() + "', 'view')\">");
        swap.append(getButtonText());
        swap.append("</button>");
        return (swap.toString());
    }

    @Override
    protected String renderInput(String id, String buttonAction) {
        StringBuffer swap = new StringBuffer();
        swap.append("<button type=\"button\" onclick=\"");
        swap.append(buttonAction + ".buttonAction(" + parent.getId() + ",'" + getCode() + "', 'edit')\">");
        swap.append(getButtonText());
        swap.append("</button>");
        return (swap.toString());
    }

    public boolean checkValue(String val) {
        return true;
    }

    public void clear() {
    }

    public void copyFrom(CmsAttribute other) {
    }

    public String getButtonText() {
        // An explicitly set, non-empty text takes priority over the resource lookup.
        if (buttonText != null && !"".equals(buttonText)) {
            return (buttonText);
        }

        // Metadata attributes use a core resource key. Other attributes use an app key built from
        // the element code, so element "order" with code "send" looks up
        // "app.attribute.order.send.button" in the current user's locale.
        if (metadata) {
            return (getApplication().getResourceText("core.attribute.meta." + getCode() + ".button",
                    parent.getCurrentUser().getCurrentLocale()));
        } else {
            return (getApplication().getResourceText("app.attribute." + parent.getElementcode() + "." + getCode() + ".button",
                    parent.getCurrentUser().getCurrentLocale()));
        }
    }

    public String getDatabaseValue() {
        return ("");
    }

    public int getType() {
        return (BUTTON);
    }

    public String getValue() {
        return ("");
    }

    public boolean hasValue() {
        return (true);
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setValue(DataRecord dataRecord, boolean makeEdit) {
    }

    public void setValue(String val) {
    }
}
