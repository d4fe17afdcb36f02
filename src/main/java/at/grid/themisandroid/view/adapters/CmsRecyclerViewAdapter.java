/*
 * Feeds a list to a RecyclerView, creating TwoLineIconItemViewHolder rows that carry the screen
 * listener and wrapper, and filling them by position through TwoLineIconItemCreator.fill. Each
 * getItemCount call also notifies the optional empty listener, passing a null view. Parceling uses
 * the same key scheme as CmsListAdapter: only the toString() keys of the data and wrapper enter
 * the parcel, and the objects are held in ParcelCoordinator.
 */
package at.grid.themisandroid.view.adapters;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ParcelCoordinator;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemCreator;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import java.util.List;

/**
 * RecyclerViewAdapter that includes an OnClick action
 */

public class CmsRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Parcelable {

    private List<T> mData;
    private TwoLineIconItemWrapper<T> mWrapper;
    private CmsRecyclerViewScreenListener mListener;

    /**
     * Called with a null view from getItemCount, which RecyclerView calls often during layout and
     * updates, so checkIfEmpty runs on each of those calls.
     */
    private OnCheckEmptyListener emptyListener;


    public interface OnCheckEmptyListener {
        void checkIfEmpty(View view);
    }

    public CmsRecyclerViewAdapter(List<T> data, TwoLineIconItemWrapper<T> wrapper, CmsRecyclerViewScreenListener listener, OnCheckEmptyListener checkEmptyListener) {
        this.mData = data;
        this.mWrapper = wrapper;
        this.mListener = listener;

        this.emptyListener = checkEmptyListener;
    }

    public List<T> getData() {
        return mData;
    }

    @Override
    public int getItemCount() {
        if(this.emptyListener != null) {
            emptyListener.checkIfEmpty(null);
        }
        return mData.size();
    }

    public TwoLineIconItemWrapper<T> getWrapper() {
        return mWrapper;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates TwoLineIconItemViewHolder.
        TwoLineIconItemViewHolder holder = (TwoLineIconItemViewHolder) viewHolder;
        TwoLineIconItemCreator.fill(holder, mData, position, mWrapper);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType is not overridden, so viewType is the default 0 and the wrapper is asked
        // for getLayout(0).
        int layout = -1;
        if(mWrapper != null)
            layout = mWrapper.getLayout(viewType);

        if(layout == -1)
            layout = R.layout.list_icon_two_rows;   // if no layout is requested

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new TwoLineIconItemViewHolder(view, mListener, mWrapper);
    }

    /**
     * Only holders created after this call get the new listener.
     */
    public void setListener(CmsRecyclerViewScreenListener<T> mListener) {
        this.mListener = mListener;
    }

    public void setWrapper(TwoLineIconItemWrapper<T> mWrapper) {
        this.mWrapper = mWrapper;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The listener and emptyListener are not written, so a restored adapter has neither.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        String dataRef = mData.toString();
        parcel.writeString(dataRef);
        ParcelCoordinator.getInstance().putParcelList(dataRef, mData);
        String wrapperRef = this.mWrapper == null ? null : this.mWrapper.toString();
        parcel.writeString(wrapperRef);
        if (wrapperRef != null)
            ParcelCoordinator.getInstance().putParcelWrapper(wrapperRef, this.mWrapper);
    }

    /**
     * Reads the keys in the order writeToParcel wrote them, and takes the data and wrapper back
     * out of ParcelCoordinator.
     */
    protected CmsRecyclerViewAdapter(Parcel in) {
        String dataRef = in.readString();
        this.mData = ParcelCoordinator.getInstance().removeParcelList(dataRef);
        this.notifyDataSetChanged();
        String wrapperRef = in.readString();
        this.mWrapper = wrapperRef == null ? null : ParcelCoordinator.getInstance().removeParcelWrapper(wrapperRef);
    }

    public static final Creator<CmsRecyclerViewAdapter> CREATOR = new Creator<CmsRecyclerViewAdapter>() {
        @Override
        public CmsRecyclerViewAdapter createFromParcel(Parcel in) {
            return new CmsRecyclerViewAdapter(in);
        }

        @Override
        public CmsRecyclerViewAdapter[] newArray(int size) {
            return new CmsRecyclerViewAdapter[size];
        }
    };
}
