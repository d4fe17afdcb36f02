package at.grid.themis.ontology.export;

import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;

/**
 * A single Cell for a ReportTableLayout.
 */
public class LayoutCell {
    public enum Align {
        LEFT, CENTER, RIGHT
    }

    String content;
    /**
     * Field initializers run in textual order, so project must stay above background, which reads
     * a resource text from it.
     */
    ThemisProject project = ThemisApplication.getInstance().getProject();
    LayoutRow row;
    /**
     * Number of grid columns this cell covers; 1 is a single column.
     */
    int span = 1;
    /**
     * A value of 0 or less means no border, see hasBorder.
     */
    int border = 1;
    ColorOption background = new ColorOption(project.getResourceText("ColorOption.none"));
    Align align = Align.LEFT;

    /**
     * Konstruktor.
     * 
     * @param row
     *            the row
     */
    public LayoutCell(final LayoutRow row) {
        this.row = row;
    }

    /**
     * Determines the Alignment of the CellContent.
     * 
     * @return the align
     */
    public Align getAlign() {
        return this.align;
    }

    /**
     * Determines the Background.
     * 
     * @return the background
     */
    public ColorOption getBackground() {
        return this.background;
    }

    public String getBackgroundAsString() {
        // A null background is written as "none".
        return this.background == null ? "none" : this.background.toStringDefinition();
    }

    /**
     * Determinate the Color of this ColorOption for a specified CmsLocation.
     * 
     * @param location
     *            The CmsLocation for which the Color is generated.
     * @return The Color or NULL.
     */
    public Integer getBackgroundColor(final CmsLocation location, final CmsObservation observation) {
        return this.background == null ? null : this.background.getColor(location, observation);
    }

    /**
     * Gets the border.
     * 
     * @return the border
     */
    public int getBorder() {
        return this.border;
    }

    /**
     * Sums the spans of the cells before this one. For example, preceding spans 2 and 1 give
     * column 3. A cell missing from its row gives 0.
     */
    public int getColumnIndex() {
        final int position = this.row.getCells().indexOf(this);
        int result = 0;
        for (int i = 0; i < position; i++) {
            result += this.row.getCellByIndex(i).span;
        }
        return result;
    }

    /**
     * Gets the content.
     * 
     * @return the content
     */
    public String getContent() {
        return this.content;
    }

    /**
     * Determinate the Color of this ColorOption for a specified CmsLocation.
     * 
     * @param location
     *            The CmsLocation for which the Color is generated.
     * @return The Color or NULL.
     */
    public Integer getForegroundColor(final CmsLocation location, final CmsObservation observation) {
        // The foreground also comes from the background option; there is no separate foreground
        // field.
        return this.background == null ? null : this.background.getForegroundColor(location, observation);
    }

    /**
     * Gets the LayoutRow.
     * 
     * @return the LayoutRow
     */
    public LayoutRow getRow() {
        return this.row;
    }

    /**
     * Gets the span.
     * 
     * @return the span
     */
    public int getSpan() {
        return this.span;
    }

    /**
     * Returns true- if border larger than 0.
     * 
     * @return true_if_border_larger_than_0
     */
    public boolean hasBorder() {
        return this.border > 0;
    }

    /**
     * Sets the align.
     * 
     * @param align
     *            Align
     */
    public void setAlign(final Align align) {
        this.align = align;
    }

    /**
     * Sets the background.
     * 
     * @param colorOption
     *            the background
     */
    public void setBackground(final ColorOption colorOption) {
        // Copies values into the existing option instead of replacing it, so it needs a non-null
        // background. Objects obtained earlier from getBackground see the change.
        this.background.update(colorOption);
    }

    /**
     * Sets the background.
     * 
     * @param background
     *            the background
     */
    public void setBackground(final String background) {
        // Replaces the option object, unlike the ColorOption overload.
        this.background = ColorOption.fromString(background);
    }

    /**
     * Sets the border.
     * 
     * @param border
     *            int
     */
    public void setBorder(final int border) {
        this.border = border;
    }

    /**
     * Setzt String.
     * 
     * @param content
     *            String
     */
    public void setContent(final String content) {
        this.content = content;
    }

    /**
     * Sets the span.
     * 
     * @param span
     *            int
     */
    public void setSpan(final int span) {
        setSpan(span, true);
    }

    /**
     * Sets the span.
     * 
     * @param span
     *            int
     * @param adjust
     *            boolean
     */
    public void setSpan(final int span, final boolean adjust) {
        // With adjust, the row absorbs or inserts neighbouring cells and may settle on a span
        // other than the one asked for. A change failing the column check is ignored. In a
        // 4-column layout, a cell at column 2 with span 1 may grow to 2 (2+2-1=3<4) but not to 3
        // (4 is not <4). Without adjust the span is stored as is and the row is not touched.
        int newspan = span;
        if (this.span != span && adjust) {
            if (this.row.getColForCell(this) + span - this.span < this.row.getLayout().getNumberOfCols()) {
                newspan = this.row.adjustSpan(this, this.span, span);
            } else {
                return;
            }
        }
        this.span = newspan;
    }

    /**
     * Increments Span.
     */
    public void span() {
        // Uses the adjusting setter, so at the row's edge nothing changes.
        setSpan(this.span + 1);
    }

    /**
     * Resets the Span.
     */
    public void unspan() {
        // Shrinking back to 1 inserts fresh span-1 cells for the columns given up.
        setSpan(1);
    }
}
