/*
 * Icon element titled by its title attribute, with an always-empty summary.
 */
package at.grid.themis.ontology.element;

public class CmsIcon extends ThemisElement {

	public CmsIcon() {
		super();
	}

	@Override
	public String getSummary() {
		return "";
	}

	@Override
	public String getTitle() {
		return getAttributeValue("title");
	}
}
