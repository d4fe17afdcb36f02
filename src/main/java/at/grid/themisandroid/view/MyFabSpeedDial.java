/*
 * Speed-dial button that opens its menu and then hides the soft keyboard of the activity the
 * project controller currently holds.
 */
package at.grid.themisandroid.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.system.KeyboardUtils;

import io.github.yavski.fabspeeddial.FabSpeedDial;

/**
 * Helper class for the FabSpeedDial component
 */
public class MyFabSpeedDial extends FabSpeedDial {
    public MyFabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFabSpeedDial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hides the keyboard whenever the menu is opened
     */
    @Override
    public void openMenu() {
        super.openMenu();

        // The keyboard is hidden only after the menu has opened; if the controller holds no
        // activity, the menu still opens and the keyboard is left as it is.
        Activity activity = ProjectController.getInstance().getActivity();

        if (activity != null)
            KeyboardUtils.hideKeyboard(activity.findViewById(android.R.id.content), activity);
    }
}
