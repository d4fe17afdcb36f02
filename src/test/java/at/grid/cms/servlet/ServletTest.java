/*
 * Checks the helpers that CMS servlets inherit by running two small subclasses against an
 * application started fresh in a temporary folder before each test. Requests are built by CmsTests
 * from parameter pairs, and from entries whose keys start with header:, which the assertions treat
 * as request headers. Each test then asserts what the helpers return, what a login leaves in
 * storage, and which keytable terms survive a save and a reload.
 */
package at.grid.cms.servlet;

import static org.junit.Assert.*;

import at.grid.cms.CmsApplication;
import at.grid.cms.CmsTests;
import at.grid.cms.content.Keytable;
import at.grid.cms.element.CmsUser;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The servlet helpers as the servlets of a web application, subclasses of them, use them.
 */
public class ServletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CmsApplication app;

    /**
     * Both servlets are inner, not static, classes, so getApplication reads the app field at call
     * time, and start() replaces that field before every test.
     */
    private class UserServlet extends CmsUserServlet {
        @Override
        protected CmsApplication getApplication() {
            return app;
        }
    }

    private class KeyTableServlet extends CmsKeyTableServlet {
        @Override
        protected CmsApplication getApplication() {
            return app;
        }
    }

    /**
     * Runs before each test, so every test gets its own application on an empty temporary folder.
     */
    @Before
    public void start() {
        app = CmsTests.start(tmp.getRoot());
    }

    @Test
    public void requestHelpersReadParametersHeadersAndSession() {
        UserServlet servlet = new UserServlet();
        HttpServletRequest direct = CmsTests.request("/user", "a", "1");
        assertEquals("1", servlet.getParameterOrDefault(direct, "a", "0"));
        assertEquals("0", servlet.getParameterOrDefault(direct, "b", "0"));
        // Without forwarding headers, the client is the loopback address, the server is localhost,
        // and the URL base is the /cms context path.
        assertEquals("127.0.0.1", servlet.getClientIP(direct));
        assertEquals("localhost", servlet.getServerAddr(direct));
        assertEquals("/cms", servlet.getUrlBase(direct));
        // With x-forwarded-for and x-forwarded-host set, the forwarded values win and the URL base
        // becomes empty.
        HttpServletRequest proxied = CmsTests.request("/user", "header:x-forwarded-for", "10.1.2.3", "header:x-forwarded-host", "cms.example.org");
        assertEquals("10.1.2.3", servlet.getClientIP(proxied));
        assertEquals("cms.example.org", servlet.getServerAddr(proxied));
        assertEquals("", servlet.getUrlBase(proxied));
        // Without a forwarded host, the Host header gives the server address.
        assertEquals("www.example.org", servlet.getServerAddr(CmsTests.request("/user", "header:host", "www.example.org")));

        // The first call creates an unauthenticated user and keeps it in the session under
        // SESSION_USER. The second call returns that same object.
        CmsUser user = servlet.getUser(direct, null);
        assertFalse(user.isAuthenticated());
        assertSame(user, servlet.getUser(direct, null));
        assertSame(user, app.getSessionObject(direct.getSession(), CmsApplication.SESSION_USER));
        Map<String, String> headers = new HashMap<String, String>();
        servlet.setNoCache(CmsTests.response(headers));
        assertEquals("no-cache", headers.get("pragma"));

        // b is sent with an empty value, so it counts as present but without a value, and
        // getParameters gives an empty list for it. c is absent, so the default x comes back.
        CmsRequest request = new CmsRequest(CmsTests.request("/user", "a", "1", "b", ""));
        assertTrue(request.hasParameter("b") && !request.hasParameterValue("b"));
        assertEquals("x", request.getParameter("c", "x"));
        assertTrue(request.getParameters("b").isEmpty());
        assertEquals("/cms", request.getContextPath());
    }

    @Test
    public void userServletLogsInFromTheRequest() {
        CmsUser anna = (CmsUser) app.createElement("user", app.getAdminUser());
        anna.setAttributeValue("username", "anna");
        anna.setAttributeValue("sirname", "Auer");
        anna.setAttributeValue("email", "anna@localhost");
        anna.setAttributeValue("passwordinput1", "geheim");
        anna.setAttributeValue("passwordinput2", "geheim");
        anna.setMainGroup(app.getDatastorage().checkGroup("_admin"), app.getAdminUser());
        assertTrue(anna.save());
        UserServlet servlet = new UserServlet();
        // A wrong password is refused. The right one then succeeds on a fresh request that carries
        // a forwarded client address, and that address is stored as the user's loginip.
        assertFalse(servlet.login(CmsTests.request("/login", "username", "anna", "password", "falsch"), null));
        HttpServletRequest request = CmsTests.request("/login", "username", "anna", "password", "geheim", "header:x-forwarded-for", "10.1.2.3");
        assertTrue(servlet.login(request, null));
        // After login, the session user is the stored user anna and is authenticated.
        CmsUser user = servlet.getUser(request, null);
        assertTrue(user.isAuthenticated());
        assertEquals(anna.getId(), user.getId());
        assertEquals("10.1.2.3", app.loadElement(anna.getId(), app.getAdminUser()).getAttributeValue("loginip"));
    }

    @Test
    public void keyTableServletAppliesTermsFromTheRequest() {
        Keytable salutation = app.getKeytable("salutation");
        // Parameters named keytable.<table>.<number>.<language> set terms: number 2 is replaced
        // and number 3 is added. The unrelated parameter other is ignored, and term 1 keeps its
        // value Frau.
        new KeyTableServlet().applyKeytableChanges(salutation,
                new CmsRequest(CmsTests.request("/keytable", "keytable.salutation.2.de", "Herr Dr.", "keytable.salutation.3.de", "Divers", "other", "x")));
        // Saving and then loading proves the terms come back from storage and not only from
        // memory.
        salutation.save();
        salutation.load();
        assertEquals("Frau", salutation.getTerm(1, "de"));
        assertEquals("Herr Dr.", salutation.getTerm(2, "de"));
        assertEquals("Divers", salutation.getTerm(3, "de"));
    }
}
