package at.grid.themisandroid.view.fragments.themis;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import at.grid.themisandroid.util.system.LogUtils;

/**
 * The lists are filled from background threads, so a layout pass can meet an adapter that changed
 * without being notified yet. Such a pass is logged and skipped; the notification that follows
 * lays the list out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            LogUtils.addToLog(getClass().getName(), "Inconsistent list update", e);
        }
    }
}
