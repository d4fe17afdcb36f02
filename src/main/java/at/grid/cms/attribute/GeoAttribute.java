/*
 * Base class for geometry attributes, which are marked virtual and hold no value here. Checking
 * always succeeds, clearing and setting do nothing, and the database value is null. isGeoAttribute
 * returns true to identify them.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.Element;

public abstract class GeoAttribute extends CmsAttribute {

    public GeoAttribute(CmsApplication application,CmsElement parent, Element e) {
        super(application, parent, e);
        setVirtual(true);
        
    }

    @Override
    public boolean checkValue(String val) {
        return true;
    }

    @Override
    public void clear() {
    }

    @Override
    public String getDatabaseValue() {
        return (null);
    }

    @Override
    public boolean isGeoAttribute() {
        return (true);
    }

    @Override
    public void setValue(DataRecord dataRecord, boolean makeEdit) {
    }

    @Override
    public void setValue(String val) {
    }
}
