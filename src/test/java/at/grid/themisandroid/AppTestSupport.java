package at.grid.themisandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisTestSupport;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.activities.OpenProjectActivity;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/**
 * Start of the app's tests: a project made through the model behind a test licence, with sample
 * data, opened the way the app opens it (OpenProjectActivity.openProject, ProjectUtils.initProject,
 * ProjectController.initialize, ThemisProject.open, then the MainActivity the app starts).
 */
public final class AppTestSupport {

    /** The sample project: its folder and the ids of its elements. */
    public static final class Sample {
        public File folder;
        /** The event "Begehung" (not selected after opening). */
        public long event;
        /** The plan "Erdgeschoss" with a 400 x 300 image. */
        public long plan;
        /** "Tür", at (100, 100) on the plan, with the observations "klemmt" and "Kratzer". */
        public long location;
        public long first;
        public long second;
        /** "Fenster", on no plan, without observations. */
        public long free;
    }

    private AppTestSupport() {
    }

    /**
     * A new project with the sample data, closed again; the test licence is left at the given
     * level (ThemisLicense.FULL, SPECIALAPPLICATION, VIEWER...).
     */
    public static Sample createProject(int licenseLevel) {
        ThemisProject project = ThemisTestSupport.create("app");
        Sample s = new Sample();
        s.folder = project.getProjectFolder();

        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", "Begehung");
        assertTrue(event.save());
        s.event = event.getId();

        CmsPlan plan = project.createPlan(0);
        plan.setAttributeValue("title", "Erdgeschoss");
        plan.addPlanFile(image(new File(ThemisTestSupport.HOME, "plan.png"), 400, 300), 3000, new Date());
        assertTrue(plan.save());
        s.plan = plan.getId();

        CmsLocation location = project.createLocation(0);
        location.setAttributeValue("title", "Tür");
        location.setAttributeValue("position", "POINT(100 100)");
        location.getRelationAttribute("plan").add(plan.getId());
        assertTrue(location.save());
        s.location = location.getId();
        s.first = observation(project, s.location, "klemmt");
        s.second = observation(project, s.location, "Kratzer");

        CmsLocation free = project.createLocation(0);
        free.setAttributeValue("title", "Fenster");
        assertTrue(free.save());
        s.free = free.getId();

        project.closeAndWait();
        ThemisTestSupport.LICENSE.setLevel(licenseLevel);
        return s;
    }

    private static long observation(ThemisProject project, long locationId, String title) {
        CmsObservation observation = project.createObservation((CmsLocation) project.loadElement(locationId, project.getUser()));
        observation.setAttributeValue("title", title);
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
        waitFor("MainActivity started", () -> (started[0] = shadowOf(list).getNextStartedActivity()) != null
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

    /** Runs the main looper until the condition holds (worker threads go on meanwhile). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the main looper until it and the worker threads (RxJava, AsyncTask) have nothing left
     * to do.
     */
    public static void idle() {
        waitFor("idle", () -> shadowOf(Looper.getMainLooper()).isIdle() && workersIdle());
    }

    private static boolean workersIdle() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String name = thread.getKey().getName();
            if ((name.startsWith("Rx") || name.startsWith("AsyncTask")) && thread.getKey().getState() != Thread.State.TERMINATED
                    && Arrays.stream(thread.getValue()).noneMatch(f -> f.getMethodName().equals("getTask"))) {
                return false;
            }
        }
        return true;
    }
}
