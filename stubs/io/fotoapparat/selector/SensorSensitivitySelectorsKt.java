/*
 * Stand-in for fotoapparat's sensor sensitivity (ISO) selector (fotoapparat is not served by the
 * registry).
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public final class SensorSensitivitySelectorsKt {

    private SensorSensitivitySelectorsKt() {
    }

    public static Function1<Iterable<Integer>, Integer> highestSensorSensitivity() {
        return available -> {
            Integer best = null;
            for (Integer iso : available) {
                if (best == null || iso > best) {
                    best = iso;
                }
            }
            return best;
        };
    }
}
