/*
 * Event element with date, time, place and title, linked to history entries that tie it to
 * observations. afterSave pushes a changed date into each linked history and re-saves that
 * history's observation, using dateAfterLoad (set by postLoad) to detect the change. preSave turns
 * the free-text time into an integer timehours used when histories are ordered. Trash and remove
 * cascade to the histories and clear the project's current event when it is this one; sign locks
 * the event and attaches a signature file.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class CmsEvent extends ThemisElement {

	/**
	 * This is a copy of the event date as loaded or last saved. afterSave compares against it to detect a
	 * changed date, so it must not share the attribute's Date instance.
	 */
	private Date dateAfterLoad = null;

	public CmsEvent() {
		super();
	}

	@Override
	protected void afterSave() {
		super.afterSave();
		Date currentDate = getDateAttribute("date").getDate();
		// Without a date nothing is propagated and dateAfterLoad stays as it was.
		if (currentDate == null)
			return;

		// A newly created event has no dateAfterLoad, since only postLoad sets it, so its first
		// save updates every history.
		if (dateAfterLoad == null || !currentDate.equals(dateAfterLoad)) {
			for (long id : getRelationAttribute("histories").getElementIds()) {
				CmsElement history = getApplication()
						.loadElement(id, getCurrentUser());
				if (history == null) {
					continue;
				}

				// A history that has lost its observation is moved to trash instead of being
				// updated.
				if (history.getRelationAttribute("observation").isEmpty()) {
					history.moveToTrash();
					continue;
				}

				history.getDateAttribute("eventdate").setDate(
						getDateAttribute("date").getDate());
				history.save();

				// Finally we also re-calculate the observation to regard the
				// new date
				long oid = history.getRelationAttribute("observation")
						.getFirstElementId();
				CmsObservation observation = (CmsObservation) getApplication()
						.loadElement(oid, getCurrentUser());
				observation.setCurrentHistoryToBeIgnored();
				observation.save();
			}
			// Recorded only after the loop, so if a history or observation save throws, the next
			// save compares against the old date and repeats the propagation.
			dateAfterLoad = new Date(currentDate.getTime());
		}
	}

	public void getEventStatistics() {
	}

	public ArrayList<Long> getObservationIds() {
		ArrayList<Long> observations = new ArrayList<Long>();
		// Observations are found in two hops: this event's history ids over "historyevent", then
		// those histories' observation ids over "historyobservation".
		ArrayList<Long> histories = application.getDatastorage()
				.getRelationIds(getId(), "historyevent", false);
		observations = application.getDatastorage().getRelationIds(histories,
				"historyobservation", true);

		return observations;
	}

	public ArrayList<Long> getPlannedObservationIds() {
		return (ArrayList<Long>) getRelationAttribute("plannedobservations")
				.getElementIds(false);
	}

	@Override
	public String getSummary() {
		// Missing time or place is replaced by localized resource text, e.g. place "Hall" with no
		// time gives "Hall, " followed by the no-time text.
		String time = hasAttributeValue("time") ? getAttributeValue("time")
				: application.getResourceText("text.event.notime",
						app.getLocale());
		String place = hasAttributeValue("place") ? getAttributeValue("place")
				: application.getResourceText("text.event.noplace",
						app.getLocale());
		return place + ", " + time;
	}

	@Override
	public String getTitle() {
		// Builds "Title (date, time)", or "Title (date)" without a time and just the title without
		// a date; the sealed text is appended only when the event is both signed and locked.
		StringBuilder sb = new StringBuilder();
		sb.append(getAttributeValue("title"));
		if (hasAttributeValue("date")) {
			sb.append(" (");
			sb.append(getAttributeValue("date"));
			if (hasAttributeValue("time")) {
				sb.append(", ");
				sb.append(getAttributeValue("time"));
			}
			sb.append(")");
		}
		if (isSigned() && isLocked()) {
			sb.append(application.getResourceText("text.eventSealed",
					app.getLocale()));
		} else {
			isLocked();
		}
		return sb.toString();
	}

	public boolean isLocked() {
		return getAttributeValueBoolean("locked");
	}

	public boolean isSigned() {
		return getUploadAttribute("signature").hasUploads();
	}

	@Override
	public String moveToTrash() {
		return moveToTrash((ProgressHandler) null);
	}

	public String moveToTrash(ProgressHandler progressHandler) {
		// Clears the project's current event first so it does not keep pointing at a trashed
		// event.
		if (getProject2().getCurrentEventId() == getId()) {
			getProject2().setCurrentEvent(null);
		}
		for (long id : getRelationAttribute("histories").getElementIds()) {
			CmsElement.moveToTrash(getApplication(), id, getCurrentUser());
		}
		return super.moveToTrash();
	}

	@Override
	public void postCreate() {
		// When entered the first time, always automatically set date to today
		getDateAttribute("date").setDate(new Date());
		// In this class only sign sets the hidden locked flag.
		getAttribute("locked").setHidden(true);
	}

	@Override
	protected void postLoad() {
		dateAfterLoad = new Date(getDateAttribute("date").getDate().getTime());
	}

	@Override
	protected void preSave() {
		// Is the time specified as multiple hours like "16 - 18 Uhr" or
		// "10 bis 11:30 Uhr"?
		String time = getAttributeValue("time").split(" ")[0];
		String[] values = time.split("-");
		// Splitting "-" on "-" yields an empty array, so the whole token is used, fails to parse
		// and gives 0.
		String startTime = values.length > 0 ? values[0] : time;
		startTime = startTime.split(":")[0];
		int hours = 0;
		try {
			hours = Integer.parseInt(startTime);
			// minutes currently not used
		} catch (Exception ex) {
			// Ignore
		}
		// save begin time if available
		getIntegerAttribute("timehours").setValue(hours);
	}

	@Override
	public void remove() {
		// Events without histories are removed without asking; otherwise the dialog's answer
		// decides, and the message includes the number of linked histories.
		boolean result = true;
		if (!getRelationAttribute("histories").isEmpty()) {
			result = ThemisApplication
					.getInstance()
					.getDialog()
					.showConfirmDialog(
							"Es sind noch "
									+ getRelationAttribute("histories").size()
									+ " Beobachtungen für dieses Ereignis definiert, tatsächlich löschen?");
		}
		if (result) {
			if (getProject2().getCurrentEventId() == getId()) {
				getProject2().setCurrentEvent(null);
			}
			// Linked histories are removed before the event itself.
			for (long id : getRelationAttribute("histories").getElementIds()) {
				CmsElement.remove(getApplication(), id, getCurrentUser());
			}
			super.remove();
		}
	}

	public void sign(File signature) {
		getBooleanAttribute("locked").setValue(true);
		getUploadAttribute("signature").addUpload(signature);
		save(true, false);
	}

	@Override
	public boolean verifyElement() {
		boolean ok = super.verifyElement();
		// A missing date fails verification even when the superclass check passed.
		if (!hasAttributeValue("date")) {
			ThemisApplication.getInstance().getDialog()
					.showInfoDialog("Bitte geben Sie ein Datum an.");
			ok = false;
		}
		return ok;
	}
}
