package at.grid.themisandroid.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.internal.NavigationMenu;
import android.view.MenuItem;
import android.view.View;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.media.AudioUtils;
import at.grid.themisandroid.util.media.BarcodeUtils;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.system.PermissionUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.activities.ChooseDocumentActivity;
import at.grid.themisandroid.view.activities.LocObsActivity;
import at.grid.themisandroid.view.activities.UriRequestActivity;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;
import at.grid.themisandroid.view.fragments.CameraViewFragment;
import at.grid.themisandroid.view.fragments.ScannerFragment;

import io.github.yavski.fabspeeddial.FabSpeedDial;
import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter;

/**
 * Container for FAB handling on ele screen
 * Contains FAB, Speed Dial and click listeners.
 * Mainly used for Element editing & locobs editing
 */
public class InputScreenFAB implements Parcelable {

    /**
     * Rebuilds an instance through the Parcel constructor, so it sees only what writeToParcel
     * wrote.
     */
    public static final Creator<InputScreenFAB> CREATOR = new Creator<InputScreenFAB>() {
        @Override
        public InputScreenFAB createFromParcel(Parcel in) {
            return new InputScreenFAB(in);
        }

        @Override
        public InputScreenFAB[] newArray(int size) {
            return new InputScreenFAB[size];
        }
    };
    private final boolean isForLocation;
    private boolean showObservations = true;
    private boolean showFiles = true;
    private boolean showDocuments = true;
    private boolean showBarcodeScan;
    private ScannerFragment.BarcodeScanListener barcodeListener;

    /**
     * Reads the four flags in the same order writeToParcel writes them. barcodeListener and
     * showBarcodeScan are not part of the parcel, so after a round trip they are null and false.
     */
    protected InputScreenFAB(Parcel in) {
        isForLocation = in.readByte() != 0;
        showObservations = in.readByte() != 0;
        showFiles = in.readByte() != 0;
        showDocuments = in.readByte() != 0;
    }

    /**
     * @param activity      the {@link UriRequestActivity} activity
     * @param isForLocation is used for {@link at.grid.themisandroid.view.activities.LocObsActivity}
     * @param fabListener   listener with callbacks for FAB items
     * @param audioListener listener with callbacks for audio notes
     */
    public InputScreenFAB(UriRequestActivity activity, boolean isForLocation, OnFabItemClickedListener fabListener, AudioUtils.AudioListener audioListener) {
        this(activity, isForLocation, fabListener, audioListener, null);
    }

    /**
     * @param activity        the {@link UriRequestActivity} activity
     * @param isForLocation   is used for {@link at.grid.themisandroid.view.activities.LocObsActivity}
     * @param fabListener     listener with callbacks for FAB items
     * @param audioListener   listener with callbacks for audio notes
     * @param barcodeListener listener with callbacks for onBarcodeScanned
     */

    public InputScreenFAB(UriRequestActivity activity, boolean isForLocation, OnFabItemClickedListener fabListener, AudioUtils.AudioListener audioListener, ScannerFragment.BarcodeScanListener barcodeListener) {
        // The scan item can only be offered when a listener is given. The four-argument
        // constructor passes null, so it never shows that item.
        this.showBarcodeScan = barcodeListener != null;
        this.barcodeListener = barcodeListener;
        this.isForLocation = isForLocation;
        init(activity, fabListener, audioListener);
    }

    private void init(UriRequestActivity activity, OnFabItemClickedListener fabListener, AudioUtils.AudioListener audioListener) {
        // The activity layout must contain fab_attachment.
        FabSpeedDial fab = activity.findViewById(R.id.fab_attachment);
        fab.setMenuListener(new SimpleMenuListenerAdapter() {
            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                // Handled items return true to consume the click, even when they only show a
                // message or request permissions. Unknown ids return false.
                switch (menuItem.getItemId()) {
                    case R.id.action_add_document:
                        return onAddDocument(activity);
                    case R.id.action_add_camera:
                        //make a picture using the internal camera
                        //check picture limit. is a feature in the special app
                        if (checkPictureLimit(activity))
                            return true;

                        // True means no event is selected on the element screen, so the action
                        // stops. The picture limit is checked before this.
                        if (showSnackbar())
                            return true;

                        // Without camera access, this click only requests permissions and no
                        // picture is taken.
                        if (ProjectController.getInstance().isCameraEnabled()) {
                            // The activity is cast to PictureListener, so any activity that offers
                            // this item must implement it.
                            CameraViewFragment.newInstance(activity, (CameraViewFragment.PictureListener) activity);

                        } else {
                            PermissionUtils.checkAndRequestPermissions(activity, true);
                        }
                        return true;
                    case R.id.action_add_camera_ext:
                        //make a picture using the external camera
                        //check picture limit. is a feature in the special app
                        if (checkPictureLimit(activity))
                            return true;

                        if (showSnackbar())
                            return true;
                        ImageUtils.startTakePictureIntent(activity);
                        return true;
                    case R.id.action_add_record:
                        //make something for recording audio

                        if (showSnackbar())
                            return true;

                        // Audio skips the picture limit check and only needs a selected event.
                        if (ProjectController.getInstance().isRecordEnabled()) {
                            audioListener.onRecordAudio();
                        } else {
                            // Permissions can be requested at runtime only from API 23 on. Older
                            // devices just get the features-disabled message.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                PermissionUtils.checkAndRequestPermissions(activity, true);
                            } else {
                                SnackbarUtils.featuresDisabled(activity);
                            }
                        }
                        return true;
                    case R.id.action_add_measure:
                        // With a null fabListener the measure item does nothing but still consumes
                        // the click.
                        if (fabListener != null) {
                            fabListener.addMeasure();
                        }
                        return true;
                    case R.id.action_scan_barcode:
                        // Barcode scanning skips both the picture limit and the event check and
                        // only needs camera access.
                        if (ProjectController.getInstance().isCameraEnabled()) {
                            BarcodeUtils.scanBarcode(activity, barcodeListener);
                        } else {
                            PermissionUtils.checkAndRequestPermissions(activity, true);
                        }
                        return true;
                    case R.id.action_add_gallery:
                        //select a picture from the gallery
                        //check picture limit. is a feature in the special app
                        if (checkPictureLimit(activity))
                            return true;

                        if (showSnackbar())
                            return true;


                        ImageUtils.startImagePicker(activity, false);
                        return true;
                }
                return false;
            }

            @Override
            public boolean onPrepareMenu(NavigationMenu navigationMenu) {
                // Runs each time the menu is prepared, so setter changes made after construction
                // apply the next time it opens.
                setMenuVisibility(activity, navigationMenu, showObservations, showDocuments, showFiles);
                return true;
            }
        });
    }

    private boolean onAddDocument(Activity activity) {
        if (showSnackbar())
            return true;
        Intent i = new Intent(activity, ChooseDocumentActivity.class);
        // The chosen document comes back to the activity's onActivityResult with request code 105.
        activity.startActivityForResult(i, Constants.REQUEST_ADD_DOCUMENT);
        return true;
    }

    @SuppressLint("RestrictedApi")
    private void setMenuVisibility(Activity activity, NavigationMenu navigationMenu, boolean showObservations, boolean showDocuments, boolean showFiles) {
        navigationMenu.findItem(R.id.action_add_document).setVisible(showDocuments);
        navigationMenu.findItem(R.id.action_add_camera).setVisible(showFiles);
        navigationMenu.findItem(R.id.action_add_camera_ext).setVisible(showFiles);
        navigationMenu.findItem(R.id.action_add_gallery).setVisible(showFiles);
        navigationMenu.findItem(R.id.action_add_record).setVisible(showFiles);
        // Shown only on the location screen, and only when a barcode listener was given.
        navigationMenu.findItem(R.id.action_scan_barcode).setVisible(isForLocation && showBarcodeScan);

        // Follows the isUsed flag of the "measure" observation attribute in the settings, and
        // never shows on the location screen.
        boolean isMeasureActive = ThemisApplication.getInstance().getSettings().getObservationAttribute("measure").isUsed();
        navigationMenu.findItem(R.id.action_add_measure).setVisible(isMeasureActive && !isForLocation);
    }

    public void checkIsSingle(Activity activity, OnFabItemClickedListener fabListener) {
    }

    /**
     * Pictures in special app must not exceed a limit. Only one picture at the moment
     */
    public boolean checkPictureLimit(UriRequestActivity activity) {
        // Activities other than these two count as zero pictures, so the limit never blocks them.
        int numPics = 0;

        if (activity instanceof EditEleActivity) {
            EditEleActivity eleActivity = (EditEleActivity) activity;
            numPics = eleActivity.getNumPictures();
        } else if (activity instanceof LocObsActivity) {
            LocObsActivity locObsActivity = (LocObsActivity) activity;
            numPics = locObsActivity.getNumPictures();
        }

        // Only the special application is limited. With numPics >= 1, a single existing picture
        // already blocks another one; the message shows in main_content for 5000 ms.
        if (ThemisLicense.isSpecialApplication(ThemisApplication.getInstance())
                && numPics >= 1) {
            SnackbarUtils.show(activity, R.id.main_content, R.string.picture_limit_reached, SnackbarUtils.LENGTH_EXTRA_LONG);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * use this method to hide 'add document' icon in the FAB
     */
    public void setShowDocuments(boolean show) {
        this.showDocuments = show;
    }

    /**
     * use this method to hide 'images & audio' icon in the FAB
     */
    public void setShowFiles(boolean show) {
        this.showFiles = show;
    }

    public void setShowObservations(boolean show) {
        this.showObservations = show;
    }

    /**
     * check if all options are disabled and hide the {@link FabSpeedDial}
     */
    public boolean shouldHide(Activity activity) {
        // use 'is used' attribute from measure
        boolean isMeasureActive = ThemisApplication.getInstance().getSettings().getObservationAttribute("measure").isUsed();

        // The FAB hides when documents and files are off, the barcode scan item would not be
        // shown, and the measure item would not be shown on this screen.
        if (!showDocuments && (!isForLocation || !showBarcodeScan) && !showFiles && (!isMeasureActive || isForLocation)) {
            FabSpeedDial fab = activity.findViewById(R.id.fab_attachment);
            // Returns true even when no FAB is found to hide.
            if (fab != null) {
                fab.setVisibility(View.GONE);
            }
            return true;
        }

        return false;
    }

    public boolean showSnackbar() {
        // On the element screen callers abort while no event is selected. The location screen
        // never blocks.
        if (!isForLocation) {
            return !SnackbarUtils.isEventSelected();
        } else {
            return false;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Byte order must match the Parcel constructor.
        dest.writeByte((byte) (isForLocation ? 1 : 0));
        dest.writeByte((byte) (showObservations ? 1 : 0));
        dest.writeByte((byte) (showFiles ? 1 : 0));
        dest.writeByte((byte) (showDocuments ? 1 : 0));
    }

    /**
     * Callbacks for the FAB menu items
     */
    public interface OnFabItemClickedListener {
        void addObservation();

        void addMeasure();
    }
}
