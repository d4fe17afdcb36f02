/*
 * Shows the list of known projects and lets the user open one, create one, add an existing folder,
 * or import a .themis archive. onCreate builds the list screen from ProjectLoader, then the
 * choosers and the new-project dialog, and only then sets dialogsReady, which gates the two
 * floating buttons. Creating a project runs off the main thread: a volume and folder come from
 * LocalSettings, CmsUtils builds the project, and openProject hands it to ProjectUtils.
 * importArchivePath is shared state: showNewProjectDialog and openThemisProject set it, and
 * project creation or opening consumes and clears it. On resume, an open project is closed and its
 * database copied back from external storage.
 */
package at.grid.themisandroid.view.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.controller.ProjectLoader;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.settings.Settings;
import at.grid.themisandroid.util.IntentUtils;
import at.grid.themisandroid.util.LinkUtils;
import at.grid.themisandroid.util.ProjectUtils;
import at.grid.themisandroid.util.UserUtils;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.util.media.SAFUtils;
import at.grid.themisandroid.util.system.FragmentUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.StorageHelper;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.system.VolumeHelper;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.themis.licensing.LicenseUtils;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.util.view.ProjectLocationChooser;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewAdapter;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewScreenListener;
import at.grid.themisandroid.view.fragments.SelectDialog;
import at.grid.themisandroid.view.fragments.YesNoDialog;
import at.grid.themisandroid.view.fragments.themis.CmsRecyclerViewScreen;
import at.grid.themisandroid.view.wrappers.Project;
import at.grid.themisandroid.view.wrappers.ProjectItem;
import at.grid.themisandroid.view.wrappers.TwoLineIconItem;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import io.reactivex.ObservableEmitter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;

/**
 * <b>The screen on which the user can open a project.</b>
 * <br>
 * It shows the list of available projects and offers to create new projects or to import a project archive.
 */
public class OpenProjectActivity extends UriRequestActivity {

    /** The id for projects stored locally. */
    public static final int LOCAL_PROJECT_ID = 1;

    /** The CMS-recycler-view to display the projects. */
    CmsRecyclerViewScreen<ProjectItem> projectsScreen;

    /**
     * Folder browser restricted to ".themis" entries. The volume choosers reuse it, each swapping
     * in its own file-selected listener before showing it.
     */
    private ProjectLocationChooser plc;

    /**
     * Built once in onCreate and shown from the options menu only after dialogsReady is set.
     */
    private AlertDialog languageChooser;

    /**
     * Both choosers list the same internal and external volumes. The first picks the target folder
     * inside the new-project dialog; the second adds an existing folder to the project list.
     */
    private AlertDialog folderChooser;
    private AlertDialog folderChooserOwncloud;

    /**
     * Indicates if all required dialogs are prepared.
     * @see #createAddFolderChooser()
     * @see #createProjectLocationChooser()
     * @see #createNewProjectDialog()
     */
    private boolean dialogsReady = false;

    /**
     * True while the app bar is expanded. The offset listener in initToolbar updates it, and
     * updateMenuItemColor reads it to choose the icon tint.
     */
    private boolean isExpanded = true;

    /**
     * Built from R.layout.dialog_new_project; its fields, path label and icon tag are read back by
     * newProjectDialogAction.
     */
    private AlertDialog newProjectDialog;

    /**
     * Kept from onCreateOptionsMenu so the app bar listener can recolour these icons; both are
     * null until the menu is inflated, which updateMenuItemColor tolerates.
     */
    private MenuItem optionsItem;
    private MenuItem demoProjectsItem;

    /**
     * Path of the project last handed to openProject from this screen; cleared before a demo
     * project is opened.
     */
    private String openedProjectPath;

    /**
     * Archive to import into the next project that is created or opened; createNewProject resets
     * it to null after use, whatever the result.
     */
    String importArchivePath = null;

    /**
     * Created lazily on first use and then reused, so its listener keeps the LocalSettings
     * instance captured at creation.
     */
    private SelectDialog sortProjectsDialog = null;

    /**
     * Builds both volume choosers from one list of internal and external volumes; the clicked
     * position is passed directly to VolumeHelper.getVolume.
     */
    private void createAddFolderChooser() {
        final OpenProjectActivity activity = this;

        List<TwoLineIconItem> items = VolumeHelper.getInstance()
                .getVolumesAsTwoLineIconItems(activity, true, new StorageHelper.StorageVolume.Type[]{
                        StorageHelper.StorageVolume.Type.INTERNAL,
                        StorageHelper.StorageVolume.Type.EXTERNAL});

        folderChooser = DialogUtils.createTwoLineIconItemChooser(
                this,
                items,
                R.string.choose_location,
                (dialogInterface, i) -> {
                    StorageHelper.StorageVolume vol = VolumeHelper.getInstance().getVolume(i);
                    if (vol != null) {
                        // Before Lollipop an external volume is refused, and the message is shown
                        // inside the new-project dialog so it is visible over it.
                        if ((vol.getType() == StorageHelper.StorageVolume.Type.EXTERNAL) &&
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
                            if (newProjectDialog != null) {
                                View view = newProjectDialog.findViewById(R.id.main_content);
                                if (view != null) {
                                    Snackbar.make(view, R.string.sd_card_not_supported, SnackbarUtils.LENGTH_EXTRA_LONG).show();
                                }
                            }
                        } else {
                            // Opens the folder browser on the chosen volume; the listener from
                            // getNewProjectLocationSelectedListener stores the pick and updates
                            // the dialog's path label.
                            plc.updateAndShow(activity, vol, "last_local_path_",
                                    getNewProjectLocationSelectedListener(), false);
                        }
                    }
                });

        // Unlike the first chooser, the folder picked here is registered as a project folder in
        // the list adapter.
        folderChooserOwncloud = DialogUtils.createTwoLineIconItemChooser(
                this,
                items,
                R.string.choose_location,
                (dialogInterface, i) -> {
                    StorageHelper.StorageVolume vol = VolumeHelper.getInstance().getVolume(i);
                    if (vol != null) {
                        if ((vol.getType() == StorageHelper.StorageVolume.Type.EXTERNAL) &&
                                (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
                            // Here no dialog is open, so the message goes to the activity's own
                            // view.
                            SnackbarUtils.show(activity, R.string.sd_card_not_supported);
                        } else {
                            if (projectsScreen != null) {
                                plc.updateAndShow(activity, vol, "last_local_path_",
                                        ProjectUtils.getLocalFolderSelectedListener(
                                                activity,
                                                projectsScreen.getAdapter(),
                                                plc),
                                        true);
                            }
                        }
                    } else {
                        // When no volume matches the position, the browser is re-armed with the
                        // same listener and reopened without moving to a volume.
                        if (projectsScreen != null) {
                            plc.setFileSelectedListener(ProjectUtils.getLocalFolderSelectedListener(
                                    activity,
                                    projectsScreen.getAdapter(),
                                    plc),
                                    true);
                            plc.showDialog();
                        }
                    }
                });
    }

    /**
     * Shows a loading dialog and builds the project on an ObservableCaller. runAsync picks the
     * target folder, creates the project there, and passes the resulting path to onNext, which
     * registers the parent folder and opens the project. Every failure path shows a message and
     * calls e.onError(null).
     */
    private void createNewProject(@NonNull Project project) {
        ProjectController.getInstance()
                .showLoadingDialog(R.string.creating_project);

        ThreadUtils.createObservable(new ObservableCaller<String>() {

            @Override
            public void onError(Throwable e) {
                // Failure only hides the loading dialog; runAsync has already shown the reason.
                ProjectController.getInstance()
                        .hideLoadingDialog();
            }

            @Override
            public void onNext(@NonNull String s) {
                if (projectsScreen != null) {
                    // The folder containing the project is what gets registered. For example,
                    // "/storage/emulated/0/Projects/P1" adds "/storage/emulated/0/Projects" to the
                    // list without rescanning.
                    File pf = new File(s).getParentFile();
                    ProjectUtils.addLocalFolder(
                            OpenProjectActivity.this,
                            projectsScreen.getAdapter(),
                            pf,
                            false);

                    openProject(s);
                }
            }

            @Override
            public void runAsync(@NonNull ObservableEmitter<String> e) {
                // A project needs a file name, because it becomes the name of the project folder.
                if (project.getFilename()
                        .isEmpty()) {
                    SnackbarUtils.show(
                            OpenProjectActivity.this,
                            R.string.project_title_empty,
                            5000);
                    e.onError(null);
                } else {
                    // "last_volume" is written by the folder listener when the user picks a
                    // folder; it holds the volume's root path.
                    String vol = LocalSettings.getInstance(
                            OpenProjectActivity.this)
                            .getStringPrefByKey("last_volume");

                    if ((vol == null) || (vol.isEmpty() && (VolumeHelper.getInstance()
                            .getVolumes()
                            .size() > 0))) {
                        // Falls back to the first known volume when no volume was remembered.
                        vol = VolumeHelper.getInstance()
                                .getVolume(0).file.getAbsolutePath();
                    }

                    // The folder set on the project (an archive's own folder), else the last
                    // folder, stored per volume under "last_local_path_" plus the volume path.
                    // Without one, the project goes into the volume root.
                    String folder = project.getFolder() != null ? project.getFolder() : LocalSettings.getInstance(
                            OpenProjectActivity.this)
                            .getStringPrefByKey("last_local_path_" + vol);

                    // Example: with no folder on the project and none stored, a volume
                    // "/storage/emulated/0" becomes the folder, so the project lands in the volume
                    // root.
                    if ((folder == null) || folder.isEmpty()) {
                        folder = vol;
                    }

                    if ((folder != null) && !folder.isEmpty()) {
                        File projectDir = null;
                        boolean copyToVolume = false;

                        // When the folder can't be written with plain file access, the project is
                        // first built under the app's own files directory on that volume. For
                        // example, vol "/storage/sd", folder "/storage/sd/Work" and filename "P1"
                        // give ".../files/projects/storage/sd/Work/P1" on "/storage/sd".
                        if (!FileUtils.canWrite(new File(folder))) {
                            // Create the project in the app folder first and copy it to the target afterwards.
                            copyToVolume = true;

                            projectDir = new File(vol + "/Android/data/at.grid.themisandroid/files/projects"
                                    + folder + "/" + project.getFilename());
                        } else {
                            projectDir = new File(folder + "/" + project.getFilename());
                        }

                        // Checks the staging path when copyToVolume is set, otherwise the final
                        // path, and refuses to overwrite either.
                        if (projectDir.exists()) {
                            SnackbarUtils.show(
                                    OpenProjectActivity.this,
                                    R.string.name_already_exists,
                                    5000);
                            e.onError(null);
                        } else {
                            try {
                                // Failure to create the folders is only logged;
                                // createThemisProject's result decides whether creation succeeded.
                                projectDir.mkdirs();
                            } catch (Exception exception) {
                                LogUtils.addToLog(getClass().getName(), null, exception);
                            }

                            // When importArchivePath is set, the new project is filled from that
                            // archive rather than left empty.
                            boolean result = CmsUtils
                                    .createThemisProject(
                                            projectDir,
                                            project,
                                            importArchivePath,
                                            true);

                            // Cleared straight away so a later plain creation doesn't import the
                            // same archive again.
                            importArchivePath = null;

                            if (result) {
                                // Copies the staged project into the target folder through the
                                // storage access framework, deletes the staging copy, then points
                                // projectDir at the final location so that path is the one opened.
                                if (copyToVolume) {
                                    SAFUtils.copyDirectory(
                                            OpenProjectActivity.this,
                                            projectDir.getAbsolutePath(),
                                            folder,
                                            true);

                                    SAFUtils.removeDirectory(
                                            OpenProjectActivity.this,
                                            projectDir.getAbsolutePath());

                                    projectDir = new File(folder + "/" + project.getFilename());
                                }

                                final String projectPath = projectDir.getAbsolutePath();

                                // Runs on its own thread so opening the project doesn't wait for
                                // it.
                                ThreadUtils.runOnThread(
                                        () -> FileUtils.makeProjectDiscoverable(
                                                OpenProjectActivity.this,
                                                projectPath));

                                // Calls this caller's own onNext directly with the path instead of
                                // emitting it.
                                onNext(projectDir.getAbsolutePath());
                            } else {
                                SnackbarUtils.show(
                                        OpenProjectActivity.this,
                                        R.string.error_creating_project,
                                        5000);
                                e.onError(null);
                            }
                        }
                    } else {
                        SnackbarUtils.show(
                                OpenProjectActivity.this,
                                R.string.error_selecting_folder,
                                5000);
                        e.onError(null);
                    }
                }
            }
        });
    }

    /**
     * The dialog's button runs newProjectDialogAction, which reads the form and calls
     * createNewProject.
     */
    private void createNewProjectDialog() {
        final OpenProjectActivity activity = this;

        newProjectDialog = DialogUtils.createFromLayout(
                this,
                R.layout.dialog_new_project,
                (dialogInterface, i) -> activity.newProjectDialogAction());
    }

    /**
     * Runs in onCreate after init, so projectsScreen already exists and the default listener adds
     * chosen folders to the list.
     */
    private void createProjectLocationChooser() {
        plc = new ProjectLocationChooser(
                this,
                null,
                true,
                ".themis");

        if (projectsScreen != null) {
            plc.setFileSelectedListener(ProjectUtils.getLocalFolderSelectedListener(
                    this,
                    projectsScreen.getAdapter(),
                    plc),
                    true);
        }
    }

    private void createWhatsNewDialog() {
        DialogUtils.createWhatsNewDialog(this);
    }

    /**
     * Stores the chosen folder under "last_local_path_" plus the browser's prefix, and the prefix
     * as "last_volume". These are the keys createNewProject and showNewProjectDialog read back.
     * The label shows the path relative to the prefix: prefix "/storage/emulated/0" and
     * "/storage/emulated/0/Work" show "/Work".
     */
    private ProjectLocationChooser.FileSelectedListener getNewProjectLocationSelectedListener() {
        final OpenProjectActivity activity = this;

        return file -> {
            if (file != null) {
                LocalSettings.getInstance(activity)
                        .setStringPrefByKey("last_local_path_" + activity.plc.getPrefix(),
                                file.getAbsolutePath());

                LocalSettings.getInstance(activity)
                        .setStringPrefByKey("last_volume", activity.plc.getPrefix());

                TextView tvPath = (TextView) activity.newProjectDialog.findViewById(R.id.tv_project_folder);

                ImageView iconView = (ImageView) activity.newProjectDialog.findViewById(R.id.icon);

                if (tvPath != null) {
                    tvPath.setText(file.getAbsolutePath()
                            .substring(activity.plc.getPrefix()
                                    .length()));
                    if (iconView != null) {
                        int iconRes;
                        // Paths under "/storage/emulated/0" get the phone icon and everything else
                        // the SD card icon. The resource id is also kept as the view's tag, which
                        // newProjectDialogAction reads as the project icon.
                        if (file.getAbsolutePath()
                                .startsWith("/storage/emulated/0")) {
                            iconRes = R.drawable.ic_cellphone_android;
                        } else {
                            iconRes = R.drawable.ic_sd_storage_black_24dp;
                        }
                        iconView.setImageResource(iconRes);
                        iconView.setTag(iconRes);
                    }
                }
            } else {
                // A null file means the selection failed; the message is shown inside the dialog.
                Snackbar.make(
                        activity.newProjectDialog.findViewById(R.id.main_content),
                        R.string.error_adding_project,
                        5000)
                    .show();
            }
        };
    }

    /**
     * Wires the toolbar, both floating buttons and the project list. It runs on every
     * setContentView (onCreate and onConfigurationChanged) because each call creates new views.
     */
    private void init() {
        initToolbar();

        OpenProjectActivity activity = this;

        // This button opens the second volume chooser, which adds an existing folder. Until
        // onCreate has built the dialogs it only reports that the feature isn't ready.
        FloatingActionButton fab_new = (FloatingActionButton) findViewById(R.id.fab);
        fab_new.setOnClickListener(view -> {
            if (dialogsReady) {
                folderChooserOwncloud.show();
            } else {
                SnackbarUtils.show(activity, R.id.main_content, R.string.feature_not_ready, SnackbarUtils.LENGTH_EXTRA_LONG);
            }
        });

        // The variable is reused for the second button, which opens the new-project flow without
        // an archive.
        fab_new = (FloatingActionButton) findViewById(R.id.fab_new);

        fab_new.setOnClickListener(
                view -> {
                    if (dialogsReady) {
                        activity.showNewProjectDialog();
                    } else {
                        SnackbarUtils.show(
                                activity,
                                R.id.main_content,
                                R.string.feature_not_ready,
                                5000);
                    }
                });

        initRecyclerView();
    }

    /**
     * Builds the list fragment over ProjectLoader's project list. The wrapper and click handlers
     * index that same list object, so positions match the adapter only while the loader keeps it.
     */
    private void initRecyclerView() {
        List<ProjectItem> projects = ProjectLoader.getInstance()
                .getProjects();

        projectsScreen = CmsRecyclerViewScreen.create(
                this,
                projects,
                new TwoLineIconItemWrapper<ProjectItem>(ProjectItem.class) {

                    @Override
                    public int getBtnIcon(@Nullable ProjectItem item) {
                        if (item != null) {
                            return item.getBtnIcon();
                        }
                        return -1;
                    }

                    @Override
                    public int getLayout(int index) {
                        return R.layout.list_project_item;
                    }

                    @Override
                    public int getLineDrawable(int index, int line) {
                        // Only the third line carries an icon, chosen by where the project is
                        // stored; -1 means no icon.
                        if (line == 3) {
                            ProjectItem.ProjectType projectType = projects.get(index).getProjectType();
                            if (projectType == ProjectItem.ProjectType.INTERNAL) {
                                return R.drawable.ic_cellphone_android;
                            } else if (projectType == ProjectItem.ProjectType.EXTERNAL) {
                                return R.drawable.ic_sd_storage_black_24dp;
                            } else if (projectType == ProjectItem.ProjectType.CLOUD) {
                                return R.drawable.ic_owncloud_logo;
                            }
                        }
                        return -1;
                    }

                    @Override
                    public void onButtonClick(int index, int btnId) {
                        // The index is range-checked, and only external projects react: their
                        // database is copied back on a background thread, since that work includes
                        // waiting on file operations.
                        if ((index >= 0) && (index < projects.size())) {
                            final ProjectItem item = projects.get(index);

                            if (item.getProjectType() == ProjectItem.ProjectType.EXTERNAL) {
                                ProjectController.getInstance()
                                        .showLoadingDialog(R.string.preparing_Files);

                                final int fIndex = index;

                                ThreadUtils.runOnThread(() -> prepareProjectForDesktop(item, fIndex));
                            }
                        }
                    }

                    @Override
                    public TwoLineIconItem createTwoLineIconItem(List<ProjectItem> data, int index) {
                        return null;
                    }
                },
                new CmsRecyclerViewScreenListener<ProjectItem>() {

                    @Override
                    public void onItemClick(int index) {
                        // -1 is passed as fromType; onListItemClicked doesn't read it.
                        onListItemClicked(index, -1);
                    }

                    @Override
                    public boolean onItemLongClick(int index) {
                        if (projectsScreen != null) {
                            ProjectUtils.onProjectLongClicked(
                                    OpenProjectActivity.this,
                                    projectsScreen.getAdapter(),
                                    index,
                                    -1);
                        }
                        return true;
                    }

                    @Override
                    public List<ProjectItem> onLoadData() {
                        return null;
                    }
                },
                true,
                (detailItem, detailItem2) -> 0);

        // Scrolling down (dy > 0) hides both floating buttons and scrolling up shows them again;
        // dy == 0 leaves them unchanged.
        projectsScreen.addOnScrolllistener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        FloatingActionButton fab1 = (FloatingActionButton) findViewById(R.id.fab);
                        FloatingActionButton fab2 = (FloatingActionButton)
                                findViewById(R.id.fab_new);

                        FloatingActionButton[] fabs = {fab1, fab2};

                        for (FloatingActionButton fab : fabs) {
                            if (fab != null) {
                                if ((dy > 0) && (fab.getVisibility() == View.VISIBLE)) {
                                    fab.hide();
                                } else if ((dy < 0) && (fab.getVisibility() != View.VISIBLE)) {
                                    fab.show();
                                }
                            }
                        }
                    }
                });

        // Sets the placeholder icon and text shown when the project list is empty.
        projectsScreen.updateEmptyItem(R.drawable.ic_logo_small, R.string.empty_projects_list);

        // The fragment is registered under "projects_screen_fragment".
        FragmentUtils.replaceFragment(projectsScreen, this, "projects_screen_fragment", false);
    }

    /**
     * Hides the toolbar title while the app bar is expanded and switches title, tint, menu icon
     * colours and floating buttons when the app bar collapses or expands.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(null);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

        final CollapsingToolbarLayout collapsingToolbarLayout =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitleEnabled(false);

        OpenProjectActivity activity = this;

        View backdrop = findViewById(R.id.backdrop);

        backdrop.setOnClickListener(
                view -> LinkUtils.openHomepage(activity));

        View divider = findViewById(R.id.divider);

        appBarLayout.addOnOffsetChangedListener(
                (AppBarLayout.OnOffsetChangedListener) (appBarLayout1, i) -> {
                    // The visible height is the layout height plus the offset, which is negative
                    // while collapsing. Example: height 600 and offset -500 leave 100; if that is
                    // below the scrim trigger, the bar counts as collapsed. The toolbar title
                    // doubles as the state flag, so each transition's work runs once and not on
                    // every offset change.
                    if ((collapsingToolbarLayout.getHeight() + i) < collapsingToolbarLayout.getScrimVisibleHeightTrigger()) {
                        if (toolbar.getTitle() == null) {
                            toolbar.setTitle(R.string.title_activity_choose_project);

                            activity.isExpanded = false;

                            divider.setVisibility(View.GONE);

                            // isExpanded must be updated before these calls, because
                            // updateMenuItemColor reads it to pick white or accent.
                            activity.updateMenuItemColor(optionsItem);

                            activity.updateMenuItemColor(demoProjectsItem);

                            setTintColor(R.color.colorPrimaryDark);

                            FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab_new);
                            if (fab != null) {
                                fab.hide();
                            }

                            fab = (FloatingActionButton) activity.findViewById(R.id.fab);
                            if (fab != null) {
                                fab.hide();
                            }
                        }
                    } else {
                        if (toolbar.getTitle() != null) {
                            toolbar.setTitle(null);

                            activity.isExpanded = true;

                            divider.setVisibility(View.VISIBLE);

                            activity.updateMenuItemColor(optionsItem);

                            activity.updateMenuItemColor(demoProjectsItem);

                            setTintColor(R.color.windowBackground);

                            FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab_new);
                            if (fab != null) {
                                fab.show();
                            }

                            fab = (FloatingActionButton) activity.findViewById(R.id.fab);
                            if (fab != null) {
                                fab.show();
                            }
                        }
                    }
                });
    }

    /**
     * Reads every form field into a Project. A missing view or an unreadable icon tag throws, and
     * the exception is logged and reported, so no project is created from a partial form.
     */
    private void newProjectDialogAction() {
        Project project = new Project();
        try {
            project.setTitle(((TextInputEditText)newProjectDialog.findViewById(R.id.project_title)).getText()
                    .toString());
            project.setNumber(((TextInputEditText)newProjectDialog.findViewById(R.id.project_number)).getText()
                    .toString());
            project.setCustomer(((TextInputEditText)newProjectDialog.findViewById(R.id.customer)).getText()
                    .toString());
            project.setInfo(((TextInputEditText)newProjectDialog.findViewById(R.id.project_info)).getText()
                    .toString());
            project.setLocation(((TextInputEditText)newProjectDialog.findViewById(R.id.project_location)).getText()
                    .toString());
            // The tag holds the drawable id set next to the folder label, either in
            // showNewProjectDialog or in the folder listener.
            project.setIcon((Integer)newProjectDialog.findViewById(R.id.icon).getTag());

            project.setFilename(((TextView)newProjectDialog.findViewById(R.id.project_filename)).getText()
                    .toString());
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), null, e);
            SnackbarUtils.show(
                    this,
                    R.string.error_creating_project,
                    5000);
            return;
        }

        createNewProject(project);
    }

    /**
     * Indexes ProjectLoader's list directly, so the index must come from the same list the screen
     * shows. Cloud projects are not opened from here.
     */
    private void onListItemClicked(int index, int fromType){
        ProjectItem item = ProjectLoader.getInstance()
                .getProjects().get(index);

        if (item.getProjectType() != ProjectItem.ProjectType.CLOUD) {
            openThemisProject(item.getProjectPath());
        }
    }

    /**
     * The loading dialog is shown before ProjectUtils.initProject starts; importArchivePath lets
     * an existing project take in an archive's content.
     */
    private void openProject(@NonNull String s, @Nullable TwoLineIconItem projectItem, @Nullable String importArchivePath) {
        ProjectController.getInstance()
                .showLoadingDialog(R.string.loading_data);
        ProjectUtils.initProject(this, s, projectItem, importArchivePath);
    }

    /**
     * Entry point from the list button: onBreak is false, so an existing lock file is first
     * confirmed with the user.
     */
    final void prepareProjectForDesktop(@NonNull ProjectItem item, int index) {
        prepareProjectForDesktop(item, index, false);
    }

    /**
     * The external copy lives under the app's files directory on the first external volume, with
     * the project path appended: volume "/storage/sd" and project "/storage/sd/Work/P1" give
     * ".../files/projects//storage/sd/Work/P1". A lock file there means the database may still be
     * in use, so the user is asked before copying, unless onBreak is set. Exceptions are only
     * logged.
     */
    private void prepareProjectForDesktop(@NonNull ProjectItem item, int index, final boolean onBreak) {
        try {
            final String projectPath = item.getProjectPath();

            String storage = null;

            List<StorageHelper.StorageVolume> ext = VolumeHelper.getInstance()
                    .getVolumes(StorageHelper.StorageVolume.Type.EXTERNAL);

            if (ext.size() > 0) {
                storage = ext.get(0).file.getAbsolutePath() + "/Android/data/at.grid.themisandroid/files/projects/" + projectPath;
            }

            final String finalStorage = storage;

            File externalLockFile = new File(storage + "/db/themis.lock.db");

            if (SAFUtils.exists(externalLockFile) && (!onBreak)) {
                final OpenProjectActivity activity = OpenProjectActivity.this;

                // The loading dialog is hidden first so the question is visible, and shown again
                // only if the user confirms.
                ThreadUtils.runOnMain(
                        () -> {
                            ProjectController.getInstance()
                                    .hideLoadingDialog();

                            YesNoDialog.show(
                                    activity,
                                    activity.getString(R.string.lock_file_exists_title),
                                    activity.getString(R.string.lock_file_exists_msg),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            ProjectController.getInstance()
                                                            .showLoadingDialog(R.string.preparing_Files);

                                            activity.copyDBFromInternalToSD(
                                                        finalStorage,
                                                        projectPath,
                                                        item,
                                                        index,
                                                        onBreak);
                                        }
                                    });
                        });
            } else {
                // Without a lock file, or when called from onResume with onBreak set, the copy
                // runs at once on the current thread.
                copyDBFromInternalToSD(
                        finalStorage,
                        projectPath,
                        item,
                        index,
                        onBreak);
            }
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), null, e);
        }
    }

    /**
     * Reloads the project folders and redraws the list on the main thread. It is called both from
     * background work (onResume, the sort dialog) and from the main thread.
     */
    private void refreshLocalFolders() {
        ProjectLoader.getInstance().refreshLocalFolders(this);

        if (projectsScreen != null) {
            CmsRecyclerViewAdapter<ProjectItem> recyclerViewAdapter = projectsScreen.getAdapter();
            if (recyclerViewAdapter != null) {
                ThreadUtils.runOnMain(recyclerViewAdapter::notifyDataSetChanged);
            }
        }
    }

    /**
     * Passes a null archive path to the String overload, which then only offers a new project and
     * shows the dialog with all fields.
     */
    private void showNewProjectDialog() {
        showNewProjectDialog(null);
    }

    /**
     * With importProject set, the title, number, customer, info and location fields are hidden,
     * since an archive import supplies them. The folder button is rewired every time the dialog is
     * shown, because its views may not exist before the first show.
     */
    private void showNewProjectDialog(boolean importProject) {
        Window window = newProjectDialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        newProjectDialog.show();

        View view = newProjectDialog.findViewById(R.id.btn_project_folder);

        if (view != null) {
            view.setOnClickListener(v -> folderChooser.show());
        }

        int toVis = View.VISIBLE;

        if (importProject) {
            toVis = View.GONE;
        }

        int[] ids = {R.id.project_title, R.id.project_number, R.id.customer, R.id.project_info, R.id.project_location};
        for (int id : ids) {
            newProjectDialog.findViewById(id).setVisibility(toVis);
        }

        String vol = LocalSettings.getInstance(this)
            .getStringPrefByKey("last_volume");

        // Uses the same fallback as createNewProject (the first volume when none is stored), so
        // the label matches where the project will be created.
        if (((vol == null) || vol.isEmpty()) && (VolumeHelper.getInstance()
                .getVolumes()
                .size() > 0)) {
                vol = VolumeHelper.getInstance()
                        .getVolume(0).file.getAbsolutePath();
        }

        if (vol != null) {
            TextView tvPath = (TextView) newProjectDialog.findViewById(R.id.tv_project_folder);

            ImageView iv = (ImageView) newProjectDialog.findViewById(R.id.icon);

            if (tvPath != null) {
                String currPath = LocalSettings.getInstance(this).
                        getStringPrefByKey("last_local_path_" + vol);

                if (currPath == null || currPath.isEmpty()) {
                    currPath = vol;
                }

                // Example: vol "/storage/emulated/0" with stored path "/storage/emulated/0/Work"
                // shows "/Work". When nothing is stored the path equals vol, leaving an empty
                // string that is shown as "/".
                currPath = currPath.substring(vol.length());

                if (currPath.length() == 0) {
                    currPath = "/";
                }

                tvPath.setText(currPath);

                if (iv != null) {
                    int iconRes;

                    if (vol.startsWith("/storage/emulated/0")) {
                        iconRes = R.drawable.ic_cellphone_android;

                    } else {
                        iconRes = R.drawable.ic_sd_storage_black_24dp;
                    }

                    iv.setImageResource(iconRes);
                    iv.setTag(iconRes);
                }
            }
        }
    }

    private void updateMenuItemColor(MenuItem item) {
        updateMenuItemColor(item, isExpanded, R.color.colorAccent, R.color.bpWhite);
    }

    /**
     * mutate gives this item its own drawable state, so the colour filter doesn't change other
     * users of the same icon. SRC_ATOP recolours the icon's opaque pixels and keeps its shape.
     */
    private void updateMenuItemColor(MenuItem item, boolean isExpanded, int expandedColor, int collapsedColor) {
        if (item != null) {
            Drawable drawable = item.getIcon();

            drawable.mutate();

            drawable.setColorFilter(
                    ContextCompat.getColor(
                            this,
                            (isExpanded
                                    ? expandedColor
                                    : collapsedColor)),
                            PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onBackPressed() {
        // Pops a fragment only while more than one entry is on the back stack; the last entry is
        // the project list itself, so the activity finishes instead.
        if(getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();

            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is rebuilt and init runs again for the new views; the dialogs from onCreate
        // are kept.
        setContentView(R.layout.activity_open_project);
        init();
    }

    /**
     * Order matters: init creates projectsScreen before createProjectLocationChooser reads its
     * adapter, and dialogsReady is set only after every dialog exists. Resetting ProjectLoader
     * first makes the list start from a fresh load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_project);

        setTintColor(R.color.windowBackground);

        LinkUtils.checkPlayStoreForUpdates(this);

        ProjectLoader.getInstance()
                .reset();

        init();

        languageChooser = DialogUtils.createLanguageChooser(this);
        createAddFolderChooser();
        createProjectLocationChooser();
        createNewProjectDialog();

        dialogsReady = true;

        Intent intent = getIntent();
        if (intent != null) {
            // Set when reopening a project failed. The stored language is applied again before the
            // message is shown.
            if (intent.getBooleanExtra("failed_reopening_project", false)) {
                Settings.setAndroidLanguage(this, LocalSettings.getInstance(this).getPrefLanguage());

                SnackbarUtils.show(this, R.string.failed_reopening_project);
            }

            // An archive passed in opens or creates the project folder named after it:
            // "/sdcard/Work/P1.themis" maps to "/sdcard/Work/P1".
            Uri archivePathUri = intent.getParcelableExtra("archive_path");

            if (archivePathUri != null) {
                File archive = new File(archivePathUri.getPath());
                String archiveName = archive.getName();
                int archiveSuffixLength = ".themis".length();

                // Ignore .themis extension.
                File projectFolder = new File(
                        archive.getParent(),
                        archiveName.substring(
                                0,
                                (archiveName.length() - archiveSuffixLength)));

                // If the folder does not exist yet, its parent is registered in the list first, and
                // the project is made from the archive.
                if (!projectFolder.exists()) {
                    ProjectUtils.addLocalFolder(
                            this,
                            projectsScreen.getAdapter(),
                            projectFolder.getParentFile(),
                            false);
                }

                // If the folder is still missing, openThemisProject finds the archive beside it
                // and creates the project from it.
                openThemisProject(projectFolder.getAbsolutePath());
            }
        }
    }

    /**
     * The menu items are kept so the app bar listener can recolour them later; the first colouring
     * uses the current isExpanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.open_project, menu);

        optionsItem = menu.findItem(R.id.options);
        demoProjectsItem = menu.findItem(R.id.action_demo_projects);

        updateMenuItemColor(optionsItem);

        updateMenuItemColor(demoProjectsItem);

        return true;
    }

    /**
     * Every branch falls through to the superclass's handler, and its result is returned.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about:
                DialogUtils.showAboutDialog(this);
                break;
            case R.id.action_change_language:
                if (dialogsReady) {
                    languageChooser.show();
                } else {
                    SnackbarUtils.show(this, R.id.main_content, R.string.feature_not_ready, SnackbarUtils.LENGTH_EXTRA_LONG);
                }
                break;
            case R.id.action_change_user:
                UserUtils.chooseUsername(this, null, true);
                break;
            case R.id.action_demo_projects:
                // Demo projects are the project folders in the app's "demo_projects" external
                // files directory.
                String demoProjectPath = getExternalFilesDir("demo_projects").getAbsolutePath();

                final List<ProjectItem> items = new ArrayList<>();

                ProjectUtils.addProjectsFromPath(this, demoProjectPath, items, true);

                final String demoPath = demoProjectPath;

                AlertDialog demoProjectChooser = DialogUtils.createTwoLineIconItemChooser(
                        this,
                        items,
                        R.string.choose_demo_project,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chooser shows the title, but the path is built from the
                                // item's own first line, which names the folder under demoPath.
                                TwoLineIconItem item = items.get(which);

                                openedProjectPath = null;
                                openProject(demoPath + "/" + item.getFirstLine());
                            }
                        },
                        true,
                        new TwoLineIconItemWrapper<ProjectItem>(ProjectItem.class) {
                            /**
                             * {@inheritDoc}
                             *
                             * @param item  The item at the specified index.
                             * @param index Index of the specified item.
                             */
                            @Override
                            public String getFirstLine(ProjectItem item, int index) {
                                if ((item.getTitle() != null) && !item.getTitle().isEmpty()) {
                                    return item.getTitle();
                                } else {
                                    return item.getFirstLine();
                                }
                            }

                            /**
                             * Returns the resource id specifying the layout to be used.
                             *
                             * @param index The index of the item to create the layout for.
                             * @return The resource id specifying the layout.
                             */
                            @Override
                            public int getLayout(int index) {
                                return R.layout.list_icon_two_rows_mid;
                            }

                            /**
                             * {@inheritDoc}
                             *
                             * @param item  The item at the specified index.
                             * @param index Index of the specified item.
                             */
                            @Override
                            public String getSecondLine(ProjectItem item, int index) {
                                if ((item.getDescription() != null) && !item.getDescription()
                                        .isEmpty()) {
                                    return item.getDescription();
                                } else {
                                    return item.getSecondLine();
                                }
                            }
                        });

                demoProjectChooser.show();
                break;
            case R.id.action_license_status:
                LicenseUtils.showLicenseStatusDialog(this);
                break;
            case R.id.action_send_logs:
                IntentUtils.sendErrorEmail(this, "", R.string.log_subject);
                break;
            case R.id.action_sort_projects:
                // The dialog opens on the stored "sort_projects" choice, or last-change order when
                // none is stored. A selection is saved and the list reloaded so the new order
                // shows.
                if (sortProjectsDialog == null) {
                    final LocalSettings localSettings = LocalSettings.getInstance();

                    sortProjectsDialog =
                            new SelectDialog(
                                    this,
                                    getString(R.string.sort_projects),
                                    R.array.pref_list_sorting,
                                    localSettings.getIntPrefByKey(
                                            "sort_projects",
                                            LocalSettings.SORT_LAST_CHANGE),
                                    new SelectDialog.SelectDialogListener() {
                                        @Override
                                        public void onListItemSelected(int i) {
                                            localSettings.setIntPrefByKey(
                                                    "sort_projects",
                                                    i);

                                            refreshLocalFolders();
                                        }
                                    });
                }
                sortProjectsDialog.show(this);
                break;
            case R.id.action_whats_new:
                createWhatsNewDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * If a project is still initialised, the user has come back from it. Its path is read before
     * destroy clears the controller, then its database is copied back with onBreak set, so no lock
     * question is asked and the loading dialog is left for runSync to hide. Otherwise the list is
     * just refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (ProjectController.getInstance().isInitialized()) {
            ProjectController.getInstance().showLoadingDialog(R.string.closing_project);

            ThreadUtils.createObservable(new ObservableCaller<Void>() {
                @Override
                public void runAsync(@NonNull ObservableEmitter<Void> e) {
                    String projectPath = ProjectController.getInstance().getProjectPath();

                    ProjectController.getInstance().destroy();

                    if ((projectPath != null) && !projectPath.isEmpty()) {
                        ProjectController.getInstance().showLoadingDialog(R.string.preparing_Files);

                        // A fresh ProjectItem is enough here, because the copy needs only the
                        // path; the -1 index doesn't refer to a row on screen.
                        ProjectItem item = new ProjectItem(projectPath);

                        prepareProjectForDesktop(item, -1, true);
                    }

                    refreshLocalFolders();

                    e.onComplete();
                }

                @Override
                public void runSync() {
                    ProjectController.getInstance().hideLoadingDialog();
                }
            });
        } else {
            refreshLocalFolders();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_new);
        if (fab != null) {
            fab.show();
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.show();
        }

        // Without a loaded license a check starts in the background behind a loading dialog.
        if (ThemisApplication.getInstance().getLicense() == null) {
            ProjectController.getInstance()
                    .showLoadingDialog(R.string.checking_license);

            final OpenProjectActivity activity = this;

            ThreadUtils.runOnThread(
                    () -> LicenseUtils.checkLicense(activity, null));
        }
    }

    public void openProject(@NonNull String s) {
        openProject(s, null);
    }

    public void openProject(@NonNull String s, @Nullable TwoLineIconItem projectItem) {
        openProject(s, projectItem, null);
    }

    /**
     * If the folder is missing but a sibling "<name>.themis" exists, the project is created from
     * that archive instead. For example, "/sdcard/Work/P1" with "/sdcard/Work/P1.themis" creates
     * P1 in "/sdcard/Work", because the Project's folder is set to the parent, overriding the last
     * used folder. Otherwise the path is opened as is.
     */
    public void openThemisProject(@NonNull String projectPath) {
        openedProjectPath = projectPath;

        File projectFolder = new File(projectPath);

        if (!projectFolder.exists()) {
            File archiveFile = new File(projectFolder.getParent(),
                    projectFolder.getName() + ".themis");

            if (archiveFile.exists()) {
                importArchivePath = archiveFile.getAbsolutePath();

                createNewProject(new Project(
                        projectFolder.getName(),
                        "",
                        "",
                        "",
                        "",
                        R.drawable.ic_cellphone_android,
                        projectFolder.getParent()));

                return;
            }
        }

        openProject(openedProjectPath);
    }

    /**
     * Offers "new project" plus every known project whose UUID matches the archive's, so an
     * archive can be imported into an existing copy. The UUID comes from the root element of the
     * archive's project.xml and is read only when a meta child exists. A missing or malformed
     * value throws; that is logged and leaves only the new-project option.
     */
    public void showNewProjectDialog(@Nullable final String archivePath) {
        importArchivePath = archivePath;
        final List<TwoLineIconItem> dialogItems = new ArrayList<>();

        dialogItems.add(new TwoLineIconItem(-1, getString(R.string.new_project), null));

        if ((archivePath != null) && !archivePath.isEmpty() &&
                archivePath.endsWith(".themis")) {
            UUID uuid = null;

            ZipFile archive = null;

            try {
                archive = new ZipFile(archivePath);

                ZipEntry zipEntry = archive.getEntry("project.xml");

                if (zipEntry != null) {
                    Document document = ThemisProject.getXmlDocument(
                            archive,
                            zipEntry);

                    Element projectElement = document.getRootElement();

                    // Search for <meta> element.
                    Element metaElement = projectElement.getChild("meta");

                    if (metaElement != null) {
                        uuid = UUID.fromString(projectElement.getAttributeValue("uuid"));
                    }
                }
            } catch (Exception e) {
                LogUtils.addToLog(getClass().getName(), "Could not load UUID", e);
            } finally {
                // The archive is closed in every case; a failure while closing is ignored.
                if (archive != null) {
                    try {
                        archive.close();
                    } catch (Exception e) {
                        // Ignore.
                    }
                }
            }

            if (uuid != null) {
                final List<ProjectItem> items = ProjectLoader.getInstance()
                        .getProjects();

                UUID uuid1;

                // Null items and items without a UUID are skipped; every match is added, so
                // several projects can be offered.
                for (ProjectItem item : items) {
                    if (item != null) {
                        uuid1 = item.getUUID();

                        if (uuid1 != null) {
                            if (uuid1.equals(uuid)) {
                                dialogItems.add(item);
                            }
                        }
                    }
                }
            }
        }

        // Index 0 is always the new-project entry, so more than one entry means at least one
        // matching project was found.
        if (dialogItems.size() > 1) {
            DialogUtils.createTwoLineIconItemChooser(
                    this,
                    dialogItems,
                    R.string.import_into,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // Creating a new project keeps importArchivePath, so
                                // createNewProject builds it from the archive.
                                showNewProjectDialog(archivePath != null);
                            } else {
                                ProjectItem item = (ProjectItem) dialogItems.get(which);

                                openedProjectPath = item.getProjectPath();

                                // Importing into an existing project passes the archive to
                                // openProject, then clears it so it isn't reused.
                                openProject(
                                        openedProjectPath,
                                        null,
                                        importArchivePath);

                                importArchivePath = null;
                            }

                        }
                    }).show();
        } else {
            // With no match the chooser is skipped; the metadata fields are hidden whenever an
            // archive path was given.
            showNewProjectDialog((archivePath != null));
        }
    }

    /**
     * Copies the database from the given external storage folder back into the given project folder and removes the
     * external copy.
     * @param storage The absolute path of the project folder on the external storage.
     * @param projectPath The path of the project.
     * @param projectItem The wrapper for the project within the {@link #projectsScreen}.
     * @param index The index of the {@code projectItem} within the {@link #projectsScreen}.
     * @param onBreak If set, the loading dialog is left for the caller to hide.
     */
    final void copyDBFromInternalToSD(@NonNull String storage, @NonNull String projectPath, @Nullable final TwoLineIconItem projectItem, int index, final boolean onBreak) {
        boolean result = false;

        // Source is the external copy; the ".android" file inside the project folder marks a
        // project whose database lives externally.
        File dbSource = new File(storage + "/db/themis.h2.db");

        File dbTargetSafe = new File(projectPath + "/db/themis.h2.db.android");

        File dbTarget = new File(projectPath + "/db/themis.h2.db");

        // Copies only when both the marker and the external database exist; otherwise result stays
        // false and nothing is touched.
        if (SAFUtils.exists(dbTargetSafe) && SAFUtils.exists(dbSource)) {
            result = SAFUtils.copyFile(this, dbSource, dbTarget);

            if (result) {
                try {
                    // Wait for copy to finish.
                    while (dbTarget.length() == 0) {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // Ignore.
                }

                // After the copy, the external folder, the marker and the project's "_INFO.txt"
                // sibling are removed. The loop then polls every 100 ms until the marker and
                // source are gone, and an interruption ends the wait early.
                SAFUtils.removeDirectory(this, storage);

                SAFUtils.removeFile(this, dbTargetSafe.getAbsolutePath());
                SAFUtils.removeFile(this, new File(projectPath + "_INFO.txt").getAbsolutePath());

                try {
                    // Wait for remove to finish.
                    while (SAFUtils.exists(dbTargetSafe) || SAFUtils.exists(dbSource)) {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // Ignore.
                }
            } else {
                // A failed copy is reported in a dialog on the main thread, and the external files
                // are kept.
                final OpenProjectActivity activity = this;

                ThreadUtils.runOnMain(
                        () -> {
                            DialogUtils.createInfoDialog(
                                    activity,
                                    R.string.error_copy_prject_files_title,
                                    R.string.error_copy_prject_files).show();

                            // On a break the caller hides the loading dialog.
                            if (!onBreak) {
                                ProjectController.getInstance()
                                        .hideLoadingDialog();
                            }
                        });
            }
        }

        // On success the row loses its button icon (-1), because the database is back in the
        // project, and the row is redrawn on the main thread.
        if (result) {
            projectItem.setBtnIcon(-1);

            final OpenProjectActivity activity = this;
            final int fIndex = index;

            ThreadUtils.runOnMain(
                () -> {
                    if (activity.projectsScreen != null) {
                        activity.projectsScreen.notifyItemChanged(fIndex);
                    }

                    // On a break the caller hides the loading dialog.
                    if (!onBreak) {
                        ProjectController.getInstance()
                                .hideLoadingDialog();
                    }
                });
        } else {
            // On a break the caller hides the loading dialog.
            if (!onBreak) {
                // Also reached when there was nothing to copy; the loading dialog is still hidden
                // unless the caller owns it.
                ProjectController.getInstance()
                        .hideLoadingDialog();
            }
        }
    }
}
