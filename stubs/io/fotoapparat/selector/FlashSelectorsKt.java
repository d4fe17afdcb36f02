/*
 * Stand-in for fotoapparat's flash selectors (fotoapparat is not served by the registry).
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Flash;

import kotlin.jvm.functions.Function1;

public final class FlashSelectorsKt {

    private FlashSelectorsKt() {
    }

    public static Function1<Iterable<? extends Flash>, Flash> off() {
        return SelectorsKt.single(Flash.OFF);
    }

    public static Function1<Iterable<? extends Flash>, Flash> on() {
        return SelectorsKt.single(Flash.ON);
    }

    public static Function1<Iterable<? extends Flash>, Flash> autoFlash() {
        return SelectorsKt.single(Flash.AUTO);
    }

    public static Function1<Iterable<? extends Flash>, Flash> torch() {
        return SelectorsKt.single(Flash.TORCH);
    }
}
