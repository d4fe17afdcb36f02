/*
 * Runs the app's start end to end under Robolectric, plus the crash path. The first test follows
 * one archive URI from the launcher through the intro into InitActivity. It grants permissions in
 * two rounds and waits for the background start-up to reach the licence dialog. It then drives the
 * next tasks by hand and checks that the project list receives the URI and the entered user name.
 * The second test installs the app's uncaught-exception handler through InitActivity and makes it
 * fire. It then checks that the project is closed, the process killed and the crash screen offers
 * a restart. Settings and application state are reset before each test.
 */
package at.grid.themisandroid.view.activities;

import static at.grid.themisandroid.AppTestSupport.APP;
import static at.grid.themisandroid.AppTestSupport.click;
import static at.grid.themisandroid.AppTestSupport.dialog;
import static at.grid.themisandroid.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;

import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ExceptionHandler;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.ProjectUtils;
import at.grid.themisandroid.util.themis.licensing.ThemisLicenseAndroid;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start: intro on the first launch, the start-up tasks (permissions, the model, demo projects,
 * licence, user) and the project list; the crash screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The order of these names matches the grant results passed with them: storage first, then
     * phone state, camera and audio.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    /**
     * Writes a one-byte file so that a log file of that name exists.
     */
    private static void log(File logs, String name) throws IOException {
        logs.mkdirs();
        Files.write(new File(logs, name).toPath(), new byte[]{1});
    }

    @Test
    public void startGoesThroughIntroAndTheTasksToTheLicenceCheckAndBehindItToTheProjectList() throws Exception {
        Uri archive = Uri.parse("file:///sdcard/Download/site.themis");
        Intent toIntro = shadowOf(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, archive))
                .setup().get()).getNextStartedActivity();
        Intro intro = Robolectric.buildActivity(Intro.class, toIntro).setup().get();
        // Finishing the intro clears the first-launch flag and goes on to InitActivity with the
        // same intent data.
        intro.onDonePressed(null);
        assertFalse(LocalSettings.getInstance(intro).isFirstLaunch());
        Intent toInit = shadowOf(intro).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), toInit.getComponent().getClassName());

        File logs = RuntimeEnvironment.getApplication().getExternalFilesDir("logs");
        // A log stamped one second ago must be kept, while "logcat_1000.txt", stamped 1000 ms
        // after the epoch, counts as old and is deleted.
        String recent = "logcat_" + (System.currentTimeMillis() - 1000) + ".txt";
        log(logs, "logcat_1000.txt");
        log(logs, recent);
        InitActivity init = Robolectric.buildActivity(InitActivity.class, toInit).setup().get();
        // the permissions are asked for; without storage and phone state the app cannot go on
        waitFor(() -> shadowOf(init).getLastRequestedPermission() != null);
        assertEquals(Constants.REQUEST_PERMISSIONS, shadowOf(init).getLastRequestedPermission().requestCode);
        // Only storage is granted; in the result array 0 means granted and -1 denied, so phone
        // state, camera and audio are refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        init.onRequestPermissionsResult(Constants.REQUEST_PERMISSIONS, PERMISSIONS, new int[]{0, -1, -1, -1});
        // Without phone state the app asks again: confirming the dialog starts a screen for the
        // REQUEST_ADD_PERMISSION result.
        click(dialog(init.getString(R.string.permission_missing)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Constants.REQUEST_ADD_PERMISSION, shadowOf(init).getNextStartedActivityForResult().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Phone state is granted while that screen is away, so the returning result lets the
        // start-up go on.
        init.onActivityResult(Constants.REQUEST_ADD_PERMISSION, 0, null);
        // the model starts, the demo projects are unpacked, the old logs go; the licence is checked
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.license_key) != null);
        assertTrue(APP.getLicense() instanceof ThemisLicenseAndroid);
        assertFalse(APP.getLicense().isActivated());
        // The camera permission was never granted, so the camera stays disabled.
        assertFalse(ProjectController.getInstance().isCameraEnabled());
        assertFalse(new File(logs, "logcat_1000.txt").exists());
        assertTrue(new File(logs, recent).exists());
        assertFalse(ProjectUtils.getProjectsFromPath(init,
                init.getExternalFilesDir("demo_projects").getAbsolutePath()).isEmpty());
        assertFalse(init.isFinishing());
        // Clears the queue so that the next started activity checked is the one the remaining
        // tasks start.
        shadowOf(init).clearNextStartedActivities();

        // behind the check: its callback goes on with the next tasks, the user name is asked for
        init.startNextTask();
        AlertDialog user = dialog(init.getString(R.string.change_user));
        AppTestSupport.find(user, AutoCompleteTextView.class).setText("Anna");
        click(user, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(init).peekNextStartedActivity() != null);
        Intent list = shadowOf(init).getNextStartedActivity();
        assertEquals(OpenProjectActivity.class.getName(), list.getComponent().getClassName());
        // The archive URI from the launcher has been carried through the intro and the start-up to
        // the project list.
        assertEquals(archive, list.getParcelableExtra("archive_path"));
        assertEquals("Anna", ProjectController.getInstance().getUsername());
        assertTrue(init.isFinishing());
    }

    @Test
    public void anUncaughtExceptionClosesTheProjectAndShowsTheCrashScreenWhichRestartsTheApp() {
        AppTestSupport.licence(ThemisLicense.FULL);
        // An open project is needed so the handler can be seen closing it.
        APP.createProject(new File(AppTestSupport.STORAGE, "Crash"), null, false);
        // Building InitActivity installs the app's handler as the default uncaught-exception
        // handler, as the next assertion checks.
        InitActivity screen = Robolectric.buildActivity(InitActivity.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ExceptionHandler);
        // the handler ends the process last: here that is refused, so the test goes on
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("kaputt"));
            // Reached only if the handler returns without trying to end the process.
            fail("the process goes on");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            // The security manager is removed in every case so that later tests can exit normally.
            System.setSecurityManager(null);
        }
        // Before exiting, the handler has killed the process through android.os.Process, which the
        // shadow records.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(APP.isProjectOpen());
        Intent crash = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExceptionHandlingActivity.class.getName(), crash.getComponent().getClassName());

        ExceptionHandlingActivity crashScreen = Robolectric.buildActivity(ExceptionHandlingActivity.class, crash)
                .setup().get();
        // The crash screen's dialog shows the exception class and message passed to the handler.
        crashScreen.showError(null);
        assertTrue(AppTestSupport.text(dialog(), android.R.id.message).contains("IllegalStateException: kaputt"));
        // Restarting starts the launcher again and finishes the crash screen.
        crashScreen.restartApplication(null);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(crashScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(crashScreen.isFinishing());
    }
}
