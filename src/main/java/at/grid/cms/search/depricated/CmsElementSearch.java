/*
 * Builds SQL condition fragments for searching elements of one element type. A template element
 * created from the element code supplies the attribute definitions, the table name that qualifies
 * each column, and the attribute type that decides the shape of each condition. Callers add
 * conditions one at a time through the addAttributeSearch overloads or addAttributeIsNullSearch.
 * Each fragment is appended as a separate string to the inherited attributeSearch list, and
 * addAttributeSearch also records the attribute code as a search column. Sorting starts on
 * "title", ascending.
 */
package at.grid.cms.search.depricated;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.SearchResult;

public class CmsElementSearch extends CmsSearchCore {

	/**
	 * Template element without an id; only its attribute definitions, element code and table name
	 * are read here.
	 */
	CmsElement element;
	
	public CmsElementSearch(CmsApplication application, String elementcode, CmsUser user) {
		super(application, user);
		element = application.createElementWithoutId(elementcode, user);
		// setSortfield with one argument also resets the direction to ASCENDING.
		setSortfield("title");
	}

	@Override
	protected SearchResult fetchResult() {
		return null;
	}
	
	/**
	 * Adds "table.code IS NULL " or "table.code IS NOT NULL ". It uses the attribute code as the
	 * column, not attribute.getField(), and registers no search column. For example, isNull=false
	 * on table t with code x gives "t.x IS NOT NULL ". An unknown code throws
	 * IllegalArgumentException.
	 */
	public void addAttributeIsNullSearch(String attributeCode, boolean isNull){
		
        CmsAttribute attribute = element.getAttribute(attributeCode);
        
        if (attribute == null) {
            throw new IllegalArgumentException("Unknown attribute '" + attributeCode + "' for elementtype " + element.getElementcode());
        }
		
        attributeSearch.add(element.getTablename() + "." + attributeCode + " IS " + (isNull ? "" : "NOT ") + "NULL ");
        
	}
	
	
	/**
	 * Defaults are operator "=", no freetext and nulls excluded; for text attributes "=" turns
	 * into a case-insensitive substring LIKE.
	 */
	public void addAttributeSearch(String attributeCode, String value) {
		addAttributeSearch(attributeCode, value, "=", false);
	}
	
	public void addAttributeSearch(String attributeCode, String value, String operator) {
		addAttributeSearch(attributeCode, value, operator, false);
	}
	
	public void addAttributeSearch(String attributeCode, String value, String operator, boolean freetext) {
		 addAttributeSearch(attributeCode, value, operator, freetext, false);
	}
	
	/**
	 * A null or empty value returns at once, adding neither a condition nor a search column. An
	 * unknown code throws IllegalArgumentException. includeNulls wraps the condition as "(cond OR
	 * field IS NULL)" in the text, key, boolean-true and default branches only.
	 */
	public void addAttributeSearch(String attributeCode, String value, String operator, boolean freetext, boolean includeNulls) {
        if ( (value == null) || ("".equals(value)) ) return;
        
        CmsAttribute attribute = element.getAttribute(attributeCode);
        
        if (attribute == null) {
            throw new IllegalArgumentException("Unknown attribute '" + attributeCode + "' for elementtype " + element.getElementcode());
        }
        
        String query = null;
        
        // In the text branch, freetext uses the operator and value verbatim, with quotes doubled.
        // Otherwise the match is a lowered substring: value "O'Neil" with "=" gives
        // LOWER(tbl.field) LIKE '%o''neil%'.
        if (attribute.isOfType(CmsAttribute.TEXT) || attribute.isOfType(CmsAttribute.TEXTAREA)) {
        	
        	if (freetext) query = element.getTablename() + "." + attribute.getField() + " " + operator + " '" + value.replace("'", "''")+"'";
        	else if ("=".equals(operator)){
        		query = "LOWER(" + element.getTablename() + "." + attribute.getField() + ") LIKE '%" + value.toLowerCase().replace("'", "''")+"%'";
        	}else{
        		// A non-"=" operator, such as NOT LIKE, keeps the %...% wrapping and the lowering.
        		query = "LOWER(" + element.getTablename() + "." + attribute.getField() + ") " + operator + " '%" + value.toLowerCase().replace("'", "''")+"%'";
        	}
        	
        	if (includeNulls) query = "(" + query + " OR " + element.getTablename() + "." + attribute.getField()+" IS NULL)";
        	
        } else if (attribute.isOfType(CmsAttribute.KEY)) {
        	// Key values are inserted unquoted, so they must already be a SQL literal, such as a
        	// numeric id.
        	query = element.getTablename() + "." + attribute.getField() + " " + operator + " " + value;
        	if (includeNulls) query = "(" + query + " OR " + element.getTablename() + "." + attribute.getField()+" IS NULL)";
        }else if (attribute.isOfType(CmsAttribute.MULTIKEY)) {
        	
        	String tn = ((MultikeyAttribute)attribute).getTableName();
        	
        	// Matches elements whose idelement appears in the link table tkey<tn>rel with id<tn>
        	// compared to the value. freetext and includeNulls have no effect here.
        	query = "tdtaelement.idelement IN (SELECT idelement FROM tkey" + tn
        	+ "rel WHERE id" + tn + " " + operator + " " + value + " " + ")";
        	
        }else if (attribute.isOfType(CmsAttribute.RELATION) && !((RelationAttribute) attribute).isSingle()) {
        	String tableName = ((RelationAttribute) attribute).getTableName();
            // Only multi-valued relations reach this branch; single relations fall through to the
            // default branch. FROM_TO selects elementfrom where elementto matches the value, and
            // the other direction selects elementto where elementfrom matches. The relationcode
            // filter limits the rows to this relation.
            if (((RelationAttribute) attribute).getDirection() == RelationAttribute.FROM_TO) {
            	query = "tdtaelement.idelement IN (SELECT elementfrom FROM " + tableName + " WHERE elementto " + operator + " " + value + " AND relationcode='" + ((RelationAttribute) attribute).getRelationcode() + "')";
            }
            else {
            	query = "tdtaelement.idelement IN (SELECT elementto FROM " + tableName + " WHERE elementfrom " + operator + " " + value + " AND relationcode='" + ((RelationAttribute) attribute).getRelationcode() + "')";
            }
        }else if (attribute.isOfType(CmsAttribute.BOOLEAN)) {
        	
        	// Only t, true, yes or ok, in any case, count as true; anything else, such as "1" or
        	// "false", builds the negated condition.
        	if ("t".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "ok".equalsIgnoreCase(value)) {
        		query = element.getTablename() + "." + attribute.getField();
        		if (includeNulls) query = "(" + query + " OR " + element.getTablename() + "." + attribute.getField()+" IS NULL)";
        	}else {
        		query = "(not " + element.getTablename() + "." + attribute.getField();
        		// In the false case nulls are included unless freetext is true and includeNulls is
        		// false. For example, freetext=false gives "(not tbl.f or tbl.f IS NULL)".
        		if (!freetext || includeNulls) query += " or " + element.getTablename() + "." + attribute.getField() + " IS NULL";
        		query += ")";
        	}
        }
        else {
            // Quoted attribute types get the value wrapped in single quotes, with embedded quotes
            // doubled; other types use the value as given.
            if (attribute.isSqlQuoted()) {
                value = "'" + value.replace("'", "''") + "'";
            }
            query = element.getTablename() + "." + attribute.getField() + " " + operator + " " + value;
            if (includeNulls) query = "(" + query + " OR " + element.getTablename() + "." + attribute.getField()+" IS NULL)";
        }
        
        attributeSearch.add(query);
        
        // Records the code so that getAttributeCodes reports it alongside the table columns.
        addSearchColumn(attributeCode);
    }


	public CmsElement getElement() {
		return element;
	}
	
	
	/**
	 * The empty body ignores element-type strings, so elementtypes keeps its previous value; the
	 * inherited Set overload still assigns it.
	 */
	@Override
	public void setElementtypes(String elementtypes) {
	}
}
