/*
 * Turns a template file into location groups, location templates, observation templates, measure
 * templates, companies and icons stored in the project. A .xls or .xlsx file is first rewritten
 * row by row from its first sheet into an XML string of version 3.0. Any other file, or a workbook
 * that cannot be opened, is parsed directly as XML. The XML is then walked in a fixed order:
 * groups, locations, observations nested in locations, root-level observations, then each
 * observation's measures, so relation targets already have ids when they are set. Existing
 * elements are found through lookup maps filled by searches beforehand, and one overwrite answer,
 * asked at most once per call, is reused for groups, locations, observations and measures, while
 * icons have their own question.
 */
package at.grid.themis.ontology.template;

import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsLocationgroup;
import at.grid.themis.ontology.element.CmsMeasureTemplate;
import at.grid.themis.ontology.element.CmsObservationTemplate;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class TemplateReaderOldVersions {

	/**
	 * Fetched once when the reader is constructed; its dialogs report every outcome of an import.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	/**
	 * The project is captured at construction, so every search, load and create in an import works
	 * on this project even if the application switches projects later.
	 */
	ThemisProject project = app.getProject(); 


	private Cell getCell(Sheet sheetForData, int row, int column){
        Cell cell = null;
        
        Row rowObj = sheetForData.getRow(row - 1);
        if (rowObj == null)	{
        	sheetForData.createRow(row - 1);
        	rowObj = sheetForData.getRow(row - 1);
        }
        cell = rowObj.getCell(column - 1);
        if (cell == null) cell = rowObj.createCell(column - 1);
        return cell;
	}

	/**
	 * Resolves iconFile against the template's directory and returns null when the canonical
	 * result lies outside it, for example "../other/x.png"; null makes the caller skip the icon
	 * entirely.
	 */
	private File getIconFile(File templateFile, String iconFile) throws IOException {
		File file = new File(templateFile.getParentFile(), iconFile);
		File base = templateFile.getAbsoluteFile().getParentFile();
		if (base == null) {
			return file;
		}
		// Canonical paths resolve ".." and links before comparing, and the trailing separator
		// keeps a sibling such as "/data/tpl2" from matching the prefix "/data/tpl".
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath) ? file : null;
	}

	/**
	 * Reads a cell with 1-based row and column, returning "" for a missing row or cell, and text
	 * ready to be placed inside XML attribute quotes or element content.
	 */
	private String getCellValue(Sheet sheetForData, int row, int column){	
        String result = "";
        
        Row rowObj = sheetForData.getRow(row - 1);
        if (rowObj == null)	{
        	return "";
        }
	    Cell cell = rowObj.getCell(column - 1);
	    if (cell == null) {
	    	result = "";
	    }
	    else {
			switch (cell.getCellType())
			{
				case Cell.CELL_TYPE_NUMERIC:
					// Whole numbers lose the fraction, so 3.0 gives "3" and 2.5 gives "2.5". The
					// long cast clamps values beyond the long range.
					if(cell.getNumericCellValue() == Math.floor(cell.getNumericCellValue()))
					result = Long.toString((long) cell.getNumericCellValue());
					else result = Double.toString(cell.getNumericCellValue());				
					break;
				case Cell.CELL_TYPE_BOOLEAN:
					if(cell.getBooleanCellValue() == true) result = "TRUE";
					else result = "FALSE";
					break;
				case Cell.CELL_TYPE_STRING:
					// The ampersand is replaced first; otherwise the "&lt;" produced for "<" would
					// be escaped again into "&amp;lt;". After parsing, the XML reader turns these
					// entities back into the original characters.
					String help = cell.getStringCellValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
					result = help;
					break;
	            default:
	            	String raw2;
	            	// For formula cells the cached result type decides the output, so a formula
	            	// giving 4.0 yields "4" just like a typed number; the formula itself is never
	            	// evaluated here.
	            	int kind = cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
	            	if (kind == Cell.CELL_TYPE_NUMERIC) {
	            		double d = cell.getNumericCellValue();
	            		raw2 = d == Math.floor(d) ? Long.toString((long) d) : Double.toString(d);
	            	} else if (kind == Cell.CELL_TYPE_BOOLEAN) {
	            		raw2 = cell.getBooleanCellValue() ? "TRUE" : "FALSE";
	            	} else if (kind == Cell.CELL_TYPE_ERROR) {
	            		raw2 = "";
	            	} else {
	            		// Blank cells and formulas with a text result both take this branch.
	            		raw2 = cell.getStringCellValue();
	            	}
	            	// Numeric and boolean results are escaped too, which leaves them unchanged
	            	// since they contain none of the five characters.
	            	String help2 = raw2.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
					result = help2;
					break;
			}
	    }
	    return result;
	}	
	
	/**
	 * Imports one template file; nothing is returned, and the result or any failure is shown in a
	 * dialog. A parse failure ends the call before anything is stored, while a failure during the
	 * import leaves the elements saved before it in place.
	 */
	public void loadTemplatesXlSv1(File templateFile){
		// Set once the user agrees to overwrite; from then on every existing group, location,
		// observation and measure with a matching key is loaded and rewritten instead of skipped.
		boolean ueberschreiben = false;
		// Ensures the overwrite question is asked at most once per call; after a "no", every later
		// match is silently skipped.
		boolean ueberschreibenAbgefragt = false;
		// Becomes true only when the user agrees to replace icon files, after which every existing
		// icon named in a later location receives the uploaded file.
		boolean dateienSchonGefragt = false;
		StringBuilder contentBuffer = null;
				
		// The extension test only decides whether a workbook read is tried; contentBuffer stays
		// null for other files, which selects the direct XML parse below.
		if (templateFile.getName().toLowerCase().endsWith(".xlsx") || templateFile.getName().toLowerCase().endsWith(".xls")) {
	        Workbook workbook1 = null;
	        try {
	        	// Opens read-only with no password.
	        	workbook1 = WorkbookFactory.create(templateFile, null, true);
	        	Sheet sheet1 = workbook1.getSheetAt(0);
	        	// getLastRowNum is 0-based while getCellValue takes 1-based rows, so adding one
	        	// makes the loop include the last row; rows 1 to 11 are never read.
	        	int maxrow1 = sheet1.getLastRowNum() + 1;
	        	
				contentBuffer = new StringBuilder();
				contentBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				contentBuffer.append("<templates version=\"3.0\">");
				String lastLocationGroup = "";
				boolean currentLocationOpen = false;
				boolean currentObservationOpen = false;

				for (int row = 12; row <= maxrow1; row++) {
					// Column 1 holds the row kind: g location, b observation, m measure, k
					// contact, grp location group, d document. Empty or unrecognised codes produce
					// nothing.
					String cv = getCellValue(sheet1, row, 1).toLowerCase();
					if ("".equals(cv)) {
						continue;
					}
					if ("g".equalsIgnoreCase(getCellValue(sheet1, row, 1).toLowerCase())) { // Location
						if (currentObservationOpen) {
							contentBuffer.append("</observation>");
							currentObservationOpen = false;
						}
						// The flag is left true here because the new location opened below takes
						// the old one's place.
						if (currentLocationOpen) {
							contentBuffer.append("</location>");
						}
						contentBuffer.append("<location title=\"");
						contentBuffer.append(getCellValue(sheet1, row, 2));
						contentBuffer.append("\" ");
						contentBuffer.append("group=\"");
						// This is the group of the latest grp row, empty before any grp row.
						contentBuffer.append(lastLocationGroup);
						contentBuffer.append("\" ");
						contentBuffer.append("code=\"");
						contentBuffer.append(getCellValue(sheet1, row, 4));
						contentBuffer.append("\" ");
						contentBuffer.append("code2=\"");
						contentBuffer.append(getCellValue(sheet1, row, 5));
						contentBuffer.append("\" ");
						contentBuffer.append("list1=\"");
						contentBuffer.append(getCellValue(sheet1, row, 6));
						contentBuffer.append("\" ");
						contentBuffer.append("list2=\"");
						contentBuffer.append(getCellValue(sheet1, row, 7));
						contentBuffer.append("\" ");
						contentBuffer.append("quantity=\"");
						contentBuffer.append(getCellValue(sheet1, row, 8));
						contentBuffer.append("\" ");
						contentBuffer.append("dimwidth=\"");
						contentBuffer.append(getCellValue(sheet1, row, 9));
						contentBuffer.append("\" ");
						contentBuffer.append("dimheight=\"");
						contentBuffer.append(getCellValue(sheet1, row, 10));
						contentBuffer.append("\" ");
						contentBuffer.append("dimdiameter=\"");
						contentBuffer.append(getCellValue(sheet1, row, 11));
						contentBuffer.append("\" ");
						contentBuffer.append("dimarea=\"");
						contentBuffer.append(getCellValue(sheet1, row, 12));
						contentBuffer.append("\" ");
						contentBuffer.append("infos=\"");
						contentBuffer.append(getCellValue(sheet1, row, 13));
						contentBuffer.append("\" ");
						contentBuffer.append("icon_file=\"");
						contentBuffer.append(getCellValue(sheet1, row, 14));
						contentBuffer.append("\" ");
						contentBuffer.append("icon_title=\"");
						contentBuffer.append(getCellValue(sheet1, row, 15));
						contentBuffer.append("\">");
						contentBuffer.append("<description>");
						contentBuffer.append(getCellValue(sheet1, row, 3));
						contentBuffer.append("</description>");
						currentLocationOpen = true;
					} else if ("b".equalsIgnoreCase(getCellValue(sheet1, row, 1).toLowerCase())) { // Observation
						if (currentObservationOpen) {
							contentBuffer.append("</observation>");
						}
						contentBuffer.append("<observation title=\"");
						contentBuffer.append(getCellValue(sheet1, row, 2));
						contentBuffer.append("\" ");
						contentBuffer.append("code=\"");
						contentBuffer.append(getCellValue(sheet1, row, 4));
						contentBuffer.append("\" ");
						contentBuffer.append("type=\"");
						contentBuffer.append(getCellValue(sheet1, row, 5));
						contentBuffer.append("\" ");
						contentBuffer.append("topic=\"");
						contentBuffer.append(getCellValue(sheet1, row, 6));
						contentBuffer.append("\" ");
						contentBuffer.append("priority=\"");
						contentBuffer.append(getCellValue(sheet1, row, 7));
						contentBuffer.append("\" ");
						contentBuffer.append("quantity=\"");
						contentBuffer.append(getCellValue(sheet1, row, 8));
						contentBuffer.append("\" ");
						contentBuffer.append("responsible=\"");
						contentBuffer.append(getCellValue(sheet1, row, 9));
						contentBuffer.append("\" ");
						contentBuffer.append("duedate=\"");
						contentBuffer.append(getCellValue(sheet1, row, 10));
						contentBuffer.append("\" ");
						contentBuffer.append("repeat=\"");
						contentBuffer.append(getCellValue(sheet1, row, 11));
						contentBuffer.append("\" ");
						contentBuffer.append("done=\"");
						contentBuffer.append(getCellValue(sheet1, row, 12));
						contentBuffer.append("\" ");
						contentBuffer.append("infos=\"");
						contentBuffer.append(getCellValue(sheet1, row, 13));
						contentBuffer.append("\" ");
						contentBuffer.append(">");
						contentBuffer.append("<info>");
						contentBuffer.append(getCellValue(sheet1, row, 3));
						contentBuffer.append("</info>");
						currentObservationOpen = true;
					} else if ("m".equalsIgnoreCase(getCellValue(sheet1, row, 1).toLowerCase())) { // Measurement
						// A measure goes into whatever element is open. Only measures inside an
						// observation are read by the import below, which takes their text.
						contentBuffer.append("<measure title=\"");
						contentBuffer.append(getCellValue(sheet1, row, 2));
						contentBuffer.append("\" ");
						contentBuffer.append(">");
						contentBuffer.append(getCellValue(sheet1, row, 3));
						contentBuffer.append("</measure>");
					} else if ("k".equalsIgnoreCase(getCellValue(sheet1, row, 1).toLowerCase())) { // Contact
						// Contact, group and document rows all close the open observation and
						// location first, so later observations are no longer nested under the
						// preceding location.
						if (currentObservationOpen) {
							contentBuffer.append("</observation>");
							currentObservationOpen = false;
						}
						if (currentLocationOpen) {
							contentBuffer.append("</location>");
							currentLocationOpen = false;
						}
						contentBuffer.append("<contact name=\"");
						contentBuffer.append(getCellValue(sheet1, row, 2));
						contentBuffer.append("\" ");
						contentBuffer.append("tel=\"");
						contentBuffer.append(getCellValue(sheet1, row, 3));
						contentBuffer.append("\" ");
						contentBuffer.append("email=\"");
						contentBuffer.append(getCellValue(sheet1, row, 4));
						contentBuffer.append("\" ");
						contentBuffer.append(">");
						contentBuffer.append("</contact>");
					} else if ("grp".equalsIgnoreCase(getCellValue(sheet1, row, 1).toLowerCase())) { // Location group
						if (currentObservationOpen) {
							contentBuffer.append("</observation>");
							currentObservationOpen = false;
						}
						if (currentLocationOpen) {
							contentBuffer.append("</location>");
							currentLocationOpen = false;
						}
						// Remembered so every following g row writes it into its group attribute,
						// until the next grp row replaces it.
						lastLocationGroup = getCellValue(sheet1, row, 2);
						contentBuffer.append("<locationgroup>");
						contentBuffer.append(lastLocationGroup);
						contentBuffer.append("</locationgroup>");
					}
					else if ("d".equalsIgnoreCase(getCellValue(sheet1, row, 1).toLowerCase())) { // document
						if (currentObservationOpen) {
							contentBuffer.append("</observation>");
							currentObservationOpen = false;
						}
						if (currentLocationOpen) {
							contentBuffer.append("</location>");
							currentLocationOpen = false;
						}
						contentBuffer.append("<info title=\"");
						contentBuffer.append(getCellValue(sheet1, row, 2));
						contentBuffer.append("\" ");
						contentBuffer.append("documenttype=\"");
						contentBuffer.append(getCellValue(sheet1, row, 4));
						contentBuffer.append("\" ");
						contentBuffer.append("date=\"");
						contentBuffer.append(getCellValue(sheet1, row, 5));
						contentBuffer.append("\" ");
						int i = 6;
						StringBuilder buff = new StringBuilder();
						// Collects file names from column 6 up to column 19, stopping at the first
						// empty cell; with "a.pdf" in 6, "b.pdf" in 7 and 8 empty, the result is
						// files="a.pdf,b.pdf".
						while (i < 20 && !(getCellValue(sheet1, row, i).isEmpty())){
							if(buff.length() > 0) buff.append(",");
							buff.append(getCellValue(sheet1, row, i));
							i++;
						}
						if(buff.length() > 0){
							contentBuffer.append(" files=\"");
							contentBuffer.append(buff);
							contentBuffer.append("\" ");
						}
						contentBuffer.append(">");
						contentBuffer.append(getCellValue(sheet1, row, 2));
						contentBuffer.append("</info>");
					}
				}
				// Closing here mirrors the close steps in the loop so the string is well-formed
				// when the sheet ends inside an observation or location.
				if (currentObservationOpen) {
					contentBuffer.append("</observation>");
				}
				if (currentLocationOpen) {
					contentBuffer.append("</location>");
				}
				contentBuffer.append("</templates>");
	        }
            catch(IOException | InvalidFormatException | EncryptedDocumentException e) {
            	// not readable as a workbook: the file is parsed as XML below
            }
            finally {
            	if (workbook1 != null) {
            		try {
            			workbook1.close();
            		} catch (IOException e) {
            			// nothing more can be done here
            		}
            	}
            }
		}
		
		SAXBuilder builder = new SAXBuilder();
		// external entities and DTDs are not loaded
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
		try {
			// Create the jdom document
			if (contentBuffer != null){
				doc = builder.build(new StringReader(contentBuffer.toString()));
			} else {
				doc = builder.build(templateFile);
			}
		} catch (JDOMException e) {
			// A parse or read error ends the call before any search runs or any element is stored.
			app.getDialog().showErrorDialog("Error while loading XML.", e);
			project.getLogger().log(Level.WARNING, "Error while parsing XML: " + e.getMessage());
			return;
		} catch (IOException e) {
			app.getDialog().showErrorDialog("Error while loading XML.", e);
			project.getLogger().log(Level.WARNING, "Error while reading file: " + e.getMessage());
			return;
		}
		
		// Load templates
		try {
			// Keys are "group:title" with the group trimmed, matching the key built for each
			// location below.
			Map<String, Long> textvorlagen = new HashMap<>();
			Map<String, Long> locationgroups = new HashMap<>();
			Map<String, Long> companies = new HashMap<>();
			Map<String, Long> icons = new HashMap<>();
			// Observationvorlagen brauchen für richtige Zuordnung Textvorlagen
			Map<String, Long> observations = new HashMap<>();
			Map<String, Long> companyMetas = new HashMap<>();
			// Keys are "observationId:title", matching the key built from a saved observation's id
			// in the measure loop.
			Map<String, Long> measures = new HashMap<>();
			List<Element> observationsWithBaseVorlage = new ArrayList<>();
			
			
			CmsSqlSearch queryAlleBasisVorlagen = new CmsSqlSearch(project, project.getAdminUser(), false);
		    queryAlleBasisVorlagen.setElementtypes("locationtemplate");
		    queryAlleBasisVorlagen.addSelectMeta();
		    queryAlleBasisVorlagen.addSelectAllAttributes("locationtemplate");
		    for(DataRecord record : queryAlleBasisVorlagen.search().getResult()) {
		    	textvorlagen.put(record.get("locationgroup").trim()+":"+record.get("title"), record.getLong("meta_id"));
		    }

			CmsSqlSearch queryLocationgroups = new CmsSqlSearch(project, project.getAdminUser(), false);
			queryLocationgroups.setElementtypes("locationgroup");
			queryLocationgroups.addSelectMeta();
			queryLocationgroups.addSelectAllAttributes("locationgroup");
		    for(DataRecord record : queryLocationgroups.search().getResult()) {
		    	locationgroups.put(record.get("title"), record.getLong("meta_id"));
		    }
		    
			CmsSqlSearch querycompanies = new CmsSqlSearch(project, project.getAdminUser(), false);
			querycompanies.setElementtypes("company");
			querycompanies.addSelectAllAttributes("company");
		    for(DataRecord record : querycompanies.search().getResult()) {
		    	companies.put(record.get("name"), record.getLong("meta_id"));
		    }

			CmsSqlSearch queryIcons = new CmsSqlSearch(project, project.getAdminUser(), false);
			queryIcons.setElementtypes("icon");
			queryIcons.addSelectMeta();
			queryIcons.addSelectAllAttributes("icon");
		    for(DataRecord record : queryIcons.search().getResult()) {
		    	icons.put(record.get("title"), record.getLong("meta_id"));
		    }

			CmsSqlSearch queryObservations = new CmsSqlSearch(project, project.getAdminUser(), false);
			queryObservations.setElementtypes("observationtemplate");
			queryObservations.addSelectMeta();
			queryObservations.addSelectAllAttributes("observationtemplate");
		    for(DataRecord record : queryObservations.search().getResult()) {
		    	// A missing location becomes -1 so root-level observations get keys such as
		    	// "-1:Crack" that cannot collide with a real location id.
		    	long locationId = record.isEmpty("idlocation") ? -1 : record.getLong("idlocation");
		    	observations.put(locationId + ":" + record.get("title"), Long.parseLong(record.get("meta_id")));
		    }

			CmsSqlSearch queryMeasures = new CmsSqlSearch(project, project.getAdminUser(), false);
			queryMeasures.setElementtypes("measuretemplate");
			queryMeasures.addSelectMeta();
			queryMeasures.addSelectAllAttributes("measuretemplate");
		    for(DataRecord record : queryMeasures.search().getResult()) {
		    	long observationID = record.isEmpty("idobservationtemplate") ? -1 : record.getLong("idobservationtemplate");
		    	measures.put(observationID + ":" + record.get("title"), Long.parseLong(record.get("meta_id")));
		    }
		    
			CmsSqlSearch queryCompanyMeta = new CmsSqlSearch(project, project.getAdminUser(), false);
			queryCompanyMeta.setElementtypes("company");
			queryCompanyMeta.addSelectMeta();
		    for(DataRecord record : queryCompanyMeta.search().getResult()) {			    	
		    	companyMetas.put(record.get("meta_title"), record.getLong("metad_id"));
		    }
		    // Files without a version attribute are treated as the older format, which reads
		    // descriptions and observation titles differently and skips groups, codes, lists and
		    // measures. Spreadsheet input always declares 3.0.
		    double version = 2.2f;
		    if (doc.getRootElement().getAttribute("version") != null) {
		    	version = doc.getRootElement().getAttribute("version").getFloatValue();
		    }
		    
		    if (version >= 3.0) {
		    	for (Element e : (List<Element>) doc.getRootElement().getChildren("locationgroup")) {
		    		String title = e.getText();
		    		// Only the first existing match triggers the question; its answer then governs
		    		// this and all later matches of every kind.
		    		if (locationgroups.containsKey(title) && !ueberschreiben && !ueberschreibenAbgefragt) {
		    			ueberschreibenAbgefragt = true;
		    			if (app.getDialog().showConfirmDialog("Sollen bestehende Textvorlagen \u00fcberschrieben werden?")) {
		    				ueberschreiben = true;
		    			}
		    		}
		    		// A group is written when it is new or overwriting was confirmed, and its id
		    		// is recorded so locations referring to it find it.
		    		if (ueberschreiben || !locationgroups.containsKey(title)) {
		    			CmsLocationgroup tvg = null;
		    			if (ueberschreiben && locationgroups.containsKey(title)) {
		    				tvg = (CmsLocationgroup) project.loadElement(locationgroups.get(title), project.getAdminUser());
		    			} else if (!locationgroups.containsKey(title)) {
		    				tvg = (CmsLocationgroup) project.createElement("locationgroup");
		    			} else {
		    				tvg = (CmsLocationgroup) project.loadElement(locationgroups.get(title), project.getAdminUser());
		    			}
		    			
		    			tvg.setAttributeValue("title", e.getText());
		    			tvg.save();
		    			locationgroups.put(title, tvg.getId());
		    		}
		    		
		    	}
		    }
		    
		    long idLocationTemplate = 0;
		    String attName = "";
		    Iterator<Element> it = doc.getRootElement().getChildren("location").iterator();
		    boolean iconOverride = dateienSchonGefragt;
			while (it.hasNext()) {
					Element st = it.next();
				// Builds the same "group:title" key as the search above; a location without a
				// group gives a key starting with ":".
				String title = st.getAttributeValue("group", "").trim() + ":" + st.getAttributeValue("title");
				if (textvorlagen.containsKey(title) && !ueberschreiben && !ueberschreibenAbgefragt) {
					ueberschreibenAbgefragt = true;
					if (app.getDialog().showConfirmDialog("Sollen bestehende Textvorlagen \u00fcberschrieben werden ('"+title+"')?")) {
	    				ueberschreiben = true;
	    			}
				}
				// When this is false the existing template is left untouched but its id is still
				// used for the nested observations below.
				if (ueberschreiben || !textvorlagen.containsKey(title)) {
					CmsLocationTemplate tv = null;
					if (ueberschreiben && textvorlagen.containsKey(title)) {
						tv = (CmsLocationTemplate) project.loadElement(textvorlagen.get(title), project.getAdminUser());
	    			} else if (!textvorlagen.containsKey(title)) {
	    				tv = (CmsLocationTemplate) project.createElement("locationtemplate");
	    			} else {
	    				tv = (CmsLocationTemplate) project.loadElement(textvorlagen.get(title), project.getAdminUser());
	    			}
					tv.setAttributeValue("title", st.getAttributeValue("title"));
					// The older format keeps the description as an attribute; version 3.0 keeps it
					// in a description child so it can hold longer text.
					if (version < 3.0) {
						tv.setAttributeValue("description", st.getAttributeValue("description"));
					} else {
						tv.setAttributeValue("description", st.getChildText("description"));
						tv.setAttributeValue("code", st.getAttributeValue("code"));
						tv.setAttributeValue("code2", st.getAttributeValue("code2"));
						tv.setAttributeValue("quantity", st.getAttributeValue("quantity"));
						tv.setAttributeValue("dimwidth", st.getAttributeValue("dimwidth"));
						tv.setAttributeValue("dimheight", st.getAttributeValue("dimheight"));
						tv.setAttributeValue("dimdiameter", st.getAttributeValue("dimdiameter"));
						tv.setAttributeValue("dimarea", st.getAttributeValue("dimarea"));
						
						// Each entry names the XML attribute, the element attribute and the
						// keytable, comma separated; for both lists all three names are the same.
						String[] listsToWrite = {"list1,list1,list1",
												 "list2,list2,list2"};
						for (String write : listsToWrite) {
							String[] attNames = write.split(",");
							String helper = st.getAttributeValue(attNames[0]);
							if (!"".equals(helper) && helper != null) {
								// The term text is stored as a keytable id. A negative id means
								// the term is unknown, so it is added under the next free id in
								// the current user's language and the keytable saved: an unknown
								// "Steel" might get id 7, and "7" is stored.
								long id = project.getKeytable(attNames[2]).getId(helper);
								if (id < 0) {
									id = project.getKeytable(attNames[2]).getNextId();
									project.getKeytable(attNames[2]).addTerm(id, project.getUser().getCurrentLanguage(), st.getAttributeValue(attNames[0]));
									project.getKeytable(attNames[2]).save();
								}
								tv.setAttributeValue(attNames[1], Long.toString(id));
							}
						} 
						
						String[] relationsToWrite = {"locationgroup,locationgroup"};
						for (String write : relationsToWrite) {
							String[] attNames = write.split(",");
							// Locationgroup
							String titleofgroup = st.getAttributeValue("group", "").trim();
							if (titleofgroup != null && !"".equals(titleofgroup)) {
								// Wenn schon eine Gruppe mit den gleichen Namen existiert, kommt eine Relation
								if (locationgroups.containsKey(titleofgroup)) {
									Long groupToSet = locationgroups.get(titleofgroup);
									tv.getRelationAttribute(attNames[1]).set(groupToSet);
								} else {
									// A group not yet known is created and added to the map, so
									// later locations with the same group reuse it instead of
									// creating another.
									CmsLocationgroup locationgroup = (CmsLocationgroup) project.createElement("locationgroup");
									locationgroup.setAttributeValue("title", titleofgroup);
									locationgroup.save();
									tv.getRelationAttribute(attNames[1]).set(locationgroup.getId());
									locationgroups.put(titleofgroup, locationgroup.getId());
								}
							}
						}
					}
					

					CmsIcon icon = null;
					String iconFile = st.getAttributeValue("icon_file");
					String iconTitle = st.getAttributeValue("icon_title");
					// iconUpload is null when the file would lie outside the template's directory,
					// which skips the icon and leaves the relation unset.
					File iconUpload = iconFile == null ? null : getIconFile(templateFile, iconFile);
					if (iconFile != null && iconTitle != null && !"".equals(iconFile) && !"".equals(iconTitle) && iconUpload != null){
						// Icon
						
						if (icons.containsKey(iconTitle)) {
							icon = (CmsIcon) project.loadElement(icons.get(iconTitle), project.getAdminUser());
							// Compares the requested file name with the stored upload name after
							// its first underscore; only a difference can trigger the replace
							// question.
							if (!iconFile.equals(icon.getUploadAttribute("file").getFirstUploadItem().getFilename().split("_",2)[1])) {
								// The question is asked at most once per call; iconOverride
								// records that it was asked, whatever the answer.
								if (!iconOverride) {
									iconOverride = true;
									if (app.getDialog().showConfirmDialog("F\u00fcr mindestens einen bestehenden Icon wurde in der Textvorlage eine neue Datei definiert.<br>Sollen aktuell verwendete Dateien ersetzt werden?", "Dateien ersetzen")) {
										dateienSchonGefragt = true;
									}
								}
							}
							// Once confirmed, the upload is added for every later existing icon,
							// also when the file name already matches.
							if (dateienSchonGefragt) {
								icon.getUploadAttribute("file").addUpload(iconUpload);
								icon.save();
							}
	    				} else {
	    					// A new icon always gets the upload, so its title and file come from
	    					// the template row.
	    					icon = (CmsIcon) project.createElement("icon");
	    					icon.setAttributeValue("title", iconTitle);
	    					icon.getUploadAttribute("file").addUpload(iconUpload);
	    					icon.save();
	    				}
					}
					if (icon != null) {
						tv.getRelationAttribute("icon").set(icon.getId());
					}
				
					tv.save();
					// Recording the saved id makes a later location with the same key in this file
					// count as existing.
					textvorlagen.put(title, tv.getId());
					idLocationTemplate = tv.getId();
					attName = "idlocation";
				} else {
					// Skipped locations still pass their existing id on, so their observations
					// relate to the right template.
					idLocationTemplate = textvorlagen.get(title);
					attName = "idlocation";
				}
				// The id is written onto the parsed element as idlocation, the attribute the
				// observation loop reads back to build its key and relation.
				for (Element e : (List<Element>) st.getChildren("observation")){
					e.setAttribute(attName, Long.toString(idLocationTemplate));
					observationsWithBaseVorlage.add(e);
				}
							
			}
			// observations with no location
			for (Element e : (List<Element>) doc.getRootElement().getChildren("observation")) {
				observationsWithBaseVorlage.add(e);
			}
					
			for (Element e : observationsWithBaseVorlage) {
					
				String title = null;
				// Older files keep the observation title as element text; version 3.0 keeps it in
				// the title attribute.
				if (version >= 3.0) {
					title = e.getAttributeValue("title");
				} else {
					title = e.getText();
				}
					
				Attribute loc = e.getAttribute("idlocation");
				long baseVorlageId = loc == null ? -1 : loc.getLongValue();
				
				// The key combines location id and title, so the same title under two locations
				// gives two separate templates, e.g. "42:Crack" and "57:Crack".
				if (observations.containsKey(baseVorlageId + ":" + title) && !ueberschreiben && !ueberschreibenAbgefragt) {
					ueberschreibenAbgefragt = true;
					if (app.getDialog().showConfirmDialog("Sollen bestehende Textvorlagen \u00fcberschrieben werden?")) {
						ueberschreiben = true;
					}
				}
				if (!observations.containsKey(baseVorlageId + ":" + title) || ueberschreiben) {	
					long id = -1;
					if (observations.containsKey(baseVorlageId + ":" + title)) {
						id = observations.get(baseVorlageId + ":" + title);
					}
					
					// A known key loads the stored template to overwrite it; otherwise a new one
					// is created.
					CmsObservationTemplate obs = id >= 0 ? (CmsObservationTemplate) project.loadElement(id, project.getAdminUser()) : (CmsObservationTemplate) project.createElement("observationtemplate");
					obs.setAttributeValue("description", e.getChildText("info"));
					
					// Each entry lists XML attribute, element attribute and keytable; "type" is
					// stored as observationtype, the other two keep their names. Unknown terms are
					// added as for the location lists.
					String[] listsToWrite = {"type,observationtype,observationtype",
											 "priority,priority,priority",
											 "topic,topic,topic"};
					for (String write : listsToWrite) {
						String[] attNames = write.split(",");
						String helper = e.getAttributeValue(attNames[0]);
						if (!"".equals(helper) && helper != null) {
							long idValue = project.getKeytable(attNames[2]).getId(helper);
							if (idValue < 0) {
								idValue = project.getKeytable(attNames[2]).getNextId();
								project.getKeytable(attNames[2]).addTerm(idValue, project.getUser().getCurrentLanguage(), e.getAttributeValue(attNames[0]));
								project.getKeytable(attNames[2]).save();
							}
							obs.setAttributeValue(attNames[1], Long.toString(idValue));						
						}
					}
					
					// Company
					// Wenn schon eine Company mit den gleichen Namen existiert, kommt eine Relation
					String company = e.getAttributeValue("responsible");
					if (company != null && !"".equals(company)) {
						long CompanyToRelate;
						// Companies are matched by name; a new one is created with that name and
						// recorded so later observations naming it reuse the same company.
						if (companies.containsKey(company)) {
							CompanyToRelate = companies.get(company);
						} else {
							CmsCompany CompanyO = (CmsCompany) project.createElement("company");
							CompanyO.setAttributeValue("name", company);
							CompanyO.save();
							CompanyToRelate = CompanyO.getId();
							companies.put(CompanyO.getTitle(), CompanyToRelate);
						}
						// add rather than set appends the company to the relation instead of
						// replacing what it holds.
						obs.getRelationAttribute("responsible").add(CompanyToRelate);
					}

					obs.setAttributeValue("title", title);
					obs.setAttributeValue("done", e.getAttributeValue("done"));
					obs.setAttributeValue("duedate", e.getAttributeValue("duedate"));
					// repeat is passed as raw text to the key attribute, unlike the lists above,
					// which are converted to keytable ids first.
					obs.getKeyAttribute("repeat").setValue(e.getAttributeValue("repeat"));

					// Root-level observations have -1 and get no location relation.
					if (baseVorlageId >= 0) {
						obs.getRelationAttribute("location").set(baseVorlageId);
					}
						
					if (version >= 3.0) {
						obs.setAttributeValue("code", e.getAttributeValue("code"));
						
						obs.setAttributeValue("quantity", e.getAttributeValue("quantity"));
					}
					// Saved before the measures so its id exists for their keys and their
					// relation.
					obs.save();
					if (version >= 3.0) {
						for (Element m : (List<Element>) e.getChildren("measure")) {
							long idMeasure = -1;
							
						    String titleOfMeasure = m.getAttributeValue("title");
						 
						    // Uses the id of the observation just saved, so measures of a newly
						    // created observation never match existing entries and are always
						    // created.
						    String measureID = obs.getId() + ":" + titleOfMeasure;
						    if (measures.containsKey(measureID) && !ueberschreiben && !ueberschreibenAbgefragt) {
								ueberschreibenAbgefragt = true;
								if (app.getDialog().showConfirmDialog("Sollen bestehende Textvorlagen \u00fcberschrieben werden?")) {
									ueberschreiben = true;
								}
							}
						    if (!measures.containsKey(measureID) || ueberschreiben) {
						    	if (measures.containsKey(measureID)) {
						    		idMeasure = measures.get(measureID);
								}
						    
							    // Only measures inside an observation element are read here; the
							    // measure text becomes the measure attribute and the title
							    // attribute the title.
							    CmsMeasureTemplate mes = idMeasure >= 0
										? (CmsMeasureTemplate) project.loadElement(idMeasure, project.getAdminUser())
										: (CmsMeasureTemplate) project.createElement("measuretemplate");
								mes.setAttributeValue("measure", m.getText());
								mes.setAttributeValue("title", m.getAttributeValue("title"));
								mes.getRelationAttribute("observationtemplate").set(obs.getId());
								mes.save();
								
						    }
						}
					}
				}
			}
			
			// Reached only when every element was processed; any exception above goes to the error
			// dialog instead.
			app.getDialog().showInfoDialog("Die Textvorlagen wurden erfolgreich geladen.");
		} catch (Exception e) {
			// errors during the import are reported to the user
			app.getDialog().showErrorDialog("Die Textvorlagen konnten nicht geladen werden.", e);
		}
	}
}
