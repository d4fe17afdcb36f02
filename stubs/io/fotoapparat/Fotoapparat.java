/*
 * Stand-in for fotoapparat's Fotoapparat (fotoapparat is not served by the registry). The camera
 * is a device and is not rebuilt: this one offers a fixed set of parameters, lets the caller's
 * selectors choose among them, and takes a picture that is a plain grey image of the chosen
 * resolution. It has no focus or zoom; its preview stream is one plain grey frame, handed to the
 * frame processor each time the camera opens.
 */
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.FpsRange;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public final class Fotoapparat {

    private static final List<LensPosition> LENSES = Arrays.asList(LensPosition.BACK, LensPosition.FRONT);
    private static final List<Flash> FLASH_MODES = Arrays.asList(Flash.values());
    private static final List<FocusMode> FOCUS_MODES = Arrays.asList(FocusMode.AUTO, FocusMode.FIXED);
    private static final List<Resolution> RESOLUTIONS = Arrays.asList(
            new Resolution(640, 480), new Resolution(1280, 960), new Resolution(1600, 1200));
    private static final List<FpsRange> FPS_RANGES = Arrays.asList(
            new FpsRange(15, 15), new FpsRange(15, 30), new FpsRange(30, 30));
    private static final List<Integer> SENSITIVITIES = Arrays.asList(100, 200, 400, 800);
    private static final IntRange JPEG_QUALITIES = new IntRange(0, 100);
    private static final int PICTURE_COLOR = Color.GRAY;

    private final CameraView view;
    private final Logger logger;
    private final CameraErrorListener errorListener;
    private Function1<Iterable<? extends LensPosition>, LensPosition> lensPosition;
    private CameraConfiguration configuration;
    private Function1<Iterable<? extends Flash>, Flash> flashMode;

    private boolean started;
    /** The chosen photo size while the camera is open. */
    private Resolution resolution;
    private int jpegQuality;

    private Fotoapparat(Builder builder) {
        view = builder.view;
        logger = builder.logger;
        errorListener = builder.errorListener;
        lensPosition = builder.lensPosition;
        configuration = builder.configuration.build();
        flashMode = configuration.flashMode;
    }

    /**
     * This stub does not use the context.
     */
    public static Builder with(Context context) {
        return new Builder();
    }

    /**
     * This checks only the two fixed lenses, not the cameras of a device.
     */
    public boolean isAvailable(Function1<Iterable<? extends LensPosition>, LensPosition> selector) {
        return selector.invoke(LENSES) != null;
    }

    public void start() {
        started = true;
        open();
    }

    /**
     * Stopping only clears the chosen size and blacks out the view. Calling stop again without a
     * start in between does nothing.
     */
    public void stop() {
        if (started) {
            started = false;
            resolution = null;
            view.setBackgroundColor(Color.BLACK);
            log("Camera stopped");
        }
    }

    /** Opens the lens and sets the parameters that the selectors choose. */
    private void open() {
        LensPosition lens = lensPosition.invoke(LENSES);
        Flash flash = flashMode.invoke(FLASH_MODES);
        FocusMode focus = configuration.focusMode.invoke(FOCUS_MODES);
        Resolution size = configuration.photoResolution.invoke(RESOLUTIONS);
        FpsRange fps = configuration.previewFpsRange.invoke(FPS_RANGES);
        Integer iso = configuration.sensorSensitivity.invoke(SENSITIVITIES);
        Integer quality = configuration.jpegQuality.invoke(JPEG_QUALITIES);
        String chosen = "lens " + lens + ", flash " + flash + ", focus " + focus + ", resolution " + size
                + ", preview " + fps + ", ISO " + iso + ", JPEG quality " + quality;
        if (lens == null || flash == null || focus == null || size == null || fps == null || iso == null || quality == null) {
            resolution = null;
            view.setBackgroundColor(Color.BLACK);
            // Nothing is thrown here, so start still returns normally. Any later takePicture call
            // fails because resolution was left null.
            report(new CameraException("The camera does not offer what was selected (null): " + chosen));
            return;
        }
        resolution = size;
        jpegQuality = quality;
        view.setBackgroundColor(PICTURE_COLOR);
        log("Camera opened: " + chosen);
        FrameProcessor processor = configuration.frameProcessor;
        if (processor != null) {
            // NV21: a luminance byte per pixel, then the interleaved chroma at half resolution.
            byte[] image = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(image, 0, size.width * size.height, (byte) Color.red(PICTURE_COLOR));
            Arrays.fill(image, size.width * size.height, image.length, (byte) 128);
            Frame frame = new Frame(size, image, 0);
            // Each open starts a new thread with one frame; no stream of frames follows.
            new Thread(() -> processor.process(frame), "preview").start();
        }
    }

    public void switchTo(Function1<Iterable<? extends LensPosition>, LensPosition> lensPosition, CameraConfiguration configuration) {
        this.lensPosition = lensPosition;
        this.configuration = configuration;
        flashMode = configuration.flashMode;
        if (started) {
            open();
        }
    }

    public void updateConfiguration(UpdateConfiguration update) {
        if (update.flashMode != null) {
            flashMode = update.flashMode;
        }
        if (started) {
            open();
        }
    }

    /** The stand-in camera has no optics to zoom. */
    public void setZoom(float zoom) {
    }

    /**
     * Fails with IllegalStateException before any successful open or after stop. The picture is
     * always plain grey at the chosen size.
     */
    public PhotoResult takePicture() {
        if (resolution == null) {
            throw new IllegalStateException("The camera is not open");
        }
        Bitmap picture = Bitmap.createBitmap(resolution.width, resolution.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PICTURE_COLOR);
        log("Picture taken: " + resolution);
        return new PhotoResult(picture, jpegQuality);
    }

    private void report(CameraException e) {
        log(e.getMessage());
        if (errorListener != null) {
            errorListener.onError(e);
        }
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    public static final class Builder {

        private final CameraConfiguration.Builder configuration = CameraConfiguration.builder();
        private CameraView view;
        private Logger logger;
        private CameraErrorListener errorListener;
        private Function1<Iterable<? extends LensPosition>, LensPosition> lensPosition = LensPositionSelectorsKt.back();

        public Builder into(CameraView view) {
            this.view = view;
            return this;
        }

        public Builder photoResolution(Function1<Iterable<Resolution>, Resolution> selector) {
            configuration.photoResolution(selector);
            return this;
        }

        public Builder focusMode(Function1<Iterable<? extends FocusMode>, FocusMode> selector) {
            configuration.focusMode(selector);
            return this;
        }

        public Builder flash(Function1<Iterable<? extends Flash>, Flash> selector) {
            configuration.flash(selector);
            return this;
        }

        public Builder previewFpsRange(Function1<Iterable<FpsRange>, FpsRange> selector) {
            configuration.previewFpsRange(selector);
            return this;
        }

        public Builder sensorSensitivity(Function1<Iterable<Integer>, Integer> selector) {
            configuration.sensorSensitivity(selector);
            return this;
        }

        public Builder jpegQuality(Function1<IntRange, Integer> selector) {
            configuration.jpegQuality(selector);
            return this;
        }

        public Builder frameProcessor(FrameProcessor processor) {
            configuration.frameProcessor(processor);
            return this;
        }

        /** Nothing to show: the stand-in camera does not focus. */
        public Builder focusView(FocusView focusView) {
            return this;
        }

        /** Nothing to scale: the stand-in camera has no preview. */
        public Builder previewScaleType(ScaleType scaleType) {
            return this;
        }

        public Builder lensPosition(Function1<Iterable<? extends LensPosition>, LensPosition> selector) {
            lensPosition = selector;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder cameraErrorCallback(CameraErrorListener listener) {
            errorListener = listener;
            return this;
        }

        public Fotoapparat build() {
            return new Fotoapparat(this);
        }
    }
}
