/*
 * Stand-in for fotoapparat's Resolution (fotoapparat is not served by the registry).
 */
package io.fotoapparat.parameter;

public final class Resolution {

    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
