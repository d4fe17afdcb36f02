package at.grid.themisandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisTestSupport;
import at.grid.themis.ontology.license.TestLicense;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.controller.ProjectLoader;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.system.LogUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Start of the app's Robolectric tests: the model's temporary home, one storage volume for all
 * tests of a class (Robolectric's own changes with each test, the app keeps its volumes), the
 * app's settings, controller and project list new for each test, and waiting for background work.
 */
public final class AppTestSupport {

    public static final ThemisApplication APP = ThemisTestSupport.APP;
    public static final File STORAGE = new File(ThemisTestSupport.HOME, "storage");

    private AppTestSupport() {
    }

    /** Before each test: an empty volume, no project open, no licence registered. */
    public static void reset() {
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        delete(STORAGE);
        STORAGE.mkdirs();
        ThemisTestSupport.closeProject();
        APP.setThemisLicense(null);
        ProjectLoader.getInstance().reset();
        LogUtils.clearLog();
        try {
            for (Class<?> c : new Class<?>[]{LocalSettings.class, ProjectController.class}) {
                Field instance = c.getDeclaredField("INSTANCE");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Stands behind the licence check: a test licence of the given level, as the app's product. */
    public static TestLicense licence(int level) {
        return new TestLicense(APP, level) {
            @Override
            public String getInternalString() {
                return INTERNAL_STRING_SMARTTHEMIS;
            }
        };
    }

    /** Runs what the main thread has to do until the condition holds; background threads go on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The dialog shown last that is still showing, the loading dialog left out. */
    public static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(R.id.infoText) == null && d instanceof AlertDialog) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Waits for a dialog with the given text, e.g. a title or a message. */
    public static AlertDialog dialog(String text) {
        waitFor(() -> dialog() != null && shows(dialog(), text));
        return dialog();
    }

    private static boolean shows(AlertDialog d, String text) {
        return text.equals(text(d, android.support.v7.appcompat.R.id.alertTitle))
                || text.equals(text(d, android.R.id.message));
    }

    public static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the row of a list dialog. */
    public static void choose(AlertDialog dialog, int row) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type in the dialog, e.g. a field that has no id. */
    public static <T extends View> T find(Dialog dialog, Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    public static <T extends View> T find(View root, Class<T> type) {
        return find(root, type::isInstance, type);
    }

    /** Whether a text view below root shows the text. */
    public static boolean shows(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()), View.class) != null;
    }

    /** Waits for the screen's snackbar with the given text. */
    public static void snackbar(Activity activity, String text) {
        waitFor(() -> find(activity.getWindow().getDecorView(), v -> v.getId() == R.id.snackbar_text
                && text.contentEquals(((TextView) v).getText()), View.class) != null);
    }

    private static <T extends View> T find(View view, Predicate<View> wanted, Class<T> type) {
        if (wanted.test(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), wanted, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
