/*
 * Content item without data: it only sets its label and serialises as an empty 'pagebreak'
 * element, which PdfContent.fromXml maps back to this class.
 */
package at.grid.themis.ontology.export;

import org.jdom.Element;

/**
 * Pagebreak-Content for Report-Specifications.
 */
public class PdfContentPagebreak extends PdfContent {
    /**
     * Instantiates a new pdf content pagebreak.
     */
    public PdfContentPagebreak() {
        this.label = "Seitenumbruch";
    }

    @Override
    public PdfContent getNewInstance() {
        return new PdfContentPagebreak();
    }

    @Override
    public Element toXml() {
        return new Element("pagebreak");
    }
}
