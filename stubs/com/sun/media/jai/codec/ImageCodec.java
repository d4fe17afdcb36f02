/*
 * Stand-in for the JAI codec's ImageCodec (the JAI codec is not served by the registry).
 * Decoding is handed on to the JDK's own ImageIO readers (the TIFF reader among them).
 */
package com.sun.media.jai.codec;

import java.awt.image.Raster;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public abstract class ImageCodec {

    /**
     * A decoder for the named format that reads the given stream; the parameter is not used.
     * Answers null when the JDK has no reader for the format.
     */
    public static ImageDecoder createImageDecoder(String name, SeekableStream src, Object param) {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
        if (!readers.hasNext()) {
            return null;
        }
        ImageReader reader = readers.next();
        return page -> {
            try (ImageInputStream in = ImageIO.createImageInputStream(src.getFile())) {
                reader.setInput(in);
                return reader.read(page).getRaster();
            } finally {
                reader.dispose();
                src.close();
            }
        };
    }
}
