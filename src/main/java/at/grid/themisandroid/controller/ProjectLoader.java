/*
 * Caches the projects found in the configured project folders as one sorted list shared by all
 * screens. loadProjects scans once and sets loaded; reloadProjects clears the flag to force a
 * fresh scan, and reset empties the cache. Readers and editors that find the list empty trigger a
 * reload through the activity held by ProjectController, so a missing activity leaves the list
 * empty.
 */
package at.grid.themisandroid.controller;

import android.app.Activity;

import at.grid.themisandroid.util.ProjectUtils;
import at.grid.themisandroid.util.system.StorageHelper;
import at.grid.themisandroid.util.system.VolumeHelper;
import at.grid.themisandroid.view.wrappers.ProjectItem;
import at.grid.themisandroid.view.wrappers.TwoLineIconItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectLoader {

    private static ProjectLoader INSTANCE = new ProjectLoader();

    private List<ProjectItem> projects = new ArrayList<>();

    private boolean loaded = false;

    private ProjectLoader() {
    }

    public static ProjectLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Merges the projects of every folder, dropping items without a path and any whose path
     * matches an earlier one when case is ignored: with "/sd/Proj" then "/SD/proj", only the first
     * is kept.
     */
    private List<ProjectItem> getProjectsFromFolders(final Activity context, List<TwoLineIconItem> projectFolders) {
        List<String> paths = new ArrayList<String>();
        List<ProjectItem> projects = new ArrayList<ProjectItem>();
        for (int i = 0; i < projectFolders.size(); i++) {
            TwoLineIconItem item = projectFolders.get(i);

            List<ProjectItem> projectsFromPath = ProjectUtils.getProjectsFromPath(context, item.getFirstLine());
            for (int j = 0; j < projectsFromPath.size(); j++) {
                ProjectItem projectItem = projectsFromPath.get(j);
                String path = projectItem.getProjectPath();
                if (path == null) {
                    continue;
                }
                path = path.toLowerCase();
                if (paths.contains(path)) {
                    continue;
                }
                projects.add(projectItem);
                paths.add(path);
            }
        }
        return projects;
    }

    /**
     * Appends without checking for duplicates and then re-sorts; if the cache was empty it is
     * reloaded first, so the added items join the scanned ones.
     */
    public void addProjectsAndFolder(TwoLineIconItem folder, List<ProjectItem> projects) {
        if (this.projects.isEmpty()) {
            reloadProjects(ProjectController.getInstance().getActivity());
        }
        if (this.projects != null) {
            this.projects.addAll(projects);
            updateSort();
        }
    }

    public List<ProjectItem> getProjects() {
        if (projects.isEmpty()) {
            reloadProjects(ProjectController.getInstance().getActivity());
        }
        return projects;
    }

    public void loadProjects(final Activity context, List<StorageHelper.StorageVolume> volumes) {
        // Returns at once when the list is already loaded or there is no context, leaving the list
        // as it was.
        if (loaded || context == null) return;

        List<TwoLineIconItem> projectFolders = ProjectUtils.getProjectFolders(context);
        List<ProjectItem> result = getProjectsFromFolders(context, projectFolders);

        Collections.sort(result, ProjectItem.getComparator());

        // The list object is refilled in place rather than replaced, so references handed out by
        // getProjects see the new contents.
        projects.clear();
        projects.addAll(result);

        loaded = true;
    }

    public void refreshLocalFolders(Activity activity) {
        reloadProjects(activity);
    }

    public void reloadProjects(Activity activity) {
        loaded = false;
        loadProjects(activity, VolumeHelper.getInstance().getVolumes());
    }

    /**
     * position indexes the current sorted list; an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public void removeProject(int position, int id) {
        if (projects.isEmpty()) {
            reloadProjects(ProjectController.getInstance().getActivity());
        }
        if (projects != null) {
            projects.remove(position);
        }
    }

    public void reset() {
        projects.clear();
        loaded = false;
    }

    public void updateSort() {
        if (projects != null) {
            Collections.sort(projects, ProjectItem.getComparator());
        }
    }
}
