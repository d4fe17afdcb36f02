package at.grid.gui;

import java.awt.Color;
import java.awt.Component;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renderes a label (list element) with more bling
 */
public class SpecialCellRenderer extends JLabel implements ListCellRenderer {
    /**
     * These icons load by file name relative to the working directory. A missing file gives an
     * icon without an image rather than an exception.
     */
    ImageIcon enabledIcon = new ImageIcon("enabled.gif");
    ImageIcon disabledIcon = new ImageIcon("disabled.gif");

    public static void main (String [] args) {
        new FileChooser(new File("")).showOpenDialog(null);
    }

    /**
     * This is the only method defined by ListCellRenderer.
     * We just reconfigure the JLabel each time we're called.
     */
    public Component getListCellRendererComponent(
            JList list,
            Object value,            // value to display
            int index,               // cell index
            boolean isSelected,      // is the cell selected
            boolean cellHasFocus)    // the list and the cell have the focus
    {
        // The same label serves every cell, so both colours are reset on each call. cellHasFocus
        // is not used. A label paints its background only when it is opaque.
        setOpaque(true);
        if (isSelected) {
            setBackground(Color.BLUE);
            setForeground(Color.WHITE);
        } else {
            setBackground(Color.WHITE);
            setForeground(Color.BLACK);
        }
        // Every cell gets the enabled icon, whatever its value.
        setIcon(enabledIcon);
        // List values must be Strings; any other type throws ClassCastException.
        setText((String) value);

        return this;
    }
}
