package com.almetor.arcmenulibrary.anim;

import android.view.View;
import android.view.animation.Animation;

/**
 * @params
 * view        ->  The view on which the animation is supposed to run.
 * isClockwise ->  boolean to determine if the view is to be rotated clockwise or anticlockwise
 */
public class ViewAnim {

    /**
     * Performs an animation on the view (i.e. the trigger button for the menu)
     * <p>
     * which is given as parameter, displays 2 different rotations
     */
    public static void rotateAnimation(final View view, boolean isClockwise) {
        if (view != null) {
            // Clockwise turns from 0 to 45 degrees and the other direction from 45 back to 0, so
            // alternating calls switch the button between two angles; it pivots on the view's
            // centre over 200 ms.
            Animation rotate = AnimationObject.rotationAnimationRelativeToSelf(isClockwise ? 0.0f : 45.0f, isClockwise ? 45.0f : 0.0f, 0.5f, 0.5f, 200, true);
            view.startAnimation(rotate);
        }
    }

    /**
     * Performs an animation on the view (i.e. the trigger button for the menu)
     * <p>
     * which is given as parameter, scales down the view and rescales it to the original size.
     */
    public static void shrinkExpandAnimation(final View viewAnim) {
        if (viewAnim != null) {

            final Animation zoomOut, zoomIn;

            // Both halves pivot on the view's centre and last 100 ms each, so the view shrinks to
            // 85% and returns to full size.
            zoomOut = AnimationObject.scaleAnimationRelativeToSelf(1.0f, 0.85f, 1.0f, 0.85f, 0.5f, 0.5f, 100, false);
            zoomIn = AnimationObject.scaleAnimationRelativeToSelf(0.85f, 1.0f, 0.85f, 1.0f, 0.5f, 0.5f, 100, false);

            viewAnim.startAnimation(zoomOut);
            // Starting zoomIn only from onAnimationEnd makes the two halves run one after the
            // other.
            zoomOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // scale back to the original size
                    viewAnim.startAnimation(zoomIn);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }
}
