/*
 * Drives MainActivity's flat observation list. onLoadData takes the filtered observations and
 * drops those belonging to buildings. Clicks open the observation editor, and long clicks fill the
 * activity's selection fields and show the action bottom sheet. A right swipe starts
 * ObservationDoneCaller, which refreshes both lists afterwards.
 */
package at.grid.themisandroid.view.activities;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.RecyclerViewUtils;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewScreenListener;

import java.util.List;

/**
 * Listener for the observation list
 */
class ObservationListListener extends CmsRecyclerViewScreenListener<DataRecord> {

    /**
     * Owning activity; ObservationDoneCaller also reads it to reach the screens.
     */
    final MainActivity activity;

    ObservationListListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float
            dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Every row here is an observation, so the single done icon is drawn.
        return RecyclerViewUtils.onSwipeBackgroundDraw(activity, c, viewHolder, dX, dY, actionState, R.drawable
                .ic_done_white_24dp);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(int position) {
        // A position past the end of the list is ignored.
        if (position >= activity.observationsList.size()) {
            return;
        }

        final DataRecord rec = activity.observationsList.get(position);

        // The editor title is the location number in brackets followed by the location name.
        final String locObsName = "[" + rec.getString("locnumber") + "] " + rec.getString
                ("location");
        EditEleActivity.startEditObs(activity, rec.getLong("observationid"), locObsName);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onItemLongClick(int position) {
        // The sheet opens only when it is not already showing and the activity reports it ready.
        // Otherwise the method returns false and leaves the selection fields unchanged.
        if (!activity.bottomSheet.isSheetShowing() && activity.isSheetReady()) {
            // Here listItemPos indexes the flat observation list, listItemId holds the observation
            // id, and listItemLoc false marks the row as an observation.
            activity.listItemPos = position;

            final DataRecord rec = activity.observationsList.get(position);
            activity.listItemId = rec.getLong("observationid");
            activity.listItemLoc = false;
            activity.listActionSheetView.setTitle(CmsUtils.getObsTitleFromDR(rec));
            final Menu menu = activity.listActionSheetView.getMenu();

            menu.findItem(R.id.add_observation).setVisible(false);
            // view_on_plan is offered only for observations with a positive planid. Placing,
            // all-done, adding and copying are hidden for observation rows.
            if (rec.getLong("planid") > 0) {
                menu.findItem(R.id.view_on_plan).setVisible(true);
            } else {
                menu.findItem(R.id.view_on_plan).setVisible(false);
            }
            menu.findItem(R.id.place_on_plan).setVisible(false);
            menu.findItem(R.id.all_done).setVisible(false);
            menu.findItem(R.id.set_done).setVisible(true);
            menu.findItem(R.id.delete).setVisible(true);
            menu.findItem(R.id.copy_location).setVisible(false);
            menu.findItem(R.id.save_as_template).setVisible(!ThemisLicense.isSpecialApplication(ThemisApplication
                    .getInstance()) && ThemisApplication.getInstance().isUserAdministrator());

            activity.listActionSheetView.updateMenu();
            activity.bottomSheet.setInterceptContentTouch(true);
            activity.bottomSheet.setPeekSheetTranslation(-1f);
            activity.bottomSheet.showWithSheetView(activity.listActionSheetView);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<DataRecord> onLoadData() {
        // Uses the same filter query that the location list uses for its children.
        List obs = ThemisApplication.getInstance().getFilter().getFilteredObservations(null, "observation" +
                ".idelement >= 0L");

        final boolean showBuildings = ThemisApplication.getInstance().getSettings().getShowBuildingsInLocList();
        for (int i = 0; i < obs.size(); i++) {
            final DataRecord rec = (DataRecord)obs.get(i);
            if (!showBuildings) {
                //noinspection ConstantConditions
                if (rec.getBoolean("building", false)) {
                    // Removing in place shifts later elements left, so i is stepped back to check
                    // the element that moved into slot i. For example, with [building A, B], A is
                    // removed at i = 0, i becomes -1, and the next pass checks B at 0.
                    obs.remove(i);
                    i--;
                }
            }
        }

        if (obs != null) {
            // The activity title gets the number of observations left after buildings are removed.
            activity.updateActivityTitle(obs.size());
        }

        return obs;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        final int pos = viewHolder.getAdapterPosition();

        // A left swipe only redraws the row and starts no task.
        if (direction == ItemTouchHelper.LEFT) {
            ThreadUtils.runOnMain(() -> {
                activity.observationsScreen.notifyItemChanged(pos);
            });
            return;
        }

        // A right swipe marks the observation done without confirmation. The loading dialog shown
        // next is hidden by ObservationDoneCaller.runSync.
        final DataRecord record = activity.observationsList.get(pos);

        ProjectController.getInstance().showLoadingDialog(R.string.updating_observation);
        ThreadUtils.createObservable(new ObservationDoneCaller(this, record, pos));
    }
}
