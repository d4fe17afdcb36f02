/*
 * Concrete map servlet that adds nothing to the behaviour it inherits.
 */
package at.grid.gridmap.servlet.demo;

import at.grid.gridmap.servlet.MapServlet;

public class InnsbruckMapServlet extends MapServlet {

	public InnsbruckMapServlet() {
        super();
    }
}
