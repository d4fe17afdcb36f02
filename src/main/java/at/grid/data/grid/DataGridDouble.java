package at.grid.data.grid;

import at.grid.data.Coordinates2D;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

/**
 * Database for double data.
 * For grid-derivataives there are similar classes for other datatypes as
 * DataGridFloat or DataGridInt.
 */

public class DataGridDouble extends AbstractDataGrid {

    // storage
    protected double[] values;

    // -------------------------- constructors ------------------------------------------------

    /**
     * Creates a DataGrid with standard geometry and all data set to zero.
     */
    public DataGridDouble() {
        // The default geometry is one cell of size 1 at the origin, so this grid holds a single
        // cell set to zero.
        this(new GridGeometry(), 0.0);
    }

    /**
     * Copy constructor. Creates an extra copy of the specified object.
     * 
     * @param copyFrom
     *            The grid to be copied.
     */
    public DataGridDouble(DataGridDouble copyFrom) {
        // Delegating first gives this grid its own geometry copy and a new array of the same
        // length, so the arraycopy below never shares storage with the source.
        this(copyFrom.getGeometry(), 0.0);
        System.arraycopy(copyFrom.values, 0, values, 0, copyFrom.getLength());
        // The extremes are taken over from the source rather than rebuilt from the copied cells.
        max = copyFrom.getMax();
        min = copyFrom.getMin();
        id = copyFrom.id;
        // The copy starts without an image of its own.
        image = null;
    }

    /**
     * Creates a geom with all data points initialised to a given value. The
     * geometry of the new grid is the same as the geometry of the original
     * grid. The new grid will hold references to a new copy of the geometry.
     */

    public DataGridDouble(DataGridDouble copyGeometryFrom, double noDataValue) {
        this(copyGeometryFrom.getGeometry(), noDataValue);
    }

    /**
     * Creates a geometry object using a suggested geometry. The new grid will
     * hold a reference to a new copy of the specified geometry.
     */
    public DataGridDouble(GridGeometry geometryInfo, double noDataValue) {
        super();
        // The geometry is copied, so later changes to the caller's object do not resize or move
        // this grid.
        this.geometry = new GridGeometry(geometryInfo);
        // The array must exist, sized to the geometry, before initialiseGrid fills it.
        values = new double[geometry.getNoOfCells()];
        initialiseGrid(noDataValue);
    }

    /**
     * Creates a datagrid based on input file.
     * 
     * @param gridFile
     *            The data base for the grid values.
     */
    public DataGridDouble(File gridFile) throws IOException, ParseException {
        super();
        load(gridFile);
    }

    // ----------------- general functions ------------------------------------------------------

    /**
     * Creates a grid that contains values of an existing grid for a given
     * geometry. The grid values are determined by geographical interpolation
     * based on the center coordinates of every cell. The geometry of the new
     * grid is parallel to that of the original grid. The new grid will hold a
     * reference to the new geometry.
     * 
     * @param copyDataFrom
     *            The grid to be copied.
     * @param geometryInfo
     *            The geometry used to build the subset.
     */
    public static DataGridDouble createSubset(AbstractDataGrid copyDataFrom,
            GridGeometry geometryInfo) {
        DataGridDouble ret;
        Coordinates2D p;
        int i;

        // Each cell of the new grid is sampled from the source at the point getCoordinates(i)
        // returns for it.
        ret = new DataGridDouble(geometryInfo, 0.0);
        p = new Coordinates2D();
        for (i = 0; i < ret.getLength(); i++) {
            p = ret.getGeometry().getCoordinates(i);
            // setValue runs the bounds check and updateMinMax for every cell.
            ret.setValue(i, copyDataFrom.getValue(p));
        }
        return ret;
    }

    // ----------------- selectors --------------------------------------------------------------

    /**
     * Gets the number of elements of this grid.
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
     * geometry. The grid values are determined by geographical interpolation
     * based on the center coordinates of every cell. The geometry of the new
     * grid is parallel to that of the original grid. The new grid will hold a
     * reference to the new geometry.
     * 
     * @param geometryInfo
     *            The geometry used to build the subset.
     */

    public DataGridDouble getSubset(GridGeometry geometryInfo) {
        return createSubset(this, geometryInfo);
    }

    /**
     * Gets the value for a given index.
     * 
     * @param index
     *            The index of a cell.
     */
    public double getValue(int index) {

        // An out-of-range index fails here with the index in the message.
        if (index < 0 || index >= values.length)
            throw new IndexOutOfBoundsException("DataGrid index out of range: " + index);
        return values[index];
    }

    /**
     * Allocates the value array for the given geometry.
     */
    public void initialise(GridGeometry gridGeometry) {
        // Only the array is replaced: geometry, min and max are left as they were, and every cell
        // reads zero until it is set.
        values = new double[gridGeometry.getNoOfCells()];
    }

    /**
     * Checks a value whether it is an invalid number.
     */
    public boolean isNaN(double value) {
        // NaN never equals itself, so only Double.isNaN can detect it.
        return (Double.isNaN(value));
    }

    /**
     * Checks a cell value whether it is an invalid number.
     */
    public boolean isNaN(int cellIndex) {
        return (Double.isNaN(getValue(cellIndex)));
    }

    // ----------------- manipulators ------------------------------------------------------------

    /**
     * Sets the value of a grid cell.
     * 
     * @param index
     *            The index of a cell to be set.
     * @param value
     *            The new value of the speciefied cell.
     */
    public void setValue(int index, double value) {

        // range check
        if (index < 0 || index >= values.length)
            throw new IndexOutOfBoundsException("DataGrid index out of range: " + index);
        // set value
        values[index] = value;
        // update max/min
        updateMinMax(value);

    }// .....................................................
}
