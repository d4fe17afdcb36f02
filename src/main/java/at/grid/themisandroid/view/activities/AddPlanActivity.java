/*
 * Collects a plan image from one of four sources and shows it in an AddPlanScreen fragment. The
 * sources are the in-app camera fragment, the image picker, a PDF picked from internal or external
 * storage, or an external camera intent. On submit it builds a CmsPlan from the entered title and
 * selected building. Callers launch it with startCreate, and the outcome returns as RESULT_OK with
 * plan_id, buildingPosition and building_id, or as RESULT_CANCELED with a failure extra. planImage
 * is what gets saved; for PDFs, planImages holds one FileItem per page and currentPage indexes it.
 * onSaveInstanceState writes all of this to the bundle, and init reads it back under the same
 * keys.
 */
package at.grid.themisandroid.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.Listeners;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.media.MediaResult;
import at.grid.themisandroid.util.media.PdfUtils;
import at.grid.themisandroid.util.system.FragmentUtils;
import at.grid.themisandroid.util.system.PermissionUtils;
import at.grid.themisandroid.util.system.StorageHelper;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.system.VolumeHelper;
import at.grid.themisandroid.util.themis.CmsElementUtils;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.fragments.CameraViewFragment;
import at.grid.themisandroid.view.fragments.plan.AddPlanScreen;
import at.grid.themisandroid.view.wrappers.FileItem;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * As a PictureListener it receives the in-app camera's result in onPictureTaken.
 */
public class AddPlanActivity extends ProjectOpenedActivity implements CameraViewFragment.PictureListener {
    /**
     * These codes travel as the add_plan_type extra; init uses them to pick which source to open,
     * and FROM_PDF also switches the screen into paged mode.
     */
    public static final int FROM_CAMERA = 0;
    public static final int FROM_GALLERY = 1;
    public static final int FROM_PDF = 2;
    public static final int FROM_EXT_CAMERA = 3;

    private AddPlanScreen addPlanScreen;
    /**
     * The image createPlan saves; it stays null until a source delivers one, and submitting while
     * it is null ends with failed_creating_plan.
     */
    private FileItem planImage;

    private Toolbar toolbar;
    /**
     * Starts as the building_id extra (-1 when absent) and is overwritten by createPlan with the
     * spinner's selection.
     */
    private long buildingId;
    /**
     * Built in init; it posts to the UI thread so worker threads can call it, and calls
     * onFailed(false), which reports failed_loading_plan as true.
     */
    private Listeners.OnFailListener failListener;

    /**
     * Only filled for PDFs; currentPage is a zero-based index into it.
     */
    private List<FileItem> planImages;
    private int currentPage = 0;

    /**
     * Reads the title and the selected building from the fragment's view, and stores the building
     * id in buildingId even when it then returns null. It returns null without an image or image
     * path; otherwise CmsElementUtils.onCreatePlan builds the plan, bounded by
     * Constants.MAX_PLAN_SIZE.
     */
    private CmsPlan createPlan() {
        View view = addPlanScreen.getView();
        String title = ((AppCompatEditText)view.findViewById(R.id.attribute_title)).getText().toString();
        Spinner spinner_buildings = (Spinner)(view.findViewById(R.id.attribute_building));
        // The spinner's items are cast to CmsElementSummary, so the building adapter must hold
        // that type.
        buildingId = ((CmsElementSummary)spinner_buildings.getSelectedItem()).getId();

        if (planImage == null || planImage.getPathFrom() == null)
            return null;
        else
            return CmsElementUtils.onCreatePlan(buildingId, title, Constants.MAX_PLAN_SIZE, planImage);
    }

    /**
     * Only creates and configures the fragment; callers must still attach it with
     * FragmentUtils.replaceFragment.
     */
    private void createPlanScreen(int type) {
        addPlanScreen = new AddPlanScreen();
        addPlanScreen.setIsPdf(type == FROM_PDF);
    }

    /**
     * Makes the chosen page the planImage, so submit saves the page on screen, then has the
     * fragment load it and refreshes the page buttons. A null list or a null entry goes to
     * failListener. The page must be in range, since List.get throws otherwise; nextPage and
     * previousPage bound it.
     */
    private void loadPdfPage(int page, Listeners.OnFailListener failListener) {
        if (planImages != null) {
            planImage = planImages.get(page);

            if (planImage != null) {
                addPlanScreen.setCurPage(page);
                addPlanScreen.loadBitmap(planImage.getPathFrom(), failListener);
                updateNextButton();
                return;
            }
        }

        failListener.onFail();
    }

    /**
     * onFinishCalled inverts into the extra: a loading failure through failListener passes false
     * and reports true, while a user cancel passes true and reports false.
     */
    private void onFailed(boolean onFinishCalled) {
        ProjectController.getInstance().hideLoadingDialog();
        Intent intent = new Intent();
        intent.putExtra("failed_loading_plan", !onFinishCalled);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Starts the activity for Constants.REQUEST_ADD_PLAN, so the result arrives in the caller's
     * onActivityResult under that code.
     */
    public static void startCreate(Activity activity, int fromType) {
        Intent intent = new Intent(activity, AddPlanActivity.class);
        intent.putExtra("add_plan_type", fromType);
        activity.startActivityForResult(intent, Constants.REQUEST_ADD_PLAN);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_plan;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void init(final Bundle savedInstanceState) {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_add_plan);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        setSupportActionBar(toolbar);

        // On recreation every value comes from the saved bundle, otherwise from the launch intent,
        // so both use the same keys.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        buildingId = extras.getLong("building_id", -1);

        failListener = () -> runOnUiThread(() -> onFailed(false));

        int type = extras.getInt("add_plan_type");

        // Restore path: rebuilds planImage and the page list, reuses the fragment saved with
        // putFragment when it exists, and creates a new one otherwise.
        if (savedInstanceState != null) {
            String title = extras.getString("filename");
            String pathFrom = extras.getString("path_from", null);
            int width = extras.getInt("width", -1);
            int height = extras.getInt("height", -1);

            if (pathFrom != null) {
                planImage = new FileItem(pathFrom, title, width, height);
            }

            currentPage = extras.getInt("current_page");
            // Four parallel lists written by onSaveInstanceState; index i of each describes the
            // same page. They are absent when no PDF pages were saved.
            ArrayList<String> titles = extras.getStringArrayList("filenae_list");
            ArrayList<String> pathesFrom = extras.getStringArrayList("path_from_list");
            ArrayList<Integer> widths = extras.getIntegerArrayList("width_list");
            ArrayList<Integer> heights = extras.getIntegerArrayList("height_list");

            if (titles != null) {
                planImages = new ArrayList<>();
                for (int i = 0; i < titles.size(); i++) {
                    planImages.add(new FileItem(pathesFrom.get(i), titles.get(i), widths.get(i), heights.get(i)));
                }
            }

            addPlanScreen = (AddPlanScreen) FragmentUtils.getFragmentByTag(this, extras, "fragment_add_plan");

            if (addPlanScreen == null) {
                createPlanScreen(type);
            }

            FragmentUtils.replaceFragment(addPlanScreen, this);
        } else {
            createPlanScreen(type);
            FragmentUtils.replaceFragment(addPlanScreen, this);

            // First start: attach the screen, then open the chosen source; each source reports
            // back through onPictureTaken, onActivityResult or the chooser listeners.
            switch (type) {
                case FROM_CAMERA:
                    // Without camera access, permissions are requested and no camera is opened
                    // here.
                    if (ProjectController.getInstance().isCameraEnabled())
                        CameraViewFragment.newInstance(this, this, true);
                    else
                        PermissionUtils.checkAndRequestPermissions(this);
                    break;
                case FROM_GALLERY:
                    ImageUtils.startImagePicker(this);
                    break;
                case FROM_PDF:
                    // PDFs need two steps: first pick a storage volume, limited to internal and
                    // external, then pick a file on it.
                    VolumeHelper volumeHelper = VolumeHelper.getInstance();
                    DialogUtils.createTwoLineIconItemChooser(this, volumeHelper.getVolumesAsTwoLineIconItems(
                            this,
                            new StorageHelper.StorageVolume.Type[]{
                                    StorageHelper.StorageVolume.Type.INTERNAL,
                                    StorageHelper.StorageVolume.Type.EXTERNAL
                            }
                    ), R.string.choose_location, (dialog, which) -> {
                        // The dialog's item position is used directly as the volume index.
                        StorageHelper.StorageVolume volume = VolumeHelper.getInstance().getVolume(which);

                        if (volume != null) {
                            // External volumes below Lollipop end the activity as a loading
                            // failure and show a notice.
                            if (volume.getType() == StorageHelper.StorageVolume.Type.EXTERNAL && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                onFailed(false);
                                SnackbarUtils.show(this, R.string.sd_card_not_supported, SnackbarUtils.LENGTH_EXTRA_LONG);
                            }
                            else {
                                // The file chooser opens at the volume's root and only offers
                                // files with the pdf extension.
                                new ChooserDialog().with(this)
                                        .withStartFile(volume.file.getAbsolutePath())
                                        .withFilter(false, false, "pdf")
                                        .withChosenListener((path, pathFile) -> {
                                            MediaResult mediaResult = PdfUtils.processChoosePdfResult(this, path);
                                            ProjectController.getInstance().showLoadingDialog(R.string.loading_data);
                                            // The result is read off the main thread while the
                                            // loading dialog shows; the dialog is hidden in both
                                            // the success and the failure case.
                                            ThreadUtils.runOnThread(() -> {
                                                List<FileItem> result = mediaResult.getResult();

                                                if (result != null && result.size() != 0) {
                                                    // A new document always restarts at page 0, and the
                                                    // fragment learns the page count before the first
                                                    // page loads on the main thread.
                                                    this.planImages = result;
                                                    if (addPlanScreen != null) addPlanScreen.setNumPages(planImages.size());
                                                    currentPage = 0;

                                                    ThreadUtils.runOnMain(() -> {
                                                        loadPdfPage(currentPage, failListener);
                                                    });
                                                }
                                                else {
                                                    failListener.onFail();
                                                }

                                                ProjectController.getInstance().hideLoadingDialog();
                                            });
                                        })
                                        .withOnCancelListener(dialog1 -> onFailed(true))
                                        .build()
                                        .show();
                            }
                        }
                    }).show();
                    break;
                case FROM_EXT_CAMERA:
                    ImageUtils.startTakePictureIntent(this);
                    break;
            }
        }
    }

    /**
     * Advances only while a later page exists: with 3 pages, page index 2 stays at 2. The buttons
     * are refreshed either way.
     */
    public void nextPage(View view) {
        if (planImages != null && currentPage < planImages.size() - 1) {
            currentPage++;

            loadPdfPage(currentPage, failListener);
        }
        updateNextButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // A cancelled source finishes the activity with failed_loading_plan false.
        if (resultCode == RESULT_CANCELED) {
            onFailed(true);
        }

        // The inherited queues are created on demand as synchronized lists, so the add calls below
        // always have a list.
        if (onRunAsync == null)
            onRunAsync = Collections.synchronizedList(new ArrayList<>());
        if (onRunMain == null)
            onRunMain = Collections.synchronizedList(new ArrayList<>());

        // Image picker result: the first image is used, and no image counts as a loading failure.
        if (ImagePicker.shouldHandle(requestCode, resultCode, resultIntent)) {
            Image cameraImage= ImagePicker.getFirstImageOrNull(resultIntent);

            if (cameraImage == null) {
                failListener.onFail();
                return;
            }

            // The work is queued in onRunAsync rather than run here; the bitmap is decoded only to
            // read its width and height for the FileItem.
            onRunAsync.add(() -> {
                Bitmap bitmap = ImageUtils.loadImage(cameraImage.getPath());

                planImage = new FileItem(-1, cameraImage.getPath(), cameraImage.getName(), null, false, bitmap.getWidth(), bitmap.getHeight());

                addPlanScreen.loadBitmap(planImage.getPathFrom(), failListener);
                return true;
            });

        }
        else {
            // Any other request is passed to ImageUtils; a null result queues nothing.
            MediaResult mediaResult = ImageUtils.handleChooseAndTakeActivityResultSingle(this, requestCode, resultCode, resultIntent);
            if (mediaResult == null)
                return;

            onRunAsync.add(() -> {
                List<FileItem> result = mediaResult.getResult();

                // Only the first returned item is used; an empty or null result goes to
                // failListener.
                if (result != null && result.size() != 0) {
                    planImage = result.get(0);

                    if (planImage != null) {
                        addPlanScreen.loadBitmap(planImage.getPathFrom(), failListener);
                        return true;
                    }
                }

                failListener.onFail();

                return true;
            });
        }
    }

    /**
     * Back first closes the fragment's full-screen dialog if it is showing, then pops the back
     * stack while more than one entry exists, and otherwise pops and leaves through the default
     * back handling.
     */
    @Override
    public void onBackPressed() {
        if (addPlanScreen != null && addPlanScreen.fullScreenDialogFragment != null && addPlanScreen.fullScreenDialogFragment.isAdded()) {
            addPlanScreen.fullScreenDialogFragment.onBackPressed();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        }
        else {
            getSupportFragmentManager().popBackStack();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.submit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance to consume the item.
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case R.id.action_submit:
                ProjectController.getInstance().showLoadingDialog(R.string.saving);
                // Submission runs off the main thread; the loading dialog shown here is hidden
                // only on the empty-title path, and the other paths finish the activity.
                ThreadUtils.runOnThread(() -> {
                    // An empty title keeps the screen open, with nothing saved, and hides the
                    // dialog so the user can correct it.
                    if (((AppCompatEditText) addPlanScreen.getView().findViewById(R.id.attribute_title)).getText().toString().equals("")) {
                        SnackbarUtils.isRequired(this, R.string.title);
                        ProjectController.getInstance().hideLoadingDialog();
                        return;
                    }
                    // A null plan means there was no image to save and ends as
                    // failed_creating_plan.
                    CmsPlan plan = createPlan();
                    if (plan == null) {
                        Intent intent = new Intent();
                        intent.putExtra("failed_creating_plan", true);
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                    else {
                        // An id of -1 from onCreatePlan is treated as a failed save and reported
                        // with the same extra.
                        if (plan.getId() == -1) {
                            Intent intent = new Intent();
                            intent.putExtra("failed_creating_plan", true);
                            ThreadUtils.runOnMain(() -> {
                                setResult(RESULT_CANCELED, intent);
                                finish();
                            });
                        }
                        else {
                            // On success the caller receives the new plan id plus both the spinner
                            // position and the id of the chosen building.
                            Intent intent = new Intent();
                            intent.putExtra("plan_id", plan.getId());
                            Spinner spinner_buildings = (Spinner) (addPlanScreen.getView().findViewById(R.id.attribute_building));
                            intent.putExtra("buildingPosition", spinner_buildings.getSelectedItemPosition());
                            intent.putExtra("building_id", ((CmsElementSummary)spinner_buildings.getSelectedItem()).getId());

                            ThreadUtils.runOnMain(() -> {
                                setResult(RESULT_OK, intent);
                                finish();
                            });
                        }
                    }
                });
                return true;
            // The toolbar's clear icon cancels without any failure extra.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                super.onBackPressed();
                finish();
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPictureTaken(UriRequestActivity activity, String fileName, Bitmap bitmap) {
        // A missing path or bitmap counts as a cancel. The display name is the path's last
        // segment, so "/x/plan.jpg" gives "plan.jpg".
        if (fileName != null && bitmap != null) {
            planImage = new FileItem(-1, fileName, new File(fileName).getName(), null, false, bitmap.getWidth(), bitmap.getHeight());
            addPlanScreen.loadBitmap(planImage.getPathFrom(), failListener);
        }
        else {
            onFailed(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("building_id", buildingId);
        // The source type is re-read from the launch intent, defaulting to FROM_CAMERA, so a
        // second recreation still knows it.
        outState.putInt("add_plan_type", getIntent().getIntExtra("add_plan_type", FROM_CAMERA));

        // Image fields are written only when an image exists, and the page lists only when there
        // is also a non-empty page list.
        if (planImage != null) {
            outState.putString("filename", planImage.getFirstLine());
            outState.putString("path_from", planImage.getPathFrom());

            outState.putInt("width", planImage.getWidth());
            outState.putInt("height", planImage.getHeight());

            if (planImages != null && planImages.size() > 0) {
                outState.putInt("current_page", currentPage);

                ArrayList<String> filenames = new ArrayList<>();
                ArrayList<String> pathesFrom = new ArrayList<>();
                ArrayList<Integer> width = new ArrayList<>();
                ArrayList<Integer> height = new ArrayList<>();

                // Fills the four lists in the same order, so init can rebuild each FileItem from
                // index i.
                for (FileItem item : planImages) {
                    filenames.add(item.getFirstLine());
                    pathesFrom.add(item.getPathFrom());
                    width.add(item.getWidth());
                    height.add(item.getHeight());
                }

                outState.putStringArrayList("filenae_list", filenames);
                outState.putStringArrayList("path_from_list", pathesFrom);
                outState.putIntegerArrayList("width_list", width);
                outState.putIntegerArrayList("height_list", height);
            }
        }

        // The fragment is stored only when attached, because putFragment needs an added fragment;
        // init then finds it under the same tag.
        if (addPlanScreen != null && addPlanScreen.isAdded())
            getSupportFragmentManager().putFragment(outState, "fragment_add_plan", addPlanScreen);
    }

    /**
     * Steps back only above page 0, then sets the buttons itself. Next shows when a later page
     * exists, prev hides on page 0, and the label is the page string plus the one-based number, so
     * index 0 reads as page 1.
     */
    public void previousPage(View view) {
        if (currentPage > 0) {
            currentPage--;
            loadPdfPage(currentPage, failListener);
        }

        if (addPlanScreen != null) {
            View plan_view = addPlanScreen.getView();

            if (plan_view != null) {
                if (planImages != null && currentPage < planImages.size() - 1)
                    plan_view.findViewById(R.id.page_next).setVisibility(View.VISIBLE);
                if (currentPage == 0)
                    plan_view.findViewById(R.id.page_prev).setVisibility(View.INVISIBLE);

                ((TextView)plan_view.findViewById(R.id.plan_image_title)).setText(getString(R.string.page) + " " + (currentPage + 1));
            }
        }
    }

    /**
     * Mirrors previousPage: it hides next on the last page and shows prev beyond the first, but
     * never does the reverse. With 3 pages at index 2, next hides, prev shows, and the label ends
     * in 3.
     */
    public void updateNextButton() {
        if (addPlanScreen != null) {
            View plan_view = addPlanScreen.getView();

            if (plan_view != null) {

                if (planImages != null && currentPage == planImages.size() - 1)
                    plan_view.findViewById(R.id.page_next).setVisibility(View.INVISIBLE);
                if (currentPage > 0)
                    plan_view.findViewById(R.id.page_prev).setVisibility(View.VISIBLE);

                ((TextView)plan_view.findViewById(R.id.plan_image_title)).setText(getString(R.string.page) + " " + (currentPage + 1));
            }
        }
    }
}
