/*
 * Covers a project's statistics and info maps, its property store, the colour helpers, the action
 * bus and the dialog hook on APP. Statistics and info are read from an open project and are
 * checked again after close. The action tests register listeners on APP before a project opens,
 * and they also drive a separate ActionProvider on its own. tearDown puts back the default dialog,
 * because one test installs a dialog that always agrees.
 */
package at.grid.themis.ontology;

import static at.grid.themis.ontology.ThemisTestSupport.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisTestSupport.Sample;
import at.grid.themis.ontology.action.ActionProvider;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.communication.ThemisDefaultDialog;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.interfaces.AwtColorManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** Statistics and information of a project, its properties, colours, dialogs and the action bus. */
public class ThemisProjectInfoTest {

    @After
    public void tearDown() {
        APP.setThemisDialog(new ThemisDefaultDialog());
        ThemisTestSupport.closeProject();
    }

    @Test
    public void statisticsAndInformationDescribeTheProject() {
        ThemisProject project = ThemisTestSupport.create("statistics");
        Sample s = ThemisTestSupport.sample(project);
        // Marking one of the two sample observations done leaves one open task.
        project.setObservationAsDoneNotDone(s.first.getId(), true);
        // Event and check counts are keyed by year, so the current year builds the expected keys.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Properties statistics = project.getProjectStatistics(true, true);
        assertEquals("2", statistics.getProperty("count.observations"));
        assertEquals("1", statistics.getProperty("count.opentasks"));
        assertEquals("1", statistics.getProperty("count.locations"));
        assertEquals("1", statistics.getProperty("count.plans"));
        assertEquals("1", statistics.getProperty("count.events." + year));
        assertEquals("2", statistics.getProperty("count.checks." + year));
        assertEquals(s.event.getTitle(), statistics.getProperty("last.event"));
        File root = project.getProjectFolder();
        // The title read straight from the project folder matches the one in the statistics.
        assertEquals(statistics.getProperty("project.title"), new ThemisFile(root).loadTitle());
        assertEquals(project.getProjectElement().getTitle(), project.toThemisFile().toString());

        LinkedHashMap<String, String> info = project.getProjectInfo();
        assertEquals("2", info.get("countobservation"));
        assertEquals("1", info.get("countlocation"));
        assertEquals(project.getProjectElement().getUUID().toString(), info.get("projectuuid"));
        assertTrue(project.toString().contains(root.getAbsolutePath()));
        // Passing null counts every observation, here the sample's two.
        assertEquals(2, project.countElementsSince(null, "observation"));

        project.close();
        // After close, statistics come back null and the info map empty, not stale values.
        assertNull(project.getProjectStatistics());
        assertTrue(project.getProjectInfo().isEmpty());
    }

    @Test
    public void projectPropertiesKeepTheProgramsOwnKeys() {
        ThemisProject project = ThemisTestSupport.create("properties");
        Properties properties = new Properties();
        properties.setProperty("project.client", "Stadt");
        // These two keys share names with program keys, but the stored database version stays 52,
        // so setProjectProperties does not let them overwrite the program's own value.
        properties.setProperty("themis", "1");
        properties.setProperty("ontologyversion", "1");
        project.setProjectProperties(properties);
        assertEquals("Stadt", project.getProjectProperty("project.client"));
        assertEquals(52, project.getDatastorage().getDatabaseApplicationVersion("themis"));
        assertTrue(project.getProjectPropertiesAsString().contains("project.client=Stadt"));
        project.close();
        // A property set on a closed project is not kept.
        project.setProjectProperty("project.client", "Land");
        assertNull(project.getProjectProperty("project.client"));
    }

    @Test
    public void coloursOfObservationsAndOptions() {
        // Arguments are positional. Only the fifth flag separates level 2 from level 1 for a
        // defect, a true third flag gives 0, and an info observation stays at 0.
        assertEquals(2, ThemisColors.getObservationColorLevel(CmsObservation.TYPE_DEFECT, false, false, true, true));
        assertEquals(1, ThemisColors.getObservationColorLevel(CmsObservation.TYPE_DEFECT, false, false, true, false));
        assertEquals(0, ThemisColors.getObservationColorLevel(CmsObservation.TYPE_INFO, false, false, true, true));
        assertEquals(0, ThemisColors.getObservationColorLevel(CmsObservation.TYPE_DEFECT, false, true, true, true));
        assertEquals("255,128,0", new ThemisColor("255,128,0", "0,0,0").getBackgroundAsString());

        AwtColorManager colours = new AwtColorManager();
        // The colour is packed as ARGB: alpha FF, red 255 = FF, green 128 = 80, blue 0 = 00,
        // giving 0xFFFF8000.
        assertEquals(0xFFFF8000, colours.getColorFromString("255,128,0"));
        // The bright/dark boundary falls between these two greys, at a blue of 109 versus 110.
        assertTrue(colours.isBright(colours.getColorFromString("100,100,110")));
        assertTrue(colours.isDark(colours.getColorFromString("100,100,109")));

        ColorOption fixed = ColorOption.fromString("static:-1:-16119286");
        assertEquals(ColorOption.Method.STATIC, fixed.getMethod());
        assertEquals(Integer.valueOf(-16119286), fixed.getStaticForegroundColor());
        // Parsing the written definition again gives an equal option, so the string form
        // round-trips.
        assertEquals(fixed, ColorOption.fromString(fixed.toStringDefinition()));
        assertEquals(ColorOption.black, ColorOption.getForegroundColor(ColorOption.white));
        ColorOption status = ColorOption.fromString("status");
        DataRecord record = new DataRecord(APP.getProject());
        // "status" maps a record without "done" to light grey, done true to green and false to
        // red.
        assertEquals(ColorOption.lightgray, status.getColor(record));
        record.put("done", "true");
        assertEquals(ColorOption.green, status.getColor(record));
        record.put("done", "false");
        assertEquals(ColorOption.red, status.getColor(record));
        record.put("colorlevel", "2");
        // "urgency" reads the colorlevel field, and level 2 gives red.
        assertEquals(ColorOption.red, ColorOption.fromString("urgency").getColor(record));
    }

    @Test
    public void dialogsAnswerAndActionsReachTheirListeners() throws IOException {
        List<String> heard = new ArrayList<>();
        // The listener is registered on APP before the project is created, so it hears the open.
        // Project-wide actions carry id -1.
        APP.getActionProvider().register(action -> heard.add(action.getAction() + ":" + action.getId()));
        ThemisProject project = ThemisTestSupport.create("actions");
        Sample s = ThemisTestSupport.sample(project);
        assertTrue(heard.contains(ThemisAction.PROJECT_OPENED_ID + ":-1"));
        project.setObservationAsDoneNotDone(s.first.getId(), true);
        assertTrue(heard.contains(ThemisAction.OBSERVATION_SAVED_ID + ":" + s.first.getId()));
        File root = project.getProjectFolder();
        project.close();
        assertTrue(heard.contains(ThemisAction.PROJECT_CLOSED_ID + ":-1"));

        // an inactive provider and a call during a dispatch are dropped, unless forced
        ActionProvider provider = new ActionProvider();
        List<ThemisAction> received = new ArrayList<>();
        provider.register(action -> {
            received.add(action);
            // This nested call happens during a dispatch, so it is dropped and PLAN_SAVED is never
            // received.
            provider.invokeAction(ThemisAction.PLAN_SAVED);
        });
        provider.setActive(false);
        provider.invokeAction(ThemisAction.FILTER_CHANGED);
        assertTrue(received.isEmpty());
        // The extra true forces delivery even though the provider is inactive.
        provider.invokeAction(ThemisAction.FILTER_CHANGED, true);
        assertEquals(1, received.size());
        provider.setActive(true);
        provider.invokeAction(ThemisAction.FILTER_CHANGED);
        assertEquals(2, received.size());
        assertFalse(received.contains(ThemisAction.PLAN_SAVED));

        // the default dialog declines; a dialog that agrees opens a project in use
        ThemisDefaultDialog dialog = new ThemisDefaultDialog();
        assertFalse(dialog.showConfirmDialog("ask.overwrite-file"));
        // The default dialog answers 2 for the yes/no/don't-show option set.
        assertEquals(2, dialog.showInfoOptionDialog("?", "", ThemisProject.OPTIONS_YES_NO_DONTSHOW));
        // A lock file naming another user marks the project as in use, so opening needs the
        // dialog's consent.
        try (FileWriter writer = new FileWriter(new File(root, "db/themis.lock"))) {
            writer.write("user=jemand\n");
        }
        project.open(root, null, null, true, false, null);
        // The default dialog declines, so the project stays closed.
        assertFalse(project.isOpen());
        APP.setThemisDialog(new ThemisDefaultDialog() {
            @Override
            public boolean showConfirmDialog(String msg, String title) {
                return true;
            }
        });
        project.open(root, null, null, true, false, null);
        assertTrue(project.isOpen());
    }
}
