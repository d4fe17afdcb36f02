package at.grid.data.grid;

import at.grid.gui.ImagePanel;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * Shows a grid as an image in a frame.
 * 
 */

public class Gridpaint extends JFrame {

	ImagePanel imagePanel = null;

	public Gridpaint(AbstractDataGrid grid) {

		setSize(300, 300);

		imagePanel = new ImagePanel();
		// The image is built with the same argument as in updateImage, so both renderings match.
		imagePanel.setBackgroundImage(grid.getAsImage(2));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(imagePanel, BorderLayout.CENTER);

		// Closing disposes only this frame and does not exit the application.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	/**
	 * 
	 * Repaints image.
	 * 
	 * @param grid grid data
	 */

	public void updateImage(AbstractDataGrid grid) {

		// This call always runs after the constructor has set imagePanel, so the check does not
		// skip it.
		if (imagePanel != null) {
			imagePanel.setBackgroundImage(grid.getAsImage(2));
		}
	}

}
