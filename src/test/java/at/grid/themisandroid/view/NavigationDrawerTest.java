/*
 * Drives the drawer of a project opened with a full licence through select(), which fires a menu
 * entry as a tap would and lets queued UI work run. The tests edit the project details, read the
 * licence list dialog, and close the project. The closing test also starts the project list from
 * the intent the main screen sent, because that screen closes the project and deletes its lock
 * file.
 */
package at.grid.themisandroid.view;

import static at.grid.themisandroid.AppTestSupport.clickDialogButton;
import static at.grid.themisandroid.AppTestSupport.idle;
import static at.grid.themisandroid.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.activities.OpenProjectActivity;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The drawer of an opened project: project details, licence list, closing the project.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    private AppTestSupport.Sample s;
    private MainActivity main;

    @Before
    public void open() {
        s = AppTestSupport.createProject(ThemisLicense.FULL);
        main = AppTestSupport.open(s.folder);
    }

    /** Selects the drawer item, as a tap on it does. */
    static void select(MainActivity main, int item) {
        // performIdentifierAction runs the item's handler without opening the drawer; idle() then
        // runs the queued UI work so its dialog is shown.
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void projectDetailsAreEditedAndSaved() {
        select(main, R.id.nav_project_details);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.project_title)).setText("Schule Nord");
        ((EditText) dialog.findViewById(R.id.customer)).setText("Gemeinde");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The customer is saved as the "customer" attribute of the project element, and the new
        // title is shown on the drawer's active project entry.
        assertEquals("Gemeinde", ThemisApplication.getInstance().getProject().getProjectElement().getAttributeValue("customer"));
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertEquals("Schule Nord", drawer.getMenu().findItem(R.id.nav_active_project).getTitle().toString());

        // Opening the dialog again must show the saved value, not an empty field.
        select(main, R.id.nav_project_details);
        assertEquals("Gemeinde", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.customer)).getText().toString());
    }

    @Test
    public void theLicenceListShowsTheLibrariesLicences() {
        select(main, R.id.nav_licensing);
        // Collects every text in the licence dialog's views; each listed licence name must be one
        // of them.
        List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("GNU Affero General Public License v3"));
        assertTrue(shown.toString(), shown.contains("Apache License 2.0"));
    }

    @Test
    public void closingGoesToTheProjectListWhichClosesTheProject() {
        // The project's lock file must exist while the project is open.
        File lock = new File(s.folder, "db/themis.lock");
        assertTrue(lock.exists());
        select(main, R.id.nav_close);
        // Closing finishes the main screen and starts the project list.
        assertTrue(main.isFinishing());
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(OpenProjectActivity.class.getName(), list.getComponent().getClassName());

        // The project list started from that intent closes the project in the background, so the
        // test waits for that and runs the queued work before checking that the lock file is gone.
        Robolectric.buildActivity(OpenProjectActivity.class, list).setup();
        AppTestSupport.waitFor(() -> !ThemisApplication.getInstance().isProjectOpen());
        idle();
        assertFalse(lock.exists());
    }
}
