/*
 * Tests templates under Robolectric on a sample project: templates are saved through the main
 * screen's action sheet, then used through the chooser that the add button opens. Each step relies
 * on the one before it. The observation template is refused until its location's template exists.
 * The later creations check the templateid attribute and the recent-templates list against that
 * template's meta_id (door). The last save of the same location meets the existing template.
 */
package at.grid.themisandroid.view.fragments;

import static at.grid.themisandroid.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Saving a location and an observation as templates from the main screen's action sheet, and
 * creating elements from them through the template chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateFragmentTest {

    /**
     * Template titles, compared as one string such as [Tür, Tür].
     */
    private static List<String> titles(List<DataRecord> records) {
        List<String> titles = new ArrayList<>();
        for (DataRecord record : records) {
            titles.add(record.getString("meta_title"));
        }
        return titles;
    }

    @Test
    public void savesTemplatesAndCreatesFromThem() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = open(s);
        ThemisProject project = ThemisApplication.getInstance().getProject();
        TemplateManager templates = project.getTemplateManger();

        // an observation's template belongs to its location's template
        sheet(main, row(main, R.id.navigation_observations, 0), R.string.save_as_template);
        // No location template exists yet, so the observation's save is refused; once the
        // location's is saved at the next line, the same action succeeds.
        shows(main, "A template cannot be saved without a location.");
        sheet(main, row(main, R.id.navigation_locations, 0), R.string.save_as_template);
        sheet(main, row(main, R.id.navigation_observations, 0), R.string.save_as_template);
        assertEquals(1, templates.getLocationTemplates(-1).size());
        long door = templates.getLocationTemplates(-1).get(0).getLong("meta_id");
        // The observation template is listed under door, which ties it to the location template.
        assertEquals("[klemmt]", titles(templates.getObservationTemplates(-1, door)).toString());

        // a location from the template
        main.findViewById(R.id.navigation_locations).performClick();
        settle();
        main.findViewById(R.id.fab).performClick();
        choose(templates(main), "Tür");
        EditEleActivity edit = started(main, EditEleActivity.class);
        EditText title = field(edit.findViewById(R.id.viewpager), "Gegenstand");
        assertEquals("Tür", title.getText().toString());
        // The title is changed so that the link back to the template shows through templateid, not
        // through a matching title.
        title.setText("Hintertür");
        save(edit, R.id.action_submit);
        // The new location's id is read from the editor's result intent before that result is
        // handed back to the main screen.
        CmsLocation back = (CmsLocation) project.loadElement(shadowOf(edit).getResultIntent().getLongExtra("location_id", -1), project.getUser());
        returnResult(edit, main);
        assertEquals(door, back.getAttributeValueLong("templateid"));
        assertEquals(door, (long) project.getRecentLocTemplatesList().get(0));

        // a location and its observation from the templates: the row's button goes on to the
        // location template's observation templates
        main.findViewById(R.id.fab).performClick();
        TemplateFragment chooser = templates(main);
        ((ListView) chooser.getView().findViewById(R.id.list)).getAdapter()
                .getView(0, null, null).findViewById(R.id.btn).performClick();
        settle();
        choose(chooser, "klemmt");
        edit = started(main, EditEleActivity.class);
        assertEquals("klemmt", field(edit.findViewById(R.id.viewpager), "Titel").getText().toString());
        save(edit, R.id.action_finish);
        CmsObservation both = (CmsObservation) project.loadElement(shadowOf(edit).getResultIntent().getLongExtra("observation_id", -1), project.getUser());
        returnResult(edit, main);
        // The location made along with the observation takes its title Tür from the template, not
        // from the Hintertür typed earlier.
        assertEquals("Tür", both.getLocation().getTitle());
        assertEquals(door, both.getLocation().getAttributeValueLong("templateid"));

        // saved again: kept as a new template on request
        View doorRow = null;
        // Locations were added above, so the original's row is searched for by its shown text
        // instead of taken at a fixed index.
        for (int i = 0; doorRow == null; i++) {
            View row = row(main, R.id.navigation_locations, i);
            doorRow = AppTestSupport.texts(row).contains("[1] Tür") ? row : null;
        }
        sheet(main, doorRow, R.string.save_as_template);
        AlertDialog exists = (AlertDialog) ShadowDialog.getLatestDialog();
        // Door already has a template, so saving asks first; the neutral button keeps the old one
        // and adds another, giving two titled Tür.
        exists.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals("[Tür, Tür]", titles(templates.getLocationTemplates(-1)).toString());
    }
}
