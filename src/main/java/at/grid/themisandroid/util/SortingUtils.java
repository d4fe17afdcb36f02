/*
 * Orders strings with nulls first and a string after any of its own prefixes; the comparator can
 * reverse the result by negating it.
 */
package at.grid.themisandroid.util;

import java.util.Comparator;

public class SortingUtils {

    public static int compareString(String rhs, String lhs) {
        if (rhs == null) {
            return (lhs == null) ? 0 : -1;
        }
        if (lhs == null) {
            return 1;
        }
        if (rhs.equals(lhs)) {
            return 0;
        }
        // For a prefix pair the sign matches what compareTo gives; only the size becomes 1, so
        // "abc" against "a" gives 1, not 2.
        if (rhs.startsWith(lhs)) {
            return 1;
        }
        if (lhs.startsWith(rhs)) {
            return -1;
        }
        return rhs.compareTo(lhs);
    }

    public static Comparator<String> stringComparator() {
        return stringComparator(false);
    }

    public static Comparator<String> stringComparator(boolean reverys) {
        return (rhs, lhs) -> {
            return compareString(rhs, lhs) * (reverys ? -1 : 1);
        };
    }
}
