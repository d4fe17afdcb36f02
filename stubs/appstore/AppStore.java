/*
 * Stand-in for the app store's version lookup (an online service; none is reached). The store
 * publishes nothing beyond what is installed, so it reports the installed version of a package as
 * the newest one: the app never finds an update.
 */
package appstore;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppStore {

    private AppStore() {
    }

    /**
     * The version code the store offers for the package, or -1 when the store does not list it.
     */
    public static long getPublishedVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
