/*
 * Copies observation attribute values between templates and observations in both directions.
 * applyTo fills an observation from the template, including a computed due date, the responsible
 * party and info links; setAttributes(CmsObservation) captures an observation's values into the
 * template. setAttributes(Properties) imports string values by attribute code, resolving keytable
 * terms, company names and info titles to ids, and creates missing terms and companies. postCreate
 * and postLoad call setAttributeVisibility, which hides and relabels attributes from the global
 * observation and location settings. Trashing a template also trashes the measure templates that
 * store its id in idlocation.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

public class CmsObservationTemplate extends ThemisElement {

	public void applyTo(final CmsObservation observation) {
		// A negative template type id makes the observation fall back to TYPE_DEFECT. The three
		// other key attributes are copied unchanged.
		long typeId = this.getKeyAttribute("type").getId();
		if (typeId < 0) {
			typeId = CmsObservation.TYPE_DEFECT;
		}
		observation.getKeyAttribute("type").setValue(typeId);

		observation.getKeyAttribute("observationtype").setValue(
				this.getKeyAttribute("observationtype").getId());
		observation.getKeyAttribute("priority").setValue(
				this.getKeyAttribute("priority").getId());
		observation.getKeyAttribute("topic").setValue(
				this.getKeyAttribute("topic").getId());
		observation.setAttributeValue("description", this
				.getAttributeValue("description"));
		observation.setAttributeValue("measure", this
				.getAttributeValue("measure"));
		observation.setAttributeValue("title", this.getAttributeValue("title"));
		observation.setAttributeValue("code", this.getAttributeValue("code"));
		observation.setAttributeValue("freetext1", this
				.getAttributeValue("freetext1"));
		observation.setAttributeValue("freetext2", this
				.getAttributeValue("freetext2"));
		observation.setAttributeValue("freetext3", this
				.getAttributeValue("freetext3"));
		observation.setAttributeValue("langtext1", this
				.getAttributeValue("langtext1"));
		observation.setAttributeValue("langtext2", this
				.getAttributeValue("langtext2"));
		observation.setAttributeValue("float1", this
				.getAttributeValue("float1"));
		observation.setAttributeValue("float2", this
				.getAttributeValue("float2"));
		observation.setAttributeValue("float3", this
				.getAttributeValue("float3"));
		observation.setAttributeValue("float4", this
				.getAttributeValue("float4"));
		observation.setAttributeValue("quantity", this
				.getAttributeValue("quantity"));

		// A repeat id of -1 becomes 1 on the observation. The template's duedate day count is
		// stored as the observation's repeatcount, the same field setAttributes(CmsObservation)
		// reads back.
		observation.getKeyAttribute("repeat").setValue(
				this.getKeyAttribute("repeat").getId() != -1 ? this
						.getKeyAttribute("repeat").getId() : 1);
		observation.setAttributeValue("repeatcount", this
				.getAttributeValue("duedate"));

		final int numDueDays = this.getIntegerAttribute("duedate")
				.getIntValue();

		// With a positive day count, ThemisApplication.applyPeriodToDate computes the due date
		// from the observation's current event date, the repeat id and that count. A count of zero
		// or below clears the due date.
		if (numDueDays > 0) {
			final int period = (int) this.getKeyAttribute("repeat").getId();
			observation.getDateAttribute("duedate").setDate(
					ThemisApplication.applyPeriodToDate(observation
							.findCurrentEvent().getDateAttribute("date")
							.getDate(), period, numDueDays));
		}
		else {
			observation.getDateAttribute("duedate").clear();
		}

		// Only the template's first responsible element is carried over. A template without one
		// clears the observation's responsible.
		if (this.getRelationAttribute("responsible").size() > 0) {
			observation.getRelationAttribute("responsible").set(
					this.getRelationAttribute("responsible").getFirstElement());
		}
		else {
			observation.getRelationAttribute("responsible").clear();
		}

		observation.getLongAttribute("templateid").setValue(this.getId());

		// The template's info links replace the observation's links rather than adding to them.
		final List<Long> infoIds = this.getRelationAttribute("infos")
				.getElementIds();
		observation.getRelationAttribute("infos").clear();
		for (final long infoId : infoIds) {
			observation.getRelationAttribute("infos").add(infoId);
		}

	}

	@Override
	public String getSummary() {
		return "";
	}

	@Override
	public String getTitle() {
		String title = this.getAttributeValue("title");
		// Without a title, the description is used. If it is longer than 60 characters, it is cut
		// at the first period within those 60, otherwise at the last space, otherwise at 60, and
		// "..." is added. Example: a 90-character description with its first period at index 25
		// gives those 25 characters plus "...".
		if (title == null || "".equals(title)) {
			/* show something... */
			title = this.getAttributeValue("description");
			if (title != null && title.length() > 60) {
				title = title.substring(0, 60);
				final int indexOf = title.indexOf(".");
				final int indexToCut = indexOf < 0 ? title.lastIndexOf(" ")
						: indexOf;
				title = title.substring(0, indexToCut < 0 ? 60 : indexToCut) + "...";
			}
		}
		// If there is still no text, for example with neither a title nor a description, a
		// localized placeholder is returned.
		if (title == null || "".equals(title)) {
			title = this.application.getResourceText(
					"text.observationtemplateWithoutTitle", this.app.getLocale());
		}

		return title;
	}

	@Override
	protected void afterTrash() {
		super.afterTrash();

		// Measure templates point at this template through their idlocation column, and each one
		// found is moved to trash.
		final Collection<Long> measureTemplateIds = this
				.application
				.getDatastorage()
				.executeQuery(
						"select idelement as meta_id from tdtaelemeasuretemplate where idlocation="
								+ this.getId(), true).getResultIds();
		for (final long measureTemplateId : measureTemplateIds) {
			CmsElement.moveToTrash(this.application, measureTemplateId,
					this.getCurrentUser());
		}

	}

	@Override
	protected void postCreate() {
		this.setAttributeVisibility();
		// New templates start as TYPE_DEFECT, the same default that applyTo uses for a negative
		// type.
		this.getKeyAttribute("type").setValue(CmsObservation.TYPE_DEFECT);
	}

	@Override
	protected void postLoad() {
		this.setAttributeVisibility();
	}

	/**
	 * Reads settings from ThemisApplication.getInstance(). Each configured observation attribute
	 * that has a non-empty code and exists on this element is hidden when the setting is not used,
	 * and it gets the configured label. Fixed rules for s5, done, repeat, duedate, locationgroup
	 * and location then follow.
	 */
	public void setAttributeVisibility() {

		final ThemisApplication themisApplication = ThemisApplication
				.getInstance();

		final Collection<ThemisAttribute> allAttributes = themisApplication
				.getSettings().getObservationAttributes();

		for (final ThemisAttribute themisAttribute : allAttributes) {
			if (themisAttribute.getCode() != null
					&& !"".equals(themisAttribute.getCode())
					&& this.hasAttribute(themisAttribute.getCode())) {
				this.getAttribute(themisAttribute.getCode()).setHidden(
						!themisAttribute.isUsed());
				this.getAttribute(themisAttribute.getCode()).setLabel(
						themisAttribute.getLabel());
			}
		}

		// The s5 attribute is hidden whenever infos is hidden.
		if (this.getAttribute("infos").isHidden()) {
			this.getAttribute("s5").setHidden(true);
		}

		this.getAttribute("done").setHidden(true);

		final ThemisAttribute attributeSetting = themisApplication
				.getSettings().getObservationAttribute("duedate");
		// repeat and duedate are shown only when the observation duedate setting is used.
		final boolean showObservationDueSettings = attributeSetting.isUsed();
		this.getAttribute("repeat").setHidden(!showObservationDueSettings);
		this.getAttribute("duedate").setHidden(!showObservationDueSettings);

		final boolean showLocationGroups = themisApplication.getSettings()
				.getLocationAttribute("group").isUsed();

		this.getAttribute("locationgroup").setHidden(!showLocationGroups);

		// This if/else decides the visibility of both attributes in every case, so exactly one of
		// them is visible. Location group is shown only when no location is set and groups are
		// enabled.
		if (!this.hasAttributeValue("location") && showLocationGroups) {
			this.getAttribute("locationgroup").setHidden(false);
			this.getAttribute("location").setHidden(true);
		}
		else {
			this.getAttribute("locationgroup").setHidden(true);
			this.getAttribute("location").setHidden(false);
		}

	}

	/**
	 * Reverse of applyTo: copies an observation's keys, texts, numbers, responsible party and info
	 * links into the template.
	 */
	public void setAttributes(final CmsObservation observation) {
		this.getKeyAttribute("observationtype").setValue(
				observation.getKeyAttribute("observationtype").getId());
		this.getKeyAttribute("type").setValue(
				observation.getKeyAttribute("type").getId());
		this.getKeyAttribute("priority").setValue(
				observation.getKeyAttribute("priority").getId());
		this.getKeyAttribute("topic").setValue(
				observation.getKeyAttribute("topic").getId());

		// A repeatcount that is set and not "0" becomes the template's day count, and a negative
		// repeat id becomes 1. Otherwise a set due date becomes a day count, counted by
		// Util.countDays from today's midnight to that date. With neither, the template's duedate
		// is left as it was.
		if (observation.hasAttributeValue("repeatcount")
				&& !observation.getAttributeValue("repeatcount").equals("0")) {
			final long repeat = observation.getKeyAttribute("repeat").getId();
			this.setAttributeValue("duedate", observation
					.getAttributeValue("repeatcount"));
			this.getKeyAttribute("repeat").setValue(repeat < 0 ? 1 : repeat);
		}
		else if (observation.getAttribute("duedate").hasValue()) {
			final Calendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			final int days = Util.countDays(cal, cal.getTime(), observation
					.getDateAttribute("duedate").getDate(), false);
			this.getIntegerAttribute("duedate").setValue(days);
		}

		// Unlike applyTo, an observation without a responsible party leaves the template's
		// responsible unchanged.
		if (observation.getRelationAttribute("responsible").size() > 0) {
			this.getRelationAttribute("responsible").set(
					observation.getRelationAttribute("responsible")
							.getFirstElement());
		}

		this.setAttributeValue("title", observation
				.getAttributeValue("title"));
		this.setAttributeValue("code", observation.getAttributeValue("code"));
		this.setAttributeValue("freetext1", observation
				.getAttributeValue("freetext1"));
		this.setAttributeValue("freetext2", observation
				.getAttributeValue("freetext2"));
		this.setAttributeValue("freetext3", observation
				.getAttributeValue("freetext3"));
		this.setAttributeValue("langtext1", observation
				.getAttributeValue("langtext1"));
		this.setAttributeValue("langtext2", observation
				.getAttributeValue("langtext2"));
		this.setAttributeValue("float1", observation
				.getAttributeValue("float1"));
		this.setAttributeValue("float2", observation
				.getAttributeValue("float2"));
		this.setAttributeValue("float3", observation
				.getAttributeValue("float3"));
		this.setAttributeValue("float4", observation
				.getAttributeValue("float4"));
		this.setAttributeValue("quantity", observation
				.getAttributeValue("quantity"));
		this.setAttributeValue("description", observation
				.getAttributeValue("description"));
		this.setAttributeValue("measure", observation
				.getAttributeValue("measure"));

		final List<Long> infoIds = observation.getRelationAttribute("infos")
				.getElementIds();
		this.getRelationAttribute("infos").clear();
		for (final long infoId : infoIds) {
			this.getRelationAttribute("infos").add(infoId);
		}

	}

	/**
	 * Values are keyed by attribute code. Keys that match no attribute, or attributes whose code
	 * starts with meta_, are ignored.
	 */
	@Override
	public void setAttributes(final Properties attributes) {

		for (final Object propoertyKeyObject : attributes.keySet()) {
			final String propKey = (String) propoertyKeyObject;
			final String propValue = attributes.getProperty(propKey);
			final CmsAttribute attr = this.getAttribute(propKey);
			if (attr != null && !attr.getCode().startsWith("meta_")) {
				/* 8: key attribute */
				if (attr.isOfType(CmsAttribute.KEY)) {
					final KeyAttribute keyAttr = (KeyAttribute) attr;
					final Keytable keytable = keyAttr.getKeytable();
					long idToSet = -1;
					// For the repeat keytable the value is a numeric id, not a term. An empty
					// value gives -1, and any id the keytable lacks in the current language leaves
					// the attribute unchanged.
					if ("repeat".equals(keytable.getCode())) {
						if (propValue != null && !"".equals(propValue)) {
							idToSet = Long.parseLong(propValue);
						}
						if (!keytable.hasId(idToSet, this.getLang())) {
							continue;
						}
					}
					else {
						// Other keytables are matched by term in the current language, and a
						// missing term is created. An empty value leaves the attribute unchanged.
						if (propValue != null && !"".equals(propValue)) {
							idToSet = keytable.getIdByTerm(propValue, this
									.getLang());
							if (idToSet < 0) {
								idToSet = keytable.getIdByTermAndCreate(propValue,
										this.getLang());
							}
						}
						else {
							continue;
						}
					}
					keyAttr.setValue(idToSet);
				}
				/* 14: relation attribute */
				else if (attr.isOfType(CmsAttribute.RELATION)) {
					long idToSet = -1;
					// responsible is looked up by company name. If there is no match, a new
					// company with that name is created and saved in the project, and its id is
					// set.
					if ("responsible".equals(attr.getCode())
							&& propValue != null && !"".equals(propValue)) {
						final DataRecord row = this
								.application
								.getDatastorage()
								.executeQuery(
										"SELECT idelement FROM tdtaEleCompany WHERE name="
												+ Util.toSqlString(propValue),
										true).firstRow();
						if (row == null) {
							final CmsCompany createElement = (CmsCompany) this
									.getProject2().createElement("company");
							createElement.setAttributeValue("name", propValue);
							createElement.save();
							idToSet = createElement.getId();
						}
						else {
							idToSet = row.getLong("idelement");
						}
						((RelationAttribute) attr).set(idToSet);
						continue;
					}
					else if ("infos".equals(attr.getCode()) && propValue != null
							&& !"".equals(propValue)) {
						// infos takes the id of the info whose title equals the value. With no
						// match, or for other relation codes or empty values, the relation is left
						// untouched.
						final DataRecord row = this
								.application
								.getDatastorage()
								.executeQuery(
										"SELECT idelement FROM tdtaEleInfo WHERE title="
												+ Util.toSqlString(propValue),
										true).firstRow();
						if (row == null) {
							/* no match */
							continue;
						}
						idToSet = row.getLong("idelement");
						((RelationAttribute) attr).set(idToSet);
						continue;
					}
				}
				else {
					// Every other attribute type takes the raw string value.
					attr.setValue(propValue);
				}
			}
		}
	}

}
