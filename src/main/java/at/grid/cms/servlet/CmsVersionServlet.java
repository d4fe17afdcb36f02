/*
 * An abstract servlet base with no members of its own beyond CmsServlet, whose getApplication
 * subclasses still supply.
 */
package at.grid.cms.servlet;

public abstract class CmsVersionServlet extends CmsServlet {
	
}
