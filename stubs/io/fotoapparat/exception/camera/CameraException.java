/*
 * Stand-in for fotoapparat's CameraException (fotoapparat is not served by the registry).
 */
package io.fotoapparat.exception.camera;

public class CameraException extends RuntimeException {

    public CameraException(String message) {
        super(message);
    }
}
