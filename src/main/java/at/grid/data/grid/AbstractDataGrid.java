package at.grid.data.grid;

import at.grid.data.Coordinates2D;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * A 2D grid for storing data of different types, as well as providing information about the origin, size and resolution of this grid.
 * 
 * <p>This class is specialised for reading and handling raster data from ESRI-GridASCII files (.asc) and TIF files. 
 * The stored data can be anything, ranging from classification maps to dynamic model outputs.</p>
 * <p>DataGrids are the equivalents of RasterLayers, i.e. raster/grid data. 
 * PointLayers are not supported.</p>
 * 
 * <p>Note : DataGrids are indexed <b>by rows</b> (y-axis), assuming the following sequence of cells:
 * <blockquote><pre>
 * i = x + y * width.
 * </pre></blockquote>
 * or alternatively
 * <blockquote><pre>
 * x = i % width; (remainder)
 * y = i / width; (integer division)
 * </pre></blockquote>
 * As a cell's location in the grid is determined by the cell index alone (when combined with GridGeometry), 
 * functions like {@code getX(int)} or {@code getY(int)} are not required.</p>
 * 
 * @see GridGeometry
 * @see GridCell
 * 
 */
public abstract class AbstractDataGrid {
	
	/**
	 * Render DataGrid as a graph in neutral gray.
	 */
	public static final int GRAY = 1;
	/**
	 * Render DataGrid as a graph as a hue gradient.
	 */
	public static final int COLOR = 2;
	/**
	 * Rainbow render mode; not supported by the renderer, cells stay transparent. 
	 */
	public static final int RAINBOW = 3;
	/**
	 * Render DataGrid as a graph in red-blue colours.
	 */
	public static final int BLUE_RED = 4;
	
	/**
	 * Compare mode for equality.
	 * @see AbstractDataGrid#count(double, int)
	 */	
	public static final int EQ = 1;
	/**
	 * Compare mode for &le;
	 * @see AbstractDataGrid#count(double, int)
	 */
	public static final int LE = 2;
	/**
	 * Compare mode for &lt;
	 * @see AbstractDataGrid#count(double, int)
	 */
	public static final int LT = 3;
	/**
	 * Compare mode for &ge;
	 * @see AbstractDataGrid#count(double, int)
	 */
	public static final int SE = 4;
	/**
	 * Compare mode for &gt;
	 * @see AbstractDataGrid#count(double, int)
	 */
	public static final int ST = 5;	
	/**
	 * Compare mode for &ne;
	 * @see AbstractDataGrid#count(double, int)
	 */	
	public static final int NE = 6;
	
	protected GridGeometry geometry;
	protected double max, min;
	protected BufferedImage image;
	protected File file;
	protected int renderMode = COLOR;
	
	/**
	 * A unique id for this DataGrid, which can be used for identification purposes, if desired.
	 */
	protected String id = null;	

	/**
	 * Construct a new empty data grid.
	 */
	public AbstractDataGrid() {

	}

	/**
	 * Create a new data grid from a grid-ascii or tif file.
	 * @param file File with map data.
	 * @throws IOException
	 * @throws ParseException
	 */
	public AbstractDataGrid(File file) throws IOException, ParseException {
		load(file);
	}

	/**
	 * Create an image of the DataGrid.
	 * This is an ARGB rendering of the DataGrid; NaN cells are fully transparent.
	 * @param rendermode COLOR, GRAY or BLUE_RED; any other mode renders transparent cells
	 * @param minVal value considered to be mapped to the minimum value
	 * @param maxVal value considered to be mapped to the maximum value
	 * @return DataGrid as ARGB BufferedImage
	 */
	private BufferedImage createImage(int rendermode, double minVal, double maxVal) {
		// The ARGB type lets NaN cells be written fully transparent.
		BufferedImage image = new BufferedImage(getGeometry().getWidth(), getGeometry().getHeight(), BufferedImage.TYPE_INT_ARGB);
		int iVal;
		int transparent = new Color(0,0,0,0).getRGB();
		double range = maxVal-minVal;

		// render pixel by pixel
		for (int i = 0; i < image.getWidth(); i++)
			for (int j = 0; j < image.getHeight(); j++) {

				if (isNaN(getValue(i, j))) {
					iVal = transparent;
				} else {
					if (rendermode == GRAY) {  
						iVal = Color.HSBtoRGB(0f, 0f, Math.min(Math.max((float)(0.9-(getValue(i, j)-minVal)*0.8/range),0.1f),0.9f));
					} else if (rendermode == COLOR) {
						// The hue falls linearly from 0.9 at minVal to 0.1 at maxVal and is
						// clamped to that band. Example: minVal 0, maxVal 100, value 50 gives hue
						// 0.9 - 0.4 = 0.5.
						iVal = Color.HSBtoRGB(Math.min(Math.max((float)(0.9-(getValue(i, j)-minVal)*0.8/range),0.1f),0.9f), 1f, 1f);
					} else if (rendermode == BLUE_RED) {
						float cval = Math.min(Math.max((float)((getValue(i, j)-minVal)*0.98/range),0.01f),0.98f);
						iVal = new Color(cval, 0f, 0.99f-cval).getRGB();
					} else {
						iVal = transparent;
					}
				}
				
				image.setRGB(i, j, iVal);
			}
		return image;
	}

	/**
	 * Update min and max so that they include the given value; values representing NaN are ignored.
	 * @param value
	 */
	protected void updateMinMax(double value) {
		// A NaN min or max means not yet set, so the first non-NaN value sets both. Afterwards
		// they only widen and never shrink.
		if (!isNaN(value) && (isNaN(this.max) || value>this.max)) {
			this.max=value;
		}

		if (!isNaN(value) && (isNaN(this.min) || value<this.min)) {
			this.min=value;
		}
	}

	/**
	 * Load a (floating point) .tif file into data grid. 
	 * The geo-references will be looked for in a world file, whose extension is the first and last letter
	 * of "tif" plus 'w' (e.g. the world file my.test.tfw for my.test.tif).
	 *
	 * @param file TIF raster file.
	 * @throws IOException if the file could not be read.
	 */
	protected void loadTiff(File file) throws IOException {
		
		FileSeekableStream stream = new FileSeekableStream(file);
		WritableRaster raster;
		try {
			raster = (WritableRaster)ImageCodec.createImageDecoder("tiff", stream, null).decodeAsRaster(0);
		} finally {
			stream.close();
		}
		
		// +++++++++ parsing the world file
		String fileExt = "tif".substring(0, 1) + "tif".substring("tif".length()-1) + "w";
        String fileName = file.getName();
        File wFile = new File(file.getParentFile(), fileName.substring(0, fileName.lastIndexOf(".")) + "." + fileExt);
        geometry = new GridGeometry(wFile, raster.getWidth(), raster.getHeight());
        // ++++++++++ init datagrid
		initialise(geometry);
        
        // Reset before filling because setValue widens min and max through updateMinMax.
        min = getNaN();
        max = getNaN();
        int i=0; 
        double[] sample = new double[1]; 
        // Row-major walk (k = x, j = y) keeps i = x + y * width. Only band 0 of each pixel is
        // read.
        for (int j=0; j < raster.getHeight(); j++)
        	for (int k=0; k < raster.getWidth(); k++,i++)
        		setValue(i, raster.getPixel(k, j, sample)[0]);        
        this.setFile(file);
	}

	/**
	 * Count the number of cells in this grid which match the passed value.
	 * @param value value to count.
	 * @return number of occurrences of {@code value}.
	 */
	public int count(double value) {
		return count(value, EQ);
	}

	/**
	 * Count the number of cells that match a certain value by comparing each cell's value with the passed value using a specified mode.
	 * @param val value to count.
	 * @param mode comparison operator, as given by {@link #EQ}, {@link #LE}, {@link #LT}, {@link #SE}, {@link #ST}, {@link #NE}.
	 * @return number of cells for which {@code val mode cellValue} is true.
	 */
	public int count(double val, int mode) {
		
		int ret=0;
		for(int i =0; i<getLength(); i++) {
			switch(mode) {
			case EQ: if (getValue(i)==val) {ret++;} break;
			case LE: if (getValue(i)>=val) {ret++;} break;
			case LT: if (getValue(i)>val) {ret++;} break;
			case SE: if (getValue(i)<=val) {ret++;} break;
			case ST: if (getValue(i)<val) {ret++;} break;
			case NE: if (getValue(i)!=val) {ret++;} break;
			}
		}
		return ret;
	}
	/**
	 * Perform some simple statistics.
	 * This is useful after modification of the data values, as for intstance establishing the maximum and minimum value of the map.
	 * Values which represent NaN are ignored.		
	 */
	public void doStatistics() {
		// Set to NaN so updateMinMax treats them as unset and recomputes them from scratch,
		// letting them shrink after edits.
		this.min = getNaN();
		this.max = getNaN();
		for(int i=0; i<getLength(); i++) {		
			updateMinMax(getValue(i));
		}
	}

	/**
	 * Return the area covered by a number of cells.
	 * @param amount number of cells.
	 * @return area in squared units of the cell size.
	 */
	public double getArea(int amount) {
		// Example: 10 cells of 25 x 25 give 6250.
		return amount*geometry.getCellSizeX()*geometry.getCellSizeY(); 
	}

	/**
	 * Create an image of the DataGrid in COLOR mode, using the maximum and minimum cell value as the rendering range.
	 * @see #getAsImage(int, boolean)
	 * @return DataGrid as ARGB BufferedImage
	 */
	public BufferedImage getAsImage() {
		return getAsImage(COLOR);
	}	

	/**
	 * Create an image of the DataGrid, using the maximum and minimum cell value as the rendering range.
	 * @see #getAsImage(int, boolean)
	 * @param renderMode DataGrid.COLOR, DataGrid.GRAY or DataGrid.BLUE_RED
	 * @return DataGrid as ARGB BufferedImage
	 */
	public BufferedImage getAsImage(int renderMode) {
		return getAsImage(renderMode, false);
	}	

	/**
	 * Create an image of the DataGrid.
	 * @param minVal value considered to be mapped to the minimum value
	 * @param maxVal value considered to be mapped to the maximum value
	 * @return DataGrid as ARGB BufferedImage
	 */
	public BufferedImage getAsImage(int renderMode, double minVal, double maxVal) {
		// The cached image is reused whenever the render mode matches, even if minVal and maxVal
		// differ from the earlier call. Pass force to re-render.
		if (this.image==null || this.renderMode!=renderMode) {
			image = createImage(renderMode, minVal, maxVal);
			this.renderMode = renderMode;
		}
		return image;
	}	


	/**
	 * Create an image of the DataGrid.
	 * @param minVal value considered to be mapped to the minimum value
	 * @param maxVal value considered to be mapped to the maximum value
	 * @param force force creating a new image, so the output will also reflect any changes made after a previous image was rendered.
	 * @return DataGrid as ARGB BufferedImage
	 */
	public BufferedImage getAsImage(int renderMode, double minVal, double maxVal, boolean force) {
		if (this.image==null || this.renderMode!=renderMode || force) {
			image = createImage(renderMode, minVal, maxVal);
			this.renderMode = renderMode;
		}
		return image;
	}	

	/**
	 * Create an image of the DataGrid, using the maximum and minimum cell value as the rendering range.
	 * @param force force creating a new image, so the output will also reflect any changes made after a previous image was rendered.
	 * @param renderMode DataGrid.COLOR, DataGrid.GRAY or DataGrid.BLUE_RED
	 * @return DataGrid as ARGB BufferedImage	 
	 */
	public BufferedImage getAsImage(int renderMode, boolean force) {
		if (this.image==null || this.renderMode!=renderMode || force) {
			image = createImage(renderMode, getMin(), getMax());
			this.renderMode = renderMode;
		}
		return image;
	}

	/**
	 * Return source file, or null, if the object was not loaded from a file or this information has not been provided using setFile(File file).
	 * @see #setFile(File)
	 * @return source file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Return file name.
	 * This is just shorthand for getFile().getName(), but returns "-", rather than null, if the underlying File object is null.
	 * @return file name
	 */
	public String getFileName() {
		if (file==null) return "-";
		return file.getName();
	}

	
	public GridGeometry getGeometry() {
		return geometry;
	}

	/**
	 * Generates the histogram of this object. I.e. it sorts and counts its values.
	 * @return A TreeMap.
	 */
	public TreeMap<Double, Integer> getHistogram() {
		TreeMap<Double, Integer> hist = new TreeMap<Double, Integer>();
		for(int i=0; i < getLength(); i++) {
			// Only Double.NaN is skipped. A subclass sentinel such as the byte grid's -128 is
			// counted as an ordinary key.
			if (! Double.isNaN(getValue(i)))
				if (hist.get(getValue(i)) == null)
					hist.put(getValue(i), 1);     
				else
					hist.put(getValue(i), hist.get(getValue(i)) + 1);
		}
		return hist;
	}	
	
	/**
	 * Get this DataGrid's id, if it exists.
	 * Note that this is mostly useful when a number of DataGrids are being passed around and added
	 * to / deleted from a Hashtable. Here the id can be used to control the content of such a Hashtable.
	 * @return id
	 */
	public String getId() {
		return id;
	}
	/**
	 * Return length of grid (no of cells).
	 * @return length of grid
	 */
	public abstract int getLength();

	/**
	 * Provide the data's maximum value, if it has been set.
	 * This is useful e.g. for colour-coded representations of the data.
	 * @return maximum value
	 */
	public double getMax() {
		return max;
	}
	
	/**
	 * Provide the data's minimum value, if it has been set.
	 * This is useful e.g. for colour-coded representations of the data.
	 * @return minimum value
	 */
	public double getMin() {
		return min;
	}

	/**
	 * Provide a value representing {@code Double.NaN}
	 * @return value representing NaN
	 */
	public abstract double getNaN();     

	/**
	 * Get samples from coordinate arguments [x,y,c].
	 * @param x x coordinate
	 * @param y y coordinate 
	 * @param c level
	 * @return sample array
	 */
	public int[] getSample(int x, int y, int c) {
		return geometry.getSample(x, y, c);
	}	
	
	/**
	 * Get samples from coordinate arguments [x,y,c,t].
	 * @param x x coordinate
	 * @param y y coordinate 
	 * @param c level
	 * @param t time index
	 * @return sample array
	 */
	public int[] getSample(int x, int y, int c, int t) {
		return geometry.getSample(x, y, c, t);
	}

	/**
	 * 
	 * Return the value in cell given by the raster  
	 * location matching the specified point [x,y].
	 * @param x X-coordinate in m.
	 * @param y Y-coordinate in m.
	 * 
	 * @return value of raster cell 
	 */
	public double getValue(double x, double y) {
		return getValue(geometry.getIndex(x, y));
	}
	
	/**
	 * Provide the grid content at a given index.
	 * @param index index, for which value is provided.
	 * @return value at {@code index}.
	 */
	public abstract double getValue(int index);
	
	/**
	 * Return the value in the cell specified by its raster  indices.
	 * @param x int x-coordinate.
	 * @param y int y-coordinate.
	 * @return value
	 */
	public double getValue(int x, int y)  {
		return getValue(geometry.getIndex(x, y));
	}	
	
	/**
	 * Return the value in cell given by the specified point {x, y}.
	 * @param xy Coordinates2D to get value for.
	 * @return value of raster cell.
	 */
	public double getValue(Coordinates2D xy) {
		return getValue(geometry.getIndex(xy.x, xy.y));
	}	
	
	/**
	 * Return the value of the given raster cell [x,y].
	 * @param cell given raster cell.
	 * @return value of specified raster cell.
	 */
	public double getValue(GridCell cell) {
		return getValue(cell.getIndex());
	}	
	
	/**
	 * Return the values at specified grid cell indices.
	 * Negative indices yield the value representing NaN.
	 * @param index cell indices
	 * @return values at the given indices
	 */
	public double[] getValue(int[] index)  {
		double[] val = new double[index.length];
		for (int i=0; i<index.length;i++) {
			// A negative index yields the NaN value instead of throwing, so callers can mark
			// positions outside the grid with -1.
			if (index[i]<0)
				val[i]=getNaN();
			else
				val[i]=getValue(index[i]);
		}  
		return val;
	}

	
	/**
	 * Initialise grid with cells, given geometry information.
	 * @param geometry
	 */
	public abstract void initialise(GridGeometry geometry);
	
	/**
	 * Initialises the grid for use after creation.
	 * All cell values are set to {@code val}.
	 * @param val initialisation value for all cells.
	 */
	public void initialiseGrid(double val) {
		for(int i=0; i<getLength(); i++) {
			setValue(i,val);
		}
		// Set directly because the loop's updateMinMax calls could only widen earlier bounds.
		max=val;
		min=val;
	}	
	
	/**
	 * Checks whether given value represents NaN.
	 * @param value value to check for NaN.
	 * @return true if {@code value} represents NaN.
	 */
	public abstract boolean isNaN(double value);	
	
	/**
	 * Checks whether given index represents NaN.
	 * @param i index to check for NaN.
	 * @return true if {@code i} represents NaN.
	 */
	public abstract boolean isNaN(int i);		
	
	/**
	 * Set the grid values from a grid-ascii file, or from a tif file if the name ends with ".tif".
	 * @param file File with map data.
	 * @throws IOException if the file could not be read.
	 * @throws ParseException if the file doesn't match the ascii grid file specification.
	 */
	public void load(File file) throws IOException, ParseException {
		// The check ignores case, so ".TIF" also goes to the TIFF loader. Every other name is
		// parsed as grid ASCII.
		if (file.getName().toLowerCase().endsWith(".tif"))
			loadTiff(file);
		else
			loadAscii(file);
	}
	
	/**
	 * Set the grid values from a grid-ascii file.
	 * @param file File with map data.
	 * @throws IOException if the file could not be read.
	 * @throws ParseException if the file doesn't match the ascii grid file specification.
	 */
	public void loadAscii(File file) throws IOException, ParseException {

		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
		String line = reader.readLine().trim();
		// try space first (default separator)
		String separator = " ";
		// try tab
		if (line.indexOf(separator)<0) separator="\t";
		
		StringTokenizer st = new StringTokenizer(line, separator);
		String token = st.nextToken().toLowerCase();
		int ncols = Integer.parseInt(st.nextToken());
		
		// 1st line: ncols
		boolean center = true;
		if (!token.equals("ncols")) throw new ParseException("Illegal GridAscii file format", 1);
		
		// 2nd line: nrows
		st = new StringTokenizer(reader.readLine(), separator);
		token = st.nextToken().toLowerCase();
		int nrows = Integer.parseInt(st.nextToken());
		if (!token.equals("nrows")) throw new ParseException("Illegal GridAscii file format", 2);
		
		// 3rd line: xllcorner
		st = new StringTokenizer(reader.readLine(), separator);
		token = st.nextToken().toLowerCase();
		double xllcorner = Double.parseDouble(st.nextToken());
		if (token.equals("xllcorner")) {
			center=false;
		} else if (!token.equals("xllcenter")) {
			throw new ParseException("Illegal GridAscii file format", 3);
		}
		//4th line: yllcorner
		st = new StringTokenizer(reader.readLine(), separator);
		token = st.nextToken().toLowerCase();
		double yllcorner = Double.parseDouble(st.nextToken());
		// The y origin must be the same kind as the x origin. For example, xllcorner paired with
		// yllcenter is rejected, as is any other keyword.
		if (token.equals("yllcorner") && center || (token.equals("yllcenter") && !center)
				|| !token.equals("yllcorner") && !token.equals("yllcenter")) {
			throw new ParseException("Illegal GridAscii file format", 3);
		}
		//5th line: cellsize
		st = new StringTokenizer(reader.readLine(), separator);
		token = st.nextToken().toLowerCase();
		double cellsize = Double.parseDouble(st.nextToken());
		
		if (!token.equals("cellsize")) {
			throw new ParseException("Illegal GridAscii file format", 2);
		}

		// 6th (optional) line: nodata_value val
		String valStr = reader.readLine();
		st = new StringTokenizer(valStr, separator);
		token = st.nextToken().toLowerCase();
		boolean nodataSet = false;
		String nodataValue = "-9999"; // default
		// The nodata line is optional. If this line holds something else, valStr keeps it and it
		// is parsed below as the first data line.
		if (token.toLowerCase().equals("nodata_value")) {
			nodataValue =st.nextToken();
			nodataSet = true;
			// Parsed only to fail early with NumberFormatException if the nodata token is not
			// numeric.
			Double.parseDouble(nodataValue);
		}

		// convert corner coordinates to cell centre coordinates
		if (!center) {
			// The geometry always holds cell centres. Example: xllcorner 1000 with cellsize 10
			// becomes 1005.
			xllcorner+=cellsize/2d;
			yllcorner+=cellsize/2d;
		}

		geometry = new GridGeometry(ncols, nrows, new Coordinates2D(xllcorner, yllcorner), cellsize);
		initialise(geometry);	

		// Reads the next line only when the current one was the nodata header; otherwise that line
		// already holds data.
		if (nodataSet) valStr = reader.readLine();

		int i = 0;
		min = getNaN();
		max = getNaN();      
		// Tokens fill cells in reading order regardless of line breaks. Only the count matters,
		// and surplus tokens reach setValue with an index past the grid.
		while (valStr != null) {                    
			st = new StringTokenizer(valStr, separator);
			while (st.hasMoreTokens()) { 
				// set undefined at nodata
				setValue(i, st.nextToken(), nodataValue);
				i++;
			}
			valStr = reader.readLine();
		}
		setFile(file);
		} finally {
			reader.close();
		}
	}		
	
		
	
	
	/**
	 * Replaces the all those cells equaling source with the designated target value. Useful for land cover remaps.
	 * @param source old value
	 * @param target new value
	 */
	public void replace(double source, double target) {
		for(int i =0; i<getLength(); i++) {
			if (getValue(i)==source)
				setValue(i, target);
		}
		// Needed because setValue can only widen min and max. Replacing the current extreme would
		// otherwise leave a stale bound.
		this.doStatistics();     
	}

	
	/**
	 * Set source file.
	 * This does not actually relate the DataGrid with the file as such, but is meant for reference purposes/documentation only.
	 * @param file
	 */
	public void setFile(File file) {
		this.file = file;
	}
	
	/**
	 * Provide a String id for this DataGrid.
	 * It can be used for grouping some DataGrids in a Hashtable applying the id as a key.
	 * 
	 * @param id
	 * @return this DataGrid
	 */
	public AbstractDataGrid setId(String id) {
		this.id = id;	
		return this;
	}
	
	
	/**
	 * Set grid cell value for coordinates x and y.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param value dat value
	 */
	public void setValue(double x, double y, double value) {
		setValue(geometry.getIndex(x, y), value);
	}
	
	/**
	 * Set the grid cell value at index i.
	 * @param i cell index
	 * @param value data value
	 */
	public abstract void setValue(int i, double value);
	
	/**
	 * Set grid cell value for integer coordinates x, y.
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param value dat value
	 */
	public void setValue(int x, int y, double value) {
		setValue(geometry.getIndex(x, y), value);
	}	
	
	/**
	 * Set the value of the grid cell that corresponds to the Double value
	 * of String s. If s represents the noData value then
	 * that grid cell gets the NaN value.
	 * @param ix index of the grid cell
	 * @param s value as a string
	 * @param noData if the s equals noData, or Double.parseDouble(s) equals Double.parseDouble(noData) a double value that represents NaN is set
	 */
	public void setValue(int ix, String s, String noData) {      
		double val;   
		double noDataValDouble = Double.parseDouble(noData);
		// String equality catches an exact nodata token without parsing it. The numeric comparison
		// also catches forms such as "-9999.0".
		if ((s.equals(noData))||((val=Double.parseDouble(s))==noDataValDouble)) {
			val=getNaN();
		}
		setValue(ix, val);
	}
	
	/**
	 * Set all grid cells that correspond to index values i to the specified value.
	 * @param indexes
	 * @param value
	 */
	public void setValue(int[] indexes, double value) {
		for (int i=0; i<indexes.length;i++) {
			setValue(indexes[i], value);
		} 
	}	
	
	/**
	 * Set the cells identified by values (indexes) with values specified by double array vals
	 * @param indexes
	 * @param values
	 */
	public void setValue(int[] indexes, double[] values) {
		// Each index is paired with the value at the same position, so the arrays must be of equal
		// length.
		if (indexes.length!=values.length)
			throw new IllegalArgumentException("Index sample array and value array do not match");
		for (int i=0; i<indexes.length;i++) {
			setValue(indexes[i], values[i]);
		}   
	}	
	
	/**
	 * Writes the grid to an ascii file. Standard output format %.0f - Files are
	 * uncompressed.
	 * @param file File for map data.
	 * @throws IOException if the file could not be written.
	 */
	public void writeGridAscii(File file) throws IOException {
		writeGridAscii(file,  "0");
	}

	/**
	 * Writes the grid to an ascii file. Files are uncompressed.
	 * @param file The file to write the datagrid to. 
	 * @throws IOException If the file could not be written.
	 * @param pattern
	 * A number pattern, in accordance with java decimal
	 * formatting. "0"=%.0f, "0.00"=%.2f, "0.00E0" prints exponential
	 * coding with two digits precision. The format is decoded with: @see
	 * java.text.DecimalFormat and @see java.text.DecimalFormatSymbols
	 */
	public void writeGridAscii(File file, String pattern) throws IOException {

		int ncols = geometry.getWidth();
		int nrows = geometry.getHeight();

		// loadAscii hands cell-centre coordinates to the geometry, hence the CENTER keywords
		// below.
		double xllcorner = geometry.getCorner().x;
		double yllcorner = geometry.getCorner().y;

		// using . as decimal separator
		DecimalFormatSymbols sym = new DecimalFormatSymbols();
		sym.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat(pattern, sym);

		FileWriter writer = new FileWriter(file);
		try {
		writer.write("NCOLS         " + ncols + "\n");
		writer.write("NROWS         " + nrows + "\n");
		writer.write("XLLCENTER     " + xllcorner + "\n");
		writer.write("YLLCENTER     " + yllcorner + "\n");
		// Only the x cell size is written, since the format has a single CELLSIZE.
		writer.write("CELLSIZE      " + geometry.getCellSizeX() + "\n");
		
		
		// NaN cells are written as -9999 to match this header, so a reload maps them back to NaN.
		writer.write("NODATA_VALUE  -9999" + "\n");
		String str1;
		for (int i = 0; i < getLength(); ) {
			if (isNaN(i))
				str1 = "-9999 ";
			else
				str1 = df.format(getValue(i)) + " ";
			writer.write(str1);

			// The index is incremented before the test, so the line break follows the last cell of
			// each row.
			i++;
			if (i % geometry.getWidth() == 0) {
				writer.write("\n");
			}
		}

		} finally {
			writer.close();
		}
	}
}
