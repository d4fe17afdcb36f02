/*
 * Stand-in for fotoapparat's selector combinators (fotoapparat is not served by the registry).
 * A selector picks one value out of what the camera offers, or null when it finds none.
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public final class SelectorsKt {

    private SelectorsKt() {
    }

    /** The result of the first selector that finds a value. */
    @SafeVarargs
    public static <Input, Output> Function1<Input, Output> firstAvailable(Function1<Input, Output>... functions) {
        return available -> {
            for (Function1<Input, Output> function : functions) {
                Output value = function.invoke(available);
                if (value != null) {
                    return value;
                }
            }
            return null;
        };
    }

    /** Picks the given value if the camera offers it. */
    static <T> Function1<Iterable<? extends T>, T> single(T wanted) {
        return available -> {
            for (T value : available) {
                if (value.equals(wanted)) {
                    return value;
                }
            }
            return null;
        };
    }
}
