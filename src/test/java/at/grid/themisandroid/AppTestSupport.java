package at.grid.themisandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisTestSupport;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.TestLicense;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.controller.ProjectLoader;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.activities.OpenProjectActivity;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Start of the app's Robolectric tests: the model's temporary home, one storage volume for all
 * tests of a class (Robolectric's own changes with each test, the app keeps its volumes), the
 * app's settings, controller and project list new for each test, and waiting for background work.
 * A project made through the model with sample data is opened the way the app opens it
 * (OpenProjectActivity.openProject, ProjectUtils.initProject, ProjectController.initialize,
 * ThemisProject.open, then the MainActivity the app starts).
 */
public final class AppTestSupport {

    public static final ThemisApplication APP = ThemisTestSupport.APP;
    public static final File STORAGE = new File(ThemisTestSupport.HOME, "storage");

    private AppTestSupport() {
    }

    /** Before each test: an empty volume, no project open, no licence registered. */
    public static void reset() {
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        at.grid.util.Util.delete(STORAGE);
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

    /** The sample project: its folder and the ids of its elements. */
    public static final class Sample {
        public File folder;
        /** The event "Begehung", at which the observations were made (not selected after opening). */
        public long event;
        /** The plan "Erdgeschoss" with a 400 x 300 image. */
        public long plan;
        /**
         * "Tür" (barcode "TUER-1"), at (100, 100) on the plan, with the open defect "klemmt" and
         * the information "Kratzer".
         */
        public long location;
        public long first;
        public long second;
        /** "Fenster", on no plan, without observations. */
        public long free;
    }

    /**
     * A new project with the sample data, closed again, after reset(); a test licence of the app
     * (licence()) stands behind the licence check, left at the given level (ThemisLicense.FULL,
     * SPECIALAPPLICATION, VIEWER...). A project a test before opened is closed first, as the app
     * closes it. The model works on a worker thread, as in the app.
     */
    public static Sample createProject(int licenseLevel) {
        if (ProjectController.getInstance().isInitialized()) {
            ProjectController.getInstance().destroy();
        }
        reset();
        TestLicense licence = licence(ThemisLicense.FULL);
        try {
            ExecutorService worker = Executors.newSingleThreadExecutor();
            Sample s = worker.submit(AppTestSupport::fill).get();
            worker.shutdown();
            licence.setLevel(licenseLevel);
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Sample fill() {
        ThemisProject project = ThemisTestSupport.create("app");
        Sample s = new Sample();
        s.folder = project.getProjectFolder();

        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung");
        assertTrue(event.save());
        s.event = event.getId();
        // the observations are made at this event
        project.setCurrentEvent(event);

        CmsPlan plan = project.createPlan(0);
        plan.setAttributeValue("title", "Erdgeschoss");
        plan.addPlanFile(image(new File(ThemisTestSupport.HOME, "plan.png"), 400, 300), 3000, new Date());
        assertTrue(plan.save());
        s.plan = plan.getId();

        CmsLocation location = project.createLocation(0);
        location.setAttributeValue("title", "Tür");
        location.setAttributeValue("position", "POINT(100 100)");
        location.setAttributeValue("barcode", "TUER-1");
        location.getRelationAttribute("plan").add(plan.getId());
        assertTrue(location.save());
        s.location = location.getId();
        s.first = observation(project, s.location, "klemmt", CmsObservation.TYPE_DEFECT);
        s.second = observation(project, s.location, "Kratzer", CmsObservation.TYPE_INFO);

        CmsLocation free = project.createLocation(0);
        free.setAttributeValue("title", "Fenster");
        assertTrue(free.save());
        s.free = free.getId();

        project.closeAndWait();
        return s;
    }

    private static long observation(ThemisProject project, long locationId, String title, long type) {
        CmsObservation observation = project.createObservation((CmsLocation) project.loadElement(locationId, project.getUser()));
        observation.setAttributeValue("title", title);
        observation.getKeyAttribute("type").setValue(type);
        assertTrue(observation.save());
        return observation.getId();
    }

    /** A plain grey PNG image of the given size. */
    public static File image(File file, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.GRAY);
        graphics.fillRect(0, 0, width, height);
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /**
     * Opens the project from the project list as the app does and returns the main screen it
     * starts, created and resumed.
     */
    public static MainActivity open(File folder) {
        OpenProjectActivity list = Robolectric.buildActivity(OpenProjectActivity.class).setup().get();
        list.openProject(folder.getAbsolutePath());
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(list).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(ThemisApplication.getInstance().isProjectOpen());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
        idle();
        return main;
    }

    /** The texts of the shown text views under the view (lists included), in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Clicks the shown view with the text (or its nearest clickable parent, or its row in a list
     * such as a dialog's), then idles.
     */
    public static void click(View root, String text) {
        relayout(root);
        View view = findText(root, text);
        assertNotNull("no view shows " + text + ": " + texts(root), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /**
     * Lays the lists under the view out again, then idles: the app changes list rows from worker
     * threads, which a layout pass may meet half done (on a device the next touch lays them out).
     */
    public static void relayout(View view) {
        requestListLayouts(view);
        idle();
    }

    private static void requestListLayouts(View view) {
        if (view instanceof RecyclerView) {
            view.requestLayout();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            requestListLayouts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown text field with the hint (a form's label), e.g. "Titel". */
    public static EditText field(View root, String hint) {
        for (View view : root.getTouchables()) {
            if (view instanceof EditText && view.isShown() && hint.contentEquals(String.valueOf(((EditText) view).getHint()))) {
                return (EditText) view;
            }
        }
        throw new AssertionError("no field " + hint + ": " + texts(root));
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE...) of the dialog shown last, then idles. */
    public static void clickDialogButton(int which) {
        AlertDialog dialog = dialog();
        assertNotNull("no dialog shows", dialog);
        click(dialog, which);
        idle();
    }

    /**
     * Draws the view on a bitmap of its size, as the screen would: views that load in onDraw
     * (the plan) go on.
     */
    public static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    /**
     * Runs the main looper until it and the worker threads (RxJava, AsyncTask, thread pools) have
     * nothing left to do, three frames in a row (a frame lays out what changed).
     */
    public static void idle() {
        int[] quiet = {0};
        waitFor(() -> {
            quiet[0] = shadowOf(Looper.getMainLooper()).isIdle() && workersIdle() ? quiet[0] + 1 : 0;
            if (quiet[0] > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            }
            return quiet[0] > 2;
        });
    }

    /** Every worker thread waits for a task (a thread taking its next task still runs). */
    private static boolean workersIdle() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String name = thread.getKey().getName();
            Thread.State state = thread.getKey().getState();
            if ((name.startsWith("Rx") || name.startsWith("AsyncTask") || name.startsWith("pool-")) && state != Thread.State.TERMINATED
                    && (state == Thread.State.RUNNABLE || Arrays.stream(thread.getValue()).noneMatch(f -> f.getMethodName().equals("getTask")))) {
                return false;
            }
        }
        return true;
    }
}
