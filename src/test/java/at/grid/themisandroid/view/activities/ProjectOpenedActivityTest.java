/*
 * Tests MainActivity as the screen of an open project, using Robolectric activity controllers to
 * drive its lifecycle by hand. Before each test a sample project is created under the full licence
 * and opened. Each test then builds its own MainActivity and steps it through pause, saved state,
 * resume and delivered results. The open project lives in the application singleton and in
 * ProjectController, so destroying the controller between steps leaves no project open. The next
 * activity built must then reopen the project from its saved state.
 */
package at.grid.themisandroid.view.activities;

import static at.grid.themisandroid.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * A screen of an open project (ProjectOpenedActivity, here MainActivity): re-opened after the
 * app's process ended, or back to the project list; results of the screens it starts, queued
 * until it resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectOpenedActivityTest {

    /**
     * The sample project built for each test; the tests use its folder and its event and element
     * ids.
     */
    private AppTestSupport.Sample s;
    private MainActivity main;

    @Before
    public void open() {
        // The project is created and opened before every test, so each test starts with a project
        // already open.
        s = AppTestSupport.createProject(ThemisLicense.FULL);
        main = AppTestSupport.open(s.folder);
    }

    /** The screen the activity started for a result, of the class (the queue holds all started). */
    private static Intent startedForResult(Activity activity, Class<?> screen) {
        // Pops entries off the shadow's queue of activities started for a result, dropping those
        // for other screens. A matching entry must be queued, or the loop runs off the end of the
        // queue.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(screen.getName()));
        return started.intent;
    }

    @Test
    public void afterTheProcessEndedTheProjectOpensAgainWithItsEventAndList() {
        // Sets a current event before the screen is built, so its id can be compared once the
        // project is reopened from saved state.
        ThemisApplication.getInstance().getProject().setCurrentEvent((CmsEvent) CmsUtils.loadElement(s.event));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Switches to the observations tab so that the restored screen's subtitle counts
        // observations.
        controller.get().findViewById(R.id.navigation_observations).performClick();
        idle();
        Bundle state = new Bundle();
        // Pauses before saving state, in the order Android uses before a process can be killed;
        // the bundle is all the new activity gets.
        controller.pause().saveInstanceState(state);
        // Closing the project through the controller plays the part of the ended process; the
        // assertion below confirms that nothing is open.
        ProjectController.getInstance().destroy();
        idle();
        assertFalse(ThemisApplication.getInstance().isProjectOpen());

        // Passing the saved bundle to setup makes the new activity restore from it and reopen the
        // project that was closed.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        idle();
        assertTrue(ThemisApplication.getInstance().isProjectOpen());
        assertEquals(s.event, ThemisApplication.getInstance().getProject().getCurrentEventId());
        assertEquals("2 observations", again.getSupportActionBar().getSubtitle());

        // a project that cannot be opened: the project list says so
        state.putString("project_path", AppTestSupport.image(new File(s.folder, "no-project.png"), 2, 2).getAbsolutePath());
        ProjectController.getInstance().destroy();
        idle();
        ActivityController<MainActivity> failed = Robolectric.buildActivity(MainActivity.class).setup(state);
        // The failed reopen must start the project list with the "failed_reopening_project" flag
        // and finish the screen.
        Intent list = shadowOf(failed.get()).getNextStartedActivity();
        assertEquals(OpenProjectActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("failed_reopening_project", false));
        assertTrue(failed.get().isFinishing());
    }

    @Test
    public void resultsOfTheEditorsAndOfANewPlanRunWhenTheScreenResumes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = controller.get();
        // The locations tab lists the sample's locations; its row "[2] Fenster" opens that
        // location's editor for a result.
        screen.findViewById(R.id.navigation_locations).performClick();
        idle();
        // the location's editor (108) saves it
        AppTestSupport.click(screen.findViewById(R.id.fragment_container), "[2] Fenster");
        Intent editor = startedForResult(screen, EditEleActivity.class);
        // The test saves the new title itself, as the editor would, before the result comes back.
        CmsLocation location = CmsUtils.loadElement(s.free);
        location.setAttributeValue("title", "Dachfenster");
        location.save();
        // The result arrives while the screen is paused, so the list must not show the new title
        // yet.
        controller.pause();
        shadowOf(screen).receiveResult(editor, Activity.RESULT_OK, new Intent());
        assertFalse(AppTestSupport.texts(screen.findViewById(R.id.fragment_container)).contains("[2] Dachfenster"));
        controller.resume();
        // After resume, the list is laid out again so its rows bind to the reloaded location.
        AppTestSupport.relayout(screen.findViewById(R.id.fragment_container));
        assertTrue(AppTestSupport.texts(screen.findViewById(R.id.fragment_container)).contains("[2] Dachfenster"));

        // a new plan is shown; one that cannot be loaded is not
        CmsPlan plan = CmsUtils.createElement("plan");
        plan.setAttributeValue("title", "Keller");
        plan.addPlanFile(AppTestSupport.image(new File(s.folder, "keller.png"), 300, 200), 3000, new Date());
        plan.save();
        shadowOf(screen).clickMenuItem(R.id.add_plan_gallery);
        Intent addPlan = startedForResult(screen, AddPlanActivity.class);
        controller.pause();
        // The id 999999 belongs to no plan: no plan image appears and the subtitle stays at the
        // location count.
        shadowOf(screen).receiveResult(addPlan, Activity.RESULT_OK, new Intent().putExtra("plan_id", 999999L));
        controller.resume();
        idle();
        assertNull(screen.findViewById(R.id.attribute_plan_image));
        assertEquals("2 locations", screen.getSupportActionBar().getSubtitle());
        controller.pause();
        // With the saved plan's id, the screen shows that plan: its title becomes the subtitle and
        // its image is visible.
        shadowOf(screen).receiveResult(addPlan, Activity.RESULT_OK, new Intent().putExtra("plan_id", plan.getId()));
        controller.resume();
        idle();
        assertEquals("Keller", screen.getSupportActionBar().getSubtitle());
        assertTrue(screen.findViewById(R.id.attribute_plan_image).isShown());
    }
}
