package at.grid.themis.ontology.export;

import org.jdom.Element;

/**
 * PdfContentHeaderReport-Class stands for all the header content which can be integrated into the PDF specification.
 */
public class PdfContentHeaderReport extends PdfContent {

    /**
     * Instantiates a new pdf content header.
     */
    public PdfContentHeaderReport() {
        this.label = "Protokoll-Kopf";
    }

    @Override
    public PdfContent getNewInstance() {
        return new PdfContentHeaderReport();
    }

    @Override
    public Element toXml() {
        // Must match the "headerreport" case in PdfContent.fromXml, or the element reads back as
        // null.
        return new Element("headerreport");
    }
}
