/*
 * Tests element handling in a project built by ThemisTestSupport. It covers the sample's location,
 * observations, plan and event and their relations. It also covers numbering and renumbering
 * around trashed elements, done and reviewed state tied to the current event, and the selection of
 * locations and observations. The action log, the licence limits on saving and plans, and image
 * measurement for plans and icons are checked as well. Most checks first reload elements, so they
 * see stored values rather than objects in memory.
 */
package at.grid.themis.ontology;

import static at.grid.themis.ontology.ThemisTestSupport.LICENSE;
import static at.grid.themis.ontology.ThemisTestSupport.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.themis.ontology.ThemisTestSupport.Sample;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsPlanfile;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.LoggerProgressHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

/** Elements of a project: create, number, mark done or reviewed, current event, selections, log. */
public class ThemisElementsTest {

    @After
    public void tearDown() {
        ThemisTestSupport.closeProject();
    }

    /**
     * Gathers ids into a set so the comparisons ignore order.
     */
    private static HashSet<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Reloads the element and reads its stored number attribute.
     */
    private static long number(ThemisProject project, CmsElement element) {
        return ((CmsElement) reload(project, element)).getLongAttribute("number").getLong();
    }

    @Test
    public void elementsOfAProjectAreCreatedAndRelated() {
        ThemisProject project = ThemisTestSupport.create("elements");
        Sample s = ThemisTestSupport.sample(project);
        CmsLocation location = reload(project, s.location);
        // The sample puts both observations in one location numbered 1; the observations carry
        // numbers 1 and 2 in either order.
        assertEquals(ids(s.first.getId(), s.second.getId()),
                new HashSet<>(location.getRelationAttribute("observations").getElementIds()));
        assertEquals(1, location.getLongAttribute("number").getLong());
        assertEquals(ids(1L, 2L), ids(number(project, s.first), number(project, s.second)));
        CmsObservation first = reload(project, s.first);
        assertEquals(s.plan.getId(), first.getRelationAttribute("plan").getFirstElementId());
        assertEquals(s.location.getId(), project.getLocationForObservation(s.first.getId()).getId());
        assertEquals(1, first.getHistories().size());
        // The sample event already holds a history for the first observation, so a stored one is
        // found rather than a new one.
        assertFalse(project.getHistoryElement(s.event, first).isNew());
        assertEquals(ids(s.first.getId(), s.second.getId()), new HashSet<>(s.event.getObservationIds()));
        assertEquals(1, project.getLocationsInPlan(s.plan.getId()).size());
        assertEquals(1, project.getPlans().size());
        CmsUser user = project.createUser("pruefer");
        // createUser hands back the existing user for a known name, so both calls give the same
        // id.
        assertEquals(user.getId(), project.createUser("pruefer").getId());
        assertTrue(project.getUsernames().contains("pruefer"));
    }

    @Test
    public void numbersFollowTheOrderAndSkipTrashedElements() {
        ThemisProject project = ThemisTestSupport.create("numbers");
        Sample s = ThemisTestSupport.sample(project);
        // Two observations in the location make 3 the next observation number.
        assertEquals(3, ((CmsLocation) reload(project, s.location)).getNextObservationNumber());
        CmsLocation second = ThemisTestSupport.location(project, s.plan, "Fenster");
        CmsLocation third = ThemisTestSupport.location(project, s.plan, "Wand");
        // New locations are numbered after the sample's: 1, then 2, then 3.
        assertEquals(3, number(project, third));
        CmsElement.moveToTrash(project, third.getId(), project.getUser());
        LoggerProgressHandler handler = new LoggerProgressHandler(project.getLogger(), "numbers");
        // Renumbering from 10 gives the remaining locations 10 and 11 in order and sets the
        // trashed one to -1.
        project.updateAllLocationNumbers(10, null, handler);
        assertEquals(10, number(project, s.location));
        assertEquals(11, number(project, second));
        assertEquals(-1, number(project, third));

        CmsElement.moveToTrash(project, s.second.getId(), project.getUser());
        // Observations are renumbered the same way: the remaining one becomes 1 and the trashed
        // one -1.
        project.updateObservationNumbers(handler);
        assertEquals(1, number(project, s.first));
        assertEquals(-1, number(project, s.second));
    }

    @Test
    public void observationsAreDoneAndReviewedInTheCurrentEvent() {
        ThemisProject project = ThemisTestSupport.create("done");
        Sample s = ThemisTestSupport.sample(project);
        project.setObservationAsDoneNotDone(s.first.getId(), true);
        CmsObservation first = reload(project, s.first);
        assertTrue(first.isDone());
        // Marking an observation done copies the current event's date into donedate.
        assertEquals(s.event.getAttributeValue("date"), first.getAttributeValue("donedate"));
        project.setObservationAsDoneNotDone(first, false);
        assertFalse(((CmsObservation) reload(project, s.first)).isDone());

        CmsObservation info = reload(project, s.second);
        info.getKeyAttribute("type").setValue(CmsObservation.TYPE_INFO);
        info.save();
        // An observation of type info stays not done after this call.
        project.setObservationAsDoneNotDone(s.second.getId(), true);
        assertFalse(((CmsObservation) reload(project, s.second)).isDone());

        // a second event: reviewing adds a history, which can be taken back; the last never goes
        CmsEvent later = ThemisTestSupport.event(project, "Kontrolle");
        // Reviewing in the later event adds a second history. Taking it back removes it and
        // returns true. The remaining history cannot be taken back, so the next call returns
        // false.
        project.setObservationAsReviewed(s.first.getId(), false);
        assertEquals(2, ((CmsObservation) reload(project, s.first)).getHistories().size());
        assertTrue(project.setObservationAsNotReviewed(s.first.getId(), false));
        assertEquals(1, ((CmsObservation) reload(project, s.first)).getHistories().size());
        assertFalse(project.setObservationAsNotReviewed(s.first.getId(), false));

        // a check repeated every 7 days lies after the event it is reviewed in
        CmsObservation check = reload(project, s.first);
        check.getKeyAttribute("type").setValue(CmsObservation.TYPE_CHECK);
        check.getKeyAttribute("repeat").setValue(1);
        check.getIntegerAttribute("repeatcount").setValue(7);
        // A due date 30 days back with a 7-day repeat; after review the stored due date must lie
        // after the later event's date.
        check.getDateAttribute("duedate").setDate(new Date(System.currentTimeMillis() - 30L * 86400000));
        check.save();
        project.setObservationAsReviewed(check, false);
        Date due = ((CmsObservation) reload(project, s.first)).getDateAttribute("duedate").getDate();
        assertTrue(due.after(later.getDateAttribute("date").getDate()));

        project.setCurrentEvent(null);
        // With no current event, marking done has no effect.
        project.setObservationAsDoneNotDone(s.first.getId(), true);
        assertFalse(((CmsObservation) reload(project, s.first)).isDone());
    }

    @Test
    public void currentEventSelectionsAndActionLog() {
        ThemisProject project = ThemisTestSupport.create("selection");
        Sample s = ThemisTestSupport.sample(project);
        assertEquals(s.event.getId(), project.getCurrentEventId());
        // checkAndCreateEvent returns true while an event is current. Without one, the default
        // dialog declines, so it returns false and the current id stays -1.
        assertTrue(project.checkAndCreateEvent());
        project.setCurrentEvent(null);
        // the default dialog declines to create an event
        assertFalse(project.checkAndCreateEvent());
        assertEquals(-1, project.getCurrentEventId());

        project.setSelectedObservationIds(Collections.singletonList(s.first.getId()));
        // Selecting observations selects their locations.
        assertEquals(Collections.singletonList(s.location.getId()), project.getSelectedLocationIds());
        // observations in two locations, one of them selected already: each location once
        CmsLocation window = ThemisTestSupport.location(project, s.plan, "Fenster");
        CmsObservation crack = ThemisTestSupport.observation(project, window, "Sprung");
        project.setSelectedObservationIds(Arrays.asList(s.first.getId(), crack.getId()));
        assertEquals(2, project.getSelectedLocationIds().size());
        assertEquals(ids(s.location.getId(), window.getId()), new HashSet<>(project.getSelectedLocationIds()));
        // Selecting a location selects one of its observations; adding the same location again
        // then leaves no observation selected.
        project.setSelectedLocationId(s.location.getId());
        assertEquals(1, project.getSelectedObservationIds().size());
        assertTrue(ids(s.first.getId(), s.second.getId()).contains(project.getSelectedObservationIds().get(0)));
        project.addSelectedLocationId(s.location.getId());
        assertFalse(project.hasSelectedObservationIds());

        // Writes a row to tdtaeleaction with the action key observation_edit, the element id and
        // the text, as the query below reads back.
        project.createActionLog(ThemisProject.ACTION_OBSERVATION_EDIT, s.first.getId(), "Titel");
        assertEquals("Titel", project.getDatastorage().executeQuery(
                "SELECT actiontext FROM tdtaeleaction WHERE action='observation_edit' AND elementid=" + s.first.getId(), true)
                .firstRow().getString("actiontext"));
    }

    @Test
    public void savingAndPlansNeedTheirLicenceLevel() {
        ThemisProject project = ThemisTestSupport.create("limits");
        // At viewer level a new event cannot be saved and no plan is created.
        LICENSE.setLevel(ThemisLicense.VIEWER);
        CmsEvent event = (CmsEvent) project.createElement("event");
        assertFalse(event.save());
        assertNull(project.createPlan(0));
        // The special-application level allows fifteen saved plans; the sixteenth request returns
        // null.
        LICENSE.setLevel(ThemisLicense.SPECIALAPPLICATION);
        for (int i = 0; i < 15; i++) {
            assertTrue(project.createPlan(0).save());
        }
        assertNull(project.createPlan(0));
    }

    @Test
    public void planImagesAndIconsAreMeasuredAndFound() {
        ThemisProject project = ThemisTestSupport.create("images");
        // The test image measures 40 by 30, as the stored plan file attributes show.
        File image = ThemisTestSupport.image();
        CmsPlan plan = project.createPlan(0);
        plan.addPlanFile(image, 5000, new Date());
        assertTrue(plan.save());
        CmsPlanfile planfile = ((CmsPlan) reload(project, plan)).getCurrentPlanfileElement();
        assertEquals(40, planfile.getIntegerAttribute("imagewidth").getIntValue());
        assertEquals(30, planfile.getIntegerAttribute("imageheight").getIntValue());

        CmsIcon icon = (CmsIcon) project.createElement("icon");
        icon.setAttributeValue("title", "Feuerlöscher");
        icon.getUploadAttribute("file").addUpload(image);
        assertTrue(icon.save());
        // Icons are found by the name of their uploaded file, which for this image is
        // grundriss.png.
        assertEquals(icon.getId(), project.getIconByFile("grundriss.png").getId());
        assertEquals("Feuerlöscher", project.getIconName("grundriss.png"));
        assertNotNull(project.loadIcons().get(icon.getId()));
        CmsLocation location = project.createLocation(0);
        // Saving a location related to the icon stores the icon's upload file name in its iconfile
        // attribute.
        location.getRelationAttribute("icon").add(icon.getId());
        assertTrue(location.save());
        assertEquals(icon.getUploadAttribute("file").getFirstUploadItemFile().getName(),
                ((CmsLocation) reload(project, location)).getAttributeValue("iconfile"));
    }
}
