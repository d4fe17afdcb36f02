/*
 * Geometry helpers for hit-testing, used to find which points or drawn paths lie near a location.
 * getCenter averages a point list. getClosePoints relies on pointsInArea to filter points with
 * RectF.contains and widens the search only when the first rectangle is ambiguous. getClosePaths
 * treats open and closed paths differently: it samples points along open ones and intersects
 * closed ones with a small square around the touch point.
 */
package at.grid.themisandroid.util.draw;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeometryUtils {

    /**
     * The top edge takes bottomRight.y and the bottom edge takes topLeft.y. RectF.contains only
     * matches when top is less than bottom, so the y values must be passed in that order.
     */
    public static RectF createRectangleAroundPoints(PointF topLeft, PointF bottomRight) {
        return new RectF(topLeft.x, bottomRight.y, bottomRight.x, topLeft.y);
    }

    /**
     * Arithmetic mean of all points; for example, (0,0) and (4,2) give (2,1). A null or empty list
     * gives null.
     */
    public static PointF getCenter(List<PointF> points) {
        if (points != null && points.size() > 0) {
            float cenX = 0, cenY = 0;
            for (PointF item : points) {
                cenX += item.x;
                cenY += item.y;
            }
            cenX = cenX / points.size();
            cenY = cenY / points.size();


            return new PointF(cenX, cenY);
        }
        return null;
    }

    /**
     * Returns null when no point lies in area and a one-element list when exactly one does. With
     * two or more hits it searches areaDouble instead, so its result may differ from the first
     * hits.
     */
    public static List<PointF> getClosePoints(Set<PointF> points, RectF area, RectF areaDouble) {

        List<PointF> pointsOne = pointsInArea(points, area);

        if (pointsOne.size() == 0) {
            return null;
        } else if (pointsOne.size() == 1) {
            return pointsOne;
        } else {
            return pointsInArea(points, areaDouble);
        }
    }

    public static List<PointF> pointsInArea(Set<PointF> points, RectF area) {
        List<PointF> result = new ArrayList<>();

        for (PointF point : points) {
            if (area.contains(point.x, point.y))
                result.add(point);
        }

        return result;
    }

    /**
     * Open paths are matched when any sampled position falls inside rectangleOne; closed paths are
     * matched when they overlap a square of half-width accuracy around point.
     */
    public static List<Path> getClosePaths(PointF point, Set<Map.Entry<Path, Long>> entries,
                                           RectF rectangleOne, RectF rectangleTwo, float accuracy) {
        if (point == null)
            return null;

        List<Path> result = new ArrayList<>();

        for (Map.Entry<Path, Long> entry : entries) {

            PathMeasure measure = new PathMeasure(entry.getKey(), false);
            if (!measure.isClosed()) {
                boolean isInside = false;
                // The sampling spacing is about accuracy units; a length of 100 with accuracy 10
                // gives samples at 0, 10, through 100.
                float steps = measure.getLength() / (accuracy);
                float[] coordinates = {0, 0};
                for (int i = 0; i <= steps; i++) {
                    measure.getPosTan(measure.getLength() * i / (int) steps, coordinates, null);

                    if (rectangleOne.contains(coordinates[0], coordinates[1])) {
                        isInside = true;
                        break;
                    }
                }

                if (!isInside)
                    continue;
            } else {
                Path rectPath = new Path();

                rectPath.reset();
                rectPath.moveTo(point.x - accuracy, point.y - accuracy);
                rectPath.lineTo(point.x + accuracy, point.y - accuracy);
                rectPath.lineTo(point.x + accuracy, point.y + accuracy);
                rectPath.lineTo(point.x - accuracy, point.y + accuracy);
                rectPath.lineTo(point.x - accuracy, point.y - accuracy);

                // op replaces rectPath with the intersection, so an empty result means the closed
                // path does not touch the square.
                rectPath.op(entry.getKey(), Path.Op.INTERSECT);
                if (rectPath.isEmpty())
                    continue;
            }
            result.add(entry.getKey());
        }

        return result;
    }
}
