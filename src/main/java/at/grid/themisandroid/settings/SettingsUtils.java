/*
 * Opens the system settings screen as a full-screen dialog fragment that hosts
 * SettingsWrapperFragment inside the activity's drawer layout. It passes the caller's discard
 * listener through and returns the fragment after showing it.
 */
package at.grid.themisandroid.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import at.grid.themisandroid.R;
import at.grid.themisandroid.view.fragments.MyFullScreenDialogFragment;
import at.grid.themisandroid.view.fragments.settings.SettingsWrapperFragment;

public class SettingsUtils {

    /**
     * Open sys-dialog in a fragment
     *
     * @param activity child activity (top layer)
     * @param listener listener called when the dialog is discarded
     * @return the fragment instance
     */
    public static MyFullScreenDialogFragment openSystemSettings(
            AppCompatActivity activity, MyFullScreenDialogFragment.OnDiscardListener listener) {
        // The bundle is empty, so the wrapper fragment receives no arguments.
        Bundle bundle = new Bundle();
        MyFullScreenDialogFragment fragment =
                new MyFullScreenDialogFragment.Builder(activity)
                        .setTitle("")
                        .setOnDiscardListener(listener)
                        .setContent(SettingsWrapperFragment.class, bundle)
                        .setTransparentToolbar(false)
                        .setShowActionBar(true)
                        .setTitle(R.string.system_settings)
                        .setBackResource(R.drawable.ic_arrow_back_black_24dp)
                        .setContainerResource(R.id.drawer_layout)
                        .build();
        // Shown through the activity's support fragment manager under a fixed tag, so the fragment
        // can be found again by that tag.
        fragment.show(activity.getSupportFragmentManager(), "full_screen_frag_tag");
        return fragment;
    }

}
