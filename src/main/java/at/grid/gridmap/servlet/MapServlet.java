/*
 * Abstract servlet base that only supplies a fixed servlet info string.
 */
package at.grid.gridmap.servlet;

import javax.servlet.http.HttpServlet;

public abstract class MapServlet extends HttpServlet {
	public String getServletInfo() {
		return "Short description";
	}
}
