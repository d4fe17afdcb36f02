/*
 * Checked exception that carries the name of an element type that cannot be handled and reports
 * that name from toString.
 */
package at.grid.themisandroid.util.exceptions;

public class ElementtypeNotSupportedException extends Exception {

    private String elementtype;

    public ElementtypeNotSupportedException(String elementtype) {
        this.elementtype = elementtype;
    }

    @Override
    public String toString() {
        return "ElementtypNotSupportedException: Elementtype " + elementtype + " not supported!";
    }
}
