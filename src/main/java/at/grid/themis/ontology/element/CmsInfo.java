/*
 * Info element titled by title and summarised by comment; before saving it records into hasfiles
 * whether any files are uploaded and links the project's current event, if set.
 */
package at.grid.themis.ontology.element;

public class CmsInfo extends ThemisElement {

	public CmsInfo() {
		super();
	}

	@Override
	public String getSummary() {
		return getAttributeValue("comment");
	}

	@Override
	public String getTitle() {
		return getAttributeValue("title");
	}

	@Override
	protected void preSave() {
		super.preSave();
		getBooleanAttribute("hasfiles").setValue(
				getUploadAttribute("files").hasUploads());
		// Set reference to current event, if an event is active
		CmsEvent event = app.getProject().getCurrentEvent();
		if (event != null) {
			getRelationAttribute("event").add(event);
		}
	}

	@Override
	public String toString() {
		// Used where the element is shown as plain text, so it matches the title.
		return getTitle();
	}
}
