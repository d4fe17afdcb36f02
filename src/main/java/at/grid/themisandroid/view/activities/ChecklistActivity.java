/*
 * Steps through the filtered observation list one entry at a time, showing a details fragment and
 * an attribute-input fragment for the current observation. init works out the starting position
 * from the element it was opened for. The done, checked, next and previous actions then save the
 * input, move curIndex and rebuild both fragments through updateCurObservation, which loads the
 * element off the main thread. Each observation touched is recorded as a string id in changedObs,
 * which survives state saving and is returned as the activity result. A bottom sheet offers
 * creating a defect from a template or copying the current observation as a defect.
 */
package at.grid.themisandroid.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.system.FragmentUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.view.CustomBottomSheet;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;
import at.grid.themisandroid.view.fragments.TemplateFragment;
import at.grid.themisandroid.view.fragments.themis.ChecklistDetailsScreen;
import at.grid.themisandroid.view.fragments.themis.CmsEInputScreen;

import com.flipboard.bottomsheet.commons.MenuSheetView;

import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ChecklistActivity extends ProjectOpenedActivity {
    /**
     * Id of the element the checklist was opened for, which may be a location or an observation;
     * -1 when the intent or saved state has none.
     */
    private long startId;
    /**
     * Position in observationIds of the observation on screen; restored from state or resolved in
     * init, then kept in range by the modulo arithmetic in next and previous.
     */
    private int curIndex;
    /**
     * Ids from the application's current filter; their order and count define what the checklist
     * cycles through.
     */
    private List<Long> observationIds;
    private ChecklistDetailsScreen detailsScreen;
    private CmsEInputScreen<CmsObservation> obsAttributes;
    /**
     * Held as strings so the list can go through putStringArrayList and back as an intent extra;
     * duplicates are rejected on insert.
     */
    private ArrayList<String> changedObs;
    private MenuSheetView addDefectSheet;
    private CustomBottomSheet bottomSheet;

    /**
     * Starts the checklist for a result under REQUEST_CHECKLIST; the caller gets
     * changedObservations when the user leaves via back or home.
     */
    public static void start(Activity act, long id) {
        Intent intent = new Intent(act, ChecklistActivity.class);
        intent.putExtra("start_id", id);
        act.startActivityForResult(intent, Constants.REQUEST_CHECKLIST);
    }

    private void addCurrentToChangedObs() {
        addObsToChangedObs(observationIds.get(curIndex));
    }

    /**
     * Skips -1, the fallback when a result intent carries no observation id, and ids already
     * listed, so marking observation 17 done twice leaves a single "17".
     */
    private void addObsToChangedObs(long obsId) {
        if (obsId != -1 && !changedObs.contains(obsId + ""))
            changedObs.add(obsId + "");
    }

    /**
     * Fills the bundle the details screen reads: element id, a 1-based position and the total
     * (index 2 of 5 gives 3 and 5), the location title and number, and the checklist flag. It
     * loads the observation synchronously, which is why updateCurObservation calls it inside
     * runAsync.
     */
    private Bundle createChecklistBundle(Bundle bundle) {
        long elementId = observationIds.get(curIndex);
        if (curIndex != -1)
            bundle.putLong("element_id", elementId);
        bundle.putString("elementtype", "observation");
        bundle.putInt("observation_index", curIndex + 1);
        bundle.putInt("num_observations", observationIds.size());
        CmsObservation observation = (CmsObservation) CmsUtils.loadElement(elementId);

        CmsLocation location = observation.getLocation();

        bundle.putString("location_title", location.getTitle());
        bundle.putString("location_number", location.getAttributeValue("number"));

        bundle.putBoolean("checklist", true);

        return bundle;
    }

    /**
     * Builds the add-defect menu once; each choice does its work through
     * ThreadUtils.createObservable behind a loading dialog, and the sheet is dismissed after any
     * tap.
     */
    private void initAddDefectSheet() {
        addDefectSheet = new MenuSheetView(this, MenuSheetView.MenuType.LIST, "", item -> {
            int itemId = item.getItemId();
            switch (itemId) {
                case R.id.new_defect:
                    if (detailsScreen != null) {
                        CmsObservation element = detailsScreen.getElement();

                        ProjectController.getInstance().showLoadingDialog(R.string.creating_defect);

                        ThreadUtils.createObservable(new ObservableCaller<Void>() {
                            @Override
                            public void runAsync(ObservableEmitter<Void> emitter) {
                                if (element != null) {
                                    CmsLocation location = element.getLocation();
                                    RelationAttribute relationAttr = location.getRelationAttribute("plan");
                                    // -1 is passed when the location has no plan relation.
                                    long planId = relationAttr != null ? relationAttr.getFirstElementId() : -1;
                                    TemplateFragment.startChooseObservationTemplate(ChecklistActivity.this, location, planId, false, true);
                                }
                                ProjectController.getInstance().hideLoadingDialog();
                            }
                        });
                    }
                    break;

                case R.id.from_check:
                    if (detailsScreen != null) {
                        CmsObservation element = detailsScreen.getElement();

                        ProjectController.getInstance().showLoadingDialog(R.string.creating_copy_obs);

                        ThreadUtils.createObservable(new ObservableCaller<Void>() {
                            @Override
                            public void runAsync(ObservableEmitter<Void> emitter) {
                                if (element != null) {
                                    element.setControlled();

                                    CmsLocation location = element.getLocation();

                                    // The copy becomes a defect: its type is set to TYPE_DEFECT,
                                    // its description and title get localized prefixes, and it
                                    // takes the location's next number. It is saved before the
                                    // editor opens, so the editor receives an id that already
                                    // exists.
                                    CmsObservation copy = (CmsObservation) element.copy();
                                    copy.getKeyAttribute("type").setValue(CmsObservation.TYPE_DEFECT);
                                    copy.setAttributeValue(
                                            "description",
                                            getString(R.string.defect_from_check) + ": " + copy.getAttributeValue("description"));
                                    copy.setAttributeValue(
                                            "title",
                                            getString(R.string.defect_from_check_title) + ": " + copy.getAttributeValue("title"));
                                    copy.setNumber(location.getNextObservationNumber());
                                    copy.save();

                                    // Path shown in the editor, formatted as "[full number]
                                    // title".
                                    String path = "[" + location.getFullNumber() + "] " + location.getTitle();
                                    EditEleActivity.startEditObs(ChecklistActivity.this, copy.getId(), true, path);
                                }
                                ProjectController.getInstance().hideLoadingDialog();
                            }
                        });
                    }
                    break;
            }

            if (bottomSheet.isSheetShowing()) {
                bottomSheet.dismissSheet();
            }

            return true;
        });

        addDefectSheet.inflateMenu(R.menu.bottom_sheet_add_defect);
    }

    /**
     * Sets up the sheet container that fabNew opens; the add-defect menu view built here is reused
     * each time the sheet is shown.
     */
    private void initBottomSheets() {
        bottomSheet = (CustomBottomSheet) findViewById(R.id.bottom_sheet);
        bottomSheet.setShouldDimContentView(true);
        bottomSheet.setInterceptContentTouch(true);
        bottomSheet.setPeekSheetTranslation(-1);

        initAddDefectSheet();
    }

    /**
     * Titles the toolbar with the 1-based position over the total and creates a new details
     * fragment; it only appears once replaceFragment puts it into container1.
     */
    private void initChecklistDetails(Bundle bundle) {
        getSupportActionBar().setTitle(getString(R.string.checklist_formatted, curIndex + 1, observationIds.size()));

        detailsScreen = new ChecklistDetailsScreen();
        detailsScreen.setArguments(createChecklistBundle(bundle));
    }

    /**
     * The input fragment gets the same bundle as the details screen, so both work on the same
     * element id.
     */
    private void initObsAttributes(Bundle bundle) {
        obsAttributes = new CmsEInputScreen<>();
        obsAttributes.setLayoutId(R.layout.ll_container);
        obsAttributes.setArguments(bundle);
    }

    /**
     * The work is posted to the main thread so callers on any thread can use it; a button that
     * cannot be found is ignored.
     */
    private void showFAB(boolean show, int fabId) {
        ThreadUtils.runOnMain(() -> {
            FloatingActionButton fab = (FloatingActionButton) findViewById(fabId);
            if (fab != null) {
                if (!show)
                    fab.hide();
                else if (show)
                    fab.show();
            }
        });
    }

    /**
     * Only sets the result; each caller calls finish itself.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("changedObservations", changedObs);
        setResult(RESULT_OK, intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_checklist;
    }

    /**
     * Order matters here. The index and changed list are read first, then the filtered ids load
     * and the start element resolves to a selected observation. Fragments are created or restored
     * only after that, because createChecklistBundle needs a valid curIndex.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the saved state, not the launch intent, supplies start_id, the index
        // and the changed list.
        Bundle getExtra;
        if (savedInstanceState != null) {
            getExtra = savedInstanceState;
        } else {
            Intent intent = getIntent();
            getExtra = intent.getExtras();
            if (getExtra == null)
                getExtra = new Bundle();
        }

        startId = getExtra.getLong("start_id", -1);
        curIndex = getExtra.getInt("observation_index", -1);
        changedObs = getExtra.getStringArrayList("changedObservations");
        if (changedObs == null) {
            changedObs = new ArrayList<>();
        }

        ThemisApplication tApp = ThemisApplication.getInstance();
        observationIds = tApp.getFilter().getFilteredObservationIds();

        CmsElement element = CmsUtils.loadElement(startId);
        long selected = -1;
        // For a location, its first observation in relation order that passes the filter is
        // chosen; an observation is chosen only if it is in the filtered list itself.
        if (element instanceof CmsLocation) {
            RelationAttribute obsRel = element.getRelationAttribute("observations");
            for (Long id : obsRel.getElementIds()) {
                if (observationIds.contains(id)) {
                    selected = id;
                    break;
                }
            }
        } else if (element instanceof CmsObservation && observationIds.contains(element.getId())) {
            selected = element.getId();
        }

        // With nothing to check, the activity closes before any fragment is built.
        if (observationIds.size() == 0) {
            finish();
            return;
        }

        // A restored index that is still in range is kept; otherwise the selected observation's
        // position is used, falling back to 0. Example: ids [5, 9, 12] opened on observation 9
        // with no saved index gives curIndex 1.
        if (curIndex < 0 || curIndex >= observationIds.size()) {
            curIndex = 0;
            if (selected != -1) {
                int newIdx = observationIds.indexOf(selected);
                if (newIdx != -1)
                    curIndex = newIdx;
            }
        }

        if (savedInstanceState == null) {
            initChecklistDetails(getExtra);
            initObsAttributes(getExtra);
        } else {
            // Reuses fragments the fragment manager restored and creates only those it did not
            // find.
            detailsScreen = (ChecklistDetailsScreen) FragmentUtils.getFragmentByTag(this, getExtra, "checklist_details");
            if (detailsScreen == null) {
                initChecklistDetails(getExtra);
            }

            obsAttributes = (CmsEInputScreen) FragmentUtils.getFragmentByTag(this, getExtra, "checklist_obs_attributes");
            if (obsAttributes == null) {
                initObsAttributes(getExtra);
            }
        }

        FloatingActionButton fabNew = (FloatingActionButton) findViewById(R.id.fab_new);
        fabNew.setOnClickListener(view -> bottomSheet.showWithSheetView(addDefectSheet));

        FloatingActionButton fabDone = (FloatingActionButton) findViewById(R.id.fab_done);
        fabDone.setOnClickListener(view -> {
            addCurrentToChangedObs();

            detailsScreen.setDone();

            // the input goes into the same element, so that saving it keeps the done mark
            if (obsAttributes != null)
                obsAttributes.createCmsElement(detailsScreen.getElement(), true, true);

            // curIndex is unchanged, so this reloads the same observation to show its new state.
            updateCurObservation();
        });


        FloatingActionButton fabChecked = (FloatingActionButton) findViewById(R.id.fab_checked);
        fabChecked.setOnClickListener(view -> {
            addCurrentToChangedObs();

            detailsScreen.setChecked();

            if (obsAttributes != null)
                obsAttributes.createCmsElement(detailsScreen.getElement(), true, true);

            updateCurObservation();
        });

        initBottomSheets();

        // Both containers are filled on every start, including after recreation.
        FragmentUtils.replaceFragment(detailsScreen, this, "checklist_details", false, R.id.container1);
        FragmentUtils.replaceFragment(obsAttributes, this, "checklist_obs_attributes", false, R.id.container2);

        // Dismisses any loading dialog still shown when the screen is ready.
        ProjectController.getInstance().hideLoadingDialog();
    }

    /**
     * Moves the checked button between the bottom-end corner and bottom-center; gravity and
     * anchorGravity are both set so the position holds whether or not the button is anchored.
     */
    public void moveCheckedFab(boolean up) {
        FloatingActionButton fabChecked = (FloatingActionButton) findViewById(R.id.fab_checked);
        if (fabChecked != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fabChecked.getLayoutParams();
            if (layoutParams != null) {
                int gravity;
                if (!up) {
                    gravity = Gravity.BOTTOM | GravityCompat.END;
                } else {
                    gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                }
                layoutParams.anchorGravity = gravity;
                layoutParams.gravity = gravity;
                fabChecked.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Wraps from the last observation to the first: with 4 ids, index 3 becomes 0.
     * createCmsElement runs on the outgoing input screen before updateCurObservation replaces it.
     */
    public void next(View view) {
        curIndex = (curIndex + 1) % observationIds.size();

        if (obsAttributes != null)
            obsAttributes.createCmsElement();

        updateCurObservation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Handling is queued on onRunMain instead of running at once; the try blocks log failures
        // rather than letting them escape.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.REQUEST_EDIT_OBSERVATION:
                    onRunMain.add(() -> {
                        try {
                            // The editor was opened for observationIds.get(curIndex), so that
                            // observation is recorded and reloaded.
                            addCurrentToChangedObs();
                        } catch (Exception e) {
                            LogUtils.addToLog(ChecklistActivity.this.getClass().getName(), "Could not add observation to changed obs. Reason: ", e);
                        }

                        updateCurObservation();
                        return true;
                    });
                    break;

                case Constants.REQUEST_ADD_OBSERVATION:
                    onRunMain.add(() -> {
                        try {
                            // An observation created by the add-defect flows is recorded by the id
                            // in the result; the current index stays as it is.
                            long obsId = intent.getLongExtra("observation_id", -1);
                            addObsToChangedObs(obsId);
                        } catch (Exception e) {
                            LogUtils.addToLog(ChecklistActivity.this.getClass().getName(), "Could not add observation to changed obs. Reason: ", e);
                        }
                        return true;
                    });

                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With more than one back-stack entry, only the top fragment is popped; otherwise the
        // result is set before leaving.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finishWithResult();
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            // Home leaves the checklist but still returns the changed ids, as back does.
            case android.R.id.home:
                finishWithResult();
                finish();
                return true;

            // Opens the editor for the current observation with its location path; nothing happens
            // if the details screen has no element or the element has no location.
            case R.id.action_edit:
                CmsObservation obs = detailsScreen.getElement();

                if (obs != null) {
                    CmsLocation location = obs.getLocation();
                    if (location != null) {
                        String path = "[" + location.getFullNumber() + "] " + location.getTitle();
                        EditEleActivity.startEditObs(this, observationIds.get(curIndex), path);
                    }
                }

                return true;

        }

        return false;
    }

    /**
     * Saves the keys init reads back, and the fragments under the tags init looks them up by, but
     * only fragments that are currently added.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("start_id", startId);
        outState.putInt("observation_index", curIndex);
        outState.putStringArrayList("changedObservations", changedObs);

        if (detailsScreen != null && detailsScreen.isAdded())
            getSupportFragmentManager().putFragment(outState, "checklist_details", detailsScreen);

        if (obsAttributes != null && obsAttributes.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "checklist_obs_attributes", obsAttributes);
        }
    }

    /**
     * Adding the size before the modulo lets index 0 wrap to the last: with 4 ids, (0 - 1 + 4) % 4
     * = 3.
     */
    public void previous(View view) {
        curIndex = (curIndex - 1 + observationIds.size()) % observationIds.size();

        if (obsAttributes != null)
            obsAttributes.createCmsElement();

        updateCurObservation();
    }

    /**
     * Each show method toggles one action button by view id through showFAB, so it can be called
     * from any thread.
     */
    public void showCheckedFab(boolean show) {
        showFAB(show, R.id.fab_checked);
    }

    public void showDoneFab(boolean show) {
        showFAB(show, R.id.fab_done);
    }

    public void showNewFab(boolean show) {
        showFAB(show, R.id.fab_new);
    }

    /**
     * Shows a loading dialog and builds the bundle for curIndex in runAsync, off the main thread.
     * In onNext it rebuilds both fragments from that bundle, hides the dialog and swaps the
     * fragments into their containers.
     */
    private void updateCurObservation() {
        ProjectController.getInstance().showLoadingDialog(R.string.loading_data);
        ThreadUtils.createObservable(new ObservableCaller<Bundle>() {
            @Override
            public void onNext(Bundle bundle) {
                initChecklistDetails(bundle);
                initObsAttributes(bundle);
                ProjectController.getInstance().hideLoadingDialog();
                FragmentUtils.replaceFragment(detailsScreen, ChecklistActivity.this, "checklist_details", false, R.id.container1);
                FragmentUtils.replaceFragment(obsAttributes, ChecklistActivity.this, "checklist_obs_attributes", false, R.id.container2);
            }

            @Override
            public void runAsync(ObservableEmitter<Bundle> emitter) {
                emitter.onNext(createChecklistBundle(new Bundle()));
            }
        });
    }
}
