/*
 * Builds what the at.grid.cms tests run against: TestApplication settings with extra pairs, a
 * started TestApplication on its own in-memory H2 database with upload folders below a given
 * folder, and servlet requests and responses made as dynamic proxies. The request proxy serves
 * only the methods listed in its switch and hands out a session whose attributes live in a map of
 * that request.
 */
package at.grid.cms;

import at.grid.cms.tests.TestApplication;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Started applications and servlet requests for the at.grid.cms tests.
 */
public final class CmsTests {

    /**
     * Counts started applications so each gets a database name of its own.
     */
    private static int databases;

    private CmsTests() {
    }

    /** The settings of TestApplication with more settings (key, value, ...). */
    public static Properties settings(String... settings) {
        // Pairs are read as key then value; a later pair overrides an earlier one and the loaded
        // value. An odd count leaves the last key without a value and fails on the array index.
        Properties properties = new TestApplication().loadProperties();
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return properties;
    }

    /** TestApplication started on an embedded H2 database of its own, with uploads below folder. */
    public static TestApplication start(File folder, String... settings) {
        Properties properties = settings(settings);
        // The first start uses cms1; DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while
        // the JVM runs, even between connections.
        properties.setProperty("db.uri", "jdbc:h2:mem:cms" + (++databases) + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("upload.location", new File(folder, "upload").getPath());
        properties.setProperty("upload.location.temp", new File(folder, "temp").getPath());
        TestApplication app = new TestApplication();
        app.initialise(properties);
        return app;
    }

    /**
     * A request for http://localhost/cms{uri} with the parameters name, value, ...; a name
     * "header:x" gives the header x instead. Its session keeps its attributes.
     */
    public static HttpServletRequest request(String uri, String... parameters) {
        Map<String, String[]> params = new HashMap<String, String[]>();
        Map<String, String> headers = new HashMap<String, String>();
        for (int i = 0; i < parameters.length; i += 2) {
            if (parameters[i].startsWith("header:")) {
                // The seven characters of "header:" are cut off, so "header:Referer" sets the
                // header Referer.
                headers.put(parameters[i].substring(7), parameters[i + 1]);
            } else {
                // One value per name; a repeated name keeps its last value.
                params.put(parameters[i], new String[] {parameters[i + 1]});
            }
        }
        Map<String, Object> attributes = new HashMap<String, Object>();
        // setAttribute stores into the map; any other call is answered by looking up its first
        // argument, which serves getAttribute.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(CmsTests.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1]) : attributes.get(args[0]));
        // Any method not listed throws UnsupportedOperationException naming it, so code that needs
        // more of the request fails visibly.
        return (HttpServletRequest) Proxy.newProxyInstance(CmsTests.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                // The first value of the parameter, or null when it was not given.
                case "getParameter": return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
                case "getParameterMap": return params;
                case "getHeader": return headers.get(args[0]);
                case "getSession": return session;
                case "getContextPath": return "/cms";
                case "getRequestURI": return "/cms" + uri;
                case "getRequestURL": return new StringBuffer("http://localhost/cms" + uri);
                case "getRemoteAddr": return "127.0.0.1";
                case "getServerName": return "localhost";
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    /** A response that keeps the headers set on it in headers. */
    public static HttpServletResponse response(Map<String, String> headers) {
        // Every call, whatever its method, stores its first two arguments as name and value, which
        // fits setHeader.
        return (HttpServletResponse) Proxy.newProxyInstance(CmsTests.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> headers.put((String) args[0], (String) args[1]));
    }
}
