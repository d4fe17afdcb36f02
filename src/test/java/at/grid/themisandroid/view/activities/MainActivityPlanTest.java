/*
 * Opens the sample project's plan on the main screen, draws it under Robolectric until its image
 * is ready, and then taps, moves and places locations on it. The results are checked in the stored
 * position and plan relation and in the location list. The plan view is looked up anew each time
 * the plan is shown, because a cancelled or confirmed placement makes the screen load the plan
 * again. Taps are sent as raw touch events in view coordinates, while positions are given in plan
 * source coordinates through sourceToViewCoord and setScaleAndCenter.
 */
package at.grid.themisandroid.view.activities;

import static at.grid.themisandroid.AppTestSupport.click;
import static at.grid.themisandroid.AppTestSupport.draw;
import static at.grid.themisandroid.AppTestSupport.idle;
import static at.grid.themisandroid.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import at.grid.cms.storage.DataRecord;

import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.view.PlanView;
import at.grid.themisandroid.view.adapters.ParentWrapper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The plan of an opened project (PlanScreen, PlanView, PlanDrawer, DrawableLocation): its
 * locations, a tap on one, moving one and placing one that has no plan yet
 * (PositionConfirmClickListener).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPlanTest {

    /**
     * The sample project and main screen are set again before each test.
     */
    private AppTestSupport.Sample s;
    private MainActivity main;
    /**
     * The plan view stays null until showPlan has run, and every showPlan call replaces it.
     */
    private PlanView plan;

    @Before
    public void open() {
        s = AppTestSupport.createProject(ThemisLicense.FULL);
        main = AppTestSupport.open(s.folder);
    }

    /** Draws the plan as the screen does, until its image is ready. */
    private void showPlan() {
        plan = main.findViewById(R.id.attribute_plan_image);
        // The image becomes ready only through repeated drawing, not on the first layout pass.
        drawUntil(() -> plan.isReady());
    }

    /**
     * On each poll of waitFor the plan is drawn once before the condition is tested, so anything
     * the view does while drawing can move forward between checks.
     */
    private void drawUntil(java.util.function.BooleanSupplier condition) {
        AppTestSupport.waitFor(() -> {
            draw(plan);
            return condition.getAsBoolean();
        });
    }

    /**
     * A down and an up event at the same point, 50 ms apart and with no meta state, make one tap.
     */
    private void tap(PointF at) {
        long time = SystemClock.uptimeMillis();
        plan.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        plan.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // The main looper is advanced one second so that anything posted with a delay after the
        // touch has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
    }

    /**
     * The argument "place" clicks the "place on plan" entry of the bottom sheet. Any other string
     * clicks "view on plan".
     */
    private void sheet(String item) {
        click(main.bottomSheet, main.getString(item.equals("place") ? R.string.place_on_plan : R.string.view_on_plan));
    }

    @Test
    public void thePlanShowsItsLocationsAndATapOpensTheLocationsSheet() {
        // Choosing the plan by its title in the plan list opens it.
        click(main.findViewById(R.id.fragment_container), "Erdgeschoss");
        showPlan();
        assertEquals("Erdgeschoss", main.getSupportActionBar().getSubtitle());
        assertEquals(1, plan.numLocations());
        assertTrue(plan.isLocationOnPlan(s.location));

        // The point (5, 5) is in view pixels near the corner, away from the location, so the tap
        // must not open a sheet.
        tap(new PointF(5, 5));
        assertFalse(main.bottomSheet.isSheetShowing());
        // The sample location lies at source point (100, 100), which is converted to view pixels
        // for the tap.
        tap(plan.sourceToViewCoord(100, 100));
        List<String> sheet = texts(main.bottomSheet.getSheetView());
        assertTrue(sheet.toString(), sheet.contains(main.getString(R.string.place_on_plan)));

        // back: the sheet, then the plan list
        main.onBackPressed();
        main.onBackPressed();
        idle();
        assertTrue(texts(main.findViewById(R.id.fragment_container)).contains("Erdgeschoss"));
        // The subtitle returns to the plan count once the list shows again.
        assertEquals("1 plan", main.getSupportActionBar().getSubtitle());
    }

    @Test
    public void aLocationIsMovedOnThePlan() {
        // the location list is loaded first, so that it has the location's row
        main.findViewById(R.id.navigation_locations).performClick();
        idle();
        main.findViewById(R.id.navigation_plans).performClick();
        idle();
        click(main.findViewById(R.id.fragment_container), "Erdgeschoss");
        showPlan();
        tap(plan.sourceToViewCoord(100, 100));
        sheet("place");
        // the plan zooms to the location, then it can be moved
        drawUntil(() -> main.planScreen.isChangePosition());
        View confirm = main.findViewById(R.id.fab_position_confirm);
        // The confirm button appears only while a position is being changed.
        assertEquals(View.VISIBLE, confirm.getVisibility());

        // the plan is moved under the centre, which marks the new position
        plan.setScaleAndCenter(plan.getScale(), new PointF(250, 150));
        // A draw after moving lets the view take the new centre before confirm reads it.
        draw(plan);
        confirm.performClick();
        idle();
        // The stored position has the form "POINT(x y)". Dropping ".0" makes the check independent
        // of decimals, so "POINT(250.0 150.0)" is compared as "POINT(250 150)".
        assertEquals("POINT(250 150)", CmsUtils.loadElement(s.location).getAttributeValue("position").replace(".0", ""));
        assertFalse(main.planScreen.isChangePosition());
        // the location list shows it there too
        main.findViewById(R.id.navigation_locations).performClick();
        idle();
        String listed = null;
        // Every row is scanned for the one whose meta_id is the location. If none matches, listed
        // stays null, String.valueOf turns it into "null", and the assertion fails showing that.
        for (ParentWrapper<DataRecord> row : main.locationsList) {
            if (row.getEle().getLong("meta_id") == s.location) {
                listed = row.getEle().getString("position");
            }
        }
        assertEquals("POINT(250 150)", String.valueOf(listed).replace(".0", ""));
    }

    /** "Place on plan" on "Fenster" in the location list, on the plan chosen then. */
    private void placeFree() {
        main.findViewById(R.id.navigation_locations).performClick();
        // The list is laid out again so its rows exist before they are searched.
        AppTestSupport.relayout(main.findViewById(R.id.fragment_container));
        for (View row : main.findViewById(R.id.fragment_container).getTouchables()) {
            // Only the long-clickable view holding the text is pressed, not the nested views that
            // share it.
            if (texts(row).contains("[2] Fenster") && row.isLongClickable()) {
                row.performLongClick();
            }
        }
        idle();
        sheet("place");
        // The plan chooser dialog offers plans by title, and "Erdgeschoss" is the sample's only
        // plan.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Erdgeschoss");
        showPlan();
    }

    @Test
    public void aLocationWithoutPlanIsPlacedOnTheChosenPlanOrNot() {
        placeFree();
        // The location without a plan is drawn on the chosen plan as soon as placing starts,
        // before anything is confirmed.
        assertTrue(plan.isLocationOnPlan(s.free));
        assertTrue(main.placeOnPlan);

        // cancelled: the plan shows again without it
        main.findViewById(R.id.fab_position_cancel).performClick();
        // Cancelling loads the plan again, so the view is fetched and drawn anew.
        showPlan();
        assertFalse(plan.isLocationOnPlan(s.free));
        // The main action button is visible again once placing has ended.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());

        placeFree();
        // Centring the plan on source point (300, 200) chooses that point as the new position.
        plan.setScaleAndCenter(plan.getScale(), new PointF(300, 200));
        draw(plan);
        main.findViewById(R.id.fab_position_confirm).performClick();
        idle();
        CmsLocation placed = CmsUtils.loadElement(s.free);
        // Confirming also sets the location's plan relation to the chosen plan, besides the
        // position.
        assertEquals(s.plan, placed.getRelationAttribute("plan").getFirstElementId());
        assertEquals("POINT(300 200)", placed.getAttributeValue("position").replace(".0", ""));
        // the plan loads again, with it
        showPlan();
        assertTrue(plan.isLocationOnPlan(s.free));
        assertFalse(main.placeOnPlan);
    }

    @Test
    public void aPlanWithoutImageFailsBackToThePlanList() {
        // The new plan has only a title and no image, so loading it must fail.
        CmsPlan empty = CmsUtils.createElement("plan");
        empty.setAttributeValue("title", "Leer");
        empty.save();
        // The plan is shown by id. The -1 is passed as given.
        main.showPlan(empty.getId(), -1);
        idle();
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.failed_to_load_plan)));
        // After the failure message, the subtitle is again the plan list's count.
        assertEquals("1 plan", main.getSupportActionBar().getSubtitle());
    }
}
