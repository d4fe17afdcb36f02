package at.grid.data.grid;

import at.grid.data.Coordinates2D;

/**
 * To get neighbours and information about a cell.
 * 
 */

public class GridCell {

    private int x;
    private int y;

    private GridGeometry geo;

    private int cellindex;

    // ------------------------------ constructors -----------------------------------

    /**
     * Copy constructor.
     */
    public GridCell(GridCell copyFrom) {
        // The geometry is shared by reference, not copied.
        geo = copyFrom.geo;
        cellindex = copyFrom.getIndex();
        // x and y are derived again from the index rather than copied.
        calcXY();
    }

    /**
     * Standard constructor.
     */
    public GridCell(GridGeometry gridgeo) {

        geo = gridgeo;
        // Index 0 is column 0 of row 0, the top row.
        cellindex = 0;
        calcXY();
    }

    // ------------------------------ general functions ------------------------------

    /**
     * Calculates cell x,y coordinates using index.
     */
    private void calcXY() {
        x = geo.getX(cellindex);
        y = geo.getY(cellindex);
    }

    // ------------------------------ selectors --------------------------------------

    /**
     * Gets coordinates of cell center.
     */
    public Coordinates2D getCoordinates() {
        return geo.getCoordinates(cellindex);
    }

    /**
     * Gets index of the cell.
     */
    public int getIndex() {
        return cellindex;
    }

    /**
     * Gets x-coordinate of cell.
     */
    public int getX() {
        return x;
    }

    /**
     * Gets y-coordinate of cell.
     */
    public int getY() {
        return y;
    }

    // ------------------------------- manipulators ----------------------------------

    /**
     * Moves to a neighbouring cell.
     * 
     * @param direction
     *            cell position within the neighbourhood
     */
    public void translate(int direction) {

        // The 3x3 window is filled column by column, so direction = 3*(column offset+1) + (row
        // offset+1). 4 stays in place, 1 is y-1 and 3 is x-1. On a border cell the window leaves
        // the grid and getIndex throws IllegalArgumentException.
        cellindex = geo.getSample(x - 1, y - 1, 3, 3)[direction];

        calcXY();
    }

    // -------------------------------------------------------------------------------

}
