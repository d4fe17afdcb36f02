/*
 * Shows a template picker in a dialog and, from the chosen templates, either starts creating a
 * location or an observation, or confirms a measure choice. The static start methods pack mode
 * flags and preselected ids into arguments. onCreateView reads them, or saved state, and builds a
 * chain of spinners for location group, location template and observation template, plus one
 * shared list holding the templates of the lowest active level. Each spinner selection reloads the
 * next level on the main thread and moves the next spinner, so one group selection ripples down to
 * the list. Item clicks go through onItemClick to chooseTemplate, skipChooseTemplate bypasses
 * templates, and both close the dialog through the controller stored in onDialogCreated.
 */
package at.grid.themisandroid.view.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.BasicGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.themis.ListUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;
import at.grid.themisandroid.view.adapters.CmsListAdapter;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import com.franmontiel.fullscreendialog.FullScreenDialogContent;
import com.franmontiel.fullscreendialog.FullScreenDialogController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Works in one of three modes set by showLocation and showObservation: location templates,
 * observation templates, or, with both false, measure templates below three spinners. createBoth
 * marks the combined flow in which a location is saved just before its observation is created.
 */
public class TemplateFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FullScreenDialogContent {


  private final String TAG = "template_fragment";
  private final int LIST_LAYOUT = R.layout.template_fragment;
  /**
   * this needs to be something other than -1
   * ( -1 is a valid group ID )
   */
  long selectedGroupId = -2;
  /**
   * this needs to be something other than -1
   * ( -1 is a valid template ID )
   */
  long selectedTemplateId = -2;
  /**
   * Same -2 sentinel for the observation template spinner; onCreateView resets it, so the first
   * selection there always counts as a change and loads measure templates.
   */
  long selectedObsTemplateId = -2;
  /**
   * Location mode: the list holds location templates of the selected group, and rows show an add
   * button.
   */
  boolean showLocation = false;
  /**
   * Observation mode: the list holds observation templates for the selected group and location
   * template.
   */
  boolean showObservation = false;
  /**
   * Set by the row add button or the "create_both" argument; chooseTemplate then saves a location
   * before opening the observation editor.
   */
  boolean createBoth = false;
  /**
   * When set, observation templates whose type is not defect are removed before they reach the
   * list.
   */
  boolean onlyDefects = false;
  /**
   * Backs the ListView over list, which every spinner listener clears and refills before notifying
   * this adapter.
   */
  CmsListAdapter<DataRecord> adapter;
  Spinner locGroupSpinner;
  CmsListAdapter<DataRecord> locTemplateAdapter;
  Spinner locTemplateSpinner;
  CmsListAdapter<DataRecord> obsTemplateAdapter;
  Spinner obsTemplateSpinner;
  List<DataRecord> list;
  /**
   * Location groups with a "no group" record (meta_id -1) at index 0, so a size of 1 means no
   * groups were loaded.
   */
  List<DataRecord> locGroupList;
  /**
   * Location template spinner data, rebuilt with a leading "no location" record whenever the group
   * changes outside location mode.
   */
  List<DataRecord> locTemplateList;
  /**
   * Observation template spinner data, rebuilt with a leading "no observation" record; only filled
   * in measure mode.
   */
  List<DataRecord> obsTemplateList;
  /**
   * Set by onDialogCreated; chooseTemplate and skipChooseTemplate use it to close or confirm, so
   * it must be set before they run.
   */
  private FullScreenDialogController controller;
  private OnItemClickListener listener;
  /**
   * Location position as WKT from the "position" argument, turned back into geometry only when a
   * location is created.
   */
  private String locPosition ;

  public static void show(AppCompatActivity activity, Bundle args) {
    show(activity, args, null);
  }

  /**
   * Builds the dialog with this fragment as content and args as its arguments. The discard
   * listener does nothing, and a confirm listener is attached only when one is given, which is how
   * measure mode receives the bundle from chooseTemplate.
   */
  public static void show(AppCompatActivity activity, Bundle args, DialogFragment.OnConfirmListener onConfirmClickListener) {
    DialogFragment.Builder builder = new DialogFragment.Builder(activity)
            .setTitle(R.string.title_activity_choose_template)
            .setOnDiscardListener(new DialogFragment.OnDiscardListener() {
              @Override
              public void onDiscard() {
              }
            })
            .setContent(TemplateFragment.class, args)
            .setTransparentToolbar(false)
            .setFullScreen(false)
            .setShowActionBar(false);

    if (onConfirmClickListener != null)
      builder.setOnConfirmListener(onConfirmClickListener);

    builder.build().show(activity.getSupportFragmentManager(), "CHOOSE_TEMPALTE_FRAGMENT");
  }

  /**
   * Opens location mode. Position and plan are stored only together: with planId -1 or no
   * position, neither key is written.
   */
  public static void startChooseLocationTemplate(AppCompatActivity activity, long planId, BasicGeometry position) {
    Bundle args = new Bundle();
    args.putBoolean("show_location_templates", true);
    args.putBoolean("show_observation_templates", false);

    if (planId != -1 && position != null) {
      args.putString("position", position.toWKT());
      args.putLong("plan_id", planId);
    }

    show(activity, args);
  }

  /**
   * Opens measure mode: both flags are false, so all three spinners show and the skip button is
   * hidden. The group id preselects the group spinner, and the two template ids are applied the
   * first time the location and observation template spinners are filled.
   */
  public static void startChooseMeasureTemplate(AppCompatActivity activity,
                                                long observationId,
                                                long locationGroupId,
                                                long locationTemplateId,
                                                long observationTemplateId,
                                                DialogFragment.OnConfirmListener onConfirmListener) {
    Bundle args = new Bundle();
    args.putBoolean("show_location_templates", false);
    args.putBoolean("show_observation_templates", false);
    // In measure mode the observation id is passed on under the "observation_id" key.
    args.putLong("observation_id", observationId);
    args.putLong("location_group_id", locationGroupId);
    args.putLong("location_template_id", locationTemplateId);
    args.putLong("observation_template_id", observationTemplateId);
    show(activity, args, onConfirmListener);
  }

  /**
   * @param activity           AppCompatActivity
   * @param locationId         Id of location that needs to be set on the observation
   * @param locationTitle      title of the location
   * @param locationGroupId    locationgroup whose locationtemplates will be shown
   * @param locationTemplateId locationtemplate whose observationtemplates will be shown
   * @param planId             id of plan on which this location was created
   */
  public static void startChooseObservationTemplate(AppCompatActivity activity,
                                                    long locationId,
                                                    String locationTitle,
                                                    long locationGroupId,
                                                    long locationTemplateId,
                                                    long planId) {
    // Delegates with fromLocation and onlyDefects both false.
    startChooseObservationTemplate(activity, locationId, locationTitle, locationGroupId, locationTemplateId, planId, false, false);
  }

  /**
   * Opens observation mode for an existing location; location_id and location_title travel in the
   * arguments to the observation editor, and the group and template ids preselect the spinners.
   */
  public static void startChooseObservationTemplate(AppCompatActivity activity,
                                                    long locationId,
                                                    String locationTitle,
                                                    long locationGroupId,
                                                    long locationTemplateId,
                                                    long planId, boolean fromLocation, boolean onlyDefects) {
    Bundle args = new Bundle();
    args.putLong("location_id", locationId);
    args.putString("location_title", locationTitle);
    args.putBoolean("show_location_templates", false);
    args.putBoolean("show_observation_templates", true);

    args.putLong("location_group_id", locationGroupId);
    args.putLong("location_template_id", locationTemplateId);
    args.putLong("plan_id", planId);
    args.putBoolean("fromLocation", fromLocation);
    args.putBoolean("only_defects", onlyDefects);
    show(activity, args);
  }

  public static void startChooseObservationTemplate(AppCompatActivity activity, @NonNull DataRecord locationOption, long planId) {
    startChooseObservationTemplate(activity, locationOption, planId, false);
  }

  /**
   * Reads the ids from a location record, defaulting missing ones to -1; a group of -1 makes
   * onCreateView fall back to recently used templates. The label is built as, e.g., locnumber "12"
   * and location "Hall" giving "[12] Hall".
   */
  public static void startChooseObservationTemplate(AppCompatActivity activity, @NonNull DataRecord locationOption, long planId, boolean fromLocation) {
    long locGroupId = locationOption.getLong("idlocationgroup", -1L);
    long templateId = locationOption.getLong("templateid", -1L);
    startChooseObservationTemplate(
            activity,
            locationOption.getLong("meta_id"),
            "[" + locationOption.getString("locnumber") + "] " + locationOption.getString("location"),
            locGroupId,
            templateId,
            planId,
            fromLocation,
            false);
  }

  public static void startChooseObservationTemplate(AppCompatActivity activity, @NonNull CmsLocation location, long planId) {
    startChooseObservationTemplate(activity, location, planId, false);
  }

  public static void startChooseObservationTemplate(AppCompatActivity activity, @NonNull CmsLocation location, long planId, boolean fromLocation) {
    startChooseObservationTemplate(activity, location, planId, fromLocation, false);
  }

  /**
   * Same as the record overload, but the group comes from the first element of the location's
   * "locationgroup" relation and the template from its templateid attribute.
   */
  public static void startChooseObservationTemplate(AppCompatActivity activity, @NonNull CmsLocation location, long planId, boolean fromLocation, boolean onlyDefects) {
    long locGroupId = CmsUtils.getFirstElementId(location, "locationgroup");
    long templateId = location.getAttributeValueLong("templateid");
    startChooseObservationTemplate(
            activity,
            location.getId(),
            "[" + location.getFullNumber() + "] " + location.getTitle(),
            locGroupId,
            templateId,
            planId,
            fromLocation,
            onlyDefects);
  }

  /**
   * Acts on the chosen ids by mode. In location mode or the combined flow, an observation template
   * means a location is saved from the location template and observation creation opens for it,
   * otherwise location creation opens. Observation mode opens observation creation; measure mode
   * confirms instead.
   */
  public void chooseTemplate(long locGroupId, long locTemplateId, long obsTemplateId) {
    Bundle args = getArguments();

    if (showLocation || createBoth) {
      BasicGeometry position = null;

      if (locPosition != null)
        position = BasicGeometry.fromWKT(locPosition);

      long planId = args.getLong("plan_id", -1);

      // onItemClick passes -1 here from location mode, so only the combined flow reaches the
      // location-saving branch.
      if (obsTemplateId != -1) {
        CmsLocation location = (CmsLocation) CmsUtils.createElement("location");
        ((CmsLocationTemplate) CmsUtils.loadElement(locTemplateId)).applyTo(location);

        // Position and plan are set only when both are known, matching how
        // startChooseLocationTemplate stores them.
        if (locPosition != null) {
          if (planId != -1) {
            location.setAttributeValue("position", locPosition);
            CmsUtils.setElementToRelation(location, "plan", planId, false);
          }
        }

        // Only a saved location has an id to pass on; on failure a snackbar is shown, no editor
        // opens, and the dialog still closes below.
        if (location.save()) {
          // Records the location template as recently used; onCreateView reads this list to
          // preselect a group next time.
          ThemisApplication.getInstance().getProject().updateRecentLocTemplatesList(locTemplateId, false);

          // Writes into the arguments bundle so the observation editor receives the new location's
          // id and "[number] title" label.
          args.putLong("location_id", location.getId());
          args.putString("location_title", "[" + location.getFullNumber() + "] " + location.getTitle());
          args.putBoolean("fromLocation", false);
          args.putBoolean("create_both", true);

          // REQUEST_ADD_LOCATION when createBoth is set, otherwise REQUEST_ADD_OBSERVATION.
          int requestCode = createBoth
                  ? Constants.REQUEST_ADD_LOCATION
                  : Constants.REQUEST_ADD_OBSERVATION;

          EditEleActivity.startCreateObs(getActivity(), args, locGroupId, locTemplateId, obsTemplateId, requestCode);
        } else {
          SnackbarUtils.show(getActivity(), R.string.failed_creating_location, SnackbarUtils.LENGTH_EXTRA_LONG);
        }
      } else {
        // No observation template: only the location editor opens, with the group and location
        // template ids.
        EditEleActivity.startCreateLoc(getActivity(), getArguments(), position, locGroupId, locTemplateId, locTemplateId);
      }
    } else {

      if (showObservation) {

        long locationId = args.getLong("location_id", -1);
        EditEleActivity.startCreateObs(getActivity(), getArguments(), locGroupId, locTemplateId, obsTemplateId);
      } else {
        // Measure mode: onItemClick puts the clicked row's meta_id in locGroupId, so that id is
        // what goes out under "measure_id".
        Bundle bundle = new Bundle();
        bundle.putLong("measure_id", locGroupId);
        controller.confirm(bundle);
      }
    }

    // Runs on every path, including a failed save.
    controller.discard();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    // Saved instance state wins over arguments, which win over an empty bundle; when the arguments
    // are used, later writes to savedState also change the arguments.
    final Bundle savedState = savedInstanceState != null ? savedInstanceState : getArguments() != null ? getArguments() : new Bundle();

    showLocation = savedState.getBoolean("show_location_templates", false);
    showObservation = savedState.getBoolean("show_observation_templates", false);

    // Only location mode restores the template id into the field; elsewhere it stays -2, so the
    // first location template selection counts as new and applies the stored id.
    if (showLocation) {
      selectedTemplateId = savedState.getLong("location_template_id", -2);
    }

    selectedObsTemplateId = -2;

    createBoth = savedState.getBoolean("create_both", false);
    locPosition = savedState.getString("position");
    onlyDefects = savedState.getBoolean("only_defects", false);

    final TemplateManager templateManger = ThemisApplication.getInstance().getProject().getTemplateManger();

    // Prepending the "no group" entry keeps the spinner non-empty even with no groups, and the
    // auto-skip checks rely on its size being 1 in that case.
    locGroupList = templateManger.getLocationGroups(TemplateManager.ALL_GROUPS);
    HashMap<String, String> defaultValue = new HashMap<>();
    defaultValue.put("meta_id", "-1");
    defaultValue.put("meta_title", getString(R.string.no_group));
    DataRecord noneGrp = new DataRecord(defaultValue);
    locGroupList.add(0, noneGrp);

    locTemplateList = new ArrayList<>();
    defaultValue = new HashMap<>();
    defaultValue.put("meta_id", "-1");
    defaultValue.put("meta_title", getString(R.string.no_location));
    // Placeholder records are built once and reinserted at index 0 each time their lists are
    // rebuilt.
    final DataRecord noneLocTpl = new DataRecord(defaultValue);

    obsTemplateList = new ArrayList<>();
    defaultValue = new HashMap<>();
    defaultValue.put("meta_id", "-1");
    defaultValue.put("meta_title", getString(R.string.no_observation));
    DataRecord noneObsTpl = new DataRecord(defaultValue);

    View v = inflater.inflate(LIST_LAYOUT, container, false);

    list = new ArrayList<>();
    adapter = new CmsListAdapter<DataRecord>(getActivity(), list, R.layout.list_one_row_btn, new TwoLineIconItemWrapper<DataRecord>(DataRecord.class) {
      @Override
      public int getBtnIcon(DataRecord item) {
        return showLocation ? R.drawable.ic_add_black_24dp : -1;
      }

      @Override
      public boolean hideButton() {
        return !showLocation;
      }

      // Turns a location template row into the start of the combined flow, only when
      // SnackbarUtils.isEventSelected reports true for the main content. The shown location
      // templates move into the location template spinner behind the "no location" entry, so row p
      // maps to spinner position p+1; e.g. row 2 selects spinner item 3, whose listener then loads
      // that template's observation templates into the emptied list.
      @Override
      public void onButtonClick(int position, int itemId) {

        View contentView = v.findViewById(R.id.main_content);
        boolean selected = SnackbarUtils.isEventSelected(contentView);

        if (selected) {
          // Flipping both flags moves from location mode to observation mode.
          showLocation = !showLocation;
          showObservation = !showObservation;
          createBoth = true;

          locTemplateList.clear();
          locTemplateList.add(noneLocTpl);
          locTemplateList.addAll(list);

          list.clear();
          // The location template spinner, hidden in location mode, is shown again on the main
          // thread.
          ThreadUtils.runOnMain(() -> {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.observation);
                    adapter.notifyDataSetChanged();
                    locTemplateAdapter.notifyDataSetChanged();
                    locTemplateSpinner.setSelection(position + 1);
                    (getView().findViewById(R.id.location_template)).setVisibility(View.VISIBLE);
                  }
          );
        }

      }

      // Maps the record's "type" to a color resource; a missing type (read as -1) or an unlisted
      // type returns -1 instead of a color.
      @Override
      public int getBeamColor(DataRecord item) {

        int type = item.getInt("type", -1);

        int colorRes = -1;

        switch (type) {
          case CmsObservation.TYPE_DEFECT:
            colorRes = R.color.defect;
            break;
          case CmsObservation.TYPE_CHECK:
            colorRes = R.color.check;
            break;
          case CmsObservation.TYPE_INFO:
            colorRes = R.color.info;
            break;
          case CmsObservation.TYPE_TASK:
            colorRes = R.color.task;
            break;
        }

        if (colorRes != -1) {
          return ContextCompat.getColor(getActivity(), colorRes);
        } else {
          return -1;
        }
      }
    });

    ListView listView = (ListView) v.findViewById(R.id.list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);


    // An optional "choice_mode_single" argument keeps the clicked row highlighted.
    if (savedState.getBoolean("choice_mode_single", false)) {
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      listView.setSelector(R.drawable.selector_highlight);
    }


    // Closes without creating anything; the null check covers clicks before onDialogCreated.
    Button cancelButton = (Button) v.findViewById(R.id.btn_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (controller != null) {
          controller.discard();
        }
      }
    });


    Button skipButton = (Button) v.findViewById(R.id.btn_skip);
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        skipChooseTemplate();
      }
    });

    // Measure mode has no editor to skip to, so the skip button is hidden.
    if (!showLocation && !showObservation) {
      skipButton.setVisibility(View.GONE);
    }

    // Location mode shows only the group spinner, observation mode adds the location template
    // spinner, and measure mode keeps all three.
    if (showLocation) {
      v.findViewById(R.id.location_template).setVisibility(View.GONE);
      v.findViewById(R.id.observation_template).setVisibility(View.GONE);
    } else if (showObservation) {
      v.findViewById(R.id.observation_template).setVisibility(View.GONE);
    }


    locGroupSpinner = (Spinner) v.findViewById(R.id.choose_location_group_spinner);
    locGroupSpinner.setAdapter(new CmsListAdapter<DataRecord>(getActivity(), locGroupList, R.layout.icon_spinner_item, R.layout.simple_spinner_item, new TwoLineIconItemWrapper<DataRecord>(DataRecord.class) {
      @Override
      protected int getIcon(DataRecord obj, int position) {
        return R.drawable.ic_group_work_black_24dp;
      }
    }));

    // Acts only when the group id really changes, so reselecting the same group does nothing. In
    // location mode the group's location templates fill the list; otherwise they refill the
    // location template spinner, whose new selection loads the next level.
    locGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        ((CmsListAdapter) locGroupSpinner.getAdapter()).setSelectedItem(i);

        long selected = locGroupList.get(i).getLong("meta_id");

        if (selected != selectedGroupId) {

          // A previous value of -2 marks the initial preselection, which applies the stored
          // location template id instead of position 0.
          final boolean firstTimeSelected = selectedGroupId == -2;
          selectedGroupId = selected;

          ThreadUtils.runOnMain(() -> {
                    list.clear();

                    List<DataRecord> items = ThemisApplication.getInstance().getProject().getTemplateManger().getLocationTemplates(selectedGroupId);
                    if (showLocation) {

                      list.addAll(items);

                      // With no groups loaded and no templates there is nothing to pick, so
                      // location creation starts at once without a template.
                      if (locGroupList.size() == 1 && list.isEmpty()) {
                        skipChooseTemplate();
                        return;
                      }
                    } else {
                      locTemplateList.clear();
                      locTemplateList.add(noneLocTpl);
                      locTemplateList.addAll(items);
                      locTemplateAdapter.notifyDataSetChanged();

                      if (firstTimeSelected) {
                        locTemplateSpinner.setSelection(ListUtils.getPositionOfDataRecord(locTemplateList, savedState.getLong("location_template_id", -1)));
                      } else {
                        // Position 0 is the "no location" entry, so a later group change resets
                        // the template choice.
                        if (locTemplateList.size() > 0) {
                          locTemplateSpinner.setSelection(0);
                        }
                      }
                    }

                    adapter.notifyDataSetChanged();
                  }
          );
        }

      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });


    locTemplateSpinner = (Spinner) v.findViewById(R.id.choose_location_template_spinner);
    locTemplateAdapter = new CmsListAdapter<DataRecord>(getActivity(), locTemplateList, R.layout.icon_spinner_item, R.layout.simple_spinner_item, new TwoLineIconItemWrapper<DataRecord>(DataRecord.class) {
      @Override
      protected int getIcon(DataRecord obj, int position) {
        return R.drawable.ic_edit_location_black_24dp;
      }
    });
    locTemplateSpinner.setAdapter(locTemplateAdapter);

    // Uses the same change check as the group spinner. It loads observation templates for the
    // current group and template, filters them to defects if asked, then fills the list in
    // location or observation mode, or refills the observation template spinner in measure mode.
    locTemplateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        ((CmsListAdapter) locTemplateSpinner.getAdapter()).setSelectedItem(i);

        long selected = locTemplateList.get(i).getLong("meta_id");

        if (selected != selectedTemplateId) {

          final boolean firstTimeSelected = selectedTemplateId == -2;
          selectedTemplateId = selected;

          ThreadUtils.runOnMain(() -> {
                    list.clear();

                    List<DataRecord> items = templateManger.getObservationTemplates(selectedGroupId, selectedTemplateId);
                    if (onlyDefects) {
                      // keep only defect templates (type 1)
                      for (Iterator<DataRecord> it = items.iterator(); it.hasNext(); ) {

                        DataRecord entry = it.next();

                        // Null entries are dropped as well, so getLong is never called on a null
                        // record.
                        if (entry == null || entry.getLong("type").longValue() != CmsObservation.TYPE_DEFECT) {
                          it.remove();
                        }
                      }

                    }
                    if (showLocation || showObservation) {
                      list.addAll(items);

                      // Auto-skips only when both spinners hold just their placeholders and no
                      // template was found.
                      if (locGroupList.size() == 1 && locTemplateList.size() == 1 && list.isEmpty()) {
                        skipChooseTemplate();
                        return;
                      }
                    } else {

                      obsTemplateList.clear();
                      obsTemplateList.add(noneObsTpl);
                      obsTemplateList.addAll(items);
                      obsTemplateAdapter.notifyDataSetChanged();

                      if (firstTimeSelected) {
                        // The first fill applies the observation_template_id from state or
                        // arguments; later fills fall back to "no observation".
                        obsTemplateSpinner.setSelection(ListUtils.getPositionOfDataRecord(obsTemplateList, savedState.getLong("observation_template_id", -1)));
                      } else {
                        if (obsTemplateList.size() > 0) {
                          obsTemplateSpinner.setSelection(0);
                        }
                      }


                    }


                    adapter.notifyDataSetChanged();
                  }
          );
        }

      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });


    // The observation template spinner and its adapter exist only in measure mode, the only mode
    // that reaches the code using them.
    if (!showLocation && !showObservation) {


      obsTemplateSpinner = (Spinner) v.findViewById(R.id.choose_observation_template_spinner);
      obsTemplateAdapter = new CmsListAdapter<DataRecord>(getActivity(), obsTemplateList, R.layout.icon_spinner_item, R.layout.simple_spinner_item, new TwoLineIconItemWrapper<DataRecord>(DataRecord.class) {
        @Override
        protected int getIcon(DataRecord obj, int position) {
          return R.drawable.ic_search_black_24dp;
        }
      });
      obsTemplateSpinner.setAdapter(obsTemplateAdapter);

      obsTemplateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
          ((CmsListAdapter) obsTemplateSpinner.getAdapter()).setSelectedItem(i);

          long selected = obsTemplateList.get(i).getLong("meta_id");

          if (selected != selectedObsTemplateId) {

            selectedObsTemplateId = selected;
            ThreadUtils.runOnMain(() -> {
                      list.clear();


                      // Measure templates are loaded for the chosen observation template id; the
                      // "no observation" entry loads them for -1.
                      List<DataRecord> items = ThemisApplication.getInstance().getProject().getTemplateManger().getMeasureTemplates(selected);
                      list.addAll(items);

                      // Skips only when every spinner holds just its placeholder and no measure
                      // template exists.
                      if (locGroupList.size() == 1 && locTemplateList.size() == 1 && obsTemplateList.size() == 1 && list.isEmpty()) {
                        skipChooseTemplate();
                        return;
                      }

                      adapter.notifyDataSetChanged();
                    }
            );
          }

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
      });
    }

    // A group id from state or arguments wins; otherwise, with the -1 default or the -2 saved when
    // nothing was chosen, the first recent id that loads as a location template supplies the group
    // and, through savedState, the template to apply on the first fill.
    long preSelect = savedState.getLong("location_group_id", -1);
    if (preSelect < 0) {
      //pre select potential location group
      List<Long> ids = ThemisApplication.getInstance().getProject().getRecentLocTemplatesList();

      CmsLocationTemplate tmpl = null;
      if (ids != null && !ids.isEmpty()) {
        for (Long id : ids) {
          CmsElement element = CmsUtils.loadElement(id);
          if (element instanceof CmsLocationTemplate) {
            tmpl = (CmsLocationTemplate) element;
            break;
          }
          // Ids of other element types are logged and the loop moves on.
          LogUtils.addToLog(getClass().getName(), "Element with id " + id + " has wrong type. Should be CmsLocationTemplate!");
        }

        if (tmpl != null) {
          // Stored under location_template_id so the first-time branch of the group listener
          // selects it.
          savedState.putLong("location_template_id", tmpl.getId());
          RelationAttribute relatedElement = tmpl.getRelationAttribute("locationgroup");
          if (relatedElement != null) {
            preSelect = relatedElement.getFirstElementId();
          }
        }
      }
    }
    // Setting the group spinner starts the chain: its listener loads the next level, whose
    // selection in turn loads the level after it.
    locGroupSpinner.setSelection(ListUtils.getPositionOfDataRecord(locGroupList, preSelect));


    return v;
  }






  /**
   * Turns the clicked row into the three ids for chooseTemplate. In location mode the row is a
   * location template, in observation mode an observation template under the spinner choices, and
   * in measure mode the row's id goes in the group slot with the others -1.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    long locGroupId;
    long locTemplateId;
    long obsTemplateId;

    if (showLocation) {
      locGroupId = selectedGroupId;
      obsTemplateId = -1;
      locTemplateId = list.get(position).getLong("meta_id");
    } else {
      if (showObservation) {

        // The combined flow needs a location template to build the location from; -1 is the "no
        // location" entry.
        if (createBoth && selectedTemplateId == -1) {
          SnackbarUtils.show(getActivity(), R.string.no_location_selected, SnackbarUtils.LENGTH_EXTRA_LONG);
          return;
        }

        locGroupId = selectedGroupId;
        locTemplateId = selectedTemplateId;
        obsTemplateId = list.get(position).getLong("meta_id");
      } else {
        locGroupId = list.get(position).getLong("meta_id");
        locTemplateId = -1;
        obsTemplateId = -1;
      }
    }

    chooseTemplate(locGroupId, locTemplateId, obsTemplateId);
  }

  /**
   * Returning false leaves long clicks unhandled.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    return false;
  }

  /**
   * Opens an editor without any template: location creation in location mode or the combined flow,
   * otherwise observation creation, with all template ids -1. Like chooseTemplate it closes the
   * dialog and needs the controller set.
   */
  public void skipChooseTemplate() {
    Bundle args = getArguments();

    if (showLocation || createBoth) {

      BasicGeometry position = null;
      if (locPosition != null)
        position = BasicGeometry.fromWKT(locPosition);

      long planId = args.getLong("plan_id", -1);


      EditEleActivity.startCreateLoc(getActivity(), getArguments(), position, -1, -1, -1);

    } else {

      long locationId = args.getLong("location_id", -1);
      EditEleActivity.startCreateObs(getActivity(), getArguments(), -1, -1, -1);
    }

    controller.discard();
  }

  /**
   * Both dialog callbacks return false and do no work here; the list and the buttons act on
   * choices instead.
   */
  @Override
  public boolean onConfirmClick(FullScreenDialogController controller) {
    return false;
  }

  @Override
  public boolean onDiscardClick(FullScreenDialogController controller) {
    return false;
  }

  /**
   * Keeps the controller used by chooseTemplate, skipChooseTemplate and the cancel button.
   */
  @Override
  public void onDialogCreated(FullScreenDialogController controller) {
    this.controller = controller;
  }

  /**
   * Writes mode and selections under the same keys onCreateView reads, so a recreated view
   * restores them: the group id becomes the preselection and the template ids feed the first fills
   * of their spinners.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    outState.putBoolean("show_location_templates", showLocation);
    outState.putBoolean("show_observation_templates", showObservation);
    outState.putLong("location_group_id", selectedGroupId);
    outState.putLong("location_template_id", selectedTemplateId);
    outState.putLong("observation_template_id", selectedObsTemplateId);
    outState.putBoolean("create_both", createBoth);
    outState.putBoolean("only_defects", onlyDefects);
    outState.putString("position", locPosition);
  }

  /**
   * Callback shape carrying the three chosen ids in chooseTemplate's order.
   */
  public interface OnItemClickListener {
    public void onItemClick(long locGroupId, long locTemplateId, long obsTemplateId);
  }

}
