package at.grid.themis.ontology.export;

import org.jdom.Element;

/**
 * Titlepage-Content for Report-Specifications.
 */
public class PdfContentTitlepage extends PdfContent {

    /**
     * New instances start with every flag true, but fromXml treats each missing attribute as
     * false. fromXml sets these public fields directly.
     */
    public boolean withImage = true;
    public boolean withProjectDetails = true;
    public boolean withReportHeader = true;
    public boolean withEventDetails = true;

    /**
     * Instantiates a new titlepage.
     */
    public PdfContentTitlepage() {
        this.label = "Titelseite";
    }

    @Override
    public PdfContent getNewInstance() {
        return new PdfContentTitlepage();
    }

    /**
     * Gets the with event details.
     * 
     * @return the with event details
     */
    public boolean isWithEventDetails() {
        return this.withEventDetails;
    }

    /**
     * Gets the with image.
     * 
     * @return the with image
     */
    public boolean isWithImage() {
        return this.withImage;
    }

    /**
     * Gets the with project details.
     * 
     * @return the with project details
     */
    public boolean isWithProjectDetails() {
        return this.withProjectDetails;
    }

    /**
     * Gets the with report header.
     * 
     * @return the with report header
     */
    public boolean isWithReportHeader() {
        return this.withReportHeader;
    }

    /**
     * Sets the with event details.
     * 
     * @param withEventDetails
     *            the new with event details
     */
    public void setWithEventDetails(final boolean withEventDetails) {
        this.withEventDetails = withEventDetails;
    }

    /**
     * Sets the with image.
     * 
     * @param withImage
     *            the new with image
     */
    public void setWithImage(final boolean withImage) {
        this.withImage = withImage;
    }

    /**
     * Sets the with project details.
     * 
     * @param withProjectDetails
     *            the new with project details
     */
    public void setWithProjectDetails(final boolean withProjectDetails) {
        this.withProjectDetails = withProjectDetails;
    }

    /**
     * Sets the with report header.
     * 
     * @param withReportHeader
     *            the new with report header
     */
    public void setWithReportHeader(final boolean withReportHeader) {
        this.withReportHeader = withReportHeader;
    }

    @Override
    public Element toXml() {
        // All four flags are always written, so a saved titlepage reads back unchanged despite
        // fromXml's false defaults.
        return new Element("titlepage").setAttribute("withImage", this.withImage ? "true" : "false")
            .setAttribute("withEventDetails", this.withEventDetails ? "true" : "false")
            .setAttribute("withProjectDetails", this.withProjectDetails ? "true" : "false")
            .setAttribute("withReportHeader", this.withReportHeader ? "true" : "false");
    }
}
