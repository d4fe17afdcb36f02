/*
 * Bottom sheet layout whose peek position is kept within the sheet's own height. The inherited
 * peek translation is used unless it is zero or less, or taller than the current sheet view, in
 * which case the sheet's full height is used.
 */
package at.grid.themisandroid.view;

import android.content.Context;
import android.util.AttributeSet;

import com.flipboard.bottomsheet.BottomSheetLayout;

public class CustomBottomSheet extends BottomSheetLayout {

    public CustomBottomSheet(Context context) {
        super(context);
    }

    public CustomBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomBottomSheet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public float getPeekSheetTranslation() {
        float peekTranslation = super.getPeekSheetTranslation();
        float maxOffset = getSheetView().getHeight();
        // For example, with a sheet 600 px tall, an inherited value of 0 or 900 becomes 600, while
        // 350 is kept.
        if (peekTranslation > maxOffset || peekTranslation <= 0) {
            peekTranslation = maxOffset;
        }
        return peekTranslation;
    }
}
