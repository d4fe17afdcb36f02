/*
 * Round-trips sample data through .themis zip archives. A project's elements are exported and
 * summarised with analyseZip. They are imported back into the same or a fresh project, either
 * directly or through ArchiveManager. Altered archives are checked for the error keys import
 * returns. Imported elements are found again by UUID, so repeated imports keep the counts
 * unchanged. Each test builds its project with ThemisTestSupport and closes it afterwards.
 */
package at.grid.themis.ontology;

import static at.grid.themis.ontology.ThemisTestSupport.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import at.grid.themis.ontology.ThemisTestSupport.Sample;
import at.grid.themis.ontology.archive.ArchiveManager;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.util.LoggerProgressHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/** .themis archives: written by saveElementsAsZip, saveEventAsZip and exportFilterAsZIP, read back by importZip. */
public class ThemisArchiveTest {

    @After
    public void tearDown() {
        ThemisTestSupport.closeProject();
    }

    /**
     * Names an archive after a test folder by appending .themis to the folder's path.
     */
    private static File file(String name) {
        return new File(ThemisTestSupport.folder(name).getPath() + ".themis");
    }

    private static ArrayList<Long> observations(Sample s) {
        return new ArrayList<>(Arrays.asList(s.first.getId(), s.second.getId()));
    }

    /** The sample's project exported with the observations and the event. */
    private static File export(Sample s) throws IOException {
        File zip = file("export");
        // Exports both sample observations with the sample event. With these flags analyseZip
        // reports the event, two observations and one location.
        APP.getProject().saveElementsAsZip(observations(s), s.event, zip, false, false, true, true, false, null);
        return zip;
    }

    @Test
    public void exportedElementsAreImportedIntoAnotherProjectAndUpdatedThere() throws Exception {
        ThemisProject project = ThemisTestSupport.create("source");
        Sample s = ThemisTestSupport.sample(project);
        File zip = export(s);
        // analyseZip summarises an archive as properties without importing it; counts come back as
        // strings.
        Properties summary = project.analyseZip(zip);
        assertEquals("true", summary.getProperty("event"));
        assertEquals("2", summary.getProperty("countobservation"));
        assertEquals("1", summary.getProperty("countlocation"));
        // back into the same project: the elements are found by their UUID
        assertNull(project.importZip(zip, false, true, false, true, null, null));
        assertEquals(2, project.getObservationCount());
        project.close();

        project = ThemisTestSupport.create("target");
        // Into an empty project the archive brings the observations with their location, plan and
        // event history. The first observation keeps its title and its location's title, and its
        // history points at the exported event by UUID.
        assertNull(project.importZip(zip, false, true, true, false, null, null));
        assertEquals(2, project.getObservationCount());
        assertEquals(1, project.getLocationCount());
        CmsObservation first = (CmsObservation) project.loadElement(s.first.getUUID(), project.getUser());
        assertEquals("klemmt", first.getTitle());
        assertEquals("Tür", first.getLocation().getTitle());
        assertEquals(s.event.getUUID(), first.getHistories().get(0).getRelationAttribute("event").getFirstElement().getUUID());
        assertNotNull(project.loadElement(s.plan.getUUID(), project.getUser()));
        // a second import finds the elements by their UUID
        assertNull(project.importZip(zip, false, true, true, false, new LoggerProgressHandler(project.getLogger(), "import")));
        assertEquals(2, project.getObservationCount());
        assertEquals(1, project.getLocationCount());
    }

    @Test
    public void archiveManagerImportsIntoTheCurrentProject() throws Exception {
        Sample s = ThemisTestSupport.sample(ThemisTestSupport.create("manager"));
        // A project number is set before export so the second import below can be checked to take
        // it over.
        APP.getProject().setProjectProperty(ThemisProject.CONF_NUMBER, "P-1");
        File zip = export(s);
        APP.getProject().close();
        ThemisProject project = ThemisTestSupport.create("managed");
        // ArchiveManager imports into the open project, here the one just created; the location
        // then relates to both observations.
        assertNull(new ArchiveManager().importZip(zip, false, false, false));
        assertEquals(2, project.getObservationCount());
        CmsLocation location = (CmsLocation) project.loadElement(s.location.getUUID(), project.getUser());
        assertEquals(2, location.getRelationAttribute("observations").size());
        // again: the elements are updated, the plan keeps its plan file, project and settings are taken over
        assertNull(new ArchiveManager().importZip(zip, true, false, true));
        assertNull(project.importZip(zip, true, false, true, false, null, null));
        assertEquals(2, project.getObservationCount());
        assertEquals("P-1", project.getProjectProperty(ThemisProject.CONF_NUMBER));
        // The updated plan's current plan file keeps the sample image's width of 40.
        assertEquals(40, ((CmsPlan) project.loadElement(s.plan.getUUID(), project.getUser()))
                .getCurrentPlanfileElement().getIntegerAttribute("imagewidth").getIntValue());
    }

    @Test
    public void eventsAndFilterResultsAreExported() throws Exception {
        ThemisProject project = ThemisTestSupport.create("event");
        Sample s = ThemisTestSupport.sample(project);
        // With no current event, saveEventAsZip must find the event by the id it is given.
        project.setCurrentEvent(null);
        File zip = file("event");
        project.saveEventAsZip(zip, s.event.getId(), false, false, false, false, false);
        assertEquals("2", project.analyseZip(zip).getProperty("countobservation"));
        // the stream form writes the event it is given, whichever event is current
        File stream = file("stream");
        project.saveEventAsZip(new FileOutputStream(stream), s.event.getId(), false, false, false, false, false);
        Properties summary = project.analyseZip(stream);
        assertEquals("true", summary.getProperty("event"));
        assertEquals("1", summary.getProperty("countlocation"));

        File filtered = file("filter");
        // With the state left by the sample, the filter export holds both observations.
        project.exportFilterAsZIP(filtered, false, false, false, false, false);
        assertEquals("2", project.analyseZip(filtered).getProperty("countobservation"));
    }

    @Test
    public void importRefusesWhatItCannotTakeOver() throws Exception {
        ThemisProject project = ThemisTestSupport.create("refusing");
        Sample s = ThemisTestSupport.sample(project);
        File zip = export(s);
        // a newer archive version
        File newer = file("newer");
        // Copies every entry of a good archive unchanged except "version", whose content becomes
        // "3", so only the version check can refuse it.
        try (ZipFile in = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newer))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write("version".equals(entry.getName()) ? "3".getBytes(StandardCharsets.UTF_8)
                        : in.getInputStream(entry).readAllBytes());
            }
        }
        assertEquals("error.zip-version-not-supported", project.importZip(newer, false, true, true, false, null, null));
        // an archive without project
        File empty = file("empty");
        // The only entry is version "2", so the version check passes but no project data is found.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(empty))) {
            out.putNextEntry(new ZipEntry("version"));
            out.write('2');
        }
        assertEquals("no-project-in-zip", project.importZip(empty, false, true, true, false, null, null));
        project.close();
        // With the project closed, the short form returns "no project".
        assertEquals("no project", project.importZip(zip, false, true, true, null));
        // another project's archive: the default dialog declines
        project = ThemisTestSupport.create("other");
        // The four-argument form asks through the default dialog before taking another project's
        // archive; declining returns project-mismatch and imports nothing.
        assertEquals("project-mismatch", project.importZip(zip, false, false, true));
        assertEquals(0, project.getObservationCount());
    }
}
