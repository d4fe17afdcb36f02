package at.grid.data.grid;

import at.grid.data.Coordinates2D;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Controls the grid geometry.
 * The implemented functions allow to process grids in special ways or to get
 * special values.
 * 
 */

public class GridGeometry {

    private int width;
    private int height;
    private Coordinates2D corner;
    private double cellSizeX;
    private double cellSizeY;

    // ---------------------------- constructors --------------------------------

    /**
     * Create grid with standard resolution.
     */
    public GridGeometry() {

        // The default geometry is one cell of size 1 with its corner at the origin.
        this.width = 1;
        this.height = 1;
        this.corner = new Coordinates2D(0.0, 0.0);
        this.cellSizeX = 1.0;
        this.cellSizeY = 1.0;
    }

    /**
     * Create grid according specification.
     * 
     * @param width
     *            Number of columns.
     * @param height
     *            Number of rows.
     * @param corner
     *            Coordinates of grid corner.
     * @param cellSize
     *            Size of one cell.
     */
    public GridGeometry(int width, int height, Coordinates2D corner, double cellSize) {

        super();
        this.width = width;
        this.height = height;
        // The corner is copied so later changes to the caller's object do not move this geometry.
        this.corner = new Coordinates2D(corner);
        this.cellSizeX = cellSize;
        this.cellSizeY = cellSize;

    }

    /**
     * Creates a geometry with aspect ratio != 1.
     */
    public GridGeometry(int w, int h, Coordinates2D cor, double sx, double sy) {

        super();
        this.width = w;
        this.height = h;
        this.corner = new Coordinates2D(cor);
        this.cellSizeX = sx;
        this.cellSizeY = sy;
    }

    /**
     * Copy constructor.
     */
    public GridGeometry(GridGeometry otherGeo) {
        super();
        this.width = otherGeo.getWidth();
        this.height = otherGeo.getHeight();
        this.corner = new Coordinates2D(otherGeo.getCorner());
        this.cellSizeX = otherGeo.getCellSizeX();
        this.cellSizeY = otherGeo.getCellSizeY();
    }

    /**
     * Constructs geometry according worldfile.
     * 
     * @param worldfile
     *            file containing geometry specification
     * @param width
     *            Number of columns.
     * @param height
     *            Number of rows.
     */
    public GridGeometry(File worldfile, int width, int height) {
        super();

        BufferedReader reader;

        try {
            // A null or missing file falls back to the origin and unit cells, keeping the given
            // width and height.
            if (worldfile != null && worldfile.isFile()) {
                reader = new BufferedReader(new FileReader(worldfile));
                readWorldfile(reader, width, height);

            } else {
                corner = new Coordinates2D(0.0, 0.0);
                cellSizeX = 1.0;
                cellSizeY = 1.0;
                this.width = width;
                this.height = height;

            }
        } catch (Throwable e) {
            // Checked exceptions such as IOException propagate unchanged even though the
            // constructor does not declare them.
            throw sneakyThrow(e);
        }

    }

    /**
     * Constructs geometry according specification.
     * 
     * @param worldfile
     *            string containing geometry specification
     * @param width
     *            Number of columns.
     * @param height
     *            Number of rows.
     */
    public GridGeometry(String worldfile, int width, int height) {
        super();
        BufferedReader reader;

        reader = new BufferedReader(new StringReader(worldfile));
        readWorldfile(reader, width, height);

    }

    /**
     * Extracts worldfile information.
     * 
     * @param reader
     *            to read from
     * @param width
     *            Number of columns.
     * @param height
     *            Number of rows.
     */
    private void readWorldfile(BufferedReader reader, int width, int height) {

        double dePerPixelX, dePerPixelY, deCenterPixelX, deCenterPixelY;

        try {
            // World file order is x pixel size, two rotation terms, y pixel size, then the x and y
            // of the upper-left pixel center. A short file makes parseDouble fail on null.
            dePerPixelX = Double.parseDouble(reader.readLine());
            // rotation terms are skipped
            reader.readLine();
            reader.readLine();
            dePerPixelY = Double.parseDouble(reader.readLine());
            deCenterPixelX = Double.parseDouble(reader.readLine());
            deCenterPixelY = Double.parseDouble(reader.readLine());
            reader.close();

            // The sizes are stored as absolute values, so signs only affect the corner. With
            // dePerPixelY = -10, height 100 and a top center y of 5000, the corner y is 4010.
            setGeometry(width, height, new Coordinates2D(deCenterPixelX, deCenterPixelY + (height - 1)
                    * dePerPixelY), Math.abs(dePerPixelX), Math.abs(dePerPixelY));

        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ------------ general functions --------------------------

    /**
     * Checks whether it contains a given coordinate.
     * 
     * @param x
     *            longitude
     * @param y
     *            latitude
     */
    public boolean contains(double x, double y) {

        // The position is rounded to the nearest cell, with v counted upward from the corner. With
        // cell size 10 and corner x 0, x=14 gives u=1 and x=15 gives u=2.
        int u = (int) Math.round((x - corner.x) / cellSizeX);
        int v = (int) Math.round((y - corner.y) / cellSizeY);

        return (u >= 0 && u < width && v >= 0 && v < height);
    }

    /**
     * Compare geometry.
     */
    public boolean equals(GridGeometry geometry) {
        // This overloads rather than overrides Object.equals, so it is only chosen for a
        // GridGeometry argument. Sizes must match exactly, and a null argument throws
        // NullPointerException.
        return (geometry.getCorner().equals(corner) && geometry.getWidth() == width
                && geometry.getHeight() == height && geometry.getCellSizeX() == cellSizeX && geometry
                .getCellSizeY() == cellSizeY);
    }

    // ----------------- selectors -------------------------

    /**
     * Size of cell.
     */
    public double getCellSize() {
        // Only the x size is returned.
        return cellSizeX;
    }

    /**
     * Size of cell in x direction.
     */
    public double getCellSizeX() {
        return cellSizeX;
    }

    /**
     * Size of cell in y direction.
     */
    public double getCellSizeY() {
        return cellSizeY;
    }

    /**
     * Gets coordinates of cell center.
     * 
     * @param cellIndex
     *            grid cell index.
     */
    public Coordinates2D getCoordinates(int cellIndex) {

        int u, v;

        // Indexes are row-major. With width 4, index 9 is row 2, column 1.
        v = (cellIndex / (width));
        u = cellIndex - (v * width);

        return getCoordinates(u, v);
    }

    /**
     * Gets coordinates of cell by cell position.
     */
    public Coordinates2D getCoordinates(int u, int v) {

        // Row 0 is the top: y = corner.y + (height-v-1)*cellSizeY. With height 3, cell size 10 and
        // corner y 0, row 0 gives 20 and row 2 gives 0.
        return new Coordinates2D(corner.x + (u * cellSizeX), corner.y
                + ((height - v - 1) * cellSizeY));

    }

    /**
     * Gets the corner coordinates.
     */
    public Coordinates2D getCorner() {
        return corner;
    }

    /**
     * gets distance from center of cell to the TOPLEFT, TOP, TOPRIGTH, RIGHT,
     * ... (position within a 3x3 neighbourhood, 4 being the center)
     */
    public double getDistance(int direction) {

        double distance;

        // Directions 0..8 run across a 3x3 block with 4 at the center. Any value not listed,
        // including out-of-range ones, gets the diagonal distance.
        switch (direction) {

        case 4:
            distance = 0;
            break;

        case 3:
        case 5:
            distance = getCellSizeX();
            break;
        case 1:
        case 7:
            distance = getCellSizeY();
            break;
        default:
            distance = Math.sqrt(getCellSizeX() * getCellSizeX() + getCellSizeY() * getCellSizeY());
        }

        return distance;

    }

    /**
     * Distance between cell centers.
     */
    public double getDistance(int cellIndex1, int cellIndex2) {
        return getCoordinates(cellIndex1).distance(getCoordinates(cellIndex2));
    }

    /**
     * Gets number of rows.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets index of grid cell containing a specified coordinate.
     */
    public int getIndex(double x, double y) {

        // This reverses getCoordinates, rounding to the nearest cell. A point outside the grid
        // makes getIndex(int, int) throw.
        int u = (int) Math.round((x - corner.x) / cellSizeX);
        int v = (int) Math.round((y - corner.y) / cellSizeY);

        return (getIndex(u, height - v - 1));
    }

    /**
     * Gets index of grid cell with a specified grid position.
     */
    public int getIndex(int u, int v) {

        if (u < 0 || u >= width || v < 0 || v >= height)
            throw new IllegalArgumentException("Coordinates out of range: " + u + "/" + v);

        return (u + (v * width));
    }

    /**
     * Gets the number of cells of the grid..
     */
    public int getNoOfCells() {
        return width * height;
    }

    /**
     * Gets grid cell as point.
     */
    public Point getPoint(int cellIndex) {

        return new Point(getX(cellIndex), getY(cellIndex));
    }

    /**
     * Gets rectangular field of cells as an array.
     * 
     * @param cellIndex
     *            Index of cell to start with.
     * @param fw
     *            Field width.
     * @param fh
     *            Field height.
     */

    public int[] getSample(int cellIndex, int fw, int fh) {

        int i, j, k;

        // Cells outside the grid are reported as -1 instead of throwing. Entries are ordered
        // column by column.
        int[] indexes = new int[fw * fh];

        // The window is centered for odd sizes. fw 3 gives aw 1, and fw 4 also gives 1, so even
        // windows reach one cell further right and down.
        int aw = (fw - 1) / 2;
        int ah = (fh - 1) / 2;

        int x0 = getX(cellIndex);
        int y0 = getY(cellIndex);

        for (i = x0 - aw, k = 0; i < x0 - aw + fw; i++) {
            for (j = y0 - ah; j < y0 - ah + fh; j++, k++) {
                if (i >= 0 && i < width && j >= 0 && j < height) {
                    indexes[k] = getIndex(i, j);
                } else {
                    indexes[k] = -1;
                }
            }
        }

        return indexes;

    }

    /**
     * Get rectangular field of cells as an array.
     * 
     * @param u
     *            column
     * @param v
     *            row
     * @param fw
     *            field width
     * @param fh
     *            field height
     */
    public int[] getSample(int u, int v, int fw, int fh) {

        int i, j, k;
        int[] cellIndexes = new int[fw * fh];

        // Here (u, v) is the top-left of the window, nothing is clipped, and any cell outside the
        // grid throws IllegalArgumentException.
        for (i = u, k = 0; i < u + fw; i++) {
            for (j = v; j < v + fh; j++, k++) {
                cellIndexes[k] = getIndex(i, j);
            }
        }

        return cellIndexes;
    }

    /**
     * Gets number of columns.
     */

    public int getWidth() {
        return width;
    }

    /**
     * Gets x-coordinate (grid position) of a cell.
     */
    public int getX(int cellIndex) {

        int u, v;

        // A width of 0 makes this division throw ArithmeticException.
        v = (cellIndex / (width));
        u = cellIndex - (v * width);

        return (u);
    }

    /**
     * Gets y-coordinate (grid position) of a cell.
     */
    public int getY(int cellIndex) {

        int v = (cellIndex / (width));

        return (v);
    }

    // ------------------------- manipulators --------------------------

    /**
     * Sets geometry.
     * 
     * @param w
     *            Number of columns.
     * @param h
     *            Number of rows.
     * @param c
     *            Coordinates of grid corner.
     * @param s
     *            Size of one cell.
     */
    public void setGeometry(int w, int h, Coordinates2D c, double s) {
        width = w;
        height = h;
        cellSizeX = s;
        cellSizeY = s;
        // The corner is copied so the caller's object stays independent.
        corner = new Coordinates2D(c);
    }

    /**
     * Creates a geometry with aspect ratio != 1
     */
    public void setGeometry(int w, int h, Coordinates2D cor, double sx, double sy) {

        width = w;
        height = h;
        cellSizeX = sx;
        cellSizeY = sy;
        corner = new Coordinates2D(cor);
    }

    /**
     * Set geometry from another one.
     */
    public void setGeometry(GridGeometry newGeo) {

        this.width = newGeo.getWidth();
        this.height = newGeo.getHeight();
        this.cellSizeX = newGeo.getCellSizeX();
        this.cellSizeY = newGeo.getCellSizeY();
        // data of original geometry is copied to avoid cross referencing
        this.corner = new Coordinates2D(newGeo.getCorner());
    }

    // ------------------------- general functions ----------------------------

    /**
     * Get Geometry properties as String formated according Properties file.
     */
    public String toPropertiesString() {

        StringBuffer buffer;

        buffer = new StringBuffer();

        // The keys are x0, y0, dx, dy, width and height, one per line.
        buffer.append("x0=" + corner.x);
        buffer.append("\ny0=" + corner.y);
        buffer.append("\ndx=" + cellSizeX);
        buffer.append("\ndy=" + cellSizeY);
        buffer.append("\nwidth=" + width);
        buffer.append("\nheight=" + height);

        return buffer.toString();

    }

    /**
     * String represenatiotion of the geometry.
     */
    public String toString() {

        StringBuffer buffer;

        buffer = new StringBuffer();

        buffer.append("Grid geometry:");
        buffer.append("\n  Corner X    = " + corner.x);
        buffer.append("\n         Y    = " + corner.y);
        buffer.append("\n  Cell size X = " + cellSizeX);
        buffer.append("\n            Y = " + cellSizeY);
        buffer.append("\n  Grid width  = " + width);
        buffer.append("\n       height = " + height);
        return buffer.toString();
    }

    /**
     * Rethrows any throwable, including checked exceptions, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates as is. The return
        // type only lets callers write "throw sneakyThrow(e)", and the method never returns.
        throw (T) thrown;
    }
}
