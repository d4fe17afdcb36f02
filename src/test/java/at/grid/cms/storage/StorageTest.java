/*
 * Starts the application on an in-memory H2 database, a PostgreSQL server, a MariaDB server and an
 * embedded Derby database, and runs the same checks after each start. Most databases are started
 * twice, and the second start must work on what the first one created. The H2 case damages the
 * schema and lowers the stored version between the two starts. The PostgreSQL and MariaDB tests
 * expect servers on localhost with a cms account. A further test removes required settings one at
 * a time and expects startup to stop.
 */
package at.grid.cms.storage;

import static org.junit.Assert.*;

import at.grid.cms.CmsApplication;
import at.grid.cms.CmsTests;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.tests.TestApplication;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CmsApplication starts on each storage: its tables are created or brought up to date, the
 * system users exist, friends added from their side stay in the order added, a key term and the
 * trash are searched, and the trash is emptied.
 */
public class StorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a TestApplication and initialises it with the given settings. Startup failures
     * surface from initialise, which startRefusesMissingSettings relies on.
     */
    private static CmsApplication start(Properties settings) {
        CmsApplication app = new TestApplication();
        app.initialise(settings);
        return app;
    }

    /**
     * Shared checks for a started application. The system users _admin and _removed must exist,
     * the stored version must equal DBVERSION, the person table must have its name column, and the
     * salutation keytable must hold two terms. It then saves, loads, relates, trashes and searches
     * elements, and finally empties the trash.
     */
    private static void assertStarted(CmsApplication app) {
        DataStorage storage = app.getDatastorage();
        assertTrue(storage.checkUser("_admin") > 0);
        assertTrue(storage.checkUser("_removed") > 0);
        assertEquals(DataStorage.DBVERSION, app.getDatabaseVersion());
        assertTrue(storage.hasTableField("tdtaeleperson", "name"));
        assertEquals(2, app.getKeytable("salutation").size());
        CmsElement anna = app.createElement("person", app.getAdminUser());
        anna.setAttributeValue("name", "Anna");
        anna.setAttributeValue("active", "true");
        anna.setAttributeValue("salutation", "1");
        assertTrue(anna.save());
        CmsElement loaded = app.loadElement(anna.getId(), app.getAdminUser());
        assertEquals("Anna", loaded.getTitle());
        assertTrue(loaded.getBooleanAttribute("active").isSet());
        assertFalse(loaded.isTrash());
        // Bea and Dora each name anna through friendof. anna's reverse relation friends must list
        // them in the order they were saved, so index 1 is Dora.
        for (String name : new String[] {"Bea", "Dora"}) {
            CmsElement friend = app.createElement("person", app.getAdminUser());
            friend.setAttributeValue("name", name);
            friend.getRelationAttribute("friendof").add(anna.getId());
            assertTrue(friend.save());
        }
        loaded = app.loadElement(anna.getId(), app.getAdminUser());
        assertEquals("Dora", loaded.getRelationAttribute("friends").getElementByIndex(1).getTitle());

        CmsElement carl = app.createElement("person", app.getAdminUser());
        carl.setAttributeValue("name", "Carl");
        assertTrue(carl.save());
        // Carl goes to the trash, so the normal search must leave him out and the trash search
        // must find only him.
        carl.moveToTrash();
        CmsSqlSearch byTerm = new CmsSqlSearch(app, app.getAdminUser());
        // anna's salutation 1 is the term Frau, so a search by that term finds her. carl has no
        // salutation and is in the trash.
        byTerm.addWhereKeytableTerm(app.getDefaultElement("person").getAttribute("salutation"), "=", "Frau");
        List<Long> found = byTerm.search().getResultIds();
        assertTrue(found.contains(anna.getId()) && !found.contains(carl.getId()));
        CmsSqlSearch trash = new CmsSqlSearch(app, app.getAdminUser());
        trash.setSearchTrash(true);
        found = trash.search().getResultIds();
        assertTrue(found.contains(carl.getId()) && !found.contains(anna.getId()));
        // The same trash search object runs again after the trash is emptied and must now find
        // nothing.
        app.getDatastorage().emptyTrash();
        assertTrue(trash.search().getResultIds().isEmpty());
    }

    /**
     * Runs one statement over a plain JDBC connection and closes the statement and the connection
     * even when it fails. Used to prepare or check databases outside the application.
     */
    private static void sql(String url, String user, String password, String sql) throws Exception {
        try (Connection con = DriverManager.getConnection(url, user, password); Statement stmt = con.createStatement()) {
            stmt.execute(sql);
        }
    }

    @Test
    public void h2TablesAreCreatedAndUpdated() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so the
        // second start sees the same tables.
        Properties settings = CmsTests.settings("db.uri", "jdbc:h2:mem:storage;DB_CLOSE_DELAY=-1");
        CmsApplication app = start(settings);
        assertStarted(app);
        // Simulates an older schema: a column is dropped and the ontologyversion row is rewritten
        // as DBVERSION - 1. The next start must add the column back, and assertStarted checks that
        // the version is DBVERSION again.
        app.getDatastorage().executeUpdate("ALTER TABLE tdtafileupload DROP COLUMN elementtype", true);
        app.getDatastorage().executeUpdate("DELETE FROM config WHERE key = 'ontologyversion'", true);
        app.getDatastorage().setDatabaseApplicationVersion("ontologyversion", DataStorage.DBVERSION - 1);
        assertFalse(app.getDatastorage().hasTableField("tdtafileupload", "elementtype"));

        app = start(settings);
        assertStarted(app);
        assertTrue(app.getDatastorage().hasTableField("tdtafileupload", "elementtype"));
    }

    private static CmsApplication postgres(String... settings) throws Exception {
        // The test database is dropped through the postgres maintenance database, with FORCE so
        // that open sessions do not block the drop. The first start then has to create cmstest and
        // its tables.
        sql("jdbc:postgresql://localhost:5432/postgres", "cms", "cms", "DROP DATABASE IF EXISTS cmstest WITH (FORCE)");
        Properties properties = CmsTests.settings("db.storageclass", PostgresDatastorage.class.getName(),
                "db.uri", "jdbc:postgresql://localhost:5432/cmstest", "db.user", "cms", "db.password", "cms");
        // The settings arguments are key, value pairs. An odd count fails here with an index out
        // of bounds.
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        start(properties);
        // A plain connection proves that cmstest exists before the second start, which must then
        // work on the existing database.
        sql("jdbc:postgresql://localhost:5432/cmstest", "cms", "cms", "SELECT 1");
        return start(properties);
    }

    @Test
    public void startRefusesMissingSettings() {
        // Each pass removes one required setting from an otherwise valid H2 configuration. Startup
        // must throw an Error with the fixed message, and only an Error is caught.
        for (String missing : new String[] {"db.storageclass", "db.user", "conf.elementtypes"}) {
            Properties settings = CmsTests.settings("db.uri", "jdbc:h2:mem:refused");
            settings.remove(missing);
            try {
                start(settings);
                fail("started without " + missing);
            } catch (Error expected) {
                assertEquals("Application error, unable to continue", expected.getMessage());
            }
        }
    }

    @Test
    public void postgresqlDatabaseIsCreatedThenItsTables() throws Exception {
        assertStarted(postgres());
    }

    /**
     * History is on and the pool holds a single connection. The timeout fails the test instead of
     * letting it hang if a call waits for that one connection.
     */
    @Test(timeout = 60000)
    public void postgresqlKeepsElementHistoryAndComments() throws Exception {
        CmsApplication app = postgres("conf.elementhistory", "true", "db.poolsize", "1");
        CmsElement anna = app.createElement("person", app.getAdminUser());
        anna.setAttributeValue("name", "Anna");
        anna.save();
        anna.setAttributeValue("name", "Anne");
        anna.save();
        // Two saves leave two history entries, and reverting to the first entry brings back the
        // name Anna.
        assertEquals(2, anna.getHistory().size());
        anna.revertToHistory(anna.getHistory().get(0));
        assertEquals("Anna", anna.getTitle());

        // A comment stored for anna must be loaded back onto the element.
        app.getDatastorage().insertComment("kommt morgen", app.getAdminUser(), anna.getId());
        app.getDatastorage().loadElementCommnets(anna);
        assertEquals("kommt morgen", anna.getComments().get(0).getComment());
    }

    @Test
    public void mariadbTablesAreCreated() throws Exception {
        // The MariaDB database is dropped and created here beforehand. The two starts check first
        // creation and then a start on existing tables.
        sql("jdbc:mariadb://localhost:3306/", "cms", "cms", "DROP DATABASE IF EXISTS cmstest");
        sql("jdbc:mariadb://localhost:3306/", "cms", "cms", "CREATE DATABASE cmstest");
        Properties settings = CmsTests.settings("db.storageclass", MySQLDatastorage.class.getName(),
                "db.uri", "jdbc:mariadb://localhost:3306/cmstest", "db.user", "cms", "db.password", "cms");
        assertStarted(start(settings));
        assertStarted(start(settings));
    }

    @Test
    public void derbyTablesAreCreated() {
        // create=true in the URL makes Derby create the database directory cms under the temporary
        // folder, which is checked at the end. Starting twice checks a start on existing tables.
        Properties settings = CmsTests.settings("db.storageclass", DerbyDatastorage.class.getName(),
                "db.home", tmp.getRoot().getPath(), "db.uri", "jdbc:derby:" + tmp.getRoot() + "/cms;create=true", "db.user", "cms");
        assertStarted(start(settings));
        assertStarted(start(settings));
        assertTrue(new File(tmp.getRoot(), "cms").isDirectory());
    }
}
