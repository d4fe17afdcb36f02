/*
 * Converts a fixed TIFF file to a BMP by drawing it onto a new RGB image of the same size.
 */
package at.grid.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class LineTester
{
	public static void main(String[] arg) throws IOException
	{
		File gif=new File("c:/temp/bild.tif");
		File bmp=new File("c:/temp/bild.bmp");
		// ImageIO.read returns null when no installed reader accepts the file.
		BufferedImage gif2=ImageIO.read(gif);
		BufferedImage bmp2=new BufferedImage(gif2.getWidth(),
                                             gif2.getHeight(),
                                             BufferedImage.TYPE_INT_RGB);

        // A null transform draws the image at the origin, unscaled; the INT_RGB target has no
        // alpha channel.
        bmp2.createGraphics().drawRenderedImage(gif2,null);

        ImageIO.write(bmp2,"bmp",bmp);
	}
}
