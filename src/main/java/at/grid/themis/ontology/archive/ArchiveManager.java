package at.grid.themis.ontology.archive;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.JDOMParseException;

/**
 * Imports a Themis ZIP archive into the project that is current when the manager is constructed.
 */
public class ArchiveManager {

	ThemisApplication application;
	ThemisProject project;
	
	
	/**
	 * Project is read once here, so a later project switch in the application is not seen by this
	 * instance.
	 */
	public ArchiveManager( ) {
		super();
		application = ThemisApplication.getInstance();
		project = application.getProject();
	}

	/**
	 * gets Properties from ZipFile
	 * @param inp
	 * @param zipentry
	 * @return Properties
	 * @throws IOException
	 */
	private Properties getPropertiesFromZip(final ZipFile inp, ZipEntry zipentry) throws IOException {
		 try(InputStream stream = inp.getInputStream(zipentry)) {
			 Properties props = new Properties();
			 props.load(stream);
			 return props;
		 }
	}
	
	
	/**
	 * imports a Themis ZIP file
	 * @param importFile
	 * @return String with error message
	 * @throws IOException
	 * @throws JDOMParseException
	 */
	public String importZip(File importFile,boolean updateProject, boolean protectDesign, boolean errorIfProjectMissmatch) throws IOException, JDOMParseException {
		Document doc;
		
		if (!project.isOpen()) return "no project";
		
		try (final ZipFile inp = new ZipFile(importFile)) {

		// get project.xml and import it
		ZipEntry zipentry = inp.getEntry("project.xml");
		
		if (zipentry==null) {
			inp.close();
			return "no-project-in-zip";
		}
		
		// project.xml is required; without it nothing else in the archive is read.
		doc = ThemisProject.getXmlDocument(inp,zipentry);
		
		if (updateProject) { 
			// update the project design
			project.getProjectElement().update(doc);
		}
		else {
			CmsElement newdesign = project.createElement(doc,project.getUser());
			
			
			// The UUID check runs only when not updating the design; declining the dialog aborts
			// before any settings or data are written.
			if (newdesign.getUUID().equals(project.getProjectElement().getUUID())==false
					&& errorIfProjectMissmatch) {
				
				if (!application.getDialog().showConfirmDialog("ask.project-mismatch-continue")) {
					inp.close();
					return "project-mismatch";
				}
			}
		}
		
		// get ProjectSettings and import it
		zipentry = inp.getEntry("settings.properties");
		if (zipentry!=null) {
			Properties props = getPropertiesFromZip(inp, zipentry);            
            project.setProjectProperties(props);
		}
	
		// import the keytables from the ZIP
		zipentry = inp.getEntry("keytables.xml");
		if (zipentry!=null) {
			doc = ThemisProject.getXmlDocument(inp,zipentry);
			
			@SuppressWarnings("unchecked")
			List<Element> children = (List<Element>) doc.getRootElement().getChildren();
			for (Element root : children) {
				// The "table" attribute of each child picks the keytable that this child
				// initialises.
				project.getKeytable(root.getAttributeValue("table")).initialise(root);
			}
		}
		
		// get the event.xml and create the event
		CmsEvent event = null;
		CmsEvent loadEvent = null;
		boolean hasEvent = false;
		zipentry = inp.getEntry("event.xml");
		if (zipentry!=null) {
			doc = ThemisProject.getXmlDocument(inp,zipentry);
			hasEvent = true;
			
			event = (CmsEvent) project.createElement(doc,project.getUser());
			// An event already stored under the same UUID is reused and the imported copy is
			// dropped.
			loadEvent = (CmsEvent)project.loadElement(event.getUUID(),project.getUser());
			
			if (loadEvent!=null) {
				// use the existing event
				project.getLogger().info("Event found, using [#"+loadEvent.getId()+"] "+loadEvent.getTitle());
				project.setCurrentEvent(loadEvent,false);
				
			}
			else {
				// create and save the event.
				project.getLogger().info("No event found, creating [#"+event.getId()+"] "+event.getTitle());
				event.save(true,true);
				
				project.setCurrentEvent(event, true);
			}
		}
		

		// start assembling all entries from zip
		ArrayList<CmsElement> allElementsList = new ArrayList<>();
		ArrayList<CmsElement> elementsNewList = new ArrayList<>();
		ArrayList<CmsElement> elementsExistsList = new ArrayList<>();
		
		// key = originalId; value = currentId
		HashMap<Long,Long> mappingNew = new HashMap<>();
		
		// key = currentId; value = datastorgeId
		HashMap<Long,Long> mappingExists = new HashMap<>();
		
		// check if there was any observation in data
		boolean hasObservationEntry = false;
		
		// now add the elements from the zip to allElementsList
		Enumeration<? extends ZipEntry> entriesEnu = inp.entries();

		while (entriesEnu.hasMoreElements()) {
			ZipEntry item = entriesEnu.nextElement();
			
			
			// The suffix test ignores case, but the "history_" and "observation_" prefix tests are
			// case-sensitive. History entries are read only if the archive has event.xml.
			if (item.getName().toLowerCase().endsWith("_element.xml")
					// if no event of this import, skip history elements
					&& ((hasEvent==true) || (!item.getName().startsWith("history_")))
					) {
				
				if (!hasObservationEntry && item.getName().startsWith("observation_")) {
					hasObservationEntry = true;
				}
				
				doc = ThemisProject.getXmlDocument(inp,item);
				CmsElement e = project.createElement(doc,project.getUser(),inp);
				// A datastorage id above 0 means the UUID already exists, so the element is
				// updated instead of created.
				long datastorageId = project.getDatastorage().getElementId(e.getUUID());
				if (datastorageId>0) {
					elementsExistsList.add(e);
					mappingExists.put(e.getId(), datastorageId);
					
				}
				else {
					elementsNewList.add(e);
					// mappingNew is keyed by original id, mappingExists by current id; both feed
					// the id remapping below.
					mappingNew.put(e.getOriginalId(), e.getId() );
				}
				allElementsList.add(e);
			}
		}
		// A newly created event joins the list so its relations are remapped too; a reused event
		// is left untouched.
		if ((event!=null) && (loadEvent==null)) allElementsList.add(event);
		
		// create an event, if any observation within material, but no event
		boolean addHistoryToCreatedEvent = false;
		// Observations without event.xml get a generated event named after the file, so their
		// history has an event to attach to.
		if (!hasEvent && hasObservationEntry) {
			CmsEvent fakeEvent = (CmsEvent)project.createElement("event");
			fakeEvent.setAttributeValue("title","Import "+importFile.getName());	
			Date now = new Date();
			
			fakeEvent.getDateAttribute("date").setDate( now );
			fakeEvent.setAttributeValue("time",  Util.formatDate(  now, "HH:mm:ss", project.getTimeZone()) );
			
			fakeEvent.save();
			project.setCurrentEvent(fakeEvent);
			addHistoryToCreatedEvent = true;
		}
		
		// save all new elements
		for (CmsElement e: elementsNewList) {
			e.save(true,true);

		}
		
		//
		// resolve all cyclic dependencies of newly loaded elements, e.g. Relations to elements without ID
		HashMap<Long, Long> mapping = new HashMap<>();
		// mappingNew is added last, so it wins when both maps hold the same key.
		mapping.putAll(mappingExists);
		mapping.putAll(mappingNew);
		
		for (CmsElement elem: allElementsList) {
			
			for (final RelationAttribute ra: elem.getRelationAttributes(elem.getDataAttributes())) {
				
				// Temporary ids are resolved only against new elements; existing ones are handled
				// by applyIdMapping.
				for (Long id: ra.getTemporaryElementIds()) {
					
					Long newid = mappingNew.get(id);
					
					if (newid!=null) {
						ra.add(newid);
					}
					
				}
			}
			
			// apply elements with new Ids and/or new datastorage ids
			for (long from: mapping.keySet()) {
				elem.applyIdMapping(from, mapping.get(from));
			}
		}
		
		// update number of locations templates - fix current locationtemplate number  
		for (long from: mapping.keySet()) {
			// A non-numeric "lastlocationtemplateid" throws NumberFormatException. Example: stored
			// "5" with mapping 5→12 becomes "12".
			if (  Long.parseLong( project.getProjectProperty("lastlocationtemplateid", "0"))  == from ){
				project.setProjectProperty("lastlocationtemplateid",  Long.toString(mapping.get(from)) );
			}
		}
		
		//
		// update elements which exists in back-system
		//
		for (CmsElement elem: elementsExistsList) {

			// update every element with data of designelement
			
			CmsElement save = project.loadElement(
					mappingExists.get(elem.getId()),
					project.getUser());
			
			// The stored element is loaded and overwritten with the imported data; the imported
			// copy itself is not saved.
			save.update(elem,inp);
			
			// omit history unless an event was created for this import
			if (!addHistoryToCreatedEvent 
				&& "observation".equalsIgnoreCase(save.getElementcode())) {
				// last history is ignored by reload
				((CmsObservation) save).setCurrentHistoryToBeIgnored();
				
			}
				
			// re-save the element
			save.save(true,true);	
			
			project.getLogger().info("Element found, using [#"+save.getId()+"] "+save.getTitle()+" ... original ID is "+elem.getOriginalId());
			
		}
		
		//
		// finally, save all new elements with new ids 
		for (CmsElement elem: elementsNewList) {
			if (! addHistoryToCreatedEvent
				&& "observation".equalsIgnoreCase(elem.getElementcode())) {
				// last history is ignored by reload
				((CmsObservation) elem).setCurrentHistoryToBeIgnored();
				
			}
			
			elem.save();
			
			// new elements will have a new number, need to call createNewNumber
			if ("location".equals(elem.getElementcode())) {
				((CmsLocation) elem).createNewNumber();
			}
		}
		
		// re-load function for all observations which were already adjusted
		for (CmsElement e: allElementsList) {
			// Runs after all saves so observations reload against the stored state before being
			// saved again.
			if ("observation".equalsIgnoreCase(e.getElementcode())) {
				
				e.reload();
				e.save();
			}
		}
		
		inp.close();
		return null;		
		}
	}

	
	
}
