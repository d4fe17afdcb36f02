/*
 * Command-line generator that turns a semicolon-separated table, plus header and footer files,
 * into a series of numbered map configuration files. The first eight rows give, for each layer
 * column, its name, group, connection type, processing, data, filter, layer type and label item;
 * the first two cells of those rows are not used. Each later row is one scale range: its first two
 * cells hold the minimum and maximum scale, and each further cell holds a layer body. Each such
 * row becomes one output file containing the header, one LAYER block per non-empty cell, and the
 * footer. All input and output files live in the directory given at construction.
 */
package at.grid.gridmap.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Mapfile {
	
	public static String version = "1.0, 19.10.2007";
	
	// -------------------------------------------------------------------------
	// local variables
	private File fCSV;
	private HashMap<String, Vector<String>> mapOut;
	/**
	 * Lines of the file being built for the current data row. readCSVfile replaces it for each
	 * row, then passes it to readExternalFile and save.
	 */
	private Vector<String> out;
	private File dir;
	private String dbName;
	private String dbHost;
	
	// -------------------------------------------------------------------------
	// constructors
	public Mapfile() {
		// Uses the current directory and a database on the local host.
		this(new File("."), "teleatlas", "localhost");
	}
	
	public Mapfile(File dir, String dbName, String dbHost) {
		this.dir = dir;
		this.dbName = dbName;
		this.dbHost = dbHost;
	}

	// -------------------------------------------------------------------------
	// main method
	public static void main(String[] args) throws IOException {
		String dbName = "teleatlas";
		String dbHost = "localhost";
		String filePrefix = "";
		boolean showUsage = false;
		// Each argument is split on '=' and its key matched exactly against db, host and prefix.
		// An argument without '=', or with any other key, only sets showUsage, so all arguments
		// are still checked before usage is printed.
		for (String s : args) {
			String[] flags = s.split("=");
			if (flags.length != 1) { 
				if ("db".equals(flags[0])) dbName = flags[1];
				else if ("host".equals(flags[0])) dbHost = flags[1];
				else if ("prefix".equals(flags[0])) filePrefix = flags[1];			
				else {
					System.out.println("Unknown flag '" + flags[0] + "'");
					showUsage = true;
				}
			} else {
				showUsage = true;
			}
		}
		// Prints usage and exits with status 0 without reading any file.
		if (showUsage) {
			System.out.println("Mapfile DB=database_name [PREFIX=fileprefix]" + version); 
			System.exit(0);
		}
		Mapfile mf = new Mapfile(new File("."), dbName, dbHost);
		// A non-empty prefix gets an underscore, e.g. prefix=city produces city_01.map,
		// city_02.map and so on.
		if (!"".equals(filePrefix)) filePrefix += "_";
		mf.readCSVfile("header.map", "footer.map", "data.csv", filePrefix);
	}

	// -------------------------------------------------------------------------
	// methods
	
	private void readCSVfile(String fileHeader, String fileFooter, 
			String name, String filePrefix) throws IOException {
		new Vector<String>();
		File fCSV = new File(this.dir, name);
		if (fCSV.exists() && fCSV.isFile()) {
			// read data
			BufferedReader r = new BufferedReader(new FileReader(fCSV));
			try {
			// 1st row
			String s = r.readLine();
			// String.split never returns null, so this check only catches a missing line at end of
			// file.
			String[] names = (s == null) ? null : s.split(";");
			if (names == null) throw new IOException("'" + name + "' is empty");
			// The first row fixes the layer count for all later rows, e.g. a first row
			// "a;b;roads;rivers" gives two layers. A first row with fewer than two cells gives a
			// negative count, and the array allocation throws NegativeArraySizeException.
			int numberOfLayers = names.length - 2;
			String[] layerName = new String[numberOfLayers]; 
			for (int i = 0; i < numberOfLayers; i++) {
				layerName[i] = new String(names[i+2]);
			}
			names = null;
			// 2nd row
			s = r.readLine();
			names = (s == null) ? null : s.split(";");
			if (names == null) throw new IOException("'" + name + "' has insufficient length");
			// Every row must split into exactly as many cells as the first row. split drops
			// trailing empty strings, so a row ending in empty cells counts as shorter and is
			// rejected here.
			if (names.length != numberOfLayers + 2) throw new IOException("'" + name + "' has irregular line lengths");
			String[] layerGroup = new String[numberOfLayers]; 
			for (int i = 0; i < numberOfLayers; i++) {
				layerGroup[i] = new String(names[i+2]);
			}
			names = null;
			// 3rd row
			s = r.readLine();
			names = (s == null) ? null : s.split(";");
			if (names == null) throw new IOException("'" + name + "' has insufficient length");
			if (names.length != numberOfLayers + 2) throw new IOException("'" + name + "' has irregular line lengths");
			String[] connType = new String[numberOfLayers]; 
			for (int i = 0; i < numberOfLayers; i++) {
				connType[i] = new String(names[i+2]);
			}
			names = null;
			// 4th row
			s = r.readLine();
			names = (s == null) ? null : s.split(";");
			if (names == null) throw new IOException("'" + name + "' has insufficient length");
			if (names.length != numberOfLayers + 2) throw new IOException("'" + name + "' has irregular line lengths");
			String[] processing = new String[numberOfLayers]; 
			for (int i = 0; i < numberOfLayers; i++) {
				processing[i] = new String(names[i+2]);
			}
			names = null;
			// 5th row
			s = r.readLine();
			names = (s == null) ? null : s.split(";");
			if (names == null) throw new IOException("'" + name + "' has insufficient length");
			if (names.length != numberOfLayers + 2) throw new IOException("'" + name + "' has irregular line lengths");
			String[] data = new String[numberOfLayers]; 
			for (int i = 0; i < numberOfLayers; i++) {
				data[i] = new String(names[i+2]);
			}
			names = null;
			// 6th row
			s = r.readLine();
			names = (s == null) ? null : s.split(";");
			if (names == null) throw new IOException("'" + name + "' has insufficient length");
			if (names.length != numberOfLayers + 2) throw new IOException("'" + name + "' has irregular line lengths");
			String[] filter = new String[numberOfLayers]; 
			for (int i = 0; i < numberOfLayers; i++) {
				filter[i] = new String(names[i+2]);
			}
			names = null;
			// 7th row
			s = r.readLine();
			names = (s == null) ? null : s.split(";");
			if (names == null) throw new IOException("'" + name + "' has insufficient length");
			if (names.length != numberOfLayers + 2) throw new IOException("'" + name + "' has irregular line lengths");
			String[] layerType = new String[numberOfLayers]; 
			for (int i = 0; i < numberOfLayers; i++) {
				layerType[i] = new String(names[i+2]);
			}
			names = null;
			// 8th row
			s = r.readLine();
			names = (s == null) ? null : s.split(";");
			if (names == null) throw new IOException("'" + name + "' has insufficient length");
			if (names.length != numberOfLayers + 2) throw new IOException("'" + name + "' has irregular line lengths");
			String[] labelItem = new String[numberOfLayers]; 
			for (int i = 0; i < numberOfLayers; i++) {
				labelItem[i] = new String(names[i+2]);
			}
			names = null;		
			// data rows
			int mapFile = 1;
			// Each remaining line produces one output file, numbered from 1.
			while ((s = r.readLine()) != null) {
				names = s.split(";");
				// The same trailing-empty rule applies here: a row whose last layer cells are
				// empty is rejected as irregular, and files saved for earlier rows stay on disk.
				if ((names == null) || (names.length != numberOfLayers + 2)) 
					throw new IOException("'" + name + "' has irregular line lengths");
				String result = "";
				this.out = new Vector<String>();
				
				// SCALE RANGE
				String minScale = names[0].replace("'", "");
				// Single quotes are stripped from both scale cells, which then appear in the
				// comment line at the top of the file.
				String maxScale = names[1].replace("'", "");
				result = "";
				if (minScale.length() > 0) result += "" + minScale;
				result += "-";
				if (maxScale.length() > 0) result += maxScale;				
				this.out.add("# SCALE RANGE " + minScale + " - " + maxScale);
				// HEADER
				this.readExternalFile(fileHeader, this.out); 
				
				// run through
				int nr = 0;
				for (int i = 0; i < numberOfLayers; i++) {
					result = names[i+2];
					// layers without a definition for this scale range are skipped
					if (result.length() > 0) {
						this.out.add("");
						this.out.add("# -------------");
						this.out.add("");
						this.out.add("# Nr. " + nr);	
						nr++;
						// layer					
						this.out.add("LAYER");
						this.out.add("GROUP " + layerGroup[i]);
						this.out.add("NAME " + layerName[i]);
						// Connection lines are added only when the connection type is postgis,
						// compared case-insensitively. Other types get no CONNECTION line, and
						// their processing cell is not used.
						if ("postgis".equalsIgnoreCase(connType[i])) {
							this.out.add("CONNECTION 'user=mapuser host=" + this.dbHost 
									+ " dbname=" + this.dbName + "'");
							this.out.add("CONNECTIONTYPE postgis");
							this.out.add("PROCESSING '" + processing[i] + "'");
						}
						// Raster layers emit the cell text as-is after TYPE RASTER, and leave out
						// the data, filter, type and label item lines.
						if ("raster".equalsIgnoreCase(layerType[i])) {
							this.out.add("TYPE RASTER");
							this.out.add(result);
						} else {
							this.out.add("DATA '" + data[i] + "'");
							
							if (filter[i].length() > 0) this.out.add("FILTER \"" + filter[i] + "\"");
							this.out.add("    TYPE " + layerType[i]);
							if (labelItem[i].length() > 0) this.out.add("LABELITEM '" + labelItem[i] + "'");
							
							// The cell text is wrapped in CLASS ... END unless it contains the
							// word CLASS anywhere, e.g. a cell with only a STYLE block becomes
							// CLASS, that block, END.
							if (result.indexOf("CLASS") < 0) this.out.add("CLASS");
							this.out.add(result);
							if (result.indexOf("CLASS") < 0) this.out.add("END");
						}
						// Closes the LAYER block.
						this.out.add("END");
					}
				}			
				// FOOTER
				readExternalFile(fileFooter, this.out); 
				// save
				
				String no = filePrefix + ((mapFile < 10) ? "0" : "") + mapFile; 
				save(no + ".map", this.out);
				mapFile++;
			}
			} finally {
				r.close();
			}
		} else {
			// A missing table fails here, before any output file is written.
			throw new IllegalArgumentException("'" + name + "' does not exist or is not a file");
		}
	}	
	
	/**
	 * Appends each line of the named file in dir to out, without line endings. A missing file
	 * raises IllegalArgumentException, not IOException.
	 */
	public void readExternalFile(String name, Vector<String> out) throws IOException {
		File f = new File(this.dir, name);
		if (f.exists() && f.isFile()) {
			// read data
			BufferedReader r = new BufferedReader(new FileReader(f));
			try {
				String s;
				while ((s = r.readLine()) != null) {
					out.add(s);
				}
			} finally {
				r.close();
			}
		} else {
			throw new IllegalArgumentException("'" + name + "' does not exist or is not a file");
		}				
	}
	
	/**
	 * Writes each entry followed by "\n", replacing any existing file, using the platform default
	 * character encoding.
	 */
	public void save(String name, Vector<String> out) throws IOException {
		File f = new File(this.dir, name);
		FileWriter w = new FileWriter(f);
		Iterator i = out.iterator();
		while (i.hasNext()) {
			w.write(i.next() + "\n");
		}
		w.close();
		System.out.println("saved '" + name + "'");
	}	
}
