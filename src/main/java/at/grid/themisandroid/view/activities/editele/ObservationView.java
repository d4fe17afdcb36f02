/*
 * Drives the screen for creating or editing one observation inside EditEleActivity, building a tab
 * pager with a details form plus optional file and document tabs. init reads ids and flags from
 * the saved state or the launching intent, loads the observation and its template when an id is
 * given, and then wires up the tabs, the speed-dial menu and the camera button. The details
 * fragment and the file and info screens inherited from FileInfoView are shared by the tab setup,
 * the save path and the state-saving code. saveAndFinish persists everything off the main thread
 * and returns ids to the caller, while onCancel moves newly created elements to the trash.
 */
package at.grid.themisandroid.view.activities.editele;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import at.grid.cms.attribute.KeyAttribute;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.settings.Settings;
import at.grid.themisandroid.util.media.AudioUtils;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.system.FragmentUtils;
import at.grid.themisandroid.util.system.KeyboardUtils;
import at.grid.themisandroid.util.system.PermissionUtils;
import at.grid.themisandroid.util.system.StringUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsElementUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.AdapterUtils;
import at.grid.themisandroid.util.view.DrawableUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.CustomViewPager;
import at.grid.themisandroid.view.InputScreenFAB;
import at.grid.themisandroid.view.MyFabSpeedDial;
import at.grid.themisandroid.view.fragments.CameraViewFragment;
import at.grid.themisandroid.view.fragments.TemplateFragment;
import at.grid.themisandroid.view.fragments.themis.CmsEInputScreen;
import at.grid.themisandroid.view.fragments.themis.CmsRecyclerViewScreen;
import at.grid.themisandroid.view.wrappers.FileItem;
import at.grid.themisandroid.view.wrappers.LayoutTypeWrapper;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import io.github.yavski.fabspeeddial.FabSpeedDial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ObservationView extends FileInfoView {

    /**
     * When true, saving with backToLocation does not start the location editor, because the caller
     * is already a location screen.
     */
    private boolean fromLocation = false;

    /**
     * Details tab fragment; it supplies the attribute layouts for type-based visibility, receives
     * added measures and builds the element on save.
     */
    CmsEInputScreen<CmsObservation> observationDetails;

    /**
     * Set from tabContents.size() while the list is still empty, so it is 0 on a fresh start; it
     * is saved and restored with the other tab indices.
     */
    private int detailsTabIndex = -1;

    /**
     * Both values stay -1 until read from the extras or from the first "locationgroup" and
     * "location" links of the observation's template; they are passed to the measure template
     * chooser and returned to the caller.
     */
    private long locationGroupId = -1;
    private long locationTemplateId = -1;

    /**
     * True only when an observation id was supplied; it is passed to the file and info screens and
     * to CmsElementUtils.onCreateObservation so an existing element is updated.
     */
    private boolean isEdit = false;
    private long locationId;
    private long templateId;
    private long observationId;
    private CmsObservation observation;
    private long planId;

    /**
     * When set, cancelling moves the loaded observation to the trash.
     */
    private boolean deleteOnCancel = false;

    /**
     * When set, cancelling also trashes the location, which is reloaded by locationId.
     */
    private boolean createBoth = false;

    /**
     * Result of InputScreenFAB.shouldHide; while true the attachment speed dial is not re-shown
     * when the user switches tabs.
     */
    private boolean hideFab = false;

    /**
     * The passed bundle is changed in place, so the same extras that init read also carry the
     * editor's element_id or template_id to the fragment.
     */
    private void initObservationDetails(Bundle extras) {
        observationDetails = new CmsEInputScreen<>();
        // An existing observation is opened by id; otherwise the form is seeded from templateId,
        // which may be -1.
        if (observationId != -1) {
            extras.putLong("element_id", observationId);
        } else {
            extras.putLong("template_id", templateId);
        }
        extras.putString("elementtype", "observation");
        // For a photo documentation entry the title and description get the photo_doc text and the
        // type is preset to TYPE_INFO.
        if(extras.getBoolean("is_photo_doc", false)) {
            extras.putString("element_title", StringUtils.getString(R.string.photo_doc));
            extras.putString("element_description", StringUtils.getString(R.string.photo_doc));
            extras.putInt("element_type", CmsObservation.TYPE_INFO);
        }
        observationDetails.setArguments(extras);
    }


    /**
     * The observation is fetched lazily from the details form, so a new, unsaved observation makes
     * the chooser get -1 as its id.
     */
    private void onAddMeasure(final AppCompatActivity activity) {
        if (observation == null) {
            observation = observationDetails.getElement();
        }
        TemplateFragment.startChooseMeasureTemplate(activity,
                observation != null ? observation.getId() : -1,
                locationGroupId,
                locationTemplateId,
                templateId, (bundle) -> {
                    // The chooser's result bundle may be null or lack measure_id; only a real id
                    // reaches the details form.
                    if (bundle != null) {
                        long mId = bundle.getLong("measure_id", -1);
                        if (mId != -1) {
                            // The measure is added through ThreadUtils.runOnMain, so the form is
                            // changed on the main thread.
                            ThreadUtils.runOnMain(() -> {
                                observationDetails.addMeasure(mId);
                            });
                        }
                    }
                });
    }

    /**
     * A null wrapper, which is what layouts.get returns for an attribute with no layout, is
     * ignored, and an id of -1 means that view or divider does not exist.
     */
    private void showLayoutTypeWrapper(Activity activity, LayoutTypeWrapper layoutTypeWrapper, boolean show) {
        if(layoutTypeWrapper != null) {
            int viewId = layoutTypeWrapper.getViewId();
            if(viewId != -1) {
                showView(activity.findViewById(viewId), show);
            }
            int dividerId = layoutTypeWrapper.getDividerId();
            if(dividerId != -1) {
                showView(activity.findViewById(dividerId), show);
            }
        }
    }

    private void showView(View view, boolean show) {
        if(view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The whole update runs through ThreadUtils.runOnMain because it changes view visibility and
     * colors.
     */
    public void checkObservationType(final EditEleActivity activity, int type) {
        ThreadUtils.runOnMain(() -> {
            List<String> hideAttributes = Settings.getObservationHideAttributes(type);
            List<String> showAttributes = Settings.getObservationShowAttributes(type);
            if(observationDetails != null) {
                Map<String, LayoutTypeWrapper> layouts = observationDetails.getAttributeLayouts();
                if(layouts != null) {
                    if(hideAttributes != null && hideAttributes.size() > 0) {
                        for (String s : hideAttributes) {
                            LayoutTypeWrapper layoutTypeWrapper = layouts.get(s);
                            showLayoutTypeWrapper(activity, layoutTypeWrapper, false);
                        }
                    }
                    // Show rules run after hide rules, so an attribute named in both lists ends up
                    // visible.
                    if(showAttributes != null && showAttributes.size() > 0) {
                        for (String s : showAttributes) {
                            LayoutTypeWrapper layoutTypeWrapper = layouts.get(s);
                            showLayoutTypeWrapper(activity, layoutTypeWrapper, true);
                        }
                    }
                }
            }
            // observation type: 1 defect, 2 check, 3 info, 4 task
            switch (type) {
                // Any other type value matches no case and leaves the tint and action bar colors
                // as they were.
                case CmsObservation.TYPE_DEFECT:
                    activity.setTintColor(R.color.defect_dark);
                    DrawableUtils.changeActionBarColor(activity, R.color.defect);
                    break;
                case CmsObservation.TYPE_CHECK:
                    activity.setTintColor(R.color.check_dark);
                    DrawableUtils.changeActionBarColor(activity, R.color.check);
                    break;
                case CmsObservation.TYPE_INFO:
                    activity.setTintColor(R.color.info_dark);
                    DrawableUtils.changeActionBarColor(activity, R.color.info);
                    break;
                case CmsObservation.TYPE_TASK:
                    activity.setTintColor(R.color.task_dark);
                    DrawableUtils.changeActionBarColor(activity, R.color.task);
                    break;
            }
        });

    }


    /**
     * Order matters here: ids must be read before the tabs are built, because
     * initObservationDetails and the screen setup use observationId, templateId and observation.
     */
    public void init(EditEleActivity activity, Bundle savedInstanceState) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
        final CustomViewPager viewPager = activity.findViewById(R.id.viewpager);
        viewPager.setPagingEnabled(false);
        final List<Fragment> tabContents = new ArrayList<>();
        final boolean hasPhotoAudio = Settings.getInstance(activity).hasLocationPhotoAudio();
        // The project-wide hide flag overrides the per-user document setting.
        boolean hasDocuments = ProjectController.getInstance().isHideDocuments() ? false : Settings.getInstance(activity).showObsDocuments();

        // After a restart the saved state replaces the intent, so every key written in
        // onSaveInstanceState is read back here under the same name.
        Bundle extras =  savedInstanceState != null ? savedInstanceState : activity.getIntent().getExtras();
        if(extras == null) {
            extras = new Bundle();
        }
        String title = extras.getString("location_title", "No location selected");
        activity.getSupportActionBar().setTitle(title);
        locationId = extras.getLong("location_id", -1);
        templateId = extras.getLong("template_id", -1);
        observationId = extras.getLong("observation_id", -1);
        planId = extras.getLong("plan_id", -1);
        locationGroupId = extras.getLong("location_group_id", -1);
        locationTemplateId = extras.getLong("location_template_id", -1);
        deleteOnCancel = extras.getBoolean("deleteOnCancel", false);
        fromLocation = extras.getBoolean("fromLocation", false);
        createBoth = extras.getBoolean("create_both", false);
        if(observationId != -1) {
            // The observation field is only loaded when still null, so a value already present is
            // reused.
            if (observation == null) {
                observation = CmsUtils.loadElement(observationId);
            }
            // Without a location id in the extras, the observation's first linked "location"
            // element is used.
            if(locationId == -1) {
                locationId = CmsUtils.getFirstElementId(observation, "location");
            }
            if(observation != null) {
                KeyAttribute type = observation.getKeyAttribute("type");
                if(type != null) {
                    checkObservationType(activity, (int)type.getId());
                }
            }
            isEdit = true;
            activity.getSupportActionBar().setTitle(title);
            // When editing, the template id stored on the observation wins over the one in the
            // extras, and its template gives the location group and location template ids.
            templateId = observation != null ? observation.getAttributeValueLong("templateid") : templateId;
            if (templateId != -1) {
                CmsObservationTemplate template = CmsUtils.loadElement(templateId);
                this.locationGroupId = CmsUtils.getFirstElementId(template, "locationgroup");
                this.locationTemplateId = CmsUtils.getFirstElementId(template, "location");
            }
        }
        // Each tab index equals the list size just before the tab is added. Example: with
        // hasLocationPhotoAudio false and documents shown, details is 0, files is 1 and documents
        // is 2; with both extra tabs off only details exists, at 0.
        if (savedInstanceState == null) {
            detailsTabIndex = tabContents.size();
            initObservationDetails(extras);
            tabContents.add(observationDetails);
            if(!hasPhotoAudio) {
                fileTab = tabContents.size();
                setupFileScreen(activity, observation, isEdit);
                tabContents.add(fileScreen);
            }
            if(hasDocuments) {
                infoTab = tabContents.size();
                setupInfoScreen(activity, observation, isEdit);
                tabContents.add(infoScreen);
            }
        } else {
            // Restored indices come from the saved state instead of being recomputed.
            detailsTabIndex = extras.getInt("detailsTabIndex");
            fileTab = extras.getInt("photoTabIndex");
            infoTab = extras.getInt("documentsTabIndex");
            isEdit = extras.getBoolean("isEdit");
            // Fragments kept by the fragment manager are looked up by the tags used in
            // onSaveInstanceState; only a missing one is created again.
            observationDetails = FragmentUtils.getFragmentByTag(activity, extras, "observationDetails");
            if(observationDetails == null) {
                initObservationDetails(extras);
            }
            if(!hasPhotoAudio) {
                fileScreen = FragmentUtils.getFragmentByTag(activity, extras, "fileItems");
                if(fileScreen != null) {
                    // A restored file screen gets a fresh listener and item wrapper bound to this
                    // instance before reloading its data.
                    fileScreen.setListener(createFileListener(activity, observation, isEdit));
                    fileScreen.setWrapper(new TwoLineIconItemWrapper<FileItem>(FileItem.class) {
                    });
                    fileScreen.reloadData();
                } else {
                    setupFileScreen(activity, observation, isEdit);
                }
            }
            if(hasDocuments) {
                infoScreen = FragmentUtils.getFragmentByTag(activity, extras, "list_infos_screen");
                if(infoScreen != null) {
                    infoScreen.setListener(createInfoListener(activity, observation, isEdit));
                    infoScreen.setWrapper(createInfoItemWrapper());
                    infoScreen.reloadData();
                } else {
                    setupInfoScreen(activity, observation, isEdit);
                }
            }
            // The restored tabs are added in the same order as on a fresh start, so the saved
            // indices still point at the right pages.
            tabContents.add(observationDetails);
            if(!hasPhotoAudio) {
                tabContents.add(fileScreen);
            }
            if(hasDocuments) {
                tabContents.add(infoScreen);
            }
        }
        // Titles are added under the same conditions and in the same order as tabContents, so
        // title n labels page n.
        final List<String> tabTitles = new ArrayList<>();
        tabTitles.add(StringUtils.getString(R.string.details).toUpperCase());
        if(!hasPhotoAudio) {
            tabTitles.add(StringUtils.getString(R.string.photo_audio).toUpperCase());
        }
        if(hasDocuments) {
            tabTitles.add(StringUtils.getString(R.string.documents).toUpperCase());
        }
        // Keeps every page but the visible one alive off screen, e.g. 3 tabs give a limit of 2, so
        // form input in other tabs is not dropped when paging.
        viewPager.setOffscreenPageLimit(tabContents.size()-1);
        viewPager.setAdapter(AdapterUtils.createViewPagerAdapterWithoutState(activity, tabContents, tabTitles));
        tabLayout.setupWithViewPager(viewPager);
        final MyFabSpeedDial fabAttachment = activity.findViewById(R.id.fab_attachment);
        InputScreenFAB.OnFabItemClickedListener onFabItemClickedListener = new InputScreenFAB.OnFabItemClickedListener() {
            @Override
            public void addObservation() {

            }

            @Override
            public void addMeasure() {
                onAddMeasure(activity);
            }
        };
        // After an audio recording finishes, the file tab is selected.
        final InputScreenFAB inputScreenFAB = new InputScreenFAB(activity, false, onFabItemClickedListener, () -> {
            AudioUtils.recordAudio(activity, fileScreen, () -> {
                tabLayout.getTabAt(fileTab).select();
            });
        });
        inputScreenFAB.setShowObservations(false);
        inputScreenFAB.setShowFiles(!hasPhotoAudio);
        inputScreenFAB.setShowDocuments(hasDocuments);
        // checkIsSingle and shouldHide run after the show flags are set, so hideFab reflects which
        // tabs exist.
        inputScreenFAB.checkIsSingle(activity, null);
        hideFab = inputScreenFAB.shouldHide(activity);
        final FloatingActionButton fabCamera = activity.findViewById(R.id.fab_left);
        // A tap stops early when the picture limit is reached or a snackbar is shown; otherwise
        // the "default_camera" preference picks the system camera intent, then the in-app camera
        // if enabled, and else permissions are requested.
        fabCamera.setOnClickListener((view) -> {
            if(inputScreenFAB.checkPictureLimit(activity)) {
                return;
            }
            if(inputScreenFAB.showSnackbar()) {
                return;
            }
            if(LocalSettings.getInstance().getBoolPrefByKey("default_camera", false))
                ImageUtils.startTakePictureIntent(activity);
            else if(ProjectController.getInstance().isCameraEnabled())
                CameraViewFragment.newInstance(activity, activity);
            else
                PermissionUtils.checkAndRequestPermissions(activity);
        });
        if(!hasPhotoAudio) {
            fabCamera.show();
        }
        // Extending ViewPagerOnTabSelectedListener and calling super keeps the pager in step with
        // the tab bar.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                int position = tab.getPosition();
                // The keyboard is hidden using the view of the newly selected page before the
                // attachment menu is closed.
                KeyboardUtils.hideKeyboard(tabContents.get(position).getView(), activity);
                if(fabAttachment.isMenuOpen()) {
                    fabAttachment.closeMenu();
                }
                if(!hideFab) {
                    FabSpeedDial fabSpeedDial = activity.findViewById(R.id.fab_attachment);
                    if (fabSpeedDial != null) {
                        fabSpeedDial.show();
                    }
                }

                if(fabCamera != null) {
                    if(!hasPhotoAudio) {
                        fabCamera.show();
                    }
                }
            }
        });
        // With only the details tab there is nothing to attach to, so the attachment speed dial is
        // hidden.
        if(tabContents.size() < 2) {
            fabAttachment.setVisibility(View.GONE);
        }
        // Setup ends by dismissing the loading dialog.
        ProjectController.getInstance().hideLoadingDialog();
    }

    @Override
    public boolean isLocation() {
        return false;
    }

    /**
     * Both trash operations run on a background thread and do not wait for each other.
     */
    public void onCancel() {
        if(deleteOnCancel && observation != null) {
            ThreadUtils.runOnThread(() -> {
                CmsUtils.moveToTrash(observation);
            });
        }
        if(createBoth) {
            ThreadUtils.runOnThread(() -> {
                CmsUtils.moveToTrash(CmsUtils.loadElement(locationId));
            });
        }
    }

    /**
     * Inflates the add_observation menu, which holds the submit and finish actions.
     */
    @Override
    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        activity.getMenuInflater().inflate(R.menu.add_observation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final AppCompatActivity activity, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Submit saves and asks to return to the location, finish saves without it; both
            // report the item as handled.
            case R.id.action_submit:
                saveAndFinish(activity, true);
                return true;
            case R.id.action_finish:
                saveAndFinish(activity, false);
                return true;
        }
// If we got here, the user's action was not recognized.
        return false;
    }



    /**
     * Nothing happens unless SnackbarUtils.isEventSelected() returns true.
     */
    public void saveAndFinish(final Activity activity, boolean backToLocation) {
        if(SnackbarUtils.isEventSelected()) {
            ProjectController.getInstance().showLoadingDialog(R.string.saving);
            ThreadUtils.runOnThread(() -> {
                // The element is built from the details form, merged into the current observation
                // when one was loaded.
                CmsObservation obs = observationDetails.createCmsElement(observation, false, true);
                List files, docs;
                // A tab that was not created passes null instead of a list.
                files = fileScreen != null ? fileScreen.getData() : null;
                docs = infoScreen != null ? infoScreen.getData() : null;
                obs = CmsElementUtils.onCreateObservation(obs, isEdit, locationId, planId, files, docs);
                // A null result or an id of -1 counts as a failed save: the dialog is hidden and
                // the activity stays open.
                if (obs == null || obs.getId() == -1) {
                    ProjectController.getInstance().hideLoadingDialog();
                    return;
                }
                // The result carries the saved id together with the location ids, so the caller
                // can refresh or navigate.
                final Intent returnData = new Intent();
                returnData.putExtra("observation_id", obs.getId());
                returnData.putExtra("location_id", locationId);
                returnData.putExtra("location_group_id", locationGroupId);
                returnData.putExtra("location_template_id", locationTemplateId);
                returnData.putExtra("backToLocation", backToLocation);
                // Starting the location editor, setting the result and finishing all happen on the
                // main thread.
                ThreadUtils.runOnMain(() -> {
                    if(backToLocation && !fromLocation) {
                        EditEleActivity.startEditLoc(activity, locationId);
                    }
                    activity.setResult(Activity.RESULT_OK, returnData);
                    activity.finish();
                });
            });
        }
    }

    @Override
    public void onSaveInstanceState(AppCompatActivity activity, Bundle outState) {
        ActionBar supportActionBar = activity.getSupportActionBar();
        if(supportActionBar != null) {
            CharSequence title = supportActionBar.getTitle();
            if(title != null) {
                outState.putString("location_title", title.toString());
            }
        }
        outState.putLong("location_id", locationId);
        outState.putLong("template_id", templateId);
        outState.putLong("observation_id", observationId);
        outState.putLong("plan_id", planId);
        outState.putInt("detailsTabIndex", detailsTabIndex);
        outState.putInt("photoTabIndex", fileTab);
        outState.putInt("documentsTabIndex", infoTab);
        outState.putLong("location_group_id", locationGroupId);
        outState.putLong("location_template_id", locationTemplateId);
        outState.putBoolean("isEdit", isEdit);
        outState.putBoolean("deleteOnCancel", deleteOnCancel);
        outState.putBoolean("fromLocation", fromLocation);
        outState.putBoolean("create_both", createBoth);
        outState.putBoolean("hide_fab", hideFab);
        // FragmentManager.putFragment only accepts fragments attached to the manager, hence the
        // isAdded checks before each tag is stored.
        if (observationDetails != null && observationDetails.isAdded())
            activity.getSupportFragmentManager().putFragment(outState, "observationDetails", observationDetails);
        if (fileScreen != null && fileScreen.isAdded()) {
            activity.getSupportFragmentManager().putFragment(outState, "fileItems", fileScreen);
        }
        if (infoScreen != null && infoScreen.isAdded()) {
            activity.getSupportFragmentManager().putFragment(outState, "list_infos_screen", infoScreen);
        }
    }
}
