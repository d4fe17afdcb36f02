package at.grid.cms.util;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Export of elements to XML
 */
public class ExportXml {

    /**
     * Builds an export of the given elements plus the elements they relate to directly, one level
     * deep. Elements whose load reports isNew are skipped.
     *
     * @return the export element holding one child per exported element
     */
    public static Element export(CmsApplication app, List<Long> elementIds, CmsUser user) {

        Element parentXml = new Element("export");

        List<Long> ids = new ArrayList<Long>();
        List<Long> subIds = new ArrayList<Long>();

        // export elementIds
        for (long id : elementIds) {
            CmsElement element = app.loadElement(id, user);
            if (element.isNew() == false) {

                parentXml.addContent(element.toJDOMElement());
                ids.add(id);
                // export relations
                Iterator<RelationAttribute> relations = element.getRelationAttributes().iterator();
                while (relations.hasNext()) {
                    RelationAttribute att = relations.next();

                    for (Long idNext : att.getElementIds()) {
                        // Skips ids that were requested or already exported. Duplicates may still
                        // enter subIds.
                        if (!elementIds.contains(idNext) && !ids.contains(idNext)) {
                            subIds.add(idNext);
                        }
                    }
                }
            }
        }

        // export subIds (only one level)
        for (long id : subIds) {
            // Prevents a related id that occurs more than once from being exported twice.
            if (!ids.contains(id)) {
                CmsElement element = app.loadElement(id, user);
                if (element.isNew() == false) {
                    parentXml.addContent(element.toJDOMElement());
                    ids.add(id);
                }
            }
        }
        return parentXml;
    }
}
