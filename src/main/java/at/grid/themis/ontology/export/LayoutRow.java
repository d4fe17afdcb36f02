package at.grid.themis.ontology.export;

import java.util.ArrayList;

/**
 * A Row of a ReportTableLayout.
 */
public class LayoutRow {
    /**
     * A spanned cell replaces the cells it covers, so the list can be shorter than the layout's
     * column count.
     */
    ArrayList<LayoutCell> cells = new ArrayList<>();
    int height = 100;
    ReportTableLayout layout;

    /**
     * Instantiates LayoutRow.
     * 
     * @param layout
     *            the layout
     */
    public LayoutRow(final ReportTableLayout layout) {
        this.layout = layout;
        // A new row starts with one span-1 cell per layout column.
        for (int i = 0; i < layout.getNumberOfCols(); i++) {
            addCell();
        }
    }

    /**
     * Called from cell on change of span to correct the LayoutCell-Layout on the row, if it is from Row.
     * 
     * @param cell
     *            the cell
     * @param oldspan
     *            the oldspan
     * @param span
     *            the span
     * @return the integer
     */
    protected int adjustSpan(final LayoutCell cell, final int oldspan, final int span) {
        // Widening removes following cells one by one and adds their extra span. For example,
        // growing from 1 to 2 over a neighbour with span 2 gives 3. If no cell follows, it stops
        // early and returns a smaller span. Narrowing inserts one span-1 cell per column given up.
        // A cell not in this row changes nothing.
        int newspan = span;
        final int offset = this.cells.indexOf(cell);

        if (offset >= 0) {
            for (int i = oldspan; i < span; i++) {
                final int secondIdx = offset + 1;
                if (secondIdx < this.cells.size() && this.cells.size() > 0) {
                    newspan += this.cells.get(secondIdx).getSpan() - 1;
                    this.cells.remove(secondIdx);
                } else {
                    return newspan - span + i;
                }
            }

            for (int i = oldspan; i > newspan; i--) {
                this.cells.add(offset + 1, new LayoutCell(this));
            }
        }
        return newspan;
    }

    /**
     * Add a new Cell to the Row.
     * 
     * @return the LayoutCell
     */
    public LayoutCell addCell() {
        final LayoutCell cell = new LayoutCell(this);
        this.cells.add(cell);
        return cell;
    }

    /**
     * Return the Cell by number (counts Spans).
     * 
     * @param col
     *            the col
     * @return the cell
     */
    public LayoutCell getCell(final int col) {
        // Returns the cell starting exactly at col, and null when col falls inside a spanned cell.
        // With spans 2 and 1: col 0 gives the first cell, col 1 gives null and col 2 gives the
        // second.
        int currentcol = 0;
        for (int i = 0; i <= col; i++) {
            if (currentcol == col) {
                return this.cells.get(i);
            } else if (currentcol > col) {
                return null;
            }
            currentcol += this.cells.get(i).getSpan();
        }
        return null;
    }

    /**
     * Return the Cell by number (counts Cells in the Row).
     * 
     * @param idx
     *            the idx
     * @return the cell by index
     */
    public LayoutCell getCellByIndex(final int idx) {
        // An out-of-range index yields null rather than an exception.
        return idx >= 0 && idx < this.cells.size() ? this.cells.get(idx) : null;
    }

    /**
     * Return List of Cells.
     * 
     * @return the cells
     */
    public ArrayList<LayoutCell> getCells() {
        // This is the live list, so changes to it alter the row directly.
        return this.cells;
    }

    /**
     * Gives the Column (counts Spans).
     * 
     * @param cell
     *            the cell
     * @return the col for cell
     */
    public int getColForCell(final LayoutCell cell) {
        // A cell missing from this row gives column 0.
        final int offset = this.cells.indexOf(cell);
        int col = 0;
        for (int i = 0; i < offset; i++) {
            col += this.cells.get(i).getSpan();
        }
        return col;
    }

    /**
     * Gets the ReportTableLayout.
     * 
     * @return the ReportTableLayout
     */
    public ReportTableLayout getLayout() {
        return this.layout;
    }

    /**
     * Sets the height.
     * 
     * @param height
     *            the height
     */
    public void setHeight(final int height) {
        this.height = height;
    }
}
