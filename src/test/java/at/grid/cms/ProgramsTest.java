/*
 * Runs the three programs of at.grid.cms as a user would start them: TestApplication.main, whose
 * printout is captured; the ONTOLOGY singleton, initialised and reinitialised; and
 * DatabaseConverter.main against a PostgreSQL database. For the converter the test first replaces
 * the public schema with a small database in the old layout, runs the converter with its host
 * given as a system property, and then checks with plain SQL that keys became codes, columns were
 * renamed, old tables are gone and sub-addresses became elements of their own.
 */
package at.grid.cms;

import static org.junit.Assert.*;

import at.grid.cms.tests.ONTOLOGY;
import at.grid.cms.tests.TestApplication;
import at.grid.cms.util.DatabaseConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;

import org.junit.Test;

/**
 * The programs of at.grid.cms: TestApplication.main, the ONTOLOGY application and
 * DatabaseConverter.main.
 */
public class ProgramsTest {

    @Test
    public void testApplicationPrintsItsBundleText() {
        // Standard output is captured and restored in finally, even when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TestApplication.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops the line ending of the printed text.
        assertEquals("Person", printed.toString().trim());
    }

    @Test
    public void ontologyStartsFromItsPropertiesAndAgain() {
        ONTOLOGY app = ONTOLOGY.getInstance();
        app.initialise(app.loadProperties());
        // A positive result from checkUser means the admin account exists after initialise, and
        // again after reinitialise.
        assertTrue(app.getDatastorage().checkUser("_admin") > 0);
        assertEquals("ontology", app.getProjectCode());
        app.reinitialise();
        assertTrue(app.getDatastorage().checkUser("_admin") > 0);
        assertTrue(app.hasElementtype("person"));
    }

    /**
     * The first column of the first row, or null when the query finds no row.
     */
    private static String query(Statement stmt, String sql) throws Exception {
        try (ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void databaseConverterConvertsTheOldSchema() throws Exception {
        String url = "jdbc:postgresql://127.0.0.1:5432/kai_grid_v39.12";
        try (Connection con = DriverManager.getConnection(url, "jdoe", ""); Statement stmt = con.createStatement()) {
            // Dropping the public schema with CASCADE wipes the database on each run. The sequence
            // starts at 100, and one company element (type key 7) gets a text, a relation of type
            // key 3 to itself and a sub-address with a note.
            stmt.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public; CREATE SEQUENCE idelement START 100;"
                    + "CREATE TABLE tkeyelementtype (idelementtype INT PRIMARY KEY, elementtypecode VARCHAR(100));"
                    + "CREATE TABLE tkeyrelationtype (idrelationtype INT PRIMARY KEY, relationtypeterm VARCHAR(100));"
                    + "CREATE TABLE tdtaelement (idelement BIGINT PRIMARY KEY, idelementtype INT REFERENCES tkeyelementtype, metaowner BIGINT NOT NULL,"
                    + " metacreator BIGINT NOT NULL, metamasterlang CHAR(2), metanews BOOLEAN, idreadaccess INT, idwriteaccess INT, sort INT,"
                    + " deleted BOOLEAN, mainid BIGINT, currentview BOOLEAN, currentedit BOOLEAN);"
                    + "CREATE TABLE tdtaelementlng (idelement BIGINT, lang CHAR(2), title VARCHAR(250), abstract TEXT, idstatus INT,"
                    + " metatranslator BIGINT NOT NULL, metacreated TIMESTAMP, metalastedit TIMESTAMP);"
                    + "CREATE TABLE tdtarelation (idrelation INT, idrelationtype INT, elementfrom BIGINT, elementto BIGINT, confirm BOOLEAN, confirminverse BOOLEAN);"
                    + "CREATE TABLE tdtauser (iduser BIGINT, username VARCHAR(100));"
                    + "CREATE TABLE tdtaattribute (idattribute INT); CREATE TABLE tkeyoccurence (idoccurence INT);"
                    + "CREATE TABLE tdtasubaddress (idsubaddress INT, idelement BIGINT, street VARCHAR(100));"
                    + "CREATE TABLE tdtasubaddresslng (idsubaddress INT, idelement BIGINT, lang CHAR(2), note TEXT);"
                    + "INSERT INTO tkeyelementtype VALUES (7, 'company'); INSERT INTO tkeyrelationtype VALUES (3, 'employee');"
                    + "INSERT INTO tdtaelement VALUES (1, 7, 1, 1, 'de', 'f', 3, 4, 1, 'f', 1, 't', 't');"
                    + "INSERT INTO tdtaelementlng VALUES (1, 'de', 'Firma', 'Kurz', 4, 1, now(), now());"
                    + "INSERT INTO tdtarelation VALUES (1, 3, 1, 1, 'f', 'f');"
                    + "INSERT INTO tdtasubaddress VALUES (5, 1, 'Hauptstrasse 1'); INSERT INTO tdtasubaddresslng VALUES (5, 1, 'de', 'Eingang hinten')");
        }
        // If the run leaves a folder named c: in the working folder that was not there before, it
        // is deleted children first, as the reverse path order puts each entry before its parent
        // folder.
        File windowsFolder = new File("c:");
        boolean hadWindowsFolder = windowsFolder.exists();
        // The converter reads the host from this system property; it is cleared again so other
        // tests are not affected.
        System.setProperty("databaseconverter.host", "127.0.0.1");
        try {
            DatabaseConverter.main(new String[0]);
        } finally {
            System.clearProperty("databaseconverter.host");
            if (!hadWindowsFolder && windowsFolder.exists()) {
                Files.walk(windowsFolder.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        try (Connection con = DriverManager.getConnection(url, "jdoe", ""); Statement stmt = con.createStatement()) {
            // Type key 7 becomes its code company, and the status 4 of the text row moves onto the
            // element.
            assertEquals("company", query(stmt, "SELECT elementtype FROM tdtaelement WHERE idelement = 1"));
            assertEquals("4", query(stmt, "SELECT idworkflowstatus FROM tdtaelement WHERE idelement = 1"));
            // The abstract column comes back as summary, and relation type 3 as the code employee.
            assertEquals("Kurz", query(stmt, "SELECT summary FROM tdtaelementlng WHERE idelement = 1"));
            assertEquals("employee", query(stmt, "SELECT relationcode FROM tdtarelation WHERE elementfrom = 1"));
            // The config table records schema version 6 as its highest.
            assertEquals("6", query(stmt, "SELECT max(version) FROM cms_config"));
            assertNull(query(stmt, "SELECT 1 FROM information_schema.tables WHERE table_name IN ('tdtaattribute', 'tkeyoccurence', 'tdtasubaddress')"));
            // The sub-address becomes an element with id 100, the first value of the sequence, of
            // type address; it keeps its note and is linked to element 1 by an address relation.
            String address = query(stmt, "SELECT idelement FROM tdtaeleaddress WHERE idelementalt = 1 AND street = 'Hauptstrasse 1'");
            assertEquals("100", address);
            assertEquals("address", query(stmt, "SELECT elementtype FROM tdtaelement WHERE idelement = " + address));
            assertEquals("Eingang hinten", query(stmt, "SELECT note FROM tdtaeleaddresslng WHERE idelement = " + address));
            assertEquals("address", query(stmt, "SELECT relationcode FROM tdtarelation WHERE elementfrom = 1 AND elementto = " + address));
        }
    }
}
