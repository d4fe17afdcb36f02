package at.grid.gui;

import at.grid.data.grid.GridGeometry;

import com.vividsolutions.jts.geom.Geometry;

import java.awt.Color;
import java.awt.Image;
import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * A geometry object for display in the image panel. The geometry is a list of points which is handled by the BasicGeometry
 * class further up the hierarchy.
 * <p>
 * A simple geometry has three different displays reflecting three different states (normal, highlighted, disabled).
 */
public class SimpleGeometry extends BasicGeometry {
    /**
     * The display used for drawing when in normal state
     */
    private GeometryDisplay display = new GeometryDisplay(GeometryDisplay.CIRCLE, this);
    /**
     * The display used for drawing when selected
     */
    private GeometryDisplay displaySel = new GeometryDisplay(GeometryDisplay.CIRCLE, this).setColor(Color.YELLOW);
    /**
     * The display used for drawing in disabled state (grey)
     */
    private GeometryDisplay displayOff = new GeometryDisplay(GeometryDisplay.CIRCLE, this).setColor(Color.GRAY);

    /**
     * Constructor
     *
     * @param type geometry type
     */
    public SimpleGeometry(int type) {
        this(type, true);
    }

    public SimpleGeometry(int type, boolean refresh) {
        super(type, refresh);
    }

    /**
     * The copy shares the source's three display objects, not new ones. A marker set on one
     * geometry therefore shows on both.
     */
    public SimpleGeometry(SimpleGeometry g, boolean sameDisp) {
        super(g, sameDisp);
        setDisplay(g.getDisplayStandard(), g.getDisplaySel(), g.getDisplayOff());
    }

    /**
     * @param geom geometry (not used)
     * @param type geometry type
     */
    public SimpleGeometry(Geometry geom, int type) {
        this(type);
    }

    public SimpleGeometry(ArrayList<Point> points, int type) {
        this(type);
        // The caller's list is stored by reference, so later changes to it show up here.
        this.points = points;
    }

    /**
     * Creates a geometry from WKT
     *
     * @param wkt WKT of a geometry
     * @return the geometry
     */
    public static SimpleGeometry fromWKT(String wkt) {
        SimpleGeometry sg = new SimpleGeometry(POINT);
        fromWKT(sg, wkt);
        return sg;
    }

    /**
     * @param display    standard display
     * @param displaySel selected display
     * @param displayOff off display
     */
    private void setDisplay(GeometryDisplay display, GeometryDisplay displaySel, GeometryDisplay displayOff) {
        this.display = display;
        this.displaySel = displaySel;
        this.displayOff = displayOff;
    }

    /**
     * Adds a point to this SimpleGeometry, using specified values.
     *
     * @return this geometry
     */
    @Override
    public SimpleGeometry add(double x, double y) {
        // This delegates to the superclass and only narrows the return type for chaining.
        super.add(x, y);
        return this;
    }

    /**
     * Adds the given point to this SimpleGeometry.
     *
     * @return this geometry
     */
    @Override
    public SimpleGeometry add(Point p) {
        super.add(p);
        return this;
    }

    @Override
    public SimpleGeometry add(Point p, boolean reference) {
        super.add(p, reference);
        return this;
    }

    @Override
    public SimpleGeometry add(String wkt) {
        super.add(wkt);
        return this;
    }

    /**
     * Returns this geometry as an array of int values.
     *
     * @param panel an image panel
     * @return arrayof int
     */
    public int[][] getAsArray(ImagePanel panel) {
        // The array is int[2][n]: row 0 holds screen x, row 1 holds screen y, one column per
        // point. An empty geometry gives two empty rows.
        final int[] dims = {2, points.size()};
        final int[][] screenPts = (int[][]) Array.newInstance(int.class, dims);

        for (int j = 0; j < points.size(); j++) {
            Point ip = points.get(j);
            Point sp = panel.image2screen(ip.x, ip.y);
            // The cast truncates toward zero, so 12.7 becomes 12 and -0.5 becomes 0.
            screenPts[0][j] = (int) sp.x;
            screenPts[1][j] = (int) sp.y;
        }
        return screenPts;
    }

    /**
     * Returns the center point based on the current screen resolution.
     *
     * @param panel an image panel
     * @return a screen Point
     */
    public Point getCenterPoint(ImagePanel panel) {
        // Unlike getPoint, the result is not truncated.
        Point ip = getCenterPoint();
        return panel.image2screen(ip.x, ip.y);
    }

    /**
     * Returns the most appropriate display, given the geometry's status.
     *
     * @return GeometryDisplay
     */
    public GeometryDisplay getDisplay() {
        // Status 2 uses the disabled display and 3 the selected one. Any other value uses the
        // standard display.
        if (status == STATUS_OFF) {
            return displayOff;
        } else if (status == STATUS_SEL) {
            return displaySel;
        }
        return display;
    }

    /**
     * @return the display used when vector is disabled
     */
    public GeometryDisplay getDisplayOff() {
        return displayOff;
    }

    /**
     * @return the display used when vector is selected
     */
    public GeometryDisplay getDisplaySel() {
        return displaySel;
    }

    /**
     * @return the standard display
     */
    public GeometryDisplay getDisplayStandard() {
        return display;
    }

    /**
     * Returns first point of geometry (rounds coordinates to int).
     *
     * @param panel an image panel
     * @return a Point
     */
    public Point getPoint(ImagePanel panel) {
        // Returns null for an empty geometry. The coordinates are truncated to whole values but
        // kept as doubles.
        if (size() > 0) {
            Point ip = points.get(0);
            Point sp = panel.image2screen(ip.x, ip.y);
            sp.x = (int) sp.x;
            sp.y = (int) sp.y;
            return sp;
        }
        return null;
    }

    /**
     * Returns the image of the point marker to be used to draw the geometry.
     *
     * @return Image
     */
    public Image getPointMarker() {
        // If a state display has no marker, this falls back to the standard marker. hasPointMarker
        // checks the state display itself, without this fallback.
        if (status == STATUS_OFF) {
            GeometryDisplay d = displayOff.pointmarker == null ? display : displayOff;
            return d.pointmarker;
        } else if (status == STATUS_SEL) {
            GeometryDisplay d = displaySel.pointmarker == null ? display : displaySel;
            return d.pointmarker;
        }
        return display.pointmarker;
    }

    /**
     * Convenience method for prebuilt conditional.
     *
     * @return true if this simple geometry's point marker is not null
     */
    public boolean hasPointMarker() {
        return getDisplay().pointmarker != null;
    }

    @Override
    public SimpleGeometry retransform(int maxheight, GridGeometry world) {
        // The work is done on a copy that shares displays, so this geometry is left unchanged.
        SimpleGeometry g2 = new SimpleGeometry(this, true);
        retransform(g2, maxheight, world);
        return g2;
    }

    /**
     * Scales this SimpleGeometry.
     *
     * @param f scaling factor
     * @return this geometry
     */
    @Override
    public SimpleGeometry scale(double f) {
        super.scale(f);
        return this;
    }

    /**
     * Sets the pointmarker on all displays.
     *
     * @param pm an image
     */
    public void setPointMarker(Image pm) {
        display.setPointmarker(pm);
        displaySel.setPointmarker(pm);
        displayOff.setPointmarker(pm);
    }

    /**
     * Set pointmarker of displays with different pointmarkers.
     *
     * @param pmStandard standard marker
     * @param pmOff      marker when disabled
     * @param pmSel      marker when selected
     */
    public void setPointMarker(Image pmStandard, Image pmOff, Image pmSel) {
        display.setPointmarker(pmStandard);
        // The parameters come Off before Sel, but each marker goes to its matching display.
        displaySel.setPointmarker(pmSel);
        displayOff.setPointmarker(pmOff);
    }

    @Override
    public SimpleGeometry transform(int maxheight, GridGeometry world) {
        SimpleGeometry g2 = null;
        /*
         * if maxheight is given, overrule the value given by the world object
         */
        if (world != null) {
            // maxheight 0 means the world height is used.
            if (maxheight == 0) {
                maxheight = world.getHeight();
            }
            int gheight = world.getHeight();
            ArrayList<Point> points2 = new ArrayList<Point>();

            for (Point p : points) {
                // Grid cells map to world coordinates with y flipped. With corner (1000, 2000),
                // cell size 10, maxheight 100 and point (5, 20): x = 1000 + 50 = 1050, y = 2000 +
                // 80 * 10 = 2800.
                double ny = world.getCorner().y + (maxheight - p.y) * world.getCellSizeY();
                double x = world.getCorner().x + p.x * world.getCellSizeX();
                double y = world.getCorner().y + (maxheight - p.y) * world.getCellSizeY();
                points2.add(new Point(x, y));
            }
            // Built from fresh points, so the result gets new default displays rather than this
            // geometry's.
            g2 = new SimpleGeometry(points2, this.type);
        }
        else {
            // Without a world, the copy keeps the points and shares the displays.
            g2 = new SimpleGeometry(this, true);
        }
        transform(g2, maxheight, world);
        return g2;
    }
}
