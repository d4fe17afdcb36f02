/*
 * Stand-in for fotoapparat's focus modes (fotoapparat is not served by the registry).
 */
package io.fotoapparat.parameter;

public enum FocusMode {
    CONTINUOUS_FOCUS_PICTURE, AUTO, FIXED
}
