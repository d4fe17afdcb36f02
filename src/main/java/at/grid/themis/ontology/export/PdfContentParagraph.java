package at.grid.themis.ontology.export;

import org.jdom.Element;

/**
 * PdfContentparagraph stands for all the content which can be integrated into the PDF specification.
 */
public class PdfContentParagraph extends PdfContent {

    /**
     * Null until set; fromXml fills it from the element text.
     */
    String text;

    /**
     * Instantiates a new pdf content paragraph.
     */
    public PdfContentParagraph() {
        this.label = "Absatz";
    }

    @Override
    public PdfContent getNewInstance() {
        return new PdfContentParagraph();
    }

    /**
     * Gets the text.
     * 
     * @return the text
     */
    public String getText() {
        return this.text;
    }

    /**
     * Sets the text.
     * 
     * @param text
     *            the new text
     */
    public void setText(final String text) {
        this.text = text;
    }

    @Override
    public Element toXml() {
        // The heading subclasses override this with their own element names but share the text
        // field and accessors.
        return new Element("paragraph").setText(getText());
    }

}
