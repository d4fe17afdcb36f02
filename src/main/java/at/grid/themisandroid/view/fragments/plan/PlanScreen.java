/*
 * Shows one plan and its locations by wrapping a PlanView. changePlan picks the plan id and the
 * location to focus, clearing the isInitialized and isPlacing flags. init then starts the load
 * once per plan. placeLocationsOnPlan loads the plan element and queries its locations under the
 * current filter. It places them either on the calling thread, when a TaskListener is given, or in
 * parallel on a thread pool. It then loads the plan image on the main thread. When parallel
 * placement finishes, onPlaceLocationsComplete focuses the requested location as soon as the
 * PlanView is ready. Most other public methods pass straight to the PlanView and do nothing while
 * it is null.
 */
package at.grid.themisandroid.view.fragments.plan;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.grid.cms.content.UploadItem;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.BasicGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsPlanfile;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.Filter;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.view.PlanView;
import at.grid.themisandroid.view.activities.MainActivity;
import at.grid.themisandroid.view.activities.UriRequestActivity;
import at.grid.themisandroid.view.fragments.TagFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PlanScreen extends TagFragment {
    private final String TAG = "plan_screen";
    private static final int[] ITEM_DRAWABLES = {R.drawable.ic_map_pin_white, R.drawable.ic_vector_polyline,
            R.drawable.ic_vector_square};

    /**
     * Set to -1 by the failure path of placeLocationsOnPlan.
     */
    private long planId;
    private CmsPlan plan;
    /**
     * Location to focus and open after loading; -1 means none.
     */
    private long locationId;

    private MainActivity locationSheetCallback;

    private PlanView planView;

    /**
     * isInitialized becomes true only after all locations are placed. isPlacing is true while a
     * load is running. Together they make init start at most one load per plan.
     */
    private boolean isInitialized = false;
    private boolean isPlacing = false;

    private OnPlanTouchedListener listener;

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Runs on the main thread once the parallel placement completes. If the PlanView is not ready
     * yet, the focus step is deferred to its ready callback and the view is asked to close the
     * loading dialog itself. isReady is checked again right after registering, in case the view
     * became ready meanwhile; in that case the dialog is closed here and the view's flag is
     * cleared. The location is focused here only when the view is ready.
     */
    private void onPlaceLocationsComplete() {
        isInitialized = true;
        isPlacing = false;
        planView.postInvalidate();
        boolean showPlan;
        if (planView != null && !planView.isReady()) {
            planView.setHideLoadingDialog(true);
            planView.setReadyCallback(() -> this.viewOnPlan(locationId, locationSheetCallback));
            showPlan = planView.isReady();
            if (showPlan) {
                ProjectController.getInstance().hideLoadingDialog();
                planView.setHideLoadingDialog(false);
            }
        } else {
            ProjectController.getInstance().hideLoadingDialog();
            showPlan = planView.isReady();
        }
        if (showPlan) {
            viewOnPlan(locationId, locationSheetCallback);
        }
    }

    /**
     * Spreads placement over one pool thread per CPU. Records are grouped round-robin: with 4
     * CPUs, records 0 to 9 get keys 0,1,2,3,0,1,2,3,0,1, and each group is mapped on the pool, so
     * PlanView.placeLocation runs concurrently. Its results are ignored. Both the error and the
     * completion handlers run on the main thread and shut the pool down. On error only isPlacing
     * is cleared, so isInitialized stays false and a later init starts the load again.
     */
    private void placeLocationsAsync(List<DataRecord> result, Set<Long> filterIds) {
        int cpus = Runtime.getRuntime().availableProcessors();

        AtomicInteger counter = new AtomicInteger();

        ExecutorService executor = Executors.newFixedThreadPool(cpus);
        Scheduler scheduler = Schedulers.from(executor);

        Observable.fromIterable(result).groupBy(x -> counter.getAndIncrement() % cpus).subscribeOn(scheduler).flatMap(group -> {
            return group.subscribeOn(scheduler).map(record -> {
               return planView.placeLocation(record, plan, false, filterIds);
            });
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
            //Empty
        }, throwable -> {
            executor.shutdown();
            LogUtils.addToLog(getClass().getName(), null, throwable);
            isPlacing = false;
            ProjectController.getInstance().hideLoadingDialog();
        }, () -> {
            executor.shutdown();
            onPlaceLocationsComplete();
        });
    }

    /**
     * Runs the blocking loader on a new thread with no TaskListener, which selects the parallel
     * path. The emitter never emits or completes, and the subscription has no handlers.
     */
    private void placeLocationsOnPlan() {
        Observable.create((ObservableEmitter<Object> emitter) -> {
            placeLocationsOnPlan(null);
        }).subscribeOn(Schedulers.newThread()).subscribe();
    }

    /**
     * Places records one by one on the calling thread. Unlike the parallel path it closes no
     * dialog and focuses no location.
     */
    private void placeLocationsSync(List<DataRecord> result, Set<Long> filterIds) {
        for (DataRecord record : result) {
            planView.placeLocation(record, plan, false, filterIds);
        }
        isInitialized = true;
        isPlacing = false;
    }

    public void addPointToTempLocation(BasicGeometry rel, boolean runOnMainThread) {
        if (planView != null) {
            planView.addPointToTempLocation(rel, plan, runOnMainThread);
        }
    }

    public void cancelChangePosition() {
        if (planView != null) {
            planView.cancelChangePosition();
        }
    }

    public void cancelPlaceLocation() {
        if (planView != null) {
            planView.cancelPlaceLocation();
            hideArcMenu();
        }
    }

    /**
     * Call this before init. Clearing both flags makes the next init load the new plan from
     * scratch, and plan stays null until it is loaded.
     */
    public void changePlan(long idElement, long locationId, MainActivity locationSheetCallback) {
        isInitialized = false;
        isPlacing = false;
        plan = null;
        this.planId = idElement;
        this.locationId = locationId;
        this.locationSheetCallback = locationSheetCallback;
        if (planView != null) {
            planView.reset();
        }
    }

    public void changePosition(DataRecord record) {
        if (planView != null) {
            planView.changePosition(record);
        }
    }

    /**
     * Export happens only after every location has been placed.
     */
    public void exportPlanToFile(UriRequestActivity requestActivity, File temp) {
        if (isInitialized && planView != null) {
            planView.exportToFile(requestActivity, temp);
        }
    }

    public void filterAllLocations(List<Long> ids) {
        if(planView != null) {
            planView.filterAllLocations(ids);
        }
    }

    public void filterLocations(Set<Long> disconnected) {
        if (planView != null) {
            planView.filterLocations(disconnected);
        }
    }

    /**
     * planView must already exist here. Returns null when the view reports no center point.
     */
    public BasicGeometry getCenterPosition() {
        return getGeometryFromPoint(planView.getSCenterPosition());
    }

    /**
     * Passes the uncalibrated center from getGeometryFromPoint through calibration for the current
     * plan.
     */
    public BasicGeometry getCenterPositionCalibrated() {
        BasicGeometry rel = getGeometryFromPoint(planView.getSCenterPosition());
        if (rel != null) {
            rel = CmsUtils.getCalibratedGeometry(rel, plan);
        }
        return rel;
    }

    /**
     * Converts the point to WKT, parses it, then maps it to uncalibrated coordinates of the
     * current plan. Returns null if the point is null or the WKT does not parse.
     */
    public BasicGeometry getGeometryFromPoint(PointF center) {
        if (center != null) {
            BasicGeometry geom = BasicGeometry.fromWKT(CmsUtils.toWKT(center));
            if (geom != null) {
                return CmsUtils.getUnCalibratedGeometry(geom, plan);
            }
        }
        return null;
    }

    public BasicGeometry getPlaceGeometry() {
        if (planView != null && planView.isPositionSelected()) {
            return getCenterPosition();
        }
        return null;
    }

    public CmsPlan getPlan() {
        return plan;
    }

    public BasicGeometry getSelectedPosition() {
        return getGeometryFromPoint(planView.getSSelectedPosition());
    }

    public void hideArcMenu() {

    }

    /**
     * isPlacing is set before the work starts, so calls made while a load runs, or after it has
     * finished, start nothing.
     */
    public void init(boolean showLoadingDialog) {
        if (!isInitialized && !isPlacing) {
            isPlacing = true;
            if (showLoadingDialog) {
                ProjectController.getInstance().showLoadingDialog(R.string.loading_plan);
            }
            placeLocationsOnPlan();
        }
    }

    public boolean isChangePosition() {
        if (planView != null) {
            return planView.isChangePosition();
        }
        return false;
    }

    public boolean isPlaceLocation() {
        if (planView != null) {
            return planView.isPlaceLocation();
        }
        return false;
    }

    public boolean isPoint(DataRecord dataRecord) {
        if (planView != null) {
            return planView.isPoint(dataRecord);
        }
        return false;
    }

    public int numLocations() {
        if (planView != null) {
            return planView.numLocations();
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.plan_screen, container, false);

        planView = view.findViewById(R.id.attribute_plan_image);
        planView.setOnPlanTouchedListener(listener);

        return view;
    }

    public void placeLocation(DataRecord record) {
        planView.placeLocation(record, plan, true, null);
    }

    /**
     * Blocks on database and file access, so callers run it off the main thread. A non-null
     * taskListener selects the synchronous path and is also handed to PlanView.loadImage.
     */
    public void placeLocationsOnPlan(TaskListener taskListener) {
        boolean isSync = taskListener != null;

        ThemisProject tp = ThemisApplication.getInstance().getProject();

        plan = (CmsPlan) tp.loadElement(planId, tp.getUser());
        String path = null;

        List<DataRecord> result = null;
        if (plan != null) {
            ThemisFilter filter = ThemisApplication.getInstance().getFilter();
            Filter curFilter = ProjectController.getInstance().getCurrentFilter();

            // For these five filters the global filter is cleared first, so the first search
            // returns every location on the plan.
            if (curFilter == Filter.DEFECT_FILTER || curFilter == Filter.TODO_FILTER || curFilter == Filter.DEFECT_CHECK_FILTER || curFilter == Filter.DUEDATE_FILTER || curFilter == Filter.EVENT_FILTER) {
                ThemisApplication.getInstance().getFilter().clearAll();
            }

            CmsSqlSearch search = ThemisApplication.getInstance().getFilter().getSearchLocation(true);

            search.addWhere("plan.idelement = " + planId);

            result = search.search().getResult();

            // For those filters the named filter is applied next, and a second search collects the
            // meta_id of each matching location. placeLocation receives this set. For any other
            // filter the set stays null.
            Set<Long> filteredLocations = null;
            if (curFilter == Filter.DEFECT_FILTER || curFilter == Filter.TODO_FILTER || curFilter == Filter.DEFECT_CHECK_FILTER || curFilter == Filter.DUEDATE_FILTER || curFilter == Filter.EVENT_FILTER) {
                curFilter.setFilter(filter);

                CmsSqlSearch search2 = ThemisApplication.getInstance().getFilter().getSearchLocation(true);
                search2.addWhere("plan.idelement = " + planId);

                filteredLocations = new HashSet<>();
                for (DataRecord record : search2.search().getResult()) {
                    if (record != null) {
                        filteredLocations.add(record.getLong("meta_id"));
                    }
                }
            }

            // In the parallel path placement is only started here, so the image request below may
            // be made while locations are still being placed.
            if (isSync) {
                placeLocationsSync(result, filteredLocations);
            } else {
                placeLocationsAsync(result, filteredLocations);
            }

            try {
                // The image path comes from the first upload item of the current planfile's
                // "image" attribute. Any exception is logged and leaves path null.
                CmsPlanfile planfile = plan.getCurrentPlanfileElement();
                if (planfile != null) {
                    UploadItem uploadItem = planfile.getUploadAttribute("image").getFirstUploadItem();
                    if (uploadItem != null) {
                        path = uploadItem.getAbsolutePath();
                        String finalPath = path;
                        ThreadUtils.runOnMain(() -> {
                            planView.loadImage(finalPath, taskListener);
                        });
                    }
                }
            } catch (Exception e) {
                LogUtils.addToLog(getClass().getName(), null, e);
            }
        }

        // path is null when the plan is missing, has no planfile or upload, or threw above. The
        // fragment then closes the dialog, resets itself to plan -1, and reports the failure on
        // the UI thread if it is still attached.
        if (path == null) {
            ProjectController.getInstance().hideLoadingDialog();
            changePlan(-1, -1, null);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onLoadPlanFailed(activity.getString(R.string.failed_to_load_plan));
                    }
                });
            }
        } else {
            // Parallel path only. The location count is stored under the project path, an
            // underscore and the plan id. For project path P and plan 42 the key is "P_42".
            // MainActivity is then told to refresh that plan's list entry.
            if (!isSync) {
                if (result != null) {
                    int numLocations = result.size();

                    LocalSettings.getInstance(getActivity()).setIntPrefByKey(ProjectController.getInstance().getProjectPath() + "_" + plan.getId(), numLocations);

                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.planListUpdateChild(plan.getId());
                    }
                }
            }
        }
    }

    public void removeLocation(CmsLocation location) {
        if (location != null) {
            planView.removeLocation(location);
        }
    }

    public void resetFilter() {
        if (planView != null) {
            planView.resetFilter();
        }
    }

    public void resetSizesForExport(Activity activity) {
        planView.resetSizesForExport(activity);
    }

    /**
     * If the location is not on the plan yet, it is looked up with the current location search.
     * When found, it is placed at the current view center, put into change-position mode and
     * handed to the listener. null is then returned, so no sheet is opened. When it is not found,
     * selection falls through to the PlanView. An id of -1 or a missing view gives null.
     */
    public DataRecord selectLocation(long idElement) {
        if (planView != null) {
            if (idElement != -1) {
                if (!planView.isLocationOnPlan(idElement)) {
                    CmsSqlSearch search = ThemisApplication.getInstance().getFilter().getSearchLocation(true);
                    search.addWhere("ele.idelement = " + idElement);

                    List<DataRecord> records = search.search().getResult();

                    if (records.size() > 0) {
                        DataRecord record = records.get(0);
                        BasicGeometry plc = getCenterPosition();
                        record.add("position", plc.toWKT());
                        placeLocation(record);
                        changePosition(record);
                        listener.placeOnPlan(record);
                        return null;
                    }
                }
                return planView.selectLocation(idElement);
            }
        }
        return null;
    }

    public void setLocationSheetCallback(MainActivity locationSheetCallback) {
        this.locationSheetCallback = locationSheetCallback;
    }

    /**
     * Kept so that onCreateView can attach it if the view is created later.
     */
    public void setOnPlanTouchedListener(OnPlanTouchedListener onPlanTouchedListener) {
        this.listener = onPlanTouchedListener;
        if (planView != null) {
            planView.setOnPlanTouchedListener(onPlanTouchedListener);
        }
    }

    public void setSizesForExport(Activity activity) {
        planView.setSizesForExport(activity);
    }

    public void showArcMenu() {
        listener.onPoint();
    }

    public void updateIconSize(float iconSize) {
        if (planView != null) {
            planView.updateIconSize(iconSize);
        }
    }

    public void updateLabelType(int labelType) {
        if (planView != null) {
            planView.updateLabelType(labelType);
        }
    }

    public void updateLocation(DataRecord record, BasicGeometry geometry) {
        if(record != null) {
            planView.updateLocation(record, geometry);
        }
    }

    /**
     * Converts the given geometry with the plan's calibration before passing it on; a null
     * geometry is passed as null.
     */
    public void updateLocationUncalibrated(DataRecord record, BasicGeometry geometry) {
        if(record != null) {
            BasicGeometry rel = null;
            if(geometry != null) {
                rel = CmsUtils.getCalibratedGeometry(geometry, plan);
            }
            planView.updateLocation(record, rel);
        }
    }

    public void updatePlan() {
            if (planView != null) {
                planView.postInvalidate();
            }
    }

    public void updatePointSize(float pointSize) {
        if (planView != null) {
            planView.updatePointSize(pointSize);
        }
    }

    public void updateTransparency(int dotAlpha) {
        if (planView != null) {
            planView.updateTransparency(dotAlpha);
        }
    }

    /**
     * Clears the selection and change-position mode before selecting. The location sheet opens
     * only when a record comes back, which selectLocation does not return for a location it has
     * just placed.
     */
    public void viewOnPlan(long idLocation, MainActivity locationSheetCallback) {
        if (idLocation != -1) {
            if (planView != null) {
                planView.setPositionSelected(false);
                planView.cancelChangePosition();
            }
            DataRecord record = selectLocation(idLocation);
            if (locationSheetCallback != null && record != null) {
                locationSheetCallback.showLocationMenuSheetView(record);
            }
        }
    }

    /**
     * Given to the synchronous load and passed to PlanView.loadImage.
     */
    public interface TaskListener {
         void onFinished();
    }

    /**
     * Receives plan touch and mode events. This fragment calls placeOnPlan, onPoint and
     * onLoadPlanFailed, and hands the listener to the PlanView.
     */
    public interface OnPlanTouchedListener {
        void onArea();
        void onLine();
        void onPoint();
        void onPositionSelected();
        void onPositionUnselected();

        void onLocationsSelected(List<DataRecord> records);
        void onLocationSelected(DataRecord record);

        void placeOnPlan(DataRecord record);

        void onLoadPlanFailed(String reason);
    }
}
