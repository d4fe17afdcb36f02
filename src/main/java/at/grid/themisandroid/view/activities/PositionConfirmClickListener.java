/*
 * Confirms a position chosen on the plan for MainActivity's selected location. It either moves the
 * location or, in place-on-plan mode, also links it to the current plan. On a worker thread, the
 * geometry at the plan's centre is written to the location's position attribute. The refreshed
 * location and observation records are then merged into the lists on the main thread, and the
 * lists are refiltered. The plan marker moves at once, the change-position mode is cancelled, and
 * the geometry buttons are hidden even when an exception is caught.
 */
package at.grid.themisandroid.view.activities;

import android.view.View;

import at.grid.cms.storage.DataRecord;
import at.grid.gui.BasicGeometry;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;

import java.util.List;

/**
 * Listener confirming a new location or a new position
 */
class PositionConfirmClickListener implements View.OnClickListener {

    final MainActivity activity;

    PositionConfirmClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The flag is copied before being cleared because the worker thread reads the copy after
        // this method has returned.
        final boolean placeOnPlan = activity.placeOnPlan;
        if (activity.placeOnPlan) {
            activity.placeOnPlan = false;
        }

        try {
            BasicGeometry newGeom = activity.planScreen.getCenterPosition();
            if (newGeom != null) {
                final String newPos = newGeom.toWKT();
                LogUtils.addToLog(getClass().getName(), "New Position: " + newPos);
                // Loading, saving and reloading run via runOnThread; the lists are updated on the
                // main thread.
                ThreadUtils.runOnThread(() -> {
                    final CmsLocation loc = (CmsLocation) CmsUtils.loadElement(activity.selectedLocation.getLong
                            ("meta_id"));
                    if (loc != null) {
                        loc.setAttributeValue("position", newPos);
                        if (placeOnPlan) {
                            // Set the plan as well
                            CmsUtils.setElementToRelation(loc, "plan", activity.planId, false);
                        }
                        loc.save();

                        // The records are reloaded after the save, so the list entries carry the
                        // new position.
                        final DataRecord updatedLoc = activity.loadUpdatedLoc(loc.getId());
                        final List<DataRecord> updatedObs = activity.loadUpdatedObs(loc.getId());
                        ThreadUtils.runOnMain(() -> {
                            activity.updateLists(updatedLoc, updatedObs, null);
                            activity.filterListsAsync();
                        });
                    }
                });

                // Position changed, update plan
                activity.planScreen.updateLocationUncalibrated(activity.selectedLocation, newGeom);
            }
            // Cancelled even when no centre geometry is available.
            activity.planScreen.cancelChangePosition();
        } catch (Exception e) {
            LogUtils.addToLog(getClass().getName(), null, e);
        }
        activity.hideChangeGeometryFabs();
    }
}
