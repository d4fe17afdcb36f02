/*
 * Abstract base for the items that make up a PDF report specification, together with the factory
 * that rebuilds them from XML. fromXml picks a subclass from the element name and copies the
 * attributes or text that subclass needs, while each subclass's toXml writes the matching element
 * back. label holds the display text that each subclass constructor sets and toString returns.
 */
package at.grid.themis.ontology.export;

import at.grid.util.Util;

import org.jdom.Element;

/**
 * PdfContent stands for all the content which can be integrated into the PDF specification.
 */
public abstract class PdfContent {

    /**
     * Creates PdfContent out of XML.
     * 
     * @param e
     *            the e
     * @return the pdf content
     */
    public static PdfContent fromXml(final Element e) {
        // A null element yields null, as does any unknown name below.
        if (e == null) {
            return null;
        }

        PdfContent content = null;
        final String id = e.getName();

        // The element name is lowercased before matching, so 'Table' and 'TABLE' both build a
        // table, whereas the filter values below are compared exactly.
        switch (id.toLowerCase()) {
            case "table":
                content = new PdfContentTable();
                final PdfContentTable cTable = (PdfContentTable)content;
                // setLayoutName also rebuilds the label; a missing layout attribute gives null and
                // the label 'Keine Tabelle'.
                cTable.setLayoutName(e.getAttributeValue("layout"));

                final String filterString = e.getAttributeValue("filter");
                if (filterString != null) {
                    final ReportSpecification.ListFilter filter;
                    switch (filterString) {
                        case "duedate":
                            filter = ReportSpecification.ListFilter.DUEDATE;
                            break;
                        case "todo":
                            filter = ReportSpecification.ListFilter.TODO;
                            break;
                        case "mangel":
                            filter = ReportSpecification.ListFilter.MANGEL;
                            break;
                        default:
                            filter = null;
                            break;
                    }
                    // An unrecognised filter value leaves the table's filter at null, the same as
                    // an absent attribute.
                    if (filter != null) {
                        cTable.setFilter(filter);
                    }
                }

                final String pagebreakString = e.getAttributeValue("pagebreak");
                if (pagebreakString != null) {
                    // The attribute is parsed through Util.parseInt with 0 as its fallback, and
                    // the number is mapped to a pagebreak; without the attribute, pagebreak stays
                    // null.
                    cTable.setPagebreak(ReportSpecification.ListPagebreak.getPagebreak(Util.parseInt(pagebreakString, 0)));
                }
                break;

            case "paragraph":
                content = new PdfContentParagraph();
                ((PdfContentParagraph)content).setText(e.getText());
                break;

            case "signature":
                content = new PdfContentSignature();
                break;

            case "pagebreak":
                content = new PdfContentPagebreak();
                break;

            case "title":
                content = new PdfContentTitle();
                break;

            case "headerreport":
                content = new PdfContentHeaderReport();
                break;

            case "headerproject":
                content = new PdfContentHeaderProject();
                break;

            case "headerevent":
                content = new PdfContentHeaderEvent();
                break;

            case "titlepage":
                content = new PdfContentTitlepage();
                final PdfContentTitlepage cTitlepage = (PdfContentTitlepage)content;
                // The fields default to true in PdfContentTitlepage, but here an absent attribute
                // reads as 'false', so only the exact text 'true' enables a flag; toXml always
                // writes all four, so a written titlepage reads back unchanged.
                cTitlepage.withImage = "true".equals(e.getAttributeValue("withImage", "false"));
                cTitlepage.withEventDetails = "true".equals(e.getAttributeValue("withEventDetails", "false"));
                cTitlepage.withProjectDetails = "true".equals(e.getAttributeValue("withProjectDetails", "false"));
                cTitlepage.withReportHeader = "true".equals(e.getAttributeValue("withReportHeader", "false"));
                break;

            case "heading1":
                // setText is inherited from PdfContentParagraph, which both heading classes
                // extend.
                content = new PdfContentHeading1();
                ((PdfContentHeading1)content).setText(e.getText());
                break;

            case "heading2":
                content = new PdfContentHeading2();
                ((PdfContentHeading2)content).setText(e.getText());
                break;
            default:
                break;
        }

        return content;
    }

    String label;

    /**
     * Creates a PdfContent-Object containing the same values as this instance. Used to properly copy this instance.
     * 
     * @return PdfContent
     */
    public abstract PdfContent getNewInstance();

    /**
     * Returns the label.
     */
    @Override
    public String toString() {
        return this.label;
    }

    /**
     * Create a new XML-Element containing this content.
     * 
     * @return XML_Element
     */
    public abstract Element toXml();
}
