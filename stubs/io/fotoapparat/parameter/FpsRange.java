/*
 * Stand-in for fotoapparat's preview frame rate range (fotoapparat is not served by the registry).
 */
package io.fotoapparat.parameter;

public final class FpsRange {

    public final int min;
    public final int max;

    public FpsRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String toString() {
        return min + "-" + max + " fps";
    }
}
