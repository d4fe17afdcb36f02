/*
 * Servlet base that keeps one shared database connection pool in the servlet context, stored under
 * an attribute name each subclass supplies together with the driver, URI and user. init creates
 * the pool if the attribute is absent. getConnection and freeConnection look the pool up again on
 * every call, so init must run before either of them, and each borrowed connection should go back
 * through freeConnection.
 */
package at.grid.gridmap.servlet;

import at.grid.util.db.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;

public abstract class BaseServlet extends HttpServlet {
	public abstract String getDbUri();	
	public abstract String getDbUser();	
	public abstract String getDbDriver();
	protected abstract String getPoolAttributeName();
	
	/**
	 * If init has not stored a pool under the attribute name, the lookup yields null and this call
	 * throws a NullPointerException.
	 */
	public Connection getConnection() {
		ConnectionPool pool = (ConnectionPool) this.getServletContext().getAttribute(this.getPoolAttributeName());
		return pool.getConnection();
	}

	public void freeConnection(Connection connection) {
		ConnectionPool pool = (ConnectionPool) this.getServletContext().getAttribute(this.getPoolAttributeName());
		pool.free(connection);
	}	
	
	/**
	 * The pool is created only if the attribute is absent, so the first servlet to initialise sets
	 * it up. On SQLException nothing is stored and initialisation fails.
	 */
	public synchronized void init() {
		try {
			Object o = this.getServletContext().getAttribute(this.getPoolAttributeName());
			if (o == null) this.getServletContext().setAttribute(this.getPoolAttributeName(), new ConnectionPool(
					this.getDbDriver(), this.getDbUri(), this.getDbUser(), null,	1, 20, true)
			);
		} catch (SQLException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);			
			// The SQLException is rethrown unchecked because init declares no checked exceptions,
			// and the servlet still fails to start.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}	
}
