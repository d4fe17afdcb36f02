/*
 * Base class for stored content elements that adds a license check and event tracking to saving.
 * save refuses to write without a sufficient license, takes an MD5 before the inherited save, and
 * when that save succeeds with a changed MD5 and an active event, links the element id to that
 * event. The last Properties given to setAttributes are kept so setAttributesFromProperties can
 * apply them again. toFormattedString writes the uuid and each visible data attribute as a
 * "##elementcode.attributecode##" line followed by the value.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.util.Properties;

public abstract class ThemisElement  extends CmsElement {
	Properties attributes;

	protected ThemisApplication app;

	public ThemisElement() {
		this.app = ThemisApplication.getInstance();
	}

	@Override
	public boolean save(boolean synchronize, boolean saveConflict) {
		if(ThemisLicense.isLessThanSpecialApplication(app)){
			ThemisLogger.logger.severe("Cannot save element, no license to edit content");
			return false;
		}
		// The hash is taken before saving so hasChanged can tell whether the save altered the
		// content.
		String md5 = getMD5();
		if (super.save(synchronize, saveConflict)) { // Standard Save
			if (hasChanged(md5)) {
				long currentEventId = getProject2().getCurrentEventId();
				// An event id of zero or below means no current event, so no reference is
				// recorded.
				if (currentEventId > 0) {
					getProject2().getDatastorage().addEventReference(currentEventId, getId());
				}
		    }
			return true;
		}

		return false;
	}

	@Override
	public void setAttributes(Properties attr) {
		super.setAttributes(attr);
		attributes = attr;
	}

	public void setAttributesFromProperties() {
		if (attributes != null) {
			setAttributes(attributes);
		}
	}

	public String toFormattedString() {
		StringBuilder sb = new StringBuilder();

		// Append the uuid
		sb.append("##");
		sb.append(getElementcode());
		sb.append(".");
		sb.append("uuid");
		sb.append("##");
		sb.append("\n");
		sb.append(getUUID().toString());
		sb.append("\n");

		// Each block is a header line followed by the value on the next line.
		for (CmsAttribute ca : getDataAttributes()) {
			// Attributes of type 17 and hidden attributes are skipped.
			if (ca.isOfType(CmsAttribute.SECTION) || ca.isHidden()) {
				continue;
			}
			
			sb.append("##");
			sb.append(getElementcode());
			sb.append(".");
			sb.append(ca.getCode());
			sb.append("##");
			sb.append("\n");
			sb.append(ca.getValue());
			sb.append("\n");
		}
		return sb.toString();
	}
	
	
	protected ThemisProject getProject2() {
	    return (ThemisProject) getApplication();
	  }

	protected ThemisApplication getAppInstance() {
		return ThemisApplication.getInstance();
	}
	
}
