/*
 * Tests synchronising a work project into its master project. copyToMaster builds a work project
 * with sample data, closes it and copies its folder into a master folder, so both start the same
 * and share element UUIDs. Each test then changes one or both sides, runs
 * SynchronisationManager.analyse, settles any conflicts, calls execute and checks the master,
 * where inMaster finds the master's copy of a work element by UUID. The last test checks that
 * UpdateMultipleElementIds does not move a reference that points at its minimum id. tearDown
 * closes the master first and then the project shared through ThemisTestSupport.
 */
package at.grid.themis.ontology;

import static at.grid.themis.ontology.ThemisTestSupport.APP;
import static at.grid.themis.ontology.ThemisTestSupport.LICENSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisTestSupport.Sample;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.sync.SynchronisationConflict;
import at.grid.themis.ontology.sync.SynchronisationManager;
import at.grid.themis.ontology.sync.UpdateMultipleElementIds;
import at.grid.util.LoggerProgressHandler;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/** Synchronisation of a work project into its master project (behind the licence check at level FULL). */
public class ThemisSyncTest {

    /**
     * Kept in a field so tearDown can close it even when an assertion fails.
     */
    private ThemisProject master;

    @After
    public void tearDown() {
        // Stays null in tests that never call copyToMaster, such as the minimum id test.
        if (master != null && master.isOpen()) {
            master.close();
        }
        ThemisTestSupport.closeProject();
    }

    private static void copy(File from, File to) throws IOException {
        // Files.walk yields each directory before its contents, and the first path is 'from'
        // itself, which resolves to 'to'. Every folder is therefore created before its files, and
        // 'to' must not exist yet, or Files.copy fails.
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            paths.forEach(path -> {
                try {
                    Files.copy(path, to.toPath().resolve(from.toPath().relativize(path).toString()));
                } catch (IOException e) {
                    // The lambda cannot throw a checked exception, so the IOException leaves the
                    // loop wrapped as UncheckedIOException.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    /**
     * Both are set by copyToMaster and read by the tests and by openWork.
     */
    private Sample s;
    private File workFolder;

    /** A work project with the sample data and its copy as master project; the work project is closed. */
    private void copyToMaster() throws IOException {
        ThemisProject work = ThemisTestSupport.create("work");
        s = ThemisTestSupport.sample(work);
        workFolder = work.getProjectFolder();
        // The work project is closed before its folder is copied; tests open it again through
        // openWork.
        work.close();
        File masterFolder = ThemisTestSupport.folder("master");
        copy(workFolder, masterFolder);
        master = new ThemisProject(APP);
        master.open(masterFolder, null, true);
    }

    private ThemisProject openWork() {
        return APP.loadProject(workFolder, true, false, null, null);
    }

    private CmsElement inMaster(CmsElement element) {
        // The UUID is the same in both projects, so the lookup does not depend on numeric ids.
        return master.loadElement(element.getUUID(), master.getUser());
    }

    @Test
    public void workEventIsCarriedIntoTheMasterProject() throws Exception {
        copyToMaster();
        // the master goes on by itself
        ThemisTestSupport.location(master, ThemisTestSupport.reload(master, s.plan), "Fenster");
        // the work project records a new event
        ThemisProject work = openWork();
        CmsEvent recheck = ThemisTestSupport.event(work, "Nachkontrolle");
        CmsObservation crack = ThemisTestSupport.observation(work, s.location, "Riss");

        // The id of the new event chooses what is synchronised.
        SynchronisationManager sync = new SynchronisationManager(work, master, recheck.getId());
        String summary = sync.analyse(false);
        assertTrue(summary, summary.startsWith("Ereignis: 'Nachkontrolle"));
        assertTrue(summary, summary.contains("1 Beobachtungen"));
        // The master changed nothing the work project touched, so there are no conflicts.
        assertTrue(sync.getConflictTasks().isEmpty());
        sync.execute(new LoggerProgressHandler(work.getLogger(), "sync"));

        assertEquals("Riss", inMaster(crack).getTitle());
        assertEquals(3, master.getObservationCount());
        // The master's own location Fenster is kept next to the data brought in.
        assertEquals(2, master.getLocationCount());
        assertNotNull(inMaster(recheck));
        // the work project goes on above its moved ids
        CmsElement company = work.createElement("company");
        company.setAttributeValue("name", "Glaserei");
        company.save();
        assertEquals("Glaserei", work.loadElement(company.getUUID(), work.getUser()).getTitle());
    }

    @Test
    public void synchronisationMergesListsEditsAndConflicts() throws Exception {
        copyToMaster();
        // edits count as different when they are a second apart; a date may be stored to the second
        Thread.sleep(2500);
        CmsElement masterDoor = inMaster(s.location);
        masterDoor.setAttributeValue("description", "Eiche");
        masterDoor.save();
        // The master files 'Hoch' under id 2, while the work project files it under 1 and adds
        // 'Mittel' under 3.
        master.getKeytable("priority").addTerm(2, "de", "Hoch");
        master.getKeytable("priority").save();
        // Both sides create a contact named 'Glaserei', each with its own id.
        CmsElement glazier = master.createElement("company");
        glazier.setAttributeValue("name", "Glaserei");
        glazier.save();
        Thread.sleep(2500);

        ThemisProject work = openWork();
        work.getKeytable("priority").addTerm(1, "de", "Hoch");
        work.getKeytable("priority").addTerm(3, "de", "Mittel");
        work.getKeytable("priority").save();
        CmsEvent recheck = ThemisTestSupport.event(work, "Nachkontrolle");
        CmsObservation stuck = ThemisTestSupport.reload(work, s.first);
        stuck.setAttributeValue("title", "klemmt stark");
        stuck.save();
        CmsElement door = ThemisTestSupport.reload(work, s.location);
        door.setAttributeValue("description", "Buche");
        door.save();
        CmsElement workGlazier = work.createElement("company");
        workGlazier.setAttributeValue("name", "Glaserei");
        workGlazier.save();
        CmsPlan plan = ThemisTestSupport.reload(work, s.plan);
        // A new plan file in the work project should give the master plan a second one.
        plan.addPlanFile(ThemisTestSupport.image(), 5000, new Date());
        plan.save();

        SynchronisationManager sync = new SynchronisationManager(work, master, recheck.getId());
        LICENSE.setLevel(ThemisLicense.SPECIALAPPLICATION);
        // Below FULL, analyse returns the licence message instead of a summary.
        assertEquals("Es ist keine gültige Lizenz vorhanden.", sync.analyse(true));
        LICENSE.setLevel(ThemisLicense.FULL);
        String summary = sync.analyse(true);
        assertTrue(summary, summary.contains("2 Listen") && summary.endsWith("Es gibt Konflikte"));
        SynchronisationConflict conflict = (SynchronisationConflict) sync.getConflictTasks().get(0);
        // The door's description was changed on both sides; it is resolved in favour of the work
        // project, and every other conflict in favour of the master.
        assertEquals("[Beschreibung, Beobachtungen, Ereignis]", conflict.getConflicts().toString());
        for (SynchronisationConflict.Conflict c : conflict.getConflicts()) {
            c.solution = "description".equals(c.att) ? SynchronisationConflict.USE_WORK : SynchronisationConflict.USE_MASTER;
        }
        // Once each conflict has a solution, the result no longer reports conflicts, and execute
        // may run.
        assertTrue(sync.getResult().endsWith("Keine Konflikte"));
        sync.execute(new LoggerProgressHandler(work.getLogger(), "sync"));

        assertEquals("klemmt stark", inMaster(s.first).getTitle());
        // 'Buche' wins because of USE_WORK on the description.
        assertEquals("Buche", inMaster(s.location).getAttributeValue("description"));
        // list terms have the same ids in both projects
        work.getKeytable("priority").load();
        master.getKeytable("priority").load();
        for (String term : new String[] {"Hoch", "Mittel"}) {
            assertEquals(work.getKeytable("priority").getIdByTerm(term, "de"), master.getKeytable("priority").getIdByTerm(term, "de"));
        }
        // 'Hoch' is not added twice: the master ends with the two terms 'Hoch' and 'Mittel'.
        assertEquals(2, master.getKeytable("priority").getIds().size());
        assertEquals(2, ((CmsPlan) inMaster(s.plan)).getPlanfiles().size());
        // the work's new contact is replaced by the master's contact of that name
        assertEquals(Collections.singletonMap("Glaserei", (int) glazier.getId()), master.getTemplateManger().loadExistingContacts());
    }

    @Test
    public void referenceToTheMinimumIdIsNotMoved() {
        ThemisProject project = ThemisTestSupport.create("ids");
        CmsPlan plan = ThemisTestSupport.reload(project, ThemisTestSupport.sample(project).plan);
        long planfile = plan.getCurrentPlanfileId();
        // The plan's current plan file id is passed as the second argument.
        new UpdateMultipleElementIds(project, planfile, 1000).execute();
        // the plan's reference to the plan file at the minimum id stays
        assertEquals(Long.valueOf(planfile), project.getDatastorage().executeQuery("SELECT currentplanfile FROM tdtaeleplan", true)
                .firstRow().getLong("currentplanfile"));
    }
}
