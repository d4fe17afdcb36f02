/*
 * Manages the two lists on the element edit screen: attached media files (pictures and audio) and
 * linked info documents, each shown in its own CmsRecyclerViewScreen tab. The setup methods build
 * each screen together with a FileListener or InfoListener, which load stored entries and handle
 * clicks, swipes and removal. Results from the image picker, camera, document chooser and audio
 * recorder arrive through onActivityResult or onPictureTaken. Each queues list updates as
 * background work and then switches to the matching tab. Both screens must be set up before any
 * result arrives, because the handlers add items to them without null checks.
 */
package at.grid.themisandroid.view.activities.editele;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.media.AudioUtils;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.util.media.MediaResult;
import at.grid.themisandroid.util.media.SAFUtils;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.activities.ProjectOpenedActivity;
import at.grid.themisandroid.view.activities.UriRequestActivity;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewScreenListener;
import at.grid.themisandroid.view.fragments.CameraViewFragment;
import at.grid.themisandroid.view.fragments.MyFullScreenDialogFragment;
import at.grid.themisandroid.view.fragments.themis.CmsRecyclerViewScreen;
import at.grid.themisandroid.view.wrappers.FileItem;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import io.reactivex.ObservableEmitter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileInfoView extends ActiveView implements CameraViewFragment.PictureListener {

    /**
     * List of linked info documents; it is created in setupInfoScreen and read by InfoListener
     * through this field.
     */
    protected CmsRecyclerViewScreen<CmsInfo> infoScreen;
    /**
     * List of attached media. Picture entries are built with an icon drawable of -1, which
     * getNumPictures relies on.
     */
    protected CmsRecyclerViewScreen<FileItem> fileScreen;
    /**
     * Holds the full-screen picture viewer that FileListener opens when a picture row is clicked.
     */
    protected MyFullScreenDialogFragment fullScreenDialog;

    /**
     * Tab indices passed to EditEleActivity.selectTab after items are added; they stay -1 until
     * they are assigned.
     */
    protected int infoTab = -1;
    protected int fileTab = -1;

    /**
     * Every info row gets the document icon; getDocumentIcon is a separate method so an anonymous
     * subclass can override the icon per item.
     */
    protected TwoLineIconItemWrapper<CmsInfo> createInfoItemWrapper() {
        return new TwoLineIconItemWrapper<CmsInfo>(CmsInfo.class) {
            @Override
            protected int getIcon(CmsInfo item, int position) {
                return getDocumentIcon(item, position);
            }

            protected int getDocumentIcon(CmsInfo item, int position) {
                return R.drawable.ic_file_document;
            }
        };
    }

    protected void setupFileScreen(final EditEleActivity activity, final CmsElement element, final boolean existing) {
        // The backing list is synchronized because items are added from background work queued in
        // onRunAsync while the adapter reads the list.
        fileScreen = CmsRecyclerViewScreen.create(activity, Collections.synchronizedList(new ArrayList<>()), new TwoLineIconItemWrapper<FileItem>(FileItem.class) {
            @Override
            public int getLayout(int type) {
                return R.layout.list_icon_two_rows_large;
            }
        }, createFileListener(activity, element, existing), true, null);
        fileScreen.updateEmptyItem(R.drawable.ic_perm_media_black_24dp, R.string.nothing_to_show);
    }

    protected CmsRecyclerViewScreenListener<FileItem> createFileListener(EditEleActivity activity, CmsElement element, boolean existing) {
        return new FileListener(this, existing, element, activity);
    }

    protected void setupInfoScreen(EditEleActivity activity, CmsElement element, boolean existing) {
        infoScreen = CmsRecyclerViewScreen.create(activity, Collections.synchronizedList(new ArrayList<>()), createInfoItemWrapper(), createInfoListener(activity, element, existing), false, null);
        infoScreen.updateEmptyItem(R.drawable.ic_file_document, R.string.nothing_to_show);
    }

    protected CmsRecyclerViewScreenListener<CmsInfo> createInfoListener(EditEleActivity activity, CmsElement element, boolean existing) {
        return new InfoListener(this, existing, element, activity);
    }

    /**
     * Counts entries whose icon drawable is -1, which are the bitmap-backed picture entries;
     * icon-backed entries such as audio are skipped. It returns 0 before fileScreen is set up.
     */
    public int getNumPictures() {
        int i = 0;
        if (fileScreen != null) {
            for (FileItem item : fileScreen.getData()) {
                if (item.getIconDrawable() == -1) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Because this returns true, onPictureTaken never checks whether an event has been selected.
     */
    public boolean isLocation() {
        return true;
    }

    @Override
    public void onActivityResult(final ProjectOpenedActivity activity, final int requestCode, final int resultCode, final Intent data) {
        final FileInfoView view = this;
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            final List<Image> images = ImagePicker.getImages(data);
            // An empty or null pick adds nothing and leaves the current tab selected.
            if (images != null && images.size() > 0) {
                activity.onRunAsync.add(() -> {
                    List<FileItem> result = new ArrayList<>();
                    for (Image image : images) {
                        // The bitmap is decoded only to record its width and height on the
                        // FileItem.
                        Bitmap bitmap = ImageUtils.loadImage(image.getPath());
                        result.add(new FileItem(-1, image.getPath(), image.getName(), null, false, bitmap.getWidth(), bitmap.getHeight()));
                    }
                    // The special application allows only one file in total. Items are dropped
                    // from the end until the existing count plus the new count is at most 1. For
                    // example, with 0 existing and 3 picked, 1 is kept; with 1 existing, all are
                    // dropped.
                    if (ThemisLicense.isSpecialApplication(ThemisApplication.getInstance())) {
                        while (!result.isEmpty() && view.fileScreen.getData().size() + result.size() > 1) {
                            result.remove(result.size() - 1);
                        }
                    }
                    view.fileScreen.addAllItems(result);
                    return true;
                });
                activity.onRunMain.add(() -> {
                    ((EditEleActivity) activity).selectTab(view.fileTab);
                    return true;
                });
            }
        } else if (requestCode == Constants.REQUEST_ADD_DOCUMENT) {
            if (resultCode != Activity.RESULT_OK)
                return;
            // -1 marks a missing extra, and then nothing is queued.
            final long infoId = data.getLongExtra("info_id", -1L);
            if (infoId == -1) return;
            activity.onRunAsync.add(() -> {
                // Documents are matched by id, so adding the same document twice only shows a
                // snackbar.
                for (CmsInfo info : view.infoScreen.getData()) {
                    if (info.getId() == infoId) {
                        SnackbarUtils.show(activity, R.string.document_already_added);
                        return false;
                    }
                }
                CmsInfo info = (CmsInfo) CmsUtils.loadElement(infoId);
                view.infoScreen.addItem(info);
                return true;
            });
            activity.onRunMain.add(() -> {
                ((EditEleActivity) activity).selectTab(view.infoTab);
                return true;
            });
        } else {
            // A null result means the request was not a choose or take request; the audio recorder
            // handler is tried next.
            final MediaResult result = ImageUtils.handleChooseAndTakeActivityResult(activity, requestCode, resultCode, data);
            if (result != null) {
                activity.onRunAsync.add(() -> {
                    List<FileItem> fileItems = result.getResult();
                    if (fileItems != null && fileItems.size() > 0) {
                        view.fileScreen.addAllItems(fileItems);
                    } else {
                        SnackbarUtils.show(activity, R.string.no_picture_selected);
                    }
                    return true;
                });
                activity.onRunMain.add(() -> {
                    ((EditEleActivity) activity).selectTab(view.fileTab);
                    return true;
                });
            } else {
                final MediaResult result2 = AudioUtils.handleRecordAudioRequest(activity, requestCode, resultCode, data);
                // Neither media handler recognised the request, so it is ignored.
                if (result2 == null) return;
                activity.onRunAsync.add(() -> {
                    List<FileItem> audioItems = result2.getResult();
                    view.fileScreen.addAllItems(audioItems);
                    return true;
                });
                activity.onRunMain.add(() -> {
                    ((EditEleActivity) activity).selectTab(view.fileTab);
                    return true;
                });
            }
        }
    }

    @Override
    public void onPictureTaken(UriRequestActivity activity, String absolutePath, Bitmap mImage) {
        // The loading dialog is shown below only when both values are present.
        if (absolutePath == null || mImage == null) return;
        final String imagePath = absolutePath;
        final Bitmap image = mImage;
        ProjectController.getInstance().showLoadingDialog(R.string.processing_picture);
        ThreadUtils.createObservable(new ObservableCaller<Void>() {

            @Override
            public void runSync() {
                ((EditEleActivity) activity).selectTab(fileTab);
                ProjectController.getInstance().hideLoadingDialog();
            }

            @Override
            public void runAsync(ObservableEmitter<Void> observableEmitter) {
                // Under the special-application license, a second picture is refused. The loading
                // dialog is closed here because this path returns before completion.
                if (ThemisLicense.isSpecialApplication(ThemisApplication.getInstance())) {
                    if (getNumPictures() >= 1) {
                        SnackbarUtils.show(activity, R.id.main_content, R.string.picture_limit_reached, SnackbarUtils.LENGTH_EXTRA_LONG);
                        ProjectController.getInstance().hideLoadingDialog();
                        return;
                    }
                }

                // return if no event has been chosen
                if (!isLocation() && !SnackbarUtils.isEventSelected()) {
                    ProjectController.getInstance().hideLoadingDialog();
                    return;
                }

                final List<FileItem> result = new ArrayList<>();

                File file = new File(imagePath);

                // When the camera storage preference is on, the picture is moved into the external
                // DCIM folder. The new path is used only if the move reports success and the file
                // exists there; otherwise the entry keeps the original path.
                if (LocalSettings.getInstance().getBoolPrefByKey("camera_storage_location", false)) {
                    File externalFile = ImageUtils.getExternalDCIMLocation();
                    if (externalFile != null) {
                        File nFile = new File(externalFile, file.getName());
                        boolean move = ThemisApplication.getInstance().getProject().getFileAccess().move(file, nFile);
                        if (move && SAFUtils.exists(nFile)) {
                            file = nFile;
                        }
                    }
                }

                result.add(new FileItem(-1, file.getAbsolutePath(), file.getName(), null, false, mImage.getWidth(), image.getHeight()));

                fileScreen.addAllItems(result);
                // Made discoverable at its final path, after any move has finished.
                FileUtils.makeFileDiscoverable(file.getAbsolutePath(), activity);
                // Completing the emitter ends the background work; runSync is where the tab switch
                // and the dialog hiding happen.
                observableEmitter.onComplete();
            }
        });
    }
}
