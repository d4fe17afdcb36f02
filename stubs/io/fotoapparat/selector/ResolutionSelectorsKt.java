/*
 * Stand-in for fotoapparat's resolution selector (fotoapparat is not served by the registry).
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;

import kotlin.jvm.functions.Function1;

public final class ResolutionSelectorsKt {

    private ResolutionSelectorsKt() {
    }

    /** The resolution with the most pixels. */
    public static Function1<Iterable<Resolution>, Resolution> highestResolution() {
        return available -> {
            Resolution best = null;
            for (Resolution resolution : available) {
                if (best == null || (long) resolution.width * resolution.height > (long) best.width * best.height) {
                    best = resolution;
                }
            }
            return best;
        };
    }
}
