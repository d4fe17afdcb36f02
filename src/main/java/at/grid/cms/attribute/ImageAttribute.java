/*
 * Renders an upload attribute as HTML images. getValue walks the inherited upload items and emits
 * one img tag per item, in iteration order and with no separator. With no items the result is the
 * empty string. Everything else, including loading the items, comes from the parent class.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;

import java.util.Iterator;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class ImageAttribute extends UploadAttribute {

    public ImageAttribute(CmsApplication application, CmsElement parent, Element element) throws DataConversionException {
        super(application, parent, element);
    }

    @Override
    public int getType() {
        return IMAGE;
    }

    @Override
    public String getValue() {
        StringBuffer out = new StringBuffer();
        for (Iterator<UploadItem> i=uploadItems.iterator(); i.hasNext(); ) {
            UploadItem item = i.next();
            // Each item builds its own URL from the servlet URL with "element" appended as the
            // base.
            out.append("<img src=\"" + item.getUrl(application.getServletUrl() + "element") + "\">");
        }
        return out.toString();
    }


}
