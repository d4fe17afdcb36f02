/*
 * Stand-in for fotoapparat's CameraView (fotoapparat is not served by the registry). The camera is
 * a device and is not rebuilt: this view shows no preview, only a plain background while the
 * stand-in camera runs.
 */
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
