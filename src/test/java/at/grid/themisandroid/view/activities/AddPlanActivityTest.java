/*
 * Tests each way the main screen can add a plan: gallery, in-app camera, camera app, and a page
 * from a PDF. Every test opens a sample project with a full licence, starts AddPlanActivity with
 * one source constant, and answers the picker or camera it starts with a file of known size.
 * submit() names and saves the plan, passes the result back to the main screen, and loads the
 * stored plan. width() reads the saved pixel width, so the tests can tell which picture was used.
 * Cancelled or left pickers must finish the screen with "failed_loading_plan" set to false.
 */
package at.grid.themisandroid.view.activities;

import static at.grid.themisandroid.AppTestSupport.texts;
import static at.grid.themisandroid.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisTestSupport;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.model.DB;
import at.grid.themisandroid.util.FlashUtils;
import at.grid.themisandroid.view.fragments.CameraViewFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Adding a plan from the main screen: from the gallery, the in-app camera, the camera app and a
 * PDF page.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPlanActivityTest {

    /** Names the plan, saves it and hands it to the main screen; the plan saved. */
    private static CmsPlan submit(AddPlanActivity add, MainActivity main, String title) {
        ((EditText) add.findViewById(R.id.attribute_title)).setText(title);
        // Saves through the submit menu entry; the screen must end with RESULT_OK and return the
        // new plan's id in "plan_id".
        save(add, R.id.action_submit);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // A default of -1 would make the loads below fail if no id came back.
        long id = shadowOf(add).getResultIntent().getLongExtra("plan_id", -1);
        // Passes the result to the main screen before the plan is loaded, as on a device.
        returnResult(add, main);
        assertNotNull(DB.getPlanFilePath(id));
        ThemisProject project = ThemisApplication.getInstance().getProject();
        CmsPlan plan = (CmsPlan) project.loadElement(id, project.getUser());
        assertEquals(title, plan.getTitle());
        return plan;
    }

    private static int width(CmsPlan plan) {
        // Width in pixels of the image in the plan's current plan file, taken from its
        // "imagewidth" attribute.
        return plan.getCurrentPlanfileElement().getIntegerAttribute("imagewidth").getIntValue();
    }

    /** The plan screen from the gallery, with a 600 x 400 image picked. */
    private static AddPlanActivity fromGallery(MainActivity main) {
        // The gallery screen first starts a picker for a result; it is answered with a 600 x 400
        // PNG, and resume() lets the screen take in the picked file.
        AddPlanActivity.startCreate(main, AddPlanActivity.FROM_GALLERY);
        AddPlanActivity add = started(main, AddPlanActivity.class);
        ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
        File image = AppTestSupport.image(new File(ThemisTestSupport.HOME, "keller.png"), 600, 400);
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        resume(add);
        return add;
    }

    @Test
    public void addsAPlanFromTheGallery() {
        MainActivity main = open(AppTestSupport.createProject(ThemisLicense.FULL));
        AddPlanActivity add = fromGallery(main);
        // 600 is the width of the picked image, so the plan holds that picture.
        assertEquals(600, width(submit(add, main, "Keller")));
    }

    @Test
    public void aPlanWithoutATitleIsNotSaved() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        AddPlanActivity add = fromGallery(main);
        // The menu entry is pressed without a title; the screen must say the title is required and
        // must stay open.
        menu(add, R.id.action_submit);
        shows(add, "Required: Title");
        assertFalse(add.isFinishing());

        // After reopening the project, the plan count is still 1, so nothing was written for the
        // plan without a title.
        reopen(s);
        assertEquals(1, ThemisApplication.getInstance().getProject().getPlans().size());
    }

    @Test
    public void addsAPlanFromTheCameraAndTheCameraApp() throws Exception {
        MainActivity main = open(AppTestSupport.createProject(ThemisLicense.FULL));
        AddPlanActivity.startCreate(main, AddPlanActivity.FROM_CAMERA);
        AddPlanActivity add = started(main, AddPlanActivity.class);
        CameraViewFragment camera = (CameraViewFragment) add.getSupportFragmentManager().findFragmentByTag("CAMERA_VIEW_FRAG");
        // The capture button of the in-app camera. The size of the picture depends on the camera,
        // so only a width above zero is checked.
        camera.getView().findViewById(R.id.capture).performClick();
        settle();
        assertTrue(width(submit(add, main, "Dach")) > 0);

        // the camera app writes the photo to the file it was given; DCIM lies in the external
        // storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registers a camera activity for ACTION_IMAGE_CAPTURE with the default category. An
        // implicit intent needs that category to resolve, so without it no camera app would be
        // found.
        ComponentName app = new ComponentName("camera", "camera.Camera");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, filter);
        AddPlanActivity.startCreate(main, AddPlanActivity.FROM_EXT_CAMERA);
        add = started(main, AddPlanActivity.class);
        ShadowActivity.IntentForResult capture = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(capture.intent.toString(), MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app tells the camera app where to write through EXTRA_OUTPUT. The test writes a 320
        // x 240 image under DCIM/Themis with the same file name, as the camera app would.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        AppTestSupport.image(new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Themis"), output.getLastPathSegment()), 320, 240);
        // The data intent is null because the photo is already in the file that was given.
        shadowOf(add).receiveResult(capture.intent, Activity.RESULT_OK, null);
        resume(add);
        assertEquals(320, width(submit(add, main, "Garten")));

        // cancelled in the camera app: no plan and no failure
        AddPlanActivity.startCreate(main, AddPlanActivity.FROM_EXT_CAMERA);
        add = started(main, AddPlanActivity.class);
        capture = shadowOf(add).getNextStartedActivityForResult();
        // A cancelled capture must finish the screen. The extra's default is true, so the check
        // also fails if the extra is missing.
        shadowOf(add).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertTrue(add.isFinishing());
        assertFalse(shadowOf(add).getResultIntent().getBooleanExtra("failed_loading_plan", true));
    }

    @Test
    public void theCameraKeepsItsFlashSwitchesLensesAndCanBeLeft() {
        MainActivity main = open(AppTestSupport.createProject(ThemisLicense.FULL));
        AddPlanActivity.startCreate(main, AddPlanActivity.FROM_CAMERA);
        AddPlanActivity add = started(main, AddPlanActivity.class);
        CameraViewFragment camera = (CameraViewFragment) add.getSupportFragmentManager().findFragmentByTag("CAMERA_VIEW_FRAG");
        View flash = camera.getView().findViewById(R.id.toggleFlash);
        // Two taps move the flash from auto through off to torch.
        flash.performClick();
        flash.performClick();
        // auto, off, torch
        assertEquals(FlashUtils.Flash.TORCH, camera.getLastFlash());
        View lens = camera.getView().findViewById(R.id.switchCamera);
        // Switching to the other lens hides the flash toggle; switching back shows it again.
        lens.performClick();
        assertEquals(View.GONE, flash.getVisibility());
        lens.performClick();
        assertEquals(View.VISIBLE, flash.getVisibility());

        // Back on the camera dialog leaves the screen without marking a failure.
        camera.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertTrue(add.isFinishing());
        assertFalse(shadowOf(add).getResultIntent().getBooleanExtra("failed_loading_plan", true));
        // the next camera starts with the flash chosen last
        AddPlanActivity.startCreate(main, AddPlanActivity.FROM_CAMERA);
        add = started(main, AddPlanActivity.class);
        camera = (CameraViewFragment) add.getSupportFragmentManager().findFragmentByTag("CAMERA_VIEW_FRAG");
        // A new camera fragment starts with torch, so the last flash choice outlives the previous
        // camera.
        assertEquals(FlashUtils.Flash.TORCH, camera.getLastFlash());
    }

    /**
     * A PDF is chosen on a storage volume; pdfium renders its pages, but its native library does
     * not load outside Android, so the chooser is left again here.
     */
    @Test
    public void offersThePdfFilesOfAVolume() throws Exception {
        MainActivity main = open(AppTestSupport.createProject(ThemisLicense.FULL));
        AddPlanActivity.startCreate(main, AddPlanActivity.FROM_PDF);
        AddPlanActivity add = started(main, AddPlanActivity.class);
        Dialog volumes = ShadowDialog.getLatestDialog();
        // The third text in the volume dialog is taken as the volume's folder path, so this
        // depends on the order of the rows.
        String folder = texts(volumes.getWindow().getDecorView()).get(2);
        // A minimal PDF and a PNG go into the same folder; the file list must offer only the PDF.
        Files.write(new File(folder, "plaene.pdf").toPath(), "%PDF-1.4\n%%EOF\n".getBytes("ISO-8859-1"));
        AppTestSupport.image(new File(folder, "foto.png"), 20, 20);
        item(volumes.getWindow().getDecorView(), "Internal storage");
        Dialog files = ShadowDialog.getLatestDialog();
        List<String> entries = texts(files.getWindow().getDecorView());
        assertTrue(entries.contains("plaene.pdf"));
        assertFalse(entries.contains("foto.png"));
        // Cancelling the file list finishes the screen without marking a failure.
        files.cancel();
        settle();
        assertTrue(add.isFinishing());
        assertFalse(shadowOf(add).getResultIntent().getBooleanExtra("failed_loading_plan", true));
    }
}
