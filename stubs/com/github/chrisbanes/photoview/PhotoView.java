/*
 * Stand-in for PhotoView (PhotoView is not served by the registry): the image view that
 * ViewPicFragment's layout names; it shows its image fitted in the view.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
