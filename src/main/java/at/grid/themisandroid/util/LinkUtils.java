package at.grid.themisandroid.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import appstore.AppStore;

import at.grid.themisandroid.BuildConfig;
import at.grid.themisandroid.R;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.fragments.YesNoDialog;

/**
 * Links out of the app: the vendor's homepage and the app's page in the store.
 */
public class LinkUtils {

    public static void openHomepage(Activity activity) {
        openLink(activity, activity.getString(R.string.homepage));
    }

    /**
     * Asks the store in the background; only a newer version than this build brings up the offer
     * to update, which opens the app's store page.
     */
    public static void checkPlayStoreForUpdates(Activity activity) {
        ThreadUtils.runOnThread(() -> {
            long published = AppStore.getPublishedVersionCode(activity, BuildConfig.APPLICATION_ID);
            LogUtils.addToLog(LinkUtils.class.getName(), "Store version: " + published + ", installed: " + BuildConfig.VERSION_CODE);
            if (published > BuildConfig.VERSION_CODE) {
                YesNoDialog.show(activity, activity.getString(R.string.update_available),
                        activity.getString(R.string.update_available_msg),
                        (dialog, which) -> openLink(activity, "market://details?id=" + BuildConfig.APPLICATION_ID));
            }
        });
    }

    private static void openLink(Activity activity, String link) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            SnackbarUtils.show(activity, R.string.no_app_installed, SnackbarUtils.LENGTH_EXTRA_LONG);
        }
    }
}
