/*
 * First-level heading content that reuses the paragraph's text and changes only the label and
 * element name; the text is written as element content, which fromXml reads back.
 */
package at.grid.themis.ontology.export;

import org.jdom.Element;

/**
 * Heading1-Content for Report-Specifications.
 */
public class PdfContentHeading1 extends PdfContentParagraph {

    /**
     * Instantiates a new pdf content heading1.
     */
    public PdfContentHeading1() {
        this.label = "\u00dcberschrift 1";
    }

    @Override
    public PdfContent getNewInstance() {
        return new PdfContentHeading1();
    }

    @Override
    public Element toXml() {
        return new Element("heading1").setText(getText());
    }
}
