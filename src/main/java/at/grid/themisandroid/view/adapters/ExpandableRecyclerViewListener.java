package at.grid.themisandroid.view.adapters;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Listener able to create UI Items when Items are clicked
 */
public abstract class ExpandableRecyclerViewListener<U> {

    public void showOnScroll() {
        // Can be overwritten in children to add functionality
    }

    public void hideOnScroll() {
        // Can be overwritten in children to add functionality
    }

    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Can be overwritten in children to add functionality
    }

    public boolean onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Can be overwritten in children to add functionality
        return false;   // Do nothing
    }

    /**
     * For parent rows childPosition is -1. The view holders in this package ignore the returned
     * value.
     */
    public boolean onItemClick(int parentPosition, int childPosition) {
        return false;
    }

    /**
     * The view holders in this package consume the long press whenever this is called, whatever it
     * returns.
     */
    public boolean onItemLongClick(int parentPosition, int childPosition) {
        return false;
    }

    /**
     * Returns null unless overridden.
     */
    public List<ParentWrapper<U>> onLoadData() {
        // Do nothing
        return null;
    }

}
