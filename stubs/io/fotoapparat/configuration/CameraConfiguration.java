/*
 * Stand-in for fotoapparat's CameraConfiguration (fotoapparat is not served by the registry):
 * the selectors that choose the camera's parameters when it opens.
 */
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.FpsRange;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.JpegQualitySelectorsKt;
import io.fotoapparat.selector.PreviewFpsRangeSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public final class CameraConfiguration {

    public final Function1<Iterable<Resolution>, Resolution> photoResolution;
    public final Function1<Iterable<? extends FocusMode>, FocusMode> focusMode;
    public final Function1<Iterable<? extends Flash>, Flash> flashMode;
    public final Function1<Iterable<FpsRange>, FpsRange> previewFpsRange;
    public final Function1<Iterable<Integer>, Integer> sensorSensitivity;
    public final Function1<IntRange, Integer> jpegQuality;
    public final FrameProcessor frameProcessor;

    private CameraConfiguration(Builder builder) {
        photoResolution = builder.photoResolution;
        focusMode = builder.focusMode;
        flashMode = builder.flashMode;
        previewFpsRange = builder.previewFpsRange;
        sensorSensitivity = builder.sensorSensitivity;
        jpegQuality = builder.jpegQuality;
        frameProcessor = builder.frameProcessor;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Unset selectors default to the highest resolution, fixed focus, no flash and quality 90. */
    public static final class Builder {

        private Function1<Iterable<Resolution>, Resolution> photoResolution = ResolutionSelectorsKt.highestResolution();
        /**
         * The library's default focus selector tries continuous focus first, then auto, then
         * fixed. This stub's default is fixed focus only.
         */
        private Function1<Iterable<? extends FocusMode>, FocusMode> focusMode = FocusModeSelectorsKt.fixed();
        private Function1<Iterable<? extends Flash>, Flash> flashMode = FlashSelectorsKt.off();
        private Function1<Iterable<FpsRange>, FpsRange> previewFpsRange = PreviewFpsRangeSelectorsKt.highestFps();
        private Function1<Iterable<Integer>, Integer> sensorSensitivity = SensorSensitivitySelectorsKt.highestSensorSensitivity();
        private Function1<IntRange, Integer> jpegQuality = JpegQualitySelectorsKt.manualJpegQuality(90);
        private FrameProcessor frameProcessor;

        public Builder photoResolution(Function1<Iterable<Resolution>, Resolution> selector) {
            photoResolution = selector;
            return this;
        }

        public Builder focusMode(Function1<Iterable<? extends FocusMode>, FocusMode> selector) {
            focusMode = selector;
            return this;
        }

        public Builder flash(Function1<Iterable<? extends Flash>, Flash> selector) {
            flashMode = selector;
            return this;
        }

        public Builder previewFpsRange(Function1<Iterable<FpsRange>, FpsRange> selector) {
            previewFpsRange = selector;
            return this;
        }

        public Builder sensorSensitivity(Function1<Iterable<Integer>, Integer> selector) {
            sensorSensitivity = selector;
            return this;
        }

        public Builder jpegQuality(Function1<IntRange, Integer> selector) {
            jpegQuality = selector;
            return this;
        }

        /** The processor gets the stand-in camera's preview frame each time the camera opens. */
        public Builder frameProcessor(FrameProcessor processor) {
            frameProcessor = processor;
            return this;
        }

        public CameraConfiguration build() {
            return new CameraConfiguration(this);
        }
    }
}
