/*
 * Edits one location or one observation in a single activity, and can switch between the two
 * without starting a new one. init reads saved state or intent extras, then loads an element or
 * builds a new one from templates, and passes it to openElement. openElement builds or reuses the
 * details, files, documents and observations screens for that element, and the bottom navigation
 * listener swaps them into R.id.page. Results from the picker, camera, audio recorder and document
 * chooser are queued on onRunAsync and onRunMain and added to the current element's lists.
 * saveAndFinish writes the details screen and those lists back to the element on a worker thread
 * and returns ids to the caller.
 */
package at.grid.themisandroid.view.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.gui.BasicGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.model.DB;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.settings.Settings;
import at.grid.themisandroid.util.media.AudioUtils;
import at.grid.themisandroid.util.media.BarcodeUtils;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.media.MediaResult;
import at.grid.themisandroid.util.media.SAFUtils;
import at.grid.themisandroid.util.system.FragmentUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.PermissionUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.util.view.DrawableUtils;
import at.grid.themisandroid.util.view.RecyclerViewUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.InputScreenFAB;
import at.grid.themisandroid.view.MyFabSpeedDial;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewScreenListener;
import at.grid.themisandroid.view.fragments.CameraViewFragment;
import at.grid.themisandroid.view.fragments.DialogFragment;
import at.grid.themisandroid.view.fragments.MyFullScreenDialogFragment;
import at.grid.themisandroid.view.fragments.ScannerFragment;
import at.grid.themisandroid.view.fragments.TemplateFragment;
import at.grid.themisandroid.view.fragments.YesNoDialog;
import at.grid.themisandroid.view.fragments.themis.CmsEInputScreen;
import at.grid.themisandroid.view.fragments.themis.CmsRecyclerViewScreen;
import at.grid.themisandroid.view.wrappers.FileItem;
import at.grid.themisandroid.view.wrappers.LayoutTypeWrapper;
import at.grid.themisandroid.view.wrappers.TwoLineIconItem;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemCreator;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.zxing.Result;

import io.reactivex.ObservableEmitter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocObsActivity extends ProjectOpenedActivity implements CameraViewFragment.PictureListener {
	/**
	 * Tags passed to FragmentUtils.replaceFragment for the four tabs that are shown in R.id.page.
	 */
	private static final String TAG_DETAILS_SCREEN = "TAG_DETAILS_SCREEN";
	private static final String TAG_DOCUMENTS_SCREEN = "TAG_DOCUMENTS_SCREEN";
	private static final String TAG_FILES_SCREEN = "TAG_FILES_SCREEN";
	private static final String TAG_OBSERVATIONS_SCREEN = "TAG_OBSERVATIONS_SCREEN";
	/**
	 * The location being edited, or the parent location of the observation being edited. init sets
	 * it, and addMeasure, addObservation and both branches of saveAndFinish read it.
	 */
	private CmsLocation location;
	private MyFullScreenDialogFragment fullScreenDialogFragment;
	/**
	 * A location and an observation each keep their own screens. Every method picks the right one
	 * by checking whether currentElement is a CmsLocation.
	 */
	private CmsRecyclerViewScreen<CmsInfo> locInfosScreen;
	private CmsRecyclerViewScreen<CmsInfo> obsInfosScreen;
	/**
	 * The last bottom tab selected for each kind of element. updateMenuItems restores it when that
	 * kind is opened again, and falls back to details if the tab is hidden.
	 */
	private int locLastMenuItem = R.id.nav_details;
	private int obsLastMenuItem = R.id.nav_details;
	private CmsRecyclerViewScreen<FileItem> locFileItemsScreen;
	private CmsRecyclerViewScreen<FileItem> obsFileItemsScreen;
	private CmsRecyclerViewScreen<CmsObservation> locObservationsScreen;
	private Map<Long, CmsObservation> observations = new HashMap<>();
	/**
	 * Observations that were long-press removed from the location's list. Undo takes them back
	 * out, and saveAndFinish moves the rest to the trash only after the location is saved.
	 */
	List<CmsObservation> removedObs = new ArrayList<>();
	/**
	 * Observations marked done by swiping right in the observations list. They are added from the
	 * worker part of the swipe handler.
	 */
	List<CmsObservation> changedObs = new ArrayList<>();
	/**
	 * Ids of the elements the location and observation screens were last built for. openElement
	 * rebuilds the screens only when the id changes, so going back to the same location keeps its
	 * unsaved screen state.
	 */
	private long lastLoc = -1;
	private long lastObs = -1;
	/**
	 * Every new observation has id -1, so the instance itself is also compared; otherwise a second
	 * new observation would reuse the first one's screens.
	 */
	private CmsElement lastObsElement = null;
	/**
	 * The element on screen. Every location-versus-observation choice in this class branches on
	 * its type.
	 */
	private CmsElement currentElement = null;
	private CmsEInputScreen<CmsElement> locDetailsScreen = null;
	CmsEInputScreen<CmsElement> obsDetailsScreen = null;

	@Override
	public int getLayoutId() {
		return R.layout.activity_loc_obs;
	}

	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
			= new BottomNavigationView.OnNavigationItemSelectedListener() {

		// Records the tab for the current kind before switching. The "go to location" row is shown
		// only on an observation's details tab and is hidden on every other tab.
		@Override
		public boolean onNavigationItemSelected(@NonNull MenuItem item) {
			boolean onLocation = currentElement instanceof CmsLocation;

			if (onLocation) {
				locLastMenuItem = item.getItemId();
			} else {
				obsLastMenuItem = item.getItemId();
			}

			switch (item.getItemId()) {
				case R.id.nav_details:
					CmsEInputScreen screen;
					if (onLocation) {
						screen = locDetailsScreen;
						toggleGoToLocation(false);
					} else {
						screen = obsDetailsScreen;
						toggleGoToLocation(true);
					}
					FragmentUtils.replaceFragment(screen, LocObsActivity.this, TAG_DETAILS_SCREEN, false, R.id.page);
					return true;
				case R.id.nav_files:
					toggleGoToLocation(false);
					showFileItemsScreen();
					return true;
				case R.id.nav_documents:
					CmsRecyclerViewScreen infosScreen;
					if (onLocation) {
						infosScreen = locInfosScreen;
					} else {
						infosScreen = obsInfosScreen;
					}
					toggleGoToLocation(false);
					FragmentUtils.replaceFragment(infosScreen, LocObsActivity.this, TAG_DOCUMENTS_SCREEN, false, R.id.page);
					return true;
				case R.id.nav_observations:
					toggleGoToLocation(false);
					FragmentUtils.replaceFragment(locObservationsScreen, LocObsActivity.this, TAG_OBSERVATIONS_SCREEN, false, R.id.page);
					return true;
			}
			// Returning false for an unknown item leaves the navigation selection unchanged.
			return false;
		}
	};

	/**
	 * Appends files to the current element's list. Under the special application license the list
	 * may hold only one file, so new items are dropped from the end until the total is at most
	 * one. For example, 0 existing and 3 new leaves 1 new item, and 1 existing leaves none. The
	 * caller's list is changed in place.
	 */
	private void addFileItems(List<FileItem> items) {
		CmsRecyclerViewScreen<FileItem> screen;
		if (currentElement instanceof CmsLocation) {
			screen = locFileItemsScreen;
		} else {
			screen = obsFileItemsScreen;
		}
		if (ThemisLicense.isSpecialApplication(ThemisApplication.getInstance())) {
			while (!items.isEmpty() && screen.getData().size() + items.size() > 1) {
				items.remove(items.size() - 1);
			}
		}
		screen.addAllItems(items);
	}

	/**
	 * Adds a document by id to the current element's documents list. Ids that are already listed
	 * are refused with a snackbar, and the whole list is scanned for them.
	 */
	private void addInfo(long id) {
		CmsRecyclerViewScreen<CmsInfo> screen;
		if (currentElement instanceof CmsLocation) {
			screen = locInfosScreen;
		} else {
			screen = obsInfosScreen;
		}

		List<CmsInfo> items = screen.getData();

		for (CmsInfo info : items) {
			if (info.getId() == id) {
				SnackbarUtils.show(this, R.string.document_already_added);
				return;
			}
		}

		CmsInfo item = (CmsInfo) CmsUtils.loadElement(id);

		screen.addItem(item);
	}

	/**
	 * Opens the measure template chooser with the current element, the location's locationgroup,
	 * and both template ids. A returned "measure_id" other than -1 is always handed to
	 * obsDetailsScreen on the main thread.
	 */
	private void addMeasure() {
		TemplateFragment.startChooseMeasureTemplate(this, currentElement.getId(), location.getRelationAttribute("locationgroup").getFirstElementId(), location.getAttributeValueLong("templateid"), currentElement.getAttributeValueLong("templateid"), new DialogFragment.OnConfirmListener() {
			@Override
			public void onConfirm(@Nullable Bundle args) {
				if (args != null) {
					final long id = args.getLong("measure_id", -1);

					if (id != -1) {
						ThreadUtils.runOnMain(() -> obsDetailsScreen.addMeasure(id));
					}
				}
			}
		});
	}

	private void addObservation() {
		// New observations can be created only while an event is selected. A location without a
		// plan passes -1 as the plan id.
		if (SnackbarUtils.isEventSelected()) {
			CmsPlan plan = location.getPlan();

			long planId = plan != null ? plan.getId() : -1;

			TemplateFragment.startChooseObservationTemplate(this, location, planId);
		}
	}

	/**
	 * Builds an unsaved element of type "observation" or "location". A template id of -1 means no
	 * template, and a template that fails to load is skipped. Only locations get the plan
	 * relation, the templateid value, the recent-templates update and the WKT position. For
	 * observations, planId and position are not used here.
	 */
	private CmsElement createElement(String type, boolean building, long templateId, long planId, String position) {
		CmsElement element = CmsUtils.createElement(type);

		if (building) {
			element.setAttributeValue("building", "true");
		}

		if (templateId != -1) {
			CmsElement template = CmsUtils.loadElement(templateId);
			if (template != null) {
				if (type.equals("observation")) {
					((CmsObservationTemplate) template).applyTo((CmsObservation) element);
				} else if (type.equals("location")) {
					((CmsLocationTemplate) template).applyTo((CmsLocation) element);
				}
			}
		}

		if (type.equals("location")) {
			CmsUtils.setElementToRelation(element, "plan", planId, false);

			if (templateId != -1) {
				element.getLongAttribute("templateid").setValue(templateId);
				ThemisApplication.getInstance().getProject().updateRecentLocTemplatesList(templateId, false);
			}

			if (position != null) {
				element.setAttributeValue("position", position);
			}
		}
		return element;
	}

	/**
	 * The list starts empty and is filled through the listener's onLoadData. Items are also added
	 * from background tasks such as onPictureTaken, which is why the list is synchronized.
	 */
	private CmsRecyclerViewScreen<FileItem> createFileItemScreen(final CatchExceptionActivity activity, final CmsElement element, boolean withUploads) {
		final CmsRecyclerViewScreen<FileItem> screen = CmsRecyclerViewScreen.create(activity, Collections.synchronizedList(new ArrayList<>()), new TwoLineIconItemWrapper<FileItem>(FileItem.class) {
			@Override
			public int getLayout(int position) {
				return R.layout.list_icon_two_rows_large;
			}
		}, null, true, null);

		screen.setListener(getFileItemListener(activity, element, withUploads, screen));

		screen.updateEmptyItem(R.drawable.ic_perm_media_black_24dp, R.string.nothing_to_show);

		return screen;
	}

	/**
	 * Builds a location's observations tab. The listener handles opening, removing and marking
	 * done, and the wrapper formats each row.
	 */
	private CmsRecyclerViewScreen<CmsObservation> createListObservationsScreen(final Activity activity, final CmsLocation location) {
		// Filled at once: saving writes the relation from the list, also when its tab was not shown.
		final CmsRecyclerViewScreen<CmsObservation> screen = CmsRecyclerViewScreen.create(activity, Collections.synchronizedList(CmsUtils.getObservations(location)), null, null, true, null);

		screen.updateEmptyItem(R.drawable.ic_search_black_24dp, R.string.nothing_to_show);

		screen.setListener(getListObservationsListener(activity, location, screen));

		screen.setWrapper(getListObservationsWrapper(activity, location, screen));

		return screen;
	}

	private CmsRecyclerViewScreenListener<FileItem> getFileItemListener(final CatchExceptionActivity activity, final CmsElement element, final boolean withUploads, final CmsRecyclerViewScreen<FileItem> screen) {
		return new CmsRecyclerViewScreenListener<FileItem>() {
			@Override
			public List<FileItem> onLoadData() {
				// The result stays null when withUploads is false. With uploads but no open
				// project, the result is an empty list.
				List<FileItem> result = null;
				if (withUploads) {
					result = new ArrayList<>();
					if (ThemisApplication.getInstance().isProjectOpen()) {
						List<TwoLineIconItem> items = CmsUtils.getUploadItemsAsList(element, "files");

						if (items != null) {
							FileItem fileItem;
							for (TwoLineIconItem item : items) {
								// Upload items with an icon drawable keep it. The others get -1,
								// -1 in the places where onActivityResult passes the bitmap width
								// and height. getNumPictures counts only the items without an
								// icon.
								if (item.getIconDrawable() != -1) {
									fileItem = new FileItem(item.getId(), item.getBitmapPath(), item.getFirstLine(), item.getSecondLine(), true, item.getIconDrawable());
								} else {
									fileItem = new FileItem(item.getId(), item.getBitmapPath(), item.getFirstLine(), item.getSecondLine(), true, -1, -1);
								}
								fileItem.setComment(item.getDescription());
								result.add(fileItem);
							}
						}
					}
				}

				return result;
			}

			@Override
			public void onItemClick(int position) {
				final FileItem item = screen.getData().get(position);

				// The file type is decided only by the name suffix: .jpg and .png open in the
				// full-screen viewer, and anything else is played as audio. Saved items are read
				// by name from the data directory's history folder, and unsaved ones from their
				// source path. The tint is black while viewing and is restored on close, unless
				// the previous tint was -1.
				if (item.getFirstLine().endsWith(".jpg") || item.getFirstLine().endsWith(".png")) {
					int tintId = activity.getTintColor();
					activity.setTintColor(R.color.black);
					fullScreenDialogFragment = ImageUtils.viewPictureInside(activity, item.isSaved() ? ProjectController.getInstance().getDataDirectory() + "/history/" + item.getFirstLine() : item.getPathFrom(), () -> {
						if (tintId != -1) {
							activity.setTintColor(tintId);
						}
					});
					fullScreenDialogFragment.show(activity.getSupportFragmentManager(), "full_screen_frag_tag");
				} else {
					AudioUtils.playAudio(activity, screen.getData().get(position).getPathFrom());
				}
			}

			@Override
			public boolean onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				return RecyclerViewUtils.onSwipeBackgroundDraw(activity, canvas, viewHolder, dX, dY, actionState, R.drawable.ic_delete_white_24dp, R.color.listItemDeleteColor);
			}

			@Override
			public boolean onItemLongClick(int position) {
				FileItem item = screen.getData().get(position);

				// Only pictures get the comment dialog. Its text field has view id 99, and that
				// field's text is written back as the comment. The long press is reported as
				// handled in every case.
				if (item.getFirstLine().endsWith(".jpg") || item.getFirstLine().endsWith(".png")) {
					DialogUtils.createInputDialog(activity, null, item.getComment(), activity.getString(R.string.photo_comment), 99, (dialog, id) -> item.setComment(((TextInputEditText) ((AlertDialog) dialog).findViewById(99)).getText().toString())).show();
				}

				return true;
			}

			@Override
			public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
				// A left swipe only redraws the row, which cancels the swipe. The other direction
				// asks for confirmation. On yes the item leaves the list and, for upload-backed
				// lists, its "files" upload entry is deleted at once rather than at save. On no or
				// cancel the row is redrawn.
				final int position = viewHolder.getAdapterPosition();
				if (direction == ItemTouchHelper.LEFT) {
					ThreadUtils.runOnMain(() -> screen.getAdapter().notifyItemChanged(position));
				} else {
					YesNoDialog.show(activity, screen.getData().get(position).getFirstLine(), activity.getString(R.string.are_you_sure_delete), (dialog, which) -> {
						FileItem fileItem = screen.deleteByPosition(position);
						if (withUploads) {
							CmsUtils.deleteUploadItem(element, "files", fileItem.getId());
						}
					}, () -> ThreadUtils.runOnMain(() -> screen.getAdapter().notifyItemChanged(position)), (dialogInterface, i) -> ThreadUtils.runOnMain(() -> screen.getAdapter().notifyItemChanged(position)));
				}
			}
		};
	}

	private CmsRecyclerViewScreenListener<CmsObservation> getListObservationsListener(final Activity parentActivity, final CmsLocation location, final CmsRecyclerViewScreen<CmsObservation> screen) {
		return new CmsRecyclerViewScreenListener<CmsObservation>() {
			@Override
			public boolean onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				return RecyclerViewUtils.onSwipeBackgroundDraw(parentActivity, canvas, viewHolder, dX, dY, actionState, R.drawable.ic_done_white_24dp);
			}

			@Override
			public void onItemClick(int position) {
				// Taps work only with a selected event. The observation then opens inside this
				// activity and replaces the current screens.
				if (SnackbarUtils.isEventSelected()) {
					CmsObservation obs = screen.getData().get(position);
					openElement(obs);
				}
			}

			@Override
			public boolean onItemLongClick(int position) {
				// Removal waits for the snackbar action. It only records the observation in
				// removedObs, because trashing happens in saveAndFinish. Undo reinserts at the
				// original position: an item taken from position 2 goes back to index 2.
				Snackbar.make(parentActivity.findViewById(android.R.id.content), R.string.remove_item_from_list, SnackbarUtils.LENGTH_EXTRA_LONG).setAction(R.string.remove, view -> {
					final CmsObservation obs = screen.getData().remove(position);

					removedObs.add(obs);

					screen.getAdapter().notifyItemRemoved(position);

					Snackbar.make(parentActivity.findViewById(android.R.id.content), R.string.item_removed, SnackbarUtils.LENGTH_EXTRA_LONG).setAction(R.string.undo, view1 -> {
						removedObs.remove(obs);

						screen.getData().add(position, obs);
						screen.getAdapter().notifyItemInserted(position);
					}).setActionTextColor(Color.RED).show();
				}).setActionTextColor(Color.RED).show();
				return true;
			}

			@Override
			public List<CmsObservation> onLoadData() {
				if (ThemisApplication.getInstance().isProjectOpen())
					return CmsUtils.getObservations(location);
				return new ArrayList<>();
			}

			@Override
			public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
				// A left swipe redraws the row. A right swipe marks the observation done on a
				// worker thread, and then runSync refreshes the row and hides the loading dialog
				// shown here.
				final int position = viewHolder.getAdapterPosition();
				if (direction == ItemTouchHelper.LEFT) {
					ThreadUtils.runOnMain(() -> screen.getAdapter().notifyItemChanged(position));

				} else {
					final CmsObservation obs = screen.getData().get(position);

					ProjectController.getInstance().showLoadingDialog(R.string.updating_observation);

					ThreadUtils.createObservable(new ObservableCaller<Void>() {
						@Override
						public void runAsync(ObservableEmitter<Void> emitter) {
							CmsUtils.setObservationDone(obs);

							changedObs.add(obs);

							emitter.onComplete();
						}

						@Override
						public void runSync() {
							screen.getAdapter().notifyItemChanged(position);

							ProjectController.getInstance().hideLoadingDialog();
						}
					});
				}
			}
		};
	}

	private TwoLineIconItemWrapper<CmsObservation> getListObservationsWrapper(final Activity parentActivity, final CmsLocation location, final CmsRecyclerViewScreen<CmsObservation> screen) {
		return new TwoLineIconItemWrapper<CmsObservation>(CmsObservation.class) {
			@Override
			public String getFirstLine(CmsObservation item, int number) {
				// Numbering joins the location's full number and the observation number. For
				// example, location "3.1" and observation 4 give "[3.1.4] title".
				return "[" + location.getFullNumber() + "." + item.getAttributeValue("number") + "] " + item.getTitle();
			}

			@Override
			public long getId(CmsObservation item, int number) {
				return item != null ? item.getId() : -1;
			}

			protected int getObservationIcon(CmsObservation observation, int i) {
				// The icon comes from the id of the "type" key attribute. Observations without a
				// type use the search icon.
				KeyAttribute typeAttribute = observation.getKeyAttribute("type");
				if (typeAttribute != null) {
					return CmsUtils.getObsIcon((int) typeAttribute.getId());
				} else {
					return R.drawable.ic_search_black_24dp;
				}
			}

			protected int getIcon(CmsObservation observation, int i) {
				return getObservationIcon(observation, i);
			}

			@Override
			public int getBeamColor(CmsObservation obs) {
				// beforeEvent is true when there is no due date or the due date is before the
				// selected appointment date. isInPast needs a due date before now. The result is
				// -1 when the observation is null or has no type.
				if (obs != null) {
					boolean controlled = obs.isControlledInCurrentEvent();
					boolean done = obs.isDone();

					Date dueDate = obs.getDateAttribute("duedate") != null ? obs.getDateAttribute("duedate").getDate() : null;

					Date eventDate = ThemisApplication.getInstance().getAppointmentInfoDate();

					boolean beforeEvent = dueDate == null || dueDate.before(eventDate);
					boolean isInPast = dueDate != null && dueDate.before(new Date());

					KeyAttribute typeAttribute = obs.getKeyAttribute("type");

					if (typeAttribute != null) {
						int type = (int) typeAttribute.getId();
						return ContextCompat.getColor(parentActivity, CmsUtils.getBeamColor(type, controlled, done, beforeEvent, isInPast));
					}
				}
				return -1;
			}
		};
	}

	/**
	 * Scanned text goes to the location details screen's barcode field on the main thread. A null
	 * result or null or empty text is ignored, and the text is also printed to standard output.
	 */
	private void onBarcodeScanned(final Result result) {
		ThreadUtils.runOnThread(() -> {
			if (result != null) {
				String text = result.getText();
				if (text != null && !text.isEmpty()) {
					System.out.println(text);
					if (locDetailsScreen != null) {
						ThreadUtils.runOnMain(() -> locDetailsScreen.setBarcodeValue(text));
					}
				}
			}
		});
	}

	/**
	 * Leaves without saving and reports RESULT_CANCELED.
	 */
	private boolean onHome() {
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}

	/**
	 * An id that loads nothing reaches the null branch of openElement, which closes the activity.
	 */
	private void openElement(long id) {
		openElement(CmsUtils.loadElement(id));
	}

	/**
	 * Switches the activity to the given element. currentElement and the screen fields are set
	 * before replaceFragment and updateMenuItems, because the navigation listener and the button
	 * setup read them. Screens are rebuilt only for a different element, so reopening the same one
	 * keeps its unsaved state.
	 */
	private void openElement(CmsElement element) {
		currentElement = element;

		if (element == null) {
			// there is no element
			finish();
			return;
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		CmsEInputScreen<CmsElement> fragment;
		Bundle arguments;
		if (element instanceof CmsLocation) {
			// Building new location screens also builds fresh files, observations and documents
			// lists, so the previous location's unsaved list changes are dropped.
			if (locDetailsScreen == null || lastLoc != element.getId()) {
				locDetailsScreen = new CmsEInputScreen<>();

				locDetailsScreen.setElement(element);

				arguments = new Bundle();
				arguments.putLong("element_id", element.getId());
				arguments.putString("elementtype", "location");

				locDetailsScreen.setArguments(arguments);

				locFileItemsScreen = createFileItemScreen(this, element, true);
				locObservationsScreen = createListObservationsScreen(this, (CmsLocation) element);
				locInfosScreen = createInfosScreen(this, element, true);
			}
			fragment = locDetailsScreen;
			lastLoc = element.getId();
		} else if (element instanceof CmsObservation) {

			// Example: new observations A and B both have id -1. After A is opened, lastObs is -1
			// and lastObsElement is A. Opening B passes the id check, but B != A, so the screens
			// are rebuilt.
			if (obsDetailsScreen == null || lastObs != element.getId() || (element.getId() == -1 && element != lastObsElement)) {
				obsDetailsScreen = new CmsEInputScreen<>();

				obsDetailsScreen.setElement(element);

				arguments = new Bundle();
				arguments.putLong("element_id", element.getId());
				arguments.putString("elementtype", "observation");

				obsDetailsScreen.setArguments(arguments);

				obsFileItemsScreen = createFileItemScreen(this, element, true);
				obsInfosScreen = createInfosScreen(this, element, true);
			}
			fragment = obsDetailsScreen;
			lastObs = element.getId();
			lastObsElement = element;
		} else {
			finish();
			return;
		}

		// The details tab is shown first. updateMenuItems may then select a remembered tab, which
		// replaces it through the navigation listener.
		FragmentUtils.replaceFragment(fragment, LocObsActivity.this, TAG_DETAILS_SCREEN, false, R.id.page);

		updateMenuItems(element);
	}

	/**
	 * Selecting the item through the navigation view runs the listener, so the switch takes the
	 * same path as a tap.
	 */
	private void openFileItemsScreen() {
		final BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);

		navigation.setSelectedItemId(R.id.nav_files);
	}

	private void openInfosScreen() {
		final BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);

		navigation.setSelectedItemId(R.id.nav_documents);
	}

	/**
	 * Saves on a worker thread while a loading dialog is shown. Each exit either finishes on the
	 * main thread with RESULT_OK or hides the dialog and keeps the activity open.
	 */
	private void saveAndFinish() {
		ProjectController.getInstance().showLoadingDialog(R.string.saving);

		final LocObsActivity activity = this;

		ThreadUtils.runOnThread(() -> {
			CmsObservation obs;
			Intent intent;
			if (activity.currentElement instanceof CmsLocation) {

				RelationAttribute attr;

				// The icon id from before the save is compared with the saved one below, so the
				// caller learns whether the icon changed.
				long iconId = -1;
				if (location != null) {
					attr = location.getRelationAttribute("icon");
					if (attr != null) {
						iconId = attr.getFirstElementId();
					}
				}

				// A null result from the details screen stops the save.
				CmsLocation savedLoc = (CmsLocation) locDetailsScreen.createCmsElement(location, true, true);
				if (savedLoc == null) {
					ProjectController.getInstance().hideLoadingDialog();
					return;
				}

				// A list stays null when its screen was never built.
				List<CmsObservation> observationList = null;
				List<FileItem> fileItems = null;
				List<CmsInfo> infoList = null;

				if (activity.locObservationsScreen != null) {
					observationList = activity.locObservationsScreen.getData();
				}

				if (activity.locFileItemsScreen != null) {
					fileItems = activity.locFileItemsScreen.getData();
				}

				if (activity.locInfosScreen != null) {
					infoList = activity.locInfosScreen.getData();
				}

				CmsUtils.setElementsToRelation(savedLoc, "observations", observationList, false);

				savedLoc = CmsUtils.saveFilesToElement(savedLoc, fileItems);

				CmsUtils.setElementsToRelation(savedLoc, "infos", infoList, false);

				savedLoc.save();

				ThemisApplication.getInstance().getProject().updateCurrentEvent();

				CmsUtils.refreshFileSystem(savedLoc.getUploadAttribute("files"));

				List<Long> removedIds = new ArrayList<>();

				// Observations that are already removed are skipped. New ones are trashed but not
				// reported, because they were never stored. For example, removedObs [A stored, B
				// new] gives removedObsIds {A.id}.
				for (CmsObservation observation : removedObs) {
					if (observation != null && !observation.isRemoved()) {
						if (!observation.isNew()) {
							removedIds.add(observation.getId());
						}

						CmsUtils.moveToTrash(observation);
					}
				}

				// Only a location that got an id is returned to the caller. Otherwise the code
				// falls through to hide the dialog and stays on the screen.
				if (savedLoc.getId() != -1) {
					intent = new Intent();
					intent.putExtra("location_id", savedLoc.getId());

					long[] vals = new long[removedIds.size()];
					for (int i = 0; i < removedIds.size(); i++) {
						vals[i] = removedIds.get(i);
					}

					intent.putExtra("removedObsIds", vals);

					if (iconId != CmsUtils.getFirstElementId(savedLoc, "icon")) {
						intent.putExtra("icon_changed", true);
					}

					ThreadUtils.runOnMain(() -> {
						setResult(RESULT_OK, intent);
						finish();
					});

					return;
				}
			} else {
				// Saving an observation needs a selected event, just as creating one does.
				if (!SnackbarUtils.isEventSelected()) {
					ProjectController.getInstance().hideLoadingDialog();
					return;
				}

				obs = (CmsObservation) obsDetailsScreen.createCmsElement((CmsObservation) currentElement, false, true);
				if (obs == null) {
					ProjectController.getInstance().hideLoadingDialog();
					return;
				}

				List<FileItem> fileItems = null;
				List<CmsInfo> infoList = null;

				if (activity.obsFileItemsScreen != null) {
					fileItems = activity.obsFileItemsScreen.getData();
				}

				if (activity.obsInfosScreen != null) {
					infoList = activity.obsInfosScreen.getData();
				}

				// The plan comes from the parent location, and -1 is used when it has none.
				CmsPlan plan = location.getPlan();

				long planId = plan != null ? plan.getId() : -1;

				// A new observation takes the location's next observation number.
				if (obs.isNew()) {
					obs.setNumber(location.getNextObservationNumber());
				}

				obs = CmsUtils.saveFilesToElement(obs, fileItems);

				CmsUtils.setElementsToRelation(obs, "infos", infoList, false);

				CmsUtils.setElementToRelation(obs, "plan", planId, false);
				obs.save();

				ThemisApplication.getInstance().getProject().updateCurrentEvent();

				CmsUtils.refreshFileSystem(obs.getUploadAttribute("files"));

				// As with locations, only a stored observation closes the activity with its id.
				if (obs.getId() != -1) {
					intent = new Intent();
					intent.putExtra("observation_id", obs.getId());

					ThreadUtils.runOnMain(() -> {
						setResult(RESULT_OK, intent);
						finish();
					});

					return;
				}
			}

			ProjectController.getInstance().hideLoadingDialog();
		});
	}

	/**
	 * Shows the files tab of the current kind, using the same choice as addFileItems.
	 */
	private void showFileItemsScreen() {
		CmsRecyclerViewScreen<FileItem> screen;
		if (currentElement instanceof CmsLocation) {
			screen = locFileItemsScreen;
		} else {
			screen = obsFileItemsScreen;
		}
		FragmentUtils.replaceFragment(screen, LocObsActivity.this, TAG_FILES_SCREEN, false, R.id.page);
	}

	/**
	 * Shows or hides both the attribute's view and its divider. A view id of -1 means there is
	 * nothing to change, and a null wrapper, for an attribute with no layout, is ignored.
	 */
	private void showLayoutTypeWrapper(Activity activity, LayoutTypeWrapper layoutTypeWrapper, boolean value) {
		if (layoutTypeWrapper != null) {
			if (layoutTypeWrapper.getViewId() != -1) {
				View view = activity.findViewById(layoutTypeWrapper.getViewId());
				showView(view, value);
			}
			if (layoutTypeWrapper.getDividerId() != -1) {
				View divider = activity.findViewById(layoutTypeWrapper.getDividerId());
				showView(divider, value);
			}
		}
	}

	private void showView(View v, boolean value) {
		if (v != null) {
			v.setVisibility(value ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Opens an existing element for editing. The result arrives under REQUEST_LOC_OBS_EDIT.
	 */
	public static void start(Activity activity, long elementId) {
		Intent i = new Intent(activity, LocObsActivity.class);
		i.putExtra("element_id", elementId);
		activity.startActivityForResult(i, Constants.REQUEST_LOC_OBS_EDIT);
	}

	/**
	 * Called from this activity, it builds the element in place. A new observation is attached to
	 * the current location, and loc_id and location_template_id are not used. From any other
	 * activity it starts this one with extras that init reads back, and the position is added as
	 * WKT only when a geometry is given.
	 */
	public static void start(Activity activity, String type, long loc_id, long template_id, long location_template_id, long planId, BasicGeometry g) {
		if (activity instanceof LocObsActivity) {
			LocObsActivity lActivity = (LocObsActivity) activity;

			CmsElement element = lActivity.createElement(type, false, template_id, planId, g != null ? g.toWKT() : null);

			if (type.equals("observation")) {
				((CmsObservation) element).setLocation(lActivity.location);
				lActivity.location.addObservation((CmsObservation) element);
			}

			lActivity.openElement(element);
		} else {
			Intent i = new Intent(activity, LocObsActivity.class);

			i.putExtra("location_id", loc_id);
			i.putExtra("template_id", template_id);
			i.putExtra("location_template_id", location_template_id);
			i.putExtra("elementtype", type);
			i.putExtra("plan_id", planId);

			if (g != null) {
				i.putExtra("position", g.toWKT());
			}

			activity.startActivityForResult(i, Constants.REQUEST_LOC_OBS_CREATE);
		}
	}

	/**
	 * Shows or hides the "go to location" row together with its divider.
	 */
	private void toggleGoToLocation(boolean value) {
		findViewById(R.id.btn_goto_location).setVisibility(value ? View.VISIBLE : View.GONE);
		findViewById(R.id.divider).setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * updateMenuItems passes observations as true only for locations. Audio recordings therefore
	 * go to the location list on a location and to the observation list otherwise. barcode is
	 * passed as false there, so no scan listener is given.
	 */
	private void updateFloatingActionButtons(boolean files, boolean documents, boolean observations, boolean barcode) {
		MyFabSpeedDial fabSpeedDial = (MyFabSpeedDial) findViewById(R.id.fab_attachment);
		InputScreenFAB.OnFabItemClickedListener listener = new InputScreenFAB.OnFabItemClickedListener() {

			@Override
			public void addObservation() {
				LocObsActivity.this.addObservation();
			}

			@Override
			public void addMeasure() {
				LocObsActivity.this.addMeasure();
			}
		};

		InputScreenFAB screenFAB = new InputScreenFAB(this, observations, listener, () -> AudioUtils.recordAudio(LocObsActivity.this, observations ? locFileItemsScreen : obsFileItemsScreen, () -> {
		}), barcode ? new ScannerFragment.BarcodeScanListener() {
			@Override
			public void onSuccess(Result rawResult) {

			}

			@Override
			public void onFail() {

			}
		} : null);

		screenFAB.setShowObservations(observations);
		screenFAB.setShowFiles(files);
		screenFAB.setShowDocuments(documents);
		screenFAB.checkIsSingle(this, observations ? listener : null);

		fabSpeedDial.setVisibility(View.VISIBLE);

		screenFAB.shouldHide(this);
		FloatingActionButton fabLeft = (FloatingActionButton) findViewById(R.id.fab_left);
		if (fabLeft != null) {

			// On a location the left button adds an observation. On an observation it takes a
			// picture: the picture limit and InputScreenFAB.showSnackbar can each stop it first,
			// then the default-camera preference picks the system camera. Otherwise the in-app
			// camera is used, or permissions are requested if the camera is not enabled.
			fabLeft.setImageDrawable(ContextCompat.getDrawable(this, observations ? R.drawable.ic_add_black_24dp : R.drawable.ic_photo_camera_black_24dp));
			fabLeft.setOnClickListener(view -> {
				if (observations) {
					addObservation();
				} else {
					if (screenFAB.checkPictureLimit(LocObsActivity.this)) {
						return;
					}

					if (screenFAB.showSnackbar()) {
						return;
					}

					if (LocalSettings.getInstance().getBoolPrefByKey("default_camera", false)) {
						ImageUtils.startTakePictureIntent(this);
					} else {
						if (ProjectController.getInstance().isCameraEnabled()) {
							CameraViewFragment.newInstance(LocObsActivity.this, LocObsActivity.this);
						} else {
							PermissionUtils.checkAndRequestPermissions(LocObsActivity.this);
						}
					}
				}
			});

			if (observations || files) {
				fabLeft.show();
			}
		}

		// With no observations, files or documents tab, the speed dial is hidden again after being
		// made visible above.
		if (!observations && !files && !documents) {
			fabSpeedDial.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the visible tabs and colors for the element. A location always shows observations,
	 * shows files when hasLocationPhotoAudio is on, and shows documents unless they are hidden
	 * project-wide or location documents are off. An observation shows files only when that
	 * setting is off. Any other element type finishes the activity and returns false.
	 */
	private boolean updateMenuItems(CmsElement element) {
		final Settings settings = Settings.getInstance(this);

		final boolean observations;
		final boolean files;
		final boolean documents;

		final BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);

		if (element instanceof CmsLocation) {
			observations = true;
			files = settings.hasLocationPhotoAudio();

			documents = !ProjectController.getInstance().isHideDocuments() && settings.showLocDocuments();

			setTintColor(R.color.task_dark);

			DrawableUtils.changeActionBarColor(this, R.color.task);

		} else if (element instanceof CmsObservation) {
			observations = false;
			files = !settings.hasLocationPhotoAudio();

			documents = !ProjectController.getInstance().isHideDocuments() && settings.showObsDocuments();

			// The observation's type sets its colors and which attributes are shown, through
			// checkObservationType.
			KeyAttribute AT_typeAttribute = element.getKeyAttribute("type");

			if (AT_typeAttribute != null) {
				checkObservationType((int) AT_typeAttribute.getId());
			}

		} else {
			finish();
			return false;
		}

		navigation.getMenu().findItem(R.id.nav_observations).setVisible(observations);
		navigation.getMenu().findItem(R.id.nav_files).setVisible(files);
		navigation.getMenu().findItem(R.id.nav_documents).setVisible(documents);

		toggleGoToLocation(!observations);

		// Example: on a location whose last tab was nav_files while files are hidden, nav_details
		// is selected. When the listener is attached, the selection replaces the page.
		navigation.setSelectedItemId(observations && navigation.getMenu().findItem(locLastMenuItem).isVisible() ? locLastMenuItem : !observations && navigation.getMenu().findItem(obsLastMenuItem).isVisible() ? obsLastMenuItem : R.id.nav_details);

		// Rebuilds the options menu so onCreateOptionsMenu decides the barcode item's visibility
		// for the new element.
		invalidateOptionsMenu();

		updateFloatingActionButtons(files, documents, observations, false);

		return true;
	}

	/**
	 * Nothing is added here directly. The work is queued on onRunAsync and onRunMain, and each
	 * queued lambda returns true. The checks run in this order: image picker, document,
	 * observation, then the generic choose/take picture helper, then audio recording.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
			List<Image> pictures = ImagePicker.getImages(data);

			final LocObsActivity activity = this;

			if (pictures != null && pictures.size() > 0) {
				onRunAsync.add(() -> {
					List<FileItem> items = new ArrayList<>();

					for (final Image img : pictures) {
						// Each picked image is loaded as a bitmap only to read its width and
						// height.
						Bitmap bitmap = ImageUtils.loadImage(img.getPath());
						items.add(new FileItem(-1, img.getPath(), img.getName(), null, false, bitmap.getWidth(), bitmap.getHeight()));
					}

					activity.addFileItems(items);
					return true;
				});

				onRunMain.add(() -> {
					activity.openFileItemsScreen();
					return true;
				});
			}
		} else if (requestCode == Constants.REQUEST_ADD_DOCUMENT) {
			// document selection
			if (resultCode == RESULT_OK) {
				long infoId = data.getLongExtra("info_id", -1);

				if (infoId != -1) {

					final LocObsActivity activity = this;

					onRunAsync.add(() -> {
						activity.addInfo(infoId);
						return true;
					});

					onRunMain.add(() -> {
						activity.openInfosScreen();
						return true;
					});
				}
			}
		} else if (requestCode == Constants.REQUEST_ADD_OBSERVATION) {
			// observation added with EditEleActivity
			if (resultCode == RESULT_OK) {
				long obsId = data.getLongExtra("observation_id", -1);

				if (obsId != -1) {

					final LocObsActivity activity = this;

					onRunAsync.add(() -> {
						// An observation created elsewhere is added straight to the location's
						// observations list.
						activity.locObservationsScreen.addItem(CmsUtils.loadElement(obsId));
						return true;
					});
				}
			}
		} else {

			// A null MediaResult means the request was not a choose or take picture result. Audio
			// is then tried, and the method returns if neither matches.
			final MediaResult result = ImageUtils.handleChooseAndTakeActivityResult(this, requestCode, resultCode, data);

			if (result != null) {
				final LocObsActivity activity = this;

				onRunAsync.add(() -> {
					List<FileItem> items = result.getResult();

					if (items != null && items.size() > 0) {
						activity.addFileItems(items);
					} else {
						SnackbarUtils.show(activity, R.string.no_picture_selected);
					}
					return true;
				});

				onRunMain.add(() -> {
					activity.openFileItemsScreen();
					return true;
				});
			} else {
				MediaResult audioResult = AudioUtils.handleRecordAudioRequest(this, requestCode, resultCode, data);

				if (audioResult == null) {
					return;
				}

				final LocObsActivity activity = this;

				onRunAsync.add(() -> {
					List<FileItem> items = audioResult.getResult();

					if (items != null) {
						activity.addFileItems(items);
					}

					return true;
				});

				onRunMain.add(() -> {
					activity.openFileItemsScreen();
					return true;
				});
			}

		}
	}

	@Override
	public void onBackPressed() {
		// With more than one back stack entry, back pops it. Otherwise the activity closes as
		// cancelled with "show_templates" set to true.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			getSupportFragmentManager().popBackStack();
		} else {
			Intent intent = new Intent();
			intent.putExtra("show_templates", true);
			setResult(RESULT_CANCELED, intent);
			super.onBackPressed();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.loc_obs_activity, menu);

		MenuItem barcodeMenuItem = menu.findItem(R.id.barcode_scan);

		// The scan item appears only for a location whose "barcode" attribute exists, is not
		// hidden, and is marked used in the settings.
		boolean show = currentElement instanceof CmsLocation && currentElement.getAttribute("barcode") != null && !currentElement.getAttribute("barcode").isHidden() && ThemisApplication.getInstance().getSettings().getLocationAttribute("barcode").isUsed();
		barcodeMenuItem.setVisible(show);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_save_and_close) {
			saveAndFinish();
		} else if (id == R.id.barcode_scan) {
			BarcodeUtils.scanBarcode(this, new ScannerFragment.BarcodeScanListener() {
				@Override
				public void onSuccess(Result rawResult) {
					onBarcodeScanned(rawResult);
				}

				@Override
				public void onFail() {

				}
			});
			return true;
		} else if (id == android.R.id.home) {
			// Home asks about unsaved changes. Yes saves through saveAndFinish, and cancel leaves
			// through onHome without saving.
			YesNoDialog.show(this, getString(R.string.unsaved_changes_title), getString(R.string.unsaved_changes_msg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					saveAndFinish();
				}
			}, new YesNoDialog.OnCancelListener() {
				@Override
				public void onCancel() {
					onHome();
				}
			});

		}

		// Every item except the barcode scan also reaches the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Processes a camera picture on a worker thread. Under the special license only one picture is
	 * allowed, counted by getNumPictures. Adding needs a location or a selected event, and runSync
	 * then shows the files tab.
	 */
	@Override
	public void onPictureTaken(final UriRequestActivity activity, final String path, final Bitmap bitmap) {
		if (path != null && bitmap != null) {
			ProjectController.getInstance().showLoadingDialog(R.string.processing_picture);

			ThreadUtils.createObservable(new ObservableCaller<Void>() {
				@Override
				public void runAsync(ObservableEmitter<Void> emitter) {
					if (ThemisLicense.isSpecialApplication(ThemisApplication.getInstance()) && getNumPictures() >= 1) {
						SnackbarUtils.show(activity, R.id.main_content, R.string.picture_limit_reached, SnackbarUtils.LENGTH_EXTRA_LONG);
					} else {
						if (isLocation() || SnackbarUtils.isEventSelected()) {
							List<FileItem> items = new ArrayList<>();
							File fileItemFile = new File(path);

							// When the preference is on, the file is moved to the external DCIM
							// folder. The original path is kept if there is no such folder, the
							// move fails, or the moved file is not found.
							if (LocalSettings.getInstance().getBoolPrefByKey("camera_storage_location", false)) {
								// move the picture into the external DCIM folder
								File externalFolder = ImageUtils.getExternalDCIMLocation();
								if (externalFolder != null) {
									File destFile = new File(externalFolder, fileItemFile.getName());
									if (ThemisApplication.getInstance().getProject().getFileAccess().move(fileItemFile, destFile)) {
										if (SAFUtils.exists(destFile)) {
											fileItemFile = destFile;
										}
									}
								}
							}

							items.add(new FileItem(-1, fileItemFile.getAbsolutePath(), fileItemFile.getName(), null, false, bitmap.getWidth(), bitmap.getHeight()));

							((isLocation()) ? locFileItemsScreen : obsFileItemsScreen).addAllItems(items);
							// Made discoverable at its final path, after any move has finished.
							FileUtils.makeFileDiscoverable(fileItemFile.getAbsolutePath(), activity);
							emitter.onComplete();
						} else {
							ProjectController.getInstance().hideLoadingDialog();
						}
					}
				}

				@Override
				public void runSync() {
					openFileItemsScreen();

					ProjectController.getInstance().hideLoadingDialog();
				}
			});
		}
	}

	/**
	 * A tap opens UploadItemListActivity for the document. A long-press removal takes effect as
	 * soon as the snackbar action is chosen, and undo appends the document at the end, not at its
	 * old position. onLoadData returns null when loadable is false, and an empty list when no
	 * project is open.
	 */
	protected CmsRecyclerViewScreenListener<CmsInfo> createInfoListener(final UriRequestActivity activity, final CmsElement element, final boolean loadable, final CmsRecyclerViewScreen<CmsInfo> screen) {
		return new CmsRecyclerViewScreenListener<CmsInfo>() {
			@Override
			public void onItemClick(int position) {
				CmsInfo info = screen.getData().get(position);

				UploadItemListActivity.start(activity, info);
			}

			@Override
			public boolean onItemLongClick(final int position) {
				Snackbar.make(activity.findViewById(android.R.id.content), R.string.remove_item_from_list, SnackbarUtils.LENGTH_EXTRA_LONG).setAction(R.string.remove, view -> {
					final CmsInfo info = screen.deleteByPosition(position);

					Snackbar.make(activity.findViewById(android.R.id.content), R.string.item_removed, SnackbarUtils.LENGTH_EXTRA_LONG).setAction(R.string.undo, view1 -> screen.addItem(info)).setActionTextColor(Color.RED).show();
				}).setActionTextColor(Color.RED).show();
				return true;
			}

			@Override
			public List<CmsInfo> onLoadData() {
				if (loadable) {
					if (ThemisApplication.getInstance().isProjectOpen()) {
						return CmsUtils.getInfos(element);
					} else {
						return new ArrayList<>();
					}
				} else {
					return null;
				}
			}
		};
	}

	/**
	 * Builds the documents tab for an element, with a listener and wrapper made by the two methods
	 * around it.
	 */
	protected CmsRecyclerViewScreen<CmsInfo> createInfosScreen(final UriRequestActivity activity, final CmsElement element, final boolean loadable) {

		// Filled at once: saving writes the relation from the list, also when its tab was not shown.
		CmsRecyclerViewScreen<CmsInfo> screen = CmsRecyclerViewScreen.create(activity, Collections.synchronizedList(CmsUtils.getInfos(element)), null, null, false, null);

		screen.updateEmptyItem(R.drawable.ic_file_document, R.string.nothing_to_show);

		screen.setListener(createInfoListener(activity, element, loadable, screen));

		screen.setWrapper(createInfoWrapper());

		return screen;
	}

	/**
	 * Every document row uses the same document icon.
	 */
	protected TwoLineIconItemWrapper<CmsInfo> createInfoWrapper() {
		return new TwoLineIconItemWrapper<CmsInfo>(CmsInfo.class) {
			protected int getInfoIcon(CmsInfo item, int number) {
				return R.drawable.ic_file_document;
			}

			@Override
			protected int getIcon(CmsInfo item, int number) {
				return getInfoIcon(item, number);
			}
		};
	}

	/**
	 * Does nothing unless an observation is shown. On the main thread the hide list is applied
	 * before the show list, so an attribute in both lists ends up visible. Known types set the
	 * tint and action bar colors. An unknown type returns before any color change, leaving the
	 * current colors.
	 */
	public void checkObservationType(final int type) {
		if (!(currentElement instanceof CmsObservation)) {
			return;
		}

		final LocObsActivity activity = this;

		ThreadUtils.runOnMain(() -> {
			List<String> hideList = Settings.getObservationHideAttributes(type);
			List<String> showList = Settings.getObservationShowAttributes(type);

			if (activity.obsDetailsScreen != null) {
				Map<String, LayoutTypeWrapper> layoutTypeWrapperHashMap = activity.obsDetailsScreen.getAttributeLayouts();

				if (layoutTypeWrapperHashMap != null) {

					if (hideList != null && hideList.size() > 0) {
						for (String s : hideList) {
							activity.showLayoutTypeWrapper(activity, layoutTypeWrapperHashMap.get(s), false);
						}
					}

					if (showList != null && showList.size() > 0) {
						for (String s : showList) {
							activity.showLayoutTypeWrapper(activity, layoutTypeWrapperHashMap.get(s), true);
						}
					}

				}
			}

			int actionBarColor;

			switch (type) {
				case CmsObservation.TYPE_DEFECT:
					setTintColor(R.color.defect_dark);
					actionBarColor = R.color.defect;
					break;
				case CmsObservation.TYPE_CHECK:
					setTintColor(R.color.check_dark);
					actionBarColor = R.color.check;
					break;
				case CmsObservation.TYPE_INFO:
					setTintColor(R.color.info_dark);
					actionBarColor = R.color.info;
					break;
				case CmsObservation.TYPE_TASK:
					setTintColor(R.color.task_dark);
					actionBarColor = R.color.task;
					break;
				default:
					return;
			}

			DrawableUtils.changeActionBarColor(activity, actionBarColor);
		});
	}

	/**
	 * Counts the current list's items without an icon drawable, meaning pictures rather than
	 * icon-backed uploads. It returns 0 when the screen is not built yet.
	 */
	public int getNumPictures() {
		int count = 0;
		CmsRecyclerViewScreen<FileItem> screen;
		if (currentElement instanceof CmsLocation) {
			screen = locFileItemsScreen;
		} else {
			screen = obsFileItemsScreen;
		}
		if (screen != null) {
			for (FileItem item : screen.getData()) {
				if (item.getIconDrawable() == -1) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Opens the observation's parent location in this activity. If its id matches lastLoc, its
	 * earlier screens and their edits are reused.
	 */
	public void goToLocation(View view) {
		if (currentElement instanceof CmsObservation) {
			openElement(((CmsObservation) currentElement).getLocation());
		}
	}

	@Override
	public void init(Bundle savedInstanceState) {
		CmsElement element;

		Bundle extras;

		// Saved state takes priority over the intent extras. With neither, the activity closes.
		if (savedInstanceState != null) {
			extras = savedInstanceState;
		} else {
			extras = getIntent().getExtras();
		}

		if (extras == null) {
			finish();
			return;
		}

		long elemId = extras.getLong("element_id", -1);
		// An element_id of -1 means a new element is created from the extras. A missing element
		// type closes the activity.
		if (elemId == -1) {
			// create element

			location = (CmsLocation) CmsUtils.loadElement(extras.getLong("location_id"));
			String type = extras.getString("elementtype");
			long template_id = extras.getLong("template_id", -1);
			long location_template_id = extras.getLong("location_template_id", -1);

			if (type == null) {
				finish();
				return;
			}

			long planId = extras.getLong("plan_id", -1);
			String position = extras.getString("position", null);

			// create element with certain type
			element = createElement(type, extras.getBoolean("is_building", false), template_id, planId, position);

			// A new observation without an existing location gets a new unsaved location, built
			// from the location template with the same plan and position.
			if (type.equals("observation")) {
				if (location == null) {
					location = (CmsLocation) createElement("location", extras.getBoolean("is_building", false), location_template_id, planId, position);
				}
				((CmsObservation) element).setLocation(location);
				location.addObservation((CmsObservation) element);
			} else {
				location = (CmsLocation) element;
			}
		} else {
			// load from database

			element = CmsUtils.loadElement(elemId);

			if (element instanceof CmsLocation) {
				location = (CmsLocation) element;
			} else if (element instanceof CmsObservation) {
				location = ((CmsObservation) element).getLocation();
			}
		}

		// Fills the "go to location" row with the single location. Its second line joins the
		// building title, the plan title and the plural observation count with bullets, and uses
		// the no_plan text when there is no plan.
		List<CmsLocation> list = new ArrayList<>();
		list.add(location);

		if (!list.isEmpty()) {
			TwoLineIconItemCreator.fill(findViewById(R.id.btn_goto_location), list, 0, new TwoLineIconItemWrapper<CmsLocation>(CmsLocation.class) {
				@Override
				public String getFirstLine(CmsLocation item, int number) {
					return "[" + item.getFullNumber() + "] " + item.getTitle();
				}

				@Override
				public long getId(CmsLocation item, int number) {
					return item.getId();
				}

				@Override
				public String getSecondLine(CmsLocation item, int number) {
					RelationAttribute ra_observations = item.getRelationAttribute("observations");
					int obsSize = 0;

					if (ra_observations != null) {
						obsSize = ra_observations.size();
					}

					String obstext = null;

					// If the plural text cannot be formatted, the error is logged and the count is
					// left out.
					try {
						obstext = LocObsActivity.this.getResources().getQuantityString(R.plurals.number_of_observations, obsSize, obsSize);
					} catch (Exception e) {
						LogUtils.addToLog(CmsUtils.class.getName(), null, e);
					}

					CmsPlan plan = item.getPlan();

					String planText;
					if (plan == null) {
						planText = getString(R.string.no_plan);
					} else {
						planText = plan.getTitle();

						long id = plan.getId();
						if (id != -1) {
							String buildingName = DB.getBuildingTitle(id);
							if (buildingName != null && !buildingName.isEmpty()) {
								planText = buildingName + " \u2022 " + planText;
							}
						}
					}

					if (obstext != null && !obstext.isEmpty()) {
						planText += " \u2022 " + obstext;
					}
					return planText;
				}

				protected String getLocationBitmapPath(CmsLocation item, int number) {
					// The row image is the icon registered for the location's "icon" relation.
					return DB.getIconPath(item.getRelationAttribute("icon").getFirstElementId());
				}

				@Override
				protected String getBitmapPath(CmsLocation item, int number) {
					return getLocationBitmapPath(item, number);
				}

				// Locations marked as buildings get the office building icon.
				public int getIcon(CmsLocation item, int number) {
					if (item.isBuilding()) {
						return R.drawable.ic_office_building;
					}
					return R.drawable.ic_edit_location_black_24dp;
				}
			});

			findViewById(R.id.btn_goto_location).setOnClickListener(view -> goToLocation(null));
		}

		// On this first open the navigation listener is not attached yet, so the selection made in
		// updateMenuItems only marks a tab, and the details screen that openElement already placed
		// stays shown.
		openElement(element);

		((BottomNavigationView) findViewById(R.id.navigation)).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
	}

	/**
	 * True while a location, not an observation, is on screen.
	 */
	public boolean isLocation() {
		return currentElement instanceof CmsLocation;
	}
}
