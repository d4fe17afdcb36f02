/*
 * Stand-in for fotoapparat's resolution transformers (fotoapparat is not served by the registry).
 */
package io.fotoapparat.result.transformer;

import io.fotoapparat.parameter.Resolution;

import kotlin.jvm.functions.Function1;

public final class ResolutionTransformersKt {

    private ResolutionTransformersKt() {
    }

    /** Both sides times the factor, at least one pixel each. */
    public static Function1<Resolution, Resolution> scaled(float factor) {
        return resolution -> new Resolution(Math.max(1, Math.round(resolution.width * factor)),
                Math.max(1, Math.round(resolution.height * factor)));
    }
}
