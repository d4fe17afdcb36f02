/*
 * Static helpers for view sizing: one converts density-independent pixels to whole pixels, and a
 * nested outline provider gives a view a fixed rectangular outline starting at its top-left
 * corner.
 */
package at.grid.themisandroid.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Outline;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Package private class for hosting static helper methods.
 */
class MenuSheetViewUtil {

    private MenuSheetViewUtil() {
        throw new AssertionError("No Instances");
    }

    /**
     * Scales by the display density and rounds to the nearest pixel, so 8 dp at density 1.5 gives
     * 12.
     */
    static int dpToPixels(final Context context, final float dpValue) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics()));
    }

    // outline of a fixed-size rectangle
    @TargetApi(21)
    static class ShadowOutline extends ViewOutlineProvider {

        int width;
        int height;

        ShadowOutline(final int width, final int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void getOutline(final View view, final Outline outline) {
            outline.setRect(0, 0, width, height);
        }
    }

}
