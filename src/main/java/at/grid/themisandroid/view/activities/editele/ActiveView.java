package at.grid.themisandroid.view.activities.editele;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import at.grid.themisandroid.view.activities.ProjectOpenedActivity;

/**
 * Per-element editor behind EditEleActivity. Every hook defaults to a no-op, so subclasses
 * override only what they need.
 */
public abstract class ActiveView {
    /**
     * Creates action bar
     *
     * @param activity The calling activity.
     * @param menu     The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     * @see #onOptionsItemSelected
     */
    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        // EditEleActivity ignores this return value and lets its base class decide.
        return false;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return Return true to consume it here, false to allow normal menu processing to proceed.
     * @see #onCreateOptionsMenu
     */
    public boolean onOptionsItemSelected(AppCompatActivity activity, MenuItem item) {
        return false;
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle)
     *
     * @param outState Bundle in which to place your saved state.
     */
    public void onSaveInstanceState(AppCompatActivity activity, Bundle outState) {

    }

    /**
     * Receives every activity result except request code 114, which EditEleActivity handles
     * itself.
     */
    public void onActivityResult(ProjectOpenedActivity activity, int requestCode, int resultCode, Intent data) {

    }


}
