/*
 * Stand-in for flipboard bottomsheet's BottomSheetLayout (flipboard bottomsheet is not served by
 * the registry): a frame around the screen's content that shows one sheet view at its bottom edge
 * over a (dimmed) cover of the content, and dismisses it on a touch of that cover. The sheet is
 * not dragged: it shows its top getPeekSheetTranslation() pixels, or all of it when that is not
 * positive or more than its height.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {

    private static final int DIM_COLOR = 0x80000000;

    private View sheetView;
    private View cover;
    private float peekSheetTranslation = -1;
    private boolean interceptContentTouch = true;
    private boolean shouldDimContentView = true;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void showWithSheetView(View sheetView) {
        if (this.sheetView != null) {
            dismissSheet();
        }
        cover = new View(getContext());
        if (shouldDimContentView) {
            cover.setBackgroundColor(DIM_COLOR);
        }
        if (interceptContentTouch) {
            cover.setOnClickListener(v -> dismissSheet());
        }
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.sheetView = sheetView;
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void dismissSheet() {
        if (sheetView != null) {
            removeView(sheetView);
            removeView(cover);
            sheetView = null;
            cover = null;
        }
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public View getSheetView() {
        return sheetView;
    }

    public float getPeekSheetTranslation() {
        return peekSheetTranslation;
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
        requestLayout();
    }

    /** Whether a touch of the content while the sheet shows dismisses the sheet. */
    public void setInterceptContentTouch(boolean interceptContentTouch) {
        this.interceptContentTouch = interceptContentTouch;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView != null) {
            int height = sheetView.getHeight();
            float shown = getPeekSheetTranslation();
            if (shown <= 0 || shown > height) {
                shown = height;
            }
            sheetView.setTranslationY(height - shown);
        }
    }
}
