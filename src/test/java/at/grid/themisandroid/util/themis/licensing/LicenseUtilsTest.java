/*
 * Tests the licence key dialog that the project list shows when no licence is in force, with
 * licence requests sent to a local HTTP server that answers every request with 403. setUp() starts
 * that server on a free port and points the "themis.license-server" system property at it;
 * tearDown() stops it. start() opens the project list and waits for the key dialog. enter() types
 * a key, confirms, and waits for the dialog that replaces the old one, so the tests can follow one
 * answer after another. The tests check the hardware id and demo buttons, how a refused key is
 * stored, and the status menu that deletes the stored key.
 */
package at.grid.themisandroid.util.themis.licensing;

import static at.grid.themisandroid.AppTestSupport.APP;
import static at.grid.themisandroid.AppTestSupport.click;
import static at.grid.themisandroid.AppTestSupport.dialog;
import static at.grid.themisandroid.AppTestSupport.text;
import static at.grid.themisandroid.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.view.activities.OpenProjectActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The licence stays in force: no key comes with the code, and the licence server is a stand-in on
 * this machine that refuses every request. Key entry, activation and the status dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseUtilsTest {

    /**
     * Well-formed key that the server refuses. It is expected back unchanged from the preference,
     * the key file and the dialog field.
     */
    private static final String KEY = "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY";

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        // Port 0 lets the system pick a free port; the real port is read back when the property is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 means the 403 answer has no body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        // Must be set before any activity starts, so that every licence request goes to this
        // server at the "/algas" path.
        System.setProperty("themis.license-server", "http://127.0.0.1:" + server.getAddress().getPort() + "/algas");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next test can bind a new one.
        server.stop(0);
    }

    /** Without a licence the project list asks for a key. */
    private static OpenProjectActivity start() {
        // setup() runs the activity through create, start and resume. The key dialog may appear
        // later, so the method waits for it.
        OpenProjectActivity activity = Robolectric.buildActivity(OpenProjectActivity.class).setup().get();
        waitFor(() -> keyDialog() != null);
        return activity;
    }

    /**
     * Returns the latest dialog only if it has the key field, so message dialogs such as the
     * hardware id are not mistaken for it; otherwise null.
     */
    private static AlertDialog keyDialog() {
        AlertDialog dialog = dialog();
        return dialog != null && dialog.findViewById(R.id.license_key) != null ? dialog : null;
    }

    /**
     * Each answer replaces the key dialog with a new one, so the wait compares by identity with
     * the dialog passed in. It then checks the info line against the expected answer and returns
     * the new dialog for the next step.
     */
    private static AlertDialog enter(AlertDialog dialog, String key, String answer) {
        ((TextView) dialog.findViewById(R.id.license_key)).setText(key);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> keyDialog() != null && keyDialog() != dialog);
        assertEquals(answer, text(keyDialog(), R.id.info));
        return keyDialog();
    }

    @Test
    public void anEnteredKeyIsStoredAndActivatedAndTheRefusalAsksForAKeyAgain() throws Exception {
        OpenProjectActivity activity = start();
        AlertDialog dialog = keyDialog();
        // The id is set before the button is pressed, because the button reads it when clicked.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c0e");
        dialog.findViewById(R.id.btn_show_hardware_id).performClick();
        // The hardware id opens its own message dialog over the key dialog; it is dismissed so the
        // key dialog's buttons can be used again.
        assertEquals("4f2a9c0e", text(dialog(), android.R.id.message));
        dialog().dismiss();
        dialog.findViewById(R.id.btn_demo_license).performClick();
        // The demo button is checked only for sending an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // An empty key gets its own message, and the test continues with the replacement dialog
        // returned.
        dialog = enter(dialog, "", activity.getString(R.string.license_key_empty));
        enter(dialog, KEY, activity.getString(R.string.entered_license_key_invalid));
        // Even a refused key is kept, both as a preference and in the "themis.key" file, as UTF-8
        // text.
        assertEquals(KEY, LocalSettings.getInstance().getStringPrefByKey("last_license_key"));
        assertEquals(KEY, new String(Files.readAllBytes(new File(activity.getFilesDir(), "themis.key").toPath()),
                StandardCharsets.UTF_8));
        // With the server refusing, the licence is not activated and the level falls back to NONE.
        assertFalse(APP.getLicense().isActivated());
        assertEquals(ThemisLicense.NONE, ThemisLicense.getLicenseLevel(APP));
        // the key is offered again
        assertEquals(KEY, text(keyDialog(), R.id.license_key));
    }

    @Test
    public void theStatusShowsTheStoredLicenceAndChangingItDeletesItAndAsksForANewKey() throws Exception {
        // The key file is written before the activity starts, so the app finds a stored licence
        // when it starts.
        File key = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "themis.key");
        Files.write(key.toPath(), KEY.getBytes(StandardCharsets.UTF_8));
        OpenProjectActivity activity = start();
        ThemisLicense stored = APP.getLicense();
        assertEquals(KEY, stored.getLicenseKey());
        // The stored licence holds the key but is not valid, so the key dialog still opens; it is
        // dismissed to reach the menu.
        assertFalse(stored.isValid());
        keyDialog().dismiss();

        shadowOf(activity).clickMenuItem(R.id.action_license_status);
        AlertDialog status = dialog(activity.getString(R.string.license_information));
        // With no valid licence, the status dialog shows the text for missing licence information.
        assertEquals(activity.getString(R.string.no_license_information), text(status, android.R.id.message));
        click(status, DialogInterface.BUTTON_POSITIVE);
        // Confirming the status, then the follow-up "new key" dialog, deletes the stored key and
        // opens the key dialog again.
        click(dialog(activity.getString(R.string.new_key)), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> keyDialog() != null);
        assertFalse(key.exists());
        // The app holds a newly made ThemisLicenseAndroid object, not the one that was loaded from
        // the key file.
        assertNotSame(stored, APP.getLicense());
        assertTrue(APP.getLicense() instanceof ThemisLicenseAndroid);
    }
}
