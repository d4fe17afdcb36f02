/*
 * Sets up shared fixtures for the model's tests. Static fields initialise in textual order, so
 * HOME, and with it the user.home property, is set before APP fetches the application singleton,
 * and the test licence is then built on that application at FULL. create opens a new project in a
 * uniquely numbered folder under HOME. sample fills it with a current event, a plan with a small
 * image, a location on the plan and two observations. closeProject closes whatever project is open
 * and puts the licence back at FULL.
 */
package at.grid.themis.ontology;

import static org.junit.Assert.assertTrue;

import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.TestLicense;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Start of the model's tests: the user's home is a temporary folder before the application
 * starts, and a test licence stands behind the licence check at the level a test sets.
 */
public final class ThemisTestSupport {

    /**
     * Initialised first among the static fields. Because tempHome also sets user.home, the
     * application created on the next line already sees the temporary folder.
     */
    public static final File HOME = tempHome();
    public static final ThemisApplication APP = ThemisApplication.getInstance();
    /**
     * Built after APP because its constructor takes the application. Tests raise or lower its
     * level through setLevel.
     */
    public static final TestLicense LICENSE = new TestLicense(APP, ThemisLicense.FULL);
    /**
     * Numbers every folder name within this JVM. It is incremented before use, so folder("x")
     * gives "x1", and a following folder("y") gives "y2".
     */
    private static int folders;

    private ThemisTestSupport() {
    }

    private static File tempHome() {
        try {
            File home = Files.createTempDirectory("themis-home").toFile();
            // Changes the JVM-wide property, so every later reader of user.home in this process
            // gets the temporary folder.
            System.setProperty("user.home", home.getPath());
            return home;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static File folder(String name) {
        // Only builds the File under HOME; nothing is created on disk here.
        return new File(HOME, name + (++folders));
    }

    /** A new project, opened with a full licence; the licence level is left at FULL. */
    public static ThemisProject create(String name) {
        // Reset before creating, so a level lowered by an earlier test does not carry over into
        // project creation.
        LICENSE.setLevel(ThemisLicense.FULL);
        ThemisProject project = APP.createProject(folder(name), null, true);
        assertTrue(project.isOpen());
        return project;
    }

    public static void closeProject() {
        // The guard lets every tearDown call this whether or not its test opened a project.
        if (APP.isProjectOpen()) {
            APP.getProject().close();
        }
        // Runs even when no project was open, so the next test starts at FULL.
        LICENSE.setLevel(ThemisLicense.FULL);
    }

    /** Current event, a plan, a location on it and two observations of the location. */
    static final class Sample {
        CmsEvent event;
        CmsPlan plan;
        CmsLocation location;
        CmsObservation first;
        CmsObservation second;
    }

    public static Sample sample(ThemisProject project) {
        Sample s = new Sample();
        // event() also makes this the project's current event, so both observations created
        // further down are made at it.
        s.event = event(project, "Begehung");
        s.plan = project.createPlan(0);
        s.plan.setAttributeValue("title", "Erdgeschoss");
        s.plan.addPlanFile(image(), 5000, new Date());
        assertTrue(s.plan.save());
        // The plan is saved before the location refers to it by id in its "plan" relation.
        s.location = location(project, s.plan, "Tür");
        s.first = observation(project, s.location, "klemmt");
        s.second = observation(project, s.location, "Kratzer");
        return s;
    }

    /** A small PNG image (40 x 30) in the home folder. */
    static File image() {
        File image = new File(HOME, "grundriss.png");
        try {
            // Written only when missing, so every call after the first returns the same existing
            // file.
            if (!image.isFile()) {
                ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return image;
    }

    static CmsEvent event(ThemisProject project, String title) {
        CmsEvent event = (CmsEvent) project.createElement("event");
        event.setAttributeValue("title", title);
        assertTrue(event.save());
        project.setCurrentEvent(event);
        return event;
    }

    static CmsLocation location(ThemisProject project, CmsPlan plan, String title) {
        CmsLocation location = project.createLocation(0);
        location.setAttributeValue("title", title);
        location.getRelationAttribute("plan").add(plan.getId());
        assertTrue(location.save());
        return location;
    }

    static CmsObservation observation(ThemisProject project, CmsLocation location, String title) {
        // The location is loaded again from the project rather than passing the instance just
        // saved.
        CmsObservation observation = project.createObservation(reload(project, location));
        observation.setAttributeValue("title", title);
        assertTrue(observation.save());
        return observation;
    }

    /** The first location with the given title, null if there is none. */
    static CmsLocation findLocation(ThemisProject project, String title) {
        // Scans in list order and returns on the first exact title match. A null argument throws
        // on equals; a null summary title simply does not match.
        for (at.grid.cms.element.CmsElementSummary summary : project.getLocations()) {
            if (title.equals(summary.getTitle())) {
                return (CmsLocation) summary.getElement();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T reload(ThemisProject project, at.grid.cms.element.CmsElement element) {
        // The unchecked cast takes T from the call site, so a wrong target type fails with a
        // ClassCastException only where the result is assigned.
        return (T) project.loadElement(element.getId(), project.getUser());
    }
}
