/*
 * Robolectric tests of helper computations the screens use: areas in MathUtils, string order in
 * SortingUtils, points near a touch in GeometryUtils, TwoLineIconItem order, the empty-parent
 * filter of CmsExpandableRecyclerViewAdapter and a failing FileUtils copy. Robolectric supplies
 * PointF, RectF and the application context the adapter needs. Each test builds its own input;
 * only the temporary folder is shared by the class, and it is made fresh for every test.
 */
package at.grid.themisandroid.util;

import static org.junit.Assert.*;

import android.graphics.PointF;
import android.graphics.RectF;

import at.grid.themisandroid.util.draw.GeometryUtils;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.view.adapters.CmsExpandableRecyclerViewAdapter;
import at.grid.themisandroid.view.adapters.ParentWrapper;
import at.grid.themisandroid.view.wrappers.TwoLineIconItem;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The computations the screens rest on: areas, string order and points near a touch.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void areasFromSidesOrDiameter() {
        // Two sides give their product rounded to two decimals: 1.234 × 1 = 1.234 becomes "1.23".
        assertEquals("1.23", MathUtils.calculateArea("1.234", "1"));
        // Two negative sides are accepted (−2 × −3 = 6), one negative side or a non-number gives
        // null.
        assertEquals("6.0", MathUtils.calculateArea("-2", "-3"));
        assertNull(MathUtils.calculateArea("-2", "3"));
        assertNull(MathUtils.calculateArea("2", "zwei"));
        assertNull(MathUtils.calculateArea(null, "2"));
        // One value is a diameter: π × (4 / 2)² ≈ 12.566 gives "12.57", and −2 gives π × 1 ≈ 3.14,
        // so its sign does not count.
        assertEquals("12.57", MathUtils.calculateArea("4"));
        assertEquals("3.14", MathUtils.calculateArea("-2"));
        assertNull(MathUtils.calculateArea(""));
    }

    @Test
    public void stringsSortNullsFirstAndReversedLast() {
        TreeSet<String> names = new TreeSet<>(SortingUtils.stringComparator());
        names.addAll(Arrays.asList("b", "abc", "ab", "B"));
        // Uppercase sorts before lowercase and a prefix before the longer string: "B", "ab",
        // "abc", "b".
        assertEquals("[B, ab, abc, b]", names.toString());
        // Null sorts before any string, and two nulls are equal.
        assertTrue(SortingUtils.compareString(null, "a") < 0);
        assertEquals(0, SortingUtils.compareString(null, null));
        List<String> reversed = new ArrayList<>(Arrays.asList("a", null, "b"));
        reversed.sort(SortingUtils.stringComparator(true));
        // Reversing moves null to the end.
        assertEquals(Arrays.asList("b", "a", null), reversed);
    }

    @Test
    public void pointsNearATouch() {
        // The center is the mean of the points: (0 + 4) / 2 = 2 and (0 + 6) / 2 = 3; an empty list
        // gives null.
        assertEquals(new PointF(2, 3), GeometryUtils.getCenter(Arrays.asList(new PointF(0, 0), new PointF(4, 6))));
        assertNull(GeometryUtils.getCenter(new ArrayList<>()));
        // corners as the plan passes them: lower left, upper right of the touch
        RectF near = GeometryUtils.createRectangleAroundPoints(new PointF(0, 10), new PointF(10, 0));
        // The wider rectangle reaches from −20 to 30 on both axes.
        RectF around = GeometryUtils.createRectangleAroundPoints(new PointF(-20, 30), new PointF(30, -20));
        Set<PointF> points = new LinkedHashSet<>(Arrays.asList(new PointF(5, 5), new PointF(25, 25), new PointF(50, 50)));
        // With only (5, 5) inside the near rectangle, that point alone comes back; (25, 25) is
        // only inside the wider one.
        assertEquals(Arrays.asList(new PointF(5, 5)), GeometryUtils.getClosePoints(points, near, around));
        points.add(new PointF(6, 6));
        // With two points near the touch, every point inside the wider rectangle comes back, in
        // the set's insertion order; (50, 50) lies outside both.
        assertEquals(Arrays.asList(new PointF(5, 5), new PointF(25, 25), new PointF(6, 6)),
                GeometryUtils.getClosePoints(points, near, around));
        // No point inside the near rectangle gives null.
        assertNull(GeometryUtils.getClosePoints(new LinkedHashSet<>(Arrays.asList(new PointF(40, 40))), near, around));
    }

    @Test
    public void anItemWithoutSecondLineSortsBeforeOneWithTheSameFirstLine() {
        TwoLineIconItem single = new TwoLineIconItem(1, Arrays.asList("Tür"), -1, null, -1);
        // Both items share the first line "Tür"; the one with no second line sorts first.
        assertTrue(single.compareTo(new TwoLineIconItem(2, "Tür", "klemmt")) < 0);
    }

    @Test
    public void aListThatFiltersEmptyParentsDoesSoFromTheStart() {
        List<ParentWrapper<String>> parents = new ArrayList<>();
        parents.add(new ParentWrapper<>("leer", new ArrayList<>()));
        parents.add(new ParentWrapper<>("voll", new ArrayList<>(Arrays.asList("Kind"))));
        TwoLineIconItemWrapper<String> wrapper = new TwoLineIconItemWrapper<>(String.class);
        // The last argument turns on the filter of empty parents, which already applies to the
        // list handed in.
        CmsExpandableRecyclerViewAdapter<String> adapter = new CmsExpandableRecyclerViewAdapter<>(
                RuntimeEnvironment.getApplication(), parents, wrapper, wrapper, null, true);
        // Only the parent "voll", which has a child, is left.
        assertEquals(1, adapter.getParentList().size());
    }

    @Test
    public void aCopyThatCannotBeWrittenFails() {
        // The folder "fehlt" is never created, so the copy cannot write there and copyFile must
        // throw IOException.
        String destination = new File(tmp.getRoot(), "fehlt/kopie.zip").getPath();
        assertThrows(IOException.class, () -> FileUtils.copyFile(new ByteArrayInputStream(new byte[] {1}), destination));
    }
}
