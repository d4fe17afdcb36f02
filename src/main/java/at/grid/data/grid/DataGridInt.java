package at.grid.data.grid;

import at.grid.data.Coordinates2D;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

/**
 * Database for integer values.
 * Based on an integer-array data can be stored.
 * The implemented functions allow to process grids in special ways or to get
 * values.
 * Grids can be copied or read from external files.
 * 
 */

public class DataGridInt extends AbstractDataGrid{

    // storage
	protected int noDataValue = -99999;
    /**
     * Missing cells are marked with noDataValue, since an int array cannot hold NaN.
     */
    protected int[] values;

    // -------------------------- constructors --------------------------------

    /**
     * Creates a DataGrid with standard geometry and all data points set to zero.
     */
    public DataGridInt(){
        // The default geometry is one unit cell, so this grid has a single zero cell.
        this(new GridGeometry(), 0.0);
    }

    /**
     * Copy constructor. Creates an extra copy of the specified object.
     * @param copyFrom The grid to be copied.
     */
    public DataGridInt(DataGridInt copyFrom){
        this(copyFrom.getGeometry(), 0.0);
        // The target array was allocated from the copied geometry, so the copy owns its values.
        System.arraycopy(copyFrom.values, 0, values, 0, copyFrom.getLength());
        max = copyFrom.getMax();
        min = copyFrom.getMin();
        id = copyFrom.id;
        // The copy starts without an image of its own.
        image = null;
    }

    /**
     * Creates a geometry object using an existing data grid. Same geometry.
     * All values are set to the given default.
     */
    public DataGridInt(DataGridInt copyGeometryFrom, double defaultValue){
        this(copyGeometryFrom.getGeometry(), defaultValue);
    }

    /**
     * Creates a geometry object using a suggested geometry. The new grid will hold
     * a reference to a new copy of the specified geometry.
     */
    public DataGridInt(GridGeometry geometryInfo, double defaultValue){

        super();

        this.geometry = new GridGeometry(geometryInfo);
        // The array length is the cell count, which is the bound the index checks use.
        values = new int[geometry.getNoOfCells()];
        initialiseGrid(defaultValue);
    }

    /**
     * Creates a datagrid based on input file.
     * @param gridFile The data base for the grid values.
     */
    public DataGridInt(File gridFile) throws IOException, ParseException {
        super();
        load(gridFile);
    }

    /**
     * Creates a datagrid based on a file with a given ID.
     * @param id ID of this grid.
     * @param    gridFile The data base for the grid values.
     */
    public DataGridInt(String id, File gridFile) throws IOException, ParseException {
        // setId runs after loading, so the given id is the one applied last.
        this(gridFile);
        setId(id);
    }

    // ----------------- general functions --------------------------------------------------------

    /**
     * Creates a grid that contains values of an existing grid for a given geometry. The grid values
     * are determined by geographical interpolation based on the center coordinates of every
     * cell. The geometry of the new grid is parallel to that of the original grid. The new grid will
     * hold a reference to the new geometry.
     * @param copyDataFrom
     * @param geometryInfo
     */
    public static DataGridInt createSubset(AbstractDataGrid copyDataFrom, GridGeometry geometryInfo){
        DataGridInt ret;
        Coordinates2D p;
        int i;

        ret = new DataGridInt(geometryInfo, 0.0);

        p = new Coordinates2D();
        for(i=0; i<ret.getLength(); i++){
            p = ret.getGeometry().getCoordinates(i);
            // The source value is a double and is truncated toward zero when stored, e.g. 2.9
            // becomes 2 and -2.9 becomes -2.
            ret.setValue(i, copyDataFrom.getValue(p));
        }

        return ret;
    }

    /**
     * Calculates new cell values based on the old values and an arithmeical operation with 
     * the same value for every cell.
     * @param operator Arithmetical operation.
     * @param m Value to be operate with for every cell.
     */
    public void calculate(String operator, double m){
        int i;
        // For "+" and "-" the operand is truncated once, e.g. 2.7 becomes 2. "*" and "/" scale by
        // the operand itself, and each result is truncated toward zero, e.g. 7*0.5 gives 3.
        int mInt = (int)m;

        // An unknown operator changes nothing. Cells holding noDataValue stay unchanged.
        if ("+".equals(operator)) {
            for(i=0; i<values.length; i++){
                // Int arithmetic wraps around on overflow without any error.
                if (values[i] != noDataValue) values[i] = values[i] + mInt;
            }

        }
        else if ("-".equals(operator)) {
            for(i=0; i<values.length; i++){
                if (values[i] != noDataValue) values[i] = values[i] - mInt;
            }

        }
        else if ("*".equals(operator)) {
            for(i=0; i<values.length; i++){
                if (values[i] != noDataValue) values[i] = (int) (values[i] * m);
            }

        }
        else if ("/".equals(operator)) {
            // An int cell cannot hold the infinite quotient, so dividing by zero fails as before.
            if (m == 0) throw new ArithmeticException("/ by zero");
            for(i=0; i<values.length; i++){
                // The quotient is truncated toward zero, e.g. 7/2 gives 3 and -7/2 gives -3.
                if (values[i] != noDataValue) values[i] = (int) (values[i] / m);
            }

        }

        // Cells were written directly, so the statistics are recomputed once here.
        doStatistics();


    }

    // ----------------- selectors ----------------------------------------------------------------

    /**
     * Gets the data value stored in one specific cell.
     * @param cellIndex	The grid index.
     */
    public int getIntValue(int cellIndex){

        return (int) getValue(cellIndex);
    }

    /**
     * Gets the number of elements of this DataGrid.
     */
    public int getLength(){
        return values.length;
    }

    /**
     * Gets the type-dependent representation of an invalid number.
     */
    public double getNaN(){
        // This returns the no-data marker -99999, not Double.NaN.
        return noDataValue;
    }

    /**
     * Creates a grid that contains values of an existing grid for a given geometry. The grid values
     * are determined by geographical interpolation based on the center coordinates of every
     * cell. The geometry of the new grid is parallel to that of the original grid. The new grid will
     * hold a reference to the new geometry.
     * @param geometryInfo
     */
    public DataGridInt getSubset(GridGeometry geometryInfo){
        return createSubset(this, geometryInfo);
    }

    /**
     * Gets the data value stored in one specific cell.
     * @param cellIndex The grid index.
     */
    public double getValue(int cellIndex){

        // range check
        if(cellIndex<0 || cellIndex>=values.length)
            throw new IndexOutOfBoundsException("DataGrid index out of range: " + cellIndex);
        return values[cellIndex];
    }

    /**
     * Allocates the value array for the given geometry.
     */
    public void initialise(GridGeometry gridGeometry){

        values = new int[gridGeometry.getNoOfCells()];

    }

    /**
     * Checks a value whether it is an invalid number.
     */
    public boolean isNaN(double value){
        // The value is truncated first, so -99999.5 also counts as no data. Double.NaN casts to 0
        // and does not.
        return ((int)value == noDataValue);
    }

    /**
     * Checks a cell value whether it is an invalid number.
     */
    public boolean isNaN(int cellIndex){
        // This is an exact comparison of the stored int with the marker.
        return (getValue(cellIndex) == noDataValue);
    }

    // ----------------- manipulators -------------------------------------------------------------

    /**
     * Sets the value of a grid cell.
     * @param cellIndex	The grid index.
     * @param value The new value.
     */
    public void setValue(int cellIndex, double value){
        // The double is truncated toward zero. NaN becomes noDataValue, and values outside the int
        // range clamp to Integer.MIN_VALUE or MAX_VALUE.
        setValue(cellIndex, Double.isNaN(value) ? noDataValue : (int)value);
    }

    /**
     * Sets the value of a grid cell.
     * @param cellIndex	The grid index.
     * @param value	The new value.
     */
    public void setValue(int cellIndex, int value){

        // range check
        if(cellIndex<0 || cellIndex>=values.length)
            throw new IndexOutOfBoundsException("DataGrid index out of range: " + cellIndex);
        // set value
        values[cellIndex] = value;
        // update max/min
        updateMinMax(value);

    }
}
