/*
 * Keeps location groups as a tree stored in the parentgroup attribute and maintains two derived
 * path strings per group, groupfullid and groupfullname. postLoad records the parent id. preSave
 * compares the current parent against that record, or sees a new element, and rebuilds this
 * group's paths from its parent; it then rewrites the stored paths of every descendant row in
 * tdtaEleLocationgroup. applyIdMapping repoints the parent and resets the record so the next save
 * recomputes the paths. Trashing a group also trashes its related templates and its direct child
 * groups.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataStorage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class CmsLocationgroup extends ThemisElement {

	/**
	 * Parent id as it was at postLoad. applyIdMapping sets it to -2, so the next preSave treats
	 * the parent as changed.
	 */
	long loadedParentGroup;

	/**
	 * Filled in call order by the two add methods; ArrayList keeps duplicates.
	 */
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

	public boolean hasParentGroupChanged() {
		return this.loadedParentGroup != this.getLongAttribute("parentgroup")
				.getLong();
	}

	@Override
	protected void afterTrash() {
		super.afterTrash();

		// Collects ids from both template relations and from groups whose parentgroup is this id,
		// then moves each one to trash. Only direct child groups are found by this query.
		final List<Long> idsToTrash = this.getRelationAttribute(
				"locationtemplate").getElementIds(true);
		idsToTrash.addAll(this.getRelationAttribute("observationtemplate")
				.getElementIds(true));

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
		this.loadedParentGroup = this.getLongAttribute("parentgroup").getLong();
	}

	@Override
	public void preSave() {

		// Paths are rebuilt only when the parent differs from the loaded value or the group is
		// new. The old values are read first because the descendant update below uses them as the
		// prefix to replace.
		if (this.hasParentGroupChanged() || this.isNew()) {

			final String oldGroupFullId = this.getAttributeValue("groupfullid");
			final String oldGroupFullName = this.getAttributeValue("groupfullname");
			if (this.getLongAttribute("parentgroup").getLong() > 0) {
				final CmsElement parentGroup = this.application.loadElement(
						this.getLongAttribute("parentgroup").getLong(), this
								.getCurrentUser());
				if (parentGroup != null) {
					parentGroup.getIntegerAttribute("itemsort").getIntValue();
					// Example: parent groupfullid 3.7. and this id 12 give 3.7.12.; the name is
					// the parent's full name, then " / ", then this title. If the parent can't be
					// loaded, both paths keep their old values.
					this.setAttributeValue("groupfullid", parentGroup
							.getAttributeValue("groupfullid")
							+ this.getId() + ".");
					this.setAttributeValue("groupfullname", parentGroup
							.getAttributeValue("groupfullname")
							+ " / " + this.getTitle());
				}
			}
			else {
				// A parentgroup of 0 or below makes this a root group, so its path is just its own
				// id followed by a dot.
				this.setAttributeValue("groupfullid", this.getId() + ".");
				this.setAttributeValue("groupfullname", this.getTitle());
			}

			// Every group whose groupfullid starts with the old path gets that prefix, and the
			// matching groupfullname prefix, replaced, so stored paths under this group follow the move.
			if (oldGroupFullId != null && oldGroupFullId.length() > 0) {
				final String newGroupFullId = this.getAttributeValue("groupfullid");
				final String newGroupFullName = this.getAttributeValue("groupfullname");
				final DataStorage storage = this.application.getDatastorage();
				try {
					final Connection con = storage.getConnection();
					try (PreparedStatement find = con.prepareStatement(
							"SELECT idelement, groupfullid, groupfullname FROM tdtaEleLocationgroup WHERE groupfullid LIKE ? AND idelement <> ?");
							PreparedStatement update = con.prepareStatement(
									"UPDATE tdtaEleLocationgroup SET groupfullid = ?, groupfullname = ? WHERE idelement = ?")) {
						// Because each path ends in a dot, the pattern 3.7.12.% matches 3.7.12.40.
						// but not 3.7.120.; the group itself is excluded by its id.
						find.setString(1, oldGroupFullId + "%");
						find.setLong(2, this.getId());
						try (ResultSet rs = find.executeQuery()) {
							while (rs.next()) {
								String name = rs.getString("groupfullname");
								if (oldGroupFullName != null && name != null && name.startsWith(oldGroupFullName)) {
									name = newGroupFullName + name.substring(oldGroupFullName.length());
								}
								// Example: old prefix 3.7.12. and new prefix 5.12. turn a child's
								// 3.7.12.40. into 5.12.40. A name is rewritten only when it starts
								// with the old full name.
								update.setString(1, newGroupFullId + rs.getString("groupfullid").substring(oldGroupFullId.length()));
								update.setString(2, name);
								update.setLong(3, rs.getLong("idelement"));
								update.executeUpdate();
							}
						}
					} finally {
						// Try-with-resources closes both statements before this block returns the
						// connection. An SQLException is only logged, and this group's own new
						// paths stay set.
						storage.freeConnection(con);
					}
				} catch (final SQLException e) {
					this.application.getLogger().log(Level.WARNING, "Cannot move the paths below group " + this.getId(), e);
				}
			}

		}
	}

	@Override
	public String toString() {
		return this.getTitle();
	}

}
