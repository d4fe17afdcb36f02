/*
 * Defines an abstract attribute for geo data that keeps no value of its own. The constructor marks
 * it virtual so it is left out of the database, value checks always pass, and the setters and
 * clear do nothing. isGeoAttribute returning true is the only positive behaviour it adds.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.Element;

public abstract class GeotextAttribute extends CmsAttribute {

    private static final int SIZE = 3 * 250;
    
    public GeotextAttribute(CmsApplication application, CmsElement parent, Element element) {
        super(application, parent, element);
        setVirtual(true);  // this attribute is not stored in the database
    }

    @Override
    public boolean checkValue(String value) {
        return true;
    }

    @Override
    public void clear() {
    }

    @Override
    public String getDatabaseValue() {
        // Returns Java null rather than the text "null" that other attributes return when they are
        // empty.
        return null;
    }

    @Override
    public boolean isGeoAttribute() {
        return true;
    }

    @Override
    public void setValue(DataRecord dr, boolean trusted) {
    }

    @Override
    public void setValue(String value) {
    }
      
}
