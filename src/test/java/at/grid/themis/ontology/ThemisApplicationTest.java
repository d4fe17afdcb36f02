/*
 * Tests ThemisApplication through the shared APP and LICENSE from ThemisTestSupport. It covers the
 * language and settings stored in the .themis folder of the home, creating and loading projects
 * under the current licence level, and rebuilding a project database. Each test closes any project
 * it left open.
 */
package at.grid.themis.ontology;

import static at.grid.themis.ontology.ThemisTestSupport.APP;
import static at.grid.themis.ontology.ThemisTestSupport.HOME;
import static at.grid.themis.ontology.ThemisTestSupport.LICENSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** Start, settings, creating, loading and repairing projects (ThemisApplication). */
public class ThemisApplicationTest {

    @After
    public void tearDown() {
        ThemisTestSupport.closeProject();
    }

    /**
     * Reads the configuration file the application writes in the home, so tests check what was
     * stored rather than what is in memory.
     */
    private static Properties configuration() throws IOException {
        Properties conf = new Properties();
        try (FileReader reader = new FileReader(new File(HOME, ".themis/themis42.properties"))) {
            conf.load(reader);
        }
        return conf;
    }

    @Test
    public void startKeepsConfigurationAndSettingsInTheHome() throws Exception {
        APP.setConfiguration(ThemisApplication.CONF_LANGUAGE, "English", true);
        // With true as third argument the value is expected in the file at once.
        assertEquals("English", configuration().getProperty(ThemisApplication.CONF_LANGUAGE));
        APP.setSysemLanguage();
        assertEquals(new Locale("en", "GB"), APP.getLocale());
        // no English texts: the German bundle answers
        assertEquals("Ja", APP.getProject().getResourceText("app.core.text.yes"));
        // German is set back so later tests see the default language.
        APP.setConfiguration(ThemisApplication.CONF_LANGUAGE, "Deutsch", true);
        APP.setSysemLanguage();

        APP.getSettings().setDoMonthlyDatabaseBackup(true);
        // save returns null on success. A second ThemisSettings read from the file shows the flag
        // was written, and the flag is then reset and saved so the home file does not keep it.
        assertNull(APP.getSettings().save());
        assertTrue(new File(HOME, ".themis/themis_settings.xml").isFile());
        ThemisSettings read = new ThemisSettings(APP, APP.getProject());
        read.loadFromFile();
        assertTrue(read.getDoMonthlyDatabaseBackup());
        APP.getSettings().setDoMonthlyDatabaseBackup(false);
        APP.getSettings().save();
    }

    @Test
    public void createProjectBuildsTheProjectBehindTheLicence() throws Exception {
        ThemisProject project = ThemisTestSupport.create("created");
        File root = project.getProjectFolder();
        // A created project gets these four subfolders and records the licence in its project
        // properties.
        for (String folder : new String[] {"conf", "data", "db", "temp"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
        }
        assertTrue(ThemisProject.isProjectFolder(root));
        assertEquals("10", project.getProjectProperty(ThemisProject.CONF_LICENSE));
        // Creation puts the new project first in the recent list and stores its path as
        // system.lastproject.0.
        assertEquals(root, APP.getRecentProjectList().get(0));
        assertEquals(root.getAbsolutePath(), configuration().getProperty("system.lastproject.0"));
        assertTrue(project.getProjectElement().getId() > 0);
    }

    @Test
    public void createProjectRefusesWithoutLicence() {
        LICENSE.setLevel(ThemisLicense.NONE);
        File root = ThemisTestSupport.folder("refused");
        // Without a licence, createProject returns a project that is not open and leaves no folder
        // behind.
        assertFalse(APP.createProject(root, null, true).isOpen());
        assertFalse(root.exists());
    }

    @Test
    public void loadProjectOpensBehindTheLicence() {
        File root = ThemisTestSupport.create("loaded").getProjectFolder();
        APP.closeProject();
        List<String> progress = new ArrayList<>();
        // Only messages and done are recorded; done must be the last call.
        ProgressHandler handler = new ProgressHandler() {
            public void setDisplayName(String displayName) {
            }
            public void switchToDeterminate(int maxSteps) {
            }
            public void progress(int step) {
            }
            public void progress(String message, int step) {
                progress.add(message);
            }
            public void done() {
                progress.add("done");
            }
        };
        ThemisProject project = APP.loadProject(root, false, true, handler);
        assertTrue(project.isOpen());
        assertEquals(root, project.getProjectFolder());
        assertEquals("done", progress.get(progress.size() - 1));
        // without a handler the progress goes to the log
        assertTrue(APP.loadProject(root, false).isOpen());
    }

    @Test
    public void loadProjectRefusesWithoutLicenceOrProjectFolder() {
        File root = ThemisTestSupport.create("unlicensed").getProjectFolder();
        APP.closeProject();
        LICENSE.setLevel(ThemisLicense.NONE);
        assertFalse(APP.loadProject(root, false).isOpen());
        LICENSE.setLevel(ThemisLicense.FULL);
        File empty = ThemisTestSupport.folder("empty");
        empty.mkdirs();
        // An empty folder is no project. With true as second argument the call gives null rather
        // than a project that is not open.
        assertFalse(APP.loadProject(empty, false).isOpen());
        assertNull(APP.loadProject(empty, true));
    }

    @Test
    public void repairDatabaseRebuildsItFromTheRecoveryScript() {
        ThemisProject project = ThemisTestSupport.create("repaired");
        ThemisTestSupport.sample(project);
        File root = project.getProjectFolder();
        // repairDatabase closes the open project and writes one folder under repair holding the H2
        // database and its SQL script; reloading still finds the sample's two observations and one
        // location.
        APP.repairDatabase(root);
        assertFalse(project.isOpen());
        File[] repairs = new File(root, "repair").listFiles();
        assertEquals(1, repairs.length);
        assertTrue(new File(repairs[0], "themis.h2.db").isFile());
        assertTrue(new File(repairs[0], "themis.h2.sql").isFile());
        project = APP.loadProject(root, false);
        assertEquals(2, project.getObservationCount());
        assertEquals(1, project.getLocationCount());
    }
}
