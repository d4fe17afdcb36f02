package at.grid.themisandroid.view.fragments.themis;

import at.grid.cms.element.CmsElement;

/**
 * One input field of CmsEInputScreen: its value and how it is written back into the element.
 *
 * @param <V> the type of the entered value
 */
public abstract class StorableAttribute<V> {

    private final String code;
    /**
     * the CmsAttribute type of the field
     */
    protected final int type;

    public StorableAttribute(String code, int type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public abstract V getValue();

    /**
     * Writes the value into the element; true when the element changed.
     */
    public abstract boolean setAttribute(CmsElement element);

    /**
     * False keeps the element from being written, e.g. for an empty required field.
     */
    public boolean validate() {
        return true;
    }
}
