/*
 * An item that has an icon key and two int colours.
 */
package at.grid.themis.ontology.interfaces;

public interface IconItem {

    int getBackgroundColor();

    int getForegroundColor();

    String getIconKey();

}
