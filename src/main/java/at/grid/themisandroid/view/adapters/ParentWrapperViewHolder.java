package at.grid.themisandroid.view.adapters;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.grid.themisandroid.R;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

public class ParentWrapperViewHolder <T> extends ParentViewHolder<ParentWrapper<T>, T> {

    private TwoLineIconItemViewHolder viewHolder;

    private ImageView mArrow;
    private TwoLineIconItemWrapper mWrapper;


    public ParentWrapperViewHolder(@NonNull View itemView, ExpandableRecyclerViewListener listener, TwoLineIconItemWrapper<T> parentWrapper) {
        super(itemView);

        this.viewHolder = new TwoLineIconItemViewHolder(itemView);

        this.mWrapper = parentWrapper;

        // Without R.id.arrow_expand_imageview the button icon serves as the arrow, and the
        // R.id.btn click, not the item click, calls expandView() and collapseView().
        boolean hasArrow = true;
        mArrow = (ImageView) itemView.findViewById(R.id.arrow_expand_imageview);
        if(mArrow == null) {
            mArrow = (ImageView) itemView.findViewById(R.id.btn_icon);
            hasArrow = false;
        }

        ParentWrapperViewHolder<T> thisInstance = this;

        final boolean buttonAsArrow = !hasArrow;
        itemView.setOnClickListener(v -> {
            // With an arrow, the item click calls expandView() or collapseView() depending on
            // isExpanded(); the listener hears only clicks made while not expanded, and before
            // expandView() runs.
            if(!buttonAsArrow) {
                // If an arrow is present, the item click toggles the expansion
                if(!thisInstance.isExpanded()) {
                    if(listener != null) {
                        int parentPosition = thisInstance.getParentAdapterPosition();
                        if(parentPosition != -1) {
                            listener.onItemClick(parentPosition, -1);
                        }
                    }
                    thisInstance.expandView();
                } else {
                    thisInstance.collapseView();
                }
            } else {
                // If the button serves as the arrow
                if(listener != null) {
                    int parentPosition = thisInstance.getParentAdapterPosition();
                    if(parentPosition != -1) {
                        listener.onItemClick(parentPosition, -1);
                    }
                }
            }
        });

        itemView.setOnLongClickListener(v -> {
            if(listener != null) {
                int parentPosition = thisInstance.getParentAdapterPosition();
                if(parentPosition != -1) {
                    listener.onItemLongClick(parentPosition, -1);
                    return true;
                }
            }

            return false;
        });

        RelativeLayout iconBtn = (RelativeLayout) itemView.findViewById(R.id.btn);
        if(iconBtn == null || parentWrapper == null) {
            // No call
        } else {
            iconBtn.setOnClickListener(v -> {
                // The button calls onButtonClick only when not expanded, followed by expandView();
                // when expanded it calls collapseView() alone.
                if(buttonAsArrow) {
                    // If button was clicked to expand, alter event to let it expand
                    if(!thisInstance.isExpanded()) {
                        // Expand
                        int parentPosition = thisInstance.getParentAdapterPosition();
                        if(parentPosition != -1) {
                            parentWrapper.onButtonClick(parentPosition, -1);
                        }
                        thisInstance.expandView();
                    } else {
                        // Collapse
                        thisInstance.collapseView();
                    }
                } else {
                    int parentPosition = thisInstance.getParentAdapterPosition();
                    if(parentPosition != -1) {
                        parentWrapper.onButtonClick(parentPosition, -1);
                    }
                }
            });
        }
    }

    private void rotateArrow(float degree) {
        if(mArrow == null) {
            return;
        }

        // Rotates 180 degrees about the view's center over 150 ms. Example: expanded animates from
        // 180 to 360, collapsed from 0 to 180.
        float fromDegree = degree;
        float toDegree = degree + 180;
        RotateAnimation rotate = new RotateAnimation(fromDegree + 0.0f
                , toDegree + 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f
                , RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(150);

        // Keeps the end angle once the animation finishes; without it the arrow snaps back to its
        // start.
        rotate.setFillAfter(true);

        mArrow.startAnimation(rotate);
    }

    public TwoLineIconItemViewHolder getViewHolder() {
        return viewHolder;
    }

    @Override
    public void onExpansionToggled(boolean expanded) {
        rotateArrow(expanded ? 180.0F : 0.0F);
    }

    /**
     * False stops the library from acting on item clicks itself; the click listeners above decide
     * instead.
     */
    @Override
    public boolean shouldItemViewClickToggleExpansion() {
        return false;
    }
    @Override
    protected void collapseView() {
        super.collapseView();
    }

    @Override
    protected void expandView() {
        // An empty child list calls onEmptyAction with the parent position instead of super.expandView().
        if(this.getParent().getChildList().size() == 0) {
            // Override expand
            if(mWrapper != null) {
                mWrapper.onEmptyAction(this.getParentAdapterPosition());
            }

        } else {

            // Excute Basic Behaviour
            super.expandView();
        }
    }
}
