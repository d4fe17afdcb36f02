/*
 * Checks how CMS users log in and out, which elements they can read, login through an LDAP
 * directory, and a password reset sent by mail. Each test starts an application in a temporary
 * folder and saves its users with createUser. Logins run on a blank user element created by the
 * admin, which takes on the logged-in user's id on success. The LDAP and mail tests first start an
 * in-memory directory or a local SMTP server and stop it in a finally block.
 */
package at.grid.cms.user;

import static org.junit.Assert.*;

import at.grid.cms.CmsApplication;
import at.grid.cms.CmsTests;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Saves a user in the _admin main group with the password typed twice, an email of
     * username@localhost and the username in capitals as sirname. The test fails if the save is
     * refused.
     */
    private static CmsUser createUser(CmsApplication app, String username, String password) {
        CmsUser user = (CmsUser) app.createElement("user", app.getAdminUser());
        user.setAttributeValue("username", username);
        user.setAttributeValue("email", username + "@localhost");
        user.setAttributeValue("sirname", username.toUpperCase());
        user.setAttributeValue("passwordinput1", password);
        user.setAttributeValue("passwordinput2", password);
        user.setMainGroup(app.getDatastorage().checkGroup("_admin"), app.getAdminUser());
        assertTrue(user.save());
        return user;
    }

    /**
     * Loads a fresh copy from storage as admin, so values written by the login are seen and not
     * those of the object in memory.
     */
    private static CmsUser reload(CmsApplication app, CmsUser user) {
        return (CmsUser) app.loadElement(user.getId(), app.getAdminUser());
    }

    @Test
    public void localLoginAndLogout() {
        CmsApplication app = CmsTests.start(tmp.getRoot());
        CmsUser anna = createUser(app, "anna", "geheim");
        CmsUser session = (CmsUser) app.createElement("user", app.getAdminUser());
        // The three-argument login also records the client address. On success the session element
        // takes anna's id.
        assertTrue(session.login("anna", "geheim", "127.0.0.2"));
        assertEquals(anna.getId(), session.getId());
        assertTrue(reload(app, anna).getBooleanAttribute("loggedin").isSet());
        assertEquals("127.0.0.2", reload(app, anna).getAttributeValue("loginip"));
        // Logout ends the authentication and clears the stored loggedin flag.
        session.logout();
        assertFalse(session.isAuthenticated());
        assertFalse(reload(app, anna).getBooleanAttribute("loggedin").isSet());
    }

    @Test
    public void localLoginRefusesWrongPasswordsUnknownAndInactiveUsers() {
        CmsApplication app = CmsTests.start(tmp.getRoot());
        CmsUser anna = createUser(app, "anna", "geheim");
        CmsUser session = (CmsUser) app.createElement("user", app.getAdminUser());
        // A wrong password, an unknown user and the admin account with an empty password are all
        // refused. The failed tries must not leave superadmin rights on the session.
        assertFalse(session.login("anna", "falsch"));
        assertFalse(session.login("nobody", "geheim"));
        assertFalse(session.login("_admin", ""));
        assertFalse(session.isSuperadmin());
        // Once anna is marked inactive, even her correct password is refused.
        anna.setAttributeValue("inactive", "true");
        anna.save();
        assertFalse(session.login("anna", "geheim"));
        assertFalse(session.isAuthenticated());
    }

    @Test
    public void usersSeeElementsByTheirReadAccess() {
        CmsApplication app = CmsTests.start(tmp.getRoot());
        // Three persons get read permissions 1, 2 and 4. The anonymous user sees only level 1,
        // anna sees levels 1 and 2, and the admin sees all three.
        for (int level : new int[] {1, 2, 4}) {
            CmsElement person = app.createElement("person", app.getAdminUser());
            person.setAttributeValue("name", "Stufe " + level);
            person.setReadPermission(level);
            person.save();
        }
        createUser(app, "anna", "geheim");
        CmsUser anna = (CmsUser) app.createElement("user", app.getAdminUser());
        anna.login("anna", "geheim");
        CmsUser anonymous = app.createAnonymousUser();
        List<String> visible = new ArrayList<String>();
        for (CmsUser user : new CmsUser[] {anonymous, anna, app.getAdminUser()}) {
            CmsBasicSearch search = new CmsBasicSearch(app, user, "person");
            // Selecting meta data and sorting by meta_title makes the container's text list the
            // titles in name order, which the final comparison relies on.
            search.addSelectMeta();
            search.setSort("meta_title");
            visible.add(search.getBasicElementContainer().toString());
        }
        assertEquals(List.of("[Stufe 1]", "[Stufe 1, Stufe 2]", "[Stufe 1, Stufe 2, Stufe 4]"), visible);
        // An element created by anna herself is saved and can be read by her.
        CmsElement byAnna = app.createElement("person", anna);
        byAnna.setAttributeValue("name", "von Anna");
        assertTrue(byAnna.save());
        assertEquals("von Anna", app.loadElement(byAnna.getId(), anna).getTitle());
    }

    @Test
    public void ldapLoginAgainstADirectoryOnThisMachine() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // Port 0 lets the listener pick a free port on the loopback address. That port is passed
        // to the application as authent.module.ldap.port.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: uid=bert,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: bert", "cn: Bert", "sn: Bauer",
                "userPassword: im-verzeichnis");
        directory.startListening();
        try {
            CmsApplication app = CmsTests.start(tmp.getRoot(), "authent.module", "ldap", "authent.module.ldap.url", "ldap://127.0.0.1",
                    "authent.module.ldap.base", "ou=people,dc=example,dc=org", "authent.module.ldap.port", "" + directory.getListenPort());
            // bert also exists locally, with a different password. With the ldap module active,
            // the local password and an empty one are refused, and only the directory password
            // logs in.
            createUser(app, "bert", "lokal");
            CmsUser session = (CmsUser) app.createElement("user", app.getAdminUser());
            assertFalse(session.login("bert", "lokal"));
            assertFalse(session.login("bert", ""));
            assertTrue(session.login("bert", "im-verzeichnis"));
            assertEquals("bert", session.getUsername());
        } finally {
            directory.shutDown(true);
        }
    }

    @Test
    public void passwordResetIsMailedAndLogsIn() throws Exception {
        // A GreenMail SMTP server on port 25 of the loopback address receives the mail the
        // application sends through mail.smtp.
        GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            CmsApplication app = CmsTests.start(tmp.getRoot(), "mail.smtp", "127.0.0.1");
            CmsUser anna = createUser(app, "anna", "vergessen");
            // An empty result means the reset worked, and exactly one message goes to anna's
            // address.
            assertEquals("", anna.resetPassword());
            MimeMessage[] messages = mail.getReceivedMessages();
            assertEquals(1, messages.length);
            assertEquals("anna@localhost", messages[0].getAllRecipients()[0].toString());
            String body = ((Multipart) messages[0].getContent()).getBodyPart(0).getContent().toString();
            // The new password is the first whitespace-separated word after lautet in the first
            // body part. The 6 is the length of lautet, and ten characters are expected.
            String password = body.substring(body.indexOf("lautet") + 6).trim().split("\\s")[0];
            assertEquals(10, password.length());
            CmsUser session = (CmsUser) app.createElement("user", app.getAdminUser());
            // The old password stops working and the mailed one logs in.
            assertFalse(session.login("anna", "vergessen"));
            assertTrue(session.login("anna", password));
        } finally {
            mail.stop();
        }
    }
}
