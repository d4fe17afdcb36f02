/*
 * Stand-in for fotoapparat's preview frame rate selector (fotoapparat is not served by the
 * registry).
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.FpsRange;

import kotlin.jvm.functions.Function1;

public final class PreviewFpsRangeSelectorsKt {

    private PreviewFpsRangeSelectorsKt() {
    }

    /** The range with the highest top rate; of equal ones, the widest. */
    public static Function1<Iterable<FpsRange>, FpsRange> highestFps() {
        return available -> {
            FpsRange best = null;
            for (FpsRange range : available) {
                if (best == null || range.max > best.max || (range.max == best.max && range.min < best.min)) {
                    best = range;
                }
            }
            return best;
        };
    }
}
