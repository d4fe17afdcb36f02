/*
 * Wraps a display string and an icon key. toString gives back the string, and both colour getters
 * return a fixed -1, whatever the item is.
 */
package at.grid.themis.ontology.interfaces;

public class StringIconItem implements IconItem {

    private String item;
    private String key;

    public StringIconItem(String item, String key) {
        this.item = item;
        this.key = key;
    }

    @Override
    public int getBackgroundColor() {
        // Always -1. No colour is derived from the item or the key.
        return -1;
    }

    @Override
    public int getForegroundColor() {
        return -1;
    }

    @Override
    public String getIconKey() {
        return key;
    }

    @Override
    public String toString() {
        return item;
    }

}
