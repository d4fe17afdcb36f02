/*
 * Keeps static, lazily filled caches of data from the open project for the UI: location groups,
 * companies, icons and their bitmaps, info elements with their uploaded files, plan image paths
 * and building titles per plan. Each cache is filled by a CMS search or project query on first use
 * and returned as is afterward, so later changes in the project are not seen until destroy clears
 * everything. Several pick lists get a synthetic first entry with meta_id -1 that stands for
 * "none".
 */
package at.grid.themisandroid.model;

import android.graphics.Bitmap;
import android.util.LongSparseArray;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsPlanfile;
import at.grid.themisandroid.R;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.system.StringUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DB
{
    /**
     * Each list is null until its load method runs; afterwards the same list instance is returned
     * to every caller.
     */
    private static List<CmsElementSummary> locationGroups = null, companies = null, icons = null;
    /**
     * Synchronized because loadIconBitmaps may fill it from the task it passes to
     * ThreadUtils.runOnThread while other code reads it.
     */
    private static Map<String, Bitmap> iconBitmaps = null;
    private static Map<Long, String> iconPaths = null;
    private static Map<Long, String> planPaths = null;
    private static List<CmsInfo> infos = null;
    private static Map<Long, List<UploadItem>> infoItems = null;
    private static LongSparseArray<String> buildingTitles = null;

    /**
     * If the plan cache is not built yet, the given path is not stored; the whole cache is built
     * from the project instead.
     */
    public static void addPlan(long planId, String planPath)
    {
        if(planPaths != null)
        {
            planPaths.put(planId, planPath);
        }
        else
        {
            loadPlans();
        }
    }

    /**
     * Resets every cache to null so the next getter reloads from the current project, and also
     * empties the KeyTable cache.
     */
    public static void destroy()
    {
        locationGroups = null;
        companies = null;
        icons = null;
        iconBitmaps = null;
        iconPaths = null;
        planPaths = null;
        infos = null;
        infoItems = null;
        buildingTitles = null;
        KeyTable.keyTables.clear();
    }

    /**
     * Runs a fresh search on every call; the infos cache is neither used nor filled here.
     */
    public static boolean documentsExist()
    {
        CmsBasicSearch search = new CmsBasicSearch(getProject(), getProject().getUser(), "info");
        search.addSelectMeta();
        return search.search().getResultAsElementSummary().size() > 0;
    }

    /**
     * Builds the plan-to-building map on first use; a plan that is not listed under any of the
     * project's buildings yields null.
     */
    public static String getBuildingTitle(long planId)
    {
        if(buildingTitles == null)
        {
            loadBuildingTitles();
        }

        return buildingTitles.get(planId);
    }

    public static List<CmsElementSummary> getBuildings()
    {
        if(ThemisApplication.getInstance().isProjectOpen())
        {
            // Plans asked for with building id -1 are counted for the "no building" entry's
            // summary text.
            int planCount = ThemisApplication.getInstance().getProject().getPlansForBuilding(-1).size();
            HashMap<String, String> data = new HashMap<>();
            data.put("meta_id", "-1");
            data.put("meta_title", StringUtils.getString(R.string.no_building));
            data.put("meta_summary", StringUtils.getQuantityString(R.plurals.number_of_plans, planCount, planCount));
            data.put("meta_trash", "false");
            DataRecord dataRecord = new DataRecord(data);
            CmsElementSummary defaultNoBuilding = new CmsElementSummary(getProject(), dataRecord, getProject().getUser());

            List<CmsElementSummary> buildings = getProject().getBuildings();
            // The synthetic "no building" entry always comes first, ahead of the project's
            // buildings.
            buildings.add(0, defaultNoBuilding);
            return buildings;
        }
        return new ArrayList<>();
    }

    /**
     * Return the ids of the locations which pass the given filter.
     *
     * @param filter a ThemisFilter
     * @return null if filter is null, a Set of ids otherwise
     */
    public static Set<Long> getFilteredLocationIds(ThemisFilter filter, long filterPlanId)
    {
        if(filter == null)
        {
            return null;
        }
        else
        {
            List<DataRecord> locations = filter.getFilteredLocations();
            Set<Long> locationIds = new HashSet<>();
            for(DataRecord location : locations)
            {
                // A filterPlanId of -1 accepts locations from every plan; any other value keeps
                // only locations whose planid matches.
                boolean belongsToPlan = filterPlanId == -1 || filterPlanId == location.getLong("planid");
                if(belongsToPlan)
                {
                    locationIds.add(location.getLong("meta_id"));
                }
            }
            return locationIds;
        }
    }

    /**
     * May return null while the bitmaps are still being loaded by the task started in
     * loadIconBitmaps, or for a path with no icon.
     */
    public static Bitmap getIconBitmap(String path)
    {
        if(iconBitmaps == null)
        {
            loadIconBitmaps();
        }

        return iconBitmaps.get(path);
    }

    public static String getIconPath(long id)
    {
        if(iconPaths == null)
        {
            loadIconBitmaps();
        }

        String path = iconPaths.get(id);

        // An empty stored path or the "no icon" id -1 is reported as null, so callers have a
        // single "no icon" value to check.
        if(path != null && (path.isEmpty() || id == -1))
        {
            path = null;
        }

        return path;
    }

    /**
     * Linear scan by element id; returns -1 for a null list or an id that is not found, otherwise
     * the first matching index.
     */
    public static int getIndexById(List<CmsElementSummary> elements, long id)
    {
        if(elements == null)
        {
            return -1;
        }

        for(int i = 0; i < elements.size(); i++)
        {
            if(elements.get(i).getId() == id)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * loadInfos does nothing after its first run; an info without a "files" upload attribute has
     * no entry and yields null.
     */
    public static List<UploadItem> getInfoFiles(long id)
    {
        loadInfos();
        return infoItems.get(id);
    }

    public static String getPlanFilePath(long id)
    {
        if(planPaths == null)
        {
            loadPlans();
        }

        // Returns null for plans skipped by loadPlans, such as those whose image file is missing.
        return planPaths.containsKey(id) ? planPaths.get(id) : null;
    }

    public static ThemisProject getProject()
    {
        return ThemisApplication.getInstance().getProject();
    }

    private static void loadBuildingTitles()
    {
        buildingTitles = new LongSparseArray<>();
        List<CmsElementSummary> buildings = getProject().getBuildings();
        for(CmsElementSummary building : buildings)
        {
            String title = building.getTitle();
            List<CmsElementSummary> plans = ThemisApplication.getInstance().getProject().getPlansForBuilding(building.getId());
            for(CmsElementSummary plan : plans)
            {
                // A plan listed under more than one building keeps the title of the last building
                // processed.
                buildingTitles.put(plan.getId(), title);
            }
        }
    }

    /**
     * The "no contact" entry with id -1 comes first; the contacts follow in the iteration order of
     * the map returned by loadExistingContacts, each using its integer value as id and its key as
     * title.
     */
    public static List<CmsElementSummary> loadCompanies()
    {
        if(companies == null)
        {
            companies = new ArrayList();

            HashMap<String, String> data = new HashMap<>();
            data.put("meta_id", "-1");
            data.put("meta_title", StringUtils.getString(R.string.no_contact));
            data.put("meta_trash", "false");
            DataRecord dataRecord = new DataRecord(data);
            CmsElementSummary defaultNoContact = new CmsElementSummary(getProject(), dataRecord, getProject().getUser());
            companies.add(defaultNoContact);

            Map<String, Integer> allContacts = ThemisApplication.getInstance().getProject().getTemplateManger().loadExistingContacts();
            for(Map.Entry<String, Integer> contact : allContacts.entrySet())
            {
                data = new HashMap();
                data.put("meta_id", contact.getValue() + "");
                data.put("meta_title", contact.getKey());
                data.put("meta_trash", "false");
                dataRecord = new DataRecord(data);
                companies.add(new CmsElementSummary(getProject(), dataRecord, getProject().getUser()));
            }
        }
        return companies;
    }

    /**
     * Also fills iconPaths, which getIconPath depends on; both maps are created together and
     * skipped if iconBitmaps already exists.
     */
    public static void loadIconBitmaps()
    {
        if(iconBitmaps == null)
        {
            iconBitmaps = Collections.synchronizedMap(new HashMap<>());
            iconPaths = new HashMap<>();
            if(icons == null)
            {
                loadIcons();
            }
            for(CmsElementSummary iconElem : icons)
            {
                // Skips the synthetic "no icon" entry, which has no element to read a path from.
                if(iconElem.getId() != -1)
                {
                    String path = CmsUtils.getIconPath(iconElem.getElement());
                    if(path != null)
                    {
                        // Off the main thread each bitmap is decoded right away; on the main
                        // thread only the paths are collected here.
                        if(!ThreadUtils.isMain())
                        {
                            iconBitmaps.put(path, ImageUtils.loadImage(path));
                        }
                        iconPaths.put(iconElem.getId(), path);
                    }
                }
            }

            // On the main thread the image loads are handed to ThreadUtils.runOnThread instead of
            // being done inline; the task writes into the captured map and a copy of the path
            // list, so getIconBitmap can return null until it has run.
            if(ThreadUtils.isMain())
            {
                final Map<String, Bitmap> bitmaps = iconBitmaps;
                final List<String> paths = new ArrayList<>(iconPaths.values());
                ThreadUtils.runOnThread(() -> {
                    for(String path2 : paths)
                    {
                        bitmaps.put(path2, ImageUtils.loadImage(path2));
                    }
                });
            }
        }
    }

    public static List<CmsElementSummary> loadIcons()
    {
        if(icons == null)
        {
            CmsBasicSearch search = new CmsBasicSearch(getProject(), getProject().getUser(), "icon");
            search.addSelectMeta();
            // Icons are ordered by title, and the "no icon" entry is then placed at index 0 ahead
            // of them.
            search.setSort("el.title");
            icons = search.search().getResultAsElementSummary();

            HashMap<String, String> data1 = new HashMap<>();
            data1.put("meta_id", "-1");
            data1.put("meta_title", StringUtils.getString(R.string.no_icon));
            data1.put("meta_trash", "false");
            DataRecord dataRecord = new DataRecord(data1);
            CmsElementSummary defaultNoIcon = new CmsElementSummary(getProject(), dataRecord, getProject().getUser());
            icons.add(0, defaultNoIcon);
        }
        return icons;
    }

    public static List<CmsInfo> loadInfos()
    {
        if(infos == null)
        {
            infos = new ArrayList<>();
            infoItems = new HashMap<>();
            CmsBasicSearch search = new CmsBasicSearch(getProject(), getProject().getUser(), "info");
            search.addSelectMeta();
            List<CmsElementSummary> allInfos = search.search().getResultAsElementSummary();
            for(CmsElementSummary info : allInfos)
            {
                CmsInfo infoElem = (CmsInfo)info.getElement();
                infos.add(infoElem);
                UploadAttribute uploadAttribute = infoElem.getUploadAttribute("files");

                if(uploadAttribute != null)
                {
                    List<UploadItem> infoUploadItems = new ArrayList<>();
                    for(UploadItem uploadItem : uploadAttribute.getUploadItems())
                    {
                        infoUploadItems.add(uploadItem);
                    }

                    infoItems.put(infoElem.getId(), infoUploadItems);
                }
            }
        }

        return infos;
    }

    public static List<CmsElementSummary> loadLocationGroups()
    {
        if(locationGroups == null)
        {
            locationGroups = new ArrayList<>();

            CmsSqlSearch search = new CmsSqlSearch(getProject(), getProject().getUser(), false);
            search.setElementtypes("locationgroup");
            search.setSort("el.title");
            search.addSelectMeta();
            SearchResult result = search.search();

            HashMap<String, String> data = new HashMap<>();
            data.put("meta_id", "-1");
            data.put("meta_title", StringUtils.getString(R.string.no_group));
            data.put("meta_trash", "false");
            DataRecord dataRecord = new DataRecord(data);
            CmsElementSummary defaultNoGroup = new CmsElementSummary(getProject(), dataRecord, getProject().getUser());
            // The "no group" entry goes first, followed by the groups sorted by title.
            locationGroups.add(defaultNoGroup);
            locationGroups.addAll(result.getResultAsElementSummary());
        }
        return locationGroups;
    }

    /**
     * For each plan, resolves the numeric id in its currentplanfile attribute to a planfile
     * element and takes the absolute path of the first file in its "image" upload.
     */
    public static void loadPlans()
    {
        if(planPaths == null)
        {
            planPaths = new HashMap<>();
            List<CmsElementSummary> plans = ThemisApplication.getInstance().getProject().getPlans();

            for(CmsElementSummary plan : plans)
            {
                try
                {
                    long planId = plan.getId();
                    long idOfFile = Long.parseLong(plan.getAttribute("currentplanfile").getValue());
                    CmsPlanfile planFile = (CmsPlanfile)CmsUtils.loadElement(idOfFile);
                    String planPath = planFile.getUploadAttribute("image").getFirstUploadItemFile().getAbsolutePath();
                    // Only paths whose file exists on disk are cached, so getPlanFilePath returns
                    // null for plans without a local image.
                    if(new File(planPath).exists())
                    {
                        planPaths.put(planId, planPath);
                    }
                }
                catch(Exception ex)
                {
                    // plans whose file cannot be resolved are skipped
                }
            }
        }
    }
}
