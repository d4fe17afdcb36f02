/*
 * Routes every SQL text through the dialect function by wrapping a JDBC connection in a dynamic
 * proxy. Calls that pass SQL are rewritten and forwarded to the real object. Each statement the
 * proxy hands out is wrapped the same way with the same function, so SQL given to it later is
 * rewritten as well. unwrap reverses wrap.
 */
package at.grid.cms.storage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.function.UnaryOperator;

/**
 * Runs the SQL of DataStorage, written for PostgreSQL and H2, on another database: a connection
 * whose statements rewrite each SQL text with the storage's dialect before they run it.
 */
final class SqlDialect implements InvocationHandler {

    private final Object target;
    private final UnaryOperator<String> dialect;

    private SqlDialect(Object target, UnaryOperator<String> dialect) {
        this.target = target;
        this.dialect = dialect;
    }

    static Connection wrap(Connection connection, UnaryOperator<String> dialect) {
        // The proxy implements only the Connection interface, so a cast of the result to a
        // driver's own connection class fails.
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                new SqlDialect(connection, dialect));
    }

    /**
     * The pool's own connection behind a wrapped one.
     */
    static Connection unwrap(Connection connection) {
        // Proxies built on other handlers, and plain connections, are returned unchanged.
        if (connection != null && Proxy.isProxyClass(connection.getClass()) && Proxy.getInvocationHandler(connection) instanceof SqlDialect) {
            return (Connection) ((SqlDialect) Proxy.getInvocationHandler(connection)).target;
        }
        return connection;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // Only a String in the first argument of execute*, prepare* or addBatch is rewritten;
        // prepareStatement("...") is rewritten, setString(1, "...") is not.
        if (args != null && args.length > 0 && args[0] instanceof String
                && (name.startsWith("execute") || name.startsWith("prepare") || name.equals("addBatch"))) {
            args[0] = dialect.apply((String) args[0]);
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            // Rethrows the driver's own exception, for example the SQLException, instead of the
            // reflection wrapper.
            throw ex.getCause();
        }
        if (result instanceof Statement && Statement.class.isAssignableFrom(method.getReturnType())) {
            // The declared return type becomes the proxy's interface, so the result of
            // prepareStatement can still be cast to PreparedStatement.
            result = Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] {method.getReturnType()},
                    new SqlDialect(result, dialect));
        }
        return result;
    }
}
