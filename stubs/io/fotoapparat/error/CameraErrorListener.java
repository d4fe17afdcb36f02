/*
 * Stand-in for fotoapparat's CameraErrorListener (fotoapparat is not served by the registry).
 */
package io.fotoapparat.error;

import io.fotoapparat.exception.camera.CameraException;

public interface CameraErrorListener {

    void onError(CameraException e);
}
