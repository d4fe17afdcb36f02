/*
 * Holds a background and foreground java.awt.Color pair for an element shown in the GUI,
 * defaulting to white background and black foreground, and converts each color to and from 'r,g,b'
 * text through ThemisUtil.
 */
package at.grid.themis.ontology;

import java.awt.Color;

/**
 * This class is intended to manage all relevant colour attributes of an element 
 * that can be shown in the GUI.
 * 
 */
public class ThemisColor {
    Color background;
    Color foreground;
    
    public ThemisColor() {
        this.background = Color.WHITE;
        this.foreground = Color.BLACK;
    }
    
    public ThemisColor(Color background, Color foreground) {
        setBackground(background);
        setForeground(foreground);
    }
    
    public ThemisColor(String background, String foreground) {
        setBackground(background);
        setForeground(foreground);
    }

    public Color getBackground() {
        return background;
    }
    
    /**
     * Returns 'r,g,b' text such as '0,128,255', the same form the String setters accept.
     */
    public String getBackgroundAsString() {
        return ThemisUtil.getStringFromColor(background);
    }

    public Color getForeground() {
        return foreground;
    }
    
    public String getForegroundAsString() {
        return ThemisUtil.getStringFromColor(foreground);
    }

    public void setBackground(Color background) {
        this.background = background;
    }
    /**
     * Expects 'r,g,b' text: ThemisUtil splits it at commas and parses three integers, so text with
     * fewer parts or non-numeric parts throws.
     */
    public void setBackground(String colorText) {
        this.background = ThemisUtil.getColorFromString(colorText);
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }
    public void setForeground(String colorText) {
        this.foreground = ThemisUtil.getColorFromString(colorText);
    }
    
    
}
