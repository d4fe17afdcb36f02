/*
 * Backs a list or dropdown view with a list of items. It inflates a fresh row on each getView or
 * getDropDownView call and fills it with TwoLineIconItemCreator.fill through the wrapper. Row
 * clicks go to an optional ClickAction, and R.id.btn clicks go to the wrapper's onButtonClick with
 * child position -1; in the dropdown, the row at selectedItem gets a bold first line. For
 * parceling, it writes the layout ids and selection directly, and hands the item list and wrapper
 * to the ParcelCoordinator singleton under their toString() keys, which the parcel constructor
 * reads back with removeParcelList and removeParcelWrapper.
 */
package at.grid.themisandroid.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ParcelCoordinator;
import at.grid.themisandroid.util.interfaces.ClickAction;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemCreator;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import java.util.List;

/**
 * ListAdapter that allows creation with more than one attribute and is visualized dynamically
 */

public class CmsListAdapter<T> extends BaseAdapter implements Parcelable {

    /**
     * Each instance takes its inflater from its constructor's context; an adapter restored from a
     * parcel takes it from the parent view on first use.
     */
    protected LayoutInflater inflater = null;

    /**
     * The default row layout, replaced by a textViewResId constructor, and in getView by any
     * wrapper layout other than -1.
     */
    private int resId = R.layout.list_icon_two_rows;

    /**
     * Copied from resId when the fields are initialized, before any constructor body runs. So a
     * textViewResId passed without a dropdownResId leaves dropdown rows on the default layout.
     */
    private int dropdownResId = resId;

    protected List<T> items;

    private TwoLineIconItemWrapper<T> wrapper;

    private ClickAction clickListener;

    /**
     * -1 means no dropdown row is shown bold.
     */
    private int selectedItem = -1;

    /**
     * The constructors chain down to the ClickAction one, then each chained constructor overrides
     * its layout id after the one it calls returns.
     */
    public CmsListAdapter(Context context, List<T> items, @LayoutRes int textViewResId, @LayoutRes int dropdownResId, TwoLineIconItemWrapper<T> wrapper) {
        this(context, items, textViewResId, wrapper);

        this.dropdownResId = dropdownResId;
    }

    public CmsListAdapter(Context context, List<T> items, @LayoutRes int textViewResId, TwoLineIconItemWrapper<T> wrapper) {
        this(context, items, wrapper);

        resId = textViewResId;
    }

    public CmsListAdapter(Context context, List<T> items, TwoLineIconItemWrapper<T> wrapper) {
        this(context, items, wrapper, null);
    }

    public CmsListAdapter(Context context, List<T> items,
                                TwoLineIconItemWrapper<T> wrapper, ClickAction clickListener) {

        this.items = items;
        this.wrapper = wrapper;
        this.clickListener = clickListener;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }



    /**
     * Ignores convertView and inflates a new row each time. Dropdown rows get the wrapper button
     * handler but no ClickAction handlers.
     */
    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        if(inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        // With a null root, the layout_* attributes on the layout's root view have no parent to
        // apply to.
        View childView = inflater.inflate(dropdownResId, null);

        View iconBtn = childView.findViewById(R.id.btn);
        if(iconBtn == null || wrapper == null) {
            // No call
        } else {
            iconBtn.setOnClickListener((v) -> {
                wrapper.onButtonClick(position, -1);
            });
        }

        TwoLineIconItemCreator.fill(childView, items, position, wrapper);

        // Rows are always freshly inflated, so only the selected row is bolded and no bold carries
        // over from an earlier use.
        if(selectedItem != -1) {
            if(position == selectedItem) {
                TextView firstLine = (TextView) childView.findViewById(R.id.first_line);
                if(firstLine != null) {
                    firstLine.setTypeface(firstLine.getTypeface(), Typeface.BOLD);
                }
            }
        }

        return childView;
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow items when the list changes.
        return position;
    }

    public List<T> getList() {
        return items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int layoutID = resId;   // Default case

        if(wrapper != null) {
            // A flat list has one view type, so the wrapper is asked with -1; a result of -1 keeps
            // resId.
            int wrapperLayout = wrapper.getLayout(-1);
            if(wrapperLayout != -1) {
                layoutID = wrapperLayout;
            }
        }

        if(inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View view = inflater.inflate(layoutID, null);

        View iconBtn = view.findViewById(R.id.btn);
        if(iconBtn == null || wrapper == null) {
                // No call
        } else {
            iconBtn.setOnClickListener((v) -> {
                wrapper.onButtonClick(position, -1);
            });
        }

        if(clickListener != null) {
            view.setOnClickListener((v) -> {
                if (clickListener != null) {
                    clickListener.onClick(position);
                }
            });

            view.setOnLongClickListener((v) -> {
                boolean outcome = false;
                if (clickListener != null) {
                    outcome = clickListener.onLongClick(position);
                }
                return outcome;
            });
        }

        TwoLineIconItemCreator.fill(view, items, position, wrapper);

        return view;
    }





    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Stores the given list itself and redraws; changes made later to that list show up on the
     * next redraw.
     */
    public void updateList(List<T> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel carries only string keys; the list and wrapper objects are handed to
     * ParcelCoordinator. The write order (resId, dropdownResId, items key, wrapper key or null,
     * selectedItem) must match the reads in the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.resId);
        parcel.writeInt(this.dropdownResId);
        String itemsRef = this.items.toString();
        parcel.writeString(itemsRef);
        ParcelCoordinator.getInstance().putParcelList(itemsRef, this.items);
        String wrapperRef = this.wrapper == null ? null : this.wrapper.toString();
        parcel.writeString(wrapperRef);
        if(wrapperRef != null) {
            ParcelCoordinator.getInstance().putParcelWrapper(wrapperRef, this.wrapper);
        }
        parcel.writeInt(this.selectedItem);
    }

    /**
     * No Context is available here, so inflater stays null until the first getView or
     * getDropDownView takes one from the parent. clickListener is not parceled, so a restored
     * adapter has none.
     */
    protected CmsListAdapter(Parcel in) {
        this.resId = in.readInt();
        this.dropdownResId = in.readInt();
        String itemsRef = in.readString();
        this.items = ParcelCoordinator.getInstance().removeParcelList(itemsRef);
        this.notifyDataSetChanged();
        String wrapperRef = in.readString();
        this.wrapper = wrapperRef == null ? null : ParcelCoordinator.getInstance().removeParcelWrapper(wrapperRef);
        this.selectedItem = in.readInt();
    }

    /**
     * Android finds this static field by name to rebuild the adapter from a parcel.
     */
    public static final Parcelable.Creator<CmsListAdapter> CREATOR = new Parcelable.Creator<CmsListAdapter>() {
        @Override
        public CmsListAdapter createFromParcel(Parcel source) {
            return new CmsListAdapter(source);
        }

        @Override
        public CmsListAdapter[] newArray(int size) {
            return new CmsListAdapter[size];
        }
    };
}
