/*
 * Colour parsing and a bright or dark test on packed int colours.
 */
package at.grid.themis.ontology.interfaces;

public interface ColorManager {

    int getColorFromString(String colorName);
    
    boolean isBright(int color);
    
    boolean isDark(int color);
    
}
