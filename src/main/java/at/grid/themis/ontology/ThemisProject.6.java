package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.JDOMParseException;

public final class ThemisProject extends CmsApplication {
	ThemisApplication application = ThemisApplication.getInstance();
	ArrayList<Long> recentLocTemplateIds = new ArrayList<>();

	private File projectFolder;


	/**
	 * Imports the specified zip file.
	 *
	 * @param zipFile         file to import
	 * @param updateProject   update the project element from the file
	 * @param ignorePropFiles skip settings.properties and settings.xml
	 * @return String with error message, null when no error occurred
	 */
    public String importZip(File zipFile, boolean updateProject, boolean ignorePropFiles, boolean ignoreUuidMismatch, boolean askMismatchProject, String eventTitle, ProgressHandler progressHandler)
			throws IOException, JDOMParseException {
		int progressInt = 0;
		int progressMax;
		int propfilesMax;

		if (!isOpen())
			return "no project";

        application.getProject().getLogger().info("importing from *.themis file '" + zipFile.getAbsolutePath() + "'");

		// open zip file and determine number of entries
		ZipFile zip = new ZipFile(zipFile);
		propfilesMax = progressMax = zip.size();
        propfilesMax=propfilesMax/20;
		if (progressHandler != null)
            progressHandler.switchToDeterminate(progressMax + propfilesMax * 2);

		clearTempfileLocation();

		// only versions up to 1 are accepted
		int version=Util.parseInt(getStringFromZip(zip, zip.getEntry("version")), 1);
		if (version > 1) {
			zip.close();
            return "error.zip-version-not-supported";
		}

		// abort if there is no project element in the file
		ZipEntry xmlProject = zip.getEntry("project.xml");
		if (xmlProject == null) {
			zip.close();
            application.getProject().getLogger().info("no project element in ZIP file");
            return "no-project-in-zip";
		}
		Document xmlProjectDoc = getXmlDocument(zip, xmlProject);

		if (updateProject) {
            application.getProject().getLogger().info("updating project element");
			getProjectElement().update(xmlProjectDoc);
			getProjectElement().updateUploads(xmlProjectDoc, zip);
			getProjectElement().storeOriginalMD5();
		} else {
			CmsElement projElemTmp = createElement(xmlProjectDoc, getUser());
			if (!ignoreUuidMismatch && !projElemTmp.getUUID().equals(getProjectElement().getUUID())) {
				if (askMismatchProject && !application.getDialog().showConfirmDialog("ask.project-mismatch-continue")) {
					zip.close();
                    application.getProject().getLogger().info("projects UUID do not match, aborted by user");
                    return "project-mismatch";
				} else {
                    application.getProject().getLogger().info("projects UUID do not match, continue with import");
                }
			}
		}

		// project config Properties
		ZipEntry propEntry = zip.getEntry("settings.properties");
		if (propEntry != null && !ignorePropFiles) {
            application.getProject().getLogger().info("update settings from properties");
			Properties props = getPropertiesFromZip(zip, propEntry);
			setProjectProperties(props);
		}

		// main config xml
		ZipEntry xmlSettingsEntry = zip.getEntry("settings.xml");
		if (xmlSettingsEntry != null && !ignorePropFiles) {
            application.getProject().getLogger().info("updateing settings from xml");
            application.getSettings().importSettings(getXmlDocument(zip, xmlSettingsEntry));
		}

		// keytables data
		ZipEntry xmlKeytables = zip.getEntry("keytables.xml");
		if (xmlKeytables != null) {
			Document xmlKT = getXmlDocument(zip, xmlKeytables);
			for (Element elementKT : (List<Element>)xmlKT.getRootElement().getChildren()) {
				String tableName = elementKT.getAttributeValue("table");
                application.getProject().getLogger().info("updating keytable '" + tableName + "'");
				getKeytable(tableName).initialise(elementKT);
			}
		}

		// event attached to all new or updated PhaseElements
		ZipEntry eventEntry = zip.getEntry("event.xml");
		CmsEvent eventMainEntryP = (CmsEvent)createElement("event");
		Date now = new Date();
		eventMainEntryP.setAttributeValue("title", eventTitle == null ? "Import" : eventTitle);
		eventMainEntryP.setAttributeValue("comment", "Import von: " + zipFile.getName() + "\nam: " + Util.formatDate(now, Util.DATETIME_READ, getTimeZone()));
		eventMainEntryP.getDateAttribute("date").setDate(Util.toDateOnly(new Date()));

		CmsEvent eventFromXml = null;
		CmsEvent eventMain = null;
		boolean asOldEvent = false;
		if (eventEntry != null) {
			eventFromXml = (CmsEvent)createElement(getXmlDocument(zip, eventEntry), getUser());
			eventMain = (CmsEvent)loadElement(eventFromXml.getUUID(), getUser());

			boolean isEventPlanned = zip.getEntry("eventplanned") != null;

			if (eventMain != null) {
                getLogger().info("Event found, using [#" + eventMain.getId() + "] " + eventMain.getTitle());
				setCurrentEvent(eventMain, false);
			} else {
                getLogger().info("No event found, creating [#" + eventFromXml.getId() + "] " + eventFromXml.getTitle());
				eventFromXml.save(true, true);
				setCurrentEvent(eventFromXml, false);
			}

			if (isEventPlanned) {
				setCurrentEvent(null, false);
			} else
				asOldEvent = true;
		}

        Enumeration<? extends ZipEntry> entries;

		ArrayList<CmsElement> allProcessedElements = new ArrayList<>();
		ArrayList<CmsElement> elementsNew = new ArrayList<CmsElement>();
		ArrayList<CmsElement> elementsExisting = new ArrayList<CmsElement>();



		HashMap<Long, Long> idMapping = new HashMap<Long, Long>();
		HashMap<Long, Long> existDbElementID = new HashMap<Long, Long>();
        entries = zip.entries();
        application.getProject().getLogger().info("Start reading entries from *.themis file");

		boolean obsFound = false;
		boolean attachmentFound = false;

		// collect unique elements to be updated and new ones
		while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            String entryName = zipEntry.getName();
			if (progressHandler != null)
				progressHandler.progress(entryName, progressInt);
			progressInt++;

			if (entryName.toLowerCase().endsWith("_element.xml")) {
				if (!asOldEvent && entryName.startsWith("history_"))
					continue;

				if (!obsFound && entryName.startsWith("observation_"))
					obsFound = true;

				if (!attachmentFound && (entryName.startsWith("obervationtemplate_") || entryName.startsWith("locationtemplate_")))
					attachmentFound = true;

                Document xmldoc = getXmlDocument(zip, zipEntry);

				String modified = ((Element)xmldoc.getRootElement()).getAttributeValue("modified", "true");
				if (!"true".equalsIgnoreCase(modified) && !"x".equalsIgnoreCase(modified))
					continue;


				// -------- <meta> have the history data for the element
				Element xmlmeta = xmldoc.getRootElement().getChild("meta");
                CmsUser user = getUser();
                CmsUser editor = null;
                boolean hasMeta = false;
				if (xmlmeta != null) {
					hasMeta = true;
					String personNumber = xmlmeta.getChildText("meta_iduser_name");
					user = createUser(personNumber);

					String editorName = xmlmeta.getChildText("meta_lastedit_username");
					if (editorName != null)
                        editor = createUser(editorName);
				} else {
					// no meta data: add a meta element holding the element type
					Element xmlmetaNew = new Element("meta");
					String elementcode = entryName.split("_")[0];
					xmlmetaNew.addContent(new Element("meta_elementtype").setText(elementcode));
					xmldoc.getRootElement().addContent(xmlmetaNew);
				}


                CmsElement elem = (CmsElement)createElement(xmldoc, user, zip);
				if (elem == null) {
                    getLogger().info("Element cannot be created from XML: " + entryName + " ... skipped");
					continue;
				}

                if (hasMeta) {
					Element xmldocMeta = xmldoc.getRootElement();
					elem.update_meta(xmldocMeta);		// update elements meta attributes
				}

				// apply "keepEditor" to observations
				if (elem instanceof CmsObservation) {
					CmsObservation obs = (CmsObservation)elem;
					obs.updateUploads(xmldoc, zip);
					if (editor == null)
						editor = createUser(obs.getAttributeValue("editor"));
					obs.setAttributeValue("editor", editor.getUsername());
					obs.setKeepEditor(true);
				}
				if (editor != null)
					elem.setCurrentUser(editor);

                // see if an element with the same UUID already exists in the database
                long existingDbId = getDatastorage().getElementId(elem.getUUID());
				if (existingDbId > 0) {
                    getLogger().info("Found element based on UUID with ID " + existingDbId + " ... will be used and updated");
                    elementsExisting.add(elem);
                    existDbElementID.put(elem.getId(), existingDbId);


					// update ID mapping with all existing sub-elements
					for (final RelationAttribute attr : elem.getRelationAttributes()) {
						if (attr.isSubelement()) {
							for (final CmsElementSummary x : attr.getElements()) {
								long id = getDatastorage().getElementId(x.getUUID());
								if (id > 0)
									existDbElementID.put(x.getId(), id);
							}
						}
					}

				} else {
                    elementsNew.add(elem);
                    idMapping.put(elem.getOriginalId(), elem.getId());
                }

				// add to collection of all imported PhaseElements with event connectivity
				allProcessedElements.add(elem);
			}
		}

		if (eventFromXml != null && eventMain == null)
			allProcessedElements.add(eventFromXml);

		if (!asOldEvent && obsFound) {
			eventMainEntryP.save();	// save attached event
			setCurrentEvent(eventMainEntryP);	// attach new/updated PhaseElements to this event
		}

        application.getProject().getLogger().info("Now creating new Elements without relations, count = " + elementsNew.size());
        application.getProject().getLogger().info("Elementes to be updated, count = " + elementsExisting.size() + " ... wil be done later");

		// new elements then existing elements
		if (progressHandler != null)
			progressHandler.progress(getResourceText("progress.import-new-location-numbers"), progressInt);

		progressInt += propfilesMax;

		// creation of new Elements without relations
		for (CmsElement toImport : elementsNew) {
			if ("location".equals(toImport.getElementcode())) {
                // only ask database for new location numbers, when current number is already used
                ArrayList<List<String>> dbRes = getDatastorage().executeQuery("SELECT idelement FROM tdtaelelocation WHERE number="+Util.toSqlString(toImport.getAttributeValue("number")), true);
				if (!dbRes.isEmpty())
					((CmsLocation)toImport).createNewNumber();
			}
			toImport.save(true, true);
		}

		// merge two existing id mappings (idmapping is the id used for imported elements and existDbElementID is (if any) the id of existing db elements with the same uuid)
		HashMap<Long, Long> newNewIdMapping = new HashMap<Long, Long>();
		newNewIdMapping.putAll(existDbElementID);
		newNewIdMapping.putAll(idMapping);

		// now updating ID mapping for existing and new PhaseElements including subreferences
        application.getProject().getLogger().info("Now updating ID mapping for existing and new Elements, count = " + allProcessedElements.size());
		if (progressHandler != null)
			progressHandler.progress(getResourceText("progress.import-update-ids"), progressInt);
		for (CmsElement T : allProcessedElements) {
			for (RelationAttribute attr : T.getRelationAttributes(T.getDataAttributes())) {
				ArrayList<Long> elemFilesRm = new ArrayList<Long>();
				for (long source : attr.getTemporaryElementIds()) {
					Long dest = idMapping.get(source);
					if (dest != null) attr.add(dest.longValue());
					else elemFilesRm.add(source);
				}
				for (Long x : elemFilesRm) attr.remove(x);	// must be done after to prevent concurrency modification
			}
			for (long src : newNewIdMapping.keySet())
				T.applyIdMapping(src, -newNewIdMapping.get(src) - 2);	// first step apply the IdMapping and convert to negative
			for (long src : newNewIdMapping.keySet())
				T.applyIdMapping(-newNewIdMapping.get((long)src) - 2, (long)newNewIdMapping.get((long)src));	// second step switch back to positive IDs

			if (!attachmentFound && T.hasAttribute("templateid")) {
				T.getAttribute("templateid").clear();
			}
		}

		long lastLocTmpId = Long.parseLong(getProjectProperty("lastlocationtemplateid", "0"));
		for (long locTmpId : newNewIdMapping.keySet()) {
			if (lastLocTmpId == locTmpId)
				setProjectProperty("lastlocationtemplateid", Long.toString(newNewIdMapping.get(locTmpId)));
		}
		for (int i=0; i < 10; i++) {
			String currLocTmpId = getProjectProperty("lastlocationtemplateid." + i, "");
			if (currLocTmpId == null || "".equals(currLocTmpId))
				continue;
			long locTmpId = Long.parseLong(currLocTmpId);
			if (newNewIdMapping.containsKey(locTmpId)) {
				setProjectProperty("lastlocationtemplateid." + i, Long.toString(newNewIdMapping.get(locTmpId)));
			}
		}
		loadRecentLocTemplates();

		//updating existing phase elements
		if (progressHandler != null)
			progressHandler.progress(getResourceText("progress.update-ids-existing"), progressInt);
        application.getProject().getLogger().info("Now updating existing Elements, count = " + elementsExisting.size());

		HashMap<CmsElement, CmsElement> elementsExistingUpdate = new HashMap<>();

		for (CmsElement toImport : elementsExisting) {
			// load the stored element with the same UUID
			CmsElement elementInDatabase = (CmsElement)loadElement(existDbElementID.get(toImport.getId()), getUser());

			// update content of element in database (this is not a save (the change is not stored to datastore)
			if ("location".equalsIgnoreCase(elementInDatabase.getElementcode())) {
				String locationNumberInDb = elementInDatabase.getAttributeValue("number");
				elementInDatabase.update(toImport, zip);
				elementInDatabase.setAttributeValue("number", locationNumberInDb);
				if (application.getSettings().getImageForLocation()) {
					for (UploadItem importImage : toImport.getUploadAttribute("files").getUploadItems()) {
						boolean added = false;
						for (UploadItem importMeta : ((CmsLocation) elementInDatabase).getUploadAttribute("files").getUploadItems())
							if (added = importImage.compareByNameAndSize(importMeta))
								break;
						if (!added) ((CmsLocation) elementInDatabase).getUploadAttribute("files").addUpload(importImage);
					}
				}
			} else if ("observation".equalsIgnoreCase(elementInDatabase.getElementcode())) {
				// save new element content to element in database without storing it
				elementInDatabase.update(toImport, zip);
				((CmsObservation) elementInDatabase).setKeepEditor(true);
				if (application.getSettings().getImageForObservation()) {
					for (UploadItem importImage : toImport.getUploadAttribute("files").getUploadItems()) {
						boolean added = false;
						for (UploadItem importMeta : ((CmsObservation) elementInDatabase).getUploads(false))
							if (added = importImage.compareByNameAndSize(importMeta))
								break;
						if (!added) ((CmsObservation) elementInDatabase).getUploadAttribute("files").addUpload(importImage);
					}
				}
			} else if ("plan".equalsIgnoreCase(elementInDatabase.getElementcode())) {
				// save new element content to element in database without storing it
				long currentPlanFilePrev = elementInDatabase.getLongAttribute("currentplanfile").getLong();
				int currentPlanFilePos = elementInDatabase.getRelationAttribute("planfiles").getElementIds().indexOf(currentPlanFilePrev);

				elementInDatabase.update(toImport, zip);

				List<Long> nlist = elementInDatabase.getRelationAttribute("planfiles").getElementIds(false);
				if (currentPlanFilePos >= 0 && nlist.size() > currentPlanFilePos)				// keep the position of the previous current plan file
					elementInDatabase.getLongAttribute("currentplanfile").setValue(nlist.get(currentPlanFilePos).longValue());
				else if (nlist.size() > 0)
					elementInDatabase.getLongAttribute("currentplanfile").setValue(nlist.get(0).longValue());
			} else {
				elementInDatabase.update(toImport, zip);
			}
			elementInDatabase.save();
            getLogger().info("Element found, using [#" + elementInDatabase.getId() + "] " + elementInDatabase.getTitle() + " ... original ID is " + toImport.getOriginalId());
            elementsExistingUpdate.put(toImport, elementInDatabase);
        }

        application.getProject().getLogger().info("Now replacing update elements, count = " + elementsExistingUpdate.size());
		for (Map.Entry<CmsElement, CmsElement> entry : elementsExistingUpdate.entrySet()) {
			elementsExisting.remove(entry.getKey());
			allProcessedElements.remove(entry.getKey());
			elementsExisting.add(entry.getValue());
			allProcessedElements.add(entry.getValue());
		}

        application.getProject().getLogger().info("Now saving new Elements with relations, count = " + elementsNew.size());
		// save new element content to element in database, previously updated.
		for (CmsElement toImport : elementsNew) {
			toImport.save();
		}

        application.getProject().getLogger().info("Now running cleanup, count = " + allProcessedElements.size());
		// update observation number and editor in database
		ArrayList<String> appendix = new ArrayList<String>();
		for (CmsElement elem : allProcessedElements) {
			if ("observation".equals(elem.getElementcode())) {
				if (((CmsObservation)elem).setNextNumber())
					elem.save();

				appendix.add("UPDATE tdtaEleObservation SET editor = " + Util.toSqlString(elem.getAttributeValue("editor")) + " WHERE idelement = " + elem.getId());
			}
		}
		getDatastorage().executeUpdate(appendix, true);

		// release the zip from use and continue
		Util.closeStream(zip);			// make sure ZIP file no longer is in use...
		setCurrentEvent(null);

		if (asOldEvent)
			application.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED);

		// templates were imported
		if (attachmentFound) {
			application.getActionProvider().invokeAction(ThemisAction.SETTINGS_CHANGED);
			application.getActionProvider().invokeAction(ThemisAction.PLAN_SAVED);
		}

		application.getActionProvider().invokeAction(ThemisAction.LOCATION_SAVED);
		application.getActionProvider().invokeAction(ThemisAction.OBSERVATION_SAVED);
		application.getActionProvider().invokeAction(ThemisAction.FILTER_CHANGED, true);

		return null;
	}

    public boolean isEditFutureData() {
		return false;
	}

	/**
	 * Returns true if the specified observation (by id) is attached to a locked event
	 *
    * @param elementId	element id
	 * @return true if locked
	 */
	public boolean isObservationInLockedEvent(long elementId) {
		String query="SELECT e.idelement FROM tdtaEleEvent AS e "+
				"INNER JOIN tdtaRelation AS r1 ON (e.idelement=r1.elementto AND r1.relationcode='historyevent') "+
				"INNER JOIN tdtaRelation AS r2 ON (r1.elementfrom=r2.elementfrom AND r2.relationcode='historyobservation') "+
				"WHERE r2.elementto="+ elementId+" AND e.locked";
		return !getDatastorage().executeQuery(query, true).isEmpty();
	}

	public boolean isOpen() {
		return (projectFolder != null) && getDatastorage() != null && getDatastorage().isConnected();
	}

	@Override
	public boolean isShowMetadata() {
		return false;
	}

	public Map<Long, CmsIcon> loadIcons() {
		Map<Long, CmsIcon> iconcache = new java.util.HashMap<Long, CmsIcon>();

		ThemisProject project = ThemisApplication.getInstance().getProject();
		if (isOpen()) {
			CmsSqlSearch sq = new CmsSqlSearch(project, project.getUser(), false);
			sq.setElementtypes("icon");
			sq.setSort("el.title");
			sq.addSelectMeta();

			for (CmsElementSummary res : sq.search().getResultAsElementSummary())
				iconcache.put(res.getId(), (CmsIcon)res.getElement());
		}

		return iconcache;
	}

	public void loadRecentLocTemplates() {
		if (!isOpen())
			return;

		recentLocTemplateIds.clear();
		for (int i = 0; i < 10; i++) {
			String locTmpId = getProjectProperty("lastlocationtemplateid." + i, "");
			if (locTmpId == null || "".equals(locTmpId))
				continue;
			recentLocTemplateIds.add(Long.parseLong(locTmpId));
		}
	}

	/**
	 * Moves a observation list attribute to the specified position.
	 *
	 * @param sourcePos source position starting at 1
	 * @param destPos   destination position starting at 1
	 */
	@SuppressWarnings("unchecked")
	public void moveObservationListAttribute(int sourcePos, int destPos) {
		List<String> newSortOrder = getObservationListAttributes();
		if (sourcePos < 1 || sourcePos > newSortOrder.size() || destPos < 1 || destPos > newSortOrder.size())
			return;
		String t = newSortOrder.get(sourcePos-1);
		newSortOrder.remove(sourcePos-1);
		newSortOrder.add(destPos-1, t);
		setObservationListAttributes(newSortOrder);
	}


	public void open(File projectFolder, String alias) {
		open(projectFolder, alias, null, false, false, null);
	}

	public void open(File projectFolder, String alias, Properties connectProps, boolean readonly, ProgressHandler progressHandler) {
		open(projectFolder, alias, connectProps, readonly, false, progressHandler);
	}
}
