/*
 * Asks MainActivity.setAllObservationsDone to mark the observations of one location as done, after
 * a right swipe on a location row is confirmed in LocationListListener.
 */
package at.grid.themisandroid.view.activities;

import at.grid.cms.storage.DataRecord;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.view.fragments.YesNoDialog;

import io.reactivex.ObservableEmitter;

/**
 * Task for setting all observations of a location to done
 */
class SetAllDoneCaller extends ObservableCaller<Void> {

    final LocationListListener listener;
    final DataRecord record;
    final YesNoDialog.OnCancelListener cancelListener;

    SetAllDoneCaller(LocationListListener listener, DataRecord record, YesNoDialog.OnCancelListener cancelListener) {
        this.listener = listener;
        this.record = record;
        this.cancelListener = cancelListener;
    }

    @Override
    public void runAsync(ObservableEmitter<Void> emitter) {
        // The location's meta_id selects the observations. Afterwards the loading dialog is
        // hidden, and the cancel listener redraws the swiped location row on the main thread.
        listener.activity.setAllObservationsDone(record.getLong("meta_id"));

        ProjectController.getInstance().hideLoadingDialog();
        cancelListener.onCancel();
    }
}
