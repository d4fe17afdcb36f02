/*
 * Keeps the locations drawn on a plan, keyed by meta id, together with two hit-test indexes: one
 * maps the point of each point location to its meta id, the other maps the path of each line or
 * polygon location. addLocation, removeLocation and updateLocation keep the array and both indexes
 * in step. drawLocations paints every label first and then every shape, using paints set up once
 * in initPaints and sizes multiplied by scaledDensity at each use. getLocationsCloseTo turns a
 * touch into source-coordinate rectangles, searches both indexes and returns the records of
 * unfiltered hits. The highlight and the position change each track a single meta id, with -1
 * meaning none.
 */
package at.grid.themisandroid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.LongSparseArray;
import android.util.DisplayMetrics;

import at.grid.cms.storage.DataRecord;
import at.grid.gui.BasicGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themisandroid.R;
import at.grid.themisandroid.settings.Settings;
import at.grid.themisandroid.util.draw.DrawUtils;
import at.grid.themisandroid.util.draw.GeometryUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.themis.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlanDrawer {

    private final static float PIN_SIZE = 75.0f;

    public static final long LOC_ID_CREATE = -99;

    private PlanView planView;

    /**
     * Passed to drawLabel on every draw. The default is replaced in init by the value from
     * settings and later by updateLabelType.
     */
    private int labelType = 1;

    private Paint paint;
    private Paint paintPolygon;
    private Paint paintPolygonSel;
    private Paint paintLine;
    private Paint paintLineSel;
    private Paint paintText;
    private Paint paintBmp;
    private Paint paintSel;
    private Paint paintLabel;

    private Bitmap pin;
    private PointF pointPin;

    /**
     * -1 means no location is highlighted. highlightLocation and unHighlightLocation keep this in
     * step with the flag on the location.
     */
    private long highlightedLocation = -1;
    /**
     * -1 means no location is being moved. isChangePosition tests this value.
     */
    private long changePositionLocation = -1;

    /**
     * Keyed by meta_id. addLocation, removeLocation and drawLocations lock on this array while
     * they change it or walk it.
     */
    private final LongSparseArray<DrawableLocation> locations = new LongSparseArray<>();
    /**
     * Hit-test index for point locations only, mapping each location's first point to its meta id.
     * existsLocationAt looks up exact points here, so no tolerance is applied.
     */
    private Map<PointF, Long> points = Collections.synchronizedMap(new HashMap<PointF, Long>());
    /**
     * Hit-test index for line and polygon locations, mapping each location's path to its meta id.
     */
    private Map<Path, Long> paths = Collections.synchronizedMap(new HashMap<Path, Long>());

    /**
     * Both sizes are stored unscaled and are multiplied by scaledDensity wherever they are turned
     * into pixels.
     */
    private float iconSize;
    private float pointSize;

    /**
     * Read from the display metrics in init. setScaledDensity replaces it but does not rebuild the
     * pin or resize the text paint.
     */
    private float scaledDensity;

    /**
     * init reads the settings and builds the pin and the paints. planView is kept for drawing and
     * for touch conversion.
     */
    public PlanDrawer(Context context, PlanView planView) {
        this.planView = planView;
        init(context);
    }

    /**
     * Builds a square crosshair bitmap tinted with the point colour from settings. For example,
     * pointSize 10 at density 2 gives an 80 px bitmap and a pointPin offset of (-40, -40), half
     * the bitmap in each direction.
     */
    private void createPin(Context context) {

        Drawable pinDrawable = ContextCompat.getDrawable(context, R.drawable.ic_crosshairs);

        // Tinting needs a wrapped drawable before Lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // mutate keeps the tint from reaching other drawables loaded from the same resource.
            pinDrawable = DrawableCompat.wrap(pinDrawable).mutate();
        }
        DrawableCompat.setTint(pinDrawable, CmsUtils.parseColor(ThemisApplication.getInstance().getSettings().getDisplayColorPoint()));

        // The cast truncates, so fractional pixel sizes round down.
        int scaledPinSize = (int) (pointSize * scaledDensity * 2.0f);

        pin = Bitmap.createBitmap(scaledPinSize, scaledPinSize, Bitmap.Config.ARGB_8888);

        Canvas pinCanvas = new Canvas(pin);
        pinDrawable.setBounds(0, 0, pinCanvas.getWidth(), pinCanvas.getHeight());
        pinDrawable.draw(pinCanvas);

        // Integer division happens before the conversion to float, so an odd width of 41 gives
        // -20.
        pointPin = new PointF(-pin.getWidth() / 2, -pin.getHeight() / 2);
    }

    /**
     * The order matters: pointSize and scaledDensity must be set before createPin uses them, and
     * scaledDensity before initPaints sizes the text.
     */
    private void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        scaledDensity = metrics.scaledDensity;

        System.out.println("DENSITY: " + scaledDensity);

        Settings settings = Settings.getInstance(context);

        iconSize = settings.getIconSize();
        pointSize = settings.getPointSize();
        labelType = settings.getDisplayLabel();

        createPin(context);
        initPaints(context);
    }

    /**
     * Every shape paint is a copy of one red, anti-aliased base paint. updateColor and
     * updateColorSelect later recolour the normal and selected sets.
     */
    private void initPaints(Context context) {
        ThemisApplication.getInstance().getSettings();

        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setDither(true);

        paintPolygon = new Paint(paint);
        // 76 of 255 makes polygon fills about 30% opaque.
        paintPolygon.setAlpha(76);

        paintPolygonSel = new Paint(paintPolygon);
        paintPolygonSel.setColor(Color.YELLOW);
        // setColor also sets the alpha, so the fill alpha has to be applied again after the colour
        // changes.
        paintPolygonSel.setAlpha(76);

        paintLine = new Paint(paint);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(5.0f);

        paintLineSel = new Paint(paintLine);
        paintLineSel.setColor(Color.YELLOW);

        paintText = new Paint(paint);
        paintText.setColor(Color.WHITE);
        // Must run after paintText is created, because the text size is set on that paint.
        updateTextSizePaint();

        paintSel = new Paint(paint);
        paintSel.setColor(Color.YELLOW);

        paintBmp = new Paint();
        paintBmp.setAntiAlias(true);
        paintBmp.setFilterBitmap(true);
        paintBmp.setDither(true);

        paintLabel = new Paint();
        paintLabel.setAntiAlias(true);
        paintLabel.setColor(Color.BLUE);
    }

    /**
     * Only point, line and polygon geometries with at least one point are added. Any other input
     * is ignored without notice. An existing location with the same meta_id is replaced.
     */
    public void addLocation(DataRecord locationRecord, CmsPlan plan, boolean highlight, boolean filter) {
        String location = locationRecord.getString("position");
        BasicGeometry geometry = CmsUtils.getGeometryFromLocation(location, plan);
        long metaId = locationRecord.getLong("meta_id");

        if (geometry != null && (geometry.getType() == BasicGeometry.POINT
                || geometry.getType() == BasicGeometry.LINE || geometry.getType() == BasicGeometry.POLYGON)) {

            List<PointF> pointFList = ListUtils.getPointListAsPointFList(geometry.getPoints());

            if (pointFList != null && pointFList.size() > 0) {
                DrawableLocation drawableLocation = new DrawableLocation(locationRecord,
                        geometry.getType(), pointFList, paintText, iconSize * scaledDensity);
                drawableLocation.setFiltered(filter);

                // Dropping the old entry first removes its stale point or path key from the index
                // before the new one is stored.
                removeLocation(metaId);

                synchronized (this.locations) {
                    this.locations.append(metaId, drawableLocation);
                }

                // Type 1 is a single point, everything else is stored as a path
                if (geometry.getType() == BasicGeometry.POINT) {
                    this.points.put(drawableLocation.getFirstPoint(), metaId);
                } else {
                    paths.put(drawableLocation.getPath(), metaId);
                }

                // Runs after the location is stored, because highlightLocation looks it up in the
                // array.
                if (highlight) {
                    highlightLocation(metaId);
                }
            }
        }
    }

    /**
     * The id is reset even when the location is no longer in the array.
     */
    public void cancelChangePosition() {
        if (changePositionLocation != -1) {
            DrawableLocation location = locations.get(changePositionLocation);
            if (location != null) {
                location.setChangePosition(false);
            }

            changePositionLocation = -1;
        }
    }

    /**
     * Cancelling first leaves at most one location flagged. metaId must be on the plan, since the
     * result of get is used without a null check.
     */
    public void changePosition(long metaId) {
        cancelChangePosition();

        changePositionLocation = metaId;
        DrawableLocation location = locations.get(metaId);
        location.setChangePosition(true);
    }

    public void drawLocations(Canvas canvas) {
        drawLocations(canvas, 1.0f, 1.0f);
    }

    /**
     * ratioX and ratioY are handed to each location unchanged. Two passes paint the shapes over
     * all labels. The lock makes concurrent add and remove calls wait until drawing ends.
     */
    public void drawLocations(Canvas canvas, float ratioX, float ratioY) {
        if (canvas != null && locations != null) {

            synchronized (locations) {
                // Draw Labels
                for (int i = 0; i < locations.size(); i++) {
                    DrawableLocation drawableLocation = locations.valueAt(i);
                    drawableLocation.drawLabel(canvas, planView, labelType, paintLabel, paintText, paintPolygon, paintPolygonSel, pointSize * scaledDensity, ratioX, ratioY);
                }

                // Draw locations
                for (int i = 0; i < locations.size(); i++) {
                    DrawableLocation drawableLocation = locations.valueAt(i);
                    drawableLocation.draw(canvas, planView, paint, paintSel, paintBmp,
                            pointSize * scaledDensity, iconSize * scaledDensity, paintLine, paintLineSel, ratioX, ratioY);
                }
            }
        }
    }

    /**
     * Draws a filled circle at the centre of the view in the base colour. For example, pointSize
     * 10 at density 2 gives a 10 px radius.
     */
    public void drawPin(Canvas canvas) {
        if (canvas != null) {
            float pointRadius = (pointSize * scaledDensity) / 2.0f;
            canvas.drawCircle(planView.getWidth() / 2, planView.getHeight() / 2, pointRadius, paint);
        }
    }

    public boolean existsLocationAt(PointF sourcePoint) {
        return points.containsKey(sourcePoint);
    }

    /**
     * Only sets the flag on the listed ids and never clears it. filterLocations, by contrast,
     * takes the ids to keep visible.
     */
    public void filterAllLocations(List<Long> filteredLocations) {
        if (filteredLocations != null) {
            for (int i = 0; i < locations.size(); i++) {
                long location = locations.keyAt(i);
                if (filteredLocations.contains(location)) {
                    locations.valueAt(i).setFiltered(true);
                }
            }
        }
    }

    /**
     * Every location outside the set is filtered out and every location inside it is shown. A null
     * set leaves all flags unchanged.
     */
    public void filterLocations(Set<Long> filteredLocations) {
        if (filteredLocations != null) {
            for (int i = 0; i < locations.size(); i++) {
                long location = locations.keyAt(i);
                if (!filteredLocations.contains(location)) {
                    locations.valueAt(i).setFiltered(true);
                } else {
                    locations.valueAt(i).setFiltered(false);
                }
            }
        }
    }

    /**
     * Returns null when the meta id is not on the plan.
     */
    public PointF getLocationCenter(long metaId) {
        DrawableLocation location = locations.get(metaId);
        if (location != null) {
            return location.getCenter();
        }

        return null;
    }

    /**
     * With pointSize 10 and density 2, the offset is (10 * 0.5 + 15) * 2 = 40 px. The inner
     * rectangle spans the touch ±40 px and the outer one ±120 px, both converted to source
     * coordinates. Point hits are added before path hits, and filtered locations are skipped.
     */
    public List<DataRecord> getLocationsCloseTo(PointF viewPoint, PointF viewLocation) {
        float offset = getTouchOffset(pointSize) * scaledDensity;

        // The two corners are opposite ones, and createRectangleAroundPoints builds the rectangle
        // from them.
        PointF minSource = planView.viewToSourceCoord(viewPoint.x - offset, viewPoint.y + offset);
        PointF maxSource = planView.viewToSourceCoord(viewPoint.x + offset, viewPoint.y - offset);
        RectF rectSource = GeometryUtils.createRectangleAroundPoints(minSource, maxSource);

        offset = offset * 3;
        minSource = planView.viewToSourceCoord(viewPoint.x - offset, viewPoint.y + offset);
        maxSource = planView.viewToSourceCoord(viewPoint.x + offset, viewPoint.y - offset);
        RectF rectBigger = GeometryUtils.createRectangleAroundPoints(minSource, maxSource);

        List<DataRecord> result = new ArrayList<>();

        List<PointF> touchedPoints = GeometryUtils.getClosePoints(points.keySet(), rectSource, rectBigger);
        if (touchedPoints != null && touchedPoints.size() > 0) {
            for (PointF point : touchedPoints) {
                long pointMetaId = points.get(point);
                DrawableLocation touchedDrawable = locations.get(pointMetaId);
                if (!touchedDrawable.isFiltered()) {
                    result.add(touchedDrawable.getLocation());
                }
            }
        }

        // The unscaled pointSize is passed here, unlike the scaled offset used for the rectangles.
        List<Path> touchedPaths = GeometryUtils.getClosePaths(viewLocation, paths.entrySet(), rectSource, rectBigger, pointSize);
        if (touchedPaths != null && touchedPaths.size() > 0) {
            for (Path path : touchedPaths) {
                long pathMetaId =paths.get(path);
                DrawableLocation touchedDrawable = locations.get(pathMetaId);
                if (!touchedDrawable.isFiltered()) {
                    result.add(touchedDrawable.getLocation());
                }
            }
        }

        return result;
    }

    public float getScaledDensity() {
        return scaledDensity;
    }

    /**
     * Unscaled: half the point size plus 15, so a size of 10 gives 20. Callers multiply the result
     * by the density.
     */
    public float getTouchOffset(float pointSize) {
        return pointSize * 0.5f + 15;
    }

    /**
     * Clears any earlier highlight first. If the id is absent, nothing ends up highlighted and
     * null is returned.
     */
    public DataRecord highlightLocation(long metaId) {
        unHighlightLocation();
        
        DrawableLocation location = locations.get(metaId);
        if (location != null) {
            location.setHighlighted(true);
            highlightedLocation = metaId;
            return location.getLocation();
        }

        return null;
    }

    public boolean isChangePosition() {
        return changePositionLocation != -1;
    }

    public boolean isLocationOnPlan(long locationId) {
        return locations.containsKey(locationId);
    }

    /**
     * Returns false when the meta id is not on the plan.
     */
    public boolean isPoint(long metaId) {
        DrawableLocation location;
        if (locations != null && (location = locations.get(metaId)) != null) {
            return location.isPoint();
        }

        return false;
    }

    public int numLocations() {
        return locations.size();
    }

    /**
     * Takes the location out under the lock and then drops its key from whichever index holds it.
     * Returns whether anything was removed.
     */
    public boolean removeLocation(long metaId) {
        DrawableLocation location;
        
        synchronized (locations) {
            location = locations.get(metaId);
            locations.remove(metaId);
        }

        if (location != null) {
            if (location.isPoint()) {
                points.remove(location.getFirstPoint());
            } else {
                paths.remove(location.getPath());
            }

            return true;
        }

        return false;
    }

    /**
     * Drops all locations and both indexes at once, so no per-location flags need clearing.
     */
    public void reset() {
        highlightedLocation = -1;
        changePositionLocation = -1;
        locations.clear();
        points.clear();
        paths.clear();
    }

    public void resetFilter() {
        for (int i = 0; i < locations.size(); i++) {
            locations.valueAt(i).setFiltered(false);
        }
    }

    /**
     * Unlike updateIconSize and updatePointSize, these setters only store the value and leave
     * existing locations unchanged.
     */
    public void setIconSize(float iconSize) {
        this.iconSize = iconSize;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    public void setScaledDensity(float scaledDensity) {
        this.scaledDensity = scaledDensity;
    }

    /**
     * highlightedLocation is reset only when the location is still in the array.
     */
    public void unHighlightLocation() {
        if (highlightedLocation != -1) {

            DrawableLocation location = locations.get(highlightedLocation);
            if (location != null) {
                location.setHighlighted(false);
                highlightedLocation = -1;
            }
        }
    }

    public void updateColor(int color) {
        paint.setColor(color);
        // setColor replaces the alpha as well, so the polygon fill takes the alpha of the given
        // colour.
        paintPolygon.setColor(color);
        paintLine.setColor(color);
    }

    public void updateColorSelect(int color) {
        paintSel.setColor(color);
        paintPolygonSel.setColor(color);
        paintLineSel.setColor(color);
    }

    /**
     * If the icon size changes, sets the new icon size and passes the scaled
     * size on to all locations.
     *
     * @param newIconSize Size of the icon
     * @return boolean that is true if a redraw is necessary
     */
    public boolean updateIconSize(float newIconSize) {
        // Exact float comparison: any change, however small, rescales every location.
        if (newIconSize != iconSize) {
            iconSize = newIconSize;

            // For example, an icon size of 24 at density 2 gives each location 48 px.
            float scaledIconSize = iconSize * scaledDensity;

            for (int i = 0; i < locations.size(); i++) {
                DrawableLocation location = locations.valueAt(i);
                location.updateIconSize(scaledIconSize, paintText);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true when the type changed so the caller can redraw. The new type takes effect on
     * the next drawLocations.
     */
    public boolean updateLabelType(int newLabel) {
        if (labelType != newLabel) {
            labelType = newLabel;
            return true;
        }

        return false;
    }

    /**
     * Scales only the normal line paint; the selected line paint keeps the width it was copied
     * with in initPaints. An argument of 1 restores the initial 5 px.
     */
    public void updateLinePaintStroke(float iconSize) {
        paintLine.setStrokeWidth(iconSize * 5);
    }

    /**
     * Finds the location by the meta_id in the new data and returns false if it is not on the
     * plan.
     */
    public boolean updateLocation(DataRecord newLocationData, BasicGeometry newLocationGeometry) {
        long metaId = newLocationData.getLong("meta_id");

        DrawableLocation location = locations.get(metaId);
        if (location != null) {
            List<PointF> newPoints = null;

            if (newLocationGeometry != null) {
                newPoints = ListUtils.getPointListAsPointFList(newLocationGeometry.getPoints());

                LogUtils.addToLog(getClass().getName(), "New Points: " + newPoints);

                if (newPoints != null && newPoints.size() > 0) {
                    // The point or path key moves to the new geometry. With a null or empty geometry,
                    // the location is still updated with null points.
                    if (location.isPoint()) {
                        points.remove(location.getFirstPoint());
                        points.put(newPoints.get(0), metaId);
                    } else {
                        // The old path key is removed before setLocation, while getPath still
                        // returns the path for the old points.
                        paths.remove(location.getPath());
                    }
                }
            }

            // Runs even when newPoints is null, and passes the icon size scaled by density.
            location.setLocation(newLocationData, newPoints, paintText, iconSize * scaledDensity);

            // The path is read again after setLocation, so the index holds the path that goes with
            // the new points.
            if (!location.isPoint() && newPoints != null && newPoints.size() > 0) {
                paths.put(location.getPath(), metaId);
            }

            return true;
        }

        return false;
    }

    /**
     * Each location receives only the text paint, not the new size. Returns true when the size
     * changed.
     */
    public boolean updatePointSize(float pointSize) {
        if (pointSize != this.pointSize) {
            this.pointSize = pointSize;

            for (int i = 0; i < locations.size(); i++) {
                DrawableLocation location = locations.valueAt(i);
                location.updatePointSize(paintText);
            }

            return true;
        }

        return false;
    }

    public void updateTextSizePaint() {
        updateTextSizePaint(1.0f);
    }

    /**
     * For a base size of 12, density 2 and zoom 1.5, the text size becomes 36 px.
     */
    public void updateTextSizePaint(float zoom) {
        float textSize = DrawUtils.getTextSize(1) * scaledDensity * zoom;
        paintText.setTextSize(textSize);
    }
}
