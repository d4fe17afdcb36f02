package at.grid.cms.swing;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * a very basic container for elements. this should only be a container holding
 * just some element specific data.
 * 
 * 
 */
public class CmsBasicElement {

    /**
     * some additional attributes within this structure.
     */
    private HashMap<String, String> attributes = new HashMap<String, String>();
    /**
     * the id in the element table this element represents or the id in another
     * table if displaying a state.
     */
    private long id;
    /**
     * the title of the element of state.
     */
    private String title;

    public CmsBasicElement(long id, String title) {
	this.id = id;
	this.title = title;
    }

    public CmsBasicElement(CmsElement element) {
	this.id = element.getId();
	this.title = element.getTitle();
    }

    public CmsBasicElement(CmsElementSummary element) {
	this.id = element.getId();
	this.title = element.getTitle();
    }

    public CmsBasicElement(DataRecord dataRecord) {
	this.id = dataRecord.getLong("meta_id");
	this.title = dataRecord.getString("meta_title");
    }

    public CmsBasicElement(ResultSet dataRecord) throws SQLException {
	if (dataRecord.isBeforeFirst()) {
	    dataRecord.next();
	}
	if (dataRecord.isAfterLast()) {
	    throw new SQLException("no data in result set");
	} else {
	    try {
		this.id = dataRecord.getLong("meta_id");
		this.title = dataRecord.getString("meta_title");
	    } catch (Exception e) {
		Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
			e.getMessage(), e);
		throw new SQLException(e.getMessage(), e);
	    }
	}
    }

    public String getAttribute(String attribute) {
	return this.attributes.get(attribute);
    }

    public long getId() {
	return id;
    }

    public String getTitle() {
	return title;
    }

    public CmsBasicElement setAttribute(String attributeName, String attributeValue) {
	this.attributes.put(attributeName, attributeValue);
	return this;
    }

    public void setTitle(String title) {
	this.title = title;
    }

    @Override
    public String toString() {
	return this.title;
    }
}
