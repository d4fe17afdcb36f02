package at.grid.themisandroid.view.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.system.LogUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the app's screens: registers itself with the ProjectController (which shows its loading
 * dialog on the current screen) and takes the storage access the user grants to a volume (request
 * 117 from IntentUtils.requestPermission), then runs the waiting callback.
 */
public abstract class UriRequestActivity extends CatchExceptionActivity {

    private UriPermissionListener callback;

    /**
     * The storage root that the running permission request is for, e.g. "/storage/1234-5678".
     */
    private String lastStorageRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProjectController.getInstance().setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from another screen, this one shows the loading dialogs again.
        ProjectController.getInstance().setActivity(this);
    }

    /**
     * A granted folder tree is kept as a persistable permission and stored under "uri_sd_card_"
     * plus the storage root, where SAFUtils.checkUriPermission looks it up; then the callback runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != Constants.REQUEST_FOLDER_PERMISSION || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri treeUri = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(treeUri,
                    data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), "Could not take permission for " + treeUri, e);
        }
        if (lastStorageRoot != null) {
            String key = LocalSettings.PREF_URI_SD_CARD + lastStorageRoot;
            LocalSettings settings = LocalSettings.getInstance(this);
            Set<String> uris = new HashSet<>(settings.getStringSetPrefByKey(key));
            uris.add(treeUri.toString());
            settings.setStringSetPrefByKey(key, uris);
        }
        if (callback != null) {
            callback.onGranted();
        }
    }

    /**
     * The action to run once access to a volume is granted.
     */
    public void setCallback(UriPermissionListener callback) {
        this.callback = callback;
    }

    public void setLastStorageRoot(String root) {
        this.lastStorageRoot = root;
    }

    public interface UriPermissionListener {
        void onGranted();
    }
}
