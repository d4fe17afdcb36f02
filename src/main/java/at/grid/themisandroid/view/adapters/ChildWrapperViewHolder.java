/*
 * Wires clicks for one child row of the expandable list and holds its row views for binding. The
 * item click and long click send the row's parent and child positions to the shared
 * ExpandableRecyclerViewListener. The R.id.btn click sends the same positions to the child
 * wrapper's onButtonClick. Each handler reads the positions when the click happens, not when the
 * holder is built, and drops the event if either position is -1. The adapter fills the inner
 * TwoLineIconItemViewHolder on each bind.
 */
package at.grid.themisandroid.view.adapters;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RelativeLayout;

import at.grid.themisandroid.R;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;

/**
 * ViewHolder for single list items
 */

public class ChildWrapperViewHolder<T> extends ChildViewHolder<T> {

    private TwoLineIconItemViewHolder viewHolder;

    public ChildWrapperViewHolder(@NonNull View itemView, ExpandableRecyclerViewListener listener, TwoLineIconItemWrapper<T> childWrapper) {
        super(itemView);

        // The lambdas read positions through this reference at click time, so a recycled holder
        // reports wherever it is bound now.
        ChildWrapperViewHolder<T> thisInstance = this;

        this.viewHolder = new TwoLineIconItemViewHolder(itemView);

        itemView.setOnClickListener(v -> {
            if(listener != null) {
                int parentPosition = thisInstance.getParentAdapterPosition();
                int childPosition = thisInstance.getChildAdapterPosition();

                // -1 is the no-position value, returned while the holder is not bound to an
                // adapter position, so such clicks are ignored.
                if(parentPosition != -1 && childPosition != -1) {
                    listener.onItemClick(parentPosition, childPosition);
                }
            }
        });

        itemView.setOnLongClickListener(v -> {
            if(listener != null) {
                int parentPosition = thisInstance.getParentAdapterPosition();
                int childPosition = thisInstance.getChildAdapterPosition();
                if(parentPosition != -1 && childPosition != -1) {
                    listener.onItemLongClick(parentPosition, childPosition);
                    // The long click is consumed only when it was forwarded; otherwise false lets
                    // the view handle it as usual.
                    return true;
                }
            }
            return false;
        });

        // The cast requires R.id.btn to be a RelativeLayout in every child layout; another view
        // type there throws ClassCastException.
        RelativeLayout iconBtn = (RelativeLayout) itemView.findViewById(R.id.btn);
        if(iconBtn == null || childWrapper == null) {
            // No call
        } else {
            iconBtn.setOnClickListener(v -> {
                int parentPosition = thisInstance.getParentAdapterPosition();
                int childPosition = thisInstance.getChildAdapterPosition();

                if(parentPosition != -1 && childPosition != -1) {
                    childWrapper.onButtonClick(parentPosition, childPosition);
                }
            });
        }



    }

    public TwoLineIconItemViewHolder getViewHolder() {
        return viewHolder;
    }

}
