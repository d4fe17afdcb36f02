package at.grid.themis.ontology;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.Dialogs;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

/**
 * Holds the session state of an open project: current event, plan and user, the selected
 * observations and locations, table settings kept as project properties, and the zip export of
 * observations with their related elements.
 */
public final class ThemisProject extends CmsApplication {

	ThemisApplication application = ThemisApplication.getInstance();
	
	private long mapRefToLocId;
	
	// planId of the active project
	private long currentPlanId = -1;
	
	private CmsUser currentUser = null;
	
	/**
	 * Select the current event
	 * @param event
	 */
	public void setCurrentEvent(CmsEvent event) {
		setCurrentEvent(event, true);
	}
	
	private CmsEvent currentEvent;
	
	public void setCurrentEvent(CmsEvent event, boolean fireEvent) {
		// Without an event the id stays -1, and that -1 is still sent when the action is fired.
		long eventId = -1l;
		
		currentEvent = event;
		if (currentEvent!=null) {
			
			eventId = currentEvent.getId();
			
			Calendar eventCal = (Calendar)new GregorianCalendar();
			// The event must carry a "date" attribute. Its year is collected once per year for the
			// statistics.
			eventCal.setTime(currentEvent.getDateAttribute("date").getDate());
			int yearToAdd = eventCal.get(Calendar.YEAR);
			if(!yearsForStatistics.contains(yearToAdd))
				yearsForStatistics.add(yearToAdd);
		}		
		
		if (fireEvent) {			
			application.getActionProvider().invokeAction(
					ThemisAction.EVENT_SET_AS_CURRENT.setId(eventId));
		}
	}
	
	public void updateCurrentEvent() {		
		if (currentEvent!=null)
			currentEvent.reload();
	}

	ArrayList<Long> elementIds = new ArrayList<>();

	private ArrayList<Long> selectedObservationIds = new ArrayList<>();
	
	private ArrayList<Long> selectedLocationIds = new ArrayList<>();

	public void setTableAttribute(String group, String value) {
		setProjectProperty("observationtable.attribute." + group, value, true);
	}

	public void setAttributeVisibility(String code, boolean visible) {
		// Stored as "show" or "hide" under "observationtable.column.<code>", the same values
		// showAttribute reads.
		setProjectProperty("observationtable.column." + code, visible ? "show" : "hide", true);
	}
	public void setObservationids(ArrayList<Long> ids) {
		this.elementIds = ids;
	}

	public void setSelectedObservationId(long id) {
		// Replaces the whole observation selection with this one id. The location selection is not
		// touched.
		selectedObservationIds.clear();
		selectedObservationIds.add(id);
	}

	public void setSelectedObservationIds(List<Long> ids) {
		setSelectedObservationIds(ids, true);
	}

	public void setSelectedObservationIds(List<Long> ids, boolean selectLocations) {
		selectedObservationIds.clear();
		for (long id : ids) {
			selectedObservationIds.add(id);
		}
		// With selectLocations false, only the observation selection changes and the location
		// selection stays as it was.
		if (selectLocations == false) return;

        if (hasSelectedObservationIds()) {
			boolean allowBuildingLoc = application.getSettings().getShowBuildingsInLocList();
			CmsElement location = getDefaultElement("location");
			// search the locations associated with the selected observations
			
			CmsSqlSearch locationIdSearch = new CmsSqlSearch(this, getUser(), false);
			locationIdSearch.setElementtypes("location");
			locationIdSearch.addSelectAttribute(location.getAttribute("building"));
			locationIdSearch.addWhereRelationId(location.getAttribute("observations"), " IN ", 
				Util.toSqlString(getSelectedObservationIds()));
			if (!allowBuildingLoc) {
				// Unless the settings allow buildings in the location list, locations marked as
				// building are excluded from the selection.
				locationIdSearch.addWhere("NOT ele.building");
			} 
			ArrayList<Long> locationIds = locationIdSearch.search().getResultIds();
			// If no location is found, or exactly one is found that is not yet selected, the
			// previous location selection is dropped. In the other cases the found locations are
			// added to the existing selection.
			if (locationIds.isEmpty() || locationIds.size() == 1 && !selectedLocationIds.contains(locationIds.get(0))) {
				selectedLocationIds.clear();				
			}
			for (long ll : locationIds) {
				if (!selectedLocationIds.contains(ll)) {
					selectedLocationIds.addAll(locationIds);
				}
			}
		}		
	}

	public void setLocationTableColumns(ArrayList<String> attrCodes) {
		setProjectProperty("table.location.columns", String.join(",", attrCodes));
	}
	
	public void setLocationTableColumnCodes(ArrayList<String> locationTableColumnCodes) {
		ArrayList<String> columnDescriptions = getLocationTableColumns();
		setProjectProperty("table.location.columns", String.join(",", locationTableColumnCodes));
	}
		
	public void setObservationAsDoneNotDone(long observationId, boolean isDone) {
		setObservationAsDoneNotDone((CmsObservation)loadElement(observationId, getUser()), isDone, true);
	}
	
	public void setObservationAsDoneNotDone(long observationId, boolean isDone, boolean fireEvent) {
		setObservationAsDoneNotDone((CmsObservation)loadElement(observationId, getUser()), isDone, fireEvent);
	}
	
	public void setObservationAsDoneNotDone(CmsObservation obs, boolean isDone) {
		setObservationAsDoneNotDone(obs, isDone, true);
	}
	
	public void setObservationAsDoneNotDone(CmsObservation obs, boolean isDone, boolean fireEvent) {
		// Without a current event this does nothing.
		if (getCurrentEvent()==null) return;
		
		// Only observations of type 1 or 4 can be marked as done. Other types are left unchanged
		// and nothing is saved.
		if (obs.isOfType(1) || obs.isOfType(4)) {
			obs.setDone(isDone);
			obs.save();
			
			if (fireEvent) {
				
				// The search result is reset before OBSERVATION_SAVED is fired, so that listeners
				// reacting to the action do not get the old result.
				application.getFilter().resetSearchResult();
				application.getActionProvider().invokeAction(
						ThemisAction.OBSERVATION_SAVED.setId(
								obs.getId()).from(this, "observation set as " + (isDone ? "DONE" : "NOT DONE")));
			}
		}
	}
	
	public boolean setObservationAsNotReviewed(long observationId) {
		return setObservationAsNotReviewed((CmsObservation)loadElement(observationId, getUser()));
	}

	public boolean setObservationAsNotReviewed(long observationId, boolean fireEvent) {
		return setObservationAsNotReviewed((CmsObservation)loadElement(observationId, getUser()), fireEvent);
	}
	
	public boolean setObservationAsNotReviewed(CmsObservation obs) {
		return setObservationAsNotReviewed(obs, true);
	}

	public boolean setObservationAsNotReviewed(CmsObservation obs, boolean fireEvent) {
		// Without a current event nothing is removed and false is returned.
		if (getCurrentEvent()==null) 
			return false;
		
		CmsHistory hiToRemove = getHistoryElement(currentEvent, obs);
		
		// A history is only removed if it is already stored and the observation has more than one
		// history, so an observation's last history is never removed. True is returned only when a
		// removal happened.
		if (!hiToRemove.isNew() ) {
			if (obs.getRelationAttribute("histories").size() > 1) {
				obs.removeHistory(hiToRemove.getId());
				if (fireEvent) {
					application.getFilter().resetSearchResult();
					application.getActionProvider().invokeAction(
							ThemisAction.OBSERVATION_SAVED.setId(
									obs.getId()).from(this, "observation set as NOT_REVIEWD"));
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * set the observation reviewd in the current event
	 * @param observationId
	 * @param fireEvent
	 */
	public void setObservationAsReviewed(long observationId, boolean fireEvent) {
		setObservationAsReviewed((CmsObservation)loadElement(observationId, getUser()), fireEvent);
	}
	
	public void setObservationAsReviewed(CmsObservation obs, boolean fireEvent) {
		// Without a current event the observation is neither saved nor announced.
		if (getCurrentEvent()==null) return;
		
		if (obs.isOfType(2)) {
			// For type 2 observations a warning is shown when applying the repeat period returns
			// more than 0. The observation is saved either way.
			if (obs.applyRepeatPeriod() > 0) {
				application.getDialog().showWarningDialog(getResourceText("warning.skipped-control", application.getLocale()));
			}			
		}
		
		obs.save();
		
		if (fireEvent) {
			application.getFilter().resetSearchResult();
			
			application.getActionProvider().invokeAction(
					ThemisAction.OBSERVATION_SAVED.setId(
							obs.getId()).from(this, "observation set as reviewd"));
		}
	}
	
	ArrayList<Long> recentLocTemplateIds = new ArrayList<Long>();
	
	/**
	 * The last location template used for a new location
	 * 
	 * @param templateId
	 * @param removeIfExists
	 */
	public void updateRecentLocTemplatesList(Long templateId, boolean removeIfExists) {
		// Removing first keeps each template id in the list at most once. The newest id goes to
		// index 0.
		recentLocTemplateIds.remove(templateId);
		if (removeIfExists) {
			// only removed from list
		} else {
			// insert into beginning of list
			recentLocTemplateIds.add(0, templateId);
		}

		// Each call adds at most one id, so dropping the last entry is enough to keep the list at
		// 10.
		if (recentLocTemplateIds.size() > 10) {
			recentLocTemplateIds.remove(recentLocTemplateIds.size() - 1);
		}
		
		// store project properties
		for (int i=0; i<recentLocTemplateIds.size(); i++) {
			// Stored as lastlocationtemplateid.0 to lastlocationtemplateid.n, in list order with
			// the newest first.
			setProjectProperty("lastlocationtemplateid." + i, recentLocTemplateIds.get(i).toString());
		}
	}
	
	/**
	 * in this location the add mapref is called
	 */
	private CmsLocation mapRefToLoc;

	public void setAddMapRefToLoc(CmsLocation newLoc) {
		this.mapRefToLoc = newLoc;
	}

	/**
	 * in this location the add mapref is called
	 * @param newLocId
	 */
	public void setAddMapRefToLocId(long newLocId) {
		this.mapRefToLocId = newLocId;
	}
	
	/**
	 * In this location the edit geometry action is active.
	 */
	private long editLocGeometryId;
	public void setEditLocGeometryId(long editLocGeometryId) {
		this.editLocGeometryId = editLocGeometryId;
	}
	
	boolean removeLocationWithObservation;

	public void setRemoveLocationWithObservation(boolean removeLocationWithObservation) {
		this.removeLocationWithObservation = removeLocationWithObservation;
	}
	
	private long copiedLocationId;
	public void setCopiedLocationId(long copiedLocationId) {
		this.copiedLocationId = copiedLocationId;
	}
		
	public ThemisFile toThemisFile() {
		return new ThemisFile(getProjectFolder(), getProjectElement().getTitle());
	}
	public void updateAllLocationNumbers(int startNum, String sortSql, ProgressHandler handler) {
		String sort;
		// By default locations are ordered by their plan's sort and then by element id. The LEFT
		// JOINs keep locations without a plan in the result.
		if (sortSql == null) {
			sort = "p.sort,l.idelement";
		} else {
			sort = sortSql;
		}
		ArrayList<Long> locationIds = getDatastorage().executeQuery(
				"SELECT l.idelement AS meta_id FROM tdtaelelocation AS l "
				+ "LEFT JOIN tdtarelation AS r on (l.idelement=r.elementfrom AND r.relationcode='locationplan') "
				+ "LEFT JOIN tdtaeleplan as p on (r.elementto=p.idelement) "
				+ "ORDER BY " + sort, true).getResultIds();
		
		// Progress starts at 1, and each step reports the count before it is incremented.
		int count = 1;
		handler.switchToDeterminate(locationIds.size());
		handler.progress(getResourceText("project.reset-location-numbers.progress", application.getLocale()), count);
		
		// Every location row, trashed ones included, is first set to startNum-1 before the loop
		// renumbers the locations in sort order. Trashed locations then get -1 inside the loop.
		getDatastorage().executeUpdate("UPDATE tdtaelelocation SET number = " + (startNum-1), true);
		
		for (long locationId:locationIds) {
			CmsLocation loc = (CmsLocation)loadElement(locationId,getUser());
			if (loc.isTrash()) {
				loc.setAttributeValue("number", "-1");
			} else {
				loc.createNewNumber();
			}
			loc.save();
			handler.progress(count++);
		}
		handler.done();
		application.getFilter().resetSearchResult();
		application.getActionProvider().invokeAction(ThemisAction.LOCATION_SAVED);
	}

	public void updateObservationNumbers(ProgressHandler handler) {
		List<DataRecord> locations = new CmsBasicSearch(this, getAdminUser(), "location")
			.search().getResult();
		handler.switchToDeterminate(locations.size());
		int count = 1;
		handler.progress(getResourceText("project.reset-observation-numbers.progress", application.getLocale()), count);
		for (DataRecord meta_record : locations) {
			CmsLocation loc = (CmsLocation)loadElement(meta_record.getLong("meta_id"), getAdminUser());
			loc.updateObservationNumbers();
			handler.progress(count++);
		}
		handler.done();
		application.getActionProvider().invokeAction(ThemisAction.OBSERVATION_SAVED);
	}

	public void setCurrentPlanId(long planId) {
		currentPlanId = planId;
		// The plan id is also stored as the project property "project.plan.loaded".
		setProjectProperty("project.plan.loaded", String.valueOf(planId));
	}

	public void setObservationListAttributes(List<String> attrCodes) {
		setProjectProperty("observationtable.display", String.join(",", attrCodes), true);
	}

	public final void setProjectProperty(String key, String value) {
		setProjectProperty(key, value, true);
	}
	/**
	 * sets a project related property
	 * @param key
	 * @param value
	 * @param isPrivate
	 */
	public final void setProjectProperty(String key, String value, boolean isPrivate) {
		// Properties can only be written while a project is open. Otherwise an error dialog is
		// shown and nothing is stored.
		if (isOpen()) {
			getDatastorage().setConfig(key, value);
		} else {
				application.getDialog().showErrorDialog("error.cannot-write-properites-without-project");
		}
	}
	public void setSelectedLocationId(long locationId) {
		selectedLocationIds.clear();
		selectedLocationIds.add(locationId);
		// keep the selected observation if it belongs to this location, else select its first observation
		if (selectedObservationIds.size()!=1|| !getDatastorage().hasRelation(locationId, selectedObservationIds.get(0), "locationobservation")) {
			clearSelectedObservationIds();
			ArrayList<Long> obsIds = getDatastorage().getRelationIds(locationId, "locationobservation", true);
			if (!obsIds.isEmpty()) {
				setSelectedObservationId(obsIds.get(0));
			}
		}
	}

	public void setSelectedLocationIds(ArrayList<Long> selectedLocationIds) {
		this.selectedLocationIds.clear();
		for (long locId:selectedLocationIds) {
			this.selectedLocationIds.add(locId);
		}
		// Selecting several locations always clears the observation selection.
		clearSelectedObservationIds();
	}

	/**
	 * @param username
	 */
	public void setUser(String username) {
		currentUser = createUser(username);
	}

	@Deprecated
	public boolean showAttribute(String code) {
		// these columns are hidden unless configured otherwise
		String[] hiddenByDefault = {"title", " control", "measure", "quantity", "locDimension", "freetext1", "freetext2",
				"freetext3", "risk"};
		// Codes in hiddenByDefault are hidden and all other codes are shown, unless the project
		// property "observationtable.column.<code>" says otherwise.
		String defaultValue = "show";
		for (String hidden : hiddenByDefault) {
			if (hidden.equals(code)) {
				defaultValue = "hide";
				break;
			}
		}
		return "show".equals(getProjectProperty("observationtable.column." + code, defaultValue));
	}

	@Override
	public String toString() {
		CmsProject project = getProjectElement();
		StringBuffer text = new StringBuffer();
		text.append(getResourceText("ThemisProject.project2.text", application.getLocale()));
		text.append(project.getTitle());
		text.append(getResourceText("ThemisProject.directory.text", application.getLocale()));
		text.append(getProjectFolder().getAbsolutePath());
		text.append(getResourceText("ThemisProject.lastEntry.text", application.getLocale()));
		text.append(Util.formatDate(getLastAccessDate(), Util.DATETIME_READ, getTimeZone()));
		LinkedHashMap<String, String> projectInfo = getProjectInfo();
		for (String key : projectInfo.keySet()) {
			text.append("\n  ");
			text.append(key);
			text.append(": ");
			text.append(projectInfo.get(key));
		}
		return text.toString();
	}

	public final void setProjectProperties(Properties p) {
		for (String key : p.stringPropertyNames()) {
			// the project code and the ontology version are not taken over
			if (!getProjectCode().equals(key) && !"ontologyversion".equals(key)) {
				setProjectProperty(key, p.getProperty(key));
			}
		}
	}
	/**
	 * used while saving as zip
	 */
	private ArrayList<String> zipEntries;
	private ArrayList<String> zipErrors;
	/**
	 * years of the events set as current
	 */
	private ArrayList<Integer> yearsForStatistics;
	
	/**
	 * Save observations and their related elements as zip
	 * @param observationIds
	 * @param currentEvent - written as event.xml if not null
	 * @param file - of a zip archive
	 * @param includeSetup - adds location groups, templates and their icons and infos as zip entries
	 * @param includePlans - includes all plans
	 * @param handler
	 * @return false if an existing file shall not be overwritten
	 */
	public boolean saveElementsAsZip(ArrayList<Long> observationIds, CmsElement currentEvent, File file, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup, 
			boolean includePlans, boolean includeTransientInformation, ProgressHandler handler) throws FileNotFoundException {
		return saveElementsAsZip(observationIds, currentEvent, file, false, isAnonymized, includeCurrentPlan, includeSetup, includePlans, includeTransientInformation, handler);
	}
	public boolean saveElementsAsZip(ArrayList<Long> observationIds, CmsElement currentEvent, File file, boolean planned, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup, 
			boolean includePlans, boolean includeTransientInformation, ProgressHandler handler) throws FileNotFoundException {
		// Asks before overwriting an existing file and returns false if the user declines. The
		// file stream is opened only after that check.
		if (file.exists() && !application.getDialog().showConfirmDialog("ask.overwrite-file")) {
			return false;
		} else {
			saveElementsAsZip(observationIds, currentEvent, new FileOutputStream(file), planned, isAnonymized, includeCurrentPlan, includeSetup, includePlans, includeTransientInformation, handler);
			return true;
		}
	}
	public void saveElementsAsZip(ArrayList<Long> observationIds, CmsElement currentEvent, FileOutputStream fos, boolean planned, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup,
			boolean includePlans, boolean includeTransientInformation, ProgressHandler handler) {
		ArrayList<Long> locationGroupIds = new ArrayList<>();
		ArrayList<Long> locationTemplateIds = new ArrayList<>();
		ArrayList<Long> observationTemplateIds = new ArrayList<>();
		ArrayList<Long> measureTemplateIds = new ArrayList<>();
		ArrayList<Long> iconIds = new ArrayList<>();
		ArrayList<Long> infoIds = new ArrayList<>();
		ArrayList<Long> obsInfoIds = new ArrayList<>();
		
		if (includeSetup) {
			// all other non location and non observation elements
			locationGroupIds = new CmsBasicSearch(this, getUser(), "locationgroup").search().getResultIds();
			locationTemplateIds = new CmsBasicSearch(this, getUser(), "locationtemplate").search().getResultIds();
			observationTemplateIds = new CmsBasicSearch(this, getUser(), "observationtemplate").search().getResultIds();
			measureTemplateIds = new CmsBasicSearch(this, getUser(), "measuretemplate").search().getResultIds();
	
			iconIds = getDatastorage().getRelationIds(locationTemplateIds, "locationtemplateicon", true);
			infoIds = getDatastorage().getRelationIds(locationTemplateIds, "locationtemplateinfo", true);
			obsInfoIds = getDatastorage().getRelationIds(observationTemplateIds, "observationtemplateinfo", true);
		}
		
		// Total number of progress steps. For example, 5 observations, 2 location groups, 3
		// location templates and 1 icon, plus 2 plans when includePlans is set, give 13.
		int statCounter = observationIds.size() + locationGroupIds.size() + locationTemplateIds.size() + observationTemplateIds.size() + measureTemplateIds.size() + iconIds.size() + infoIds.size() + obsInfoIds.size();
		if (includePlans) {
			statCounter += getPlans().size();
		}
		
		if (handler!=null) {
			handler.switchToDeterminate(statCounter);
		}
		int counterCounter = 0;
		
		zipEntries.clear();
		zipErrors.clear();
	
		ZipOutputStream zos = new ZipOutputStream(fos);
	
		// set version for compatibility of zip archive
		createZipEntry("version", "2", zos);
		createProjectZipEntry(zos);
	
		// adding the current event to the zip-file
		if (currentEvent!=null) createZipEntry("event.xml", currentEvent.toXML(), zos);
	
		createSettingsZipEntry(zos);		
		createKeytableZipEntry(zos);
		
		if (planned) {
			// marks the archive as holding a planned event
			createZipEntry("eventplanned", "true", zos);
		}
	
		// The nested calls run innermost first, so entries are written in this order: location
		// groups, location templates, observation templates, measure templates, icons, template
		// infos, observation template infos. Each call gets the running progress count and returns
		// the updated count for the next one. Only icons and infos pass true as the flag.
		if (includeSetup) {
			counterCounter = createElementZipEntries(
					obsInfoIds, zos, true, handler, createElementZipEntries(
							infoIds, zos, true, handler, createElementZipEntries(
									iconIds, zos, true, handler, createElementZipEntries(
											measureTemplateIds, zos, false, handler, createElementZipEntries(
													observationTemplateIds, zos, false, handler, createElementZipEntries(
															locationTemplateIds, zos, false, handler, createElementZipEntries(
																	locationGroupIds, zos, false, handler, counterCounter)))))));
		}
		if (includePlans) {
			createPlanZipEntry(zos);
		}
		CmsElement element;
		/**
		 * collect the related locations, infos and responsibles
		 */
		HashSet<Long> observationIfInfoElementIds = new HashSet<Long>();
		for (long eId : observationIds) {
			if (handler!=null) {
				handler.progress(counterCounter++);
			}
			element = loadElement(eId, getUser());
	
			// elements in the trash are skipped
			if (element.isTrash()) {
				continue;
			}
			if ("observation".equals(element.getElementcode())) {		
				// With an event given, the observation is reduced to that event's history and
				// uploads before it is written.
				if (currentEvent!=null) {
					CmsObservation observation = (CmsObservation)element;
					CmsHistory all = observation.getHistory((CmsEvent) currentEvent);
					observation.applyHistory(all);
					observation.restrictToHistoryUploads(all);
				}
				long locationId = element.getRelationAttribute("location").getFirstElementId();
				// A negative id means the observation has no location.
				if (locationId >= 0) observationIfInfoElementIds.add(locationId);
				observationIfInfoElementIds.addAll(element.getRelationAttribute("infos").getElementIds(false));
				observationIfInfoElementIds.addAll(element.getRelationAttribute("responsible").getElementIds(false));
			}
			// The current event element is not written again here, because it is already in the
			// archive as event.xml.
			if (currentEvent == null || currentEvent.getId() != eId) {
				createZipEntry(element, zos, true, includeTransientInformation);
			}
		}
		// add all related locations, infos and responsibles
		for (long Id : observationIfInfoElementIds) {
			if (!observationIds.contains(Id)) {
				createZipEntry(loadElement(Id, getUser()), zos, true, includeTransientInformation);
			}
		}
		// The stream is closed before any errors collected while writing entries are shown
		// together in one dialog.
		Util.closeStream(zos);
		
		if (!zipErrors.isEmpty()) {
			String errText = getResourceText("error.zip.creation") + ":";
			for (String zipError:zipErrors) {
				errText += "\n- " + zipError;
			}
			Dialogs.showErrorDialog(errText);
		}
	}

	/**
	 * saves the elements of an event as zip into the given stream
	 * @param fos
	 * @param eventId
	 * @param isPlanned
	 * @param isAnonymized
	 * @param includeSetup
	 * @param includePlans
	 * @param isTransient
	 */
	public void saveEventAsZip(FileOutputStream fos, long eventId, boolean isPlanned, boolean isAnonymized, boolean includeSetup, boolean includePlans, boolean isTransient) {
		saveEventAsZip(fos, eventId, isPlanned, isAnonymized, includeSetup, includePlans, isTransient, null);
	}
	public void saveEventAsZip(FileOutputStream fos, long eventId, boolean isPlanned, boolean isAnonymized, boolean includeSetup, boolean includePlans, boolean isTransient, ProgressHandler handler) {
		CmsEvent selectedEvent = (CmsEvent) loadElement(eventId, getUser());
		
		// If the event cannot be loaded, an error dialog is shown and nothing is written to the
		// stream.
		if (selectedEvent==null) {
			application.getDialog().showErrorDialog("error.no-event-found");
		} else {
			saveElementsAsZip(getEventElementIds(eventId), this.getCurrentEvent(), fos, isPlanned, isAnonymized, includeSetup, includePlans, isTransient, handler);
		} 
	}
	
	/**
	 * saves an event as zip
	 * @param file
	 * @param eventId
	 * @param isAnonymized 
	 * @param includeCurrentPlan 
	 * @param includeSetup 
	 * @param includePlans 
	 * @param isTransient 
	 * @return true on success
	 */
	public boolean saveEventAsZip(File file, long eventId, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup, boolean includePlans, boolean isTransient) throws FileNotFoundException {
		return saveEventAsZip(file, eventId, false, isAnonymized, includeCurrentPlan, includeSetup, includePlans, isTransient, null);
	}
	
	public boolean saveEventAsZip(File file, long eventId, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup, boolean includePlans, boolean isTransient, ProgressHandler handler) throws FileNotFoundException {
		return saveEventAsZip(file, eventId, false, isAnonymized, includeCurrentPlan, includeSetup, includePlans, isTransient, handler);
	}
	
	/**
	 * saves an event as zip
	 * @param file
	 * @param eventId
	 * @param planned - exports the planned observations of the event
	 * @param isAnonymized
	 * @param includeCurrentPlan
	 * @param includeSetup
	 * @param includePlans
	 * @param isTransient
	 * @param handler
	 * @return true on success
	 */
	public boolean saveEventAsZip(File file, long eventId, boolean planned, boolean isAnonymized, boolean includeCurrentPlan, boolean includeSetup, boolean includePlans, boolean isTransient, ProgressHandler handler) throws FileNotFoundException {
		CmsEvent selectedEvent = (CmsEvent) loadElement(eventId, getUser());
		
		// If the event cannot be loaded, an error dialog is shown and false is returned without
		// creating a file.
		if (selectedEvent==null) {
			application.getDialog().showErrorDialog("error.no-event-found");
			return false;
		} else {
			// For a planned export, the event's planned observations are saved instead of its
			// element ids.
			return saveElementsAsZip(
					planned ? selectedEvent.getPlannedObservationIds() : getEventElementIds(eventId), selectedEvent, file, planned, isAnonymized, includeCurrentPlan, includeSetup, includePlans, isTransient, handler);
		}

	}

	/**
	 * Element types by the code used for them in the storage.
	 */
	public enum Elementtype {
		CMS_PLAN("plan"),
		CMS_PLANFILE("planfile"),
		CMS_ICON("icon");

		private final String code;

		Elementtype(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

}
