package at.grid.themis.ontology.interfaces;

import at.grid.themis.ontology.Dimension;
import at.grid.themis.ontology.OntologyImageHandler;
import at.grid.util.Util;

import java.io.File;

/**
 * The desktop program's image handler (Android registers its own): the size is read with the
 * image readers of the JDK.
 */
public class AwtImageHandler implements OntologyImageHandler {

    @Override
    public Dimension getImageDimension(File imageFile) {
        java.awt.Dimension size = Util.getImageSize(imageFile);
        return size == null ? null : new Dimension(size.width, size.height);
    }
}
