/*
 * Static helpers that connect the CMS element model to the Android screens for locations,
 * observations, plans and uploaded files. Display text and beam colours are built from DataRecord
 * rows. Relation and upload attributes on CmsElement objects are read or changed, and the element
 * is saved only when the caller asks. Loading, creating and template lookups go through the
 * project held by ThemisApplication, so those calls need an open project. Saving as a template
 * first searches for an existing template by stored id or by title; if none is found, a new one is
 * saved at once, otherwise a dialog on the main thread lets the user choose and then calls
 * saveNow. Most failures are logged through LogUtils and turned into null, -1, an empty list or
 * false rather than thrown.
 */
package at.grid.themisandroid.util.themis;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.BasicGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.model.DB;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.media.SAFUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.StringUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.adapters.ParentWrapper;
import at.grid.themisandroid.view.wrappers.FileItem;
import at.grid.themisandroid.view.wrappers.Project;
import at.grid.themisandroid.view.wrappers.TwoLineIconItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Only static methods and no fields, so no state is kept between calls.
 */
public class CmsUtils
    {
    /**
     * Checks defect, info and task in that order; any other value, including -1 for a record with
     * no type, falls back to the search icon.
     */
    public static int getObsIcon(int idType)
        {
        if(idType == CmsObservation.TYPE_DEFECT)
            return R.drawable.ic_alert_outline;
        if(idType == CmsObservation.TYPE_INFO)
            return R.drawable.ic_info_outline_black_24dp;
        if(idType == CmsObservation.TYPE_TASK)
            return R.drawable.ic_clipboard_text_outline;
        return R.drawable.ic_search_black_24dp;
        }

    /**
     * Produces "[locnumber.observationnumber] title", e.g. locnumber "3", observationnumber 7 and
     * title "Crack" give "[3.7] Crack"; a missing locnumber becomes "", giving "[.7] Crack". A
     * null record yields null.
     */
    public static String getObsTitleFromDR(DataRecord dataRecord)
        {
        if(dataRecord != null)
            return "["+dataRecord.getString("locnumber","")+"."+dataRecord.getLong("observationnumber")+"] "+dataRecord.getString("observationtitle");
        return null;
        }

    /**
     * Produces "[locnumber] location", e.g. locnumber "4" and location "Hall" give "[4] Hall"; a
     * null record yields null.
     */
    public static String getLocTitleFromDR(DataRecord locDataRecord)
        {
        if(locDataRecord != null)
            return "["+locDataRecord.getString("locnumber","")+"] "+locDataRecord.getString("location");
        return null;
        }

    /**
     * Follows element, then its "file" upload attribute, then the first upload item, then its
     * File; a null at any step ends in null instead of a path.
     */
    public static String getIconPath(CmsElement e)
        {
        if(e != null)
            {
            UploadAttribute attr = e.getUploadAttribute("file");
            if(attr != null)
                {
                UploadItem item = attr.getFirstUploadItem();
                if(item != null)
                    {
                    File f = item.getFile();
                    if(f != null)
                        return f.getAbsolutePath();
                    }
                }
            }
        return null;
        }

    /**
     * An id of -1 counts as no element and is skipped, as are a null parent and a missing relation
     * attribute. With save false the change stays in memory until the caller saves the parent.
     */
    public static void addElementToRelation(CmsElement parentElement, String attributeName, long childElementId, boolean save)
        {
        if(parentElement != null && childElementId != -1)
            {
            RelationAttribute relAttr = parentElement.getRelationAttribute(attributeName);
            if(relAttr != null)
                {
                relAttr.add(childElementId);
                if(save)
                    parentElement.save();
                }
            }
        }

    /**
     * Same guards and save rule as the id overload, but hands the element itself to the relation.
     */
    public static void addElementToRelation(CmsElement parentElement, String attributeName, CmsElement childElement, boolean save)
        {
        if(parentElement != null && childElement != null)
            {
            RelationAttribute relAttr = parentElement.getRelationAttribute(attributeName);
            if(relAttr != null)
                {
                relAttr.add(childElement);
                if(save)
                    parentElement.save();
                }
            }
        }

    /**
     * Calls set on the relation instead of add; the guards on null parent, -1 id and missing
     * attribute, and the save flag, work as in addElementToRelation.
     */
    public static void setElementToRelation(CmsElement parentElement, String attributeName, long elementId, boolean save)
        {
        if(parentElement != null && elementId != -1)
            {
            RelationAttribute relAttr = parentElement.getRelationAttribute(attributeName);
            if(relAttr != null)
                {
                relAttr.set(elementId);
                if(save)
                    parentElement.save();
                }
            }
        }

    /**
     * loadElement logs and returns null when the load fails, and the overload below turns that
     * null into -1.
     */
    public static long getFirstElementId(long parentId, String attributeName)
        {
        CmsElement parentElement = loadElement(parentId);

        return getFirstElementId(parentElement, attributeName);
        }

    /**
     * Returns -1 when the parent or the named relation is missing; otherwise whatever the relation
     * reports as its first id.
     */
    public static long getFirstElementId(CmsElement parentElement, String attributeName)
        {
        if(parentElement != null)
            {
            RelationAttribute relAttr = parentElement.getRelationAttribute(attributeName);
            if(relAttr != null)
                {
                return relAttr.getFirstElementId();
                }
            }
        return -1;
        }

    /**
     * Counts the children of one group in the expandable list data; null data, a position outside
     * the list or a null child list give 0.
     */
    public static int getNumObservations(List<ParentWrapper<DataRecord>> data, int groupPosition)
        {
        if(data != null && groupPosition >= 0 && groupPosition < data.size())
            {
            ParentWrapper<DataRecord> pw = data.get(groupPosition);
            List<DataRecord> child = pw.getChildList();
            if(child != null)
                return child.size();
            }
        return 0;
        }

    /**
     * Builds a location subtitle of the form "building • plan • count". E.g. plantitle "Level 1",
     * a planid whose building title is "Block A", and three children at groupPosition give "Block
     * A • Level 1 • " followed by the plural text for 3. The record must not be null.
     */
    public static String getLocDescrFromDR(Activity activity, DataRecord dr, List<ParentWrapper<DataRecord>> data, int groupPosition)
        {
        int numObservations = getNumObservations(data, groupPosition);
        String descrNumber = null;
        try
            {
            // getQuantityString picks the plural form for numObservations and also formats the
            // same number into it; a failure is logged and leaves descrNumber null.
            descrNumber = activity.getResources().getQuantityString(R.plurals.number_of_observations, numObservations, numObservations);
            }
        catch(Exception e)
            {
            LogUtils.addToLog(CmsUtils.class.getName(),null,e);
            }

        String descr = dr.getString("plantitle");
        // Without a plan title the no_plan text is used and no building lookup is made.
        if(descr == null || descr.isEmpty())
            descr = activity.getString(R.string.no_plan);
        else
            {
            // The record's planid is passed to DB.getBuildingTitle; -1 means the record has none,
            // so no building prefix is added.
            long buildingId = dr.getLong("planid",-1L);

            if(buildingId != -1)
                {
                String buildingTitle = DB.getBuildingTitle(buildingId);

                if(buildingTitle != null && !buildingTitle.isEmpty())
                    descr = buildingTitle + " \u2022 " + descr;
                }
            }

        // The count is appended only when the plural lookup above succeeded.
        if(descrNumber != null && !descrNumber.isEmpty())
            descr += " \u2022 " + descrNumber;

        return descr;
        }

    /**
     * Builds an observation subtitle "plan • location • description", prefixed with "building • "
     * when DB.getBuildingTitle returns non-null for the planid. E.g. planid with building "Block
     * A", empty plantitle, location "2" and description "Leak" give "Block A • " plus the no_plan
     * text plus " • 2 • Leak". A null record yields null.
     */
    public static String createObsDescrFomDR(Activity activity, DataRecord obsDR)
        {
        if(obsDR != null)
            {
            String descr = obsDR.getString("observationdescription");
            if(descr == null || descr.isEmpty())
                descr = activity.getString(R.string.no_description);
            String locationnumber = obsDR.getString("location");
            String plandescr = obsDR.getString("plantitle");
            if(plandescr == null || plandescr.isEmpty())
                plandescr = activity.getString(R.string.no_plan);

            long planId = obsDR.getLong("planid",-1L);
            if(planId != -1)
                {
                String planTitle = DB.getBuildingTitle(planId);

                if(planTitle != null)
                    descr = planTitle + " \u2022 " + plandescr + " \u2022 " + locationnumber + " \u2022 " + descr;
                else
                    descr = plandescr + " \u2022 " + locationnumber + " \u2022 " + descr;
                }
            else
                descr = plandescr + " \u2022 " + locationnumber + " \u2022 " + descr;
            return descr;
            }
        return null;
        }

    //Parses a color given as "r,g,b"
    public static int parseColor(String colorString)
        {
        // E.g. "255,128,0" gives Color.rgb(255, 128, 0). Fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and a part with spaces or letters, such as " 128",
        // throws NumberFormatException, because parseInt does not trim.
        String[] parts = colorString.split(",");
        return android.graphics.Color.rgb(Integer.parseInt(parts[0]),Integer.parseInt(parts[1]),Integer.parseInt(parts[2]));
        }

    /**
     * Reads a property of the current project and parses it as "r,g,b", so the property must exist
     * in that format and a project must be open.
     */
    public static int parseColorFromProjectProperty(String group,String property)
        {
        return parseColor(ThemisApplication.getInstance().getProject().getProjectProperty(group,property));
        }

    /**
     * Rules are checked in priority order and a colour resource id is returned, not a colour
     * value. E.g. an info observation that is done and has beforeCurrentDate true is red, because
     * done only turns defects and tasks white; a controlled one is green whatever else holds.
     */
    public static int getBeamColor(int idType, boolean hasBeenControlled, boolean done, boolean beforeDueDate, boolean beforeCurrentDate)
        {
        if(hasBeenControlled)
            return R.color.green;
        if(done && (idType == CmsObservation.TYPE_DEFECT || idType == CmsObservation.TYPE_TASK))
            return R.color.white;
        if(beforeCurrentDate)
            return R.color.red;
        if(beforeDueDate)
            return R.color.yellow;

        return R.color.white;
        }

    /**
     * Resolves the resource from getBeamColor into a colour value with ContextCompat; a null
     * record gives Color.WHITE.
     */
    public static int getBeamColorFromDR(Activity activity, DataRecord obsDR)
        {
        if(obsDR != null)
            {
            boolean isCompleted = obsDR.getBoolean("controlled",false);
            boolean isSubCompleted = obsDR.getBoolean("done");
            Date dueDateDR = obsDR.getDate("duedate", ThemisApplication.getInstance().getTimeZone());
            Date currentDate = ThemisApplication.getInstance().getAppointmentInfoDate();
            // A missing due date counts as before the appointment date, so such an observation
            // gets yellow unless controlled, done or overdue applies first.
            boolean dueDateTimeIsBeforeCurrentDate = dueDateDR == null || dueDateDR.before(currentDate);
            // Compared with the current time; this flag goes in as beforeCurrentDate (red), while
            // the appointment-date flag above goes in as beforeDueDate (yellow).
            boolean dueDateIsBeforeCurrentDate = dueDateDR != null && dueDateDR.before(new Date());

            // A missing idtype is read as -1 before being narrowed to int.
            return ContextCompat.getColor(activity,getBeamColor((int)obsDR.getLong("idtype",-1L).longValue(), isCompleted, isSubCompleted, dueDateTimeIsBeforeCurrentDate, dueDateIsBeforeCurrentDate));
            }
        return Color.WHITE;
        }

    /**
     * Any exception from moveToTrash is logged and swallowed, including the NullPointerException a
     * null element causes.
     */
    public static void moveToTrash(CmsElement element)
        {
        try
            {
            element.moveToTrash();
            }
        catch(Exception e)
            {
            LogUtils.addToLog(CmsUtils.class.getName(),null,e);
            }
        }

    /**
     * E.g. PointF(10.5f, 3f) gives "POINT(10.5 3.0)", since floats print with a decimal part.
     */
    public static String toWKT(PointF point)
        {
        return "POINT("+point.x+" "+point.y+")";
        }

    /**
     * Returns null for a null WKT string, a null plan or a string that BasicGeometry.fromWKT
     * rejects with IllegalArgumentException; other exceptions from parsing are not caught. A
     * parsed geometry is passed through getCalibratedGeometry.
     */
    public static BasicGeometry getGeometryFromLocation(String wkt, CmsPlan planElement)
        {
        if(wkt != null && planElement != null)
            {
            BasicGeometry geometry = null;
            try
                {
                geometry = BasicGeometry.fromWKT(wkt);
                }
            catch(IllegalArgumentException e)
                {
                LogUtils.addToLog(CmsUtils.class.getName(),null,e);
                }

            if(geometry == null)
                return null;

            return getCalibratedGeometry(geometry, planElement);
            }
        return null;
        }

    /**
     * Gathers the location's related observations, leaves out trashed ones and sorts the rest by
     * their "number" attribute. A null location or a missing relation yields an empty list.
     */
    public static List<CmsObservation> getObservations(CmsLocation locationElement)
        {
        List<CmsObservation> foundObservations = new ArrayList<>();
        if(locationElement != null)
            {
            RelationAttribute observationsAttribute = locationElement.getRelationAttribute("observations");
            if(observationsAttribute != null)
                for(CmsElementSummary elementSummary : observationsAttribute.getElements())
                    {
                    CmsObservation ob = (CmsObservation)elementSummary.getElement();
                    if(!ob.isTrash())
                        foundObservations.add(ob);
                    }
            }

        Collections.sort(foundObservations, (o1, o2) -> {
            if(o1==null)
                return 1;
            if(o2==null)
                return -1;
            // The long difference is cast to int, e.g. numbers 3 and 7 give -4, so 3 sorts first.
            return (int)(o1.getAttributeValueLong("number") - o2.getAttributeValueLong("number"));
        });

        return foundObservations;
        }

    /**
     * Every observation that is not a check is marked done, and all of them, checks included, are
     * saved. The returned list still holds the checks. Unlike setObservationDone, no due date is
     * recomputed from repeat. A failed load gives an empty list.
     */
    public static List<CmsObservation> setAllObservationsDone(long locationId)
        {
        CmsLocation cmsLocation = loadElement(locationId);
        List<CmsObservation> completedObservations = getObservations(cmsLocation);
        for(CmsObservation observation : completedObservations)
            {
            boolean excludedFromDone = observation.isOfType(CmsObservation.TYPE_CHECK);
            if(!excludedFromDone)
                observation.setDone(true);
            observation.save();
            }
        return completedObservations;
        }

    /**
     * Makes one list row per upload: images get their own path as the picture, anything else a
     * voice icon. Returns null when the element, the name or the upload attribute is missing, and
     * an empty list when there are no uploads.
     */
    public static List<TwoLineIconItem> getUploadItemsAsList(CmsElement element, String attributeName)
        {
        if(element != null && attributeName != null)
            {
            UploadAttribute uploadAttribute = element.getUploadAttribute(attributeName);
            if(uploadAttribute != null)
                {
                List<TwoLineIconItem> uploadItems = new ArrayList<>();

                for(UploadItem uploadItem : uploadAttribute.getUploadItems())
                    {
                    TwoLineIconItem tmp = null;
                    // SimpleDateFormat with no locale argument formats the month name in the
                    // device's default locale.
                    String description = StringUtils.getString(R.string.created_on)+" "+new SimpleDateFormat("MMM dd, yyyy, HH:mm").format(uploadItem.getUploaddate());
                    if(uploadItem.isImage())
                        tmp = new TwoLineIconItem(uploadItem.getId(), uploadItem.getFilename(), description, uploadItem.getAbsolutePath());
                    else
                        tmp = new TwoLineIconItem(uploadItem.getId(), uploadItem.getFilename(), description, R.drawable.ic_keyboard_voice_black_24dp, uploadItem.getAbsolutePath());
                    tmp.setDescription(uploadItem.getFileComment());
                    uploadItems.add(tmp);
                    }
                return uploadItems;
                }
            }
        return null;
        }

    /**
     * Loads with the project's own user and casts to the type the caller expects; because of
     * erasure a wrong type only fails, with ClassCastException, at the caller's assignment. Any
     * exception during the load, such as no open project, is logged and null is returned.
     */
    public static <T extends CmsElement> T loadElement(long elementId)
        {
        try
            {
            ThemisProject project = ThemisApplication.getInstance().getProject();
            return (T)project.loadElement(elementId, project.getUser());
            }
        catch(Exception e)
            {
            LogUtils.addToLog(CmsUtils.class.getName(),"Could not load element with id "+elementId+"reason: ",e);
            }
        return null;
        }

    /**
     * The file list is built on the calling thread before the background task starts, so the task
     * only touches that list and not the attribute. Null items and null files are skipped.
     */
    public static void refreshFileSystem(UploadAttribute attr)
        {
        if(attr != null)
            {
            List<File> files = new ArrayList<>();
            for(UploadItem ui : attr.getUploadItems())
                {
                if(ui != null)
                    {
                    File f = ui.getFile();
                    files.add(f);
                    }
                }
            ThreadUtils.runOnThread(() -> {
                for(File f : files)
                    if(f != null)
                        FileUtils.makeFileDiscoverable(f, ProjectController.getInstance().getActivity());
            });
            }
        }

    /**
     * For each new FileItem, shrinks the source image into the app's external "TEMP" folder,
     * uploads the result with its comment, and, if the settings ask for it, copies the untouched
     * source into the project's image folder. Items already saved only get their comment updated.
     * The element is not saved here; callers must save it. Null or empty input returns the element
     * unchanged.
     */
    public static <T extends CmsElement> T saveFilesToElement(T element, List<FileItem> filesSelected)
        {
        if(element != null && filesSelected != null && filesSelected.size() > 0)
            {
            UploadAttribute attr = element.getUploadAttribute("files");
            if(attr != null)
                {
                for(FileItem fi : filesSelected)
                    {
                    if(fi != null)
                        {
                        if(!fi.isSaved())
                            {
                            System.out.println("PATH: "+fi.getPathFrom());
                            File tmp = new File(fi.getPathFrom());
                            File d = ProjectController.getInstance().getActivity().getExternalFilesDir("TEMP");
                            File output = new File(d,tmp.getName());
                            boolean result = false;
                            try
                                {
                                int maxSize = ThemisApplication.getInstance().getSettings().getImageUploadSize();
                                float jpgQuality = ThemisApplication.getInstance().getSettings().getImageUploadQuality();
                                // The quality setting is a fraction turned into a percent: 0.85
                                // becomes 85, and 1.2 becomes 120, which is capped to 100.
                                jpgQuality *= 100.0f;
                                int jpgQualityInt = Math.min(100, (int)jpgQuality);
                                result = ImageUtils.resizeImage(ProjectController.getInstance().getActivity(), tmp, output, maxSize, jpgQualityInt);
                                }
                            catch(Exception e)
                                {
                                LogUtils.addToLog(CmsUtils.class.getName(),"Error while resizing:",e);
                                }
                            // If resizing failed or threw, the original source file is uploaded
                            // unchanged instead.
                            if(!result)
                                {
                                output = tmp;
                                }
                            UploadItem item = attr.addUpload(output);
                            if(fi.getComment() != null)
                                item.setFileComment(fi.getComment());

                            //Create a copy of the original image in the image folder if enabled in the settings
                            try
                                {
                                if(ThemisApplication.getInstance().getSettings().getImageKeepOriginal())
                                    {
                                    File locationToSaveImage = ThemisApplication.getInstance().getProject().getImagefileLocation();

                                    // continue moves on to the next FileItem; the upload and its
                                    // comment are already in place, so only the copy is skipped.
                                    if (locationToSaveImage==null || item==null)
                                        continue;

                                    // The copy is named by the upload item's createFilename and
                                    // made from the source file, not the resized one; an existing
                                    // file of that name is left alone, so a repeated save does not
                                    // copy again.
                                    File fileToCreate = new File(locationToSaveImage, item.createFilename());
                                    if(!SAFUtils.exists(fileToCreate))
                                        {
                                        SAFUtils.copyFile(ProjectController.getInstance().getActivity(), tmp, fileToCreate);
                                        ThreadUtils.runOnThread(() -> {
                                            FileUtils.makeFileDiscoverable(fileToCreate, ProjectController.getInstance().getActivity());
                                        });
                                        }
                                    }
                                }
                            catch(Exception e)
                                {
                                LogUtils.addToLog(CmsUtils.class.getName(),"Error while creating copy of image in image orig folder:",e);
                                }
                            }
                        else if(fi.getComment() != null)
                            {
                            // An already saved item is found by its id in the same attribute and
                            // only its comment changes.
                            UploadItem item = attr.getUploadItemById(fi.getId());
                            item.setFileComment(fi.getComment());
                            }
                        }
                    }
                }
            }
        return element;
        }

    /**
     * A false result means failure, and saveElementAsTemplate then shows the failure snackbar;
     * true means the outcome was handled here: a message was shown, a dialog was opened, or a
     * direct save succeeded. Names other than the two template types return false.
     */
    public static Boolean saveAsTemplate(Activity activity, CmsElement document, String name)
        {
        if(document==null || name==null)
            return false;

        String title = document.getTitle();
        if(title == null || title.equals(""))
            {
                SnackbarUtils.show(ProjectController.getInstance().getActivity(), R.string.no_title, SnackbarUtils.LENGTH_EXTRA_LONG);
                // Returns true so that no second, failure snackbar follows the no-title message.
                return true;
            }

        long locTempGroupId = -1L;
        long locTemplateId = -1L;
        long tempId = -1L;
        if(name.equals("locationtemplate"))
            {
            CmsLocation location = (CmsLocation)document;
            // first is the location group id and second the matching location template id, or -1
            // when none matches.
            Pair<Long,Long> locTemplateParams = findLocTemplateIdByName(location);
            locTempGroupId = locTemplateParams.first;
            locTemplateId = locTemplateParams.second;

            //Only save as template if not already a template with the same name exists
            if(locTemplateId <= 0)
                return saveLocationTemplate(location, locTemplateId);
            }
        else if(name.equals("observationtemplate"))
            {
            CmsObservation observation = (CmsObservation)document;

            Pair<Long,Long> locTemplateParams = findLocTemplateIdByName(observation);
            locTempGroupId = locTemplateParams.first;
            locTemplateId = locTemplateParams.second;
            // (-1, -1) is the pair the lookups return when any exception occurred, so no location
            // template can be linked.
            if(locTemplateId == -1 && locTempGroupId == -1)
                {
                SnackbarUtils.show(ProjectController.getInstance().getActivity(), R.string.cant_save_template_without_loc,SnackbarUtils.LENGTH_EXTRA_LONG);
                return true;
                }

            tempId = findObservationTemplateId(observation, locTempGroupId, locTemplateId);

            //Only save as template if not already a template with the same name exists
            if(tempId <= 0)
                return saveObservationTemplate(observation, tempId, locTemplateId);
            }
        else
            return false;


        // The locals are reassigned above, so effectively final copies are needed for use inside
        // the lambdas.
        long finalLocTemplateId = locTemplateId;
        long finalTempId = tempId;
            // The dialog is shown on the main thread and this method returns true right away; the
            // save only runs later in saveNow when the user picks overwrite or new, and cancel
            // does nothing.
            ThreadUtils.runOnMain(() -> {
                DialogUtils.createThreeActionsDialog(activity, R.string.template_exists, R.string.overwrite_template, R.string.done_yes, R.string.done_no, R.string.new_, (dialog, which) ->
                    {
                    //Cancel
                    }, (dialog, which) ->
                    {
                    //Done
                    saveNow(activity, document, name, finalLocTemplateId, finalTempId, false);
                    }, (dialog, which) ->
                    {
                    //Save as new
                    saveNow(activity, document, name, finalLocTemplateId, finalTempId, true);
                    },true).show();
            });



        return true;
        }

    /**
     * Shows a loading dialog around the save and a snackbar if it fails. Any name other than
     * "locationtemplate" is treated as an observation template.
     */
    private static void saveNow(Activity activity, CmsElement document, String name, long locTemplateId, long tempId, boolean asNew)
        {
        ProjectController.getInstance().showLoadingDialog(R.string.saving_template);

        boolean result = true;
        if(name.equals("locationtemplate"))
            {
            result = saveLocationTemplate((CmsLocation)document, locTemplateId, asNew);
            }
        else
            {
            result = saveObservationTemplate((CmsObservation)document, tempId, locTemplateId, asNew);
            }
        if(!result)
            {
            SnackbarUtils.show(activity, R.string.snackbar_save_as_template_failed);
            }
        ProjectController.getInstance().hideLoadingDialog();
        }

    /**
     * A failed load passes null, so saveAsTemplate returns false and the failure snackbar is
     * shown.
     */
    public static void saveElementAsTemplate(Activity activity, long elementId, String typename)
        {
        saveElementAsTemplate(activity, loadElement(elementId), typename);
        }

    /**
     * Only an explicit false leads to the failure snackbar.
     */
    public static void saveElementAsTemplate(Activity activity, CmsElement sourceElement, String templateType)
        {
        Boolean result = CmsUtils.saveAsTemplate(activity, sourceElement, templateType);
        if(result != null && !result)
            SnackbarUtils.show(activity, R.string.snackbar_save_as_template_failed);
        }


    //loc template by name
    private static Pair<Long,Long> findLocTemplateIdByName(CmsLocation location)
        {
        // Order: a positive stored "templateid" wins; otherwise the location's title without its
        // bracket prefix is matched against "meta_title" of the group's location templates, e.g.
        // "[4] Hall" matches a template titled "Hall". No match gives (groupId, -1) and an
        // exception gives (-1, -1).
        try
            {
            long locTemplateId = location.getAttributeValueLong("templateid");
            RelationAttribute relationAttribute = location.getRelationAttribute("locationgroup");
            long groupId = relationAttribute.getFirstElementId();
            if(locTemplateId > 0)
                return new Pair(groupId, locTemplateId);

            List<DataRecord> allTemplates = ThemisApplication.getInstance().getProject().getTemplateManger().getLocationTemplates(groupId);
            String locTitle = getTitleWithoutNumber(location.getTitle());
            for(DataRecord dr : allTemplates)
                {
                String titleFromDr = dr.getString("meta_title");
                if(locTitle.equals(titleFromDr))
                    return new Pair(groupId, dr.getLong("meta_id"));
                }
            return new Pair(groupId, -1L);
            }
        catch(Exception e)
            {
            LogUtils.addToLog(CmsUtils.class.getName(),null,e);
            }
        // Returned on any failure.
        return new Pair(-1L,-1L);
        }

    //loc template by name
    private static Pair<Long,Long> findLocTemplateIdByName(CmsObservation observation)
        {
        // Loads the location related to the observation and delegates to the location overload; a
        // missing relation or location ends in a logged exception and (-1, -1).
        try
            {
            long locId = observation.getRelationAttribute("location").getFirstElementId();
            CmsElement location = loadElement(locId);
            return findLocTemplateIdByName((CmsLocation)location);
            }
        catch(Exception e)
            {
            LogUtils.addToLog(CmsUtils.class.getName(),null,e);
            }
        return new Pair(-1L,-1L);
        }

    //Observation template by name
    private static long findObservationTemplateId(CmsObservation observation, long templateGroupId, long locationTemplateId)
        {
        // A positive stored "templateid" wins; otherwise the title without its prefix is matched
        // against "meta_title" of the observation templates for the given group and location
        // template. No match or an exception gives -1.
        try
            {
            long templateId = observation.getAttributeValueLong("templateid");
            if(templateId > 0)
                return templateId;
            List<DataRecord> allTemplates = ThemisApplication.getInstance().getProject().getTemplateManger().getObservationTemplates(templateGroupId, locationTemplateId);
            String obsTitle = getTitleWithoutNumber(observation.getTitle());
            for(DataRecord dr : allTemplates)
                {
                String titleFromDr = dr.getString("meta_title");
                if(obsTitle.equals(titleFromDr))
                    return dr.getLong("meta_id");
                }
            }
        catch(Exception e)
            {
            LogUtils.addToLog(CmsUtils.class.getName(),null,e);
            }
        return -1L;
        }

    /**
     * Drops everything up to and including "]" plus the next character. E.g. "[3.7] Crack": index
     * 4, substring(6) gives "Crack"; a title without "]" is returned unchanged. A title ending in
     * "]" throws StringIndexOutOfBoundsException, and a null title NullPointerException; both are
     * caught and logged by the callers.
     */
    private static String getTitleWithoutNumber(String title)
        {
        int index = title.indexOf("]");
        if(index == -1)
            return title;
        else
            return title.substring(index+2);
        }

    /**
     * Never asks for a new copy; with tempId 0 or -1 a template is created anyway.
     */
    private static boolean saveLocationTemplate(CmsLocation location, long tempId)
        {
        return saveLocationTemplate(location, tempId, false);
        }

    /**
     * With a positive tempId and asNew false, the existing template is loaded and overwritten;
     * otherwise a new one is created. The template's id is then written into the location's
     * "templateid", so later lookups find it directly. Returns the template's save result; the
     * location's save result is not checked. Exceptions, such as a loaded element of another type,
     * are logged and give false.
     */
    private static boolean saveLocationTemplate(CmsLocation location, long tempId, boolean asNew)
        {
        try
            {
            CmsLocationTemplate locationTemplate = (CmsLocationTemplate)(tempId>0 && !asNew ? CmsUtils.loadElement(tempId) : ThemisApplication.getInstance().getProject().createElement("locationtemplate"));
            if(locationTemplate != null)
                {
                //Add all values to template
                locationTemplate.setAttributes(location);
                boolean result = locationTemplate.save();
                location.setAttributeValue("templateid", locationTemplate.getId()+"");
                location.save();
                return result;
                }
            }
        catch(Exception e)
            {
            LogUtils.addToLog(CmsUtils.class.getName(),null,e);
            }
        return false;
        }

    /**
     * Never asks for a new copy; with tempId 0 or -1 a template is created anyway.
     */
    private static boolean saveObservationTemplate(CmsObservation observation, long tempId, long tempGroupId)
        {
        return saveObservationTemplate(observation, tempId, tempGroupId, false);
        }

    /**
     * Same overwrite-or-create rule as saveLocationTemplate. The template is linked to the
     * location template only when tempGroupId is positive, and the observation's "templateid" is
     * then set to the template id.
     */
    private static boolean saveObservationTemplate(CmsObservation observation, long tempId, long tempGroupId, boolean asNew)
        {
        try
            {
            //Save to template
            CmsObservationTemplate observationTemplate = (CmsObservationTemplate)(tempId>0 && !asNew ? CmsUtils.loadElement(tempId) : ThemisApplication.getInstance().getProject().createElement("observationtemplate"));
            if(observationTemplate != null)
                {
                //Set the attributes
                observationTemplate.setAttributes(observation);
                //Link the template
                if(tempGroupId > 0)
                    observationTemplate.getRelationAttribute("location").add(tempGroupId);
                boolean result = observationTemplate.save();
                observation.setAttributeValue("templateid", observationTemplate.getId() + "");
                observation.save();
                return result;
                }
            }
        catch(Exception e)
            {
            LogUtils.addToLog(CmsUtils.class.getName(),null,e);
            }
        return false;
        }

    /**
     * Creates a project at the given file, copies five fields from the Project wrapper into its
     * project element, optionally imports a zip, and calls closeProject before returning. Returns
     * true once the fields are saved, even when the import failed and was only logged; false when
     * creation or the project element yields null.
     */
    public static boolean createThemisProject(File file, Project projectToCreate, String zipPath, boolean overwriteTemplates)
        {
        //Creates a project and sets its attributes from the given project data
        ThemisProject project = ThemisApplication.getInstance().createProject(file, null, false);
        if(project != null)
            {
            CmsProject settings = project.getProjectElement();
            if(settings != null)
                {
                settings.setAttributeValue("projecttitle", projectToCreate.getTitle());
                settings.setAttributeValue("projectnumber", projectToCreate.getNumber());
                settings.setAttributeValue("customer", projectToCreate.getCustomer());
                settings.setAttributeValue("info", projectToCreate.getInfo());
                settings.setAttributeValue("projectlocation", projectToCreate.getLocation());
                settings.save();

                //Import zip
                if(zipPath!=null)
                    {
                    try
                        {
                        File f = new File(zipPath);
                        // overwriteTemplates is passed through; the import result string is only
                        // logged.
                        String resultImport = project.importZip(f, overwriteTemplates, false, true, false, null);
                        LogUtils.addToLog(CmsUtils.class.getName(), "Finished importing zip with result: "+resultImport);
                        }
                    catch(Exception e)
                        {
                        LogUtils.addToLog(CmsUtils.class.getName(), null, e);
                        }
                    }

                ThemisApplication.getInstance().closeProject();

                return true;
                }
            }
        return false;
        }

    /**
     * Unchecked cast as in loadElement; needs an open project.
     */
    public static <T extends CmsElement> T createElement(String typeName)
        {
        //Creates an element of the given type
        return (T)ThemisApplication.getInstance().getProject().createElement(typeName);
        }

    /**
     * Linear search that returns the first index whose long property equals searchId, e.g. ids 4,
     * 9, 9 and searchId 9 give 1. Returns -1 for no match, a null list or property name, or
     * searchId -1.
     */
    public static int findPositionByLong(List<DataRecord> list, long searchId, String propertyName)
        {
        if(list != null && searchId != -1 && propertyName != null)
            {
            for(int i = 0; i < list.size(); i++)
                {
                DataRecord dr = list.get(i);
                if(dr.getLong(propertyName) == searchId)
                    return i;
                }
            }
        return -1;
        }

    /**
     * Single-method callback, so a lambda can implement it.
     */
    public static interface OnDeleteListener
        {
        void onDelete();
        }

    public static <T extends CmsElement> void setElementsToRelation(CmsElement parentElement, String attributeName, List<T> childElements, boolean save)
        {
        // A null list leaves the relation unchanged; an empty one clears it.
        if(parentElement != null && childElements != null)
            {
            RelationAttribute relAttr = parentElement.getRelationAttribute(attributeName);
            if(relAttr != null)
                {
                //Deletes all the other relations and adds just the given
                relAttr.clear();
                // Null entries in the list are skipped.
                for(T relation : childElements)
                    if(relation != null)
                        relAttr.add(relation);
                if(save)
                    parentElement.save();
                }
            }
        }

    /**
     * A non-check observation is marked done and its due date recomputed from its "repeat" key and
     * "repeatcount"; if that step throws, it is logged and the done flag stays set. The
     * observation is saved in every case. Returns true exactly when it is a check and was left not
     * done.
     */
    public static boolean setObservationDone(CmsObservation observation)
        {
        boolean excludedFromDone = observation.isOfType(CmsObservation.TYPE_CHECK);
        if(!excludedFromDone)
            {
            observation.setDone(true);
            try
                {
                observation.setDuedateFromRepeat(observation.getKeyAttribute("repeat").getId(), observation.getAttributeValueInt("repeatcount"));
                }
            catch(Exception e)
                {
                LogUtils.addToLog(CmsUtils.class.getName(),null,e);
                }
            }
        observation.save();
        return excludedFromDone;
        }

    /**
     * Unlike the relation setters, this saves the element at once. A null element or missing
     * attribute does nothing.
     */
    public static void deleteUploadItem(CmsElement element, String attributeName, long uploadItemId)
        {
        if(element != null)
            {
            UploadAttribute ua = element.getUploadAttribute(attributeName);
            if(ua != null)
                {
                ua.deleteUpload(uploadItemId);
                element.save();
                }
            }
        }

    /**
     * For a calibrated plan, retransforms with -1, using the plan's own geometry when its current
     * plan file is calibrated and otherwise the calibration of the calibration plan file. Null
     * arguments or an uncalibrated plan return the input unchanged.
     */
    public static BasicGeometry getCalibratedGeometry(BasicGeometry geom, CmsPlan plan)
        {
        if(plan != null && geom != null)
            {
            if(plan.isCalibrated())
                {
                return geom.retransform(-1, plan.isCurrentPlanfileCalibrated() ? plan.getGeometry() : plan.getCalibPlanfileElement().getCalibration().toGeometry());
                }
            }

        return geom;
        }

    /**
     * Mirror of getCalibratedGeometry, calling transform with 0 and the same choice of calibration
     * geometry. There are no null checks: a null plan throws NullPointerException.
     */
    public static BasicGeometry getUnCalibratedGeometry(BasicGeometry geom, CmsPlan plan)
        {
        if(plan.isCalibrated())
            {
            return geom.transform(0, plan.isCurrentPlanfileCalibrated() ? plan.getGeometry() : plan.getCalibPlanfileElement().getCalibration().toGeometry());
            }
        else
            {
            return geom;
            }
        }

    /**
     * Unlike getObservations, trashed elements are kept and the list is not sorted; a null element
     * or missing "infos" relation gives an empty list.
     */
    public static List<CmsInfo> getInfos(CmsElement element)
        {
        List<CmsInfo> infos = new ArrayList<>();
        if(element != null)
            {
            RelationAttribute ra = element.getRelationAttribute("infos");
            if(ra != null)
                {
                for(CmsElementSummary summary : ra.getElements())
                    {
                    infos.add((CmsInfo)summary.getElement());
                    }
                }
            }
        return infos;
        }
    }
