package at.grid.themisandroid.view;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Problem: Das Panel, das sich gerade offnet, geht an den unteren Rand des Bildschirms und bleibt dort.
 *
 * Solution as follows: This class checks if the bottom edge of the added items is below the height. If it is, it smooth scrolls the panel to the top
 **/
public class ExpandableLayoutManager extends LinearLayoutManager {

    /**
     * Created in the constructor, so the delayed check below runs on the looper of the thread that
     * builds this manager.
     */
    private Handler mHandler;

    public ExpandableLayoutManager(Context context) {
        super(context);
        init();
    }

    public ExpandableLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        init();
    }

    public ExpandableLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mHandler = new Handler();
    }

    @Override
    public void onItemsAdded(final RecyclerView recyclerView, final int positionStart, final int itemCount) {
        super.onItemsAdded(recyclerView, positionStart, itemCount);
        // An insertion at position 0 has no row above it to scroll back to, so it is ignored.
        if (positionStart == 0) {
            return;
        }

        //wait 120 milliseconds for animation to finish
        mHandler.postDelayed(() -> {
            // The row just above the inserted block is the scroll target, so the opened panel ends
            // up directly below it at the top.
            int prevItemIndex = positionStart - 1;
            View v = findViewByPosition(prevItemIndex);
            // If that row is no longer laid out after the delay, nothing is measured and no scroll
            // happens.
            if (v == null) {
                return;
            }
            // Running bottom edge of the block. For example, a row at top 300 with height 100,
            // followed by two added rows of 200 each, gives 800; a list height of 700 then
            // triggers the scroll.
            int bottomEdgeIndex = v.getTop() + v.getHeight();

            setSmoothScrollbarEnabled(true);
            for (int i = positionStart; i < itemCount + positionStart; ++i) {
                v = findViewByPosition(i);
                // A missing child means the added rows reach past what is laid out, so it scrolls
                // without finishing the sum.
                if (v == null) {
                    recyclerView.smoothScrollToPosition(prevItemIndex);
                    return;
                }

                bottomEdgeIndex += v.getHeight();
            }

            if (bottomEdgeIndex > ExpandableLayoutManager.this.getHeight()) {
                recyclerView.smoothScrollToPosition(prevItemIndex);
            }
        }, 120);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        // Every smooth scroll requested of this manager, including the ones posted above, goes
        // through the top-snapping scroller.
        RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }


    private class TopSnappedSmoothScroller extends LinearSmoothScroller {
        public TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return ExpandableLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            return -1;
        }

        @Override
        public int calculateDyToMakeVisible(View view, int snapPreference) {
            // Adds 24 pixels to whatever offset the base scroller computes for the target view.
            return super.calculateDyToMakeVisible(view, snapPreference) + 24; // add magic number to move it out a bit
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            // This never returns less than 120. For example, 80 becomes 120 and 300 stays 300.
            final int time = super.calculateTimeForScrolling(dx);
            return time < 120 ? 120 : time; // cap the minimum value at 120
        }
    }

    /**
     * Disables predictive item animations.
     *
     * @return false
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
