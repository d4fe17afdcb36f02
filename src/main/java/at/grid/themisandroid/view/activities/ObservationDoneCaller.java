/*
 * Marks one observation from the flat observation list as done, then refreshes the screens that
 * show it. ObservationListListener.onSwiped shows a loading dialog and hands this caller to
 * ThreadUtils.createObservable. runAsync calls CmsUtils.setObservationDone and updates the shared
 * record. runSync redraws both lists, removes the entry where the active filter no longer matches
 * it, and hides the loading dialog.
 */
package at.grid.themisandroid.view.activities;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themisandroid.controller.Filter;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.themis.CmsUtils;

import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Task for marking an observation as done
 */
class ObservationDoneCaller extends ObservableCaller<Void> {

    final ObservationListListener listener;
    final DataRecord record;
    /**
     * Adapter position of the swiped row in the flat observation list.
     */
    final int position;

    ObservationDoneCaller(ObservationListListener listener, DataRecord record, int position) {
        this.listener = listener;
        this.record = record;
        this.position = position;
    }

    @Override
    public void runAsync(ObservableEmitter<Void> emitter) {
        final CmsObservation obs = (CmsObservation) CmsUtils.loadElement(record.getLong("observationid"));
        if (!CmsUtils.setObservationDone(obs)) {
            record.add("done", "true");
        }
        // Set whatever setObservationDone returned.
        record.add("controlled", "TRUE");
        emitter.onComplete();
    }

    @Override
    public void runSync() {
        listener.activity.observationsScreen.notifyItemChanged(position);
        // The location list is updated by record rather than by position, because this position
        // belongs to the flat list.
        listener.activity.locationsScreen.updateChild(record);
        if (ProjectController.getInstance().getCurrentFilter() != Filter.NO_FILTER &&
                ProjectController.getInstance().getCurrentFilter() != Filter.PLAN_FILTER) {
            // If there is a filter which must disappear, remove item and update plan
            final List<Long> filteredIds = ThemisApplication.getInstance().getFilter().getFilteredObservationIds();
            final long id = record.getLong("observationid");
            if (filteredIds != null && !filteredIds.contains(id)) {
                listener.activity.observationsScreen.filterItem(id);
                // Here the child is found by observation id. When filterChild returns true,
                // planScreen.filterAllLocations is called with the record's meta_id.
                if (listener.activity.locationsScreen.filterChild(id)) {
                    final List<Long> children = new ArrayList<>();
                    children.add(record.getLong("meta_id"));
                    listener.activity.planScreen.filterAllLocations(children);
                }
            }
        }

        ProjectController.getInstance().hideLoadingDialog();
    }
}
