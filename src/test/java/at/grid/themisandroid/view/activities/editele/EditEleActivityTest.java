/*
 * Drives the element editor under Robolectric from the main screen and checks what each save
 * writes to the project. Each test builds a fresh sample project with a full license, opens the
 * main activity on it and starts editors by clicks and menu items. Each editor's result is handed
 * back to the activity that started it before the list text is checked and the elements are
 * reloaded from the project. An observation added inside a new location nests one editor in
 * another, so results go back inward first: observation to location, then location to main.
 */
package at.grid.themisandroid.view.activities.editele;

import static at.grid.themisandroid.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.view.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The element editor started from the main screen: new locations, buildings and observations,
 * editing an observation and its measure, and what cancelling and empty titles do.
 */
@RunWith(RobolectricTestRunner.class)
public class EditEleActivityTest {

    /**
     * Asks the application for its current project on every call, so it follows whichever project
     * the test opened last.
     */
    private static ThemisProject project() {
        return ThemisApplication.getInstance().getProject();
    }

    /**
     * Unchecked cast: the caller's target type picks the element class, for example CmsLocation
     * for a location id. Because T is erased, a wrong type only fails with a ClassCastException
     * where the result is assigned. The element is loaded as the project's own user.
     */
    private static <T extends CmsElement> T load(long id) {
        return (T) project().loadElement(id, project().getUser());
    }

    @Test
    public void createsALocationWithAnObservationAndABuilding() {
        MainActivity main = open(AppTestSupport.createProject(ThemisLicense.FULL));
        main.findViewById(R.id.navigation_locations).performClick();
        settle();
        // no templates: the chooser goes straight on to an empty location
        main.findViewById(R.id.fab).performClick();
        EditEleActivity location = started(main, EditEleActivity.class);
        assertEquals("New location", location.getSupportActionBar().getTitle());
        // The location's title field is found by its label "Gegenstand" inside the view pager.
        field(location.findViewById(R.id.viewpager), "Gegenstand").setText("Heizraum");

        // The left floating button of the location editor starts a nested observation editor from
        // it.
        location.findViewById(R.id.fab_left).performClick();
        EditEleActivity observation = started(location, EditEleActivity.class);
        field(observation.findViewById(R.id.viewpager), "Titel").setText("undicht");
        save(observation, R.id.action_submit);
        // Handing the observation's result back lets the location editor list it; the label
        // "[3.1]" pairs the new location's number 3 with observation 1.
        returnResult(observation, location);
        shows(location, "[3.1] undicht");

        save(location, R.id.action_submit);
        // The id is read from the result intent before the result goes back; -1 is only the
        // default when the "location_id" extra is missing.
        long id = shadowOf(location).getResultIntent().getLongExtra("location_id", -1);
        returnResult(location, main);
        // One location added gives "3 locations", so the sample project starts with two.
        shows(main, "3 locations");
        CmsLocation saved = load(id);
        assertEquals("Heizraum", saved.getTitle());
        // The observation is reached through the saved location, which shows that the link between
        // them was stored too.
        assertEquals("undicht", CmsUtils.getObservations(saved).get(0).getTitle());

        // A building is added from the main screen's options menu and opens the same editor
        // activity, titled "New building".
        menu(main, R.id.action_add_building);
        EditEleActivity building = started(main, EditEleActivity.class);
        assertEquals("New building", building.getSupportActionBar().getTitle());
        field(building.findViewById(R.id.viewpager), "Building name").setText("Haus A");
        save(building, R.id.action_submit);
        CmsLocation house = load(shadowOf(building).getResultIntent().getLongExtra("location_id", -1));
        returnResult(building, main);
        // The building loads as a CmsLocation like any other location; only isBuilding tells it
        // apart.
        assertTrue(house.isBuilding());
        assertEquals("Haus A", house.getTitle());
    }

    @Test
    public void editsAnObservationAndAddsAMeasure() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        // The measure attribute is switched on in the settings after the main screen opens but
        // before the editor starts.
        ThemisApplication.getInstance().getSettings().getObservationAttribute("measure").setUsed(true);
        // The measure template is created straight in the project; assertTrue on save stops the
        // test here if storing fails.
        CmsElement template = project().createElement("measuretemplate");
        template.setAttributeValue("title", "Schmieren");
        template.setAttributeValue("measure", "Scharniere ölen");
        assertTrue(template.save());

        // Row 0 of the observations list is the sample's first observation (s.first), titled "Tür"
        // with number 1, as the editor title shows.
        row(main, R.id.navigation_observations, 0).performClick();
        EditEleActivity edit = started(main, EditEleActivity.class);
        assertEquals("[1] Tür", edit.getSupportActionBar().getTitle());
        field(edit.findViewById(R.id.viewpager), "Titel").setText("klemmt stark");
        // The same template is applied twice; the stored measure then holds its text twice, joined
        // by a newline.
        fab(edit, R.string.add_measure);
        choose(templates(edit), "Schmieren");
        fab(edit, R.string.add_measure);
        choose(templates(edit), "Schmieren");
        save(edit, R.id.action_finish);
        returnResult(edit, main);

        shows(main, "[1.1] klemmt stark");
        CmsObservation observation = load(s.first);
        assertEquals("klemmt stark", observation.getTitle());
        assertEquals("Scharniere ölen\nScharniere ölen", observation.getAttributeValue("measure"));
        // Editing the observation leaves its number at 1.
        assertEquals(1L, observation.getAttributeValueLong("number"));
    }

    @Test
    public void anEmptyTitleIsRefusedAndCancellingANewLocationTrashesIt() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        main.findViewById(R.id.navigation_locations).performClick();
        settle();
        main.findViewById(R.id.fab).performClick();
        EditEleActivity location = started(main, EditEleActivity.class);
        // Submitting with an empty title is refused: the message is shown and the editor stays
        // open.
        menu(location, R.id.action_submit);
        shows(location, "Required: Title");
        assertFalse(location.isFinishing());

        // an observation added makes the location exist; back throws both away
        location.findViewById(R.id.fab_left).performClick();
        EditEleActivity observation = started(location, EditEleActivity.class);
        menu(observation, R.id.action_finish);
        shows(observation, "Required: Title");
        assertFalse(observation.isFinishing());
        field(observation.findViewById(R.id.viewpager), "Titel").setText("undicht");
        save(observation, R.id.action_submit);
        // The new observation's id comes from the "observation_id" extra of its result.
        long observationId = shadowOf(observation).getResultIntent().getLongExtra("observation_id", -1);
        returnResult(observation, location);
        CmsObservation added = load(observationId);
        // The location's id is taken from the observation's "location" relation, because the
        // location editor itself never returned a result.
        long locationId = CmsUtils.getFirstElementId(added, "location");

        // Back on the new location discards it together with its observation: both still load
        // afterwards, but are marked as trash.
        location.onBackPressed();
        returnResult(location, main);
        assertTrue(((CmsLocation) load(locationId)).isTrash());
        assertTrue(((CmsObservation) load(observationId)).isTrash());
        // back from a new location offers the templates again, which (there are none) go on to
        // an empty location
        started(main, EditEleActivity.class);
    }
}
