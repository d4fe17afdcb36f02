/*
 * Draws the background shown behind a RecyclerView item while it is being swiped: a colored strip
 * that grows with the swipe, with an icon on top. It returns whether it drew anything.
 */
package at.grid.themisandroid.util.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import at.grid.themisandroid.R;
import at.grid.themisandroid.util.media.ImageUtils;

public class RecyclerViewUtils {

    public static boolean onSwipeBackgroundDraw(Activity activity, Canvas canvas, RecyclerView.ViewHolder viewHolder,
                                                float dX, float dY, int actionState, @DrawableRes int id) {
        return onSwipeBackgroundDraw(activity, canvas, viewHolder, dX, dY, actionState, id, R.color.listItemDismissColor);
    }

    /**
     * Draws only while the swipe is moving right (dX > 0). Otherwise nothing is drawn and false is
     * returned. The default color is listItemDismissColor.
     */
    public static boolean onSwipeBackgroundDraw(Activity activity, Canvas canvas, RecyclerView.ViewHolder viewHolder,
                                                float dX, float dY, int actionState, @DrawableRes int id, int colorId) {


        float width;
        float height;
        float inset;
        RectF background;
        RectF icon_dest;

        Paint p = new Paint();
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) { //swiped
            View itemView = viewHolder.itemView;
            height = (float) itemView.getBottom() - itemView.getTop();
            // Icon size and inset both derive from the item height, so the icon scales with the
            // row.
            width = height / 3;
            inset = height / 3;

            if (dX > 0) { //drawing colored background and icon
                p.setColor(ContextCompat.getColor(activity, colorId));
                // The colored strip covers the item's full height, from its left edge to the
                // current swipe offset.
                background = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX, itemView.getBottom());
                canvas.drawRect(background, p);
                Bitmap icon = ImageUtils.getBitmapFromDrawable(activity, id);
                // The icon fills a square one third of the height on each side, starting one third
                // in from the left. Example: for a 90px-tall item, it spans x 30..60 from the left
                // edge and y 30..60 from the top.
                icon_dest = new RectF(itemView.getLeft() + width, itemView.getTop() + inset, itemView.getLeft() + 2 * width, itemView.getBottom() - inset);
                canvas.drawBitmap(icon, null, icon_dest, p);
                return true;
            }
        }

        return false;
    }

}
