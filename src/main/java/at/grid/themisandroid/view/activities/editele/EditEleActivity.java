package at.grid.themisandroid.view.activities.editele;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.MenuItem;

import at.grid.gui.BasicGeometry;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.util.system.PermissionUtils;
import at.grid.themisandroid.view.activities.ProjectOpenedActivity;
import at.grid.themisandroid.view.activities.UriRequestActivity;
import at.grid.themisandroid.view.fragments.CameraViewFragment;
import at.grid.themisandroid.view.fragments.MyFullScreenDialogFragment;

/**
 * Wrapper Activity for editing location and observation
 * <br/><br/>
 * cond: project opened
 */
public class EditEleActivity extends ProjectOpenedActivity implements CameraViewFragment.PictureListener {

	private ObservationView observationView;
    private LocationView locationView;

	private ActiveView activeView;

	/**
	 * This stays false until init picks a location, so before that, or for an unknown type, calls
	 * route to the observation branch and are dropped by the null checks.
	 */
	private boolean isLocation;
	private String elementtype;

	/**
	 * Start EditEleActivity to create a new Building.
	 *
	 * @param activity         Calling Activity.
	 */
	public static void startCreateBuilding(Activity activity){
		Bundle bundleBuilding = new Bundle();
		Intent intent = new Intent(activity, EditEleActivity.class);

		// A building is started as a "location", so init takes the location branch. The
		// "is_building" flag goes along for the view to read.
		bundleBuilding.putString("elementtype", "location");
		bundleBuilding.putBoolean("is_building", true);
        intent.putExtras(bundleBuilding);

		// The caller receives the result under request code 121.
		activity.startActivityForResult(intent, Constants.REQUEST_ADD_BUILDING);
	}

	/**
	 * Start EditEleActivity to create a new Location.
	 *
	 * @param activity         Calling Activity.
	 * @param plan_id          Id of the plan, which is shown by the calling activity.
	 * @param geoPoint         Geographiecal coordinates of the new location.
	 * @param creationTemplate Id of the selected creation location template.
	 */
	public static void startCreateLoc(Activity activity, long plan_id, BasicGeometry geoPoint, long creationTemplate) {
		Bundle bundle = new Bundle();
		bundle.putLong("plan_id", plan_id);
		// Only the plan id rides in the bundle; -1 is passed for both the group and the object
		// category id.
		startCreateLoc(activity, bundle, geoPoint, -1, -1, creationTemplate);
	}

	/**
	 * Start EditEleActivity to create a new Location.
	 *
	 * @param activity                Calling Activity.
	 * @param bundle                  Bundle with extra data to pass.
	 * @param geoPoint                Geographiecal coordinates of the new location.
	 * @param location_group_id       Id of Group where the new location shall be added to.
	 * @param objectCategory_id       Id of object category, that is used as a template.
	 * @param creationTemplate        Id of the selected creation location template.
	 */
	public static void startCreateLoc(Activity activity, Bundle bundle, BasicGeometry geoPoint, long location_group_id, long objectCategory_id, long creationTemplate) {
		Intent intent = new Intent(activity, EditEleActivity.class);
		// With no geometry the "position" key is left out of the bundle entirely.
		if (geoPoint != null)
			bundle.putString("position", geoPoint.toWKT());
		bundle.putLong("location_group_id", location_group_id);
		bundle.putLong("location_template_id", objectCategory_id);

		bundle.putLong("template_id", creationTemplate);
		bundle.putString("elementtype", "location");
		intent.putExtras(bundle);
		// Every location creation reports back under request code 102, whichever overload started
		// it.
		activity.startActivityForResult(intent, Constants.REQUEST_ADD_LOCATION);
	}

	/**
	 * Start EditEleActivity to create a new Observation.
	 *
	 * @param activity                Calling Activity.
	 * @param bundle                  Bundle with extra data to pass.
	 * @param location_group_id       Id of Group where the new Observation shall be added to.
	 * @param objectCategory_id       Id of object category
	 * @param creationTemplate        Id of the selected creation observation template.
	 */
	public static void startCreateObs(Activity activity, Bundle bundle, long location_group_id, long objectCategory_id, long creationTemplate) {
		// Without an explicit request code, results arrive under 103, and "fromLocation" defaults
		// to false.
		startCreateObs(activity, bundle, location_group_id, objectCategory_id, creationTemplate, false, Constants.REQUEST_ADD_OBSERVATION);
	}

    /**
     * Start EditEleActivity to create a new Observation.
     *
     * @param activity                Calling Activity.
     * @param bundle                  Bundle with extra data to pass.
     * @param location_group_id       Id of Group where the new Observation shall be added to.
     * @param objectCategory_id       Id of object category
     * @param creationTemplate        Id of the selected creation observation template.
     * @param requestCode             The application/caller specific integer to identify the request result.
     */
    public static void startCreateObs(Activity activity, Bundle bundle, long location_group_id, long objectCategory_id, long creationTemplate, int requestCode) {
        startCreateObs(activity, bundle, location_group_id, objectCategory_id, creationTemplate, false, requestCode);
    }

	/**
	 * Start EditEleActivity to create a new Observation.
	 *
	 * @param activity                Calling Activity.
	 * @param bundle                  Bundle with extra data to pass.
	 * @param location_group_id       Id of Group where the new Observation shall be added to.
	 * @param objectCategory_id       Id of object category
	 * @param creationTemplate        Id of the selected creation observation template.
     * @param fromLocation            Value for the "fromLocation" extra, used if the bundle has none yet.
     * @param requestCode             The application/caller specific integer to identify the request result.
	 */
	public static void startCreateObs(Activity activity, Bundle bundle, long location_group_id, long objectCategory_id, long creationTemplate, boolean fromLocation, int requestCode) {
		Intent intent = new Intent(activity, EditEleActivity.class);
		bundle.putLong("location_group_id", location_group_id);
		bundle.putLong("location_template_id", objectCategory_id);
		bundle.putLong("template_id", creationTemplate);

		// A "fromLocation" value already in the caller's bundle wins; the parameter only fills the
		// gap. The caller's bundle is written to in place, and the id and type keys overwrite any
		// existing values.
		if (!bundle.containsKey("fromLocation")) {
			bundle.putBoolean("fromLocation", fromLocation);
		}

		bundle.putString("elementtype", "observation");

		intent.putExtras(bundle);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Start EditEleActivity to edit an existing Location.
	 *
	 * @param activity        Calling Activity.
	 * @param location_id     Id of the Location to edit.
	 */
	public static void startEditLoc(Activity activity, long location_id) {
		Intent intent = new Intent(activity, EditEleActivity.class);
		intent.putExtra("location_id", location_id);
		intent.putExtra("elementtype", "location");
		// Edits of an existing location report back under request code 108.
		activity.startActivityForResult(intent, Constants.REQUEST_EDIT_LOCATION);
	}

	/**
	 * Start EditEleActivity to edit an existing Observation.
	 *
	 * @param activity        Calling Activity.
	 * @param observation_id  Id of the Observation to edit.
	 */
	public static void startEditObs(Activity activity, long observation_id) {
		startEditObs(activity, observation_id, false);
	}

	/**
	 * Start EditEleActivity to edit an existing Observation.
	 *
	 * @param activity        Calling Activity.
	 * @param observation_id  Id of the Observation to edit.
	 * @param location_title  Title of connected Location.
	 */
	public static void startEditObs(Activity activity, long observation_id, String location_title) {
		startEditObs(activity, observation_id, false, location_title);
	}

	/**
	 * Start EditEleActivity to edit an existing Observation.
	 *
	 * @param activity        Calling Activity.
	 * @param observation_id  Id of the Observation to edit.
	 * @param deleteOnCancel  Set if new created Observaiton shall be deleted, if editing is canceled.
	 */
	public static void startEditObs(Activity activity, long observation_id, boolean deleteOnCancel) {
		startEditObs(activity, observation_id, deleteOnCancel, null);
	}

	/**
	 * Start EditEleActivity to edit an existing Observation.
	 *
	 * @param activity        Calling Activity.
	 * @param observation_id  Id of the Observation to edit.
	 * @param deleteOnCancel  Set if new created Observaiton shall be deleted, if editing is canceled.
	 * @param location_title  Title of connected Location.
	 */
	public static void startEditObs(Activity activity, long observation_id, boolean deleteOnCancel, String location_title) {
		startEditObs(activity, observation_id, deleteOnCancel, false, location_title);
	}

	/**
	 * Start EditEleActivity to edit an existing Observation.
	 *
	 * @param activity        Calling Activity.
	 * @param observation_id  Id of the Observation to edit.
	 * @param deleteOnCancel  Set if new created Observaiton shall be deleted, if editing is canceled.
	 * @param fromLocation    Value for the "fromLocation" extra.
	 */
	public static void startEditObs(Activity activity, long observation_id, boolean deleteOnCancel, boolean fromLocation) {
		startEditObs(activity, observation_id, deleteOnCancel, fromLocation, null);
	}

	/**
	 * Start EditEleActivity to edit an existing Observation.
	 *
	 * @param activity        Calling Activity.
	 * @param observation_id  Id of the Observation to edit.
	 * @param deleteOnCancel  Set if new created Observaiton shall be deleted, if editing is canceled.
	 * @param fromLocation    Value for the "fromLocation" extra.
	 * @param location_title  Title of connected Location.
	 */
	public static void startEditObs(Activity activity, long observation_id, boolean deleteOnCancel, boolean fromLocation, String location_title) {
		Intent intent = new Intent(activity, EditEleActivity.class);
		intent.putExtra("observation_id", observation_id);
		intent.putExtra("deleteOnCancel", deleteOnCancel);
		// The intent is new at this point, so the lookup returns the given default; the
		// "fromLocation" extra ends up equal to the parameter.
		if (intent.getBooleanExtra("fromLocation", fromLocation) == fromLocation) {
			intent.putExtra("fromLocation", fromLocation);
		}

		intent.putExtra("elementtype", "observation");
		intent.putExtra("location_title", location_title);

		// All observation edits report back under request code 109, and a null title is put as a
		// null extra.
		activity.startActivityForResult(intent, Constants.REQUEST_EDIT_OBSERVATION);
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_edit_ele;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Request code 114 triggers a permission re-check and is not forwarded; every other result
        // goes to the active view, if any.
        switch (requestCode) {
            case Constants.REQUEST_ADD_PERMISSION:
				PermissionUtils.checkPermissions(this);
				break;

            default:
                if (activeView != null) {
					activeView.onActivityResult(this, requestCode, resultCode, data);
				}
                break;
        }

	}

	@Override
	public void init(Bundle savedInstanceState) {

		// Restored state takes precedence over the intent extras. The views still receive
		// savedInstanceState itself, which is null on a first start.
		Bundle bundle = savedInstanceState;
		if (bundle == null) {
			bundle = getIntent().getExtras();
			if (bundle == null) {
				bundle = new Bundle();
			}
		}

		// Missing or unknown types default to "" and fall through to the else branch, so the
		// activity ends with RESULT_CANCELED and creates no view.
		elementtype = bundle.getString("elementtype", "");
		if (elementtype.equals("location")) {
			isLocation = true;
			// An existing view is reused when init runs again, rather than being replaced.
			if (locationView == null) {
				locationView = new LocationView();
			}

			locationView.init(this, savedInstanceState);
			activeView = locationView;
		} else if (elementtype.equals("observation")) {
			isLocation = false;
			if (observationView == null) {
				observationView = new ObservationView();
			}
			observationView.init(this, savedInstanceState);
			activeView = observationView;
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

    @Override
    public void onBackPressed() {
        MyFullScreenDialogFragment dialog = null;
        // An open full-screen dialog of the current view gets the back press first; the other
        // view's dialog is ignored even if it exists.
        if (isLocation && (locationView != null) && (locationView.fullScreenDialog != null) && locationView.fullScreenDialog.isAdded()) {
            dialog = locationView.fullScreenDialog;
        } else if (!isLocation && (observationView != null) && (observationView.fullScreenDialog != null) && observationView.fullScreenDialog.isAdded()) {
            dialog = observationView.fullScreenDialog;
        }

        if (dialog != null) {
            dialog.onBackPressed();
            return;
        }

        // The bottom back-stack entry is never popped here. With one entry or none, back cancels
        // and closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
            return;
        }

        // The view cleans up before the result is set. Only the back press adds "show_templates";
        // onHome returns RESULT_CANCELED without it.
        onCancel();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("show_templates", true);

        setResult(RESULT_CANCELED, resultIntent);
        super.onBackPressed();
        finish();
    }

	public void onCancel() {
		if (isLocation) {
            if (locationView != null) locationView.onCancel();
		} else {
			if (observationView != null) observationView.onCancel();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (activeView != null) {
			// The view's return value is ignored; the super call decides whether the menu is
			// shown.
			activeView.onCreateOptionsMenu(this, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Nothing happens when the layout has no tab bar or the index is out of range.
	 */
	public void selectTab(int index) {
		TabLayout tabs = (TabLayout) findViewById(R.id.tab_layout);
		if (tabs != null) {
			TabLayout.Tab tab = tabs.getTabAt(index);
			if (tab != null) {
				tab.select();
			}
		}
	}


	// home action
	public boolean onHome() {
		onCancel();
		setResult(RESULT_CANCELED);
		finish();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handling order is the base activity, then the active view, then the home button.
		// Whichever handles the item first stops the rest.
		if (super.onOptionsItemSelected(item)) return true;
		if (activeView != null && activeView.onOptionsItemSelected(this, item)) return true;

        int itemId = item.getItemId();
		if (itemId == android.R.id.home) return onHome();

		return false;
	}

	@Override
	public void onPictureTaken(UriRequestActivity activity, String imageFile, Bitmap bitmap) {
		// A picture arriving before init has created the matching view is dropped.
		if (isLocation) {
            if (locationView != null) locationView.onPictureTaken(activity, imageFile, bitmap);
		} else {
            if (observationView != null) observationView.onPictureTaken(activity, imageFile, bitmap);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This is written so that init after a recreation takes the same branch; the active view
		// then adds its own keys.
		outState.putString("elementtype", elementtype);

		if (activeView != null) {
			activeView.onSaveInstanceState(this, outState);
		}
	}

    /**
     * Ignored while editing a location or before the observation view exists.
     */
    public void checkObservationType(int type) {
        if (!isLocation && (observationView != null)) {
            observationView.checkObservationType(this, type);
        }
    }

    /**
     * If no matching view exists yet, the count is 0.
     */
    public int getNumPictures() {
        if (isLocation) {
            return (locationView != null) ? locationView.getNumPictures() : 0;
        } else {
            return (observationView != null) ? observationView.getNumPictures() : 0;
        }
    }

}
