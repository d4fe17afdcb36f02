/*
 * Stand-in for fotoapparat's preview Frame (fotoapparat is not served by the registry). The
 * stand-in camera has no preview stream, so no frame is ever made.
 */
package io.fotoapparat.preview;

public final class Frame {

    private Frame() {
    }
}
