/*
 * Stand-in for the arcmenu library's AnimationObject (the arcmenu library is not served by the
 * registry; only its ViewAnim is in the tree): factories of rotation and scale animations that
 * pivot on a point given relative to the animated view's own size.
 */
package com.almetor.arcmenulibrary.anim;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public final class AnimationObject {

    private AnimationObject() {
    }

    public static Animation rotationAnimationRelativeToSelf(float fromDegrees, float toDegrees, float pivotX, float pivotY,
            int duration, boolean fillAfter) {
        Animation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        return animation;
    }

    public static Animation scaleAnimationRelativeToSelf(float fromX, float toX, float fromY, float toY, float pivotX, float pivotY,
            int duration, boolean fillAfter) {
        Animation animation = new ScaleAnimation(fromX, toX, fromY, toY,
                Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        return animation;
    }
}
