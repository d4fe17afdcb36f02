/*
 * An abstract servlet base that adds nothing to CmsServlet, so subclasses must still implement
 * getApplication.
 */
package at.grid.cms.servlet;

public abstract class CmsAdminServlet extends CmsServlet {

}
