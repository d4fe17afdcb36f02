/*
 * List row for one project: the full constructor shows the title as the first line and the date as
 * the second, and keeps its own four-entry line list (line1, line2, date, and the folder part
 * between the document root and the project folder). getComparator orders rows either by name or
 * by date, whichever the stored sort preference selects. TwoLineIconItemCreator copies the list
 * from getLines so rows can show the third and fourth lines.
 */
package at.grid.themisandroid.view.wrappers;

import android.support.annotation.DrawableRes;

import at.grid.themisandroid.R;
import at.grid.themisandroid.settings.LocalSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * represents a project shown in a list
 */
public class ProjectItem extends TwoLineIconItem {
    /**
     * Separate from the superclass's private lines field, so the inherited getLine and numLines do
     * not see this list; only getLines exposes it.
     */
    private List<String> lines;
    private ProjectType projectType;
    private String projectPath;
    private String projectRoot;
    private String server;
    private UUID uuid;

    /**
     * Leaves lines null, so setLine and getLines need the full constructor.
     */
    public ProjectItem(String path) {
        super(-1, null, null);
        projectPath = path;
    }

    public ProjectItem(String title, String line1, String line2, String date, String path, ProjectType type, String rootDir, String docPath, @DrawableRes int btnIcon, UUID uuid) {
        // The title becomes the first line and the date the second line, with the fixed small logo
        // as drawable, path as bitmap path and no beam color.
        super(-1, title, date, R.drawable.ic_logo_small, path, -1, btnIcon);
        projectType = type;
        projectPath = rootDir;
        projectRoot = docPath;
        this.uuid = uuid;

        // Sets the separate title field, not the first line used for sorting and display.
        setTitle(line1);
        lines = new ArrayList<>();
        lines.add(line1);
        lines.add(line2);
        lines.add(date);
        
        // Needs rootDir to end with title-length characters and to start with docPath, otherwise
        // substring throws. Example: rootDir "/docs/a/b/Proj", title "Proj", docPath "/docs" gives
        // cut "/docs/a/b/" and addition "/a/b/", which becomes "a/b" after the slashes are
        // stripped.
        String cut = rootDir.substring(0, rootDir.length() - title.length());
        String addition = rootDir.substring(docPath.length(), cut.length());
        // A one-character result such as "/" (project directly under docPath) is kept without
        // stripping.
        if (addition.length() > 1) {
            if (addition.startsWith("/")) {
                addition = addition.substring(1, addition.length());
            }
            if (addition.endsWith("/")) {
                addition = addition.substring(0, addition.length()-1);
            }
        }
        lines.add(addition);
    }

    /**
     * The sort preference is read on every comparison, so a list sorts by the mode active at that
     * moment; a null item or an unknown mode compares as equal.
     */
    public static Comparator<ProjectItem> getComparator() {
        return (o1, o2) -> {
            if (o1 == null || o2 == null) {
                return 0;
            }
            switch (LocalSettings.getInstance().getIntPrefByKey("sort_projects", LocalSettings.SORT_LAST_CHANGE)) {
                case LocalSettings.SORT_ALPHABETICAL:
                    return sortProjectByName(o1, o2);
                case LocalSettings.SORT_LAST_CHANGE:
                    return sortProjectByDate(o1, o2);
                default:
                    return 0;
            }
        };
    }

    /**
     * compares two projects so that the most recent project comes first
     */
    private static int sortProjectByDate(ProjectItem a, ProjectItem b) {
        Date dateA = a.getDate();
        Date dateB = b.getDate();
        // Items without a date go after dated ones, and two undated items count as equal.
        if (dateA != null) {
            if (dateB != null) {
                return Long.compare(dateB.getTime(), dateA.getTime());
            } else {
                return -1;
            }
        } else {
            if (dateB != null) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * compares two projects by their first line (the project name)
     */
    private static int sortProjectByName(ProjectItem a, ProjectItem b) {
        // Uses the inherited first line, which the full constructor sets to the title parameter; a
        // null first line throws.
        return a.getFirstLine().compareTo(b.getFirstLine());
    }

    public List<String> getLines() {
        return lines;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public String getProjectRoot() {
        return projectRoot;
    }

    public ProjectType getProjectType() {
        return projectType;
    }

    public String getServer() {
        return server;
    }

    public UUID getUUID() {
        return uuid;
    }

    /**
     * Indices at or past the list size are ignored; the full constructor creates four entries (0
     * to 3).
     */
    public void setLine(int index, String string) {
        if (lines.size() > index) {
            lines.set(index, string);
        }
    }

    public void setServer(String server) {
        this.server = server;
    }

    public enum ProjectType {
        INTERNAL, EXTERNAL, CLOUD
    }
}
