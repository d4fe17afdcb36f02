package at.grid.themis.ontology.export;

import org.jdom.Element;

/**
 * Title-Content for Report-Specifications.
 */
public class PdfContentTitle extends PdfContent {

    /**
     * Instantiates a new pdf content title.
     */
    public PdfContentTitle() {
        this.label = "Titel";
    }

    @Override
    public PdfContent getNewInstance() {
        return new PdfContentTitle();
    }

    @Override
    public Element toXml() {
        return new Element("title");
    }
}
