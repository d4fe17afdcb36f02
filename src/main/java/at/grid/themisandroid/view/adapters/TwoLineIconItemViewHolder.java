package at.grid.themisandroid.view.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grid.themisandroid.R;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

/**
 * Holds the views of a list row that TwoLineIconItemCreator fills; a view missing from the
 * layout stays null.
 */
public class TwoLineIconItemViewHolder extends RecyclerView.ViewHolder {

    public TextView firstLine, secondLine, thirdLine, fourthLine;
    public ImageView icon, bitmapIcon, btnIcon, fourthLineIcon;
    public LinearLayout beam, llSecondLine, llThirdLine, llFourthLine;
    public RelativeLayout btn;

    public TwoLineIconItemViewHolder(View itemView) {
        super(itemView);
        firstLine = itemView.findViewById(R.id.first_line);
        secondLine = itemView.findViewById(R.id.second_line);
        thirdLine = itemView.findViewById(R.id.third_line);
        fourthLine = itemView.findViewById(R.id.fourth_line);
        icon = itemView.findViewById(R.id.icon);
        bitmapIcon = itemView.findViewById(R.id.bitmap);
        btnIcon = itemView.findViewById(R.id.btn_icon);
        fourthLineIcon = itemView.findViewById(R.id.fourth_line_icon);
        beam = itemView.findViewById(R.id.beam);
        llSecondLine = itemView.findViewById(R.id.ll_second_line);
        llThirdLine = itemView.findViewById(R.id.ll_third_line);
        llFourthLine = itemView.findViewById(R.id.ll_fourth_line);
        btn = itemView.findViewById(R.id.btn);
    }

    /**
     * Wires a click and a long click on the row to the listener and a click on R.id.btn to the
     * wrapper; either may be null. Clicks on a row without an adapter position are dropped.
     */
    public TwoLineIconItemViewHolder(View itemView, CmsRecyclerViewScreenListener listener, TwoLineIconItemWrapper wrapper) {
        this(itemView);

        itemView.setOnClickListener(v -> {
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position);
            }
        });

        itemView.setOnLongClickListener(v -> {
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                return listener.onItemLongClick(position);
            }
            return false;
        });

        if (btn != null && wrapper != null) {
            btn.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    wrapper.onButtonClick(position, -1);
                }
            });
        }
    }
}
