/*
 * Holds an elevation grid and derives terrain products from it: slope and aspect from a 3x3
 * gradient, hillshade from slope and aspect, and flow directions for runoff routing. The slope,
 * aspect and hillshade grids are computed on first request and cached in fields; the hillshade
 * computation fills in slope and aspect first if they are missing. Slope and aspect always get
 * computed together, so either one being non-null means both are. The flow-direction methods work
 * on the raw elevations of a cell's 3x3 window and never touch the cached grids.
 */
package at.grid.data.grid;

import at.grid.data.Coordinates3D;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class TopoGrid extends DataGridFloat {
    /**
     * Cached derived grids, null until first requested; gdSlope and gdAspect are always replaced
     * together by calcSlopeAspect(), while gdHillshade is built once and is not rebuilt when slope
     * and aspect are recomputed.
     */
    private DataGridFloat gdAspect;
    private DataGridFloat gdHillshade;
    private DataGridFloat gdSlope;

    /**
     * Leaves geometry and values unset, so the derived-grid and flow methods need a grid to be
     * loaded or assigned before use.
     */
    public TopoGrid() {
    }

    public TopoGrid(GridGeometry grid, double defaultValue) {
        super(grid, defaultValue);
    }

    public TopoGrid(File file) throws IOException, ParseException {
        this.load(file);
    }

    /**
     * The id is assigned after load(file) has run.
     */
    public TopoGrid(String id, File file) throws IOException, ParseException {
        this(file);
        this.setId(id);
    }

    /**
     * Builds a fixed light vector, then for each cell takes the angle between it and the unit
     * surface normal built from slope and aspect, and divides by the light's angle from vertical.
     * A flat cell (slope 0) has normal (0,0,1), so angle equals zenit and hillshade is 1. Cells
     * whose slope or aspect is NaN (the border and NaN-neighbourhood cells) come out NaN.
     */
    private void calcHillshade() {
        this.gdHillshade = new DataGridFloat(this.getGeometry(), Double.NaN);
        this.gdHillshade.setId("hillshade");
        double angleZenit = Math.toRadians(70.0);  // 90° - Sonnenhöhe
        double angleAzimut = Math.toRadians(30.0); // 90° + Himmelsrichtung
        final double latitude = Math.toRadians(16.0); // Geographische Breite
        // With these constants the light vector is roughly (-0.978, -0.094, 0.185), of length
        // about 1.
        double lightX = -Math.cos(angleZenit) * Math.sin(angleAzimut) * Math.cos(latitude) - Math.sin(angleZenit) * Math.cos(angleAzimut);
        double lightY = -1 * Math.cos(angleZenit) * Math.sin(latitude);
        double lightZ = -Math.cos(angleZenit) * Math.cos(angleAzimut) * Math.cos(latitude) + Math.sin(angleZenit) * Math.sin(angleAzimut);
        if (!this.hasSlopeAspect()) {
            this.calcSlopeAspect();
        }
        for (int i = 0; i < this.getLength(); i++) {
            // Dot product of the light with the unit normal (sin s cos(a-π), sin s sin(a-π), cos
            // s), written with cos(π/2 - s) = sin s.
            double dotpdt = Math.cos(Math.PI / 2 - Math.toRadians(this.gdSlope.getValue(i))) * Math.cos(Math.toRadians(this.gdAspect.getValue(i)) - Math.PI) * lightX + Math.cos(Math.PI / 2 - Math.toRadians(this.gdSlope.getValue(i))) * Math.sin(Math.toRadians(this.gdAspect.getValue(i)) - Math.PI) * lightY + Math.sin(Math.PI / 2 - Math.toRadians(this.gdSlope.getValue(i))) * lightZ;
            double norm2 = lightX * lightX + lightY * lightY + lightZ * lightZ;
            double angle = Math.acos((dotpdt / Math.sqrt(norm2)));
            // Angle between the light and the vertical axis, about 79.3 degrees for the constants
            // above; it is the same for every cell.
            double zenit = Math.acos(lightZ / Math.sqrt(norm2));
            double hillshade = 0;
            // Guards the division; a light straight overhead leaves hillshade at 0.
            if (zenit != 0.0) {
                hillshade = angle / zenit;
            }
            this.gdHillshade.setValue(i, hillshade);
        }

    }

    /**
     * Replaces both cached grids on each call; only interior cells, which have a full 3x3 window,
     * get values, so the outer ring stays NaN.
     */
    private void calcSlopeAspect() {
        this.gdSlope = new DataGridFloat(this.getGeometry(), Double.NaN);
        this.gdSlope.setId("slope");
        this.gdAspect = new DataGridFloat(this.getGeometry(), Double.NaN);
        this.gdAspect.setId("aspect");
        double res = this.getGeometry().getCellSize();
        for (int x = 1; x < this.getGeometry().getWidth() - 1; x++) {
            for (int y = 1; y < this.getGeometry().getHeight() - 1; y++) {
                double[] p = this.calcSlopeAspect(x, y);
                this.gdSlope.setValue(x, y, p[0]);
                this.gdAspect.setValue(x, y, p[1]);
            }
        }
    }

    /**
     * Checks only gdSlope because calcSlopeAspect() assigns both grids together.
     */
    private boolean hasSlopeAspect() {
        return this.gdSlope != null;
    }

    /**
     * Converts a linear cell index to x/y through the geometry and delegates.
     */
    public double[] calcSlopeAspect(int cell) {
        return this.calcSlopeAspect(this.getGeometry().getX(cell), this.getGeometry().getY(cell));
    }

    /**
     * Returns {slope in degrees, aspect in degrees}, both NaN for border cells or when any of the
     * nine window values is NaN. The window is read as positions 0..8 with 4 at the centre; fx is
     * the weighted difference of the right column minus the left, fy the top row minus the bottom,
     * each over 8*cellSize. Example with cellSize 1 and heights rising by 1 per column: fx = 2+4+2
     * = 8, divided by 8 gives 1, fy = 0, so slope = atan(1) = 45 and aspect = 360.
     */
    public double[] calcSlopeAspect(int x, int y) {
        double res = this.getGeometry().getCellSize();
        double slope = Double.NaN;
        double aspect = Double.NaN;
        if ((x > 0) && (x < this.getGeometry().getWidth() - 1) && (y > 0) && (y < this.getGeometry().getHeight() - 1)) {
            int[] gridSample = this.getSample(x - 1, y - 1, 3, 3);
            double[] values = this.getValue(gridSample);
            boolean containsNaN = false;
            // Boolean variable gets changed, when at least one grid cell is NaN
            for (int i = 0; i < values.length; i++) {
                if (Double.isNaN(values[i])) {
                    containsNaN = true;
                    break;
                }
            }
            if (!containsNaN) {
                double fx = -(values[0] - values[2] + 2 * (values[3] - values[5]) + (values[6] - values[8]));
                double fy = (values[0] - values[6] + 2 * (values[1] - values[7]) + (values[2] - values[8]));
                // The weights along each difference sum to 4 and each difference spans 2 cells,
                // hence 8*res.
                double d = 8 * res;
                fx = fx / d;
                fy = fy / d;
                slope = Math.atan(Math.sqrt(fx * fx + fy * fy));
                slope = Math.toDegrees(slope);
                // With no fy component the aspect is fixed: 180 for negative fx, 360 for positive
                // fx, and 0 for a flat window.
                if (fy == 0.0) {
                    if (fx < 0.0)
                        aspect = 180.0;
                    else if (fx > 0.0)
                        aspect = 360.0;
                    else
                        aspect = 0;
                } else {
                    // The aspect is the bearing of the downhill side in degrees, clockwise from
                    // north; the quadrant split keeps each atan within its quarter.
                    if (fx < 0.0) {
                        // Resulting ranges: fx<0 and fy<0 give 180..270, fx<0 and fy>0 give
                        // 90..180, fx>=0 and fy<0 give 270..360, fx>=0 and fy>0 give 0..90; e.g.
                        // fx = fy = -1 gives 180 + 45 = 225.
                        if (fy < 0.0)
                            aspect = 180.0 + Math.toDegrees(Math.atan(fy / fx));
                        else
                            aspect = 90 + Math.toDegrees(Math.atan(-fx / fy));
                    } else {
                        if (fy < 0.0)
                            aspect = 270.0 + Math.toDegrees(Math.atan(-fx / fy));
                        else
                            aspect = 90.0 - Math.toDegrees(Math.atan(fx / fy));
                    }
                }
            }
        }
        return new double[]{slope, aspect};
    }

    /**
     * Calculates slope and aspect grids for all cells with a complete 3x3 neighbourhood.
     *
     * @return map holding the grids under "slope" and "aspect"
     */
    public Map<String, DataGridFloat> createSlopeAspect() {
        // Same gradient and aspect rules as calcSlopeAspect(int, int), but the results go into new
        // grids that are returned, not cached in gdSlope/gdAspect, and are given no ids.
        DataGridFloat slope = new DataGridFloat(this.getGeometry(), Double.NaN);
        DataGridFloat aspect = new DataGridFloat(this.getGeometry(), Double.NaN);
        double res = this.getGeometry().getCellSize();
        // The window starts at (x, y), so its centre gridSample[4] is cell (x+1, y+1); this covers
        // the same interior cells as the cached computation.
        for (int x = 0; x < this.getGeometry().getWidth() - 2; x++) {
            for (int y = 0; y < this.getGeometry().getHeight() - 2; y++) {
                int[] gridSample = this.getSample(x, y, 3, 3);
                double[] values = this.getValue(gridSample);
                boolean containsNaN = false;
                // Boolean variable gets changed, when at least one grid cell is
                // NaN
                for (int i = 0; i < values.length; i++) {
                    if (Double.isNaN(values[i])) {
                        containsNaN = true;
                        break;
                    }
                }
                if (!containsNaN) {
                    double fx = -(values[0] - values[2] + 2 * (values[3] - values[5]) + (values[6] - values[8]));
                    double fy = (values[0] - values[6] + 2 * (values[1] - values[7]) + (values[2] - values[8]));
                    double d = 8 * res;
                    fx = fx / d;
                    fy = fy / d;
                    double grad = Math.atan(Math.sqrt(fx * fx + fy * fy));
                    slope.setValue(gridSample[4], Math.toDegrees(grad));
                    if (fy == 0) {
                        if (fx < 0) {
                            aspect.setValue(gridSample[4], 180.0);
                        } else if (fx > 0) {
                            aspect.setValue(gridSample[4], 360.0);
                        } else aspect.setValue(gridSample[4], 0d);
                    } else {
                        if (fx < 0) {
                            if (fy < 0) {                // 3. Quadrant ******
                                aspect.setValue(gridSample[4], 180.0 + Math.toDegrees(Math.atan(fy / fx)));
                            } else {                    // 2. Quadrant ******
                                aspect.setValue(gridSample[4], 90.0 + Math.toDegrees(Math.atan(-fx / fy)));
                            }
                        } else {
                            if (fy < 0) {                // 4. Quadrant ******
                                aspect.setValue(gridSample[4], 270.0 + Math.toDegrees(Math.atan(-fx / fy)));
                            } else {                    // 1. Quadrant ******
                                aspect.setValue(gridSample[4], 90.0 - Math.toDegrees(Math.atan(fx / fy)));
                            }
                        }
                    }
                }
            }
        }
        // A new HashMap on each call, so callers may change it without touching this grid.
        Map<String, DataGridFloat> result = new HashMap<String, DataGridFloat>();
        result.put("slope", slope);
        result.put("aspect", aspect);
        return result;
    }

    public DataGridFloat getAspect() {
        return this.getAspect(false);
    }

    /**
     * Passing true forces a recomputation, which also replaces the cached slope grid; the cached
     * hillshade is left as it was.
     */
    public DataGridFloat getAspect(boolean fillCells) {
        if (this.gdAspect == null || fillCells) {
            this.calcSlopeAspect();
        }
        return this.gdAspect;
    }

    public Coordinates3D getCoordinates3D(int cell) {
        return new Coordinates3D(this.getGeometry().getCoordinates(cell), this.getElev(cell));
    }

    /**
     * Reads the backing array directly and throws IndexOutOfBoundsException for any index below 0
     * or at or above the array length.
     */
    public double getElev(int idx) {
        if ((idx >= 0) && (idx < this.values.length)) {
            return this.values[idx];
        } else {
            throw new IndexOutOfBoundsException("TopoGrid index out of range: " + idx);
        }
    }

    public DataGridFloat getHillshade() {
        if (this.gdHillshade == null) {
            this.calcHillshade();
        }
        return this.gdHillshade;
    }

    /**
     * Returns the slope between two NEIGHBORING cells.
     *
     * @throws Exception, if the cells not are neighbors
     */
    public double getSlope(int cell1, int cell2) throws Exception {
        // Returns rise over run, not an angle; it is positive when cell1 is higher. Example:
        // cellSize 10, orthogonal neighbours, cell1 5 higher gives 0.5.
        double distance = geometry.getDistance(cell1, cell2);
        double res = this.geometry.getCellSize();            //  get resolution
        // Exact double comparison, so getDistance must return exactly res or Math.sqrt(2) * res
        // for neighbours to pass.
        if (distance != res && distance != Math.sqrt(2) * res) {
            throw new Exception("Cells must be adjacent");
        }
        return (getValue(cell1) - getValue(cell2)) / distance;
    }

    /**
     * Does no adjacency check; a zero distance divides by zero.
     */
    public double getSlope(int cell1, int cell2, double distance) {
        return (getValue(cell1) - getValue(cell2)) / distance;
    }

    public DataGridFloat getSlope() {
        return this.getSlope(false);
    }

    public DataGridFloat getSlope(boolean fillCells) {
        if (this.gdSlope == null || fillCells) {
            this.calcSlopeAspect();
        }
        return this.gdSlope;
    }


    /**
     * Returns the slope between two NEIGHBORING cells.
     *
     * @throws Exception, if the cells not are neighbors
     */
    public double getSlopeAngle(int cell1, int cell2) throws Exception {
        // Computes the same rise-over-distance ratio as getSlope(int, int), with the same
        // adjacency check.
        double distance = geometry.getDistance(cell1, cell2);
        double res = this.geometry.getCellSize();            //  get resolution
        if (distance != res && distance != Math.sqrt(2) * res) {
            throw new Exception("Cells must be adjacent");
        }
        return (getValue(cell1) - getValue(cell2)) / distance;
    }

    public double getSlopeAngle(int cell1, int cell2, double distance) {
        return (getValue(cell1) - getValue(cell2)) / distance;
    }

    /**
     * Picks a random downslope neighbour of a cell, weighted by
     * its slope raised to the convergency parameter.
     * This function is made for water runoff analyses
     * to calculate the flowdirection to the cell to be analysed
     *
     * @param pref      cell the water comes from
     * @param cell      cell with flow direction
     * @param convex:   convergency parameter (0 is treated as 1)
     * @param pref_adv: advantage added to the slope towards the preferred cell
     */
    public int multipleflowdirection(int pref, int cell, double convex, double pref_adv) {
        if (convex == 0.0)
            convex = 1.0;
        int xo = this.geometry.getX(cell);
        int yo = this.geometry.getY(cell);
        // Reflecting pref through cell gives the straight-ahead neighbour; e.g. pref at (4,5) and
        // cell at (5,5) give (6,5).
        int xp = xo - this.geometry.getX(pref) + xo; // cell continuing the direction from pref through cell
        int yp = yo - this.geometry.getY(pref) + yo;
        int pref_cell = this.geometry.getIndex(xp, yp);
        // The window is read in the same 0..8 order as the gradient code, so positions 0, 2, 6 and
        // 8 are the corners.
        int[] idxWnd = this.getSample(xo - 1, yo - 1, 3, 3);
        double[] slopes = new double[9];
        double cbase = this.getValue(cell);
        double res = this.geometry.getCellSize();
        double length, buf = 0.0;
        int cnt = 0;

        for (int i = 0; i < 9; i++) {
            if (idxWnd[i] == cell)
                continue;
            // i/2.0 equals its rounded value only for even i, which selects the corner positions
            // (the centre, also even, is skipped above).
            length = ((i / 2.0) == Math.round(i / 2.0)) ? Math.sqrt(2) * res : res; // even positions are diagonal
            slopes[i] = (cbase - this.getValue(idxWnd[i])) / length; // slope to the neighbour
            // The bonus is added before the sign test, so it can make a slightly uphill
            // straight-ahead neighbour eligible.
            if (idxWnd[i] == pref_cell)
                slopes[i] += pref_adv;
            // Only flat or downhill neighbours are candidates; each gets weight slope^convex.
            // Example with convex 1 and slopes 0.2 and 0.6: the weights sum to 0.8 and the
            // neighbours are drawn with probability 0.25 and 0.75; with convex 2 the weights are
            // 0.04 and 0.36, giving 0.1 and 0.9.
            if (slopes[i] >= 0.0) {
                buf = buf + Math.pow(slopes[i], convex);
                cnt++;
            }
        }
        if (cnt == 0)
            return cell; // There is no way for runoff
        // When every candidate is flat the weights are all zero, so one flat neighbour is drawn
        // uniformly: dice lies in [0, cnt) and the k-th flat neighbour is returned once dice < k.
        if (buf == 0.0) { // There is no way with steeper gradient for runoff
            double dice = (cnt * Math.random());
            int buf_cnt = 0;
            for (int i = 0; i < 9; i++) {
                if (slopes[i] == 0.0 && idxWnd[i] != cell) {
                    buf_cnt++;
                    if (dice < buf_cnt)
                        return idxWnd[i];
                }
            }
        }
        // Roulette selection: the running sum of weights, taken in window order, is compared with
        // a draw in [0, buf).
        double dice = (buf * Math.random());
        buf = 0.0;
        for (int i = 0; i < 9; i++) {
            if (slopes[i] >= 0.0) {
                buf = buf + Math.pow(slopes[i], convex);
                if (dice < buf)
                    return idxWnd[i];
            }
        }

        return cell;
    }

    /**
     * Calculates the flow direction of the water
     * from one cell (cell) to the neighbour
     * with maximal slope.
     * This function is made for water runoff analyses
     * to calculate the flowdirection to the cell to be analysed
     */
    public int singleflowdirection(int cell) {
        return singleflowdirection(cell, cell);
    }

    /**
     * Returns the neighbour index with the greatest non-negative drop per distance, or cell itself
     * when every neighbour is higher. Called with pref_cell == cell, the tie target is cell
     * itself, so among equal slopes an orthogonal neighbour (squared distance 1) beats a diagonal
     * one (2).
     */
    public int singleflowdirection(int pref_cell, int cell) {
        int xo = this.geometry.getX(cell);
        int yo = this.geometry.getY(cell);
        int xp = xo - this.geometry.getX(pref_cell) + xo; // cell continuing the direction from pref_cell through cell
        int yp = yo - this.geometry.getY(pref_cell) + yo;
        int[] idxWnd = this.getSample(xo - 1, yo - 1, 3, 3);
        double[] slopes = new double[9];
        double cbase = this.getValue(cell);
        double res = this.geometry.getCellSize();
        double length;
        // Sentinel below any real slope; it stays in place if no neighbour is flat or downhill,
        // which triggers the no-runoff return.
        double buf = -9999.0;
        int direction = cell;

        for (int i = 0; i < 9; i++) {
            // Steps past the centre entry instead of evaluating it.
            if (idxWnd[i] == cell)
                i++;
            length = ((i / 2.0) == Math.round(i / 2.0)) ? Math.sqrt(2) * res : res; // even positions are diagonal
            slopes[i] = (cbase - this.getValue(idxWnd[i])) / length; // get successive height difference
            if (slopes[i] < 0.0) {
                // do nothing
            } else if (slopes[i] == buf) {
                int xb = this.geometry.getX(direction); // coordinates best step
                int yb = this.geometry.getY(direction);
                int xi = this.geometry.getX(idxWnd[i]); // coordinates possible step
                int yi = this.geometry.getY(idxWnd[i]);
                int dxi = xi - xp;
                int dyi = yi - yp;
                int dxb = xb - xp;
                int dyb = yb - yp;
                // On equal slopes the neighbour closer to the straight-ahead point wins. Example:
                // coming from the west, (xp, yp) is the east neighbour, so east (squared distance
                // 0) beats north-east (1).
                if ((dxi * dxi + dyi * dyi) < (dxb * dxb + dyb * dyb)) {
                    direction = idxWnd[i];
                }
            } else if (slopes[i] > buf) {
                buf = slopes[i];
                direction = idxWnd[i];
            }
        }
        if (buf < 0.0) {
            return cell; // There is no way for runoff
        }
        return direction;
    }

    /**
     * Works like the index-based overload but returns a window position 0..8 rather than a cell
     * index, with 4 meaning no runoff. The incoming direction only places the tie-break target
     * prefCell; the parameter is then reused to hold the chosen position.
     */
    public int singleflowdirection(GridCell cell, int direction) {
        int xc = cell.getX();
        int yc = cell.getY();
        GridCell prefCell = new GridCell(cell);
        prefCell.translate(direction);
        int[] idxWnd = this.getSample(xc - 1, yc - 1, 3, 3);
        double[] slopes = new double[9];
        double cbase = this.getValue(cell);
        int idxD = cell.getIndex();
        // idxD tracks the cell index of the current best step so the tie-break can compare
        // coordinates.
        double buf = -9999.0;
        // index 4 is the centre of the 3x3 window
        direction = 4;

        for (int i = 0; i < 9; i++) {
            // Position 4 is the cell itself, so the loop steps past it.
            if (i == 4)
                i++;
            // The distance comes from the geometry for window position i, not from the cell size.
            double res = geometry.getDistance(i);
            slopes[i] = (cbase - this.getValue(idxWnd[i])) / res; // get successive slope
            // Unlike the index-based overload there is no filter for negative slopes, so an uphill
            // neighbour may become the best step; the buf < 0 test after the loop then reports no
            // runoff.
            if (slopes[i] == buf) {
                int xb = this.geometry.getX(idxD); // coordinates best step
                int yb = this.geometry.getY(idxD);
                int xi = this.geometry.getX(idxWnd[i]); // coordinates possible step
                int yi = this.geometry.getY(idxWnd[i]);
                int dxi = xi - prefCell.getX();
                int dyi = yi - prefCell.getY();
                int dxb = xb - prefCell.getX();
                int dyb = yb - prefCell.getY();

                if (dxi * dxi + dyi * dyi < dxb * dxb + dyb * dyb) {
                    idxD = idxWnd[i];
                    direction = i;
                }
            } else if (slopes[i] > buf) {
                buf = slopes[i];
                idxD = idxWnd[i];
                direction = i;
            }
        }
        // A negative best slope means every neighbour is higher.
        if (buf < 0.0) {
            return 4; // There is no way for runoff
        }
        return direction;
    }

}
