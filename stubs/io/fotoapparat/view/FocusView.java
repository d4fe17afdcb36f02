/*
 * Stand-in for fotoapparat's FocusView (fotoapparat is not served by the registry). The stand-in
 * camera has fixed optics, so a touch focuses nothing and the view draws nothing.
 */
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View {

    public FocusView(Context context) {
        super(context);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
