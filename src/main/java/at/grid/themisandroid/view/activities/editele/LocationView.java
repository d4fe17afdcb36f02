/*
 * Drives the screen for creating or editing a location. init reads ids from saved state or intent
 * extras, builds the tabs (a details input screen, an observation list, and optional photo/audio
 * and document screens) and hands them to initRest, which wires the pager, tabs and action
 * buttons. Swipes, long presses and results from the observation editor are tracked in tmpObs,
 * changedObs and removedObs. saveChangesAndFinish persists the location, its observations and
 * attachments on a background thread and returns the ids to the caller; onCancel reverts or
 * trashes what the session changed. onSaveInstanceState writes the state back in a form that init
 * reads again.
 */
package at.grid.themisandroid.view.activities.editele;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ParcelCoordinator;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.Settings;
import at.grid.themisandroid.util.media.AudioUtils;
import at.grid.themisandroid.util.media.BarcodeUtils;
import at.grid.themisandroid.util.system.FragmentUtils;
import at.grid.themisandroid.util.system.KeyboardUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.StringUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsElementUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.AdapterUtils;
import at.grid.themisandroid.util.view.RecyclerViewUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.CustomViewPager;
import at.grid.themisandroid.view.InputScreenFAB;
import at.grid.themisandroid.view.MyFabSpeedDial;
import at.grid.themisandroid.view.activities.ProjectOpenedActivity;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewScreenListener;
import at.grid.themisandroid.view.fragments.ScannerFragment;
import at.grid.themisandroid.view.fragments.TemplateFragment;
import at.grid.themisandroid.view.fragments.themis.CmsEInputScreen;
import at.grid.themisandroid.view.fragments.themis.CmsRecyclerViewScreen;
import at.grid.themisandroid.view.wrappers.FileItem;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import com.google.gson.Gson;
import com.google.zxing.Result;

import io.github.yavski.fabspeeddial.FabSpeedDial;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LocationView extends FileInfoView {

	/**
	 * -1 means a new location; any other value puts init into edit mode and makes
	 * initLocationDetails pass it as element_id instead of template_id.
	 */
	private long locationId;
	/**
	 * -1 means no template. Otherwise it is stamped on a location created in onAddObservation and,
	 * on the first save of a new location, recorded in the project's recent location templates.
	 */
	private long templateId;
	/**
	 * planId and position come from the arguments and are passed unchanged to onCreateLocation on
	 * save; planId also goes to the observation template chooser.
	 */
	private long planId;
	private String position;

	/**
	 * Null for a new location until onAddObservation or saveChangesAndFinish builds one; in edit
	 * mode it is parsed from the "location" JSON extra or loaded by id.
	 */
	CmsLocation location;
	CmsEInputScreen<CmsLocation> locationDetails;
	CmsRecyclerViewScreen<CmsObservation> observationsScreen;

	/**
	 * Both stay -1 until init sets them to the fragment's position in the tab list;
	 * observationsTabIndex is used to jump to the list after an observation is added.
	 */
	private int detailsTabIndex = -1;
	private int observationsTabIndex = -1;
	
	/**
	 * Decides what onCancel trashes: for a new location, every listed observation plus the
	 * location; when editing, only the observations in tmpObs.
	 */
	private boolean isEdit = false;

	private List<CmsObservation> tmpObs = new ArrayList<>(); // observations added while this screen is open
	List<CmsObservation> changedObs = Collections.synchronizedList(new ArrayList<>()); // marked done by swipe, reset on cancel
	/**
	 * Filled by the long-press Remove action and emptied again by Undo; nothing is deleted until
	 * saveChangesAndFinish trashes these entries.
	 */
	List<CmsObservation> removedObs = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Starts from the show_barcode argument and, once a location exists, is recomputed from its
	 * barcode attribute; onCreateOptionsMenu reads it to show or hide the scan item.
	 */
	private boolean showBarcodeScan = true;
	private MenuItem scanBarcode;
	/**
	 * Set by InputScreenFAB.shouldHide in initRest; while true, switching tabs does not show the
	 * attachment button again.
	 */
	private boolean hideFab = false;

	/**
	 * The callbacks read observationsScreen and location when they fire, not when they are built,
	 * so both must be set by then; init attaches a fresh set after a restore.
	 */
	private CmsRecyclerViewScreenListener<CmsObservation> getListObservationsListener(Activity activity) {
		return new CmsRecyclerViewScreenListener<CmsObservation>() {
			@Override
			public boolean onChildDraw(final Canvas c, final RecyclerView recyclerView,
			                           final RecyclerView.ViewHolder viewHolder,
			                           final float dX, final float dY,
			                           final int actionState, final boolean isCurrentlyActive) {
				// Draws the done icon behind a row while it is being swiped.
				return RecyclerViewUtils.onSwipeBackgroundDraw(activity, c, viewHolder, dX, dY, actionState,
						R.drawable.ic_done_white_24dp);
			}

			@Override
			public void onItemClick(final int position) {
				// Taps are ignored unless an event is selected; the editor gets the header
				// "[fullNumber] title" of this location.
				if (SnackbarUtils.isEventSelected()) {
					CmsObservation child = observationsScreen.getData().get(position);
					EditEleActivity.startEditObs(activity, child.getId(), false, true,
							"[" + location.getFullNumber() + "] " + location.getTitle());
				}
			}

			@Override
			public boolean onItemLongClick(final int position) {
				// The first snackbar lasts 5 s (5 * 1000 ms) and the row is only removed if Remove
				// is tapped. The second snackbar's Undo puts the same object back at the same
				// position and takes it out of removedObs.
				Snackbar.make(activity.findViewById(android.R.id.content), R.string.remove_item_from_list,
						5 * 1000).setAction(R.string.remove, view -> {
					final CmsObservation observation = observationsScreen.getData().remove(position);
					removedObs.add(observation);
					observationsScreen.getAdapter().notifyItemRemoved(position);
					Snackbar.make(activity.findViewById(android.R.id.content), R.string.item_removed,
							5 * 1000).setAction(R.string.undo, view1 -> {
						removedObs.remove(observation);
						observationsScreen.getData().add(position, observation);
						observationsScreen.getAdapter().notifyItemInserted(position);
					}).setActionTextColor(Color.RED).show();
				}).setActionTextColor(Color.RED).show();
				// Returning true consumes the long click so no tap follows it.
				return true;
			}

			@Override
			public List<CmsObservation> onLoadData() {
				// With no project open the list gets an empty list and shows its empty item.
				if (ThemisApplication.getInstance().isProjectOpen())
					return CmsUtils.getObservations(location);
				return new ArrayList<>();
			}

			@Override
			public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int swipeDir) {
				final int position = viewHolder.getAdapterPosition();

				// A left swipe marks nothing: notifyItemChanged redraws the row so it slides back
				// into place.
				if (swipeDir == ItemTouchHelper.LEFT) {
					ThreadUtils.runOnMain(() -> observationsScreen.getAdapter().notifyItemChanged(position));
					return;
				}
				// The observation is taken from the list on the main thread, before the async
				// work, so it matches the swiped row.
				final CmsObservation obs = observationsScreen.getData().get(position);

				ProjectController.getInstance().showLoadingDialog(R.string.updating_observation);
				// runAsync marks the observation done off the main thread and records it in
				// changedObs so onCancel can undo it. runSync then refreshes the row and closes
				// the loading dialog opened just above.
				ThreadUtils.createObservable(new ObservableCaller<Void>() {
					@Override
					public void runAsync(ObservableEmitter<Void> emitter) {
						CmsUtils.setObservationDone(obs);
						changedObs.add(obs);
						emitter.onComplete();
					}

					@Override
					public void runSync() {
						observationsScreen.getAdapter().notifyItemChanged(position);
						ProjectController.getInstance().hideLoadingDialog();
					}
				});
			}
		};
	}


	private TwoLineIconItemWrapper<CmsObservation> getListObservationsWrapper(Activity activity) {

		// Maps each observation to a list row: icon, colour beam, first line and a stable id.
		return new TwoLineIconItemWrapper<CmsObservation>(CmsObservation.class) {

			@Override
			protected int getIcon(CmsObservation element, int position) {
				// The icon comes from the id of the "type" key attribute; an observation without a
				// type gets the search icon.
				KeyAttribute keyAttr = element.getKeyAttribute("type");
				if (keyAttr != null) {
					return CmsUtils.getObsIcon(((int) keyAttr.getId()));
				}
				return R.drawable.ic_search_black_24dp;
			}

			@Override
			public int getBeamColor(CmsObservation entity) {
				if (entity != null) {
					boolean controlled = entity.isControlledInCurrentEvent();
					boolean done = entity.isDone();
					DateAttribute dueDate = entity.getDateAttribute("duedate");
					Date dueDateDate = dueDate != null ? dueDate.getDate() : null;
					Date appointmentInfoDate = ThemisApplication.getInstance().getAppointmentInfoDate();
					// toControl holds when there is no due date or it lies before the appointment
					// info date; overdue holds when the due date is before now. A due date of
					// yesterday with an appointment date next week makes both true.
					boolean toControl = dueDateDate == null || dueDateDate.before(appointmentInfoDate);
					boolean overdue = dueDateDate != null && dueDateDate.before(new Date());

					KeyAttribute keyAttr = entity.getKeyAttribute("type");
					// A null entity or one without a type attribute falls through to a white beam.
					if (keyAttr != null) {
						return ContextCompat.getColor(activity, CmsUtils.getBeamColor((int) keyAttr.getId(), controlled, done,
								toControl, overdue));
					}
				}
				return Color.WHITE;
			}

			@Override
			public String getFirstLine(CmsObservation entity, int position) {
				// With location full number "2.3" and observation number "5" the line reads
				// "[2.3.5] Title".
				return "[" + location.getFullNumber() + "." + entity.getAttributeValue("number") + "] " +
						entity.getTitle();
			}

			@Override
			public long getId(CmsObservation entity, int index) {
				// -1 stands for a null entity.
				if (entity != null) return entity.getId();
				return -1;
			}
		};
	}

	/**
	 * fragments must arrive in tab order, and tabTitles is built with the same conditions:
	 * details, observations, then photo/audio and documents only when their flags are set.
	 * Otherwise titles and pages would not line up.
	 */
	private void initRest(final EditEleActivity activity, List<Fragment> fragments, final boolean showPhotoAudio,
	                      final boolean showDocuments) {
		CustomViewPager viewPager = activity.findViewById(R.id.viewpager);
		viewPager.setPagingEnabled(false);
		// Paging by swipe is disabled so tabs change only through the tab bar. An offscreen limit
		// of size - 1 keeps every page alive; with four pages the limit is 3.
		viewPager.setOffscreenPageLimit(fragments.size() - 1);
		final TabLayout tabLayout = activity.findViewById(R.id.tab_layout);

		final MyFabSpeedDial fabAttachment = activity.findViewById(R.id.fab_attachment);

		List<String> tabTitles = new ArrayList<>();
		tabTitles.add(StringUtils.getString(R.string.details).toUpperCase());
		tabTitles.add(StringUtils.getString(R.string.observations).toUpperCase());
		if (showPhotoAudio) {
			tabTitles.add(StringUtils.getString(R.string.photo_audio).toUpperCase());
		}
		if (showDocuments) {
			tabTitles.add(StringUtils.getString(R.string.documents).toUpperCase());
		}

		viewPager.setAdapter(AdapterUtils.createViewPagerAdapterWithoutState(activity, fragments, tabTitles));
		tabLayout.setupWithViewPager(viewPager);


		InputScreenFAB.OnFabItemClickedListener onFabItemClickedListener = new
				InputScreenFAB.OnFabItemClickedListener() {
					@Override
					public void addMeasure() {
					}

					@Override
					public void addObservation() {
						onAddObservation(activity);
					}
				};
		// The audio action records into fileScreen and then selects the photo/audio tab; a
		// successful scan goes to onBarcodeScanned, and a failed one does nothing.
		InputScreenFAB inputScreenFAB = new InputScreenFAB(activity, true, onFabItemClickedListener,
				() -> AudioUtils.recordAudio(activity, fileScreen, () -> tabLayout.getTabAt(fileTab).select()),
				new ScannerFragment.BarcodeScanListener() {
					@Override
					public void onFail() {
					}

					@Override
					public void onSuccess(Result result) {
						onBarcodeScanned(result);
					}
				});
		inputScreenFAB.setShowObservations(true);
		inputScreenFAB.setShowFiles(showPhotoAudio);
		inputScreenFAB.setShowDocuments(showDocuments);
		inputScreenFAB.checkIsSingle(activity, onFabItemClickedListener);
		// Whether the button is hidden is computed after the single-item check and the visibility
		// flags above have been set.
		hideFab = inputScreenFAB.shouldHide(activity);

		// The left button is optional in the layout; where it exists it always adds an
		// observation.
		final FloatingActionButton leftFab = activity.findViewById(R.id.fab_left);
		if (leftFab != null) {
			leftFab.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_add_black_24dp));
			leftFab.setOnClickListener(view -> onAddObservation(activity));
			leftFab.show();
		}

		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
			@Override
			public void onTabSelected(final TabLayout.Tab tab) {
				super.onTabSelected(tab);

				final int position = tab.getPosition();

				// The keyboard is hidden using the view of the newly selected page, and an open
				// attachment menu is closed before the buttons are shown again.
				KeyboardUtils.hideKeyboard(fragments.get(position).getView(), activity);
				if (fabAttachment.isMenuOpen()) {
					fabAttachment.closeMenu();
				}

				if (!hideFab) {
					final FabSpeedDial fabAttachment2 = activity.findViewById(R.id.fab_attachment);
					if (fabAttachment2 != null) fabAttachment2.show();
				}

				// The left button is shown again only when the photo/audio tab is enabled.
				if (leftFab != null && showPhotoAudio) leftFab.show();
			}
		});
	}

	/**
	 * Queues saveChangesAndFinish on the activity's onRunMain list instead of calling it directly,
	 * so it runs from the activity's main-thread queue rather than from the async task in
	 * onActivityResult.
	 */
	private void saveLocationAndFinish(final ProjectOpenedActivity activity) {

		final LocationView view = this;

		activity.onRunMain.add(() -> {
			view.saveChangesAndFinish(activity);
			return true;
		});
	}

	public void createListObservationsScreen(Activity activity) {
		// The list starts from an empty synchronized list and uses the row wrapper and callbacks
		// built above; its empty state shows the search icon with "nothing to show".
		observationsScreen = CmsRecyclerViewScreen.create(activity,
				Collections.synchronizedList(new ArrayList<>()), getListObservationsWrapper(activity),
				getListObservationsListener(activity), true, null);
		observationsScreen.updateEmptyItem(R.drawable.ic_search_black_24dp, R.string.nothing_to_show);
	}

	public void init(final EditEleActivity activity, final Bundle savedInstanceState) {

		final Toolbar toolbar = activity.findViewById(R.id.toolbar);

		toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
		activity.setSupportActionBar(toolbar);

		Bundle args;
		// Saved state wins over intent extras. Missing extras give an empty bundle, so every id
		// reads -1 and a new location is set up.
		if (savedInstanceState != null) {
			args = savedInstanceState;
		} else {
			args = activity.getIntent().getExtras();
			if (args == null) {
				args = new Bundle();
			}
		}

		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setTitle(R.string.new_location);
		if (args.getBoolean("is_building", false)) {
			activity.getSupportActionBar().setTitle(R.string.new_building);
		}

		planId = args.getLong("plan_id", -1);
		templateId = args.getLong("template_id", -1);
		position = args.getString("position");

		locationId = args.getLong("location_id", -1);
		// Edit mode: the JSON extra is tried first. A parse failure is logged, and a null result
		// falls back to loading the element by id.
		if (locationId != -1) {

			try {
				String locationJson = args.getString("location");
				location = new Gson().fromJson(locationJson, CmsLocation.class);
			} catch (Exception e) {
				LogUtils.addToLog(getClass().getName(), null, e);
			}

			if (location == null) {
				location = CmsUtils.loadElement(locationId);
			}

			isEdit = true;
			// The title becomes "[fullNumber] title" of the loaded location, replacing "new
			// location" or "new building".
			activity.getSupportActionBar().setTitle("[" + location.getFullNumber() + "] " + location.getTitle());
		}

		final boolean showPhotoAudio = Settings.getInstance(activity).hasLocationPhotoAudio();
		final boolean showDocuments = !ProjectController.getInstance().isHideDocuments()
				&& Settings.getInstance(activity).showLocDocuments();
		showBarcodeScan = args.getBoolean("show_barcode", true);
		if (location != null) {
			CmsAttribute barcodeAttr = location.getAttribute("barcode");
			// The scan action is shown only if the location has a barcode attribute that is not
			// hidden and the project settings mark it as used.
			showBarcodeScan = barcodeAttr != null && !barcodeAttr.isHidden() &&
					ThemisApplication.getInstance().getSettings().getLocationAttribute("barcode").isUsed();
			if (scanBarcode != null) {
				scanBarcode.setVisible(showBarcodeScan);
			}
		}

		final List<Fragment> fragments = new ArrayList<>();
		// On a fresh start each tab index is the position the fragment is appended at. With only
		// documents enabled, details is 0, observations 1 and infoTab 2, and fileTab keeps its old
		// value.
		if (savedInstanceState == null) {
			detailsTabIndex = fragments.size();
			initLocationDetails(args);
			fragments.add(locationDetails);

			observationsTabIndex = fragments.size();
			createListObservationsScreen(activity);
			fragments.add(observationsScreen);

			if (showPhotoAudio) {
				fileTab = fragments.size();
				setupFileScreen(activity, location, isEdit);
				fragments.add(fileScreen);
			}
			if (showDocuments) {
				infoTab = fragments.size();
				setupInfoScreen(activity, location, isEdit);
				fragments.add(infoScreen);
			}

		} else {
			detailsTabIndex = args.getInt("detailsTabIndex");
			observationsTabIndex = args.getInt("observationsTabIndex");
			fileTab = args.getInt("photoTabIndex");
			infoTab = args.getInt("documentsTabIndex");
			isEdit = args.getBoolean("isEdit");

			locationDetails = (CmsEInputScreen<CmsLocation>) FragmentUtils.getFragmentByTag(activity, args,
					"locationDetails");
			if (locationDetails == null) {
				initLocationDetails(args);
			}

			observationsScreen = (CmsRecyclerViewScreen<CmsObservation>) FragmentUtils.getFragmentByTag(activity, args,
					"list_observations_screen");
			if (observationsScreen != null) {
				observationsScreen.setListener(getListObservationsListener(activity));
				observationsScreen.setWrapper(getListObservationsWrapper(activity));
				observationsScreen.reloadData();
			} else {
				createListObservationsScreen(activity);
			}

			if (showPhotoAudio) {
				fileScreen = (CmsRecyclerViewScreen) FragmentUtils.getFragmentByTag(activity, args,
						"fileItems");
				if (fileScreen != null) {
					fileScreen.setListener(createFileListener(activity, location, isEdit));
					fileScreen.setWrapper(new TwoLineIconItemWrapper<FileItem>(FileItem.class) {
					});
					fileScreen.reloadData();
				} else {
					setupFileScreen(activity, location, isEdit);
				}
			}

			if (showDocuments) {
				infoScreen = (CmsRecyclerViewScreen) FragmentUtils.getFragmentByTag(activity, args,
						"list_infos_screen");
				if (infoScreen != null) {
					infoScreen.setListener(createInfoListener(activity, location, isEdit));
					infoScreen.setWrapper(createInfoItemWrapper());
					infoScreen.reloadData();
				} else {
					setupInfoScreen(activity, location, isEdit);
				}
			}

			// The three lists come back from ParcelCoordinator under the keys saved in
			// onSaveInstanceState; removeParcelList also takes them out of it.
			String tmpObsKey = args.getString("tmpObservations");
			if (tmpObsKey != null) {
				tmpObs = ParcelCoordinator.getInstance().removeParcelList(tmpObsKey);
			}
			String changedObsKey = args.getString("changedObservations");
			if (changedObsKey != null) {
				changedObs = ParcelCoordinator.getInstance().removeParcelList(changedObsKey);
			}
			String removedObsKey = args.getString("removedObservations");
			if (removedObsKey != null) {
				removedObs = ParcelCoordinator.getInstance().removeParcelList(removedObsKey);
			}

			// Added in the same order as the fresh path so the tab titles built in initRest still
			// match.
			fragments.add(locationDetails);
			fragments.add(observationsScreen);
			if (showPhotoAudio) fragments.add(fileScreen);
			if (showDocuments) fragments.add(infoScreen);
		}

		initRest(activity, fragments, showPhotoAudio, showDocuments);

		ProjectController.getInstance().hideLoadingDialog();

	}

	/**
	 * Writes into the given bundle, which is the intent extras or saved state. Editing adds
	 * element_id with locationId; otherwise template_id with templateId.
	 */
	public void initLocationDetails(Bundle args) {
		locationDetails = new CmsEInputScreen<>();
		args.putLong(this.locationId != -1 ? "element_id" : "template_id", this.locationId != -1 ? this.locationId :
				templateId);
		args.putString("elementtype", "location");
		locationDetails.setArguments(args);
	}


	@Override
	public void onActivityResult(final ProjectOpenedActivity activity, int requestCode, final int resultCode,
	                             final Intent data) {
		super.onActivityResult(activity, requestCode, resultCode, data);

		final LocationView view = this;

		switch (requestCode) {
			// Non-OK results and missing ids are ignored. The observation is loaded on the async
			// queue and added to tmpObs and the list, and the location is reloaded so it includes
			// the new child.
			case Constants.REQUEST_ADD_OBSERVATION:
				if (resultCode != Activity.RESULT_OK) {
					return;
				}

				final long observationId = data.getLongExtra("observation_id", -1);
				final boolean backToList = data.getBooleanExtra("backToLocation", true);
				if (observationId == -1) {
					return;
				}

				activity.onRunAsync.add(() -> {
					CmsObservation observation = CmsUtils.loadElement(observationId);
					if (observation != null) {
						if (view.tmpObs == null)
							view.tmpObs = new ArrayList<>();
						view.tmpObs.add(observation);
						view.observationsScreen.addItem(observation);
						view.location = CmsUtils.loadElement(view.location.getId());
						// backToLocation false means the user asked to finish, so the location is
						// saved and the screen closed after the observation is added.
						if (!backToList) {
							view.saveLocationAndFinish(activity);
						}
						return true;
					}
					// Returning false when the observation can't be loaded is the only case where
					// the task reports failure.
					return false;
				});

				// After the async step, the observations tab is selected on the main queue.
				activity.onRunMain.add(() -> {
					((EditEleActivity) activity).selectTab(observationsTabIndex);
					return true;
				});

				break;
			// Editing updates the row in place and scrolls to it. The first changedObs entry with
			// the same id is dropped, so onCancel will not reset the done state of an edited
			// observation.
			case Constants.REQUEST_EDIT_OBSERVATION:
				if (resultCode != Activity.RESULT_OK) {
					return;
				}

				final long observationId2 = data.getLongExtra("observation_id", -1);
				final boolean backToList2 = data.getBooleanExtra("backToLocation", true);
				if (observationId2 == -1) {
					return;
				}

				activity.onRunAsync.add(() -> {
					CmsObservation observation = CmsUtils.loadElement(observationId2);
					if (observation != null) {
						view.observationsScreen.updateAndScrollTo(observation, true);
						if (view.changedObs != null) {
							for (int i = 0; i < view.changedObs.size(); i++) {
								if (view.changedObs.get(i).getId() == observation.getId()) {
									view.changedObs.remove(i);
									break;
								}
							}
						}
						if (!backToList2) {
							view.saveLocationAndFinish(activity);
						}
						return true;
					}
					return false;
				});

				break;
		}
	}

	/**
	 * Requires a selected event. A new location is first built from the details screen so the
	 * observation has a parent; with a template, its templateid attribute is set and the location
	 * saved before the template chooser opens.
	 */
	public void onAddObservation(AppCompatActivity activity) {
		if (SnackbarUtils.isEventSelected()) {
			if (location == null) {
				location = locationDetails.createCmsElement(null, true, false);
				if (templateId != -1) {
					location.getLongAttribute("templateid").setValue(templateId);
					location.save();
				}
			}

			TemplateFragment.startChooseObservationTemplate(activity, location, planId, true);
		}
	}

	public void onBarcodeScanned(final Result result) {
		// The result is checked off the main thread, and a non-empty text is written into the
		// details screen's barcode field on the main thread.
		ThreadUtils.runOnThread(() -> {
			if (result == null) return;
			String text = result.getText();
			if (text == null || text.isEmpty()) return;

			System.out.println(text);

			if (locationDetails != null) {
				ThreadUtils.runOnMain(() -> locationDetails.setBarcodeValue(text));
			}
		});
	}

	/**
	 * Observations marked done by swipe are set back to not done and saved. Then a new location
	 * has every listed observation and the location itself trashed, while an edit trashes only
	 * observations added in this session.
	 */
	public void onCancel() {
		if (changedObs != null) {
			for (CmsObservation obs : changedObs) {
				if (obs != null) {
					obs.setDone(false);
					obs.save();
				}
			}
		}
		if (!isEdit) {
			if (observationsScreen.getData() != null) {
				for (CmsObservation obs : observationsScreen.getData()) {
					if (obs != null)
						CmsUtils.moveToTrash(obs);
				}
			}
			if (location != null) {
				CmsUtils.moveToTrash(location);
			}
		} else {
			if (tmpObs != null)
				for (final CmsObservation obs : tmpObs) {
					if (obs != null)
						CmsUtils.moveToTrash(obs);
				}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Activity activity, final Menu menu) {

		final MenuInflater menuInflater = activity.getMenuInflater();
		menuInflater.inflate(R.menu.add_location, menu);

		final MenuItem barcodeItem = menu.findItem(R.id.barcode_scan);
		// Hidden when showBarcodeScan is false, as set in init.
		if (barcodeItem != null) barcodeItem.setVisible(showBarcodeScan);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(AppCompatActivity activity, final MenuItem item) {
		// Submit saves and closes, and the barcode item opens the scanner with the same handler as
		// the button; other ids return false.
		switch (item.getItemId()) {
			case R.id.action_submit:
				saveChangesAndFinish(activity);
				return true;
			case R.id.barcode_scan:
				BarcodeUtils.scanBarcode(activity, new ScannerFragment.BarcodeScanListener() {

					@Override
					public void onFail() {
					}

					@Override
					public void onSuccess(Result result) {
						onBarcodeScanned(result);
					}
				});
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onSaveInstanceState(AppCompatActivity activity, Bundle outState) {
		// Keys must match those read in init; note that fileTab and infoTab are stored as
		// "photoTabIndex" and "documentsTabIndex".
		outState.putLong("location_id", locationId);
		outState.putLong("template_id", templateId);
		outState.putLong("plan_id", planId);
		outState.putString("position", position);

		outState.putInt("detailsTabIndex", detailsTabIndex);
		outState.putInt("observationsTabIndex", observationsTabIndex);

		outState.putInt("photoTabIndex", fileTab);
		outState.putInt("documentsTabIndex", infoTab);

		outState.putBoolean("isEdit", isEdit);

		outState.putBoolean("show_barcode", showBarcodeScan);
		outState.putBoolean("hide_fab", hideFab);

		// Only fragments that are added are stored, because the fragment manager's putFragment
		// rejects fragments it does not hold; init recreates any that are missing.
		if (locationDetails != null && locationDetails.isAdded()) {
			activity.getSupportFragmentManager().putFragment(outState, "locationDetails", locationDetails);
		}

		if (observationsScreen != null && observationsScreen.isAdded()) {
			final FragmentManager fragmentManager = activity.getSupportFragmentManager();
			fragmentManager.putFragment(outState, "list_observations_screen", observationsScreen);
		}

		if (fileScreen != null && fileScreen.isAdded()) {
			activity.getSupportFragmentManager().putFragment(outState, "fileItems", fileScreen);
		}

		if (infoScreen != null && infoScreen.isAdded()) {
			activity.getSupportFragmentManager().putFragment(outState, "list_infos_screen", infoScreen);
		}

		if (tmpObs != null) {
			// The list's name and toString serve as the key. It is read back from the bundle in init, so
			// the two must stay paired.
			String obsKey = "tmpObservations" + tmpObs.toString();
			ParcelCoordinator.getInstance().putParcelList(obsKey, tmpObs);
			outState.putString("tmpObservations", obsKey);
		}

		// changedObs and removedObs use the same key scheme as tmpObs and are read back under the
		// bundle keys "changedObservations" and "removedObservations".
		if (changedObs != null) {
			String obsKey = "changedObservations" + changedObs.toString();
			ParcelCoordinator.getInstance().putParcelList(obsKey, changedObs);
			outState.putString("changedObservations", obsKey);
		}

		if (removedObs != null) {
			String obsKey = "removedObservations" + removedObs.toString();
			ParcelCoordinator.getInstance().putParcelList(obsKey, removedObs);
			outState.putString("removedObservations", obsKey);
		}
	}

	public void saveChangesAndFinish(final Activity activity) {

		// The loading dialog stays open until the screen finishes or the creation fails below.
		ProjectController.getInstance().showLoadingDialog(R.string.saving);

		ThreadUtils.runOnThread(() -> {

			// The icon id is read before createCmsElement updates the location, so it can be
			// compared with the saved element; -1 means there was no icon.
			long previousIconId = -1;
			if (location != null) {
				RelationAttribute iconAttr = location.getRelationAttribute("icon");
				if (iconAttr != null) {
					previousIconId = iconAttr.getFirstElementId();
				}
			}

			// This local shadows the field; the details screen builds it from the field, which is
			// null for a new location unless onAddObservation created one.
			final CmsLocation location = locationDetails.createCmsElement(this.location, true, true);
			List<CmsObservation> observations = observationsScreen != null ? observationsScreen.getData() : null;
			List items = fileScreen != null ? fileScreen.getData() : null;
			List infos = infoScreen != null ? infoScreen.getData() : null;

			CmsLocation elem = CmsElementUtils.onCreateLocation(location, isEdit, planId, position,
					templateId, observations, items, infos);

			// Null or already-removed entries are skipped, and all others are trashed. Only ids of
			// observations that existed before this session are returned. Removing an existing A
			// and a newly added B returns [A] and trashes both.
			List<Long> obsIds = new ArrayList<>();
			for (final CmsObservation removed : removedObs) {
				if (removed == null || removed.isRemoved()) {
					continue;
				}
				if (!tmpObs.contains(removed)) {
					obsIds.add(removed.getId());
				}
				CmsUtils.moveToTrash(removed);
			}

			// A null element or id -1 means creation failed: the dialog closes and the screen
			// stays open without a result.
			if (elem == null || elem.getId() == -1) {
				ProjectController.getInstance().hideLoadingDialog();
				return;
			}

			// The recent template list is updated only for a new location created from a template.
			if (templateId != -1 && !isEdit) {
				ThemisApplication.getInstance().getProject().updateRecentLocTemplatesList(templateId, false);
			}

			final Intent intent = new Intent();
			intent.putExtra("location_id", elem.getId());
			// The ids are copied into a long[] so they can be put in the intent.
			long[] obsArray = new long[obsIds.size()];
			for (int i = 0; i < obsIds.size(); i++) {
				obsArray[i] = obsIds.get(i);
			}
			intent.putExtra("removedObsIds", obsArray);

			// Flags a changed first icon relation, for example -1 before and 42 after.
			if (previousIconId != CmsUtils.getFirstElementId(elem, "icon")) {
				intent.putExtra("icon_changed", true);
			}

			// The result is set and the activity finished on the main thread, with the location
			// id, removed ids and optional icon flag.
			ThreadUtils.runOnMain(() -> {
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			});

		});

	}
}
