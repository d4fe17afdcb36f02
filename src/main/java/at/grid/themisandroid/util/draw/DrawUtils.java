/*
 * Helpers that turn lists of points into Android Path objects for drawing and map small integer
 * settings to drawing constants. The two path builders share one pattern: they return null unless
 * there are at least two points, start at the first point, draw straight segments through the rest
 * and then optionally close the shape. getTextSize and getTransparency translate a stored index
 * from 0 to 3 into a value from Constants, so callers can keep compact indices and resolve them
 * only when drawing.
 */
package at.grid.themisandroid.util.draw;

import android.graphics.Path;
import android.graphics.PointF;

import at.grid.themisandroid.constants.Constants;

import java.util.List;

public class DrawUtils {

    /**
     * With fromCenter true the path stays an open polyline through the points; with false it is
     * led back to the first point and closed. For example, points A, B, C give A-B-C, or A-B-C-A
     * when fromCenter is false.
     */
    public static Path createPathFromPoints(List<PointF> points, boolean fromCenter) {
        if (points != null && points.size() > 1) {
            Path path = new Path();

            path.reset();
            PointF firstPoint = points.get(0);
            path.moveTo(firstPoint.x, firstPoint.y);

            for (int i = 1; i < points.size(); i++) {
                PointF point = points.get(i);

                path.lineTo(point.x, point.y);
            }

            if (!fromCenter) {
                path.lineTo(firstPoint.x, firstPoint.y);
                path.close();
            }

            return path;
        }
        return null;
    }

    /**
     * Walks the points forward, then back to the second point shifted by half a unit on both axes,
     * so a plain line encloses a thin sliver of area. For example, A, B, C give A, B, C, C+0.5,
     * B+0.5, A.
     */
    public static Path createClosedPathFromPoints(List<PointF> points) {
        if (points != null && points.size() > 1) {
            Path path = new Path();

            path.reset();
            PointF firstPoint = points.get(0);
            path.moveTo(firstPoint.x, firstPoint.y);

            for (int i = 1; i < points.size(); i++) {
                PointF point = points.get(i);

                path.lineTo(point.x, point.y);
            }

            for (int i = points.size() - 1; i > 0; i--) {
                PointF point = points.get(i);

                path.lineTo(point.x+0.5f, point.y+0.5f);
            }

            path.lineTo(firstPoint.x, firstPoint.y);
            path.close();

            return path;
        }
        return null;
    }

    /**
     * Indices outside 0 to 3 fall back to the default text size.
     */
    public static float getTextSize(int textSize) {
        switch (textSize) {
            case 0:
                return Constants.TEXT_SIZE_TINY;

            case 1:
                return Constants.TEXT_SIZE_SMALL;

            case 2:
                return Constants.TEXT_SIZE_MEDIUM;

            case 3:
                return Constants.TEXT_SIZE_LARGE;

            default:
                return Constants.DEFAULT_TEXT_SIZE;
        }
    }

    /**
     * Indices outside 0 to 3 get the same value as index 2.
     */
    public static int getTransparency(int transparency) {
        switch (transparency) {
            case 0:
                return Constants.TRANSPARENCY_LEVEL_0;

            case 1:
                return Constants.TRANSPARENCY_LEVEL_1;

            case 2:
                return Constants.TRANSPARENCY_LEVEL_2;

            case 3:
                return Constants.TRANSPARENCY_LEVEL_3;

            default:
                return Constants.TRANSPARENCY_LEVEL_2;
        }
    }
}
