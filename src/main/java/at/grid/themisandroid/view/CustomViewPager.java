/*
 * ViewPager whose swiping can be switched off and whose intercept step passes each touch event to
 * an optional listener. The listener runs before the swipe check, so it still sees events while
 * paging is disabled. When disabled, both intercept and touch handling return false, so the pager
 * neither takes nor consumes gestures.
 */
package at.grid.themisandroid.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private OnInterceptTouchListener listener;
    private boolean swipeEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(listener != null) {
            // The listener's returned boolean does not affect the intercept result.
            listener.onIntercept(ev);
        }
        if (this.swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    public void setListener(OnInterceptTouchListener listener) {
        this.listener = listener;
    }

    public interface OnInterceptTouchListener {
        boolean onIntercept(MotionEvent ev);
    }
}
