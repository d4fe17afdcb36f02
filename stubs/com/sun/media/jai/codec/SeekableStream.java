/*
 * Stand-in for the JAI codec's SeekableStream (the JAI codec is not served by the registry).
 * A stream over a file that an ImageDecoder reads from.
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream {

    /** The file this stream reads, for decoders that hand on to the JDK's ImageIO. */
    abstract File getFile();
}
