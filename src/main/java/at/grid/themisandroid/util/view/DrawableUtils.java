/*
 * Recolours bars and icons from colour resources. One method gives the support action bar, and a
 * tab layout if there is one, the same solid colour. The other tints one menu item's icon.
 */
package at.grid.themisandroid.util.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import at.grid.themisandroid.R;

public class DrawableUtils {
    public static void changeActionBarColor(final AppCompatActivity activity, @ColorRes int colorResId) {
        // A null activity or a colour ID of -1 returns without changing anything.
        if (activity == null || colorResId == -1) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            int color = ContextCompat.getColor(activity, colorResId);
            ColorDrawable colorDrawable = new ColorDrawable(color);
            actionBar.setBackgroundDrawable(colorDrawable);

            // The tab layout is recoloured only when an action bar exists.
            TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tab_layout);
            if (tabLayout != null) {
                tabLayout.setBackgroundColor(color);
            }
        }
    }

    public static void colorMenuItemIcon(Context context, Menu menu, @IdRes int menuItemResId,
                                         @ColorRes int colorCodeResId) {
        MenuItem searchItem = menu.findItem(menuItemResId);
        Drawable searchIcon = searchItem.getIcon();
        // mutate() keeps the tint from reaching other users of the same drawable. SRC_IN draws the
        // colour only inside the icon's opaque shape. The menu item and its icon must both exist.
        searchIcon.mutate().setColorFilter(ContextCompat.getColor(context, colorCodeResId), PorterDuff.Mode.SRC_IN);
        searchItem.setIcon(searchIcon);
    }
}
