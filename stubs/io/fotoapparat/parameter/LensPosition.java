/*
 * Stand-in for fotoapparat's lens positions (fotoapparat is not served by the registry).
 */
package io.fotoapparat.parameter;

public enum LensPosition {
    BACK, FRONT
}
