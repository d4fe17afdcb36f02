package at.grid.data.grid;

import at.grid.data.Coordinates2D;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

/**
 * Database for float values.
 * Based on a float-array data can be stored.
 * The implemented functions allow to process grids in special ways or to get
 * values.
 * Grids can be copied or read from external files.
 * 
 */

public class DataGridFloat extends AbstractDataGrid {

    // -------------------------- attributes ----------------------------------

    /** Values stored in this grid. */
    protected float[] values;

    // -------------------------- constructors --------------------------------

    /**
     * Creates an empty grid with a geometry object.
     */
    public DataGridFloat() {
        // The default geometry is one unit cell at the origin, so this grid has a single zero
        // cell.
        this(new GridGeometry(), 0.0);
    }

    /**
     * Copy constructor. Creates an extra copy of the specified object.
     * 
     * @param copyFrom
     *            The grid to be copied.
     */
    public DataGridFloat(DataGridFloat copyFrom) {
        this(copyFrom.getGeometry(), 0.0);
        // The target array was just allocated from the copied geometry, so the copy owns its
        // values.
        System.arraycopy(copyFrom.values, 0, values, 0, copyFrom.getLength());
        max = copyFrom.getMax();
        min = copyFrom.getMin();
        id = copyFrom.id;
        // The copy starts without an image of its own.
        image = null;
    }

    /**
     * Creates a geometry object using an existing data grid. All values are set
     * to the given default.
     * The geometry is cloned.
     */
    public DataGridFloat(DataGridFloat copyGeometryFrom, double defaultValue) {
        this(copyGeometryFrom.getGeometry(), defaultValue);
    }

    /**
     * Creates a geometry object using a suggested geometry.
     * 
     * @param geometryInfo
     *            The geometry to use.
     * @param defaultValue
     *            The value to use at the beginning.
     */
    public DataGridFloat(GridGeometry geometryInfo, double defaultValue) {

        super();

        // The geometry is copied so callers cannot change this grid's size afterwards.
        this.geometry = new GridGeometry(geometryInfo);
        // The array length is the cell count, which is the bound every index check uses.
        values = new float[this.geometry.getNoOfCells()];

        initialiseGrid(defaultValue);
    }

    /**
     * Creates a datagrid based on input file.
     * 
     * @param gridFile
     *            The data base for the grid values.
     */
    public DataGridFloat(File gridFile) throws IOException, ParseException {
        super();
        load(gridFile);
    }

    /**
     * Creates a datagrid based on a file with a given ID.
     * 
     * @param id
     *            The ID of this grid.
     * @param gridFile
     *            The data base for the grid values.
     */
    public DataGridFloat(String id, File gridFile) throws IOException,
            ParseException {

        // setId runs after loading, so the given id is the one applied last.
        this(gridFile);
        setId(id);
    }

    // ----------------- general functions -------------------------------------

    /**
     * Creates a grid that contains values of an existing grid for a given
     * geometry.
     * The grid values are determined by geographical interpolation based on the
     * center coordinates of every cell.
     * The geometry of the new grid is parallel to that of the original grid.
     * 
     * @param copyDataFrom
     * @param geometryInfo
     */
    public static DataGridFloat createSubset(AbstractDataGrid copyDataFrom,
            GridGeometry geometryInfo) {
        DataGridFloat ret;
        Coordinates2D p;
        int i;

        // Values read from the source are doubles; setValue narrows each one to float.
        ret = new DataGridFloat(geometryInfo, 0.0);

        p = new Coordinates2D();
        for (i = 0; i < ret.getLength(); i++) {
            p = ret.getGeometry().getCoordinates(i);
            ret.setValue(i, copyDataFrom.getValue(p));
        }

        return ret;
    }

    /**
     * Calculates new cell values based on the old values and an arithmetical
     * operation with
     * the same value for every cell.
     * 
     * @param operator
     *            Arithmetical operation.
     * @param operant
     *            Value to be operate with for every cell.
     */
    public void calculate(String operator, double operant) {
        int i;
        float operantFloat;

        // The operand is narrowed once, so every cell uses the same float, e.g. 0.1 becomes 0.1f.
        operantFloat = (float) operant;

        // An unknown operator leaves all cells unchanged, but the statistics are still recomputed.
        if ("+".equals(operator)) {
            for (i = 0; i < values.length; i++) {
                // Cells are written directly, bypassing setValue and its per-cell updateMinMax.
                // doStatistics is called once after the loop instead.
                values[i] = values[i] + operantFloat;
            }

        } else if ("-".equals(operator)) {
            for (i = 0; i < values.length; i++) {
                values[i] = values[i] - operantFloat;
            }

        } else if ("*".equals(operator)) {
            for (i = 0; i < values.length; i++) {
                values[i] = values[i] * operantFloat;
            }

        } else if ("/".equals(operator)) {
            for (i = 0; i < values.length; i++) {
                // Float division by zero does not throw. It gives Infinity, or NaN for 0/0.
                values[i] = values[i] / operantFloat;
            }
        }

        doStatistics();

    }

    /**
     * Calculates the difference to a given grid.
     * 
     * @param reference
     *            The grid that the difference is calculated to.
     */
    public DataGridFloat caldDifference(DataGridFloat reference) {
        DataGridFloat ret;
        int i;
        Coordinates2D p;

        // The result takes this grid's geometry, and every cell starts at 0.
        ret = new DataGridFloat(getGeometry(), 0.0);

        // A null reference is rejected with IllegalArgumentException rather than failing later.
        if (reference == null) {
            throw new IllegalArgumentException("Reference grid is NULL");
        }

        // Geometries match only on exactly equal corner, size and cell sizes. Then cells are
        // paired by index.
        if (getGeometry().equals(reference.getGeometry())) {
            for (i = 0; i < values.length; i++) {
                ret.setValue(i, getValue(i) - reference.getValue(i));
            }
        } else {
            // With differing geometries each cell is looked up in the reference by coordinates.
            // Cells whose point lies outside the reference keep 0.
            for (i = 0; i < values.length; i++) {
                p = getGeometry().getCoordinates(i);
                if (reference.getGeometry().contains(p.x, p.y))
                    ret.setValue(i, getValue(i) - reference.getValue(p));
            }
        }

        return (ret);

    }

    // ----------------- selectors --------------------------------------------

    /**
     * Get number of elements in this grid.
     */
    public int getLength() {
        return values.length;
    }

    /**
     * Gets the type-dependent representation of an invalid number.
     */
    public double getNaN() {
        return Double.NaN;
    }

    /**
     * Creates a grid that contains values of an existing grid for a given
     * geometry.
     * The grid values are determined by geographical interpolation based on the
     * center coordinates of every cell.
     * The geometry of the new grid is parallel to that of the original grid.
     * 
     * @param geometryInfo
     */
    public DataGridFloat getSubset(GridGeometry geometryInfo) {
        return createSubset(this, geometryInfo);
    }

    /**
     * Gets the data value stored in one specific cell.
     * 
     * @param cellIndex
     *            The grid index.
     */
    public double getValue(int cellIndex) {

        // range check
        if (cellIndex < 0 || cellIndex >= values.length) {
            throw new IndexOutOfBoundsException("DataGrid index out of range: " + cellIndex);
        }

        return values[cellIndex];
    }

    /**
     * Set size of data array.
     */
    public void initialise(GridGeometry gridGeometry) {

        values = new float[gridGeometry.getNoOfCells()];

    }

    /**
     * Checks a value whether it is an invalid number.
     */
    public boolean isNaN(double value) {
        // The double is narrowed first. A double NaN stays NaN as a float.
        return (Float.isNaN((float) value));
    }

    /**
     * Checks a cell value whether it is an invalid number.
     */
    public boolean isNaN(int cellIndex) {
        return (Float.isNaN((float) getValue(cellIndex)));
    }

    // ----------------- manipulators ---------------------------------------------

    /**
     * Sets the value of a grid cell.
     * 
     * @param cellIndex
     *            The grid index.
     * @param value
     *            The new value.
     */

    public void setValue(int cellIndex, double value) {

        // range check
        if (cellIndex < 0 || cellIndex >= values.length)
            throw new IndexOutOfBoundsException("DataGrid index out of range: " + cellIndex);
        // set value
        values[cellIndex] = (float) value;
        // update max/min
        updateMinMax(value);
    }

    // ......................................................................
}
