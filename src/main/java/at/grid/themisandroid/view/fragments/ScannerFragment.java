package at.grid.themisandroid.view.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ThreadUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

/**
 * Barcode scanner dialog: shows the camera and decodes each preview frame with ZXing. The first
 * code found goes to the listener's onSuccess and closes the dialog; closing it without a code
 * calls onFail.
 */
public class ScannerFragment extends DialogFragment implements FrameProcessor {

    private static final String TAG = "scanner_fragment";

    private BarcodeScanListener listener;
    private Fotoapparat fotoapparat;
    private final MultiFormatReader reader = new MultiFormatReader();
    private volatile boolean scanned = false;

    public static void show(AppCompatActivity activity, BarcodeScanListener listener) {
        ScannerFragment fragment = new ScannerFragment();
        fragment.listener = listener;
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not kept across a recreation, so a recreated scanner has no one to tell.
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CameraView cameraView = new CameraView(getActivity());
        fotoapparat = Fotoapparat.with(getActivity())
                .into(cameraView)
                .frameProcessor(this)
                .build();
        return cameraView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (fotoapparat != null) {
            fotoapparat.start();
        }
    }

    @Override
    public void onStop() {
        if (fotoapparat != null) {
            fotoapparat.stop();
        }
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (!scanned && listener != null) {
            listener.onFail();
        }
    }

    /**
     * Decodes the luminance plane of an NV21 preview frame, turned upright by the frame's rotation.
     * Frames arrive on a camera thread; the result is handed on on the main thread.
     */
    @Override
    public void process(@NonNull Frame frame) {
        if (scanned) {
            return;
        }
        int width = frame.getSize().width;
        int height = frame.getSize().height;
        byte[] luminance = frame.getImage();
        int rotation = ((frame.getRotation() % 360) + 360) % 360;
        for (int turn = 0; turn < rotation / 90; turn++) {
            luminance = rotateClockwise(luminance, width, height);
            int w = width;
            width = height;
            height = w;
        }
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))));
            scanned = true;
            ThreadUtils.runOnMain(() -> {
                if (listener != null) {
                    listener.onSuccess(result);
                }
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            });
        } catch (NotFoundException e) {
            // no code in this frame, wait for the next one
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), null, e);
        } finally {
            reader.reset();
        }
    }

    private static byte[] rotateClockwise(byte[] luminance, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = luminance[y * width + x];
            }
        }
        return rotated;
    }

    public interface BarcodeScanListener {
        void onSuccess(Result result);

        void onFail();
    }
}
