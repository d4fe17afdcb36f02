/*
 * Dialog for browsing directories on a storage volume and picking a folder or a .themis file.
 * loadDirectory lists readable subdirectories, then (if showFiles) files, and records which list
 * positions are project folders. The item click handler, the select button and the cancel button
 * all read that state. Paths are shown relative to PREFIX. updateAndShow is the usual entry point:
 * it restores the volume's last-used folder, sets the listener and prefix, loads the directory and
 * shows the dialog. A directory has to be loaded before list clicks are handled, because the click
 * handler reads the position map that loading creates.
 */
package at.grid.themisandroid.util.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import at.grid.themisandroid.R;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.ProjectUtils;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.util.media.SAFUtils;
import at.grid.themisandroid.util.system.StorageHelper;
import at.grid.themisandroid.view.activities.UriRequestActivity;
import at.grid.themisandroid.view.adapters.CmsListAdapter;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectLocationChooser {

    protected final Activity activity;
    protected Dialog dialog;
    protected ListView listView;
    protected File currentDir;
    protected boolean showFiles = true;
    protected TextView pathView;
    /**
     * Receives the chosen folder or file. The select button and the list clicks skip it when it is
     * null.
     */
    private FileSelectedListener fileListener;
    /**
     * Set when the last loadDirectory could not list its target. It changes how getChosenFile and
     * the click handler treat the next click.
     */
    private boolean atRoot = false;
    /**
     * When true, clicking a project folder selects it at once instead of waiting for the select
     * button.
     */
    private boolean allowOnItemClick = true;
    /**
     * Path prefix stripped from the displayed path. The parent entry is hidden at this prefix, so
     * browsing cannot go above it.
     */
    private String PREFIX = Environment.getExternalStorageDirectory().getPath();
    private String extension = null;
    private static final String PARENT_DIR = "..";
    /**
     * Keys are list positions, counted after the optional parent entry, whose directory is a
     * project. Positions that are not projects have no key.
     */
    private Map<Integer, Boolean> themisProjects;

    /**
     * @param extension            if set only files with this extension are shown
     */
    public ProjectLocationChooser(Activity activity, FileSelectedListener fileSelectedListener,
                                  String initialPath, boolean showFiles, String extension, boolean loadOnStart) {
        this.showFiles = showFiles;
        this.activity = activity;
        this.fileListener = fileSelectedListener;
        this.extension = extension;

        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.choose_project_location);

        pathView = (TextView) dialog.findViewById(R.id.project_location_path);
        pathView.setText(initialPath);

        listView = (ListView) dialog.findViewById(R.id.list);
        // A click on a non-project entry either picks a .themis file, closing the dialog, or opens
        // the entry if it is a directory. A click on a project folder hands back currentDir rather
        // than the clicked child, and only when allowOnItemClick is set and a listener exists.
        listView.setOnItemClickListener((adapterView, view, which, id) -> {
            if (themisProjects.get(which) == null) {
                String fileChosen = (String) listView.getItemAtPosition(which);
                File chosenFile = getChosenFile(fileChosen);
                if (fileChosen.endsWith(".themis")) {
                    fileListener.fileSelected(chosenFile);
                    dismissDialog();
                } else {
                    if (!atRoot && chosenFile.isDirectory())
                        loadDirectory(chosenFile);
                }
            } else {
                if (allowOnItemClick && fileListener != null) {
                    fileListener.fileSelected(currentDir);
                    dismissDialog();
                }
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(v -> dismissDialog());

        Button addFolder = (Button) dialog.findViewById(R.id.button_select);
        addFolder.setOnClickListener(view -> {
            if (fileListener != null)
                fileListener.fileSelected(currentDir);
            dismissDialog();
        });

        // With loadOnStart false, the list stays empty until setPathAndPrefix or updateAndShow
        // loads a folder.
        if (loadOnStart) {
            loadDirectory(new File(initialPath));
        }
    }

    /**
     * @param extension            if set only files with this extension are shown
     */
    public ProjectLocationChooser(Activity activity, FileSelectedListener fileSelectedListener,
                                  boolean showFiles, String extension) {
        this(activity, fileSelectedListener, Environment.getExternalStorageDirectory().getPath(),
                showFiles, extension, true);
    }

    /**
     * Shows files of any extension but loads nothing, so a directory must be loaded before the
     * dialog is usable.
     */
    public ProjectLocationChooser(Activity activity, FileSelectedListener fileSelectedListener) {
        this(activity, fileSelectedListener, Environment.getExternalStorageDirectory().getPath(),
                true, null, false);
    }

    /**
     * ".." resolves to currentDir's parent unless the last load failed. Any other name, and ".."
     * after a failed load, resolves as a child of currentDir and clears the failure flag.
     */
    private File getChosenFile(String fileChosen) {
        if (fileChosen.equals(PARENT_DIR) && !atRoot)
            return currentDir.getParentFile();
        else {
            if (atRoot)
                atRoot = false;
            return new File(currentDir, fileChosen);
        }
    }

    /**
     * A path that does not exist is ignored and the previous listing stays. Directories come
     * first, then matching files, each group sorted by name ignoring case.
     */
    protected void loadDirectory(File dir) {
        if (dir.exists()) {
            File[] dirs = dir.listFiles((FileFilter) file -> file.isDirectory() && file.canRead());
            // listFiles returns null when dir cannot be listed. currentDir and the shown list then
            // stay as they were, and atRoot records the failure.
            if (dirs == null) {
                atRoot = true;
                return;
            }

            currentDir = dir;
            String pathToShow = currentDir.getAbsolutePath();
            // Example: with PREFIX "/mnt/sd", "/mnt/sd/work" is shown as "/work". The prefix
            // folder itself becomes "" and is shown as "/".
            if (pathToShow.startsWith(PREFIX)) {
                pathToShow = pathToShow.substring(PREFIX.length());
            }
            if (pathToShow.length() > 0) {
                pathView.setText(pathToShow);
            } else {
                pathView.setText("/");
            }
            // Extension matching compares the lower-cased name, so extension needs to be given in
            // lower case, e.g. ".themis".
            File[] fileFilter = dir.listFiles((FileFilter) file ->
                    !file.isDirectory() && file.canRead() &&
                            (extension == null || file.getName().toLowerCase().endsWith(extension)));
            final List<String> dirContents = new ArrayList<>();
            int index = 0;
            // The ".." entry is left out at the filesystem root and at PREFIX. index then shifts
            // every later list position by one.
            if (dir.getParentFile() != null && !currentDir.getPath().equals(PREFIX)) {
                dirContents.add(PARENT_DIR);
                index++;
            }

            Arrays.sort(dirs, FileUtils.getComparatorIgnoreUpperCase());
            Arrays.sort(fileFilter, FileUtils.getComparatorIgnoreUpperCase());
            themisProjects = new HashMap<>();

            // Keys use i + index so they match list positions. Example: with ".." present and dirs
            // [a, b], where b is a project, the list is [.., a, b] and the key is 2.
            for (int i = 0; i < dirs.length; i++) {
                File file = dirs[i];
                dirContents.add(file.getName());
                if (ProjectUtils.isProject(file.getAbsolutePath())) {
                    themisProjects.put(i + index, true);
                }
            }

            if (showFiles) {
                for (File file : fileFilter) {
                    dirContents.add(file.getName());
                }
            }

            dialog.setTitle(currentDir.getPath());

            final int hasParent = index;
            CmsListAdapter<String> adapter = new CmsListAdapter<String>(activity, dirContents, R.layout.icon_spinner_item, R.layout.simple_spinner_item, new TwoLineIconItemWrapper<String>(String.class) {
                @Override
                public String getFirstLine(String currentObject, int position) {
                    return currentObject;
                }

                @Override
                public int getIcon(String currentObject, int position) {
                    // With a parent entry, position 0 ("..") uses -1 and directories occupy
                    // positions 1..dirs.length. Without it, they occupy 0..dirs.length-1. Projects
                    // and .themis files get the logo, directories the folder icon, and the rest
                    // the file icon.
                    if (hasParent != 0) {
                        if (position == 0) return -1;

                        //+1 in case of the parent folder..
                        if (themisProjects.get(position) != null || currentObject.endsWith(".themis")) return R.drawable.ic_logo_small;
                        else if (position <= dirs.length) return R.drawable.ic_folder_black_24dp;
                    } else {
                        if (themisProjects.get(position) != null || currentObject.endsWith(".themis")) return R.drawable.ic_logo_small;
                        else if (position < dirs.length) return R.drawable.ic_folder_black_24dp;
                    }

                    return R.drawable.ic_insert_drive_file_black_24dp;
                }
            });
            listView.setAdapter(adapter);
        }
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    public String getPrefix() {
        return PREFIX;
    }

    /**
     * @param allowOnItemClick     defines if the fileSelectedListener should be called as soon as
     *                             the item gets clicked
     */
    public void setFileSelectedListener(FileSelectedListener fileSelectedListener,
                                        boolean allowOnItemClick) {
        fileListener = fileSelectedListener;
        this.allowOnItemClick = allowOnItemClick;
    }

    /**
     * A trailing slash is trimmed unless the prefix is just "/", so "/mnt/sd/" becomes "/mnt/sd"
     * and prefix comparisons in loadDirectory line up. The given path is then loaded.
     */
    public void setPathAndPrefix(String path, String prefix) {
        PREFIX = prefix;
        if (PREFIX.endsWith("/") && PREFIX.length() > 1) {
            PREFIX = PREFIX.substring(0, PREFIX.length() - 1);
        }
        loadDirectory(new File(path));
    }

    public void showDialog() {
        dialog.show();
    }

    public void updateAndShow(final UriRequestActivity activity, StorageHelper.StorageVolume volume, String selProjectPrefKey, FileSelectedListener fileSelectedListener,
                              boolean projectsOnly) {
        updateAndShow(activity, volume, selProjectPrefKey, fileSelectedListener, projectsOnly, false);
    }

    /**
     * The select button is hidden when hideButton is true and shown otherwise. projectsOnly is
     * passed on as allowOnItemClick, so clicking a project folder picks it directly.
     */
    public void updateAndShow(final UriRequestActivity activity, StorageHelper.StorageVolume volume, String selProjectPrefKey, FileSelectedListener fileSelectedListener, boolean projectsOnly, boolean hideButton) {
        Button saveButton = (Button) dialog.findViewById(R.id.button_select);
        if (saveButton != null)
            saveButton.setVisibility(hideButton ? View.GONE : View.VISIBLE);

        String path = volume.file.getAbsolutePath();
        // The last selection is stored per volume, under the key selProjectPrefKey followed by the
        // volume's absolute path.
        String selDirPath = LocalSettings.getInstance(activity).getStringPrefByKey(selProjectPrefKey + path);
        // Falls back to the volume root when nothing is stored, or the stored folder no longer
        // exists or is not writable.
        if (selDirPath == null || selDirPath.isEmpty() || !SAFUtils.exists(selDirPath) || !FileUtils.canWrite(selDirPath)) {
            selDirPath = path;
        }

        // The listener and prefix must be set before the directory loads, because loading and
        // clicks read them. The volume check for external volumes runs only after the dialog is
        // shown.
        setFileSelectedListener(fileSelectedListener, projectsOnly);
        setPathAndPrefix(selDirPath, path);
        showDialog();

        if (volume.getType() == StorageHelper.StorageVolume.Type.EXTERNAL) {
            SAFUtils.checkVolumePermissions(activity, new File(path));
        }
    }

    public interface FileSelectedListener {
        void fileSelected(File folder);
    }

}
