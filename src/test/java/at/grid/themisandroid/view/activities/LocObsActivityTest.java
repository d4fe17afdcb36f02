/*
 * Drives the combined location and observation editor under Robolectric, starting it from an
 * opened main screen, changing fields, saving through a menu action and handing the result back.
 * It then reloads the edited elements from the current project to check titles, numbers and
 * location links. Each test builds a fresh sample project with a full licence. The UI steps (open,
 * started, field, save, returnResult, settle, row, menu, shows) come from EditorTestSupport, and
 * every editor is saved and its result returned to its parent before the stored data is checked.
 */
package at.grid.themisandroid.view.activities;

import static at.grid.themisandroid.AppTestSupport.texts;
import static at.grid.themisandroid.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The combined location / observation editor, started from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LocObsActivityTest {

    /**
     * The generic return is an unchecked cast. A caller that assigns the result to the wrong
     * element type fails with a ClassCastException at that assignment, not inside this method.
     */
    private static <T extends CmsElement> T load(long id) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        // Elements are loaded for the project's own user, which is the same user under which each
        // test's editors save.
        return (T) project.loadElement(id, project.getUser());
    }

    @Test
    public void editsALocationAndItsObservationAndAddsAnObservation() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);

        LocObsActivity.start(main, s.location);
        LocObsActivity edit = started(main, LocObsActivity.class);
        // The later assertion reads the title, so on a location the field labelled "Gegenstand" is
        // the one that holds the title.
        field(edit.findViewById(R.id.page), "Gegenstand").setText("Haustür");
        save(edit, R.id.action_save_and_close);
        returnResult(edit, main);
        assertEquals("Haustür", load(s.location).getTitle());

        // the observations tab, an observation of it, then back to the location
        LocObsActivity.start(main, s.location);
        edit = started(main, LocObsActivity.class);
        edit.findViewById(R.id.nav_observations).performClick();
        settle();
        // Row 1 of the observations tab must be the location's second observation, "[1.2]
        // Kratzer", which follows "[1.1]" at row 0.
        View kratzer = row((RecyclerView) edit.findViewById(R.id.page).findViewById(R.id.recycler_view), 1);
        assertTrue(texts(kratzer).contains("[1.2] Kratzer"));
        kratzer.performClick();
        settle();
        field(edit.findViewById(R.id.page), "Titel").setText("Kratzer tief");
        save(edit, R.id.action_save_and_close);
        returnResult(edit, main);
        CmsObservation second = load(s.second);
        assertEquals("Kratzer tief", second.getTitle());
        // Changing the title leaves the observation's number at 2, which matches the "[1.2]" label
        // shown before the edit.
        assertEquals(2L, second.getAttributeValueLong("number"));

        // This overload opens the editor on a new observation of the location on the sample plan.
        // The two -1 values and the null are passed exactly as shown.
        LocObsActivity.start(main, "observation", s.location, -1, -1, s.plan, null);
        edit = started(main, LocObsActivity.class);
        field(edit.findViewById(R.id.page), "Titel").setText("Schloss fehlt");
        save(edit, R.id.action_save_and_close);
        // The new element's id is only known from the editor's result intent, under
        // "observation_id". It is -1 if the extra is missing.
        long id = shadowOf(edit).getResultIntent().getLongExtra("observation_id", -1);
        returnResult(edit, main);
        CmsObservation added = load(id);
        assertEquals("Schloss fehlt", added.getTitle());
        assertEquals(s.location, added.getLocation().getId());
        // The new observation is numbered 3, the next number after the location's two existing
        // observations.
        assertEquals(3L, added.getAttributeValueLong("number"));
    }

    @Test
    public void anObservationAddedWithItsButtonStaysWithItsLocation() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        LocObsActivity.start(main, s.location);
        LocObsActivity edit = started(main, LocObsActivity.class);
        // no templates: the button goes straight on to an empty observation
        edit.findViewById(R.id.fab_left).performClick();
        // The add button starts the plain element editor from the location editor, so the location
        // editor, not main, is the parent that gets the result back.
        EditEleActivity add = started(edit, EditEleActivity.class);
        field(add.findViewById(R.id.viewpager), "Titel").setText("Schloss fehlt");
        // The element editor saves with action_submit, whereas the combined editor uses
        // action_save_and_close.
        save(add, R.id.action_submit);
        long id = shadowOf(add).getResultIntent().getLongExtra("observation_id", -1);
        returnResult(add, edit);
        edit.findViewById(R.id.nav_observations).performClick();
        settle();
        // listed with the location's two
        assertEquals(3, ((RecyclerView) edit.findViewById(R.id.page).findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // The outer editor must still be saved and closed, or the run would end with it open.
        save(edit, R.id.action_save_and_close);
        returnResult(edit, main);

        // The observation's "location" relation is read after the project is reopened. This checks
        // the stored link rather than what the open screens hold.
        reopen(s);
        assertEquals(s.location, CmsUtils.getFirstElementId(load(id), "location"));
    }

    @Test
    public void anEmptyTitleKeepsTheEditorOpen() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        LocObsActivity.start(main, s.first);
        LocObsActivity edit = started(main, LocObsActivity.class);
        // Clearing the title of the first observation should make saving fail validation.
        field(edit.findViewById(R.id.page), "Titel").setText("");
        menu(edit, R.id.action_save_and_close);
        // The validation message names the missing field as "Required: Title".
        shows(edit, "Required: Title");
        settle();
        assertFalse(edit.isFinishing());
        // the saving dialog is gone again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The stored title is still "klemmt", so nothing was written by the failed save.
        assertEquals("klemmt", load(s.first).getTitle());

        // the same for a location
        LocObsActivity.start(main, s.location);
        edit = started(main, LocObsActivity.class);
        // For a location the title field is labelled "Gegenstand". Only the editor staying open
        // and the dialog closing are checked here, not a message.
        field(edit.findViewById(R.id.page), "Gegenstand").setText("");
        menu(edit, R.id.action_save_and_close);
        settle();
        assertFalse(edit.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
