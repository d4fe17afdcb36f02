/*
 * Counter values are shown but never edited: the edit input renders as the formatted value. A
 * counter counts as having a value only when it is positive.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;

import org.jdom.Element;

public class CounterAttribute extends LongAttribute {

    public CounterAttribute(CmsApplication application, CmsElement parent, Element e) {
        super(application, parent, e);
    }

    @Override
    protected String renderInput(String id, String buttonAction) {
        return (formatValue(buttonAction));
    }

    @Override
    public int getType() {
        return (COUNTER);
    }

    @Override
    public boolean hasValue() {
        // Zero and negative counters count as having no value.
        return (super.hasValue() && getLong() > 0);
    }
}
