/*
 * Checks the documentation example against an open project, then the MapCompat and ThemisUtil
 * helpers. These cover lookups with null values and a null map, shifting dates by periods, colour
 * string round trips, number validation with fallbacks, and the plain and HTML text of an
 * observation. Tests that open a project rely on tearDown to close it and reset the licence level.
 */
package at.grid.themis.ontology;

import static at.grid.themis.ontology.ThemisTestSupport.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisTestSupport.Sample;
import at.grid.themis.ontology.compat.MapCompat;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.example.Example;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The documentation example, MapCompat and ThemisUtil. */
public class ThemisUtilTest {

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so an open project never leaks into the
        // next test.
        ThemisTestSupport.closeProject();
    }

    @Test
    public void exampleRunsOnTheOpenProject() {
        ThemisProject project = ThemisTestSupport.create("example");
        Sample s = ThemisTestSupport.sample(project);
        CmsLocationTemplate template = (CmsLocationTemplate) project.createElement("locationtemplate");
        template.setAttributeValue("title", "Tür");
        template.save();
        Example example = new Example();
        example.exampleFilter();
        example.exampleKeytable();
        example.exampleTemplate(ThemisTestSupport.reload(project, s.first), template);
        // The observation templates stored under the location template's id. The first row's title
        // equal to the first observation's title shows that exampleTemplate built it from s.first.
        List<DataRecord> templates = project.getTemplateManger().getObservationTemplates(-1, template.getId());
        assertEquals("klemmt", templates.get(0).get("meta_title"));
    }

    @Test
    public void mapCompatAndThemisUtil() {
        Map<String, String> map = new HashMap<>();
        map.put("leer", null);
        // A key mapped to null yields null, not the default. The default is returned only for an
        // absent key, and a null map yields null.
        assertNull(MapCompat.getOrDefault(map, "leer", "x"));
        assertEquals("x", MapCompat.getOrDefault(map, "fehlt", "x"));
        assertNull(MapCompat.getOrDefault(null, "fehlt", "x"));

        Calendar start = new GregorianCalendar(2020, Calendar.JANUARY, 31);
        Calendar month = new GregorianCalendar();
        // With these arguments, 31 January 2020 moves to day 29, the last day of February in that
        // leap year, instead of spilling into March.
        month.setTime(ThemisUtil.applyPeriodToDate(start.getTime(), 3, 1));
        assertEquals(29, month.get(Calendar.DAY_OF_MONTH));
        // With arguments 2 and 2, the same start lands 14 days later, on 14 February.
        assertEquals(new GregorianCalendar(2020, Calendar.FEBRUARY, 14).getTime(), ThemisUtil.applyPeriodToDate(start.getTime(), 2, 2));
        assertEquals(new Color(1, 2, 3), ThemisUtil.getColorFromString(ThemisUtil.getStringFromColor(new Color(1, 2, 3))));
        assertEquals(2.5, ThemisUtil.validateDouble("2.5", 1, true, "Breite", false), 0);
        // With these flags, "-2" is refused and the fallback 1 is returned. In the integer checks,
        // "x" falls back to 7, while "-3" is accepted when the third argument is false.
        assertEquals(1, ThemisUtil.validateDouble("-2", 1, true, "Breite", false), 0);
        assertEquals(7, ThemisUtil.validateInteger("x", 7, false, "Anzahl", true));
        assertEquals(-3, ThemisUtil.validateInteger("-3", 7, false, "Anzahl", false));

        ThemisProject project = ThemisTestSupport.create("util");
        Sample s = ThemisTestSupport.sample(project);
        CmsObservation observation = ThemisTestSupport.reload(project, s.first);
        // A value with a line break checks how multi-line values are rendered.
        observation.setAttributeValue("measure", "ölen\nprüfen");
        String text = ThemisUtil.toString(observation, "\t", "\n", false, APP.getSettings().getObservationAttributes(), false);
        // Plain form: label, the given separator "\t", two spaces, the value, then the given line
        // end. The value's own newline is kept as it is.
        assertTrue(text, text.startsWith("Typ: \t  Mangel\nTitel: \t  klemmt\n"));
        assertTrue(text, text.contains("Maßnahme: \t  ölen\nprüfen\n"));
        String html = ThemisUtil.toString(observation, "\t", "\n", true, new ArrayList<>(Collections.singletonList(APP.getSettings().getObservationAttribute("measure"))), true);
        // HTML form: the label is bold, and both the value's newline and the line end become <br>.
        // Only the one attribute passed in is rendered.
        assertEquals("<b>Maßnahme: </b>  ölen<br>prüfen<br>", html);
    }
}
