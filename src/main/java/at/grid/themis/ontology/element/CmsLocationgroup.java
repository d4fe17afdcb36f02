package at.grid.themis.ontology.element;

import at.grid.cms.element.CmsElement;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Location group in a tree of groups. groupfullid holds the id path from the root, and
 * groupfullname holds the matching title path.
 */
public class CmsLocationgroup extends ThemisElement {

	long loadedParentGroup;

	ArrayList<CmsLocationTemplate> locationTemplates = new ArrayList<CmsLocationTemplate>();
	ArrayList<CmsObservationTemplate> observationTemplates = new ArrayList<CmsObservationTemplate>();

	public void addLocationTemplate(CmsLocationTemplate template) {
		this.locationTemplates.add(template);
	}

	public void addObservationTemplate(CmsObservationTemplate template) {
		this.observationTemplates.add(template);
	}

	@Override
	public void applyIdMapping(final long fromId, final long toId) {
		if (this.getLongAttribute("parentgroup").getLong() == fromId) {
			this.getLongAttribute("parentgroup").setValue(toId);
			// -2 can never match a real parent id, so the next preSave rebuilds the paths. The one
			// exception is when toId is itself -2.
			this.loadedParentGroup = -2;
		}
	}

	@Override
	public String getSummary() {
		return "";
	}

	@Override
	public String getTitle() {
		return this.getAttributeValue("title");
	}

	/**
	 * Compares against the parentgroup value captured in postLoad.
	 */
	public boolean hasParentGroupChanged() {
		return this.loadedParentGroup != this.getLongAttribute("parentgroup")
				.getLong();
	}

	@Override
	protected void afterTrash() {
		super.afterTrash();

		final List<Long> idsToTrash = this.getRelationAttribute(
				"locationtemplate").getElementIds(true);
		idsToTrash.addAll(this.getRelationAttribute("observationtemplate")
				.getElementIds(true));

		// Direct child groups are selected by their parentgroup column and are trashed with the
		// templates.
		idsToTrash.addAll(this
				.application
				.getDatastorage()
				.executeQuery(
						"select idelement as meta_id from tdtaelelocationgroup where parentgroup="
								+ this.getId(), true).getResultIds());

		for (final long idToTrash : idsToTrash) {
			CmsElement.moveToTrash(this.application, idToTrash,
					this.getCurrentUser());
		}
	}

	@Override
	public void postLoad() {
		// Snapshot used by hasParentGroupChanged to detect a move before saving.
		this.loadedParentGroup = this.getLongAttribute("parentgroup").getLong();
	}

	@Override
	public void preSave() {

		if (this.hasParentGroupChanged() || this.isNew()) {

			final String oldGroupFullId = this.getAttributeValue("groupfullid");
			// A parentgroup of 0 or below means this is a root group.
			if (this.getLongAttribute("parentgroup").getLong() > 0) {
				final CmsElement parentGroup = this.application.loadElement(
						this.getLongAttribute("parentgroup").getLong(), this
								.getCurrentUser());
				// If the parent cannot be loaded, both path attributes keep their previous values.
				if (parentGroup != null) {
					parentGroup.getIntegerAttribute("itemsort").getIntValue();
					// For example, parent "3.5." and this id 9 give "3.5.9.", and the name becomes
					// "Hall A / Room 2".
					this.setAttributeValue("groupfullid", parentGroup
							.getAttributeValue("groupfullid")
							+ this.getId() + ".");
					this.setAttributeValue("groupfullname", parentGroup
							.getAttributeValue("groupfullname")
							+ " / " + this.getTitle());
				}
			}
			else {
				this.setAttributeValue("groupfullid", this.getId() + ".");
				this.setAttributeValue("groupfullname", this.getTitle());
			}

			// Every row's groupfullid has the old path replaced by the new one, so stored paths
			// under this group follow the move.
			this.application.getDatastorage().executeUpdate(
					"UPDATE tdtaEleLocationgroup SET groupfullid = REPLACE(groupfullid,"
							+ Util.toSqlString(oldGroupFullId) + ","
							+ Util.toSqlString(this
									.getAttributeValue("groupfullid")) + ")",
					true);

		}
	}

	@Override
	public String toString() {
		return this.getTitle();
	}

}
