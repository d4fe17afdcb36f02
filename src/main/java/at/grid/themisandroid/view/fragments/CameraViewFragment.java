package at.grid.themisandroid.view.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.FlashUtils;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.view.activities.UriRequestActivity;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.transformer.ResolutionTransformersKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.JpegQualitySelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.PreviewFpsRangeSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.io.File;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a Camera View and captures a picture.
 *
 */

public class CameraViewFragment extends DialogFragment {

    /**
     * Leaves only onProgressChanged to implement; the start and stop touch callbacks do nothing.
     */
    public abstract class OnProgressChanged implements SeekBar.OnSeekBarChangeListener {


        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }



    public interface PictureListener {
        /**
         * Called with the taken picture, or with nulls when the user dismissed the view.
         *
         * @param activity The hosting activity
         * @param path The path of the saved picture
         * @param bitmap A scaled-down bitmap of the picture
         */
        public void onPictureTaken(UriRequestActivity activity, String path, Bitmap bitmap);
    }



    private static final String TAG = "CAMERA_VIEW_FRAG";

    private CameraView cameraView;
    private View capture;
    private FocusView focusView;
    private SeekBar seekBar;

    boolean backCameraActive = true;

    private boolean hasCameraPermission;
    private PictureListener listener;
    private boolean isUserDismiss = true;
    private boolean best                        = true;
    private FlashUtils.Flash activeFlash        = FlashUtils.Flash.AUTO;

    Fotoapparat fotoapparat;

    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom shared by the pinch gesture and the seek bar, within 0..1.
     */
    float scaleFactor = 0.0f;

    /**
     * Retrieve reference to the Fotoapparat.
     *
     * @param view Will be used to initialize the fotoapparat.
     * @return The Fotoapparat if everything went fine.
     */
    private Fotoapparat createFotoapparat(View view) {

        final FragmentActivity a = getActivity();
        if(a != null) {
            // While best is true, the highest resolution and JPEG quality 100 are used, and the
            // upload settings are ignored.
            return Fotoapparat
                    .with(a)
                    .into(cameraView)                       // view which will draw the camera preview
                    .photoResolution(best ? ResolutionSelectorsKt.highestResolution() : resolution)
                    .focusMode(
                            SelectorsKt.firstAvailable(     // (optional) use the first focus mode which is supported by device
                                    FocusModeSelectorsKt.continuousFocusPicture(),
                                    FocusModeSelectorsKt.autoFocus(),        // in case if continuous focus is not available on device, auto focus will be used
                                    FocusModeSelectorsKt.fixed()             // if even auto focus is not available - fixed focus mode will be used
                            ))
                    .flash(activeFlash.getFirstAvailable())
                    .previewFpsRange(PreviewFpsRangeSelectorsKt.highestFps())          // (optional) we want to have the widest fps range
                    .sensorSensitivity(SensorSensitivitySelectorsKt.highestSensorSensitivity()) // (optional) we want to have the highest possible sensor sensitivity
                    .frameProcessor(new SampleFrameProcessor())     // (optional) receives each frame from preview stream
                    .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(best ? 100 : jpegQuality))
                    .focusView(focusView)                          // (optional) when provided, a focusView will be displayed to show the current focus position
                    .previewScaleType(ScaleType.CenterCrop)
                    .lensPosition(LensPositionSelectorsKt.back())       // we want back camera
                    .logger(LoggersKt.loggers(                   // (optional) we want to log camera events in 2 places at once
                            LoggersKt.logcat(),                       // ... in logcat
                            LoggersKt.fileLogger(getActivity())                // ... and to file
                    ))
                    .cameraErrorCallback(new CameraErrorListener() {
                        @Override
                        public void onError(@NotNull CameraException e) {
                            Toast.makeText(a, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    })   // (optional) called in case of camera problems
                    .build();
        }
        // Null when the fragment is not attached to an activity.
        return null;

    }

    /**
     * Settings for the camera configuration for fotoapparat.
     *
     * @return A configured camera configuration
     */
    private CameraConfiguration getDefaultConfig() {

        // Same settings as createFotoapparat, minus the view, lens and logger. This is applied
        // when switching lenses, so both must be kept in step.
        return CameraConfiguration
                .builder()
                .photoResolution(
                        best ?
                                ResolutionSelectorsKt.highestResolution() : resolution)
                .focusMode(
                        SelectorsKt.firstAvailable(     // (optional) use the first focus mode which is supported by device
                                FocusModeSelectorsKt.continuousFocusPicture(),
                                FocusModeSelectorsKt.autoFocus(),        // in case if continuous focus is not available on device, auto focus will be used
                                FocusModeSelectorsKt.fixed()             // if even auto focus is not available - fixed focus mode will be used
                        ))
                .flash(activeFlash.getFirstAvailable())
                .previewFpsRange(PreviewFpsRangeSelectorsKt.highestFps())          // (optional) we want to have the widest fps range
                .sensorSensitivity(SensorSensitivitySelectorsKt.highestSensorSensitivity()) // (optional) we want to have the highest possible sensor sensitivity
                .frameProcessor(new SampleFrameProcessor())     // (optional) receives each frame from preview stream
                .jpegQuality(JpegQualitySelectorsKt.manualJpegQuality(best ? 100 : jpegQuality))
                .build();
    }

    /**
     * Creates and shows a new instance of this fragment.
     *
     * @param act The activity
     * @param pictureListener The picture listener
     */
    public static void newInstance (AppCompatActivity act, PictureListener pictureListener) {
        newInstance(act, pictureListener, false);
    }

    /**
     * Creates the new instance of this fragment.
     *
     * @param act The activity
     * @param pictureListener The picture listener
     * @param cancelable Not used; the fragment is never cancelable.
     */
    public static void newInstance (AppCompatActivity act, PictureListener pictureListener, boolean cancelable) {

        CameraViewFragment frag = new CameraViewFragment();
        // Since the dialog is not cancelable, onResume handles the back key itself.
        frag.setCancelable(false);  // user can't cancel the fragment while it's running
        // The listener is held only in this field, so a fragment recreated by the system has none;
        // every call checks it for null.
        frag.listener = pictureListener;

        frag.show(act.getSupportFragmentManager(), TAG);

    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the ratio since the previous event, so a pinch step of 1.1 adds
            // 0.1 to the zoom. The clamp below keeps the zoom in 0..1, the same range the seek bar
            // produces.
            scaleFactor += detector.getScaleFactor() - 1;

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(0.0f, Math.min(scaleFactor, 1.0f));
            fotoapparat.setZoom(scaleFactor);

            // This fires the seek bar listener, which recomputes scaleFactor from the integer
            // progress. With a max of 100, a zoom of 0.257 becomes 25 and then 0.25.
            seekBar.setProgress((int) (scaleFactor * seekBar.getMax()));
            return true;
        }
    }

    /**
     * Sets the zoom listener on the seekbar.
     *
     * @param v The root view
     */
    private void zoomSeekBar(View v) {

        seekBar.setOnSeekBarChangeListener(new OnProgressChanged() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With a max of 100, a progress of 50 gives a zoom of 0.5.
                scaleFactor = (float) (progress) / seekBar.getMax();
                fotoapparat.setZoom(scaleFactor);
            }
        });
    }



    /**
     * Switch between back and front camera on click of the switch camera button.
     *
     * @param v The root view
     *
     */
    private void switchCameraOnClick (View v) {

        View view = v.findViewById(R.id.switchCamera);

        // The switch button is shown and wired only when the device has a front lens.
        boolean display = fotoapparat.isAvailable(LensPositionSelectorsKt.front());
        view.setVisibility(display ? View.VISIBLE : View.GONE);

        if (display)
            switchCameraViewOnClick(view, v);
    }

    /**
     * Switches the fotoapparat on click.
     *
     * @param cameraSwitch The switch camera button
     * @param v The root view
     */
    private void switchCameraViewOnClick(View cameraSwitch, final View v) {

        cameraSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // activeFlash must be set before switchTo, because getDefaultConfig reads it. The
                // front lens always gets OFF and the toggle is hidden; returning to the back lens
                // restores the saved flash.
                backCameraActive = !backCameraActive;

                activeFlash = backCameraActive ? getLastFlash() : FlashUtils.Flash.OFF;
                v.findViewById(R.id.toggleFlash).setVisibility(backCameraActive ? View.VISIBLE : View.GONE);

                fotoapparat.switchTo(
                    backCameraActive ? LensPositionSelectorsKt.back() : LensPositionSelectorsKt.front(),
                    getDefaultConfig());
            }
        });

    }

    /**
     * Take a picture snap!
     *
     * @param view The root view
     */
    private void takePicture(final View view) {

        ProjectController.getInstance().showLoadingDialog(R.string.processing_picture);

        PendingResult<BitmapPhoto> photoLowRes;
        final PhotoResult photo = fotoapparat.takePicture();
        try {

            final File res = ImageUtils.createImageFile(getActivity());
            photo.saveToFile(res);

            // The preview bitmap is a quarter of the photo's size, so 4000x3000 becomes 1000x750.
            photoLowRes = photo.toBitmap(ResolutionTransformersKt.scaled(0.25f));
            photoLowRes.whenDone(bitmapPhoto -> {

                // The bitmap result may be null; the listener then gets the saved path with a null
                // bitmap.
                Bitmap bitmap = bitmapPhoto != null ? bitmapPhoto.bitmap : null;
                if(listener != null) {
                   listener.onPictureTaken((UriRequestActivity) getActivity(), res.getAbsolutePath(), bitmap);
                }

                // Cleared before dismiss() so that onDismiss does not also report a cancel with
                // nulls.
                isUserDismiss = false;
                dismiss();
            });

        } catch (Exception e) {
            // If the file cannot be created or the save fails, the loading dialog is hidden, the
            // dialog is dismissed and the listener receives nulls through onDismiss.
            e.printStackTrace();
            ProjectController.getInstance().hideLoadingDialog();
            dismiss();
        }
    }

    /**
     * Snap!
     *
     * @param view The root view
     */
    private void takePictureOnClick(final View view) {

        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture(view);
            }
        });

    }

    /**
     * Listener for the flash button.
     *
     * @param view Will be used to change the flash button icon accordingly.
     */
    private void toggleFlash(final View view) {

        final ImageView toggleFlash = (ImageView) view.findViewById(R.id.toggleFlash);
        toggleFlash.setImageResource(activeFlash.getIconRes());


        toggleFlash.setOnClickListener(v -> {
            activeFlash = activeFlash.getNext();
            toggleFlash.setImageResource(activeFlash.getIconRes());
            // Persisted so getLastFlash restores the choice on the next open and after switching
            // back from the front lens.
            LocalSettings.getInstance().setStringPrefByKey("last_flash", activeFlash.name());
            fotoapparat.updateConfiguration(
                    UpdateConfiguration.builder()
                            .flash(activeFlash.getFirstAvailable())
                            .build()
            );
        });

    }

    public FlashUtils.Flash getLastFlash() {
        // valueOf throws if the stored string is not a Flash constant name. The default is AUTO.
        return FlashUtils.Flash.valueOf(LocalSettings.getInstance()
                .getStringPrefByKey("last_flash", FlashUtils.Flash.AUTO.name()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.fullscreen_dialog);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.camera_view, container, false);
        cameraView = (CameraView) view.findViewById(R.id.cameraView);
        focusView  = (FocusView) view.findViewById(R.id.focusView);
        capture    = view.findViewById(R.id.capture);
        seekBar    = (SeekBar) view.findViewById(R.id.zoomSeekBar);

        hasCameraPermission = true;
        if (hasCameraPermission) {
            cameraView.setVisibility(View.VISIBLE);
        }

        activeFlash = getLastFlash();

        try {
            // createFotoapparat returns null when the fragment has no activity; an exception is
            // only logged here.
            fotoapparat = createFotoapparat(view);
        }
        catch (Exception e) {
            LogUtils.addToLog(CameraViewFragment.class.getName(), "Failed to init fotoapparat.", e);
        }

        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        // Each touch goes both to the focus view (tap to focus) and to the pinch detector; the
        // detector's result decides whether the touch is consumed.
        focusView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                focusView.onTouchEvent(event);
                return scaleDetector.onTouchEvent(event);
            }
        });

        // These must run after fotoapparat is assigned, because switchCameraOnClick queries it.
        takePictureOnClick(view);
        switchCameraOnClick(view);
        toggleFlash(view);
        zoomSeekBar(view);

        return view;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {

        // Reports nulls only when the dialog closed without a picture, such as through the back
        // key.
        if (listener != null && isUserDismiss) {
            listener.onPictureTaken(null, null, null);
        }

    }

    /**
     * Read once when the fragment is constructed, before any method runs. An upload quality of 0.8
     * gives 80; the int cast truncates, so 0.857 gives 85. Only used while best is false.
     */
    private int jpegQuality = (int)(ThemisApplication.getInstance().getSettings().getImageUploadQuality() * 100);
    /**
     * Selector for photoResolution, used only while best is false. It may return null if reading
     * the settings throws.
     */
    private Function1<Iterable<Resolution>, Resolution> resolution = (Iterable<Resolution> available) -> {
        // pick the resolution with the largest width not above the configured upload size
        try {

            final int maxSelectableSize = ThemisApplication.getInstance().getSettings().getImageUploadSize();
            // An upload size of 0 means no limit, so the highest resolution is taken.
            if (maxSelectableSize == 0) return ResolutionSelectorsKt.highestResolution().invoke(available);

            // fallback: the resolution with the smallest width
            Resolution res = new Resolution(Integer.MAX_VALUE, Integer.MAX_VALUE);
            Resolution maxRes = new Resolution(0,0);
            int currentMinDiff = Integer.MAX_VALUE;

            for (Resolution resolution : available) {
                // diff is how far a width lies under the limit. With a limit of 1920 and widths
                // 4000, 1920 and 1280, the diffs are -2080, 0 and 640, so 1920 wins.
                int diff = maxSelectableSize - resolution.width;
                if(diff >= 0 && diff < currentMinDiff) {
                    currentMinDiff = diff;
                    maxRes = resolution;
                }

                // Tracks the narrowest resolution independently of the limit, as the fallback for
                // when nothing fits.
                if (resolution.width < res.width) {
                    res = resolution;
                }
            }


            // no resolution within the limit: use the smallest one
            if (maxRes.width == 0 || maxRes.height == 0) {
                return res;
            }
            return maxRes;

        } catch (Exception e ) {
            e.printStackTrace();
        }
        return null;

    };

    @Override
    public void onResume() {
        super.onResume();

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                // The back key still leaves isUserDismiss true, so the listener receives nulls.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // To dismiss the fragment when the back-button is pressed.
                    dismiss();
                    return true;
                }
                // Otherwise, do nothing else
                else return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Started here and stopped in onStop, so the camera runs only while the fragment is
        // visible.
        if (hasCameraPermission) {
            fotoapparat.start();
        }

        final Dialog dialog = getDialog();

        if (dialog != null)
        {
            // Works with the fullscreen style from onCreate, so the dialog fills the screen.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hasCameraPermission) {
            fotoapparat.stop();
        }
    }

    /**
     * Receives every preview frame and does nothing with it.
     */
    private class SampleFrameProcessor implements FrameProcessor {

        @Override
        public void process(@NotNull Frame frame) {

        }

    }
}
