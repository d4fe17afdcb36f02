package at.grid.themis.ontology.element;

import java.util.Date;

public class CmsAction extends ThemisElement {

	public CmsAction() {
		super();
	}

	@Override
	public String getSummary() {
		return getAttributeValue("actiontext");
	}

	@Override
	public String getTitle() {
		return getAttributeValue("actiontitle");
	}

	/**
	 * new Date() stores the current time of day as well, not just today's date.
	 */
	@Override
	protected void postCreate() {
		// When entered the first time, always automatically set date to today
		getDateAttribute("datetime").setDate(new Date());
	}
}
