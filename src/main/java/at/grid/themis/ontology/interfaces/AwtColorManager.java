/*
 * Turns comma-separated RGB text into packed AWT colour ints and classes colours as bright or
 * dark, where dark is simply not bright.
 */
package at.grid.themis.ontology.interfaces;

import java.awt.Color;

public class AwtColorManager implements ColorManager {

    @Override
    public int getColorFromString(String colorsString) {
        // Needs at least three parts, such as "200,100,10". parseInt does not trim spaces, and a
        // part outside 0 to 255 makes the Color constructor throw.
        String[] rgb = colorsString.split(",");
        Color color = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
        return color.getRGB();
    }

    @Override
    public boolean isBright(int color) {
        Color c = new Color(color);
        // Bright means the channel sum is at least 310 out of 765, so (200,100,10) counts as
        // bright.
        return c.getRed() + c.getGreen() + c.getBlue() >= 310;
    }

    @Override
    public boolean isDark(int color) {
        return !isBright(color);
    }    
    
}
