package at.grid.themis.ontology.export;

import org.jdom.Element;

/**
 * PdfContentHeaderProject stands for all the Project content which can be integrated into the PDF specification.
 */
public class PdfContentHeaderProject extends PdfContent {

    /**
     * Instantiates a new pdf content header.
     */
    public PdfContentHeaderProject() {
        this.label = "Projekt-Kopf";
    }

    @Override
    public PdfContent getNewInstance() {
        return new PdfContentHeaderProject();
    }

    @Override
    public Element toXml() {
        // Must match the "headerproject" case in PdfContent.fromXml, or the element reads back as
        // null.
        return new Element("headerproject");
    }

}
