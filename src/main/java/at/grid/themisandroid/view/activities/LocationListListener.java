/*
 * Drives MainActivity's expandable location list, where each location is a parent row and its
 * observations are child rows. onLoadData builds the groups from the current filter. Clicks open
 * the editor. Long clicks fill the activity's selection fields and show the action bottom sheet,
 * with a menu set for the kind of row. Swipes either redraw the row or start a done task. A child
 * position of -1 marks a location row throughout. ChildObservationDoneCaller and SetAllDoneCaller
 * reach back to the screens through the activity field.
 */
package at.grid.themisandroid.view.activities;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.View;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.action.Action;
import at.grid.themisandroid.util.action.ActionProvider;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.RecyclerViewUtils;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;
import at.grid.themisandroid.view.adapters.ExpandableRecyclerViewListener;
import at.grid.themisandroid.view.adapters.ParentWrapper;
import at.grid.themisandroid.view.fragments.YesNoDialog;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for location list in main activity
 */
class LocationListListener extends ExpandableRecyclerViewListener<DataRecord> {

    /**
     * Owning activity; its lists, screens, bottom sheet and selection fields are read and written
     * by the handlers here and by the done callers.
     */
    final MainActivity activity;

    LocationListListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Hides the floating action button while the list scrolls, but only when the button exists and
     * is visible.
     */
    @Override
    public void hideOnScroll() {
        if (activity.fab != null && activity.fab.getVisibility() == View.VISIBLE) {
            activity.fab.hide();
        }
    }

    @Override
    public boolean onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float
            dX, float dY, int actionState, boolean isCurrentlyActive) {
        final boolean isParent = viewHolder instanceof ParentViewHolder;
        // Parent rows get -1, the same marker used for location rows elsewhere. Location rows
        // therefore draw the done-all icon, and observation rows draw the single done icon.
        final int childAdapterPosition = !isParent ? ((ChildViewHolder)viewHolder).getChildAdapterPosition() : -1;
        int icon = R.drawable.ic_done_white_24dp;
        if (childAdapterPosition == -1) {
            icon = R.drawable.ic_done_all_white_24dp;
        }

        return RecyclerViewUtils.onSwipeBackgroundDraw(activity, c, viewHolder, dX, dY, actionState, icon);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onItemClick(int groupPosition, int childPosition) {
        // Both branches bounds-check the positions before indexing locationsList, so an
        // out-of-range position is ignored. The method returns false in every case.
        if (childPosition == -1) {
            // Clicked on location
            if (groupPosition >= activity.locationsList.size() || groupPosition < 0) {
                return false;
            }

            EditEleActivity.startEditLoc(activity, activity.locationsList.get
                    (groupPosition).getEle().getLong("meta_id"));
        } else {
            // Clicked on observations
            if (groupPosition >= activity.locationsList.size() || groupPosition < 0 ||
                    childPosition >= activity.locationsList.get(groupPosition).getChildList().size()
                    || childPosition < 0) {
                return false;
            }

            final DataRecord rec = activity.locationsList.get(groupPosition)
                    .getChildList().get(childPosition);
            // The editor title is the location number in brackets followed by the location name,
            // for example [12] Entrance.
            final String locObsName = "[" + rec.getString("locnumber") + "] " + rec.getString
                    ("location");
            EditEleActivity.startEditObs(activity, rec.getLong("observationid"), locObsName);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onItemLongClick(int groupPosition, int childPosition) {
        // The sheet opens only when it is not already showing and the activity reports it ready.
        // Otherwise nothing changes and false is returned.
        if (childPosition == -1) {
            // Clicked on location
            if (!activity.bottomSheet.isSheetShowing() && activity.isSheetReady()) {
                // These selection fields tell MainActivity which row the sheet acts on.
                // listItemLoc true means listItemId holds a location meta_id.
                activity.listItemPos = groupPosition;

                final DataRecord rec = activity.locationsList.get(groupPosition)
                        .getEle();
                activity.listItemId = rec.getLong("meta_id");
                activity.listItemLoc = true;
                activity.listActionSheetView.setTitle("[" + rec.getLong("number") + "] " + rec
                        .getString("location"));
                final Menu menu = activity.listActionSheetView.getMenu();

                menu.findItem(R.id.add_observation).setVisible(true);
                // A location with a positive planid is already on a plan, so it can be viewed
                // there. Otherwise only placing it on a plan is offered.
                if (rec.getLong("planid") > 0) {
                    menu.findItem(R.id.view_on_plan).setVisible(true);
                    menu.findItem(R.id.place_on_plan).setVisible(false);
                } else {
                    menu.findItem(R.id.view_on_plan).setVisible(false);
                    menu.findItem(R.id.place_on_plan).setVisible(true);
                }
                menu.findItem(R.id.all_done).setVisible(true);
                menu.findItem(R.id.set_done).setVisible(false);
                menu.findItem(R.id.delete).setVisible(true);
                menu.findItem(R.id.save_as_template).setVisible(!ThemisLicense.isSpecialApplication(ThemisApplication
                        .getInstance()) && ThemisApplication.getInstance().isUserAdministrator());
                menu.findItem(R.id.copy_location).setVisible(true);
                // Disable some menu items for buildings
                //noinspection ConstantConditions
                if (rec.getBoolean("building")) {
                    menu.findItem(R.id.delete).setVisible(false);
                    menu.findItem(R.id.save_as_template).setVisible(false);
                    menu.findItem(R.id.copy_location).setVisible(false);
                }

                // The checklist entry depends on the whole observation list being non-empty, not
                // on this location's own children.
                menu.findItem(R.id.show_checklist).setVisible(!activity.observationsList.isEmpty());

            } else {
                return false;
            }
        } else {
            // Clicked on observation
            if (!activity.bottomSheet.isSheetShowing() && activity.isSheetReady()) {
                activity.listItemPos = groupPosition;
                activity.listItemPosChild = childPosition;

                final DataRecord rec = activity.locationsList.get(groupPosition)
                        .getChildList().get(childPosition);
                // For an observation row, listItemId holds the observation id rather than the
                // location meta_id, and listItemLoc is false.
                activity.listItemId = rec.getLong("observationid");
                activity.listItemLoc = false;
                activity.listActionSheetView.setTitle(CmsUtils.getObsTitleFromDR(rec));
                final Menu menu = activity.listActionSheetView.getMenu();

                menu.findItem(R.id.add_observation).setVisible(false);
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
            } else {
                return false;
            }
        }

        // Shared tail for both kinds of row: refresh the menu after the visibility changes, then
        // show the sheet over the content.
        activity.listActionSheetView.updateMenu();
        activity.bottomSheet.setInterceptContentTouch(true);
        activity.bottomSheet.setPeekSheetTranslation(-1f);
        activity.bottomSheet.showWithSheetView(activity.listActionSheetView);
        return true;
    }

    @Override
    public List<ParentWrapper<DataRecord>> onLoadData() {
        List<ParentWrapper<DataRecord>> adapterData = new ArrayList<>();

        // Locations come from the active filter, which is passed the columns ele.prenumber,
        // ele.number and ele.postnumber. The groups follow the order in which the filter returns
        // them.
        List<DataRecord> loc = ThemisApplication.getInstance().getFilter().getFilteredLocations("ele" +
                ".prenumber,ele.number,ele.postnumber");
        final boolean showBuildings = ThemisApplication.getInstance().getSettings().getShowBuildingsInLocList();
        final LongSparseArray<Integer> locationHashMap = new LongSparseArray<>();
        for (DataRecord rec : loc) {
            //noinspection ConstantConditions
            if (!showBuildings && rec.getBoolean("building", false)) {
                continue;
            }

            adapterData.add(new ParentWrapper<>(rec, new ArrayList<>()));
            final long plan = rec.getLong("planid", -1L);
            if (plan != -1L) {
                // Counts the shown locations per plan id; for example, three locations on plan 7
                // and one on plan 9 give {7: 3, 9: 1}. Locations without a planid default to -1
                // and are not counted, and skipped buildings never reach this line.
                locationHashMap.put(plan, locationHashMap.get(plan, 0) + 1);
            }
        }

        // The per-plan counts are published through ActionProvider as an UPDATE_NUM_LOCATIONS
        // action.
        ActionProvider.getInstance().invoke(Action.UPDATE_NUM_LOCATIONS.setIntegerMap(locationHashMap));

        List<DataRecord> obs = ThemisApplication.getInstance().getFilter().getFilteredObservations(null, "observation" +
                ".idelement >= 0L");
        if (obs != null) {
            // Each observation is attached to every group whose location meta_id equals the
            // observation's meta_id, compared by value with equals. Observations whose location
            // was skipped or filtered out are dropped. The nested loop costs locations times
            // observations.
            for (DataRecord rec : obs) {
                for (ParentWrapper<DataRecord> el : adapterData) {
                    if (el.getEle().getLong("meta_id").equals(rec.getLong("meta_id"))) {
                        el.getChildList().add(rec);
                    }
                }
            }
        }

        // The activity title gets the number of location groups, not the number of observations.
        activity.updateActivityTitle(adapterData.size());

        return adapterData;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos;
        int childPos;
        // Parent rows get a child position of -1, so the branch below handles locations on one
        // side and observations on the other.
        if (viewHolder instanceof ParentViewHolder) {
            pos = ((ParentViewHolder)viewHolder).getParentAdapterPosition();
            childPos = -1;
        } else {
            pos = ((ChildViewHolder)viewHolder).getParentAdapterPosition();
            childPos = ((ChildViewHolder)viewHolder).getChildAdapterPosition();
        }

        if (childPos == -1) {
            // A left swipe starts no task; it only notifies the adapter, so the swiped row is
            // drawn again.
            if (direction == ItemTouchHelper.LEFT) {
                ThreadUtils.runOnMain(() -> {
                    activity.locationsScreen.notifyParentChanged(pos);
                });
            } else {
                final int fPos = pos;
                // Shared by the dialog's cancel path and by SetAllDoneCaller after its work, so
                // the swiped location row is redrawn on the main thread in both cases.
                final YesNoDialog.OnCancelListener onCancelListener = () -> ThreadUtils.runOnMain(() -> activity.locationsScreen.notifyParentChanged(fPos));

                final DataRecord ele = activity.locationsScreen.getData().get(pos)
                        .getEle();
                YesNoDialog.show(activity, ele.getString("meta_title"), activity.getString(R
                                .string.set_all_done),
                        (dialogInterface, i) -> {
                            // On confirmation the loading dialog is shown first. SetAllDoneCaller
                            // hides it once setAllObservationsDone has run.
                            ProjectController.getInstance().showLoadingDialog(R.string.updating_observations);
                            ThreadUtils.createObservable(new SetAllDoneCaller(this, ele, onCancelListener));
                        }, onCancelListener);
            }
        } else {
            if (direction == ItemTouchHelper.LEFT) {
                ThreadUtils.runOnMain(() -> {
                    activity.locationsScreen.notifyChildChanged(pos, childPos);
                });
            } else {
                // A right swipe on an observation needs no confirmation. The loading dialog shown
                // here is hidden by ChildObservationDoneCaller.runSync.
                final DataRecord record = activity.locationsList.get(pos)
                        .getChildList().get(childPos);
                ProjectController.getInstance().showLoadingDialog(R.string.updating_observation);
                ThreadUtils.createObservable(new ChildObservationDoneCaller(this, record, pos, childPos));
            }
        }
    }

    @Override
    public void showOnScroll() {
        // Shows the floating action button again after scrolling, but only when the button exists
        // and is hidden.
        if (activity.fab != null && activity.fab.getVisibility() != View.VISIBLE) {
            activity.fab.show();
        }
    }
}
