/*
 * Exercises the application-wide filter held by APP, plus barcode look-up. Each setter takes the
 * calling object as its source, and results are read back through getFilteredObservationIds,
 * getFilteredLocationIds and getFilteredLocations. Criteria stay set until clearAll, so the test
 * clears between cases, and tearDown clears before closing so no criterion leaks into the next
 * test. The local sample helper adds a second location "Treppe", which has no observation, a
 * barcode and boolean1 set, and it marks the second observation done.
 */
package at.grid.themis.ontology;

import static at.grid.themis.ontology.ThemisTestSupport.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisFilterBoolean.ThemisFilterBooleanValue;
import at.grid.themis.ontology.ThemisTestSupport.Sample;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.barcode.Barcode;
import at.grid.themis.ontology.element.CmsLocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The application's filter on observations and locations, its boolean and list criteria, and barcode look-up. */
public class ThemisFilterTest {

    @After
    public void tearDown() {
        APP.getFilter().clearAll();
        ThemisTestSupport.closeProject();
    }

    /** The sample and a second location without observation, with a barcode and a set flag. */
    private static Sample sample(ThemisProject project) {
        Sample s = ThemisTestSupport.sample(project);
        CmsLocation stairs = ThemisTestSupport.location(project, s.plan, "Treppe");
        stairs.setAttributeValue("barcode", "4711");
        stairs.getBooleanAttribute("boolean1").setValue(true);
        stairs.save();
        // Marking only the second observation done lets the status filters below split the two
        // observations apart.
        s.second.setAttributeValue("done", "true");
        s.second.save();
        return s;
    }

    @Test
    public void filterSelectsObservationsAndLocations() {
        ThemisProject project = ThemisTestSupport.create("filter");
        Sample s = sample(project);
        ThemisFilter filter = APP.getFilter();
        // With no criteria, both observations come back in id order. Both locations also count,
        // including Treppe, which has no observation.
        assertEquals(Arrays.asList(s.first.getId(), s.second.getId()), filter.getFilteredObservationIds());
        assertEquals(2, filter.getFilteredLocationIds().size());

        filter.setObsTitle("KLEMM", this);
        assertEquals(Collections.singletonList(s.first.getId()), filter.getFilteredObservationIds());
        // A title criterion on observations also narrows the locations to those holding a match,
        // so Treppe drops out.
        assertEquals(Collections.singletonList(s.location.getId()), filter.getFilteredLocationIds());
        filter.clearAll();
        filter.setStatus(ThemisFilter.STATUS_DONE, this);
        assertEquals(Collections.singletonList(s.second.getId()), filter.getFilteredObservationIds());
        filter.setStatus(ThemisFilter.STATUS_OPEN, this);
        assertEquals(Collections.singletonList(s.first.getId()), filter.getFilteredObservationIds());

        List<DataRecord> found = Barcode.findLocationsForBarcode("4711");
        assertEquals(1, found.size());
        assertEquals("Treppe", found.get(0).get("meta_title"));
        assertEquals(s.plan.getId(), found.get(0).getLong("idplan").longValue());
        // "47" finds nothing, so barcode look-up needs the whole code, while the filter's "47*"
        // below matches by prefix.
        assertTrue(Barcode.findLocationsForBarcode("47").isEmpty());
    }

    @Test
    public void booleanListTextAndRangeCriteria() {
        ThemisProject project = ThemisTestSupport.create("criteria");
        Sample s = sample(project);
        ThemisFilter filter = APP.getFilter();
        // A one-element array lets the lambda change the count.
        int[] changes = {0};
        ThemisActionListener listener = action -> changes[0] += action == ThemisAction.FILTER_CHANGED ? 1 : 0;
        APP.getActionProvider().register(listener);

        // YES keeps only Treppe. NO keeps Tür, so a flag that was never set counts as NO.
        filter.getLocFlag1().setValue(ThemisFilterBooleanValue.YES, this);
        assertEquals("[Treppe]", titles(filter));
        filter.getLocFlag1().setValue(ThemisFilterBooleanValue.NO, this);
        assertEquals("[Tür]", titles(filter));
        filter.getLocFlag1().clear(this);
        // the plan list: -9 adds locations without a plan
        CmsLocation loose = ThemisTestSupport.location(project, s.plan, "Keller");
        loose.getRelationAttribute("plan").clear();
        loose.save();
        filter.getPlanId().setItem(s.plan.getId(), this);
        // Adding the id already set leaves a one-entry list, as the getList check shows.
        filter.getPlanId().addItem(s.plan.getId(), this);
        assertEquals("[Tür, Treppe]", titles(filter));
        filter.getPlanId().addItem(-9, this);
        // Adding -9 brings in the plan-less Keller: Tür, Treppe and Keller make 3.
        assertEquals(3, filter.getFilteredLocationIds().size());
        filter.getPlanId().removeItem(-9, this);
        assertEquals(Collections.singletonList(s.plan.getId()), filter.getPlanId().getList());
        // Exactly six FILTER_CHANGED actions are expected against the seven criterion calls made
        // since the listener was registered.
        assertEquals(6, changes[0]);
        filter.clearAll();

        // The list holds a reversed span and an open-ended one. Tür and Treppe fall inside them,
        // and Keller, whose number is 3 as the next search shows, falls outside.
        filter.setLocRangeAsString("2-1,9-", this);
        assertEquals("[Tür, Treppe]", titles(filter));
        // No clearAll comes first, yet Keller, left out by the range, is returned.
        filter.setFilterByText("location.number", "3", this);
        assertEquals("[Keller]", titles(filter));
        filter.clearAll();
        filter.setLocBarcode("47*", this);
        assertEquals("[Treppe]", titles(filter));
        // "~" keeps the locations that have no barcode.
        filter.setLocBarcode("~", this);
        assertEquals("[Tür, Keller]", titles(filter));
        filter.clearAll();
        // False leaves out locations without observations, which removes Treppe and Keller.
        filter.setEmptyLocation(false);
        assertEquals("[Tür]", titles(filter));
        // an order alone keeps the criteria
        assertEquals(Arrays.asList(s.second.getId(), s.first.getId()), filter.getFilteredObservationIds("observation.number DESC"));
    }

    private static String titles(ThemisFilter filter) {
        StringBuilder titles = new StringBuilder("[");
        for (DataRecord record : filter.getFilteredLocations()) {
            // The separator goes in only once something follows the opening bracket, giving "[a,
            // b]", and "[]" when nothing matches.
            titles.append(titles.length() > 1 ? ", " : "").append(record.get("meta_title"));
        }
        return titles.append("]").toString();
    }
}
