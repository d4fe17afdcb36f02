/*
 * A generic list fragment that shows items in a RecyclerView and keeps its backing list, mData, in
 * step with the adapter. create hands the same list object to both the fragment and the adapter,
 * so each method changes mData and then sends the matching notify call, mostly posted through
 * ThreadUtils.runOnMain. Filtering moves rows between mData and mFilteredData, so hidden items
 * leave the adapter's list but can come back later. On first view creation, reloadData asks the
 * listener for data in the background while a loading view is shown, then shows the empty
 * placeholder if nothing arrived. Swipes and swipe drawing are passed on to the listener through
 * an ItemTouchHelper.
 */
package at.grid.themisandroid.view.fragments.themis;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.grid.themisandroid.R;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewAdapter;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewScreenListener;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the adapter's OnCheckEmptyListener. The instance passes itself to the adapter as the
 * last constructor argument in create and in onCreateView.
 */
public class CmsRecyclerViewScreen<T> extends Fragment implements CmsRecyclerViewAdapter.OnCheckEmptyListener {
    /**
     * Built in create around the same list as mData, or rebuilt with an empty list when
     * onCreateView restores from a bundle.
     */
    private CmsRecyclerViewAdapter<T> mAdapter;
    private Comparator<T> mComparator;
    private Context mContext;
    /**
     * Rows currently shown. Indexes in this list are the positions passed to the adapter's notify
     * calls.
     */
    private List<T> mData;
    /**
     * Rows hidden by a filter. clearFilter and the start of filterWithSort move them back into
     * mData.
     */
    private List<T> mFilteredData;
    private CmsRecyclerViewScreenListener<T> mListener;
    private RecyclerView mRecyclerView;
    /**
     * Read only in onCreateView to decide whether the swipe helper is attached. It is saved in the
     * bundle.
     */
    private boolean mSwipeEnabled;
    private TwoLineIconItemWrapper<T> mWrapper;
    /**
     * Only added to the RecyclerView in onCreateView, so it must be set before the view is
     * created.
     */
    private RecyclerView.OnScrollListener onScrollListener;
    /**
     * mIcon and mText stay -1 until updateEmptyItem runs. They are saved in the bundle and applied
     * again in onCreateView.
     */
    private int mIcon = -1;
    private int mText = -1;
    /**
     * True until the first onCreateView calls reloadData. It is restored from the bundle, so a
     * recreated fragment reloads only if the saved flag is still true.
     */
    private boolean init = true;
    /**
     * While true, checkIfEmpty returns early, so the empty placeholder does not flash during a
     * load.
     */
    private boolean isLoading = false;

    public CmsRecyclerViewScreen() {
        // Synchronized because the lists may be reached from a worker thread while the UI thread
        // reads them.
        this.mFilteredData = Collections.synchronizedList(new ArrayList());
    }

    /**
     * A null list becomes an empty synchronized list. The same list object becomes mData and the
     * adapter's data, so edits to mData are what the adapter shows. The context, listener, wrapper
     * and comparator are kept only in fields, not in the saved bundle.
     */
    public static <T> CmsRecyclerViewScreen<T> create(Context context, List<T> list, TwoLineIconItemWrapper<T> twoLineIconItemWrapper, CmsRecyclerViewScreenListener<T> listener, boolean swipeEnabled, Comparator<T> comparator) {
        CmsRecyclerViewScreen<T> cmsRecyclerViewScreen = new CmsRecyclerViewScreen();
        if (list == null) {
            list = Collections.synchronizedList(new ArrayList());
        }
        cmsRecyclerViewScreen.mData = list;
        cmsRecyclerViewScreen.mAdapter = new CmsRecyclerViewAdapter(list, twoLineIconItemWrapper, listener, cmsRecyclerViewScreen);
        cmsRecyclerViewScreen.mContext = context;
        cmsRecyclerViewScreen.mListener = listener;
        cmsRecyclerViewScreen.mWrapper = twoLineIconItemWrapper;
        cmsRecyclerViewScreen.mSwipeEnabled = swipeEnabled;
        cmsRecyclerViewScreen.mComparator = comparator;
        return cmsRecyclerViewScreen;
    }

    /**
     * Looks up the RecyclerView lazily. Before the view exists it does nothing and leaves
     * mRecyclerView null, so callers check it.
     */
    private void findRecyclerView() {
        if (this.mRecyclerView == null) {
            View view = getView();
            if (view != null) {
                this.mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            }
        }
    }

    /**
     * Notifies a range insert, then jumps without animation to the first new row.
     */
    private void notifyItemsInserted(int position, int count) {
        this.mAdapter.notifyItemRangeInserted(position, count);
        scrollToPosition(position);
    }

    private void scrollTo(boolean smooth, int position) {
        if (smooth) {
            smoothScrollToPosition(position);
        } else {
            scrollToPosition(position);
        }
    }

    public void addAllItems(List<T> list) {
        addAllItems(list, false);
    }

    /**
     * The old size is taken before addAll, so it is the index of the first new row. For example, 3
     * rows plus 2 new ones notify an insert of (3, 2) and scroll to 3. A null or empty list does
     * nothing. The list changes on the calling thread, while the notification is posted through
     * runOnMain; reloadData calls this from its async part.
     */
    public void addAllItems(List<T> list, boolean smooth) {
        if (list != null) {
            if (list.size() != 0) {
                int size = this.mData.size();
                this.mData.addAll(list);
                ThreadUtils.runOnMain(() -> {
                    this.mAdapter.notifyItemRangeInserted(size, list.size());
                    scrollTo(smooth, size);
                });
            }
        }
    }

    /**
     * Appends one item. The pre-add size is its index, used both to notify and to scroll.
     */
    public void addAndScrollTo(T item, boolean smooth) {
        if (item != null) {
            int size = this.mData.size();
            this.mData.add(item);
            ThreadUtils.runOnMain(() -> {
                this.mAdapter.notifyItemInserted(size);
                scrollTo(smooth, size);
            });
        }
    }

    /**
     * Scans for the first row the item does not compare greater than, so it goes before any equal
     * rows. For example, data [1,3,5] and item 4 pass 1 and 3 and stop at 5, so the item goes in
     * at position 2. Does nothing without a comparator. The adapter is notified directly on the
     * calling thread.
     */
    public void addInOrder(T item) {
        if (item != null && this.mComparator != null) {
            int position = 0;
            while (position < this.mData.size() && this.mComparator.compare(item, this.mData.get(position)) > 0) {
                position++;
            }
            this.mData.add(position, item);
            this.mAdapter.notifyItemInserted(position);
            scrollToPosition(position);
        }
    }

    /**
     * Like addAndScrollTo, but always jumps without animation.
     */
    public void addItem(T item) {
        if (item != null) {
            int size = this.mData.size();
            this.mData.add(item);
            ThreadUtils.runOnMain(() -> {
                this.mAdapter.notifyItemInserted(size);
                scrollToPosition(size);
            });
        }
    }

    /**
     * Only stores the listener. It takes effect at the next onCreateView.
     */
    public void addOnScrolllistener(RecyclerView.OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * Shows empty_item when mData is empty and hides it otherwise. A null view falls back to
     * getView(). The lookup and visibility change run inside the runOnMain task.
     */
    public void checkIfEmpty(View view) {
        if (this.isLoading) {
            return;
        }
        if (view == null) {
            view = getView();
        }
        if (view != null) {
            View rootView = view;
            ThreadUtils.runOnMain(() -> {
                View emptyItem = rootView.findViewById(R.id.empty_item);
                if (emptyItem != null && this.mData != null) {
                    emptyItem.setVisibility(this.mData.size() > 0 ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    /**
     * Restored rows are appended at the end, so the list is sorted again when a comparator exists.
     * A full refresh follows because positions may all have moved.
     */
    public void clearFilter() {
        this.mData.addAll(this.mFilteredData);
        this.mFilteredData.clear();
        if (this.mComparator != null) {
            Collections.sort(this.mData, this.mComparator);
        }
        ThreadUtils.runOnMain(() -> {
            checkIfEmpty(null);
            if (this.mAdapter != null) {
                this.mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * findPositionById returns -1 when there is no match, and deleteByPosition rejects that index
     * by returning null.
     */
    public T delete(long id) {
        return deleteByPosition(findPositionById(id));
    }

    /**
     * Indexes outside 0..size-1 return null without touching the list. The removal happens at
     * once, and the adapter notification is posted.
     */
    public T deleteByPosition(int position) {
        if (position < 0 || position >= getData().size()) {
            return null;
        }
        T removed = getData().remove(position);
        if (removed != null) {
            if (this.mAdapter != null) {
                ThreadUtils.runOnMain(() -> this.mAdapter.notifyItemRemoved(position));
            }
            return removed;
        }
        return null;
    }

    public void filter(List<T> list) {
        filter(list, false);
    }

    /**
     * Item ids are gathered through ThreadUtils.runOnThread, with -1 as the wrapper's default.
     * filterWithSort then runs in a runOnMain task and keeps only rows whose id is in the list.
     */
    public void filter(List<T> list, boolean notify) {
        ThreadUtils.runOnThread(() -> {
            List<Long> ids = new ArrayList<>();
            for (T item : list) {
                ids.add(Long.valueOf(this.mWrapper.getId(item, -1)));
            }
            ThreadUtils.runOnMain(() -> filterWithSort(ids, notify));
        });
    }

    /**
     * Hides one row by id and keeps it in mFilteredData, so clearFilter or filterWithSort can
     * bring it back. An unknown id does nothing.
     */
    public void filterItem(long id) {
        int findPositionById = findPositionById(id);
        if (findPositionById != -1) {
            this.mFilteredData.add(this.mData.remove(findPositionById));
            if (this.mAdapter != null) {
                this.mAdapter.notifyItemRemoved(findPositionById);
            }
        }
    }

    public void filterWithSort(List<Long> list) {
        filterWithSort(list, false);
    }

    /**
     * Each call starts from the full set, so filters replace each other instead of stacking. Ids
     * are read with 0 as the wrapper's default.
     */
    public void filterWithSort(List<Long> list, boolean notify) {
        // Restore all previously hidden items, then hide those whose id is not in the list
        this.mData.addAll(this.mFilteredData);
        this.mFilteredData.clear();
        int index = 0;
        // After a removal, next is index - 1, so index stays the same and checks the row that
        // shifted into that slot. For example, ids [1,2,3] with list [2]: 1 is removed and index
        // stays 0; 2 is kept and index becomes 1; 3 is removed and the loop ends with [2] shown
        // and [1,3] hidden.
        while (index < this.mData.size()) {
            int next = index;
            if (!list.contains(this.mWrapper.getId(this.mData.get(index), 0))) {
                this.mFilteredData.add(this.mData.remove(index));
                next = index - 1;
            }
            index = next + 1;
        }
        if (this.mComparator != null) {
            Collections.sort(this.mData, this.mComparator);
        }
        ThreadUtils.runOnMain(() -> {
            checkIfEmpty(null);
            // The empty placeholder is updated either way, but the adapter is refreshed only when
            // notify is true.
            if (notify && this.mAdapter != null) {
                this.mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Uses the adapter's wrapper, not mWrapper. Returns the first matching position, so with
     * duplicate ids only the earliest is found. Returns -1 when there is no adapter or no match.
     */
    public int findPositionById(long id) {
        if (this.mAdapter != null) {
            TwoLineIconItemWrapper<T> wrapper = this.mAdapter.getWrapper();
            for (int i = 0; i < this.mData.size(); i++) {
                if (wrapper.getId(this.mData.get(i), -1) == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null when no row is completely visible or the index is past the end of mData.
     */
    public T firstVisibleItem() {
        int indexOfFirstVisibleItem = indexOfFirstVisibleItem();
        if (indexOfFirstVisibleItem == -1 || this.mData == null || indexOfFirstVisibleItem >= this.mData.size()) {
            return null;
        }
        return this.mData.get(indexOfFirstVisibleItem);
    }

    public CmsRecyclerViewAdapter<T> getAdapter() {
        return this.mAdapter;
    }

    public List<T> getData() {
        return this.mData;
    }

    /**
     * Only a completely visible row counts, so a top row that is partly scrolled off is skipped.
     * The layout manager set in onCreateView is cast to LinearLayoutManager. Returns -1 before the
     * view exists.
     */
    public int indexOfFirstVisibleItem() {
        findRecyclerView();
        if (this.mRecyclerView != null) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.mRecyclerView.getLayoutManager();
            if (linearLayoutManager != null) {
                return linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            }
        }
        return -1;
    }

    public void notifyDataSetChanged() {
        if (this.mAdapter != null) {
            this.mAdapter.notifyDataSetChanged();
        }
    }

    public void notifyItemChanged(int position) {
        // The bounds check runs on the calling thread, before the notification is posted.
        if (!(this.mAdapter == null || position < 0 || this.mData == null || position >= this.mData.size())) {
            ThreadUtils.runOnMain(() -> this.mAdapter.notifyItemChanged(position));
        }
    }

    /**
     * The position is looked up inside the posted task, so it matches the list at the time the
     * task runs.
     */
    public void notifyItemChanged(long id) {
        if (this.mAdapter != null) {
            ThreadUtils.runOnMain(() -> {
                int findPositionById = findPositionById(id);
                if (findPositionById != -1) {
                    this.mAdapter.notifyItemChanged(findPositionById);
                }
            });
        }
    }

    /**
     * Like the next two wrappers, this posts the notification without a bounds check.
     */
    public void notifyItemInsered(int position) {
        if (this.mAdapter != null) {
            ThreadUtils.runOnMain(() -> this.mAdapter.notifyItemInserted(position));
        }
    }

    public void notifyItemRangeRemoved(int position, int count) {
        if (this.mAdapter != null) {
            ThreadUtils.runOnMain(() -> this.mAdapter.notifyItemRangeRemoved(position, count));
        }
    }

    public void notifyItemRemoved(int position) {
        if (this.mAdapter != null) {
            ThreadUtils.runOnMain(() -> this.mAdapter.notifyItemRemoved(position));
        }
    }

    /**
     * With a saved bundle, the flags and empty-view resources are read back. A new empty adapter
     * list replaces mData because the items are not saved. The layout is inflated without a
     * parent.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.recycler_view, null);
        if (bundle != null) {
            this.init = bundle.getBoolean("isInitialized");
            this.isLoading = bundle.getBoolean("is_loading");
            this.mContext = getActivity();
            this.mAdapter = new CmsRecyclerViewAdapter(Collections.synchronizedList(new ArrayList()), this.mWrapper, this.mListener, this);
            this.mSwipeEnabled = bundle.getBoolean("swipeEnabled");
            this.mIcon = bundle.getInt("icon_drawable");
            this.mText = bundle.getInt("text");
            this.mData = this.mAdapter.getData();
        }
        WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(this.mContext);
        this.mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        this.mRecyclerView.setLayoutManager(wrapContentLinearLayoutManager);
        this.mRecyclerView.setAdapter(this.mAdapter);
        // Tells the RecyclerView that item changes do not change its own size.
        this.mRecyclerView.setHasFixedSize(true);
        if (this.onScrollListener != null) {
            this.mRecyclerView.addOnScrollListener(this.onScrollListener);
        }
        // VERTICAL draws a line between stacked rows.
        this.mRecyclerView.addItemDecoration(new DividerItemDecoration(this.mContext, DividerItemDecoration.VERTICAL));
        // The callback is created only when swiping is enabled, so a disabled screen has no touch
        // helper at all.
        if (this.mSwipeEnabled) {
            // No drag directions. LEFT | RIGHT lets rows be swiped either way.
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                // The default swipe translation is drawn only when the listener returns true.
                // Returning false leaves all drawing to the listener.
                public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    if (CmsRecyclerViewScreen.this.mListener.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)) {
                        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }

                // Returning false turns off drag reordering.
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                // The fragment does not remove the row itself. The listener decides what a swipe
                // does.
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    CmsRecyclerViewScreen.this.mListener.onSwiped(viewHolder, direction);
                }
            }).attachToRecyclerView(this.mRecyclerView);
        }
        // Applies the saved or preset icon and text to the empty placeholder.
        updateEmptyItem(view, this.mIcon, this.mText);
        // Loads only on the first creation and then clears the flag, so later view recreations do
        // not load again.
        if (this.init) {
            reloadData(view);
            this.init = false;
        }
        return view;
    }

    /**
     * Checks the placeholder again in case the data changed while the fragment was paused.
     */
    public void onResume() {
        super.onResume();
        checkIfEmpty(null);
    }

    /**
     * These keys must match the ones read in onCreateView.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("swipeEnabled", this.mSwipeEnabled);
        bundle.putInt("icon_drawable", this.mIcon);
        bundle.putInt("text", this.mText);
        bundle.putBoolean("isInitialized", this.init);
        bundle.putBoolean("is_loading", this.isLoading);
    }

    /**
     * Refreshes the cached RecyclerView reference if it is still null.
     */
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        findRecyclerView();
    }

    /**
     * Rebinds every row without any structural change. Does nothing when the list is empty.
     */
    @UiThread
    public void refreshAllItems() {
        if (this.mAdapter != null && this.mData != null && this.mData.size() > 0) {
            this.mAdapter.notifyItemRangeChanged(0, this.mData.size());
        }
    }

    public void reloadData() {
        reloadData(null);
    }

    /**
     * The async part loads from the listener only when mData is null or empty. On a list that
     * already has rows, a call just shows and then hides the loading view.
     */
    public void reloadData(View view) {
        this.isLoading = true;
        setLoading(true, view);
        ThreadUtils.createObservable(new ObservableCaller<List<T>>() {
            public void runAsync(ObservableEmitter<List<T>> observableEmitter) {
                if ((CmsRecyclerViewScreen.this.mData == null || CmsRecyclerViewScreen.this.mData.size() == 0) && CmsRecyclerViewScreen.this.mListener != null) {
                    CmsRecyclerViewScreen.this.addAllItems(CmsRecyclerViewScreen.this.mListener.onLoadData());
                }
                observableEmitter.onComplete();
            }

            public void runSync() {
                // The flag is cleared before checkIfEmpty, because checkIfEmpty returns early
                // while isLoading is true.
                CmsRecyclerViewScreen.this.isLoading = false;
                CmsRecyclerViewScreen.this.setLoading(false, view);
                CmsRecyclerViewScreen.this.checkIfEmpty(view);
            }
        });
    }

    /**
     * Does nothing before the view exists.
     */
    public void scrollToPosition(int position) {
        findRecyclerView();
        if (this.mRecyclerView != null) {
            this.mRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * Also updates the adapter so its row callbacks use the new listener.
     */
    public void setListener(CmsRecyclerViewScreenListener<T> cmsRecyclerViewScreenListener) {
        this.mListener = cmsRecyclerViewScreenListener;
        if (this.mAdapter != null) {
            this.mAdapter.setListener(this.mListener);
        }
    }

    /**
     * Shows or hides loading_item. A null view falls back to getView(), and nothing happens when
     * no view exists.
     */
    public void setLoading(boolean loading, View view) {
        if (view == null) {
            view = getView();
        }
        if (view != null) {
            view = view.findViewById(R.id.loading_item);
            if (view != null) {
                view.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Also updates the adapter, which is where findPositionById and updateAndScrollTo read the
     * wrapper.
     */
    public void setWrapper(TwoLineIconItemWrapper<T> twoLineIconItemWrapper) {
        this.mWrapper = twoLineIconItemWrapper;
        if (this.mAdapter != null) {
            this.mAdapter.setWrapper(this.mWrapper);
        }
    }

    /**
     * Animated scroll. It also does nothing before the view exists.
     */
    public void smoothScrollToPosition(int position) {
        findRecyclerView();
        if (this.mRecyclerView != null) {
            this.mRecyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * The insertion point is found from the first incoming item only. Later items are placed at
     * consecutive positions from there without comparing beyond that point. For example, data
     * [1,2,5] and list [2,3]: start is 1, 2 replaces the equal row at 1 (item changed), and 3 is
     * inserted at 2, giving [1,2,3,5]. The adapter is notified directly on the calling thread.
     */
    public void updateAndAddAllInOrder(List<T> list) {
        if (list != null && list.size() != 0 && this.mComparator != null) {
            int position;
            T first = list.get(0);
            int start = 0;
            while (start < this.mData.size() && this.mComparator.compare(first, this.mData.get(start)) > 0) {
                start++;
            }
            int offset = 0;
            int base = start;
            while (offset < list.size()) {
                position = base + offset;
                T item = list.get(offset);
                // Replace an equal item at this position, otherwise insert
                if (position < this.mData.size() && this.mComparator.compare(item, this.mData.get(position)) == 0) {
                    this.mData.remove(position);
                    this.mData.add(position, item);
                    this.mAdapter.notifyItemChanged(position);
                } else {
                    this.mData.add(position, item);
                    this.mAdapter.notifyItemInserted(position);
                }
                offset++;
            }
        }
    }

    /**
     * Replaces the row at the given position by removing and re-adding it. A position of -1 is
     * skipped.
     */
    public void updateAndScrollTo(T item, int position, boolean smooth) {
        if (item != null && position != -1) {
            this.mData.remove(position);
            this.mData.add(position, item);
            ThreadUtils.runOnMain(() -> {
                this.mAdapter.notifyItemChanged(position);
                scrollTo(smooth, position);
            });
        }
    }

    /**
     * The position comes from the item's id through the adapter's wrapper. Nothing happens when no
     * row has that id.
     */
    public void updateAndScrollTo(T item, boolean smooth) {
        if (item != null) {
            int findPositionById = findPositionById(getAdapter().getWrapper().getId(item, -1));
            if (findPositionById != -1) {
                this.mData.remove(findPositionById);
                this.mData.add(findPositionById, item);
                ThreadUtils.runOnMain(() -> {
                    this.mAdapter.notifyItemChanged(findPositionById);
                    scrollTo(smooth, findPositionById);
                });
            }
        }
    }

    /**
     * Before the view exists, this only stores the values for onCreateView to apply later.
     */
    public void updateEmptyItem(@DrawableRes int iconRes, @StringRes int textRes) {
        updateEmptyItem(getView(), iconRes, textRes);
    }

    /**
     * The values are stored even when the view is null, so they survive into onSaveInstanceState
     * and the next onCreateView.
     */
    public void updateEmptyItem(View view, @DrawableRes int iconRes, @StringRes int textRes) {
        this.mIcon = iconRes;
        this.mText = textRes;
        if (view != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            TextView textView = (TextView) view.findViewById(R.id.text);
            if (imageView != null) {
                imageView.setImageResource(iconRes);
            }
            if (textView != null) {
                textView.setText(textRes);
            }
        }
    }
}
