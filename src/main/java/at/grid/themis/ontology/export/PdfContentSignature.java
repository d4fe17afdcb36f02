/*
 * Signature placeholder without data; it serialises as an empty 'signature' element that
 * PdfContent.fromXml turns back into this class.
 */
package at.grid.themis.ontology.export;

import org.jdom.Element;

/**
 * Signature-Field.
 */
public class PdfContentSignature extends PdfContent {
    /**
     * Konstruktor.
     */
    public PdfContentSignature() {
        this.label = "Unterschrift";
    }

    @Override
    public PdfContent getNewInstance() {
        return new PdfContentSignature();
    }

    @Override
    public Element toXml() {
        return new Element("signature");
    }

}
