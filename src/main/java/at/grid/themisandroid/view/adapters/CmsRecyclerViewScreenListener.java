/*
 * Supplies no-op defaults for the callbacks a recycler screen may override: click, long click
 * returning false, swipe, custom child drawing returning false, and data loading returning null.
 */
package at.grid.themisandroid.view.adapters;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class CmsRecyclerViewScreenListener<T> {

    public void onItemClick(int position) {

    }

    public boolean onItemLongClick(int position) {
        return false;
    }

    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Do nothing
    }

    public boolean onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        return false;   // Do nothing
    }

    public List<T> onLoadData() {
        // Do nothing
        return null;
    }

}
