/*
 * Stand-in for the JAI codec's ImageDecoder (the JAI codec is not served by the registry).
 */
package com.sun.media.jai.codec;

import java.awt.image.Raster;
import java.io.IOException;

public interface ImageDecoder {

    /** Decodes the page with the given index into a raster. */
    Raster decodeAsRaster(int page) throws IOException;
}
