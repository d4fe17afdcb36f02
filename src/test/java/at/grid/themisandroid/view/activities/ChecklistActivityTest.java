/*
 * Tests ChecklistActivity, which goes through a location's observations one at a time from the
 * action sheet or from start(). Buttons mark an observation done or checked, and can make new
 * defects through EditEleActivity. Leaving through home returns the ids of the changed
 * observations as strings. The last test sends RxJava's new-thread work to a TestScheduler, so the
 * observation can be removed while its load is still waiting.
 */
package at.grid.themisandroid.view.activities;

import static at.grid.themisandroid.AppTestSupport.texts;
import static at.grid.themisandroid.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import android.app.Dialog;
import android.widget.ListView;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;
import at.grid.themisandroid.view.fragments.TemplateFragment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The checklist of a location's observations, started from the main screen's action sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class ChecklistActivityTest {

    @Test
    public void walksThroughTheObservations() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        ThemisProject project = ThemisApplication.getInstance().getProject();
        // Opens the action sheet for the first row of the observation list and picks the checklist
        // entry.
        sheet(main, row(main, R.id.navigation_observations, 0), R.string.show_checklist);
        ChecklistActivity checklist = started(main, ChecklistActivity.class);
        // The title shows the position and the count: the sample location has two observations.
        assertEquals("Checklist 1 / 2", checklist.getSupportActionBar().getTitle());
        assertTrue(texts(checklist.findViewById(R.id.container1)).containsAll(Arrays.asList("1.1 Tür - klemmt", "Checked")));

        checklist.findViewById(R.id.fab_done).performClick();
        settle();
        assertTrue(texts(checklist.findViewById(R.id.container1)).contains("Checked and done"));
        // Done is saved at once: the observation loaded again from the project is done.
        assertTrue(((CmsObservation) project.loadElement(s.first, project.getUser())).isDone());

        // Going back from the first observation wraps to the last, 2 / 2.
        checklist.previous(null);
        settle();
        assertEquals("Checklist 2 / 2", checklist.getSupportActionBar().getTitle());
        checklist.findViewById(R.id.fab_checked).performClick();
        settle();
        assertTrue(texts(checklist.findViewById(R.id.container1)).containsAll(Arrays.asList("1.2 Tür - Kratzer", "Checked")));

        // a defect made from the check, edited and kept
        checklist.findViewById(R.id.fab_new).performClick();
        click(checklist.findViewById(R.id.bottom_sheet), "Defect from check");
        EditEleActivity defect = started(checklist, EditEleActivity.class);
        // A defect made from a check gets the check's title after the "Defect from check:" prefix.
        assertEquals("Defect from check: Kratzer", field(defect.findViewById(R.id.viewpager), "Titel").getText().toString());
        save(defect, R.id.action_finish);
        // The new defect's id comes back in the "observation_id" extra, with -1 if it is missing.
        CmsObservation copy = (CmsObservation) project.loadElement(
                shadowOf(defect).getResultIntent().getLongExtra("observation_id", -1), project.getUser());
        returnResult(defect, checklist);
        assertTrue(copy.isOfType(CmsObservation.TYPE_DEFECT));

        // Going forward from the last observation wraps to the first again.
        checklist.next(null);
        settle();
        assertEquals("Checklist 1 / 2", checklist.getSupportActionBar().getTitle());
        menu(checklist, android.R.id.home);
        // The result lists exactly the two sample observations, in order, as strings; the defect
        // copied from the check is not in it.
        assertEquals(Arrays.asList(s.first + "", s.second + ""),
                shadowOf(checklist).getResultIntent().getStringArrayListExtra("changedObservations"));
        returnResult(checklist, main);
    }

    @Test
    public void aNewDefectIsMadeFromADefectTemplate() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        // Adds one defect template and one check template, so the chooser can be seen to filter by
        // type.
        prepare(s, project -> {
            for (long type : new long[] {CmsObservation.TYPE_DEFECT, CmsObservation.TYPE_CHECK}) {
                CmsElement template = project.createElement("observationtemplate");
                template.setAttributeValue("title", type == CmsObservation.TYPE_DEFECT ? "Riss" : "Sichtprüfung");
                template.getKeyAttribute("type").setValue(type);
                assertTrue(template.save());
            }
        });
        MainActivity main = open(s);
        ChecklistActivity.start(main, s.location);
        ChecklistActivity checklist = started(main, ChecklistActivity.class);
        checklist.findViewById(R.id.fab_new).performClick();
        click(checklist.findViewById(R.id.bottom_sheet), "New defect");
        TemplateFragment chooser = templates(checklist);
        // Only the defect template is offered for a new defect.
        assertEquals(1, ((ListView) chooser.getView().findViewById(R.id.list)).getAdapter().getCount());
        choose(chooser, "Riss");
        EditEleActivity defect = started(checklist, EditEleActivity.class);
        assertEquals("Riss", field(defect.findViewById(R.id.viewpager), "Titel").getText().toString());
        save(defect, R.id.action_finish);
        long id = shadowOf(defect).getResultIntent().getLongExtra("observation_id", -1);
        returnResult(defect, checklist);
        menu(checklist, android.R.id.home);
        // The id of the defect made from the template is among the changed observations returned.
        assertTrue(shadowOf(checklist).getResultIntent().getStringArrayListExtra("changedObservations").contains(id + ""));
    }

    @Test
    public void doneAndCheckedKeepTheTextsEnteredWithThem() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        // Turns on the description attribute, so its field appears in the checklist's second
        // container.
        ThemisApplication.getInstance().getSettings().getObservationAttribute("description").setUsed(true);
        ThemisProject project = ThemisApplication.getInstance().getProject();
        // Starts on an observation id instead of a location.
        ChecklistActivity.start(main, s.first);
        ChecklistActivity checklist = started(main, ChecklistActivity.class);
        field(checklist.findViewById(R.id.container2), "Beschreibung").setText("Scharnier locker");
        checklist.findViewById(R.id.fab_done).performClick();
        settle();
        CmsObservation first = (CmsObservation) project.loadElement(s.first, project.getUser());
        assertTrue(first.isDone());
        // The text typed before pressing done is saved with it.
        assertEquals("Scharnier locker", first.getAttributeValue("description"));

        checklist.next(null);
        settle();
        field(checklist.findViewById(R.id.container2), "Beschreibung").setText("Lack ab");
        checklist.findViewById(R.id.fab_checked).performClick();
        settle();
        CmsObservation second = (CmsObservation) project.loadElement(s.second, project.getUser());
        // Checked marks the observation as controlled in the current event and keeps its
        // description.
        assertTrue(second.isControlledInCurrentEvent());
        assertEquals("Lack ab", second.getAttributeValue("description"));
    }

    @Test
    public void aDefectPickedWhenTheObservationDidNotLoadLeavesNoLoadingDialog() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        // background work waits until the test lets it run
        TestScheduler later = new TestScheduler();
        // Each new-thread scheduler is replaced by the test scheduler, so the work runs only when
        // triggerActions() is called.
        RxJavaPlugins.setNewThreadSchedulerHandler(scheduler -> later);
        try {
            // The three arrays are read by the same index: the observation to start on, the menu
            // entry, and the loading text that must not stay on screen.
            long[] ids = {s.first, s.second};
            String[] items = {"New defect", "Defect from check"};
            int[] loading = {R.string.creating_defect, R.string.creating_copy_obs};
            for (int i = 0; i < ids.length; i++) {
                ChecklistActivity.start(main, ids[i]);
                ChecklistActivity checklist = started(main, ChecklistActivity.class);
                // the observation is gone before the details screen loads it
                CmsUtils.loadElement(ids[i]).remove();
                later.triggerActions();
                settle();
                checklist.findViewById(R.id.fab_new).performClick();
                click(checklist.findViewById(R.id.bottom_sheet), items[i]);
                later.triggerActions();
                settle();
                // No dialog that is still showing may hold the loading text of the entry picked.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    assertFalse(items[i], d.isShowing() && texts(d.getWindow().getDecorView()).contains(checklist.getString(loading[i])));
                }
            }
        } finally {
            // Resets the scheduler hooks even when an assertion fails, so other tests get normal
            // schedulers.
            RxJavaPlugins.reset();
        }
    }
}
