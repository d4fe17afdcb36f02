package at.grid.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A pool of JDBC connections to one database. It opens the initial connections at once, opens more
 * up to the maximum when all are busy, and then either waits for one to be freed or fails.
 */
public class ConnectionPool {

	private static final Logger logger = Logger.getLogger(ConnectionPool.class.getName());

	private final String url;
	private final String user;
	private final String password;
	private final int maxConnections;
	private final boolean waitIfBusy;
	private final ArrayList<Connection> available = new ArrayList<Connection>();
	private final ArrayList<Connection> busy = new ArrayList<Connection>();

	public ConnectionPool(String driver, String url, String user, String password, int initialConnections,
			int maxConnections, boolean waitIfBusy) throws SQLException {
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new SQLException("JDBC driver not found: " + driver, e);
		}
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxConnections = Math.max(1, maxConnections);
		this.waitIfBusy = waitIfBusy;
		try {
			for (int i = 0; i < Math.min(initialConnections, this.maxConnections); i++) {
				available.add(openConnection());
			}
		} catch (SQLException e) {
			closeAllConnections();
			throw e;
		}
	}

	private Connection openConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * A free connection; a new one while fewer than the maximum are open, else it waits for one to
	 * be freed (or fails when the pool was made not to wait).
	 */
	public synchronized Connection getConnection() {
		while (true) {
			while (!available.isEmpty()) {
				Connection con = available.remove(available.size() - 1);
				try {
					if (!con.isClosed()) {
						busy.add(con);
						return con;
					}
				} catch (SQLException e) {
					logger.log(Level.FINE, "dropping a broken connection", e);
				}
			}
			if (busy.size() < maxConnections) {
				try {
					Connection con = openConnection();
					busy.add(con);
					return con;
				} catch (SQLException e) {
					throw new IllegalStateException("Can't connect to " + url + ": " + e.getMessage(), e);
				}
			}
			if (!waitIfBusy) {
				throw new IllegalStateException("Connection limit of " + maxConnections + " reached");
			}
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted while waiting for a connection", e);
			}
		}
	}

	/**
	 * Gives a connection back to the pool.
	 */
	public synchronized void free(Connection connection) {
		if (busy.remove(connection)) {
			available.add(connection);
			notifyAll();
		}
	}

	/**
	 * Closes every connection of the pool, free or busy.
	 */
	public synchronized void closeAllConnections() {
		ArrayList<Connection> all = new ArrayList<Connection>(available);
		all.addAll(busy);
		available.clear();
		busy.clear();
		for (Connection con : all) {
			try {
				con.close();
			} catch (SQLException e) {
				logger.log(Level.WARNING, "closing a connection failed", e);
			}
		}
	}
}
