/*
 * Imports the rows of a delimited text file into the project. readCsvFile parses the whole file
 * and keeps the first record as column titles. setColumnMapping then binds titles to attribute
 * references, and importData turns each later row into a location with an optional observation and
 * upload. The mappings, the coordinate columns and the standard observation are instance state set
 * between reading and importing. A row that fails is recorded in the error list and does not stop
 * the import.
 */
package at.grid.themis.ontology.importer;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.gui.BasicGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class ThemisCsvImporter {
	/**
	 * Fetched once when the importer is constructed, so an import uses the project that was
	 * current at that time.
	 */
	ThemisApplication application = ThemisApplication.getInstance();
	ThemisSettings settings = application.getSettings();
	ThemisProject project = application.getProject();
	
	ArrayList<String> columnTitles = new ArrayList<String>();
	List<CSVRecord> csvRecords = null;
	/**
	 * Column indexes of the coordinates, -1 while unmapped.
	 */
	int xColumn=-1, yColumn=-1;
	ArrayList<String> errorlist = new ArrayList<String>();
	
	/**
	 * Column index to the attribute it fills; the coordinate columns are kept apart in xColumn and
	 * yColumn.
	 */
	HashMap<Integer,AttributeReference> columnMappings = new HashMap<Integer,AttributeReference>();
	
	/**
	 * When set, rows without observation cells still get an observation titled with this record's
	 * term.
	 */
	KeytableRecord standardObservation = null;
	/**
	 * Upload file names in the rows are resolved against this folder.
	 */
	File sourceFolder = null;

	public ArrayList<String> getColumnTitles() {
		return columnTitles;
	}
	public ArrayList<String> getErrorList() {
		return errorlist;
	}
	/**
	 * Counts the header record too, and needs readCsvFile to have run first.
	 */
	public int getSize() {
		return csvRecords.size();
	}
	public boolean hasCoordinates() {
		// Both indexes must be above zero, so a coordinate in the first column (index 0) is
		// treated as unmapped.
		return xColumn > 0 && yColumn > 0;
	}

	public void readCsvFile(File file) {
		try {
			sourceFolder = file.getParentFile();
			char delimeter = getCsvDelimeter(file);
			CSVFormat rfc4180;
			// Excel-style quoting with the detected delimiter.
			rfc4180 = CSVFormat.EXCEL.withDelimiter(delimeter);
			try (FileReader fileReader = new FileReader(file);
					CSVParser parser = new CSVParser(fileReader,rfc4180)) {
				// The whole file is held in memory; try-with-resources closes the reader and
				// parser.
				csvRecords = parser.getRecords();
			}
			
			// For an empty file, get(0) throws, and the catch below passes the exception on
			// unchanged.
			CSVRecord row = csvRecords.get(0);
			columnTitles.clear();
			for (String column : row) {
				columnTitles.add(column);
			}
		} catch (Throwable e) {
			// Checked exceptions such as IOException reach the caller without being declared.
			throw sneakyThrow(e);
		}

	}


    private char getCsvDelimeter(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        //read first line
        String line = reader.readLine();
        reader.close();

        // For example "a;b;c" gives tab 1, semicolon 3 and comma 1, so ';' is chosen. For an empty
        // file readLine returns null and split throws NullPointerException.
        int tabCount = line.split("\t").length;
        int semicolonCount = line.split(";").length;
        int commaCount = line.split(",").length;

        // the separator that splits the first line into the most fields wins; on a tie the later candidate wins
        if (tabCount > Math.max(semicolonCount, commaCount)) {
            return '\t';
        }
        if (semicolonCount > commaCount) {
            return ';';
        }
        return ',';
    }
	
	public void setColumnMapping(String column,AttributeReference attrib) {
		// An unknown title gives index -1, which is stored unchanged.
		int col = this.columnTitles.indexOf(column);
		// The position codes, compared without case, go to the coordinate indexes instead of the
		// general mapping.
		if (attrib.getCode().equalsIgnoreCase("location.position-x")) {
			setColumnMappingX(col);
		} else if (attrib.getCode().equalsIgnoreCase("location.position-y")) {
			setColumnMappingY(col);
			
		} else {
			this.columnMappings.put(col,attrib);
		}
	}
	public void setColumnMapping(HashMap<String,AttributeReference> map) {
		// Only the general mapping is cleared; xColumn and yColumn keep earlier values unless the
		// new map sets them.
		this.columnMappings.clear();
		Iterator<String> columntitles = map.keySet().iterator();
		while (columntitles.hasNext()) {
			String column = columntitles.next();
			setColumnMapping(column,map.get(column));
		}
	}
	public void setColumnMappingX(int column) {
		xColumn=column;
	}
	public void setColumnMappingY(int column) {
		yColumn=column;
	}
	public void setCreateStandardObservation(KeytableRecord record) {
		standardObservation = record;
	}

	public void importData(ProgressHandler progress) {
		// Nothing is imported before readCsvFile or when the file holds only the header.
		if (csvRecords == null) {
			return;
		}
		if (csvRecords.size() < 2) {
			return;
		}
		// A new list replaces the one an earlier getErrorList call returned, so callers must fetch
		// it after the import.
		errorlist = new ArrayList<String>();
		ArrayList<CmsElementSummary> plans = project.getPlans();
		// Plan title to id; if two plans share a title, the later one's id is kept.
		HashMap planSet = new HashMap();
		
		for (CmsElementSummary plan : plans) {
			planSet.put(plan.getTitle(),plan.getId());
		}
		// The header is excluded, so progress runs from 1 to number.
		int number = csvRecords.size()-1;
		for (int i=1;i < csvRecords.size();i++) {
			try {
				progress.progress("Import "+i+" von "+number, i);
				String uploadfile = null;
				String comment = null;
				long planId = -1;
				
				CSVRecord entry = csvRecords.get(i);
				
				// A location is created for every row, even one with no mapped values.
				CmsLocation location = (CmsLocation) project.createElement("location");
				Properties locationProperties = new Properties();
				Properties observationProperties = new Properties();
				
				
				for (Integer col : columnMappings.keySet()) {
					// Short rows and empty cells are passed over, so they neither set values nor
					// cause errors.
					if (col >= entry.size() || entry.get(col).isEmpty()) {
						continue;
					}
					AttributeReference mapping = columnMappings.get(col);
					// Upload and plan codes are handled whatever the element type; all other codes
					// become properties.
					switch(mapping.attributecode) {
					case "upload-file":
						uploadfile = entry.get(col);
						break;
					case "upload-comment" :
						comment = entry.get(col);
						break;
					case "plan" :
						Object tempplan = planSet.get(entry.get(col));
						planId = -1;
						if (tempplan != null) {
							// An unknown plan title leaves planId at -1, so no plan relation is
							// added.
							planId = (Long) planSet.get(entry.get(col));
						}
						break;
					default:
						CmsElement element = project.getDefaultElement(mapping.elementtype);
						if (element.hasAttribute(mapping.attributecode)) {
							CmsAttribute attribute = element.getAttribute(mapping.attributecode);
							// FLOAT attributes need a double and other numeric ones a
							// Util.isNumber match. On failure the row number is recorded, 1-based
							// and counting the header (the third record is [3]), and the break
							// skips only this cell.
							if (attribute.isNumber() && !(attribute.isOfType(CmsAttribute.FLOAT) ? Util.isDouble(entry.get(col)) : Util.isNumber(entry.get(col)))) {
								errorlist.add(project.getResourceText("error.csv-import.numberformatexception")+" ["+(i+1)+"]");
								break;
							}
							
						}
						// Mappings for any other element type are dropped.
						if (mapping.elementtype.equals("location")) {
							locationProperties.put(mapping.attributecode, entry.get(col));
						} else if (mapping.elementtype.equals("observation")) {
							observationProperties.put(mapping.attributecode, entry.get(col));
						}
						break;
						
					}
				}
				location.setAttributes(locationProperties);
				// The coordinate columns give the position, e.g. 250 and 150.5 give
				// "POINT(250.0 150.5)". A row with an empty or missing coordinate keeps none, and one
				// that is not a number fails the row, which then goes to the error list.
				if (hasCoordinates() && Math.max(xColumn, yColumn) < entry.size()
						&& !entry.get(xColumn).isEmpty() && !entry.get(yColumn).isEmpty()) {
					location.setAttributeValue("position", new BasicGeometry(BasicGeometry.POINT)
							.add(Double.parseDouble(entry.get(xColumn)), Double.parseDouble(entry.get(yColumn))).toWKT());
				}
				// Plan ids that are not positive are ignored.
				if (planId > 0) {
					location.getRelationAttribute("plan").add(planId);
				}
				CmsObservation obs = null;
				// Observation cells take precedence over the standard observation. Either way the
				// observation is linked to the location and numbered before its values are set.
				if (!observationProperties.isEmpty()) {
					obs = (CmsObservation) project.createElement("observation");
					obs.setLocation(location);
					obs.setNumber(location.getNextObservationNumber());
					obs.setAttributes(observationProperties);
				} else if (standardObservation != null) {
					obs = (CmsObservation) project.createElement("observation");
					obs.setLocation(location);
					obs.setNumber(location.getNextObservationNumber());
					obs.setAttributeValue("title", standardObservation.term);
					obs.getKeyAttribute("type").setValue(standardObservation.id);
					
				}
				// The text "null" and names resolving outside the source folder are not attached.
				if (uploadfile != null && !"null".equals(uploadfile) && sourceFolder != null
						&& isInFolder(sourceFolder, uploadfile)) {
					UploadAttribute uploadattr;
					File file;
					UploadItem item;
					// If images belong to observations but the row has none, the file is not
					// attached at all; otherwise it goes to the location.
					if (settings.getImageForObservation() && obs != null) {
						uploadattr = obs.getUploadAttribute("files");
						file = new File(sourceFolder,uploadfile);
						item = uploadattr.addUpload(file);
					} else if (settings.getImageForObservation()) {
						item = null;
					} else {
						uploadattr = location.getUploadAttribute("files");
						file = new File(sourceFolder,uploadfile);
						item = uploadattr.addUpload(file);				
					}
					
					if (item != null && comment != null) {
						item.setFileComment(comment);
					}
				}
				
				location.save();
				if (obs != null) {
					obs.save();
				}
			} catch (Exception ex) {
				// rows that fail to import are skipped and listed in the error list
				errorlist.add(ex+" ["+(i+1)+"]");
			}
		}
	}

	// true if the named file lies within the given folder or one of its subfolders
	private static boolean isInFolder(File folder, String name) throws IOException {
		File base = folder.getCanonicalFile();
		// Path.startsWith compares whole name elements, so "../x.jpg" is rejected, and a sibling
		// folder "data2" does not match base "data".
		return new File(base, name).getCanonicalFile().toPath().startsWith(base.toPath());
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the original throwable is thrown as is; the RuntimeException
		// return type only lets callers write "throw".
		throw (T) thrown;
	}
}
