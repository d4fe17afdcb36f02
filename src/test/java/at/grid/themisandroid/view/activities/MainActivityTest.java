/*
 * Checks the main screen of an opened sample project: which rows and counts each of its three
 * lists shows, how filters narrow them or are refused, how swipes and the long-press action sheet
 * set observations done, and how copying, editing, deleting and opening the plan work from the
 * sheet. Lists are read as their visible texts, with the action-bar subtitle put first, so index 0
 * is always the count and rows begin at index 1. Swipes call the list's ItemTouchHelper callback
 * directly through reflection, and started activities are read from the Robolectric shadow rather
 * than launched.
 */
package at.grid.themisandroid.view.activities;

import static at.grid.themisandroid.AppTestSupport.click;
import static at.grid.themisandroid.AppTestSupport.clickDialogButton;
import static at.grid.themisandroid.AppTestSupport.idle;
import static at.grid.themisandroid.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.Filter;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The main screen of an opened project: its lists, filters, swipes and action sheet. The screen
 * is tall enough to show every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class MainActivityTest {

    /**
     * Both fields are set again before each test from a fresh sample project.
     */
    private AppTestSupport.Sample s;
    private MainActivity main;

    @Before
    public void open() {
        s = AppTestSupport.createProject(ThemisLicense.FULL);
        main = AppTestSupport.open(s.folder);
    }

    /**
     * Clicks a bottom navigation item, runs pending work, and returns the subtitle followed by the
     * rows.
     */
    private List<String> show(int item) {
        main.findViewById(item).performClick();
        idle();
        return shown();
    }

    /** The list shown, laid out again. */
    private RecyclerView list() {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The list is laid out again before use, so views and view holders match the current data.
        AppTestSupport.relayout(list);
        return list;
    }

    /** The subtitle (the count), then the rows of the list shown. */
    private List<String> shown() {
        List<String> texts = texts(list());
        // The subtitle goes in at index 0, which is why tests compare get(0) with a count such as
        // "2 observations".
        texts.add(0, main.getSupportActionBar().getSubtitle().toString());
        return texts;
    }

    /** A swipe of the row at the adapter position, as the list's ItemTouchHelper reports it. */
    private void swipe(int position, int direction) throws Exception {
        RecyclerView list = list();
        // The ItemTouchHelper is expected to be the list's second item decoration, at index 1. If
        // it is anything else, the cast fails.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(1);
        // The callback is private, so it is read by reflection and called as if a swipe had
        // finished, without sending any touch gestures.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), direction);
        idle();
    }

    private static boolean done(long observationId) {
        // An observation counts as done when its "done" boolean attribute is set.
        return ((CmsObservation) CmsUtils.loadElement(observationId)).getBooleanAttribute("done").isSet();
    }

    private void longClick(String row) {
        View view = list();
        for (View v : view.getTouchables()) {
            // The first touchable view that holds the text and accepts long clicks is pressed, and
            // only that one.
            if (texts(v).contains(row) && v.isLongClickable()) {
                v.performLongClick();
                idle();
                return;
            }
        }
        // If no row matches, the error lists every visible text to show what was there instead.
        throw new AssertionError("no row " + row + ": " + texts(view));
    }

    @Test
    public void showsThePlansLocationsAndObservationsOfTheProject() {
        List<String> plans = show(R.id.navigation_plans);
        // Index 0 is the subtitle, which shows one plan.
        assertEquals("1 plan", plans.get(0));
        assertTrue(plans.toString(), plans.contains("Erdgeschoss"));
        // The plan's location count is missing until the location list has been loaded once.
        assertFalse(plans.contains("1 location"));

        List<String> locations = show(R.id.navigation_locations);
        assertEquals("2 locations", locations.get(0));
        // "[1] Tür" is the first row, at index 1 right after the subtitle.
        assertEquals(locations.toString(), 1, locations.indexOf("[1] Tür"));
        // Each location's observations follow it, and the second location follows the last
        // observation of the first, so observations are listed nested under their location.
        assertTrue(locations.indexOf("[1.1] klemmt") > 1);
        assertTrue(locations.indexOf("[2] Fenster") > locations.indexOf("[1.2] Kratzer"));

        List<String> observations = show(R.id.navigation_observations);
        assertEquals("2 observations", observations.get(0));
        // Observations are ordered by number, so "[1.1]" comes before "[1.2]".
        assertTrue(observations.indexOf("[1.2] Kratzer") > observations.indexOf("[1.1] klemmt"));

        // the location list counted the locations per plan
        assertTrue(show(R.id.navigation_plans).contains("1 location"));
    }

    @Test
    public void filtersNarrowTheListsAndNeedWhatTheyFilterBy() {
        show(R.id.navigation_observations);
        // The defect filter keeps only the one observation that counts as a defect, and "[1.2]
        // Kratzer" drops out.
        shadowOf(main).clickMenuItem(R.id.filter_defects);
        idle();
        assertEquals(Filter.DEFECT_FILTER, ProjectController.getInstance().getCurrentFilter());
        List<String> observations = shown();
        assertEquals(observations.toString(), "1 observation", observations.get(0));
        assertFalse(observations.contains("[1.2] Kratzer"));

        // the plan filter needs a plan shown, the event filter a current event
        shadowOf(main).clickMenuItem(R.id.filter_plan);
        shadowOf(main).clickMenuItem(R.id.filter_event);
        idle();
        // Neither refused filter replaced the defect filter that was active before.
        assertEquals(Filter.DEFECT_FILTER, ProjectController.getInstance().getCurrentFilter());
        List<String> messages = texts(main.findViewById(R.id.main_content));
        // The refusal of the event filter shows the no_event_selected message.
        assertTrue(messages.toString(), messages.contains(main.getString(R.string.no_event_selected)));

        shadowOf(main).clickMenuItem(R.id.filter_none);
        idle();
        // Turning the filter off brings the count back to two.
        assertEquals("2 observations", shown().get(0));

        // the plan shown
        show(R.id.navigation_plans);
        click(main.findViewById(R.id.fragment_container), "Erdgeschoss");
        // With a plan open, the plan filter is accepted.
        shadowOf(main).clickMenuItem(R.id.filter_plan);
        idle();
        assertEquals(Filter.PLAN_FILTER, ProjectController.getInstance().getCurrentFilter());
        List<String> locations = show(R.id.navigation_locations);
        // Only the location on the shown plan stays, and "[2] Fenster", which has no plan, drops
        // out.
        assertEquals("1 location", locations.get(0));
        assertFalse(locations.contains("[2] Fenster"));
    }

    @Test
    public void theFirstLocationIsListedWithoutObservations() {
        // With both observations removed, the locations are still counted and listed.
        CmsUtils.loadElement(s.first).remove();
        CmsUtils.loadElement(s.second).remove();
        List<String> locations = show(R.id.navigation_locations);
        assertEquals("2 locations", locations.get(0));
        assertTrue(locations.toString(), locations.contains("[1] Tür"));
    }

    @Test
    public void swipingRightSetsDoneAndLeftLeavesIt() throws Exception {
        // done takes the date of the current event
        ThemisApplication.getInstance().getProject().setCurrentEvent((CmsEvent) CmsUtils.loadElement(s.event));
        show(R.id.navigation_observations);
        // A left swipe on row 0 leaves the first observation not done.
        swipe(0, ItemTouchHelper.LEFT);
        assertFalse(done(s.first));
        swipe(0, ItemTouchHelper.RIGHT);
        assertTrue(done(s.first));

        // under the defect filter a defect set done leaves the list
        CmsObservation first = (CmsObservation) CmsUtils.loadElement(s.first);
        // Reset so that the next swipe starts from not done.
        first.getBooleanAttribute("done").setValue(false);
        first.save();
        shadowOf(main).clickMenuItem(R.id.filter_defects);
        show(R.id.navigation_locations);
        // In the location list, row 1 is "[1.1] klemmt", just below its location at row 0.
        swipe(1, ItemTouchHelper.RIGHT);
        assertTrue(done(s.first));
        // Once done, the observation is no longer a defect and leaves the filtered list.
        assertFalse(shown().contains("[1.1] klemmt"));
        shadowOf(main).clickMenuItem(R.id.filter_none);
        idle();

        // a location: all its observations, after a yes
        first.getBooleanAttribute("done").setValue(false);
        first.save();
        show(R.id.navigation_locations);
        // Row 0 is the location "[1] Tür", so the swipe asks a question first. "No" changes
        // nothing, and "yes" sets its observation done.
        swipe(0, ItemTouchHelper.RIGHT);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(done(s.first));
        swipe(0, ItemTouchHelper.RIGHT);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(done(s.first));
    }

    @Test
    public void theActionSheetWorksOnTheLocation() {
        show(R.id.navigation_locations);
        // done needs the current event
        longClick("[1] Tür");
        // With no current event, "all done" shows no_event_selected and sets nothing.
        click(main.bottomSheet, main.getString(R.string.all_done));
        assertTrue(texts(main.findViewById(R.id.main_content)).contains(main.getString(R.string.no_event_selected)));
        assertFalse(done(s.first));
        ThemisApplication.getInstance().getProject().setCurrentEvent((CmsEvent) CmsUtils.loadElement(s.event));

        // "[2] Fenster" has no plan, so its sheet offers "place on plan" but not "view on plan".
        longClick("[2] Fenster");
        List<String> sheet = texts(main.bottomSheet);
        assertTrue(sheet.toString(), sheet.contains(main.getString(R.string.place_on_plan)));
        assertFalse(sheet.contains(main.getString(R.string.view_on_plan)));
        click(main.bottomSheet, main.getString(R.string.copy_location));
        // Copying creates a new location with the same title and opens it in the element editor,
        // whose id travels as "location_id".
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(EditEleActivity.class.getName(), editor.getComponent().getClassName());
        long copy = editor.getLongExtra("location_id", -1);
        assertNotEquals(s.free, copy);
        assertEquals("Fenster", CmsUtils.loadElement(copy).getAttributeValue("title"));

        longClick("[1] Tür");
        click(main.bottomSheet, main.getString(R.string.edit));
        // "Edit" opens the combined editor with the location's id as "element_id".
        Intent combined = shadowOf(main).getNextStartedActivity();
        assertEquals(LocObsActivity.class.getName(), combined.getComponent().getClassName());
        assertEquals(s.location, combined.getLongExtra("element_id", -1));

        longClick("[1] Tür");
        click(main.bottomSheet, main.getString(R.string.show_checklist));
        // The checklist starts at the location, whose id is passed as "start_id".
        Intent checklist = shadowOf(main).getNextStartedActivity();
        assertEquals(ChecklistActivity.class.getName(), checklist.getComponent().getClassName());
        assertEquals(s.location, checklist.getLongExtra("start_id", -1));

        longClick("[1] Tür");
        click(main.bottomSheet, main.getString(R.string.all_done));
        // Once a current event is set, "all done" on the location asks first and, after "yes",
        // sets its observation done.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(done(s.first));

        longClick("[2] Fenster");
        click(main.bottomSheet, main.getString(R.string.delete));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        CmsElement deleted = CmsUtils.loadElement(s.free);
        // A deleted element either can no longer be loaded or is marked as trash, and either is
        // accepted.
        assertTrue(deleted == null || deleted.isTrash());
        assertFalse(shown().contains("[2] Fenster"));

        longClick("[1] Tür");
        click(main.bottomSheet, main.getString(R.string.view_on_plan));
        // "View on plan" opens the location's plan, whose title becomes the subtitle.
        assertEquals("Erdgeschoss", main.getSupportActionBar().getSubtitle());
        assertTrue(main.findViewById(R.id.attribute_plan_image).isShown());
    }

    @Test
    public void anObservationDoneBeforeTheLocationsAreShownLeavesThemAllListed() {
        ThemisApplication.getInstance().getProject().setCurrentEvent((CmsEvent) CmsUtils.loadElement(s.event));
        show(R.id.navigation_observations);
        longClick("[1.1] klemmt");
        // Setting done from the sheet needs no confirmation, unlike "all done" on a location.
        click(main.bottomSheet, main.getString(R.string.set_done));
        assertTrue(done(s.first));
        List<String> locations = show(R.id.navigation_locations);
        // Both locations are still listed, including "[2] Fenster", after an observation was set
        // done before the location list was ever shown.
        assertEquals("2 locations", locations.get(0));
        assertTrue(locations.toString(), locations.contains("[2] Fenster"));
    }
}
