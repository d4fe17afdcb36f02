package at.grid.data.grid;

import at.grid.data.Coordinates2D;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

/**
 * DataGrids are the equivalent of RasterLayers, i.e. raster/grid data. PointLayers are not supported.
 * <p>DataGrids are indexed by rows (y-axis), assuming the following sequence of cells:
 * <blockquote><pre>
 * i = x + y * width.
 * </pre></blockquote>
 * or alternatively
 * <blockquote><pre>
 * x = i % width; (remainder)
 * y = i / width; (integer division)
 * </pre></blockquote>
 * As a cell's location in the grid is determined by the cell index alone (when combined with GridGeometry), 
 * functions like getX(i) or getY(i) are not required.
 * <p>
 * DataGrids are representations of a storage of data in certain {@link GridGeometry}.
 * This implementation stores its cell values as bytes.
 *
 */
public class DataGridByte extends AbstractDataGrid {
	/**
	 * Cell values, stored as bytes.
	 */
	protected byte[] data;	

	/**
	 * Construct a new data grid with default geometry, initialised to 0.
	 */
	public DataGridByte() {
		// The default geometry gives the cell count that sizes data.
		this(new GridGeometry(), 0);
	}

	/**
	 * Copy constructor (deep copy)
	 * @param dgb
	 */
	public DataGridByte(DataGridByte dgb) {
		// Allocates and zero-fills first, then overwrites the cells. min and max are copied
		// afterwards because initialiseGrid has just set them to 0.
		this(dgb.getGeometry(), 0);
		System.arraycopy(dgb.data, 0, this.data, 0, dgb.getLength());
		this.max=dgb.getMax();
		this.min=dgb.getMin();
		this.file=dgb.file;
		// The copy gets no id, so it is not confused with the source in id-keyed tables.
		this.id=null;				
	}	
	
	/**
	 * Takes only the geometry from dgb; every cell is set to value.
	 */
	public DataGridByte(DataGridByte dgb, double value) {
		this(dgb.getGeometry(), value);    	
	}    
	
	/**
	 * Construct a new data grid with known geometry and some initial value.
	 * @param geom
	 * @param value
	 */
	public DataGridByte(GridGeometry geom, double value)  {
		// Builds a separate GridGeometry from geom; data is sized from it.
		this.geometry = new GridGeometry(geom);
		data = new byte[geometry.getNoOfCells()];   	    	    	
		initialiseGrid(value);
	}

	/**
	 * Create a new data grid from a grid-ascii or tif file.
	 * @param file File with map data.
	 * @throws IOException
	 * @throws ParseException
	 */
	public DataGridByte(File file) throws IOException, ParseException{    	
		// data stays null until load() calls initialise with the parsed geometry.
		load(file);        
	}

	/**
	 * get a grid with selected geometry from {@link AbstractDataGrid}.
	 * @param source DataGrid with rawData
	 * @param geometry geometry of the result
	 */
	public static DataGridByte createSubset(AbstractDataGrid source, GridGeometry geometry) {
		DataGridByte grid2 = new DataGridByte(geometry, 0);
		Coordinates2D c = new Coordinates2D();
		for (int i=0;i<grid2.getLength();i++) {
			// Samples the source at each cell's coordinates in the new geometry. Source values
			// that do not fit a byte make setValue throw.
			c=grid2.getGeometry().getCoordinates(i);
			grid2.setValue(i, source.getValue(c));
		}
		return grid2;
	}

	/**
	 * Return length of grid (no of cells).
	 * @return length of grid.
	 */
	@Override
	public int getLength() {
		return data.length;
	}
	
	/**
	 * Provide a value representing NaN.
	 * @return -128
	 */
	@Override
	public double getNaN() {
		// -128 is the lowest byte value, so the usable data range is -127 to 127.
		return -128;
	}	

	/**
	 * Create a subset {@link DataGridByte} from this for a specified geometry.
	 * @see #createSubset
	 * @param geometry Geometry of subset.
	 * @return DataGridByte of subset.
	 */
	public DataGridByte getSubset(GridGeometry geometry) {
		return createSubset(this, geometry);
	}
	
	/**
	 * Return the grid value at the given index.
	 * @param index Index of specified cell.
	 * @return value of the specified cell.
	 */
	@Override
	public double getValue(int index) {
		if (index<0||index>=data.length)
			throw new IndexOutOfBoundsException("DataGrid index out of range: "+index);		
		return data[index];		
	}

	/**
	 * Initialise grid with cells, given geometry information.
	 * @see #initialiseGrid(double)
	 * @param geometry GridGeometry associated with grid.
	 */
	@Override
	public void initialise(GridGeometry geometry) {
		data = new byte[geometry.getNoOfCells()];
	}

	/**
	 * Check whether provided value represents NaN.
	 * @param value Value to check for NaN.
	 * @return true if and only if value represents NaN.
	 */
	@Override
	public boolean isNaN(double value) {
		// check if value represents NaN
		return  Double.isNaN(value) || value==-128;
	}	
	
	/**
	 * Check whether provided index represents NaN.
	 * @param i Index to check for NaN.
	 * @return true if and only if index represents NaN.
	 */
	@Override
	public boolean isNaN(int i) {
		// check if value represents NaN
		return  getValue(i)==-128;
	}	
	
	/**
	 * Change selected cell value.
	 * @param index Index of cell to change.
	 * @param value Value to assign to cell.
	 */
	@Override
	public void setValue(int index, double value) {
		if (index<0||index>=data.length)
			throw new IndexOutOfBoundsException("DataGrid index out of range: "+index);	
		// Double.NaN is stored as the -128 sentinel.
		if (Double.isNaN(value)) value=getNaN();
		byte nval = (byte)value;
		// throw exception is datatype precision is not enough
		if (value!=nval) throw new IllegalArgumentException("Data value '"+value+"' is not of type BYTE at index "+index);
		data[index]=nval;
		// Uses the stored byte, so the -128 sentinel is ignored by the statistics.
		updateMinMax(data[index]);
	}	
}
