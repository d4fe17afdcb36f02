/*
 * Groups, as public fields, two elements, a relation attribute, an attribute group name, a js
 * value defaulting to "gridelement" and an error text; hasError reports whether error is set.
 */
package at.grid.cms.servlet;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;

public class RelationElementWrapper {
	
	public CmsElement e = null;

	public CmsElement emain = null;

	public RelationAttribute att = null;
	
	public String error = null;
	
	public String js = "gridelement";
	
	public String attgroup = null;
	
	public boolean hasError() {
		return error != null;
	}
	
}
