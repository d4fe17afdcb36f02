/*
 * Fills and saves CMS elements for a new plan, location or observation and links them to their
 * related elements. Each method sets relations and attributes first, then saves the element, then
 * refreshes the file system for its upload attribute. Saving a location or an observation also
 * calls updateCurrentEvent on the current project.
 */
package at.grid.themisandroid.util.themis;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsPlanfile;
import at.grid.themisandroid.view.wrappers.FileItem;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class CmsElementUtils {
    /**
     * Creates the plan and links it to the building, then builds a planfile from the chosen image;
     * the planfile is saved first because its id is needed for both the planfiles relation and the
     * plan's currentplanfile attribute.
     */
    public static CmsPlan onCreatePlan(long buildingId, String title, int longSide, FileItem fileItem) {
        CmsPlan plan = (CmsPlan)CmsUtils.createElement("plan");
        CmsUtils.addElementToRelation(plan, "building", buildingId, false);
        plan.setAttributeValue("title", title);

        CmsPlanfile pf = (CmsPlanfile) CmsUtils.createElement("planfile");
        pf.getUploadAttribute("image").addUpload(new File(fileItem.getPathFrom()));
        pf.getIntegerAttribute("longside").setValue(longSide);
        // an unknown size (-1, a photo of the camera app) is read from the image by the plan
        if (fileItem.getWidth() > 0) {
            pf.getIntegerAttribute("imagewidth").setValue(fileItem.getWidth());
            pf.getIntegerAttribute("imageheight").setValue(fileItem.getHeight());
        }
        pf.getDateAttribute("uploaddate").setDate(Calendar.getInstance().getTime());
        pf.save();
        CmsUtils.refreshFileSystem(pf.getUploadAttribute("image"));

        CmsUtils.addElementToRelation(plan, "planfiles", pf.getId(), false);
        plan.getLongAttribute("currentplanfile").setValue(pf.getId());

        plan.save();

        return plan;
    }

    /**
     * A null location is returned as null with nothing saved. When createObservation is true,
     * plan, template and position are left as they are and only observations, files and infos are
     * replaced; a template id of -1 or a null point id also keeps the existing value.
     */
    public static CmsLocation onCreateLocation(CmsLocation location, boolean createObservation, long planId, String pointId, long observationTemplateId, List<CmsObservation> observations, List<FileItem> files, List<CmsInfo> infos) {
        if(location != null) {
            if(!createObservation) {
                CmsUtils.setElementToRelation(location, "plan", planId, false);
                if(observationTemplateId != -1) {
                    location.getLongAttribute("templateid").setValue(observationTemplateId);
                }
                if(pointId != null) {
                    location.setAttributeValue("position", pointId);
                }
            }
            CmsUtils.setElementsToRelation(location, "observations", observations, false);
            // saveFilesToElement returns the element to keep working with, so its result replaces
            // location before the infos are set and the element is saved.
            location = CmsUtils.saveFilesToElement(location, files);
            CmsUtils.setElementsToRelation(location, "infos", infos, false);
            location.save();
            ThemisApplication.getInstance().getProject().updateCurrentEvent();

            CmsUtils.refreshFileSystem(location.getUploadAttribute("files"));
        }
        return location;
    }

    public static CmsObservation onCreateObservation(CmsObservation observation, boolean hasLocation, long locationId, long planId, List<FileItem> files, List<CmsInfo> infos) {
        if(observation != null) {
            CmsLocation parentLocation = null;
            // Only an observation with no location yet and a real location id (not -1) is
            // attached: it takes the parent's next observation number and joins its observations
            // relation, and the parent is saved after the observation.
            if(!hasLocation && locationId != -1) {
                parentLocation = (CmsLocation) CmsUtils.loadElement(locationId);
                observation.setLocation(parentLocation);
                observation.setNumber(parentLocation.getNextObservationNumber());
                CmsUtils.addElementToRelation(parentLocation, "observations", observation, false);
            }
            observation = CmsUtils.saveFilesToElement(observation, files);
            CmsUtils.setElementsToRelation(observation, "infos", infos, false);
            CmsUtils.setElementToRelation(observation, "plan", planId, false);
            observation.save();
            if (parentLocation != null) {
                parentLocation.save();
            }
            ThemisApplication.getInstance().getProject().updateCurrentEvent();

            CmsUtils.refreshFileSystem(observation.getUploadAttribute("files"));
        }
        return observation;
    }

}
