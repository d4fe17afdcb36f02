/*
 * Holds one location record with its plan-space geometry, a point, line or polygon, and draws it
 * onto a Canvas through a PlanView. The constructor and setLocation precompute the centre, a
 * plan-space Path, the icon's destination rectangle and three label strings with their text
 * bounds. draw and drawLabel map coordinates to view space at draw time, optionally multiplied by
 * scaleW and scaleH. The filtered, highlighted and change-position flags decide whether, with
 * which paint and where each draw call paints.
 */
package at.grid.themisandroid.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import at.grid.cms.storage.DataRecord;
import at.grid.gui.BasicGeometry;
import at.grid.themisandroid.model.DB;
import at.grid.themisandroid.util.draw.DrawUtils;
import at.grid.themisandroid.util.draw.GeometryUtils;
import at.grid.themisandroid.util.system.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class DrawableLocation {

    private DataRecord location;
    private List<PointF> points;
    private Bitmap icon;
    /**
     * Compared against the BasicGeometry POINT, LINE and POLYGON constants to choose how the
     * location is drawn.
     */
    private int type;
    private Path path;
    /**
     * Cached view-space path; while set, pathToViewCoord returns it unchanged, whatever the
     * current view mapping or scale.
     */
    private Path pathDraw;
    private PointF center;
    private RectF iconDst;
    /**
     * Three entries selected by drawLabel's idLabel: 0 is number plus title, 1 is the number only,
     * 2 is the location text; labelBackgroundRect and bounds are parallel arrays of the same
     * length.
     */
    private String labelText[];
    private RectF labelBackgroundRect[];
    private Rect bounds[];
    private boolean isHighlighted = false;
    private boolean isFiltered = false;
    /**
     * When set, point markers and labels are drawn at the centre of the plan view instead of at
     * the location's mapped position.
     */
    private boolean isChangePosition = false;

    /**
     * points must hold at least one entry, because the icon and label are anchored at
     * points.get(0), not at the computed centre.
     */
    public DrawableLocation(DataRecord location, int type, List<PointF> points, Paint pTextLabel, float sizeIcon) {
        this.type = type;
        this.points = points;
        this.location = location;
        this.center = GeometryUtils.getCenter(points);
        this.path = DrawUtils.createPathFromPoints(points, isLine());

        // The icon is looked up only when a record exists; with a null record icon stays null and
        // the labels are empty strings.
        if (location != null)
            this.icon = getIconById(location.getLong("idicon", (long) -1));

        initIcon(points.get(0), sizeIcon);
        initLabel(pTextLabel, points.get(0));
    }

    private void drawArea(Canvas canvas, PlanView planView, Paint pBackgroundArea, Paint pBackgroundAreaHighlighted) {
        drawArea(canvas, planView, pBackgroundArea, pBackgroundAreaHighlighted, 1f, 1f);
    }

    /**
     * The view path is fetched with clear set, so the in-place intersection with the visible
     * screen path never alters a cached path.
     */
    private void drawArea(Canvas canvas, PlanView planView, Paint pBackgroundArea, Paint pBackgroundAreaHighlighted, float scaleW, float scaleH) {
        Path subPath = pathToViewCoord(planView, true, scaleW, scaleH);
        if (subPath != null) {
            subPath.op(planView.screenViewPath(scaleW), Path.Op.INTERSECT);
            canvas.drawPath(subPath, (isHighlighted) ? pBackgroundAreaHighlighted : pBackgroundArea);
        }
    }

    /**
     * Resolves the icon id to a file path and then to a bitmap; returns null when no path is known
     * for the id.
     */
    private Bitmap getIconById(long idIcon) {
        String icon_path = DB.getIconPath(idIcon);
        if (icon_path != null)
            return DB.getIconBitmap(icon_path);
        return null;
    }

    /**
     * Fits the icon into a box whose longer side equals sizeIcon, keeping its aspect ratio, with
     * the top-left corner at the given point. A 200×100 bitmap with sizeIcon 40 gives ratios 1 and
     * 0.5, so a 40×20 rectangle. With no icon, iconDst keeps its earlier value.
     */
    private void initIcon(PointF point, float sizeIcon) {
        if (icon != null) {
            float max_side = Math.max(icon.getWidth(), icon.getHeight());
            float ratioW = (float) icon.getWidth() / max_side;
            float ratioH = (float) icon.getHeight() / max_side;
            float left = point.x;
            float top = point.y;
            float right = point.x + (ratioW * sizeIcon);
            float bottom = point.y + (ratioH * sizeIcon);
            this.iconDst = new RectF(left, top, right, bottom);
        }
    }

    private void initLabel(Paint pTextLabel, PointF point) {
        if (location != null) {
            long idNumber = location.getLong("number", (long) -1);
            // The number is prenumber, number and postnumber joined, with the number left out when
            // it is -1. For example "A", 12 and "b" give "A12b", and label 0 becomes "A12b Title".
            String number = location.getString("prenumber", "") + ((idNumber == -1) ? "" : idNumber) + location.getString("postnumber", "");
            this.labelText = new String[]{number + " " + location.getString("meta_title", ""), number, location.getString("location", "")};
        } else {
            this.labelText = new String[]{"", "", ""};
        }

        this.labelBackgroundRect = new RectF[this.labelText.length];
        this.bounds = new Rect[this.labelText.length];

        for (int i = 0; i < this.labelText.length; i++) {
            this.bounds[i] = new Rect();
            pTextLabel.getTextBounds(this.labelText[i], 0, this.labelText[i].length(), this.bounds[i]);

            // init border label
            float leftLabelRect = point.x;
            // The background sits above the anchor: it is 1.6 text heights tall and the text width
            // plus 0.6 heights wide. Bounds of 50×10 at (100,200) give the rectangle
            // (100,184)–(156,200).
            float topLabelRect = point.y - (this.bounds[i].height() * 1.6f);
            float rightLabelRect = point.x + this.bounds[i].width() + (this.bounds[i].height() * 0.6f);
            float bottomLabelRect = point.y;

            this.labelBackgroundRect[i] = new RectF(leftLabelRect, topLabelRect, rightLabelRect, bottomLabelRect);
        }
    }

    public void draw(Canvas canvas, PlanView planView, Paint pBackgroundIconRect, Paint pBackgroundIconRectHighlighted, Paint pIcon, float iconSize, float iconBorder, Paint pBackgroundArea, Paint pBackgroundAreaHighlighted) {
        draw(canvas, planView, pBackgroundIconRect, pBackgroundIconRectHighlighted, pIcon, iconSize, iconBorder, pBackgroundArea, pBackgroundAreaHighlighted, 1f, 1f);
    }

    public void draw(Canvas canvas, PlanView planView, Paint pBackgroundIconRect, Paint pBackgroundIconRectHighlighted, Paint pIcon, float iconSize, float iconBorder, Paint pBackgroundArea, Paint pBackgroundAreaHighlighted, float scaleW, float scaleH) {
        // Filtered locations draw nothing, neither shape nor label.
        if (isFiltered)
            return;

        if (isPoint()) {
            if (icon != null) {
                // draw icon rectangle
                PointF coord;
                if (isChangePosition) {
                    coord = new PointF(planView.getWidth() / 2, planView.getHeight() / 2);
                } else {
                    // iconDst's top-left corner is the first point, so the icon ends up centred on
                    // the location's mapped first point.
                    PointF tl_icon = new PointF(iconDst.left, iconDst.top);
                    coord = PlanView.pointToViewCoord(planView, tl_icon);
                }
                // Only a tenth of iconBorder is used as padding around the icon. An icon of 40×20
                // with iconBorder 20 gives half sizes 20 and 10 plus 2, so a 44×24 background at
                // scale 1.
                iconBorder *= 0.1f;
                float halfIconW = iconDst.width() / 2f;
                float halfIconH = iconDst.height() / 2f;

                if (scaleW != 1) {
                    coord.set(coord.x * scaleW, coord.y * scaleH);
                }

                // Icon sizes come from iconDst and are multiplied only by the scale factors, not
                // mapped through the plan view.
                float maxIconSizeW = (iconBorder + halfIconW) * scaleW;
                float maxIconSizeH = (iconBorder + halfIconH) * scaleH;
                canvas.drawRect(new RectF(coord.x - maxIconSizeW, coord.y - maxIconSizeH, coord.x + maxIconSizeW, coord.y + maxIconSizeH), (isHighlighted) ? pBackgroundIconRectHighlighted : pBackgroundIconRect);

                // draw icon
                halfIconW *= scaleW;
                halfIconH *= scaleH;
                canvas.drawBitmap(icon, null, new RectF(coord.x - halfIconW, coord.y - halfIconH, coord.x + halfIconW, coord.y + halfIconH), pIcon);
            } else {
                // Without an icon, a point is drawn as a circle of diameter iconSize at the first
                // point, its radius scaled by scaleW alone.
                if (points.size() > 0) {
                    PointF coord;
                    if (isChangePosition) {
                        coord = new PointF(planView.getWidth() / 2, planView.getHeight() / 2);
                    } else {
                        coord = PlanView.pointToViewCoord(planView, getFirstPoint());
                    }
                    if (scaleW != 1) {
                        coord.set(coord.x * scaleW, coord.y * scaleH);
                    }
                    canvas.drawCircle(coord.x, coord.y, (iconSize / 2f) * scaleW, (isHighlighted) ? pBackgroundIconRectHighlighted : pBackgroundIconRect);
                }
            }
        } else if (isLine()) {
            // Lines are drawn as a freshly built closed path, clipped to the visible screen area.
            Path subPath = pathToClosedViewCoord(planView, scaleW, scaleH);
            if (subPath != null) {
                subPath.op(planView.screenViewPath(scaleW), Path.Op.INTERSECT);
                canvas.drawPath(subPath, (isHighlighted) ? pBackgroundAreaHighlighted : pBackgroundArea);
            }
        } else if (isPolygon()) {
            // Polygons are drawn unclipped, and the cached view path is dropped after use, so the
            // next draw rebuilds it.
            Path subPath = pathToViewCoord(planView, true, scaleW, scaleH);
            if (subPath != null) {
                canvas.drawPath(subPath, (isHighlighted) ? pBackgroundAreaHighlighted : pBackgroundArea);
            }
        }
    }

    public void drawLabel(Canvas canvas, PlanView planView, int idLabel, Paint pBackgroundLabelRect, Paint pTextLabel, Paint pAreaLabelBorder, Paint pAreaLabel, float iconBorder) {
        drawLabel(canvas, planView, idLabel, pBackgroundLabelRect, pTextLabel, pAreaLabelBorder, pAreaLabel, iconBorder, 1f, 1f);
    }


    /**
     * Polygons also get their area drawn first. Here pAreaLabelBorder is the normal paint and
     * pAreaLabel the highlighted one. An idLabel outside the three label entries draws only that
     * area.
     */
    public void drawLabel(Canvas canvas, PlanView planView, int idLabel, Paint pBackgroundLabelRect, Paint pTextLabel, Paint pAreaLabelBorder, Paint pAreaLabel, float iconBorder, float scaleW, float scaleH) {
        if (isFiltered)
            return;

        // draw area
        if (isPolygon()) {
            drawArea(canvas, planView, pAreaLabelBorder, pAreaLabel, scaleW, scaleH);
        }
        // draw label
        if (idLabel < 0 || idLabel >= this.labelText.length)
            return;

        PointF coord;
        if (isChangePosition) {
            coord = new PointF(planView.getWidth() / 2.0f, planView.getHeight() / 2.0f);
        } else {
            coord = PlanView.pointToViewCoord(planView, getFirstPoint());
        }
        if (scaleW != 1) {
            coord.set(coord.x * scaleW, coord.y * scaleH);
        }

        // The label is shifted right and up by 0.6 of the icon's size, or by 0.4 of iconBorder
        // without an icon. A 40×20 icon moves the anchor by +24 and -12.
        if (icon != null) {
            coord.x += (this.iconDst.width() * 0.6f) * scaleW;
            coord.y -= (this.iconDst.height() * 0.6f) * scaleH;
        } else {
            coord.x += (iconBorder * 0.4f) * scaleW;
            coord.y -= (iconBorder * 0.4f) * scaleH;
        }

        // draw background rect label
        canvas.drawRoundRect(new RectF(coord.x, coord.y - this.bounds[idLabel].height() * 1.6f, coord.x + this.labelBackgroundRect[idLabel].width(), coord.y + this.labelBackgroundRect[idLabel].height() - this.bounds[idLabel].height() * 1.6f), 7.5f, 7.5f, pBackgroundLabelRect);

        // draw text label
        canvas.drawText(this.labelText[idLabel], coord.x + this.bounds[idLabel].height() * 0.3f, coord.y - this.bounds[idLabel].height() * 0.3f, pTextLabel);
    }

    public PointF getCenter() {
        return this.center;
    }

    /**
     * Returns null for a missing or empty point list; the draw methods pass the result straight to
     * pointToViewCoord.
     */
    public PointF getFirstPoint() {
        if (points != null && points.size() > 0)
            return points.get(0);
        return null;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    public DataRecord getLocation() {
        return location;
    }

    public Path getPath() {
        return path;
    }

    public List<PointF> getPoints() {
        return this.points;
    }

    public boolean isFiltered() {
        return this.isFiltered;
    }

    public boolean isLine() {
        return type == BasicGeometry.LINE;
    }

    public boolean isPoint() {
        return type == BasicGeometry.POINT;
    }

    public boolean isPolygon() {
        return type == BasicGeometry.POLYGON;
    }

    public Path pathToClosedViewCoord(PlanView planView) {
        return pathToClosedViewCoord(planView, 1f, 1f);
    }

    /**
     * Always rebuilt from the points and never cached, so each call reflects the current view
     * mapping and scale.
     */
    public Path pathToClosedViewCoord(PlanView planView, float scaleW, float scaleH) {
        List<PointF> list = new ArrayList<>();
        for (PointF point : points) {
            PointF coord = planView.sourceToViewCoord(point);
            if (scaleW != 1) {
                coord.set(coord.x * scaleW, coord.y * scaleH);
            }
            list.add(coord);
        }
        return DrawUtils.createClosedPathFromPoints(list);
    }

    public Path pathToViewCoord(PlanView planView) {
        return pathToViewCoord(planView, 1f, 1f);
    }

    /**
     * The scale factors only affect a newly built path; a cached pathDraw is returned as it is,
     * even when the scale differs.
     */
    public Path pathToViewCoord(PlanView planView, float scaleW, float scaleH) {
        if (pathDraw != null) {
            return pathDraw;
        }

        List<PointF> list = new ArrayList<>();
        for (PointF point : points) {
            PointF coord = planView.sourceToViewCoord(point);
            if (scaleW != 1) {
                coord.set(coord.x * scaleW, coord.y * scaleH);
            }
            list.add(coord);
        }
        pathDraw = DrawUtils.createPathFromPoints(list, isLine());
        return pathDraw;
    }

    public Path pathToViewCoord(PlanView planView, boolean clear) {
        return pathToViewCoord(planView, clear, 1f, 1f);
    }

    /**
     * Computes or reuses the cached path, then drops the cache when clear is set. The caller then
     * owns the returned object, and the next call builds a new one.
     */
    public Path pathToViewCoord(PlanView planView, boolean clear, float scaleW, float scaleH) {
        Path tmp = pathToViewCoord(planView, scaleW, scaleH);
        if (clear)
            pathDraw = null;
        return tmp;
    }

    public void setChangePosition(boolean isChangePosition) {
        this.isChangePosition = isChangePosition;
    }

    public void setFiltered(boolean filtered) {
        this.isFiltered = filtered;
    }

    public void setHighlighted(boolean highlighted) {
        this.isHighlighted = highlighted;
    }

    public void setLocation(DataRecord newLocation, List<PointF> newPoints, Paint pTextLabel, float sizeIcon) {
        // A null record is ignored entirely; nothing is updated.
        if (newLocation != null) {
            this.location = newLocation;
            boolean updatePosition = false;

            // update points
            if (newPoints != null && newPoints.size() > 0) {
                LogUtils.addToLog(getClass().getName(), "Update position of location");
                this.points = newPoints;
                this.center = GeometryUtils.getCenter(this.points);
                this.path = DrawUtils.createPathFromPoints(this.points, isLine());
                updatePosition = true;
            }

            // update icon
            boolean updateLabel = false;
            // The icon is looked up again on every call and compared by reference. A different
            // bitmap object, or a position change, re-places the icon rectangle and forces the
            // labels to be rebuilt.
            Bitmap newIcon = getIconById(location.getLong("idicon", (long) -1));
            if (updatePosition || newIcon != this.icon) {
                this.icon = newIcon;
                updateLabel = true;
                initIcon(this.points.get(0), sizeIcon);
            }

            // update label text
            if (!updateLabel && (!newLocation.getString("meta_title", "").equals(this.labelText[0]) || !(newLocation.getString("prenumber", "") + newLocation.getLong("number") + newLocation.getString("postnumber", "")).equals(this.labelText[1]) || !newLocation.getString("location").equals(this.labelText[2])))
                updateLabel = true;

            if (updateLabel)
                initLabel(pTextLabel, this.points.get(0));
        }
    }

    /**
     * Re-places the icon box and label rectangles at the first point after a size change; the
     * points list must not be empty.
     */
    public void updateIconSize(float sizeIcon, Paint pTextLabel) {
        initIcon(this.points.get(0), sizeIcon);
        initLabel(pTextLabel, this.points.get(0));
    }

    /**
     * Rebuilds only the label strings and rectangles, for example after the text paint changes.
     */
    public void updatePointSize(Paint pTextLabel) {
        initLabel(pTextLabel, this.points.get(0));
    }
}
