/*
 * Single shared holder of the open project's state: its path, the CmsProject, the active Filter,
 * the last event id, feature flags, the user name, and the activity with its loading dialog.
 * initialize opens the project through ThemisApplication and loads reference data from DB.
 * onSaveInstanceState and onRestoreInstanceState write and read the same bundle keys, so the
 * project can be reopened after the process is recreated, and destroy closes the project and
 * clears the state. Loading-dialog calls come in pairs: the plain ones post to the UI thread of
 * the stored activity, while the ...UI ones act on the calling thread.
 */
package at.grid.themisandroid.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themisandroid.R;
import at.grid.themisandroid.model.DB;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.AccountUtils;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.system.AndroidColorManager;
import at.grid.themisandroid.util.system.AndroidFileAccess;
import at.grid.themisandroid.util.system.AndroidImageHandler;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.themis.licensing.LicenseUtils;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.view.activities.UriRequestActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ProjectController {

    private static ProjectController INSTANCE;

    public enum ProjectError {
        SPECIAL_APPLICATION;
    }

    private ProjectError error;

    private String projectPath;
    private String androidRoot;
    private CmsProject cmsProject;
    private Filter currentFilter = Filter.NO_FILTER;
    private long lastEventId = -1;
    private boolean hideDocuments = false;
    /**
     * The activity and its dialog are used by every loading-dialog method and by the license
     * check; reset keeps both, so they survive destroy.
     */
    private UriRequestActivity activity = null;
    private AlertDialog loadingDialog = null;
    private boolean recordEnabled = true;
    private boolean syncEnabled = true;
    private boolean cameraEnabled = true;
    private boolean isInitialized = false;
    private String username = null;

    /**
     * Passwords keyed by user name, filled by setPassword for whichever user is current at the
     * time; reset does not clear it.
     */
    private Map<String, String> passwordMap = new HashMap<>();

    private ProjectController() {
    }

    private boolean authenticateUser(String username, String password) {
        return true;
    }

    /**
     * Returns true only when a non-empty user name has a non-empty stored password, which is then
     * passed to the private overload; with no user or no password the result is false.
     */
    public boolean authenticateUser() {
        if (username != null && !username.isEmpty() && passwordMap.containsKey(username)) {
            String password = passwordMap.get(username);
            if (password != null && !password.isEmpty()) {
                return authenticateUser(username, password);
            }
        }
        return false;
    }

    public void cleanupPictureDirectory() {
        DialogUtils.updateLoadingDialogText(activity, loadingDialog, R.string.cleaning_up);
        ImageUtils.cleanupTempDirectory(activity);
    }

    /**
     * Tears down in a fixed order: DB first, then the project is closed and waited for, and only
     * then are the controller and ParcelCoordinator state cleared. A failure to close is logged
     * and the teardown continues.
     */
    public void destroy() {
        DB.destroy();
        if (ThemisApplication.getInstance().isProjectOpen()) {
            try {
                ThemisApplication.getInstance().closeProjectAndWait();
            } catch (Exception e) {
                LogUtils.addToLog(getClass().getName(), "Failed to close project. Reasion: " + e.getLocalizedMessage());
            }
            // The path is copied because reset below sets projectPath to null before the
            // background task may run.
            final String path = projectPath;
            ThreadUtils.runOnThread(() -> FileUtils.makeProjectDiscoverable(activity, path));
        }
        reset();
        ParcelCoordinator.getInstance().reset();
    }

    /**
     * Posts the dismiss to the UI thread; the dialog is read when the task runs, so a dialog
     * replaced in between is the one dismissed.
     */
    public void dismissLoadingDialog() {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Dismisses directly on the calling thread, so it must be called from the UI thread.
     */
    public void dismissLoadingDialogUI() {
        if (activity != null && loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public UriRequestActivity getActivity() {
        return activity;
    }

    public CmsProject getCmsProject() {
        return cmsProject;
    }

    public Filter getCurrentFilter() {
        return currentFilter;
    }

    /**
     * Builds a file path rather than a directory: for projectPath "/storage/p" it gives
     * "/storage/p/db/themis.h2.db", and before initialize the prefix is the text "null".
     */
    public String getDBDirectory() {
        return projectPath + "/db/themis.h2.db";
    }

    public String getDataDirectory() {
        return projectPath + "/data/";
    }

    public ProjectError getError() {
        return error;
    }

    public static ProjectController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ProjectController();
        }
        return INSTANCE;
    }

    /**
     * Configures and opens the project, returning false with a log entry at the first step that
     * fails: missing application, missing project, open throwing, or no project element.
     * androidRoot is stored even on failure. The system language is set from local preferences
     * before setSysemLanguage applies it. The user name is applied only after a successful open,
     * followed by clearing the building part of the shared filter.
     */
    private boolean initProject(final Activity act, final AlertDialog loadingDialog, final String androidRoot) {
        this.androidRoot = androidRoot;

        DialogUtils.updateLoadingDialogText(act, loadingDialog, R.string.initializing_application);
        ThemisApplication app = ThemisApplication.getInstance();
        if (app == null) {
            LogUtils.addToLog(getClass().getName(), "Failed to initialize application");
            return false;
        }
        ThemisApplication.getInstance().getProject().setFileAccess(new AndroidFileAccess());
        ThemisApplication.getInstance().setImageHandler(new AndroidImageHandler());
        ThemisApplication.getInstance().setColorManager(new AndroidColorManager());
        app.setConfiguration("system.language", LocalSettings.getInstance(act).getPrefLanguage(), true);
        app.setSysemLanguage();

        DialogUtils.updateLoadingDialogText(act, loadingDialog, R.string.open_project);
        ThemisProject project = app.getProject();
        if (project == null) {
            LogUtils.addToLog(getClass().getName(), "Failed to open Themis project");
            return false;
        }
        project.setLogger(LogUtils.logger);
        try {
            project.open(new File(projectPath), androidRoot);
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), "Failed to open project. Reasion: " + e.getLocalizedMessage());
            return false;
        }

        cmsProject = project.getProjectElement();
        if (cmsProject == null) {
            LogUtils.addToLog(getClass().getName(), "No valid project object found");
            return false;
        }

        project.loadRecentLocTemplates();

        setUsername(act);

        ThemisApplication.getInstance().getFilter().getLocBuildingId().clear(null);

        return true;
    }

    /**
     * Returns the project fields to their defaults; cameraEnabled, username, the passwords, the
     * activity and the dialog are kept.
     */
    private void reset() {
        error = null;
        projectPath = null;
        androidRoot = null;
        cmsProject = null;
        currentFilter = Filter.NO_FILTER;
        lastEventId = -1;
        hideDocuments = false;
        recordEnabled = true;
        syncEnabled = true;
        isInitialized = false;
    }

    public void setActivity(UriRequestActivity activity) {
        setActivity(activity, null);
    }

    /**
     * Passing the activity already stored does nothing, even when a different dialog is passed. A
     * null activity also drops the dialog; otherwise the given dialog is used, or a new one is
     * created when none is passed.
     */
    public void setActivity(UriRequestActivity activity, AlertDialog loadingDialog) {
        if (this.activity == activity) {
            return;
        }

        this.activity = activity;

        if (this.activity == null) {
            this.loadingDialog = null;
            return;
        }

        this.loadingDialog = loadingDialog;
        if (this.loadingDialog == null) {
            this.loadingDialog = DialogUtils.createLoadingDialog(activity);
        }
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        this.cameraEnabled = cameraEnabled;
    }

    public void setCurrentFilter(Filter currentFilter) {
        this.currentFilter = currentFilter;
    }

    public boolean isAuthenticationRequired() {
        return false;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public boolean isHideDocuments() {
        return hideDocuments;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean isRecordEnabled() {
        return recordEnabled;
    }

    public boolean initApplication() {
        return initApplication(false);
    }

    /**
     * Calls getInstance only for its effect and discards the result. With licenseCheck, the result
     * of a synchronous license check against the stored activity is returned instead of true.
     */
    public boolean initApplication(boolean licenseCheck) {
        ThemisApplication.getInstance();
        if (licenseCheck) {
            return LicenseUtils.checkLicenseSync(activity);
        }
        return true;
    }

    /**
     * Opens the project at projectPath, then loads infos, companies, icons, icon bitmaps, location
     * groups and plans from DB, with the stored loading dialog showing progress. isInitialized
     * becomes true only after all loads have run, and onSaveInstanceState writes nothing until
     * then.
     */
    public boolean initialize(Activity activity, String projectPath, String androidRoot) {
        error = null;
        this.projectPath = projectPath;

        if (!initProject(activity, loadingDialog, androidRoot)) {
            return false;
        }

        hideDocuments = !DB.documentsExist();

        DialogUtils.updateLoadingDialogText(activity, loadingDialog, R.string.loading_data);
        DB.loadInfos();
        DB.loadCompanies();
        DB.loadIcons();
        DB.loadIconBitmaps();
        DB.loadLocationGroups();
        DB.loadPlans();

        LogUtils.addToLog(getClass().getName(), "ProjectController initialization finished");

        isInitialized = true;

        return true;
    }

    /**
     * Reopens the project only when none is open; with a project open it returns true and changes
     * nothing. The path and root come from the bundle, or from the fields when there is no bundle,
     * and a missing path means false.
     */
    public boolean onRestoreInstanceState(Bundle savedInstanceState, long eventId) {
        if (!ThemisApplication.getInstance().isProjectOpen()) {
            isInitialized = false;
            if (ThemisApplication.getInstance().getLicense() == null) {
                if (!initApplication(true)) {
                    return false;
                }
            }
            // A null LocalSettings stops here; without this check initProject would call
            // getPrefLanguage on it.
            if (LocalSettings.getInstance(activity) == null) {
                return false;
            }
            String projectPath;
            String androidRoot;
            if (savedInstanceState == null) {
                projectPath = this.projectPath;
                androidRoot = this.androidRoot;
            } else {
                projectPath = savedInstanceState.getString("project_path");
                androidRoot = savedInstanceState.getString("android_root");
            }

            if (projectPath == null) {
                return false;
            }
            if (!initialize(activity, projectPath, androidRoot)) {
                return false;
            }

            // An explicit eventId wins; -1 falls back to the bundle's current_event or, without a
            // bundle, to lastEventId. For example, eventId -1 with current_event 42 in the bundle
            // loads event 42 and stores 42 as lastEventId.
            if (eventId == -1) {
                if (savedInstanceState == null) {
                    eventId = lastEventId;
                } else {
                    eventId = savedInstanceState.getLong("current_event", -1);
                }
            }
            if (eventId != -1) {
                ThemisApplication.getInstance().getProject().setCurrentEvent((CmsEvent) CmsUtils.loadElement(eventId));
            } else {
                LogUtils.addToLog(getClass().getName(), "NO EVENT RESTORED");
            }
            this.lastEventId = eventId;
            // These are applied after initialize, which recomputes hideDocuments and sets a user
            // name, so the saved values take precedence; missing boolean keys read as false.
            if (savedInstanceState != null) {
                hideDocuments = savedInstanceState.getBoolean("hide_documents");
                recordEnabled = savedInstanceState.getBoolean("record_enabled");
                syncEnabled = savedInstanceState.getBoolean("sync_enabled");
                setUsername(activity, savedInstanceState.getString("username", null));
            }
        }
        return true;
    }

    /**
     * Writes nothing before initialization. It also refreshes lastEventId from the project, so a
     * later restore without a bundle can reuse it.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (isInitialized) {
            outState.putString("project_path", projectPath);
            outState.putString("android_root", androidRoot);
            lastEventId = ThemisApplication.getInstance().getProject().getCurrentEventId();
            outState.putLong("current_event", lastEventId);
            outState.putBoolean("hide_documents", hideDocuments);
            outState.putBoolean("record_enabled", recordEnabled);
            outState.putBoolean("sync_enabled", syncEnabled);
            outState.putString("username", username);
        }
    }

    public void setIsInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    public void setLastEventId(long lastEventId) {
        this.lastEventId = lastEventId;
    }

    /**
     * The password is stored under the current user name, so the user name must be set first; an
     * empty or null user or password is ignored.
     */
    public void setPassword(String password) {
        if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
            passwordMap.put(username, password);
        }
    }

    public void setRecordEnabled(boolean recordEnabled) {
        this.recordEnabled = recordEnabled;
    }

    public void setUsername(Activity activity) {
        setUsername(activity, username);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Picks the first usable name: the given one, then the Google account name, then
     * "smartTHEMIS", and sets it on the project and in the field. Any exception in the account
     * branch, including one from setUser there, is swallowed so the fallback still runs. Failures
     * elsewhere are only logged and leave the field as it was.
     */
    private void setUsername(Activity activity, String username) {
        try {
            if (username != null && !username.isEmpty()) {
                ThemisApplication.getInstance().getProject().setUser(username);
                LogUtils.addToLog(getClass().getName(), "User set to: " + username);
                this.username = username;
                return;
            }

            try {
                username = AccountUtils.getGoogleAccountUsername(activity);
                if (username != null && !username.isEmpty()) {
                    LogUtils.addToLog(getClass().getName(), "User set to: " + username);
                    ThemisApplication.getInstance().getProject().setUser(username);
                    this.username = username;
                    return;
                }
            } catch (Exception e) {
            }
            ThemisApplication.getInstance().getProject().setUser("smartTHEMIS");
            this.username = "smartTHEMIS";
            LogUtils.addToLog(getClass().getName(), "User set to: smartTHEMIS");
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), "Could not set username. Reason: " + e.getLocalizedMessage());
        }
    }

    public String getProjectPath() {
        return projectPath;
    }

    public String getUsername() {
        return username;
    }

    public void hideLoadingDialog() {
        dismissLoadingDialog();
    }

    public void hideLoadingDialogUI() {
        dismissLoadingDialogUI();
    }

    public void showLoadingDialog() {
        showLoadingDialog(-1);
    }

    /**
     * -1 means no text: the dialog is shown with whatever text it already has.
     */
    public void showLoadingDialog(@StringRes final int resId) {
        if (activity != null) {
            showLoadingDialog(resId == -1 ? null : activity.getString(resId));
        }
    }

    /**
     * Shows the dialog on the UI thread and only then updates its text; does nothing unless both
     * an activity and a dialog are stored.
     */
    public void showLoadingDialog(final String text) {
        if (activity != null && loadingDialog != null) {
            activity.runOnUiThread(() -> {
                loadingDialog.show();
                if (text != null) {
                    DialogUtils.updateLoadingDialogText(activity, loadingDialog, text);
                }
            });
        }
    }

    public void showLoadingDialogUI(@StringRes int resId) {
        if (activity != null) {
            showLoadingDialogUI(resId == -1 ? null : activity.getString(resId));
        }
    }

    /**
     * Same as showLoadingDialog, but runs on the calling thread, which must be the UI thread.
     */
    public void showLoadingDialogUI(final String text) {
        if (activity != null && loadingDialog != null) {
            loadingDialog.show();
            if (text != null) {
                DialogUtils.updateLoadingDialogText(activity, loadingDialog, text);
            }
        }
    }
}
