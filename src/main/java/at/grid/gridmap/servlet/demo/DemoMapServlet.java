/*
 * Concrete map servlet that adds nothing to the behaviour it inherits.
 */
package at.grid.gridmap.servlet.demo;

import at.grid.gridmap.servlet.MapServlet;

public class DemoMapServlet extends MapServlet {

	public DemoMapServlet() {
        super();
    }
}
