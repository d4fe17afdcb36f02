package at.grid.themis.ontology.export;

import org.jdom.Element;

/**
 * PdfContentTable stands for all the content which can be integrated into the PDF specification.
 */
public class PdfContentTable extends PdfContent {

    String layoutName;
    ReportSpecification.ListFilter filter;
    ReportSpecification.ListPagebreak pagebreak;

    /**
     * Konstruktor.
     */
    public PdfContentTable() {
        this.label = "Tabelle";
    }

    /**
     * Gets the filter.
     * 
     * @return the filter
     */
    public ReportSpecification.ListFilter getFilter() {
        return this.filter;
    }

    /**
     * Gets the layout name.
     * 
     * @return the layoutName
     */
    public String getLayoutName() {
        return this.layoutName;
    }

    @Override
    public PdfContent getNewInstance() {
        return new PdfContentTable();
    }

    /**
     * Gets the pagebreak.
     * 
     * @return the pagebreak
     */
    public ReportSpecification.ListPagebreak getPagebreak() {
        return this.pagebreak;
    }

    /**
     * Sets the filter.
     * 
     * @param filter
     *            the new filter
     */
    public void setFilter(final ReportSpecification.ListFilter filter) {
        this.filter = filter;
    }

    /**
     * Sets the layout name.
     * 
     * @param layoutName
     *            the layoutName to set
     */
    public void setLayoutName(final String layoutName) {
        this.layoutName = layoutName;
        // The label follows the layout name, e.g. "Tabelle [Standard]" for layout "Standard"; null
        // gives "Keine Tabelle".
        this.label = this.layoutName != null ? "Tabelle [" + this.layoutName + "]" : "Keine Tabelle";
    }

    /**
     * Sets the pagebreak.
     * 
     * @param pagebreak
     *            the new pagebreak
     */
    public void setPagebreak(final ReportSpecification.ListPagebreak pagebreak) {
        this.pagebreak = pagebreak;
    }

    @Override
    public Element toXml() {
        // A null layout name is written as "", so the attribute is always present. Reading it back
        // gives the label "Tabelle []".
        final Element xml =
            new Element("table").setAttribute("layout", this.layoutName == null ? "" : this.layoutName);

        // filter and pagebreak are written only when set; fromXml leaves them unset when the
        // attribute is absent.
        if (this.filter != null) {
            xml.setAttribute("filter", this.filter.getCode());
        }

        if (this.pagebreak != null) {
            xml.setAttribute("pagebreak", Integer.toString(this.pagebreak.getCount()));
        }

        return xml;
    }

}
