/*
 * Holds a reusable measure text. applyTo appends that text to an observation's measure, and
 * setAttributes builds the template's title from an observation's measure.
 */
package at.grid.themis.ontology.element;

public class CmsMeasureTemplate extends ThemisElement {

	public void applyTo(final CmsObservation observation) {
		String oldMeasureText = observation.getAttributeValue("measure");
		// Existing text is kept and the template's text goes on a new line. The template's title
		// is used when its measure is empty.
		if (oldMeasureText.length() > 0) {
			oldMeasureText = oldMeasureText + "\n";
		}

		String newMeasureText = this.getAttributeValue("measure");
		if (newMeasureText == null || "".equals(newMeasureText)) {
			newMeasureText = this.getAttributeValue("title");
		}
		observation.setAttributeValue("measure", oldMeasureText
				+ newMeasureText);
	}

	@Override
	public String getSummary() {
		return "";
	}

	@Override
	public String getTitle() {
		return this.getAttributeValue("title");
	}

	public void setAttributes(final CmsObservation observation) {
		final String measure = observation.getAttributeValue("measure");
		// The title is at most the first 100 characters of the measure.
		this.setAttributeValue("title", measure.substring(0,
				Math.min(100, measure.length())));
	}

}
