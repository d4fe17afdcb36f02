/*
 * Stand-in for fotoapparat's preview scale types (fotoapparat is not served by the registry).
 */
package io.fotoapparat.parameter;

public enum ScaleType {
    CenterCrop
}
