package at.grid.themis.ontology;

import java.io.File;

/**
 * Interface which should be implemented to get image dimensions.
 * 
 */
public interface OntologyImageHandler {
    
    /**
     * Return a size of an image.
     * 
     * @param imageFile image file to measure
     * @return dimension of the image
     */
    Dimension getImageDimension(File imageFile);
    
}
