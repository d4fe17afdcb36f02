/*
 * Second-level heading built on PdfContentParagraph: its text is stored as the content of a
 * 'heading2' element, which fromXml turns back into this class.
 */
package at.grid.themis.ontology.export;

import org.jdom.Element;

/**
 * Heading2-Content for Report-Specifications.
 */
public class PdfContentHeading2 extends PdfContentParagraph {

    /**
     * Instantiates a new pdf content heading2.
     */
    public PdfContentHeading2() {
        this.label = "\u00dcberschrift 2";
    }

    @Override
    public PdfContent getNewInstance() {
        return new PdfContentHeading2();
    }

    @Override
    public Element toXml() {
        return new Element("heading2").setText(getText());
    }
}
