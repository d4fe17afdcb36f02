/*
 * Builds the project lists shown to the user and opens a chosen project. Scanning lists each
 * registered folder, keeps entries that have both required subfolders, and reads each one's
 * statistics.properties into a ProjectItem. Opening runs on a background observable: it reconciles
 * the H2 database copies, initializes the ProjectController singleton, optionally imports a
 * .themis archive, and after the user check starts MainActivity. The set of scanned folders is
 * kept in LocalSettings under "project_folders", and the ProjectLoader singleton holds the
 * resulting items for adding, reloading and deleting.
 */
package at.grid.themisandroid.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.controller.ProjectLoader;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.util.media.SAFUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.StorageHelper;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.system.VolumeHelper;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.util.view.ProjectLocationChooser;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.activities.OpenProjectActivity;
import at.grid.themisandroid.view.activities.UriRequestActivity;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewAdapter;
import at.grid.themisandroid.view.fragments.YesNoDialog;
import at.grid.themisandroid.view.wrappers.ProjectItem;
import at.grid.themisandroid.view.wrappers.ProjectItem.ProjectType;
import at.grid.themisandroid.view.wrappers.TwoLineIconItem;

import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class ProjectUtils {

    /**
     * A directory counts as a project only if its listing contains every one of these names; see
     * isProject.
     */
    public static final String[] PROJECT_FOLDERS = { "data", "db" };
    public static final String[] ALL_PROJECT_FOLDERS = { "data", "db", "temp", "conf" };

    /**
     * Default folder, seeded into the saved folder set by getProjectFolders when that set is
     * empty.
     */
    public static final String PROJECT_PATH = Environment.getExternalStorageDirectory() + "/THEMIS";
    /**
     * Writable mirror base: an external volume root, then this, then "/" and the full project path
     * form the copy the app can write when the project itself sits read-only on an SD card.
     */
    public static final String BASE_PATH_WRITABLE = "/Android/data/at.grid.themisandroid/files/projects";
    /**
     * Paths starting with this get the phone icon, all others the SD-card icon; it is also the
     * default prefix stored on internal items.
     */
    public static final String INTERNAL_PATH_PREFIX = "/storage/emulated/0";

    /**
     * Single internal scan with a fresh duplicate list, so names are deduplicated only within this
     * one folder.
     */
    public static void addProjectsFromPath(Activity activity, String projectFolder, List<ProjectItem> projects) {
        addProjectsFromPath(activity, projectFolder, projects, new ArrayList<>(), false, null, null, INTERNAL_PATH_PREFIX);
    }

    public static void addProjectsFromPath(Activity activity, String projectFolder, List<ProjectItem> projects, List<String> addedProjects, boolean external, String localFolder, String remoteFolder, String internalPathPrefix) {
        addProjectsFromPath(activity, projectFolder, projects, addedProjects, external, localFolder, remoteFolder, internalPathPrefix, false);
    }

    /**
     * The addedProjects list is shared across calls, so when getProjectsFromPath scans the local
     * folder and then its mirror, a project name found in both yields one item, taken from
     * whichever folder is scanned first. A null folder or a null listing adds nothing.
     */
    public static void addProjectsFromPath(Activity activity, String projectFolder, List<ProjectItem> projects, List<String> addedProjects, boolean external, String localFolder, String remoteFolder, String internalPathPrefix, boolean showTitle) {
        if (projectFolder != null) {
            String[] dbs = FileUtils.getPathContent(projectFolder);
            if (dbs != null) {
                for (int i = 0; i < dbs.length; i++) {
                    String currentProjectPath = projectFolder + "/" + dbs[i];
                    // Hidden entries starting with "." are skipped before the more costly
                    // isProject listing, and a name already recorded is never added twice.
                    if (!dbs[i].startsWith(".") && isProject(currentProjectPath) && !addedProjects.contains(dbs[i])) {
                        addedProjects.add(dbs[i]);

                        // flag to check if the project exists on both storage locations and
                        // therefore can be "mirrored" between them
                        int mirroredIcon = -1;

                        // Only true on the local pass of an external scan; the mirror pass has
                        // projectFolder equal to remoteFolder, so it never sets the icon.
                        if (external && projectFolder.equals(localFolder)) {
                            File androidDb = new File(projectFolder + "/" + dbs[i] + "/db/themis.h2.db.android");
                            File normalDb = new File(remoteFolder + "/" + dbs[i] + "/db/themis.h2.db");
                            LogUtils.addToLog(ProjectUtils.class.getName(), "db file android path: " + androidDb.getAbsolutePath());
                            LogUtils.addToLog(ProjectUtils.class.getName(), "db file path: " + normalDb.getAbsolutePath());
                            // The icon appears only when the ".android" copy exists in the local
                            // project and the plain database exists in the mirror.
                            if (SAFUtils.exists(androidDb) && SAFUtils.exists(normalDb)) {
                                mirroredIcon = R.drawable.ic_desktop_windows_black_24dp;
                            }
                        }
                        projects.add(createProjectItem(activity, dbs[i], currentProjectPath, mirroredIcon, external ? ProjectType.EXTERNAL : ProjectType.INTERNAL, internalPathPrefix, null, showTitle));
                    }
                }
            }
        }
    }

    /**
     * Lists the path once and checks each required name against the entries; a null listing
     * (missing or unlistable path) gives false. Example: entries data, db, temp give true; entries
     * data, conf give false because db is absent.
     */
    public static boolean isProject(String projectPath) {
        String[] subFolders = FileUtils.getPathContent(projectPath);
        if (subFolders != null) {
            for (String projectFolder : PROJECT_FOLDERS) {
                boolean exists = false;
                for (String subFolder : subFolders) {
                    if (projectFolder.equals(subFolder)) {
                        exists = true;
                    }
                }
                if (!exists) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    public static void addProjectsFromPath(Activity activity, String projectFolder, List<ProjectItem> projects, boolean showTitle) {
        addProjectsFromPath(activity, projectFolder, projects, new ArrayList<>(), false, null, null, INTERNAL_PATH_PREFIX, showTitle);
    }

    /**
     * Joins with the bullet separator, for example null then "3 plans" gives "3 plans", then
     * adding "5 locations" gives "3 plans" + bullet + "5 locations".
     */
    private static String addPropToString(String line, String prop) {
        return addPropToString(line, prop, " \u2022 ");
    }

    /**
     * A null or empty prop leaves the line unchanged, and a null or empty line returns the prop
     * alone, so no leading or doubled separator appears.
     */
    private static String addPropToString(String line, String prop, String seperator) {
        if (prop == null || prop.isEmpty())
            return line;
        if (line == null || line.isEmpty())
            return prop;
        return line + seperator + prop;
    }

    /**
     * Returns null for a missing, empty or non-integer count (for example "abc" throws and is
     * caught), so addPropToString then skips that part; otherwise the plural resource is chosen
     * and formatted with the same count.
     */
    private static String getQuantityString(Activity activity, String elementsString, int resId) {
        if (elementsString == null || elementsString.isEmpty()) {
            return null;
        }
        else {
            int elementCount;
            try {
                elementCount = Integer.valueOf(elementsString);
            } catch (Exception ex) {
                return null;
            }
            return activity.getResources().getQuantityString(resId, elementCount, elementCount);
        }
    }

    public static ProjectItem createProjectItem(Activity activity, String projectName, String projectPath, int mirrorIcon, ProjectType projectType, String internalPathPrefix) {
        return ProjectUtils.createProjectItem(activity, projectName, projectPath, mirrorIcon, projectType, internalPathPrefix, null);
    }

    public static ProjectItem createProjectItem(Activity activity, String projectName, String projectPath, int mirrorIcon, ProjectType projectType, String internalPathPrefix, String remoteFolder) {
        return ProjectUtils.createProjectItem(activity, projectName, projectPath, mirrorIcon, projectType, internalPathPrefix, remoteFolder, false);
    }

    /**
     * A missing or unreadable statistics.properties is only logged; the empty Properties then make
     * the item fall back to the folder name, no picture and no count line.
     */
    public static ProjectItem createProjectItem(Activity activity, String projectName, String projectPath, int mirrorIcon, ProjectType projectType, String internalPathPrefix, String remoteFolder, boolean showProjectTitle) {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(projectPath + "/statistics.properties")) {
            props.load(in);
        }
        catch(Exception ex) {
            LogUtils.addToLog(ProjectUtils.class.getName(), "statistics.properties file not found for project " + projectName);
        }
        String projectTitle = props.getProperty("project.title");
        String image = props.getProperty("project.image", null);
        String plans = props.getProperty("count.plans");
        String locations = props.getProperty("count.locations");
        props.getProperty("count.observations");
        String defaultPicture = null;
        String uuidProp = props.getProperty("project.uuid", null);
        UUID projectUuid = null;
        if (uuidProp != null) {
            // A malformed project.uuid throws IllegalArgumentException here, which is not caught
            // and reaches the caller.
            projectUuid = UUID.fromString(uuidProp);
        }

        String secondline = null;

        // The stored title is used only when showProjectTitle is set and the title is non-empty;
        // otherwise the folder name is shown.
        if (!showProjectTitle || projectTitle == null || projectTitle.isEmpty()) {
            projectTitle = projectName;
        }

        if (image != null && !image.isEmpty()) {
            // project.image is a file name relative to the project's data subfolder.
            defaultPicture = projectPath + "/data" + "/" + image;
        }

        // Counts are appended plans first, then locations; either is left out when its count is
        // absent or invalid.
        secondline = addPropToString(secondline, getQuantityString(activity, plans, R.plurals.number_of_plans));
        secondline = addPropToString(secondline, getQuantityString(activity, locations, R.plurals.number_of_locations));

        ProjectItem projectItem = new ProjectItem(projectName,
                                                  projectTitle, 
                                                  null, 
                                                  secondline, 
                                                  defaultPicture, 
                                                  projectType,
                                                  projectPath, 
                                                  internalPathPrefix, 
                                                  mirrorIcon, 
                                                  projectUuid);
        projectItem.setServer(remoteFolder);

        // Runs last because a valid access.last value replaces the count line built above.
        updateProjectLastAccess(projectItem, props);

        return projectItem;
    }

    /**
     * Without access.last the item keeps its count line. With it, a value in "dd.MM.yyyy HH:mm:ss"
     * becomes an abbreviated relative span measured from now; an unparseable value is logged, the
     * date is set to null, and the raw text is shown as is.
     */
    public static void updateProjectLastAccess(ProjectItem projectItem, Properties props) {
        String literal = props.getProperty("access.last");
        if (literal != null && !literal.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            Date date;
            try {
                date = format.parse(literal);
            } catch (ParseException e) {
                LogUtils.addToLog(ProjectUtils.class.getName(), "Failed to parse date for project");
                date = null;
            }
            if (date != null) {
                // A minimum resolution of 0 lets the span be given in whatever unit fits, with
                // abbreviated month and unit names.
                CharSequence dateSpan = DateUtils.getRelativeTimeSpanString(date.getTime(), Calendar.getInstance().getTime().getTime(), 0, DateUtils.FORMAT_ABBREV_ALL);
                literal = dateSpan.toString();
            }
            projectItem.setDate(date);
            projectItem.setSecondLine(literal);
            projectItem.setLine(1, literal);
        }
    }

    /**
     * onError shows a dialog with a support-mail action only when the throwable has a non-empty
     * message, and it hides the loading dialog either way. runAsync does the file work and
     * opening, and runSync runs the user check, which either starts MainActivity or tears the
     * controller down.
     */
    public static void initProject(UriRequestActivity activity, String pathName, TwoLineIconItem item, String zipPath) {
        LogUtils.addToLog(activity.getClass().getName(), "Project path: " + pathName);

        ThreadUtils.createObservable(new ObservableCaller<Void>() {

            @Override
            public void onError(Throwable throwable) {
                if (throwable.getMessage() != null && !throwable.getMessage().isEmpty()) {
                    DialogUtils.createTwoActionsDialog(activity, R.string.open_project_fail_title, throwable.getMessage(),
                            R.string.contact_support, R.string.close, (dialogInterface, i) -> {}, (dialogInterface, i) -> {
                                IntentUtils.sendErrorEmail(activity, "\n\nFehler beim Öffnen des Projektes.", R.string.log_subject);
                            }, true).show();
                }
                ProjectController.getInstance().hideLoadingDialog();
            }

            @Override
            public void runAsync(ObservableEmitter<Void> observableEmitter) {
                initProjectAsync(activity, pathName, observableEmitter, item, zipPath);
            }

            @Override
            public void runSync() {
                UserUtils.checkUserAuthentication(activity, () -> {
                    initProjectCompleted(activity);
                }, () -> {
                    // On a failed user check the freshly initialized controller is destroyed
                    // before the loading dialog is hidden.
                    ProjectController.getInstance().destroy();
                    ProjectController.getInstance().hideLoadingDialog();
                });
            }
        });
    }

    /**
     * db is the project's own database, dbAndroid a ".android" copy beside it, and dbExt the copy
     * in the writable mirror, set only when pathName lies on an external volume. A writable db is
     * used in place. Otherwise the most recently modified copy is spread to the others and the
     * read-only original is removed. Example: db is read-only and modified after dbAndroid, so db
     * is copied to dbExt and dbAndroid and then removed.
     */
    private static void initProjectAsync(UriRequestActivity activity, String pathName, ObservableEmitter observableEmitter, TwoLineIconItem item, String zipPath) {
        String currentVolumePath = null;

        Throwable error = null;

        if (pathName != null) {
            String externalRoot = null;
            // Finds the external volume holding the path; that volume root later goes to the
            // controller and selects the mirror location.
            for (StorageHelper.StorageVolume volume : VolumeHelper.getInstance().getVolumes(StorageHelper.StorageVolume.Type.EXTERNAL)) {
                if (pathName.startsWith(volume.file.getAbsolutePath())) {
                    externalRoot = volume.file.getAbsolutePath();
                    currentVolumePath = externalRoot + BASE_PATH_WRITABLE + "/" + pathName;
                    // Below Lollipop a project on an external volume is rejected before any
                    // copying.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        observableEmitter.onError(new Throwable(activity.getString(R.string.sd_card_not_supported)));
                        return;
                    }
                    break;
                }
            }
            // Internal projects get an empty root, which openProject passes to the controller.
            if (externalRoot == null) {
                externalRoot = "";
            }

            try {
                // The leading "/" in the child name still resolves under pathName with
                // java.io.File.
                File db = new File(pathName, "/db/themis.h2.db");
                File dbAndroid = new File(pathName + "/db/themis.h2.db.android");
                File themisDir = new File(pathName);
                File dbExt = null;
                boolean bError = false;
                if (currentVolumePath != null) {
                    dbExt = new File(currentVolumePath, "/db/themis.h2.db");
                }
                if (SAFUtils.exists(db)) {
                    if (FileUtils.canWrite(db)) {
                        // A writable original is opened directly, and the later writable check
                        // then tests the original itself.
                        dbExt = db;
                    } else  {                        
                        // A read-only original off any external volume has no writable mirror to
                        // copy to.
                        if (dbExt == null) {
                            observableEmitter.onError(new Throwable(activity.getString(R.string.error_storage_volumne_not_found)));
                            return;
                        }
                        if (SAFUtils.exists(dbExt) || SAFUtils.exists(dbAndroid)) {
                            if (SAFUtils.exists(dbAndroid)) {
                                // On equal timestamps the ".android" copy is taken as the newest.
                                if (db.lastModified() > dbAndroid.lastModified()) {
                                    if (!copyAndDelete(activity, themisDir, db, db, dbExt, dbAndroid)) {
                                        bError = true;
                                    }
                                } else {
                                    // The ".android" copy becomes the database in the mirror, and
                                    // the read-only original is removed.
                                    if (!copyAndDelete(activity, themisDir, dbAndroid, db, dbExt)) {
                                        bError = true;
                                    }
                                }
                            }
                            else {
                                // Without a ".android" copy, the original and the mirror copy are
                                // compared; the newer one is copied to the others.
                                if (db.lastModified() > dbExt.lastModified()) {
                                    if (!copyAndDelete(activity, themisDir, db, db, dbExt, dbAndroid)) {
                                        bError = true;
                                    }
                                }
                                else {
                                    if (!copyAndDelete(activity, themisDir, dbExt, db, dbAndroid)) {
                                        bError = true;
                                    }
                                }

                            }
                        }
                        else {
                            // No other copy exists, so the original seeds both the mirror and the
                            // ".android" copy before it is removed.
                            if (!copyAndDelete(activity, themisDir, db, db, dbExt, dbAndroid)) {
                                bError = true;
                            }
                        }
                    }
                } else {
                    // With no original, the surviving copies must be in the mirror, which needs an
                    // external volume.
                    if (dbExt == null) {
                        observableEmitter.onError(new Throwable(activity.getString(R.string.error_storage_volumne_not_found)));
                        return;
                    }
                    // Both copies already exist, so nothing is copied and no timestamps are
                    // compared.
                    if (SAFUtils.exists(dbExt) && SAFUtils.exists(dbAndroid)) {
                        //nothing to do
                    } else {
                        if (SAFUtils.exists(dbAndroid)) {
                            // There is no original to remove here, so null is passed and only the
                            // copy's result counts.
                            if (!copyAndDelete(activity, themisDir, dbAndroid, null, dbExt)) {
                                bError = true;
                            }
                        } else {
                            if (SAFUtils.exists(dbExt)) {
                                if (!copyAndDelete(activity, themisDir, dbExt, null, dbAndroid)) {
                                    bError = true;
                                }
                            }
                            else {
                                // No original, no mirror copy and no ".android" copy leaves
                                // nothing to open.
                                observableEmitter.onError(new Throwable(activity.getString(R.string.error_no_db_found)));
                                return;
                            }
                        }
                    }
                }


                // Any failed copy or removal stops the open with one copy error, even if other
                // copies succeeded.
                if (bError) {
                    observableEmitter.onError(new Throwable(activity.getString(R.string.error_copy_prject_files)));
                 } else {
                    // The project is opened only if the database it will use exists and is
                    // writable.
                    if (SAFUtils.exists(dbExt) && FileUtils.canWrite(dbExt)) {
                        openProject(activity, pathName, observableEmitter, externalRoot, zipPath);
                    }
                    else {
                        observableEmitter.onError(new Throwable(activity.getString(R.string.open_project_fail)));
                        return;
                    }
                }
            } catch (Exception ex) {
                LogUtils.addToLog(ProjectUtils.class.getName(), null, ex);
                observableEmitter.onError(new Throwable(activity.getString(R.string.open_project_fail)));

            }
        } else {
            // Only a null pathName sets this; every other failure above reports through the
            // emitter at once and returns.
            error = new Throwable(activity.getString(R.string.open_project_fail));
        }


        if (error != null) {
            observableEmitter.onError(error);
        }
    }

    /**
     * The first argument after themisDir is the copy chosen as newest; it is passed first to
     * SAFUtils.copyFile for each of dbFiles. The loop stops at the first failed copy and returns
     * false without removing oldDb. A null oldDb counts as success with nothing removed; otherwise
     * the result is that of removing it.
     */
    private static boolean copyAndDelete(UriRequestActivity activity, File themisDir, File dbTarget, File oldDb, File... dbFiles) {
        for (File dbFile : dbFiles) {
            if (!SAFUtils.copyFile(activity, dbTarget, dbFile)) {
                return false;
            }
            // makeFileDiscoverable runs on another thread after each successful copy, so it does
            // not delay the remaining copies.
            ThreadUtils.runOnThread(() -> FileUtils.makeFileDiscoverable(dbFile, activity));
        }
        return oldDb != null ? SAFUtils.removeFile(activity, oldDb) : true;
    }

    private static void initProjectCompleted(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        // Finishing the current activity removes it from the back stack once MainActivity is
        // started.
        activity.finish();
    }

    /**
     * currentVolumePath receives the external volume root, or an empty string for internal
     * projects. An archive import that throws or returns an error message is only logged, so the
     * project still opens. On failure, the project's own error message is used first, then the
     * special-application message, then the generic one.
     */
    private static void openProject(UriRequestActivity activity, String pathName, ObservableEmitter observableEmitter, String currentVolumePath, String zipPath) {
        if (ProjectController.getInstance().initialize(activity, pathName, currentVolumePath)) {
            if (zipPath != null) {
                String error = null;
                try {
                    ProjectController.getInstance().showLoadingDialog(R.string.importing_zip);
                    error = ThemisApplication.getInstance().getProject().importZip(new File(zipPath), true, true, false);
                } catch (Exception ex) {
                    LogUtils.addToLog(ProjectUtils.class.getName(), "Could not import .themis file", ex);
                }
                if (error != null) {
                    LogUtils.addToLog(ProjectUtils.class.getName(), "Could not import .themis file: " + error);
                }
            }

            // Picture cleanup runs for each successful open, with or without an import, before
            // completion is signaled.
            ProjectController.getInstance().cleanupPictureDirectory();
            observableEmitter.onComplete();
        }
        else {
            String error = ThemisApplication.getInstance().getProject().getProjectError();
            if (error != null) {
                observableEmitter.onError(new Throwable(error));
            }
            else {
                observableEmitter.onError(ProjectController.getInstance().getError() == ProjectController.ProjectError.SPECIAL_APPLICATION ?
                    new Throwable(activity.getString(R.string.error_special_application)) :
                    new Throwable(activity.getString(R.string.open_project_fail))
                );
            }
        }
    }

    /**
     * position picks the item from ProjectLoader and is also the removed adapter row; index is
     * only passed on to removeProject. Cloud projects are removed from the list only; others also
     * lose their folder, a sibling ".themis" archive and the writable mirror copy.
     */
    public static void onProjectLongClicked(UriRequestActivity activity, CmsRecyclerViewAdapter<ProjectItem> adapter, final int position, final int index) {
        ProjectItem projectItem = ProjectLoader.getInstance().getProjects().get(position);
        YesNoDialog.deleteElement(activity, projectItem.getFirstLine(), activity.getString(R.string.are_you_sure_delete_project), () -> {
            ProjectLoader.getInstance().removeProject(position, index);
            if (adapter != null) {
                ThreadUtils.runOnMain(() -> adapter.notifyItemRemoved(position));
            }
            if (projectItem.getProjectType() != ProjectType.CLOUD) {
                // The listener is registered on the activity and also run at once, so deletion
                // does not wait for a permission result.
                UriRequestActivity.UriPermissionListener listener = () -> {
                    String path = projectItem.getProjectPath();
                    SAFUtils.removeFile(activity, projectItem.getProjectPath());
                    File zip = new File(projectItem.getProjectPath() + ".themis");
                    if (zip.exists()) {
                        SAFUtils.removeFile(activity, zip);
                    }
                    // Stays empty when no volume contains the path, so the mirror path then starts
                    // at the root.
                    String volume = "";
                    for (StorageHelper.StorageVolume storage : VolumeHelper.getInstance().getVolumes()) {
                        if (path.startsWith(storage.file.getAbsolutePath())) {
                            volume = storage.file.getAbsolutePath();
                            break;
                        }
                    }
                    // Built as volume root, then BASE_PATH_WRITABLE, then "/" and the full project
                    // path, matching the mirror location the open and scan code use.
                    SAFUtils.removeFile(activity, volume + "/" + ProjectUtils.BASE_PATH_WRITABLE + "/" + path);
                };
                activity.setCallback(listener);
                listener.onGranted();
            }                
        });
    }

    public static TwoLineIconItem addLocalFolder(Activity activity, CmsRecyclerViewAdapter<ProjectItem> adapter, File dir) {
        return ProjectUtils.addLocalFolder(activity, adapter, dir, false);
    }

    /**
     * Set.add returning false means the folder was already saved. A new folder is scanned, handed
     * to ProjectLoader with its projects and then saved; a known folder triggers a full reload
     * only when an adapter is given. Either way a new list item for the folder is returned.
     */
    public static TwoLineIconItem addLocalFolder(Activity activity, CmsRecyclerViewAdapter<ProjectItem> adapter, File dir, boolean reload) {
        Set<String> projectFolders = LocalSettings.getInstance(activity).getStringSetPrefByKey("project_folders");
        String item = dir.getAbsolutePath();
        boolean alreadyContained = !projectFolders.add(item);
        int icon = item.startsWith(ProjectUtils.INTERNAL_PATH_PREFIX) ? R.drawable.ic_cellphone_android : R.drawable.ic_sd_storage_black_24dp;
        TwoLineIconItem newItem = new TwoLineIconItem(1l, item, null, icon);
        if (!alreadyContained) {    
            List<ProjectItem> projects = ProjectUtils.getProjectsFromPath(activity, newItem.getFirstLine());
            ProjectLoader.getInstance().addProjectsAndFolder(newItem, projects);
            if (adapter != null) {
                ThreadUtils.runOnMain(() -> {
                    try {
                        adapter.notifyDataSetChanged();
                    }
                    catch (Exception ex) {
                        LogUtils.addToLog(ProjectUtils.class.getName(), "Failed to notify adapter of change!");
                    }
                });
            }
            // The set is written back only when it changed, after the loader already holds the new
            // projects.
            LocalSettings.getInstance(activity).setStringSetPrefByKey("project_folders", projectFolders);
        }
        else if (adapter != null) {
            ProjectLoader.getInstance().reloadProjects(activity);
            ThreadUtils.runOnMain(() -> {
                try {
                    adapter.notifyDataSetChanged();
                }
                catch (Exception ex) {
                    LogUtils.addToLog(ProjectUtils.class.getName(), "Failed to notify adapter of change!");
                }
            });
        }
        return newItem;
    }

    /**
     * The chosen file's folder is remembered per chooser prefix as the last local path. A
     * ".themis" file opens the new-project dialog instead of being added, while any other file
     * adds its parent folder. A null selection shows an error snackbar.
     */
    public static ProjectLocationChooser.FileSelectedListener getLocalFolderSelectedListener(OpenProjectActivity activity, CmsRecyclerViewAdapter<ProjectItem> adapter, ProjectLocationChooser locationChooser) {
        return (files) -> {
            if (files != null) {
                File parent = null;
                if (files.isDirectory()) {
                    parent = files;
                } else {
                    parent = files.getParentFile();
                }
                String prefix = locationChooser.getPrefix();
                LocalSettings.getInstance(activity).setStringPrefByKey("last_local_path_" + prefix, parent.getAbsolutePath());
                String projectPath = files.getAbsolutePath();
                if (projectPath.endsWith(".themis")) {
                    activity.showNewProjectDialog(projectPath);
                }
                else {
                    ProjectUtils.addLocalFolder(activity, adapter, parent);
                }
            } else {
                SnackbarUtils.show(activity, R.string.error_adding_project, SnackbarUtils.LENGTH_EXTRA_LONG);
            }
        };
    }

    /**
     * Only the first external volume is checked. If localPath lies on it, items are marked
     * external, get that volume as prefix, and its writable mirror is scanned after the local
     * folder; the shared name list makes the local copy win. For internal paths remotePath stays
     * null and the second pass adds nothing.
     */
    public static List<ProjectItem> getProjectsFromPath(Activity activity, String localPath) {
        List<ProjectItem> newProjectItems = new ArrayList<>();    
        List<String> added = new ArrayList<>();
        List<StorageHelper.StorageVolume> externalVolumes = VolumeHelper.getInstance().getVolumes(StorageHelper.StorageVolume.Type.EXTERNAL);
        boolean external = false;
        String internalPathPrefix = ProjectUtils.INTERNAL_PATH_PREFIX;
        String remotePath = null;
        if (externalVolumes.size() > 0) {
            String sdCardPath = externalVolumes.get(0).file.getAbsolutePath();
            if (localPath.startsWith(sdCardPath)) {
                external = true;
                internalPathPrefix = sdCardPath;
                remotePath = sdCardPath + ProjectUtils.BASE_PATH_WRITABLE + "/" + localPath;
            }
        }

        for (String p : new String[] { localPath, remotePath }) {
            ProjectUtils.addProjectsFromPath(activity, p, newProjectItems, added, external, localPath, remotePath, internalPathPrefix);
        }

        return newProjectItems;
    }

    /**
     * Saved folders ending in "demo_projects" are left out of the list. An empty saved set is
     * seeded with PROJECT_PATH and stored; a set holding only demo folders yields an empty list
     * without seeding.
     */
    public static List<TwoLineIconItem> getProjectFolders(Activity activity) {
        List<TwoLineIconItem> projectFolders = new ArrayList<>();
        Set<String> projectFoldersSet = LocalSettings.getInstance(activity).getStringSetPrefByKey("project_folders");
        if (projectFoldersSet.size() > 0) {
            for (String f : projectFoldersSet) {
                if (f.endsWith("demo_projects")) {
                    continue;
                }
                int icon = f.startsWith(ProjectUtils.INTERNAL_PATH_PREFIX) ? R.drawable.ic_cellphone_android : R.drawable.ic_sd_storage_black_24dp;
                projectFolders.add(new TwoLineIconItem(1l, f, null, icon));
            }
        }
        else {
            String folder = PROJECT_PATH;
            projectFoldersSet.add(folder);
            projectFolders.add(new TwoLineIconItem(1l, folder, null, R.drawable.ic_cellphone_android));
            LocalSettings.getInstance(activity).setStringSetPrefByKey("project_folders", projectFoldersSet);
        }
        return projectFolders;
    }

}
