/*
 * Stand-in for fab-speed-dial's FabSpeedDial (fab-speed-dial is not served by the registry): a
 * floating action button that opens the visible items of a menu as a column of labelled mini
 * buttons above it and hands the chosen item to its MenuListener. The layout names the menu in a
 * fabMenu attribute of the view's element: fabMenu="@menu/..." without a namespace, or app:fabMenu
 * where the app declares that attribute.
 */
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.graphics.Color;
import android.support.design.internal.NavigationMenu;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.view.SupportMenuInflater;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FabSpeedDial extends LinearLayout {

    public interface MenuListener {

        /** Called each time before the menu opens; false keeps it closed. */
        boolean onPrepareMenu(NavigationMenu navigationMenu);

        boolean onMenuItemSelected(MenuItem menuItem);
    }

    private final int menuRes;
    private final LinearLayout items;
    private final FloatingActionButton fab;
    private MenuListener menuListener;
    private boolean menuOpen;

    public FabSpeedDial(Context context) {
        this(context, null);
    }

    public FabSpeedDial(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FabSpeedDial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        // Matches an attribute named fabMenu in any namespace and gives 0 when none is found, so
        // the menu opens empty; the library reads its own styled fabMenu attribute and throws when
        // it is missing.
        menuRes = menuResource(attrs);

        items = new LinearLayout(context);
        items.setOrientation(VERTICAL);
        items.setGravity(Gravity.END);
        items.setVisibility(GONE);
        addView(items);

        fab = new FloatingActionButton(context);
        // The icon is always this platform drawable, and any fabDrawable or tint attribute in the
        // layout is ignored here, unlike the library.
        fab.setImageResource(android.R.drawable.ic_input_add);
        fab.setOnClickListener(v -> {
            if (menuOpen) {
                closeMenu();
            } else {
                openMenu();
            }
        });
        addView(fab);
    }

    private static int menuResource(AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("fabMenu".equals(attrs.getAttributeName(i))) {
                    return attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
        return 0;
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    public void openMenu() {
        NavigationMenu menu = new NavigationMenu(getContext());
        if (menuRes != 0) {
            new SupportMenuInflater(getContext()).inflate(menuRes, menu);
        }
        if (menuListener != null && !menuListener.onPrepareMenu(menu)) {
            return;
        }
        items.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.addView(itemView(item));
            }
        }
        // Items appear at once and vanish at once in closeMenu, without the library's animations.
        items.setVisibility(VISIBLE);
        menuOpen = true;
    }

    public void closeMenu() {
        items.setVisibility(GONE);
        items.removeAllViews();
        menuOpen = false;
    }

    public void show() {
        setVisibility(VISIBLE);
        fab.show();
    }

    private View itemView(MenuItem item) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

        TextView label = new TextView(getContext());
        label.setText(item.getTitle());
        // These label colours are fixed here, while the library takes mini button and title
        // colours from layout attributes.
        label.setTextColor(Color.DKGRAY);
        label.setBackgroundColor(Color.WHITE);
        int padding = Math.round(6 * getResources().getDisplayMetrics().density);
        label.setPadding(2 * padding, padding, 2 * padding, padding);
        row.addView(label);

        FloatingActionButton button = new FloatingActionButton(getContext());
        button.setSize(FloatingActionButton.SIZE_MINI);
        button.setImageDrawable(item.getIcon());
        row.addView(button);

        OnClickListener choose = v -> {
            closeMenu();
            if (menuListener != null) {
                menuListener.onMenuItemSelected(item);
            }
        };
        label.setOnClickListener(choose);
        button.setOnClickListener(choose);
        return row;
    }
}
