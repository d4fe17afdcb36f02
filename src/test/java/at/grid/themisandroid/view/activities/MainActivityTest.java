package at.grid.themisandroid.view.activities;

import static at.grid.themisandroid.AppTestSupport.idle;
import static at.grid.themisandroid.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.AppTestSupport;
import at.grid.themisandroid.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen of an opened project: its lists, filters, swipes, action sheet and barcode
 * lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static List<String> show(MainActivity main, int item) {
        main.findViewById(item).performClick();
        idle();
        List<String> texts = texts(main.findViewById(R.id.fragment_container));
        texts.add(0, main.getSupportActionBar().getSubtitle().toString());
        return texts;
    }

    @Test
    public void showsThePlansLocationsAndObservationsOfTheProject() {
        AppTestSupport.Sample s = AppTestSupport.createProject(ThemisLicense.FULL);
        MainActivity main = AppTestSupport.open(s.folder);

        List<String> plans = show(main, R.id.navigation_plans);
        assertEquals("1 plan", plans.get(0));
        assertTrue(plans.toString(), plans.contains("Erdgeschoss"));

        List<String> locations = show(main, R.id.navigation_locations);
        assertEquals("2 locations", locations.get(0));
        assertEquals(locations.toString(), 1, locations.indexOf("[1] Tür"));
        assertTrue(locations.indexOf("[1.1] klemmt") > 1);
        assertTrue(locations.indexOf("[2] Fenster") > locations.indexOf("[1.2] Kratzer"));

        List<String> observations = show(main, R.id.navigation_observations);
        assertEquals("2 observations", observations.get(0));
        assertTrue(observations.indexOf("[1.2] Kratzer") > observations.indexOf("[1.1] klemmt"));
    }
}
