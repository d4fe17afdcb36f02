/*
 * Reports an image file's pixel width and height by decoding it into a Bitmap through ImageUtils
 * and reading the bitmap's size.
 */
package at.grid.themisandroid.util.system;

import android.graphics.Bitmap;

import at.grid.themis.ontology.Dimension;
import at.grid.themis.ontology.OntologyImageHandler;
import at.grid.themisandroid.util.media.ImageUtils;

import java.io.File;

public class AndroidImageHandler implements OntologyImageHandler
{
	@Override
	public Dimension getImageDimension(File imageFile)
	{
		Bitmap image = ImageUtils.loadImage(imageFile.getAbsolutePath());

		return new Dimension(image.getWidth(), image.getHeight());
	}
}
