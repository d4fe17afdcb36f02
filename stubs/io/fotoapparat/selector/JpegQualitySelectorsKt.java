/*
 * Stand-in for fotoapparat's JPEG quality selector (fotoapparat is not served by the registry).
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public final class JpegQualitySelectorsKt {

    private JpegQualitySelectorsKt() {
    }

    /** The given quality if the camera's range holds it. */
    public static Function1<IntRange, Integer> manualJpegQuality(int quality) {
        return range -> range.contains(quality) ? quality : null;
    }
}
