/*
 * A Fragment that shows a two-level list of parents, each holding a child list, in a RecyclerView
 * driven by CmsExpandableRecyclerViewAdapter, and lets callers add, update, delete, hide and
 * restore parents and children. The parent list mData is the same list object the adapter holds,
 * so each method edits mData and then sends the matching adapter notify call. The first
 * onCreateView calls reloadData, which gets the listener's onLoadData result inside the runAsync
 * callback of ThreadUtils.createObservable, posts the list changes to the main thread with
 * runOnMain, and clears the loading state in runSync. Filtering moves items out of mData into
 * mFilteredParents and mFilteredChilds and later moves them back. Parents and children are matched
 * by the ids their TwoLineIconItemWrapper returns.
 */
package at.grid.themisandroid.view.fragments.themis;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.grid.themisandroid.R;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.view.ExpandableLayoutManager;
import at.grid.themisandroid.view.adapters.CmsExpandableRecyclerViewAdapter;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewAdapter;
import at.grid.themisandroid.view.adapters.ExpandableRecyclerViewListener;
import at.grid.themisandroid.view.adapters.ParentWrapper;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the adapter's empty-check callback, so the placeholder view can be shown or hidden
 * from the size of mData.
 */
public class CmsExpandableRecyclerViewScreen<T> extends Fragment implements CmsRecyclerViewAdapter.OnCheckEmptyListener {
	/**
	 * Built in create, or rebuilt with an empty list in onCreateView when state is restored; until
	 * then every notify helper does nothing.
	 */
	private CmsExpandableRecyclerViewAdapter<T> mAdapter;
	private Context mContext;
	/**
	 * Holds only the parents currently shown; hidden ones sit in mFilteredParents.
	 */
	private List<ParentWrapper<T>> mData;
	/**
	 * Drawable and string resources for the empty placeholder, saved in the bundle; -1 until
	 * updateEmptyItem runs.
	 */
	private int mIcon = -1;
	private ExpandableRecyclerViewListener<T> mListener;
	/**
	 * Besides identifying parents, this wrapper's getId is also applied to a child element to get
	 * the id of the parent it belongs to.
	 */
	private TwoLineIconItemWrapper<T> mParentWrapper;
	private TwoLineIconItemWrapper<T> mChildWrapper;
	private int mText = -1;
	private RecyclerView mRecyclerView;
	/**
	 * True until the first onCreateView has started a load; it is saved in the bundle so a
	 * recreated view does not load again.
	 */
	private boolean init = true;
	/**
	 * While true, checkIfEmpty returns at once, so the empty placeholder is not shown in the
	 * middle of a load.
	 */
	private boolean isLoading = false;
	private boolean mSwipeEnabled = false;
	/**
	 * Both comparators are null when the short create overload is used.
	 */
	private Comparator<ParentWrapper<T>> mComparatorParent;
	private Comparator<T> mComparatorChild;

	/**
	 * Hidden parents and hidden children, moved back into mData by clearFilter and by the next
	 * filter call of the same kind.
	 */
	private List<ParentWrapper<T>> mFilteredParents = Collections.synchronizedList(new ArrayList<ParentWrapper<T>>());
	private List<T> mFilteredChilds = Collections.synchronizedList(new ArrayList<T>());

	/**
	 * The framework recreates fragments through this no-argument constructor; callers use create,
	 * which sets fields directly instead of passing arguments.
	 */
	public CmsExpandableRecyclerViewScreen() {
	}

	/**
	 * Filtering of empty parents and swiping are turned off, and no comparators are given.
	 */
	public static <T> CmsExpandableRecyclerViewScreen<T> create(Context c, List<ParentWrapper<T>> data, TwoLineIconItemWrapper<T> parentWrapper, TwoLineIconItemWrapper<T> childWrapper, ExpandableRecyclerViewListener<T> listener) {
		return create(c, data, parentWrapper, childWrapper, listener, false, false, null, null);
	}
	/**
	 * A null data list is replaced by a new synchronized list; the same list object goes to both
	 * the adapter and mData, so edits to mData are visible to the adapter.
	 */
	public static <T> CmsExpandableRecyclerViewScreen<T> create(Context c, List<ParentWrapper<T>> data, TwoLineIconItemWrapper<T> parentWrapper, TwoLineIconItemWrapper<T> childWrapper, ExpandableRecyclerViewListener<T> listener, boolean filterEmpty, boolean swipeEnabled, Comparator<ParentWrapper<T>> comparatorParent, Comparator<T> comparatorChild) {
		CmsExpandableRecyclerViewScreen<T> fragment = new CmsExpandableRecyclerViewScreen<>();
		fragment.mData = data == null ? Collections.synchronizedList(new ArrayList<ParentWrapper<T>>()) : data;
		fragment.mAdapter = new CmsExpandableRecyclerViewAdapter<>(c, fragment.mData, parentWrapper, childWrapper, listener, filterEmpty);
		fragment.mContext = c;
		fragment.mListener = listener;
		fragment.mParentWrapper = parentWrapper;
		fragment.mChildWrapper = childWrapper;
		fragment.mSwipeEnabled = swipeEnabled;
		fragment.mComparatorParent = comparatorParent;
		fragment.mComparatorChild = comparatorChild;
		return fragment;
	}

	/**
	 * Looks the view up only while the cached field is null; before the view exists it leaves the
	 * field null.
	 */
	private void findRecyclerView() {
		if (mRecyclerView == null) {
			View v = getView();
			if (v != null) {
				mRecyclerView = v.findViewById(R.id.recycler_view);
			}
		}
	}

	/**
	 * Does nothing when mData already has parents, so a reload only fills an empty list; the
	 * emitter is completed on every path so runSync can reset the loading state.
	 */
	private void reloadAsnyc(ObservableEmitter<Void> emitter) {
		if (mData == null || mData.size() == 0) {
			if (mListener != null) {
				List<ParentWrapper<T>> temp = mListener.onLoadData();
				if (temp == null) {
					temp = new ArrayList<>();
				}
				// Sorting happens here, before the list is handed to the main thread.
				if(mComparatorParent!=null){
					Collections.sort(temp,mComparatorParent);
				}
				// the list and its adapter change on the main thread, where the list lays them out
				List<ParentWrapper<T>> loaded = temp;
				ThreadUtils.runOnMain(() -> {
				addAllItems(loaded);
				if (mAdapter != null) {
					mAdapter.filterEmpty();
				}
				// expand the only parent that has children, if there is exactly one
				int tempPos = -1;
				// A lone parent is expanded even when it has no children. With several parents,
				// child counts [0, 3, 0] give tempPos 1; counts [2, 3] reset it to -1 at the
				// second match, so nothing is expanded.
				if(mData.size()==1){
					tempPos=0;
				}else {
					for (int i = 0; i < mData.size(); i++) {
						if (mData.get(i).getChildList().size() > 0) {
							if (tempPos != -1) {
								tempPos = -1;
								break;
							}
							tempPos = i;
						}
					}
				}
				if (tempPos != -1) {
					if (mAdapter != null) {
						mAdapter.collapseAllParents();
						mAdapter.expandParent(tempPos);
					}
				}
				});
			}
		}
		emitter.onComplete();
	}

	/**
	 * Replaces the parent at the same index with a remove and an insert notification, so the
	 * adapter rebinds the parent and its children; afterwards only that parent stays expanded.
	 */
	private void updateParentAdapter(ParentWrapper<T> ele, int tempPosition, boolean smoothScroll) {
		mData.remove(tempPosition);
		mAdapter.notifyParentRemoved(tempPosition);
		mData.add(tempPosition, ele);
		mAdapter.notifyParentInserted(tempPosition);
		mAdapter.collapseAllParents();
		mAdapter.expandParent(tempPosition);
		if (smoothScroll) {
			smoothScrollToPosition(tempPosition);
		} else {
			scrollToPosition(tempPosition);
		}
	}

	/**
	 * Appends after the current parents: with 3 shown and 2 new, the adapter is told of 2 parents
	 * inserted at position 3. A null or empty list changes nothing.
	 */
	public void addAllItems(List<ParentWrapper<T>> ele) {
		if (ele != null && ele.size() != 0) {
			int curSize = mData.size();
			mData.addAll(ele);
			mAdapter.notifyParentRangeInserted(curSize, ele.size());
			mAdapter.collapseAllParents();
			checkIfEmpty(null);
		}
	}

	/**
	 * The new child goes to the end of the parent's list, so its index is the old child count.
	 * Invalid parent positions and null children are ignored.
	 */
	public void addChild(int tempPosition, T newChild) {
		if (newChild != null) {
			if (tempPosition >= 0 && tempPosition < mData.size()) {
				ParentWrapper<T> parent = mData.get(tempPosition);
				int newChildPosition = parent.getChildList().size();
				parent.getChildList().add(newChild);
				mAdapter.notifyChildInserted(tempPosition, newChildPosition);
				mAdapter.notifyParentChanged(tempPosition);
				// Collapsing every parent before expanding this one leaves it as the only open
				// parent, so parents before it take one row each.
				mAdapter.collapseAllParents();
				mAdapter.expandParent(tempPosition);
				smoothScrollToPosition(tempPosition, newChildPosition);
			}
		}
	}

	/**
	 * Hiding here is done by the adapter itself, not through mFilteredParents.
	 */
	public void addFilteredParent(int tempPosition) {
		if (mAdapter != null) {
			mAdapter.addFilteredParent(tempPosition);
			checkIfEmpty(null);
		}
	}

	/**
	 * Returns the new parent's index, or -1 for a null parent, and leaves it as the only expanded
	 * parent.
	 */
	public int addParent(ParentWrapper<T> parent) {
		if (parent == null) {
			return -1;
		}
		int parentPosition = mData.size();
		mData.add(parent);
		mAdapter.notifyParentInserted(parentPosition);
		mAdapter.collapseAllParents();
		mAdapter.expandParent(parentPosition);
		checkIfEmpty(null);
		return parentPosition;
	}

	public void addParentAndScrollTo(ParentWrapper<T> ele) {
		int position = addParent(ele);
		if (position != -1) {
			scrollToPosition(position);
		}
		checkIfEmpty(null);
	}

	@Override
	public void checkIfEmpty(View v) {
		if (isLoading) {
			return;
		}
		if (v == null) {
			v = getView();
		}
		if (v != null) {
			final View vTemp = v;
			ThreadUtils.runOnMain(() -> {
				View emptyItem = vTemp.findViewById(R.id.empty_item);
				if (emptyItem != null && mData != null) {
					emptyItem.setVisibility(mData.size() > 0 ? View.GONE : View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Restores every hidden parent and child. The shown parents are sorted first, then each hidden
	 * child is reattached to the parent whose id equals the parent-wrapper id of that child.
	 */
	public void clearFilter() {
		mData.addAll(mFilteredParents);
		mFilteredParents.clear();
		Collections.sort(mData, mComparatorParent);
		// Maps parent id to its index after sorting; if two parents share an id, the later index
		// replaces the earlier.
		LongSparseArray<Integer> positions = new LongSparseArray<>();
		for(int i=0;i<mData.size();i++){
			positions.append(mParentWrapper.getId(mData.get(i).getEle(), -1), i);
		}
		for (T child : mFilteredChilds) {
			long id = mParentWrapper.getId(child, -1);
			// Children whose parent id is -1 or not among the shown parents are not reattached,
			// and the clear below empties the hidden list either way.
			if (id != -1) {
				int pos = positions.get(id, -1);
				if (pos != -1) {
					mData.get(pos).getChildList().add(child);
				}
			}
		}
		mFilteredChilds.clear();
		for (ParentWrapper<T> parent : mData) {
			Collections.sort(parent.getChildList(), mComparatorChild);
		}
		// mData is edited on the calling thread, but the adapter refresh is posted to the main
		// thread.
		ThreadUtils.runOnMain(() -> {
			if (this.mAdapter != null) {
				mAdapter.notifyParentDataSetChanged(false);
			}
		});
		checkIfEmpty(null);
	}

	public void collapseAllParents() {
		if (mAdapter != null) {
			mAdapter.collapseAllParents();
		}
	}

	/**
	 * Keeps the parent even when its last child is removed.
	 */
	public T deleteChild(long childId) {
		return deleteChild(childId, false);
	}

	/**
	 * Returns the removed child, or null when no child has that id.
	 */
	public T deleteChild(long childId, boolean deleteParentIfEmpty) {
		Pair<Integer, Integer> r = findChildPositionById(childId);
		if (r != null && r.first != -1 && r.second != -1) {
			List<T> childList = mData.get(r.first).getChildList();
			// The cast picks List.remove(int), so the element at that index is removed rather than
			// an object equal to the Integer.
			T t = childList.remove((int) r.second);
			// When the parent is removed, that single parent removal stands in for the child
			// notification.
			if (deleteParentIfEmpty && childList.isEmpty()) {
				mData.remove((int) r.first);
				mAdapter.notifyParentRemoved(r.first);
			} else {
				mAdapter.notifyChildRemoved(r.first, r.second);
			}
			return t;
		}
		return null;
	}

	/**
	 * Returns the removed parent, or null if no shown parent has that id.
	 */
	public ParentWrapper<T> deleteParent(long parentId) {
		int pos = findParentPositionById(parentId);
		if (pos != -1) {
			ParentWrapper<T> p = mData.remove(pos);
			mAdapter.notifyParentRemoved(pos);
			checkIfEmpty(null);
			return p;
		}
		return null;
	}

	/**
	 * Collapses the others first, so only the given parent stays open.
	 */
	public void expandParent(int parentPosition) {
		if (mAdapter != null) {
			mAdapter.collapseAllParents();
			mAdapter.expandParent(parentPosition);
		}
	}

	/**
	 * Moves the child to the hidden list. If that leaves its parent empty, the parent is hidden as
	 * well and true is returned; otherwise false.
	 */
	public boolean filterChild(int parentPosition, int childPosition) {
		mFilteredChilds.add(mData.get(parentPosition).getChildList().remove(childPosition));
		if (mData.get(parentPosition).getChildList().isEmpty()) {
			filterParent(parentPosition);
			return true;
		} else {
			notifyParentChanged(parentPosition);
			notifyChildRemoved(parentPosition, childPosition);
			return false;
		}
	}

	/**
	 * Returns false when no shown child has that id.
	 */
	public boolean filterChild(long childId) {
		Pair<Integer, Integer> r = findChildPositionById(childId);
		if (r != null && r.first != -1 && r.second != -1) {
			return filterChild(r.first, r.second);
		}
		return false;
	}

	public void filterChilds(List<T> childs) {
		filterChilds(childs, false);
	}

	/**
	 * Turns the children into ids with the child wrapper and filters by those ids.
	 */
	public void filterChilds(List<T> childs, final boolean resetAdapter) {
		List<Long> l = new ArrayList<>();
		for (T data : childs) {
			l.add(mChildWrapper.getId(data, -1));
		}
		filterChildsWithSort(l, resetAdapter);
	}

	public void filterChildsWithSort(List<Long> ids) {
		filterChildsWithSort(ids, false);
	}

	public void filterChildsWithSort(List<Long> ids, final boolean resetAdapter) {
		// Every call first restores all hidden children whose parent is shown and then hides those
		// not in ids, so successive filters replace each other instead of narrowing.
		LongSparseArray<Integer> positions = new LongSparseArray<>();
		for(int i=0;i<mData.size();i++){
			positions.append(mParentWrapper.getId(mData.get(i).getEle(), -1), i);
		}
		List<T> kept = new ArrayList<>();
		// A hidden child returns to the parent matching its parent-wrapper id; if that parent is
		// itself hidden, the child stays in the hidden list.
		for (T child : mFilteredChilds) {
			long id = mParentWrapper.getId(child, -1);
			int pos = id == -1 ? -1 : positions.get(id, -1);
			if (pos != -1) {
				mData.get(pos).getChildList().add(child);
			} else {
				kept.add(child);
			}
		}
		mFilteredChilds.clear();
		mFilteredChilds.addAll(kept);
		for (ParentWrapper<T> parent : mData) {
			List<T> sort = parent.getChildList();
			// Stepping i back after a removal revisits the element that shifted into slot i: [a,
			// b, c] with ids {c} removes a, then b, and keeps c.
			for (int i = 0; i < sort.size(); i++) {
				// The long id is boxed to Long, and List.contains compares by Long.equals, so the
				// match is by value.
				if (!ids.contains(mChildWrapper.getId(sort.get(i), -1))) {
					mFilteredChilds.add(sort.remove(i));
					i--;
				}
			}
			Collections.sort(sort, mComparatorChild);
		}
		// Unless resetAdapter is true, the adapter is not told of these changes and the caller
		// must notify it.
		ThreadUtils.runOnMain(() -> {
			checkIfEmpty(null);
			if (resetAdapter && mAdapter != null) {
				mAdapter.notifyParentDataSetChanged(false);
			}
		});
	}

	/**
	 * A position of -1 is ignored, so callers can pass a failed lookup straight in.
	 */
	public void filterParent(int parentPosition) {
		if (parentPosition != -1) {
			mFilteredParents.add(mData.remove(parentPosition));
			notifyParentRemoved(parentPosition);
		}
	}

	public boolean filterParentById(long id) {
		int p = findParentPositionById(id);
		if (p != -1) {
			filterParent(p);
			return true;
		}
		return false;
	}

	public void filterParents(List<ParentWrapper<T>> parents) {
		filterParents(parents, false);
	}

	/**
	 * Turns the parents into ids with the parent wrapper and filters by those ids.
	 */
	public void filterParents(List<ParentWrapper<T>> parents, final boolean resetAdapter) {
		List<Long> l = new ArrayList<>();
		for (ParentWrapper<T> data : parents) {
			l.add(mParentWrapper.getId(data.getEle(), -1));
		}
		filterParentsWithSort(l, resetAdapter);
	}

	public void filterParentsWithSort(List<Long> ids) {
		filterParentsWithSort(ids, false);
	}

	/**
	 * Brings back every hidden parent first, so this filter replaces the previous parent filter;
	 * hidden children are left alone. The same i-- step as in the child filter keeps the index on
	 * the element that shifted in.
	 */
	public void filterParentsWithSort(List<Long> ids, final boolean resetAdapter) {
		mData.addAll(mFilteredParents);
		mFilteredParents.clear();
		for (int i = 0; i < mData.size(); i++) {
			if (!ids.contains(mParentWrapper.getId(mData.get(i).getEle(), -1))) {
				mFilteredParents.add(mData.remove(i));
				i--;
			}
		}
		Collections.sort(mData, mComparatorParent);
		ThreadUtils.runOnMain(() -> {
			checkIfEmpty(null);
			if (resetAdapter && mAdapter != null) {
				mAdapter.notifyParentDataSetChanged(false);
			}
		});
	}

	/**
	 * parentPosition must be a valid index into mData; returns -1 when the adapter is missing or
	 * no child matches.
	 */
	public int findChildPositionById(long id, int parentPosition) {
		if (mAdapter != null) {
			TwoLineIconItemWrapper<T> w = mChildWrapper;
			ParentWrapper<T> p = mData.get(parentPosition);
			for (int i = 0; i < p.getChildList().size(); i++) {
				if (w.getId(p.getChildList().get(i), -1) == id) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Searches parents in order and returns the first (parent, child) match; gives null rather
	 * than (-1, -1) when nothing matches or the adapter is missing.
	 */
	public Pair<Integer, Integer> findChildPositionById(long id) {
		if (mAdapter != null) {
			TwoLineIconItemWrapper<T> w = mChildWrapper;
			for (int i = 0; i < mData.size(); i++) {
				ParentWrapper<T> p = mData.get(i);
				for (int j = 0; j < p.getChildList().size(); j++) {
					if (w.getId(p.getChildList().get(j), -1) == id) {
						return new Pair<>(i, j);
					}
				}
			}
		}
		return null;
	}

	/**
	 * An id of -1 never matches, so failed id lookups give -1.
	 */
	public int findParentPositionById(long id) {
		if (id != -1) {
			if (mAdapter != null) {
				TwoLineIconItemWrapper<T> w = mParentWrapper;
				for (int i = 0; i < mData.size(); i++) {
					if (w.getId(mData.get(i).getEle(), -1) == id) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	public CmsExpandableRecyclerViewAdapter<T> getAdapter() {
		return mAdapter;
	}

	/**
	 * This is the live list the adapter shows, so any change made to it needs a matching notify
	 * call.
	 */
	public List<ParentWrapper<T>> getData() {
		return mData;
	}

	/**
	 * Gives -1 when there is no view, no layout manager, or no item fully on screen.
	 */
	public int indexOfFirstVisibleItem() {
		findRecyclerView();
		if (mRecyclerView != null) {
			LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
			if (lm != null) {
				return lm.findFirstCompletelyVisibleItemPosition();
			}
		}
		return -1;
	}

	/**
	 * This helper and the notify helpers below pass straight to the adapter, do nothing before it
	 * exists, and never touch mData.
	 */
	public void notifyChildChanged(int parentPosition, int childPosition) {
		if (mAdapter != null) {
			mAdapter.notifyChildChanged(parentPosition, childPosition);
		}
	}

	public void notifyChildInserted(int parentPosition, int childPosition) {
		if (mAdapter != null) {
			mAdapter.notifyChildInserted(parentPosition, childPosition);
		}
	}

	public void notifyChildRangeChanged(int parentPosition, int childPositionStart, int childCount) {
		if (mAdapter != null) {
			mAdapter.notifyChildRangeChanged(parentPosition, childPositionStart, childCount);
		}
	}

	public void notifyChildRemoved(int parentPosition, int childPosition) {
		if (mAdapter != null) {
			mAdapter.notifyChildRemoved(parentPosition, childPosition);
		}
	}

	public void notifyItemRangeChanged(int index, int count) {
		if (mAdapter != null) {
			mAdapter.notifyItemRangeChanged(index, count);
		}
	}

	public void notifyParentChanged(int parentPosition) {
		if (mAdapter != null) {
			mAdapter.notifyParentChanged(parentPosition);
		}
	}

	public void notifyParentDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyParentDataSetChanged(false);
		}
	}

	public void notifyParentInserted(int parentPosition) {
		if (mAdapter != null) {
			mAdapter.notifyParentInserted(parentPosition);
		}
	}

	public void notifyParentRangeRemoved(int parentPositionStart, int itemCount) {
		if (mAdapter != null) {
			mAdapter.notifyParentRangeRemoved(parentPositionStart, itemCount);
		}
	}

	public void notifyParentRemoved(int parentPosition) {
		if (mAdapter != null) {
			mAdapter.notifyParentRemoved(parentPosition);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.recycler_view, null);
		// On restore, a new adapter with an empty list is built from the wrappers and listener
		// currently held by this instance, and mData is taken from it; the saved init flag decides
		// below whether that list is loaded again.
		if (savedInstanceState != null) {
			init = savedInstanceState.getBoolean("isInitialized");
			isLoading = savedInstanceState.getBoolean("is_loading");
			mSwipeEnabled = savedInstanceState.getBoolean("swipeEnabled");
			mContext = getActivity();
			mAdapter = new CmsExpandableRecyclerViewAdapter<>(mContext, Collections.synchronizedList(new ArrayList<ParentWrapper<T>>()), mParentWrapper, mChildWrapper, mListener);
			mIcon = savedInstanceState.getInt("icon_drawable");
			mText = savedInstanceState.getInt("text");
			mData = mAdapter.getParentList();
		}
		ExpandableLayoutManager expandableLayoutManager = new ExpandableLayoutManager(mContext);
		mRecyclerView = v.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(expandableLayoutManager);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setHasFixedSize(true);
		// Downward scrolling (dy > 0) asks the listener to hide its content and upward scrolling
		// asks it to show it again; dy == 0 does nothing.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (dy > 0) {
					if (mListener != null) {
						mListener.hideOnScroll();
					}
				} else if (dy < 0) {
					if (mListener != null) {
						mListener.showOnScroll();
					}
				}
			}
		});
		DividerItemDecoration itemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
		mRecyclerView.addItemDecoration(itemDecoration);
		if (mSwipeEnabled) {
			// No drag directions and left or right swipes; swipe handling requires a listener,
			// since it is used without a null check.
			ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
				@Override
				public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
					return false;
				}

				@Override
				public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
					mListener.onSwiped(viewHolder, direction);
				}

				@Override
				public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
					// The default swipe drawing runs only when the listener returns true, so the
					// listener can draw the row itself instead.
					if (mListener.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)) {
						super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
					}
				}
			};
			ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
			itemTouchHelper.attachToRecyclerView(mRecyclerView);
		}
		// Applies the stored placeholder icon and text before any data arrives.
		updateEmptyItem(v, mIcon, mText);
		// The flag is cleared after starting the load, so later view creations skip it.
		if (init) {
			reloadData(v);
			init = false;
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		checkIfEmpty(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("icon_drawable", mIcon);
		outState.putInt("text", mText);
		outState.putBoolean("isInitialized", init);
		outState.putBoolean("is_loading", isLoading);
		outState.putBoolean("swipeEnabled", mSwipeEnabled);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Caches the RecyclerView for the scroll helpers.
		findRecyclerView();
	}

	public void reloadData() {
		reloadData(null);
	}

	/**
	 * isLoading is set before the async work starts, so checkIfEmpty calls made during the load,
	 * such as the one in addAllItems, return early; runSync clears the flag and then checks with
	 * the same view.
	 */
	public void reloadData(View v) {
		isLoading = true;
		setLoading(true, v);
		ThreadUtils.createObservable(new ObservableCaller<Void>() {
			@Override
			public void runAsync(ObservableEmitter<Void> emitter) {
				reloadAsnyc(emitter);
			}

			@Override
			public void runSync() {
				isLoading = false;
				setLoading(false, v);
				checkIfEmpty(v);
			}
		});
	}

	public void scrollToPosition(int position) {
		findRecyclerView();
		if (mRecyclerView != null) {
			mRecyclerView.scrollToPosition(position);
		}
	}

	/**
	 * The setters keep the fragment's copy and the adapter's copy in step.
	 */
	public void setChildWrapper(TwoLineIconItemWrapper<T> wrapper) {
		mChildWrapper = wrapper;
		if (mAdapter != null) {
			mAdapter.setChildWrapper(wrapper);
		}
	}

	public void setListener(ExpandableRecyclerViewListener<T> listener) {
		mListener = listener;
		if (mAdapter != null) {
			mAdapter.setListener(mListener);
		}
	}

	/**
	 * A null view means the fragment's own view; with none, nothing changes.
	 */
	public void setLoading(boolean loading, View v) {
		if (v == null) {
			v = getView();
		}
		if (v != null) {
			View loadingItem = v.findViewById(R.id.loading_item);
			if (loadingItem != null) {
				loadingItem.setVisibility(loading ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void setParentWrapper(TwoLineIconItemWrapper<T> wrapper) {
		mParentWrapper = wrapper;
		if (mAdapter != null) {
			mAdapter.setParentWrapper(wrapper);
		}
	}

	public void smoothScrollToPosition(int position) {
		findRecyclerView();
		if (mRecyclerView != null) {
			mRecyclerView.smoothScrollToPosition(position);
		}
	}

	/**
	 * Scrolls to the sum of the two indexes.
	 */
	public void smoothScrollToPosition(int tempPosition, int newChildPosition) {
		findRecyclerView();
		if (mRecyclerView != null) {
			mRecyclerView.smoothScrollToPosition(tempPosition + newChildPosition);
		}
	}

	/**
	 * Merges a batch that is already in comparator order into a parent's child list. Nothing
	 * happens without a child comparator, for position -1, or when the parent has no children yet.
	 */
	public void updateAndAddAll(int parentPosition, List<T> elements) {
		if (elements != null && elements.size() != 0) {
			if (mComparatorChild != null) {
				if (parentPosition != -1) {
					List<T> oldElements = mData.get(parentPosition).getChildList();
					if (oldElements.size() > 0) {
						T firstElement = elements.get(0);
						// first position whose element is not ordered before the first new element
						int index = 0;
						for (int i = 0; i < oldElements.size(); i++) {
							int c = mComparatorChild.compare(firstElement, oldElements.get(i));
							if (c > 0) {
								index = i + 1;
							} else {
								break;
							}
						}
						// Each new element is compared with the old one at index + i: if they are
						// equal it replaces it, otherwise it is inserted there. Old [1, 3, 5] and
						// new [3, 4] give index 1, replace 3, insert 4 at 2, giving [1, 3, 4, 5].
						for (int i = 0; i < elements.size(); i++) {
							T element = elements.get(i);
							if ((index + i) < oldElements.size()) {
								int c = mComparatorChild.compare(element, oldElements.get((index + i)));
								if (c == 0) {
									oldElements.remove((index + i));
									oldElements.add((index + i), element);
									mAdapter.notifyChildChanged(parentPosition, (index + i));
									continue;
								}
							}
							oldElements.add((index + i), element);
							mAdapter.notifyChildInserted(parentPosition, (index + i));
						}
					}
				}
			}
		}
	}

	/**
	 * Scrolls to the parent position that updateChild returns.
	 */
	public void updateAndScrollToChild(T element, boolean smoothScroll) {
		int position = updateChild(element);
		if (smoothScroll) {
			smoothScrollToPosition(position);
		} else {
			scrollToPosition(position);
		}
	}

	/**
	 * The replacement and scroll are posted to the main thread; unknown ids are ignored.
	 */
	public void updateAndScrollToParent(ParentWrapper<T> ele, boolean smoothScroll) {
		if (ele == null) {
			return;
		}
		long tempId = mParentWrapper.getId(ele.getEle(), -1);
		int tempPosition = findParentPositionById(tempId);
		if (tempPosition != -1) {
			ThreadUtils.runOnMain(() -> {
				updateParentAdapter(ele, tempPosition, smoothScroll);
			});
		}
	}

	/**
	 * Swaps the element inside the existing parent wrapper on the calling thread, keeping its
	 * children, and posts the notify and scroll to the main thread.
	 */
	public void updateAndScrollToParent(T ele, boolean smoothScroll) {
		if (ele == null) {
			return;
		}
		long tempId = mParentWrapper.getId(ele, -1);
		int tempPosition = findParentPositionById(tempId);
		if (tempPosition != -1) {
			mData.get(tempPosition).setEle(ele);
			ThreadUtils.runOnMain(() -> {
				mAdapter.notifyParentChanged(tempPosition);
				mAdapter.collapseAllParents();
				mAdapter.expandParent(tempPosition);
				if (smoothScroll) {
					smoothScrollToPosition(tempPosition);
				} else {
					scrollToPosition(tempPosition);
				}
			});
		}
	}

	/**
	 * Finds the parent through the parent-wrapper id of the element, then the child by child id,
	 * and swaps it in place. Returns the parent position, or -1 if either lookup fails.
	 */
	public int updateChild(T element) {
		if (mChildWrapper != null) {
			long parentId = mParentWrapper.getId(element, -1);
			int parentPosition = findParentPositionById(parentId);
			long childId = mChildWrapper.getId(element, -1);
			int childPosition = parentPosition == -1 ? -1 : findChildPositionById(childId, parentPosition);
			if (parentPosition != -1 && childPosition != -1) {
				mData.get(parentPosition).getChildList().remove(childPosition);
				mData.get(parentPosition).getChildList().add(childPosition, element);
				mAdapter.notifyChildChanged(parentPosition, childPosition);
				return parentPosition;
			}
		}
		return -1;
	}

	/**
	 * Posts only the change notification; the data is left as it is.
	 */
	public void updateChild(int parentPosition, int childPosition) {
		if(mAdapter!=null) {
			ThreadUtils.runOnMain(() -> {
				mAdapter.notifyChildChanged(parentPosition, childPosition);
			});
		}
	}

	public void updateChild(long childId) {
		// The labeled block lets the break leave both loops at the first match.
		child:
		{
			for (int i = 0; i < mData.size(); i++) {
				for (int j = 0; j < mData.get(i).getChildList().size(); j++) {
					if (mChildWrapper.getId(mData.get(i).getChildList().get(j), -1) == childId) {
						updateChild(i, j);
						break child;
					}
				}
			}
		}
	}

	/**
	 * Stores the resources even before a view exists, so onCreateView applies them later.
	 */
	public void updateEmptyItem(@DrawableRes int icon, @StringRes int text) {
		updateEmptyItem(getView(), icon, text);
	}

	public void updateEmptyItem(View v, @DrawableRes int icon, @StringRes int text) {
		this.mIcon = icon;
		this.mText = text;
		if (v != null) {
			ImageView iconView = v.findViewById(R.id.icon);
			TextView textView = v.findViewById(R.id.text);
			if (iconView != null) {
				iconView.setImageResource(icon);
			}
			if (textView != null) {
				textView.setText(text);
			}
		}
	}

	/**
	 * Replaces the parent in mData only; the adapter is not notified here.
	 */
	public void updateParent(ParentWrapper<T> ele) {
		if (ele == null) {
			return;
		}
		long tempId = mParentWrapper.getId(ele.getEle(), -1);
		int tempPosition = findParentPositionById(tempId);
		if (tempPosition != -1) {
			mData.remove(tempPosition);
			mData.add(tempPosition, ele);
		}
	}
}
