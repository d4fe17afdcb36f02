/*
 * Checks editor rules through the UI under Robolectric: icon choice and derived area, the picture
 * limit and missing template action under the special application license, refusal to save without
 * a current event, the save prompt when leaving the combined location and observation editor, key
 * lists per project, empty dates and due dates set by picker or by repeat. Each test builds its
 * own sample project. Most switch attributes on in the application settings before starting the
 * editor, enter values into fields found by label, save, hand the result back and reload the
 * element to check what was stored. The helpers button() and due() click a row by its visible text
 * and read the first observation's due date.
 */
package at.grid.themisandroid.view.activities.editele;

import static at.grid.themisandroid.AppTestSupport.texts;
import static at.grid.themisandroid.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Spinner;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisTestSupport;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.view.activities.LocObsActivity;
import at.grid.themisandroid.view.activities.MainActivity;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rules of the editors: the icon chooser, sizes and areas, the picture limit of the special
 * application, saving without an event, leaving the combined editor, key lists and dates.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    /**
     * Loads as the project's user and returns a plain CmsElement; callers cast where they need a
     * subtype.
     */
    private static CmsElement load(long id) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        return project.loadElement(id, project.getUser());
    }

    /**
     * Opens the first row of the observations list (the sample's first observation) and returns
     * the editor that this click started.
     */
    private static EditEleActivity observation(MainActivity main) {
        row(main, R.id.navigation_observations, 0).performClick();
        return started(main, EditEleActivity.class);
    }

    @Test
    public void choosesAnIconAndComputesTheArea() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        // A one-slot array lets the lambda given to prepare store the icon's id, since a lambda
        // may capture only effectively final locals.
        long[] icon = new long[1];
        // The icon element is created in the project with the title "Feuerlöscher" and a 16 by 16
        // image file.
        prepare(s, project -> icon[0] = element(project, "icon", "Feuerlöscher", "file",
                AppTestSupport.image(new File(ThemisTestSupport.HOME, "loescher.png"), 16, 16)).getId());
        MainActivity main = open(s);
        // Icon and size are switched on after the main screen opens but before the location editor
        // starts.
        ThemisApplication.getInstance().getSettings().getLocationAttribute("icon").setUsed(true);
        ThemisApplication.getInstance().getSettings().getLocationAttribute("size").setUsed(true);
        // as a click on the location's row in the main screen's list
        EditEleActivity.startEditLoc(main, s.location);
        EditEleActivity edit = started(main, EditEleActivity.class);
        Spinner icons = views(edit.findViewById(R.id.viewpager), Spinner.class).get(0);
        // The new icon is at position 1 of the icon spinner, so selecting 1 picks it.
        assertEquals("Feuerlöscher", ((CmsElementSummary) icons.getAdapter().getItem(1)).getTitle());
        icons.setSelection(1);
        field(edit.findViewById(R.id.viewpager), "Breite").setText("2");
        field(edit.findViewById(R.id.viewpager), "Höhe").setText("1.5");
        // The area is derived as soon as the sizes are typed: width 2 times height 1.5 gives 3.0.
        assertEquals("3.0", field(edit.findViewById(R.id.viewpager), "Fläche").getText().toString());
        field(edit.findViewById(R.id.viewpager), "Durchmesser").setText("2");
        // Once a diameter is given the area follows it instead: pi times (2 / 2) squared is
        // 3.14159..., shown rounded to "3.14".
        assertEquals("3.14", field(edit.findViewById(R.id.viewpager), "Fläche").getText().toString());
        save(edit, R.id.action_submit);
        // Choosing an icon sets the "icon_changed" extra of the result.
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("icon_changed", false));
        returnResult(edit, main);
        CmsElement location = load(s.location);
        assertEquals(icon[0], location.getRelationAttribute("icon").getFirstElementId());
        // The stored "dimarea" keeps the rounded text shown in the field.
        assertEquals("3.14", location.getAttributeValue("dimarea"));
    }

    @Test
    public void theSpecialApplicationTakesOnePictureAndNoTemplates() {
        // a project of the special application, opened by it
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        // The license level is set both in the project's property and in the test license before
        // the project is opened.
        prepare(s, project -> project.setProjectProperty("license.level", "" + ThemisLicense.SPECIALAPPLICATION));
        ThemisTestSupport.LICENSE.setLevel(ThemisLicense.SPECIALAPPLICATION);
        MainActivity main = open(s);
        EditEleActivity edit = observation(main);
        // The first picture is taken with the capture button of the camera fragment.
        fab(edit, R.string.take_picture);
        ((at.grid.themisandroid.view.fragments.CameraViewFragment) edit.getSupportFragmentManager()
                .findFragmentByTag("CAMERA_VIEW_FRAG")).getView().findViewById(R.id.capture).performClick();
        settle();
        // After one picture, asking for another opens no camera fragment.
        fab(edit, R.string.take_picture);
        assertNull(edit.getSupportFragmentManager().findFragmentByTag("CAMERA_VIEW_FRAG"));
        fab(edit, R.string.choose_images);
        // Choosing images from the gallery starts no activity and shows "No more pictures
        // allowed." instead.
        assertNull(shadowOf(edit).getNextStartedActivityForResult());
        assertTrue(texts(edit.findViewById(R.id.main_content)).contains("No more pictures allowed."));
        menu(edit, android.R.id.home);
        returnResult(edit, main);

        // The long-press menu of an observation row lacks "Save as template" under this license.
        row(main, R.id.navigation_observations, 0).performLongClick();
        settle();
        assertFalse(texts(main.getWindow().getDecorView()).contains("Save as template"));
    }

    @Test
    public void withoutAnEventNoObservationIsSaved() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        // The folder is opened with AppTestSupport.open instead of the open(s) used elsewhere, so
        // no event is current.
        MainActivity main = AppTestSupport.open(s.folder);
        settle();
        // The empty loop drains the activities that opening started, so the next started() check
        // sees only the editor.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // what opening the project started
        }
        EditEleActivity edit = observation(main);
        field(edit.findViewById(R.id.viewpager), "Titel").setText("klemmt nicht");
        menu(edit, R.id.action_finish);
        assertFalse(edit.isFinishing());
        // With no event the finish is refused with "No event selected" and the editor stays open.
        assertTrue(texts(edit.findViewById(R.id.main_content)).contains("No event selected"));
        // The stored title is still "klemmt", so nothing was saved.
        assertEquals("klemmt", load(s.first).getTitle());
    }

    @Test
    public void leavingTheCombinedEditorAsksWhetherToSave() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        // Two rounds on the same location: the negative button first, then the positive one, each
        // with a new combined editor.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            LocObsActivity.start(main, s.location);
            LocObsActivity edit = started(main, LocObsActivity.class);
            field(edit.findViewById(R.id.page), "Gegenstand").setText("Haustür");
            menu(edit, android.R.id.home);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            settle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    shadowOf(edit).getResultCode());
            returnResult(edit, main);
            // The discarding round runs first, so the title is still "Tür" there; the saving round
            // then changes it to "Haustür".
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "Haustür" : "Tür", load(s.location).getTitle());
        }
    }

    @Test
    public void eachProjectOffersItsOwnKeyLists() {
        // Two projects are created one after the other, each with a different term in the key
        // table "list1".
        for (String term : new String[] {"Holz", "Beton"}) {
            AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
            prepare(s, project -> {
                // The term is added with code 1 and language "de".
                project.getKeytable("list1").addTerm(1, "de", term);
                project.getKeytable("list1").save();
            });
            // in the same process as the project before
            MainActivity main = reopen(s);
            ThemisApplication.getInstance().getSettings().getLocationAttribute("list1").setUsed(true);
            // its spinner comes first (the settings file in the working directory may use the icon)
            ThemisApplication.getInstance().getSettings().getLocationAttribute("icon").setUsed(false);
            EditEleActivity.startEditLoc(main, s.location);
            EditEleActivity edit = started(main, EditEleActivity.class);
            Spinner list1 = views(edit.findViewById(R.id.viewpager), Spinner.class).get(0);
            // Item 1 of the spinner must be this project's own term, so the second round sees
            // "Beton" and not the first project's "Holz".
            assertEquals(term, list1.getAdapter().getItem(1).toString());
        }
    }

    @Test
    public void anEmptyDateStaysEmpty() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        // "date1" is shown but left untouched; after a save and a reopen it must still have no
        // date.
        ThemisApplication.getInstance().getSettings().getLocationAttribute("date1").setUsed(true);
        EditEleActivity.startEditLoc(main, s.location);
        EditEleActivity edit = started(main, EditEleActivity.class);
        field(edit.findViewById(R.id.viewpager), "Gegenstand").setText("Haustür");
        save(edit, R.id.action_submit);
        returnResult(edit, main);

        // Reopening makes the checks read the stored element rather than the editor's state.
        reopen(s);
        assertEquals("Haustür", load(s.location).getTitle());
        assertNull(load(s.location).getDateAttribute("date1").getDate());
    }

    /** Clicks the button showing the text (a row of icon and text). */
    private static void button(EditEleActivity edit, String text) {
        // The first TextView in the view pager whose text matches wins; its parent gets the click
        // because the text is only one child of the row.
        for (TextView view : views(edit.findViewById(R.id.viewpager), TextView.class)) {
            if (text.contentEquals(view.getText())) {
                ((View) view.getParent()).performClick();
                settle();
                return;
            }
        }
        // No matching text fails the test and names the missing button.
        throw new AssertionError("no button " + text);
    }

    /**
     * Reloads the first observation on every call and puts its "duedate" into a Calendar in the
     * default time zone.
     */
    private static Calendar due(AppTestSupport.Sample s) {
        Calendar due = Calendar.getInstance();
        due.setTime(((CmsObservation) load(s.first)).getDateAttribute("duedate").getDate());
        return due;
    }

    @Test
    public void setsTheDueDateByPickerAndByRepeat() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        for (String code : new String[] {"duedate", "repeat", "repeatunit"}) {
            ThemisApplication.getInstance().getSettings().getObservationAttribute(code).setUsed(true);
        }
        EditEleActivity edit = observation(main);
        button(edit, "Choose date");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // 31 January 2030 is set in the picker and confirmed with its positive button.
        picker.updateDate(2030, Calendar.JANUARY, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After confirming, the chosen year appears among the view pager's texts.
        assertTrue(texts(edit.findViewById(R.id.viewpager)).toString().contains("2030"));
        save(edit, R.id.action_finish);
        returnResult(edit, main);
        assertEquals(2030, due(s).get(Calendar.YEAR));
        assertEquals(31, due(s).get(Calendar.DAY_OF_MONTH));

        // two months on from the due date
        edit = observation(main);
        // The second spinner goes to position 3 and "Anzahl" to 2; from 31 January 2030 the due
        // date is expected in March 2030, and only month and year are checked.
        views(edit.findViewById(R.id.viewpager), Spinner.class).get(1).setSelection(3);
        settle();
        field(edit.findViewById(R.id.viewpager), "Anzahl").setText("2");
        button(edit, "Apply resubmission");
        save(edit, R.id.action_finish);
        returnResult(edit, main);
        assertEquals(Calendar.MARCH, due(s).get(Calendar.MONTH));
        assertEquals(2030, due(s).get(Calendar.YEAR));
        // The count entered is stored as "repeatcount" 2.
        assertEquals(2L, load(s.first).getAttributeValueLong("repeatcount"));
    }
}
