/*
 * Stand-in for fotoapparat's lens selectors (fotoapparat is not served by the registry).
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.LensPosition;

import kotlin.jvm.functions.Function1;

public final class LensPositionSelectorsKt {

    private LensPositionSelectorsKt() {
    }

    public static Function1<Iterable<? extends LensPosition>, LensPosition> back() {
        return SelectorsKt.single(LensPosition.BACK);
    }

    public static Function1<Iterable<? extends LensPosition>, LensPosition> front() {
        return SelectorsKt.single(LensPosition.FRONT);
    }
}
