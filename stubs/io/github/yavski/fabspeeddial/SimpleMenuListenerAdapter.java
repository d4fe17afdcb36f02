/*
 * Stand-in for fab-speed-dial's SimpleMenuListenerAdapter (fab-speed-dial is not served by the
 * registry): a MenuListener that opens the menu unchanged and handles no item.
 */
package io.github.yavski.fabspeeddial;

import android.support.design.internal.NavigationMenu;
import android.view.MenuItem;

public class SimpleMenuListenerAdapter implements FabSpeedDial.MenuListener {

    @Override
    public boolean onPrepareMenu(NavigationMenu navigationMenu) {
        return true;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }
}
