package at.grid.themis.ontology.export;

import org.jdom.Element;

/**
 * PdfContentHeaderEvent-Class stands for all the EVENT content which can be integrated into the PDF specification.
 */
public class PdfContentHeaderEvent extends PdfContent {

    /**
     * Instantiates a new pdf content header.
     */
    public PdfContentHeaderEvent() {
        this.label = "Ereignis-Kopf";
    }

    @Override
    public PdfContent getNewInstance() {
        return new PdfContentHeaderEvent();
    }

    @Override
    public Element toXml() {
        // Must match the "headerevent" case in PdfContent.fromXml, or the element reads back as
        // null.
        return new Element("headerevent");
    }

}
