/*
 * Stand-in for fotoapparat's focus mode selectors (fotoapparat is not served by the registry).
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.FocusMode;

import kotlin.jvm.functions.Function1;

public final class FocusModeSelectorsKt {

    private FocusModeSelectorsKt() {
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> continuousFocusPicture() {
        return SelectorsKt.single(FocusMode.CONTINUOUS_FOCUS_PICTURE);
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> autoFocus() {
        return SelectorsKt.single(FocusMode.AUTO);
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> fixed() {
        return SelectorsKt.single(FocusMode.FIXED);
    }
}
