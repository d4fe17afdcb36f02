/*
 * Picks the uploaded images that a report exports for a location, an observation or its history,
 * based on the application's image settings and the report specification's history and
 * image-integration fields. Each method returns null when no project is open, and the chosen
 * uploads go through ThemisApplication.getExportImages before being returned. getImages returns
 * observation-side images when the observation-image setting is on and location images otherwise,
 * while the other two methods each cover one side and return null when their setting is off.
 */
package at.grid.themis.ontology.export;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;

import java.util.ArrayList;

/**
 * Class with Util-Methods used in "At/grid/themis/ontology/export".
 */
public class ExportUtil {

    /**
     * Return the Uploaditems given in specification.
     * 
     * @param specification
     *            the specification
     * @param location
     *            the location
     * @param observation
     *            the observation
     * @param history
     *            the history
     * @return the images
     */
    public static ArrayList<UploadItem> getImages(final ReportSpecification specification,
            final CmsLocation location, final CmsObservation observation, final CmsHistory history) {

        // Null, not an empty list, signals a closed project, so callers must check for it.
        if (!ThemisApplication.getInstance().getProject().isOpen()) {
            return null;
        }

        UploadAttribute uploads = null;

        if (ThemisApplication.getInstance().getSettings().getImageForObservation()) {
            // && binds tighter than ||, so this reads as histories OR (EVENT mode AND an event
            // set). With exportWithHistories false, mode EVENT and event null, control falls to
            // the else branch and, since the mode is not LAST, takes observation.getUploads(true).
            if (specification.exportWithHistories || specification.exportImages == ReportSpecification.ImageIntegration.EVENT
                    && specification.event != null) {
                // history is dereferenced here, so it must be non-null whenever this branch is
                // taken.
                uploads = history.getUploadAttribute("files");
            } else {
                final ArrayList<UploadItem> images;
                if (specification.exportImages == ReportSpecification.ImageIntegration.LAST) {
                    images = observation.getLatestUploads(true);
                } else {
                    images = observation.getUploads(true);
                }
                // Returns directly; the uploads variable is only used by the history and location
                // paths.
                return ThemisApplication.getExportImages(images);
            }
        } else {
            uploads = location.getUploadAttribute("files");
        }

        return ThemisApplication.getExportImages(uploads);
    }

    /**
     * Return the Images assigned to a location.
     * 
     * @param specification
     *            the specification
     * @param location
     *            the location
     * @return the location images
     */
    public static ArrayList<UploadItem> getLocationImages(final ReportSpecification specification,
            final CmsLocation location) {

        if (!ThemisApplication.getInstance().getProject().isOpen()) {
            return null;
        }

        // Unlike getImages, no fallback is tried: with the location-image setting off, the result
        // is null.
        if (ThemisApplication.getInstance().getSettings().getImageForLocation()) {
            return ThemisApplication.getExportImages(location.getUploadAttribute("files"));
        } else {
            return null;
        }
    }

    /**
     * Return the Observation images.
     * 
     * @param specification
     *            the specification
     * @param observation
     *            the observation
     * @param history
     *            the history
     * @return the observation images
     */
    public static ArrayList<UploadItem> getObservationImages(final ReportSpecification specification,
            final CmsObservation observation, final CmsHistory history) {

        if (!ThemisApplication.getInstance().getProject().isOpen()) {
            return null;
        }

        if (ThemisApplication.getInstance().getSettings().getImageForObservation()) {
            if (specification.exportWithHistories || specification.exportImages == ReportSpecification.ImageIntegration.EVENT
                    && specification.event != null) {
                return ThemisApplication.getExportImages(history.getUploadAttribute("files"));
            } else {
                final ArrayList<UploadItem> images;
                if (specification.exportImages == ReportSpecification.ImageIntegration.LAST) {
                    images = observation.getLatestUploads(true);
                } else {
                    images = observation.getUploads(true);
                }
                return ThemisApplication.getExportImages(images);
            }
        } else {
            return null;
        }
    }
}
