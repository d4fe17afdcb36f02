/*
 * History entry linking one event to one observation, holding copies of the event's date and
 * timehours together with observation fields. setEventAndObservation fills these copies, so
 * isLaterThan can order histories chronologically from its own attributes, falling back to event
 * ids on ties. After this entry is trashed or removed, the linked observation is trashed or
 * removed when this was its only history, and re-saved otherwise. preSave copies the responsible
 * element's title into a plain text attribute.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.ThemisUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CmsHistory extends ThemisElement {

	// Compares event date and hour with the given ones: 1 if later, -1 if
	// earlier, 0 if equal or not comparable
	private int isLaterThan(Date refDate, int refTimeHours) {
		if (refDate == null || !hasAttributeValue("eventdate")) {
			return 0;
		}

		Date date = getDateAttribute("eventdate").getDate();
		// Dates are compared by calendar day, so the same day stored with different times counts as
		// the same date, and timehours decides.
		Calendar cal = Calendar.getInstance();
		// Day comparison uses the default time zone's calendar, so two instants on the same local
		// day with different clock times count as the same date.
		cal.setTime(date);
		Calendar refCal = Calendar.getInstance();
		refCal.setTime(refDate);
		boolean result = cal.get(Calendar.YEAR) == refCal.get(Calendar.YEAR)
				&& cal.get(Calendar.DAY_OF_YEAR) == refCal.get(Calendar.DAY_OF_YEAR);
		if (result) {
			// Same day: timehours decides, e.g. 10 against a reference of 14 gives -1, and 14
			// against 14 gives 0.
			if (getIntegerAttribute("timehours").getIntValue() == refTimeHours) {
				return 0;
			} else {
				result = getIntegerAttribute("timehours").getIntValue() > refTimeHours;
				return result ? 1 : -1;
			}
		} else {
			// Different days: the full instants are compared, e.g. 3 March against 2 March gives
			// 1.
			result = date.after(refDate);
			return result ? 1 : -1;
		}
	}

	public CmsHistory() {
		super();
	}

	public CmsEvent getEvent() {
		long id = getRelationAttribute("event").getFirstElementId();
		// A non-positive id means no event is linked, so null is returned without loading.
		if (id > 0) {
			return (CmsEvent) application.loadElement(id, getCurrentUser());
		} else {
			return null;
		}
	}

	public long getEventId() {
		return getRelationAttribute("event").getFirstElementId();
	}

	public ArrayList<UploadItem> getImageUploadItems() {
		ArrayList<UploadItem> result = new ArrayList<UploadItem>();
		for (UploadItem item : getUploadAttribute("files").getUploadItems()) {
			if (item.isImage())
				result.add(item);
		}
		return result;
	}

	/**
	 * Key which identifies the relation between event and observation.
	 */
	public String getKey() {
		// An event with id 12 and an observation with id 34 give "12.34".
		return getEventId() + "." + getObservationId();
	}

	public long getObservationId() {
		return getRelationAttribute("observation").getFirstElementId();
	}

	@Override
	public String getSummary() {
		return getAttributeValue("description");
	}

	@Override
	public String getTitle() {
		String title = "";
		// Example: observation "Check roof" with event "Meeting (…)" gives "Check roof [Meeting
		// (…)]"; without an event the observation title is returned, or "-" when there is none.
		if (!getRelationAttribute("observation").isEmpty()) {
			title = getRelationAttribute("observation").getFirstElementTitle();
		}
		if (!getRelationAttribute("event").isEmpty()) {
			title += " ["
					+ getRelationAttribute("event").getFirstElementTitle()
					+ "]";
			return title;
		}
		if ("".equals(title)) {
			return "-";
		} else {
			return title;
		}
	}

	public boolean hasImages() {
		return getImageUploadItems().size() > 0;
	}

	public boolean isLaterThan(CmsEvent refElem) {
		int result = isLaterThan(refElem.getDateAttribute("date").getDate(),
				refElem.getIntegerAttribute("timehours").getIntValue());
		// Equal day and hour fall back to event ids, so the history of the event with the higher
		// id is later; equal ids give false.
		if (result == 0)
			// Date and time are equal, compare the event ids
			return getEventId() > refElem.getId();
		else
			return result > 0;
	}

	public boolean isLaterThan(CmsHistory refElem) {
		int result = isLaterThan(
				refElem.getDateAttribute("eventdate").getDate(), refElem
						.getIntegerAttribute("timehours").getIntValue());
		if (result == 0)
			// Date and time are equal, compare the event ids
			return getEventId() > refElem.getEventId();
		else
			return result > 0;
	}

	@Override
	protected void afterTrash() {
		super.afterTrash();
		CmsElementSummary observation = getRelationAttribute("observation")
				.getFirstElement();
		if (observation != null) {
			CmsObservation obs = (CmsObservation) observation.getElement();
			if (obs != null) {
				List<Long> histories = obs.getRelationAttribute("histories")
						.getElementIds(false);
				// && binds tighter than ||, so the observation is trashed when it has no histories
				// or this entry is its only one.
				if (histories.isEmpty() || histories.contains(getId())
						&& histories.size() == 1) {
					obs.moveToTrash();
				} else {
					observation.save();
				}
			}
		}
	}

	@Override
	protected void afterRemove() {
		super.afterRemove();
		CmsElementSummary observation = getRelationAttribute("observation")
				.getFirstElement();
		if (observation != null) {
			CmsObservation obs = (CmsObservation) observation.getElement();
			if (obs != null) {
				// Same rule as afterTrash, but checked against getHistories instead of the
				// relation ids.
				if (obs.getHistories().size() == 1
						&& obs.getHistories().get(0).getId() == getId()) {
					obs.remove();
				} else if (obs.getHistories().isEmpty()) {
					obs.remove();
				} else {
					obs.save();
				}
			}
		}
	}

	@Override
	protected void preSave() {
		// Stores the responsible element's title as text so it can be read without following the
		// relation.
		setAttributeValue("responsibletxt", getRelationAttribute("responsible")
				.getFirstElementTitle());
	}

	public void setEventAndObservation(CmsEvent event, CmsObservation observ) {
		getRelationAttribute("event").clear();
		// Each relation is cleared before adding, so the history keeps exactly one event and one
		// observation.
		getRelationAttribute("event").add(event);
		getRelationAttribute("observation").clear();
		getRelationAttribute("observation").add(observ);

		setAttributeValue("description",
				observ.getAttributeValue("description"));

		getRelationAttribute("responsible").clear();
		getRelationAttribute("responsible").add(
				observ.getRelationAttribute("responsible").getFirstElement());
		getDateAttribute("duedate").setDate(
				((DateAttribute) observ.getAttribute("duedate")).getDate());
		getBooleanAttribute("done").setValue(
				observ.getBooleanAttribute("done").isSet());

		// The event's date and timehours are copied here because isLaterThan reads only this
		// history's eventdate and timehours.
		getDateAttribute("eventdate").setDate(
				event.getDateAttribute("date").getDate());
		getIntegerAttribute("timehours").setValue(
				event.getIntegerAttribute("timehours").getIntValue());
	}

	public String toString(String timeHeader, String newLine) {
		ThemisSettings settings = ThemisApplication.getInstance().getSettings();
		ArrayList<ThemisAttribute> attributes = new ArrayList<ThemisAttribute>();
		// Keeps used observation attributes except title, repeat and repeatunit; editor is added
		// even when not marked used.
		for (ThemisAttribute attribute : settings.getObservationAttributes()) {
			if (attribute.isUsed() && !"title".equals(attribute.getId())
					&& !"repeat".equals(attribute.getId())
					&& !"repeatunit".equals(attribute.getId()))
				attributes.add(attribute);
			if ("editor".equals(attribute.getId()))
				attributes.add(attribute);
		}
		String result = ThemisUtil.toString(this, timeHeader, newLine, true,
				attributes, true);
		if (settings.getImageForObservation()) {
			result += newLine
					+ "<b>"
					+ application.getResourceText("text.files", getCurrentUser()
							.getCurrentLocale()) + ":</b>";
			// File names follow the bold label, each prefixed by two spaces with no line break
			// between them.
			for (UploadItem item : getUploadAttribute("files").getUploadItems()) {
				result += "  " + item.getName();
			}
		}

		return result;
	}
}
