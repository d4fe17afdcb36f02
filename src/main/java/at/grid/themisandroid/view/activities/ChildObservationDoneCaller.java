/*
 * Marks one observation shown under a location in the grouped location list as done, then
 * refreshes the screens that show it. LocationListListener.onSwiped shows a loading dialog and
 * hands this caller to ThreadUtils.createObservable. runAsync calls CmsUtils.setObservationDone
 * and updates the shared DataRecord. runSync redraws the observation and location lists, removes
 * the entry when the active filter no longer matches it, and hides the loading dialog.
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
 * Task for setting observation to done
 */
class ChildObservationDoneCaller extends ObservableCaller<Void> {

    final LocationListListener listener;
    final DataRecord record;
    final int groupPosition;
    /**
     * Group and child adapter positions of the swiped row, used to redraw or remove that exact
     * child in the location list.
     */
    final int childPosition;

    ChildObservationDoneCaller(LocationListListener listener, DataRecord record, int groupPosition,
                               int childPosition) {
        this.listener = listener;
        this.record = record;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    @Override
    public void runAsync(ObservableEmitter<Void> emitter) {
        final CmsObservation obs = (CmsObservation) CmsUtils.loadElement(record.getLong("observationid"));
        if (!CmsUtils.setObservationDone(obs)) {
            record.add("done", "true");
        }
        // The record is flagged as controlled whatever setObservationDone returned.
        record.add("controlled", "TRUE");
        emitter.onComplete();
    }

    @Override
    public void runSync() {
        listener.activity.observationsScreen.updateAndScrollTo(record, false);
        listener.activity.locationsScreen.notifyChildChanged(groupPosition, childPosition);

        if (ProjectController.getInstance().getCurrentFilter() != Filter.NO_FILTER &&
                ProjectController.getInstance().getCurrentFilter() != Filter.PLAN_FILTER) {
            // If there is a filter which must disappear, remove item and update plan
            final List<Long> filteredIds = ThemisApplication.getInstance().getFilter().getFilteredObservationIds();
            final long id = record.getLong("observationid");
            // A null id list removes nothing. Otherwise an observation whose id is no longer in
            // the filtered list is taken out of both the observation list and the location list.
            if (filteredIds != null && !filteredIds.contains(id)) {
                listener.activity.observationsScreen.filterItem(id);
                // When filterChild returns true, the plan is refiltered with the record's meta_id.
                // That value is the owning location's id, because LocationListListener.onLoadData
                // groups children by it.
                if (listener.activity.locationsScreen.filterChild(groupPosition, childPosition)) {
                    final List<Long> children = new ArrayList<>();
                    children.add(record.getLong("meta_id"));
                    listener.activity.planScreen.filterAllLocations(children);
                }
            }
        }

        ProjectController.getInstance().hideLoadingDialog();
    }
}
