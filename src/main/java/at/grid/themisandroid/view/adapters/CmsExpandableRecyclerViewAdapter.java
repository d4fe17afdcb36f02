/*
 * Adapts a list of ParentWrapper groups to the expandable RecyclerView library. Parent rows are
 * filled through the parent wrapper and child rows through the child wrapper, each by passing a
 * one-element list at index 0 to TwoLineIconItemCreator.fill. The child wrapper also picks each
 * child's view type and the layout for that type, with built-in layouts used when a wrapper
 * returns -1. When filtering is on, a childless first parent moves from the visible list into
 * mFilteredParents, keyed by its original position, and addFilteredParent puts it back.
 */
package at.grid.themisandroid.view.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.grid.themisandroid.R;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemCreator;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable RecyclerView adapter that includes OnClickListeners for CmsScreen support
 */

public class CmsExpandableRecyclerViewAdapter<T> extends ExpandableRecyclerAdapter<ParentWrapper<T>, T, ParentWrapperViewHolder<T>, ChildWrapperViewHolder<T>> {

    private LayoutInflater mInflater;

    private TwoLineIconItemWrapper<T> mParentWrapper;

    private TwoLineIconItemWrapper<T> mChildWrapper;

    private ExpandableRecyclerViewListener<T> mListener;

    /**
     * Set once by the constructor; when false, filterEmpty does nothing.
     */
    private boolean mFilterEmpty;

    /**
     * Parents taken out of the visible list, keyed by their position in the full list, so
     * addFilteredParent can work out where each one goes back.
     */
    private LongSparseArray<ParentWrapper<T>> mFilteredParents = new LongSparseArray<>();

    public CmsExpandableRecyclerViewAdapter(Context context, @NonNull List<ParentWrapper<T>> parentItemList,
                                          TwoLineIconItemWrapper<T> parentWrapper, TwoLineIconItemWrapper<T> childWrapper, ExpandableRecyclerViewListener<T> listener) {
        this(context, parentItemList, parentWrapper, childWrapper, listener, false);
    }

    public CmsExpandableRecyclerViewAdapter(Context context, @NonNull List<ParentWrapper<T>> parentItemList,
                                            TwoLineIconItemWrapper<T> parentWrapper, TwoLineIconItemWrapper<T> childWrapper, ExpandableRecyclerViewListener<T> listener,
                                            boolean filterEmpty) {
        super(parentItemList);

        mInflater = LayoutInflater.from(context);

        this.mParentWrapper = parentWrapper;
        this.mChildWrapper = childWrapper;
        this.mListener = listener;
        this.mFilterEmpty = filterEmpty;

        // Runs after super(parentItemList), which has already stored the list that getParentList
        // returns.
        filterEmpty();
    }

    /**
     * Restores a hidden parent at its original position, shifted left by the number of
     * still-hidden parents that came before it. For example, with keys 0, 2 and 5 hidden,
     * addFilteredParent(5) removes key 5, counts 0 and 2, and inserts at visible index 3. If
     * nothing is stored under the position, the call does nothing.
     */
    public void addFilteredParent(int originalPosition) {
        ParentWrapper<T> parent = mFilteredParents.get(originalPosition);
        if(parent != null) {
            mFilteredParents.remove(originalPosition);

            int removeIndex = 0;
            for (int i = 0; i < mFilteredParents.size(); i++) {
                long filterPosition = mFilteredParents.keyAt(i);
                if(filterPosition < originalPosition) {
                    removeIndex++;
                }
            }

            List<ParentWrapper<T>> parents = getParentList();
            // Requires the list from getParentList to accept add, and the computed index to lie
            // within its current size.
            parents.add(originalPosition - removeIndex, parent);

            notifyParentInserted(originalPosition - removeIndex);
        }
    }

    /**
     * Looks only at index 0, so one call hides at most one parent, and it always stores that
     * parent under key 0.
     */
    public void filterEmpty() {
        if(mFilterEmpty) {
            List<ParentWrapper<T>> parentList = getParentList();

            if(parentList.size() > 0) {
                ParentWrapper<T> first = parentList.get(0);
                List childList = first.getChildList();
                if(childList.isEmpty()) {
                    mFilteredParents.append(0, parentList.remove(0));
                    notifyParentRemoved(0);
                }
            }
        }
    }

    /**
     * Returns -1 for an out-of-range parent position, and 1 for a null parent, a null or too-short
     * child list, or a missing child wrapper. Otherwise it returns the wrapper's id for the child.
     * onCreateChildViewHolder passes that value to getLayout, so an id of 3 makes the row use
     * getLayout(3).
     */
    @Override
    public int getChildViewType(int parentPosition, int childPosition) {
        List<ParentWrapper<T>> parentList = getParentList();
        if(parentPosition < 0 || parentPosition >= parentList.size()) {
            return -1;
        }
        ParentWrapper<T> parentObject = parentList.get(parentPosition);
        if(parentObject == null) {
            return 1;
        }
        List<T> list = parentObject.getChildList();
        if (list == null || childPosition < 0 || list.size() <= childPosition) {
            return 1;
        }
        T object = list.get(childPosition);
        if(mChildWrapper != null) {
            // The long from getId is narrowed to int, so values outside the int range wrap.
            return (int) mChildWrapper.getId(object, -1);
        }

        return 1;
    }

    @Override
    public void onBindChildViewHolder(@NonNull ChildWrapperViewHolder<T> holder, int parentPosition, int childPosition, @NonNull T child) {

        // fill reads by list and index, so the single child goes in a one-element list and is read
        // at index 0.
        List<T> items = new ArrayList<>();
        items.add(child);

        TwoLineIconItemCreator.fill(holder.getViewHolder(), items, 0, mChildWrapper);
    }

    @Override
    public void onBindParentViewHolder(@NonNull ParentWrapperViewHolder<T> parentViewHolder, int parentPosition, @NonNull ParentWrapper<T> parent) {
        List<T> items = new ArrayList<>();
        items.add(parent.getEle());

        TwoLineIconItemCreator.fill(parentViewHolder.getViewHolder(), items, 0, mParentWrapper);
    }

    @Override
    @NonNull
    public ChildWrapperViewHolder<T> onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        int layout = -1;

        if(mChildWrapper != null)
            layout = mChildWrapper.getLayout(viewType);

        // A missing wrapper or a -1 from getLayout selects the built-in small child layout.
        if(layout == -1)
            layout = R.layout.list_icon_two_rows_expandable_small;   // if no layout is requested

        View view = mInflater.inflate(layout, childViewGroup, false);

        // The holder keeps the listener and wrapper current at creation. The setters below change
        // these only for holders created later, while binding and view types use the new wrapper
        // at once.
        return new ChildWrapperViewHolder<>(view, mListener, mChildWrapper);
    }

    @Override
    @NonNull
    public ParentWrapperViewHolder<T> onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        int layout = -1;
        if(mParentWrapper != null)
            layout = mParentWrapper.getLayout(viewType);

        if(layout == -1)
            layout = R.layout.list_icon_two_rows_expandable_arrow;  // if no layout is requested

        View view = mInflater.inflate(layout, parentViewGroup, false);

        return new ParentWrapperViewHolder<>(view, mListener, mParentWrapper);
    }

    /**
     * Takes effect on the next getChildViewType and onBindChildViewHolder call; existing child
     * holders keep the old wrapper for button clicks.
     */
    public void setChildWrapper(TwoLineIconItemWrapper<T> mChildWrapper) {
        this.mChildWrapper = mChildWrapper;
    }

    public void setListener(ExpandableRecyclerViewListener<T> mListener) {
        this.mListener = mListener;
    }

    public void setParentWrapper(TwoLineIconItemWrapper<T> mParentWrapper) {
        this.mParentWrapper = mParentWrapper;
    }
}
