/*
 * Computes rectangle and circle areas from numeric text and returns the result, passed through
 * Util.round to 2 places, as a string. It returns null when the input is unparsable or the area is
 * negative.
 */
package at.grid.themisandroid.util;

import at.grid.util.Util;

public class MathUtils {

    public static String calculateArea(String length, String width) {
        // -1 marks failure, so null or unparsable text gives null. For example, "2.5" and "4" give
        // 10.0, while "-2" and "3" give null.
        double area = -1d;
        try {
            area = Double.parseDouble(length) * Double.parseDouble(width);
        } catch (Exception ignored) {

        }

        if(area >= 0) {
            return Double.toString(Util.round(area, 2));
        } else {
            return null;
        }
    }

    public static String calculateArea(String diameter) {
        double area = -1d;
        try {
            double radius = Double.parseDouble(diameter) / 2d;
            area = Math.PI * radius * radius;
        } catch (Exception ignored) {

        }

        if(area >= 0) {
            return Double.toString(Util.round(area, 2));
        } else {
            return null;
        }
    }
}
