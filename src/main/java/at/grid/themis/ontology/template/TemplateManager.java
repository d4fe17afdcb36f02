package at.grid.themis.ontology.template;

import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The templates of one project: loads template catalogues into it and answers the look-ups of
 * location groups, location, observation and measure templates and contacts. Look-ups return the
 * records sorted by title, with meta_id and meta_title; ids below 0 stand for "none".
 */
public class TemplateManager {

	/**
	 * The parent to pass to getLocationGroups for all groups.
	 */
	public static final long ALL_GROUPS = -99;

	private final ThemisApplication application;
	private final ThemisProject project;

	public TemplateManager(ThemisApplication application, ThemisProject project) {
		this.application = application;
		this.project = project;
	}

	/**
	 * Reads a template spreadsheet in the layout TemplateReaderOldVersions knows into the project.
	 * The stream is closed. The progress may be null.
	 */
	public void loadTemplatesFromXls(InputStream in, ProgressHandler progress) throws IOException {
		File file = File.createTempFile("templates", ".xlsx");
		try {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			TemplateReaderOldVersions reader = new TemplateReaderOldVersions();
			reader.app = application;
			reader.project = project;
			reader.loadTemplatesXlSv1(file);
		} finally {
			in.close();
			file.delete();
			if (progress != null) {
				progress.done();
			}
		}
	}

	/**
	 * Imports the templates of a .themis archive packaged under the given resource path. The
	 * archive's settings and project element are left out.
	 */
	public void loadTemplatesFromZIP(String resource) {
		URL url = getClass().getResource(resource);
		if (url == null) {
			application.getDialog().showErrorDialog("Vorlage nicht gefunden");
			return;
		}
		File file = null;
		try (InputStream in = url.openStream()) {
			// outside the project's temp folder, which the import empties
			file = File.createTempFile("templates", ".zip");
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			String error = project.importZip(file, false, true, false);
			if (error != null) {
				application.getDialog().showErrorDialog(error);
			}
		} catch (Exception e) {
			application.getDialog().showErrorDialog(e.getMessage());
		} finally {
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Ids of the location groups titled term (case ignored); groups in different branches may
	 * share a title.
	 */
	public List<Long> getLocationGroupId(String term) {
		List<Long> ids = new ArrayList<>();
		for (DataRecord record : search(ThemisProject.CMS_LOCATIONGROUP)) {
			if (term != null && term.trim().equalsIgnoreCase(record.getString("meta_title", "").trim())) {
				ids.add(record.getLong("meta_id"));
			}
		}
		return ids;
	}

	/**
	 * The groups below parent, the root groups for a parent of 0 or below, all groups for
	 * ALL_GROUPS.
	 */
	public List<DataRecord> getLocationGroups(long parent) {
		List<DataRecord> groups = new ArrayList<>();
		for (DataRecord record : search(ThemisProject.CMS_LOCATIONGROUP, "parentgroup")) {
			long parentgroup = record.getLong("parentgroup", 0L);
			if (parent == ALL_GROUPS || (parent <= 0 ? parentgroup <= 0 : parentgroup == parent)) {
				groups.add(record);
			}
		}
		return groups;
	}

	/**
	 * The location templates of a group, those without a group for an id below 0.
	 */
	public List<DataRecord> getLocationTemplates(long groupId) {
		return filter(search(ThemisProject.CMS_LOCATIONTEMPLATE, "locationgroup"), "idlocationgroup", groupId);
	}

	/**
	 * The observation templates of a location template. Without one (id below 0), those that
	 * belong to no location template, of the group or, for a group id below 0, of no group. The
	 * column type holds the id of the template's type (1 for a defect).
	 */
	public List<DataRecord> getObservationTemplates(long groupId, long locationTemplateId) {
		CmsSqlSearch search = createSearch(ThemisProject.CMS_OBSERVATIONTEMPLATE, "location", "locationgroup");
		search.addSelectKeyId(project.getDefaultElement(ThemisProject.CMS_OBSERVATIONTEMPLATE).getAttribute("type"));
		List<DataRecord> templates = filter(search.search().getResult(), "idlocation", locationTemplateId);
		if (locationTemplateId < 0) {
			templates = filter(templates, "idlocationgroup", groupId);
		}
		for (DataRecord record : templates) {
			record.put("type", record.get("idtype"));
		}
		return templates;
	}

	/**
	 * The measure templates of an observation template.
	 */
	public List<DataRecord> getMeasureTemplates(long observationTemplateId) {
		return filter(search(ThemisProject.CMS_MEASURETEMPLATE, "observationtemplate"), "idobservationtemplate", observationTemplateId);
	}

	/**
	 * Every contact (company) by its title, sorted by title.
	 */
	public Map<String, Integer> loadExistingContacts() {
		Map<String, Integer> contacts = new LinkedHashMap<>();
		for (DataRecord record : search(ThemisProject.CMS_COMPANY)) {
			contacts.put(record.getString("meta_title", ""), record.getInt("meta_id"));
		}
		return contacts;
	}

	/**
	 * The records whose column holds id; an id below 0 takes those with no value there.
	 */
	private static List<DataRecord> filter(List<DataRecord> records, String column, long id) {
		List<DataRecord> result = new ArrayList<>();
		for (DataRecord record : records) {
			long value = record.getLong(column, -1L);
			if (id < 0 ? value < 0 : value == id) {
				result.add(record);
			}
		}
		return result;
	}

	private List<DataRecord> search(String elementtype, String... attributes) {
		return createSearch(elementtype, attributes).search().getResult();
	}

	private CmsSqlSearch createSearch(String elementtype, String... attributes) {
		CmsSqlSearch search = new CmsSqlSearch(project, project.getUser(), false);
		search.setElementtypes(elementtype);
		search.addSelectMeta();
		for (String code : attributes) {
			search.addSelectAttribute(project.getDefaultElement(elementtype).getAttribute(code));
		}
		search.setSort("meta_title_upper");
		return search;
	}
}
