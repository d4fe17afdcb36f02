/*
 * Company element titled by its name, summarised by phone and email; on save it links itself to
 * the project's current event, if one is set.
 */
package at.grid.themis.ontology.element;

public class CmsCompany extends ThemisElement {

	public CmsCompany() {
		super();
	}

	@Override
	public String getSummary() {
		String email = getAttributeValue("email");
		String phone = getAttributeValue("tel");
		// The comma appears only when both phone and email have values.
		return phone
				+ (hasAttributeValue("email") && hasAttributeValue("tel") ? ", "
						: "") + email;
	}

	@Override
	public String getTitle() {
		return getAttributeValue("name");
	}

	@Override
	public void preSave() {
		super.preSave();
		CmsEvent event = app.getProject().getCurrentEvent();
		if (event != null) {
			getRelationAttribute("event").add(event);
		}
	}
}
