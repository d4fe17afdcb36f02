/*
 * Imports rows from a ThemisGenericReader into the project, creating or updating one location per
 * row and creating, loading or omitting an observation. Callers set the reader, map column indexes
 * with addMapping, which also records the uuid and type columns, optionally call
 * setCreateStandardObservation, then call runImport. UUID cells select existing elements to
 * update, and rows without them create new ones. Plans are matched by building and title through
 * one search per import. Failing rows are skipped with no record, and a stack trace is printed
 * only in debug mode.
 */
package at.grid.themis.ontology.importer;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

public class ThemisGenericImporter {
	ThemisGenericReader reader;
	ThemisApplication application = ThemisApplication.getInstance();
	ThemisSettings settings = application.getSettings();
	ThemisProject project = application.getProject();
	
	/**
	 * Column index to attribute. The uuid and type columns are stored here too and are read from
	 * here, then treated as identifiers.
	 */
	HashMap<Integer,AttributeReference> attributeMappings = new HashMap<Integer,AttributeReference>();
	/**
	 * -1 means no such column.
	 */
	int observationUuidColumn=-1;
	int observationTypeColumn=-1;
	int locationUuidColumn=-1;
	boolean createStandardObservation = false;
	String standardObservationTitle = null;
	/**
	 * Type for standard observations; a negative value falls back to complaint.
	 */
	long standardObservationType=-1;
	
	/**
	 * Keys are "building#title"; building "A" and plan "EG" give "A#EG", and a plan without a
	 * building gives "*#EG". A plan cell must hold the key in this form. Duplicate keys keep the
	 * last plan in sort order.
	 */
	private HashMap getPlanMap() {
		HashMap planSet = new HashMap();
		
		CmsBasicSearch searchPlan = new CmsBasicSearch(project, project.getUser(), "plan");
		searchPlan.addSelectMeta();
		searchPlan.addElementJoin("plan", "plan");
		searchPlan.addSelect("plan.sort","sort");
		searchPlan.addSelect("plan.currentplanfile","currentplanfile");
		searchPlan.addSelectRelationTerm(project.getDefaultElement("plan").getAttribute("building"));
		searchPlan.setSort("planbuilding,sort");
		
		Iterator<DataRecord> iteratorPlan = searchPlan.search().getResult().iterator();
		while (iteratorPlan.hasNext()) {
			DataRecord recordplan = iteratorPlan.next();
			
			String building = recordplan.getString("planbuilding");
			if (building == null) {
				building = "*";
			}
			planSet.put(building+"#"+recordplan.getString("plan.title"),recordplan.getLong("meta_id"));
		}
		return planSet;
	}

	// true if the named file lies within the given folder or one of its subfolders
	private static boolean isInFolder(File folder, String name) throws IOException {
		File base = folder.getCanonicalFile();
		return new File(base, name).getCanonicalFile().toPath().startsWith(base.toPath());
	}

	
	public void addMapping(int index, AttributeReference attr) {
		// A uuid code for any other element type is kept only as an ordinary mapping.
		if ("uuid".equals(attr.attributecode)) {
			switch (attr.elementtype) {
			case "location":
				locationUuidColumn = index;
				break;
			case "observation":
				observationUuidColumn = index;
				break;
			}
		} else if ("type".equals(attr.attributecode)
				&& "observation".equals(attr.elementtype)) {
			observationTypeColumn=index;
		}
		this.attributeMappings.put(index,attr);
	}
	public void clearMapping() {
		// Only the mapping state is reset; the standard observation settings stay.
		attributeMappings.clear();
		locationUuidColumn = -1;
		observationUuidColumn = -1;
		observationTypeColumn = -1;
	}
	
	public ThemisGenericReader getReader() {
		return reader;
	}
	public void runImport(ProgressHandler progress) {

		Properties locationProperties;
		Properties observationProperties;

		// Type ids written to the observation's type key attribute.
		int OBSTYPE_COMPLAINT = 1;
		int OBSTYPE_CONFIRMATION = 2;
		int OBSTYPE_INFO = 3;
		int OBSTYPE_TASK = 4;

		application.getSettings().getTerm(ThemisSettings.Term.TypMangel); 
		// Localized type names; a type cell equal to one of them, with case, selects that type.
		String kontrolle = application.getSettings().getTerm(ThemisSettings.Term.TypKontrolle); 
		String information = application.getSettings().getTerm(ThemisSettings.Term.TypInformation); 
		String aufgabe = application.getSettings().getTerm(ThemisSettings.Term.TypAufgabe); 
		
		String uploadfile = null;
		String comment = null;

		HashMap planSet = getPlanMap();
		int numberOfRecords = reader.getRecords().size();
		// Upload names are resolved against this folder.
		File sourceFolder = reader.getParentFolder();

		for (int i=0;i < numberOfRecords;i++) {
			try {
				progress.progress("Import "+(i+1)+" von "+numberOfRecords, i);

				ArrayList<String> entry = reader.getRecords().get(i);
				// a short row has no cell for them, so nothing is kept from the row before
				uploadfile = null;
				comment = null;

				locationProperties = new Properties();
				observationProperties = new Properties();
				
				String locationUUID = null;
				String observationUUID = null;
				long observationType = -1;
				long planId = -1;

			attribLoop:
				for (Integer col : attributeMappings.keySet()) {
					AttributeReference mapping;
					mapping = attributeMappings.get(col);
					// Unlike the CSV importer, empty cells are not passed over, so an empty string
					// can reach the properties or the UUID checks.
					if (mapping==null || col >= entry.size()) {
						continue;
					}
					switch(mapping.attributecode) {
					case "upload-file":
						uploadfile = entry.get(col);
						break;
					case "upload-comment" :
						comment = entry.get(col);
						break;
					case "plan" :
						// A cell that matches no "building#title" key resets planId to -1; when
						// several columns map to plan, the last one read wins.
						Object tempplan = planSet.get(entry.get(col));
						if (tempplan == null) {
							planId = -1;
						} else {
							planId = (Long) planSet.get(entry.get(col));
						}
						break;
					default:
						CmsElement element = project.getDefaultElement(mapping.elementtype);
						if (element.hasAttribute(mapping.attributecode)) {
							CmsAttribute attribute = element.getAttribute(mapping.attributecode);
							// The numeric check runs before the uuid and type branches, so those
							// columns are also skipped when their attribute is numeric and the
							// cell is not. No error is recorded.
							if (attribute.isNumber() && !(attribute.isOfType(CmsAttribute.FLOAT) ? Util.isDouble(entry.get(col)) : Util.isNumber(entry.get(col)))) {
								continue attribLoop;
							}

						}
						if (col == locationUuidColumn) {
							locationUUID = entry.get(col);
						} else if (col == observationUuidColumn) {
							observationUUID = entry.get(col);
						} else if (col == observationTypeColumn) {
							String value = entry.get(col);
							// For example, "K" gives confirmation (2) and "x" gives complaint (1).
							// Text longer than one letter must equal a localized name, otherwise
							// it also becomes a complaint.
							switch(value.toLowerCase()) {
							case "k":
							case "c":
								observationType = OBSTYPE_CONFIRMATION;
								break;
							case "t":
							case "a":
								observationType = OBSTYPE_TASK;
								break;
							case "i":
								observationType = OBSTYPE_INFO;
								break;
							case "m":
							case "d":
								observationType = OBSTYPE_COMPLAINT;
								break;
							default:
								if (kontrolle.equals(value)) {
									observationType = OBSTYPE_CONFIRMATION;
								} else if (aufgabe.equals(value)) {
									observationType = OBSTYPE_TASK;
								} else if (information.equals(value)) {
									observationType = OBSTYPE_INFO;
								} else {
									observationType = OBSTYPE_COMPLAINT;
								}
							}
						} else if (mapping.elementtype.equals("location")) {
							locationProperties.put(mapping.attributecode, entry.get(col));
						} else if (mapping.elementtype.equals("observation")) {
							observationProperties.put(mapping.attributecode, entry.get(col));
						}

						break;
					}
				}
				long locationId = -1;
				long observationId = -1;

				if (locationUUID != null && !locationUUID.isEmpty()) {
					// A malformed UUID throws IllegalArgumentException, and the whole row is
					// skipped by the catch below; an empty cell means a new element.
					UUID uuid = UUID.fromString(locationUUID);

					locationId = project.getDatastorage().getElementId(uuid);
				}
				if (observationUUID != null && !observationUUID.isEmpty()) {
					UUID uuid = UUID.fromString(observationUUID);
					observationId = project.getDatastorage().getElementId(uuid);
				}

				CmsLocation location;
				CmsObservation obs = null;
				
				// Only a non-negative id loads an existing location; otherwise a new one is
				// created.
				if (locationId >= 0) {
					location = (CmsLocation) project.loadElement(locationId,project.getUser());
				} else {
					location = project.createLocation(-1);
				}
				// Mapped cells apply to both loaded and new locations, and the location is saved
				// before the observation is built.
				location.setAttributes(locationProperties);
				if (planId > 0) {
					location.getRelationAttribute("plan").add(planId);
				}
				location.save();
				boolean addStandardObs = false;
				String statusTitle = null; 
				// A loaded observation gets none of the type column or standard observation
				// settings, only the mapped properties.
				if (observationId >= 0) {
					obs = (CmsObservation) project.loadElement(observationId, project.getUser());
				} else {
					if (!observationProperties.isEmpty()) {
// A new observation from row cells needs at least one non-empty observation cell; if every cell is
// empty, the standard path below decides.
check:					{
							for (String key : observationProperties.stringPropertyNames()) {
								if (!"".equals(observationProperties.getProperty(key))) {
									addStandardObs = true;
									break check;
								}
							}
							
						}
					}
					// The standard title and type replace any type and empty cells read from the
					// row. An observation is added only if setCreateStandardObservation was called.
					if (!addStandardObs) {
						addStandardObs = createStandardObservation;
						observationType=standardObservationType;
						statusTitle = this.standardObservationTitle;
						observationProperties.clear();
					}
					
				}
				
				if (addStandardObs) {
					obs = (CmsObservation) project.createElement("observation");
					obs.setLocation(location);
					obs.setNumber(location.getNextObservationNumber());
					if (observationType < 0) {
						observationType = OBSTYPE_COMPLAINT;
					}
					obs.getKeyAttribute("type").setValue(observationType);
					if (statusTitle == null) {
						statusTitle = "Beobachtung";
					}
					// The default title is written before setAttributes below, so a mapped title
					// cell replaces it.
					obs.setAttributeValue("title",statusTitle);					
				}
				
				// Uploads are handled only when an observation exists, so even with images on
				// locations a row without an observation attaches no file.
				if (obs != null) {
					obs.setAttributes(observationProperties);

					
					// The text "null" and names resolving outside the source folder are not
					// attached.
					if (uploadfile != null && !"null".equals(uploadfile) && sourceFolder != null
							&& isInFolder(sourceFolder, uploadfile)) {
						UploadAttribute uploadattr;
						File file;
						UploadItem item;
						if (settings.getImageForObservation() && obs!= null) {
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
					obs.save();
				}
			} catch (Exception ex) {
				// A failed row is dropped without any record; the trace is printed only in debug
				// mode.
				if (application.isDebugMode()) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Enables a standard observation for new rows whose observation cells are all empty or absent.
	 */
	public void setCreateStandardObservation(String title, long typ) {
		standardObservationTitle = title;
		standardObservationType = typ;
		createStandardObservation = true;
	}
	
	
	/**
	 * These setters only change the index. runImport reads cells only for columns present in
	 * attributeMappings, so the column must also be mapped.
	 */
	public void setLocationUUIDcolumn(int index) {
		locationUuidColumn=index;
	}
	public void setObservationTypeColumn(int index) {
		observationTypeColumn = index;
	}
	public void setObservationUUIDcolumn(int index) {
		observationUuidColumn = index;
	}
	
	public void setReader(ThemisGenericReader reader) {
		this.reader = reader;
	}

}
