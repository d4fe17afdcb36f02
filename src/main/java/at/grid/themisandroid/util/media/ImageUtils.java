/*
 * Captures, picks, decodes, resizes and writes images for the app's screens. The start methods
 * launch the camera or the image picker; when the activity result arrives, the handle methods
 * return a MediaResult that holds the processing work. That work runs only when the caller reads
 * the result. It either copies picked images into the app's TEMP folder as JPEGs, or wraps and
 * possibly moves the captured photo. Decoding goes through Glide futures that block the calling
 * thread, with a single garbage-collection retry on OutOfMemoryError. The static lastPicturePath
 * ties startTakePictureIntent to the later take-picture result, so that result must follow a
 * capture started here in the same process.
 */
package at.grid.themisandroid.util.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.date.CalendarUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.StorageHelper;
import at.grid.themisandroid.util.system.VolumeHelper;
import at.grid.themisandroid.view.activities.UriRequestActivity;
import at.grid.themisandroid.view.fragments.MyFullScreenDialogFragment;
import at.grid.themisandroid.view.fragments.ViewPicFragment;
import at.grid.themisandroid.view.wrappers.FileItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.esafirm.imagepicker.features.ImagePicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageUtils {

    /**
     * Width and height bound, in pixels, used when a string-path load is retried after running out
     * of memory.
     */
    private static final int DEFAULT_OUT_OF_MEMORY_SIZE = 2000;

    /**
     * Set by createImageFile and read by processTakePictureResult, so it carries the camera target
     * path across the activity round trip.
     */
    private static String lastPicturePath;

    /**
     * Deletes the plain files in the app-specific external TEMP folder, where createTempFile puts
     * copies. Subdirectories and their contents are left in place.
     */
    public static void cleanupTempDirectory(Activity activity) {
        File dir = activity.getExternalFilesDir("TEMP");
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                if (!child.isDirectory()) {
                    child.delete();
                }
            }
        }
    }

    /**
     * Decodes the URI at its original size, then re-encodes it as a JPEG at quality 25 into a
     * fresh temp file. The FileItem gets id -1 and the decoded bitmap's width and height. Returns
     * null when decoding fails.
     */
    public static FileItem copyPictureToTempFile(UriRequestActivity activity, Uri uri) {
        Bitmap bitmap = loadImage(uri);
        if (bitmap != null) {
            File tempFile = createTempFile(activity);
            String tempFilePath = tempFile.getAbsolutePath();
            writeBitmapToFile(bitmap, tempFile, activity);
            return new FileItem(-1L, tempFilePath, tempFile.getName(), null, false, bitmap.getWidth(), bitmap.getHeight());
        }
        return null;
    }

    public static File createImageFile(Activity context) {
        // The timestamp makes names mostly unique, and createNewFile still resolves a clash with
        // an existing file.
        String fileName = "JPEG_" + CalendarUtils.getCurrentTimestamp() + ".jpg";
        File themisDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Themis");
        // A failure to create the folder is only logged; createNewFile then runs against the
        // missing folder and logs its own failure.
        if (!themisDir.exists() && !themisDir.mkdirs()) {
            LogUtils.addToLog(context.getClass().getName(), "Directory not created");
        }
        File image = createNewFile(themisDir, fileName);
        // Recorded even if the file itself could not be created, because the camera result handler
        // reads this path back.
        lastPicturePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns a File whose name does not yet exist in parentDir and tries to create it empty. A
     * failed creation or an IOException is logged, and the File object is still returned.
     */
    public static File createNewFile(File parentDir, String fileName) {
        File file = null;
        try {
            file = new File(parentDir, fileName);
            int counter = 0;
            // On each clash, a counter suffix goes before the extension. For example, JPEG_t.jpg
            // is tried next as JPEG_t_0.jpg, and the counter keeps rising while the candidate
            // exists.
            while (SAFUtils.exists(file)) {
                String name;
                String ext;
                int lastIndex = fileName.lastIndexOf(".");
                if (lastIndex != -1) {
                    name = fileName.substring(0, lastIndex);
                    ext = fileName.substring(lastIndex, fileName.length());
                    fileName = name + "_" + counter + ext;
                } else {
                    // A name without a dot simply gets the suffix appended, e.g. notes becomes
                    // notes_0.
                    name = fileName + "_" + counter;
                    fileName = name;
                }
                file = new File(parentDir, fileName);
                counter++;
            }
            if (!file.createNewFile()) {
                LogUtils.addToLog(ImageUtils.class.getName(), "File " + fileName + " NOT created: ", null);
            }
        } catch (IOException e) {
            LogUtils.addToLog(ImageUtils.class.getName(), null, e);
        }
        return file;
    }

    /**
     * Places the file in the same TEMP folder that cleanupTempDirectory empties.
     */
    public static File createTempFile(Activity activity) {
        String fileName = "JPEG_" + CalendarUtils.getCurrentTimestamp() + ".jpg";
        File tempDir = activity.getExternalFilesDir("TEMP");
        return createNewFile(tempDir, fileName);
    }

    /**
     * Renders the drawable at its intrinsic size onto a new ARGB_8888 bitmap. The drawable needs a
     * positive intrinsic width and height, because createBitmap rejects non-positive dimensions.
     */
    public static Bitmap getBitmapFromDrawable(Activity activity, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(activity, drawableId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // Without bounds, the drawable would draw into an empty rectangle and the bitmap would
        // stay blank.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Uses the first volume that VolumeHelper reports as EXTERNAL and returns its DCIM/THEMIS
     * folder, without creating it. Returns null when there is no such volume.
     */
    public static File getExternalDCIMLocation() {
        List<StorageHelper.StorageVolume> volumes = VolumeHelper.getInstance().getVolumes(StorageHelper.StorageVolume.Type.EXTERNAL);
        if (volumes != null && !volumes.isEmpty()) {
            StorageHelper.StorageVolume movieLoc = volumes.get(0);
            return new File(movieLoc.file.getAbsolutePath() + "/DCIM/THEMIS/");
        }
        return null;
    }

    /**
     * Maps an activity result to a lazy MediaResult. It returns null for other request codes or
     * for any result other than RESULT_OK. Picked images may arrive as one URI or as several
     * ClipData items.
     */
    public static MediaResult handleChooseAndTakeActivityResult(final UriRequestActivity activity,
                                                                int requestCode, int resultCode, final Intent data) {
        MediaResult result = null;
        switch (requestCode) {
            case Constants.REQUEST_SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    result = ImageUtils.processChoosePictureResult(activity, data);
                }
                break;
            case Constants.REQUEST_TAKE_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // false keeps the captured photo where the camera wrote it, so the item refers
                    // to that file rather than to a temp copy.
                    result = ImageUtils.processTakePictureResult(activity, false);
                }
                break;
        }
        return result;
    }

    /**
     * Same as the method above, except that a picked-photo result is read only from getData, so
     * ClipData selections give no result.
     */
    public static MediaResult handleChooseAndTakeActivityResultSingle(final UriRequestActivity activity,
                                                                      int requestCode, int resultCode, final Intent data) {
        MediaResult result = null;
        switch (requestCode) {
            case Constants.REQUEST_SELECT_PHOTO:
                // The URI is checked here, before the MediaResult is built, so an empty selection
                // returns null instead of a result that yields nothing.
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    final Uri imagePath = data.getData();
                    if (imagePath != null) {
                        // The copy runs only when the caller asks the MediaResult for its list.
                        result = new MediaResult(mediaResult -> {
                            List<FileItem> fileItems = new ArrayList<>();
                            FileItem fileItem = copyPictureToTempFile(activity, imagePath);
                            if (fileItem != null) {
                                fileItems.add(fileItem);
                            }
                            if (fileItems.size() > 0) {
                                mediaResult.setResult(fileItems);
                            } else {
                                mediaResult.setResult(null);
                            }
                        });
                    }
                }
                break;
            case Constants.REQUEST_TAKE_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    result = ImageUtils.processTakePictureResult(activity, false);
                }
                break;
        }
        return result;
    }

    /**
     * Loads the bitmap at its original size. It blocks until Glide finishes decoding, so it
     * belongs on a worker thread such as the one MediaResult.getResult uses.
     */
    public static Bitmap loadImage(Uri imagePath) {
        return loadImage(imagePath, false);
    }

    /**
     * On OutOfMemoryError it runs the garbage collector and tries once more, then gives up with
     * null. Other failures are logged and also yield null.
     */
    public static Bitmap loadImage(Uri imagePath, boolean alreadySecondRun) {
        if (imagePath != null) {
            try {
                Context context = ProjectController.getInstance().getActivity();
                // The Glide request is bound to the activity held by ProjectController, so an
                // activity must be registered there first.
                FutureTarget<Bitmap> target = Glide.with(context)
                        .asBitmap()
                        .load(imagePath)
                        .submit();
                return target.get();
            } catch (OutOfMemoryError e) {
                LogUtils.addToLog(ImageUtils.class.getName(), "Out of memory occured while loading image "
                        + imagePath + " - trying again after GC", e);
                if (!alreadySecondRun) {
                    System.gc();
                    return loadImage(imagePath, true);
                } else {
                    return null;
                }
            } catch (Exception e) {
                LogUtils.addToLog(ImageUtils.class.getName(), null, e);
            }
        }
        return null;
    }

    public static Bitmap loadImage(String imagePath) {
        // Integer.MIN_VALUE matches Glide's Target.SIZE_ORIGINAL, so override keeps the image's
        // own dimensions.
        return loadImage(imagePath, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public static Bitmap loadImage(String imagePath, int width, int height) {
        return loadImage(imagePath, width, height, false);
    }

    /**
     * fitCenter with override scales the image to fit within width by height while keeping its
     * aspect ratio.
     */
    public static Bitmap loadImage(String imagePath, int width, int height, boolean alreadySecondRun) {
        if (imagePath != null) {
            try {
                RequestOptions options = new RequestOptions().fitCenter().override(width, height);
                Context context = ProjectController.getInstance().getActivity();
                FutureTarget<Bitmap> futureTarget = Glide.with(context)
                    .asBitmap()
                    .load(imagePath)
                    .apply(options)
                    .submit();
                return futureTarget.get();
            } catch (OutOfMemoryError e) {
                LogUtils.addToLog(ImageUtils.class.getName(), "Out of memory occured while loading image "
                        + imagePath + " - trying again with default size " + DEFAULT_OUT_OF_MEMORY_SIZE + "px", e);
                if (!alreadySecondRun) {
                    System.gc();
                    // The retry replaces the requested size with a 2000 by 2000 bound, which
                    // limits the decoded size. A second OutOfMemoryError returns null.
                    return loadImage(imagePath, DEFAULT_OUT_OF_MEMORY_SIZE, DEFAULT_OUT_OF_MEMORY_SIZE, true);
                } else {
                    return null;
                }
            } catch (Exception e) {
                LogUtils.addToLog(ImageUtils.class.getName(), null, e);
            }
        }
        return null;
    }

    /**
     * Starts an asynchronous load into the view and returns at once. center applies centerCrop;
     * otherwise the options are empty. The optional listener observes success or failure.
     */
    public static void loadImage(String absolutePath, ImageView imageView,
                                 boolean center, RequestListener<Bitmap> listener) {
        if (absolutePath != null && imageView != null) {
            RequestOptions options = new RequestOptions();
            Context context = ProjectController.getInstance().getActivity();
            RequestBuilder<Bitmap> builder = Glide.with(context)
                    .asBitmap()
                    .load(absolutePath);
            if (center) {
                options = options.centerCrop();
            }
            if (listener != null) {
                builder = builder.listener(listener);
            }
            builder.apply(options)
                .into(imageView);
        }
    }

    /**
     * Each source image is copied into its own temp JPEG, and images that fail to decode are
     * skipped. When no image survives, the result is set to null rather than an empty list.
     */
    private static MediaResult processChoosePictureResult(final UriRequestActivity activity, final Intent data) {
        return new MediaResult(mediaResult -> {
            List<FileItem> fileItems;
            if (data.getData() != null) {
                fileItems = new ArrayList<>();
                FileItem fileItem = copyPictureToTempFile(activity, data.getData());
                if (fileItem != null) {
                    fileItems.add(fileItem);
                }
            } else {
                // we have clipdata which can contain multiple images
                fileItems = Collections.synchronizedList(new ArrayList());
                ClipData clipData = data.getClipData();
                int itemCount = clipData.getItemCount();
                for (int i = 0; i < itemCount; i++) {
                    FileItem fileItem = copyPictureToTempFile(activity, clipData.getItemAt(i).getUri());
                    if (fileItem != null) {
                        fileItems.add(fileItem);
                    }
                }
            }
            if (fileItems.size() > 0) {
                mediaResult.setResult(fileItems);
            } else {
                mediaResult.setResult(null);
            }
        });
    }

    /**
     * Builds the result from lastPicturePath, so it depends on createImageFile having run for this
     * capture. When deleteImageAfterReading is true, the photo is re-encoded into a temp file and
     * the item refers to that copy; otherwise the item refers to the photo itself.
     */
    private static MediaResult processTakePictureResult(final UriRequestActivity activity, boolean deleteImageAfterReading) {
        return new MediaResult(mediaResult -> {
            File imageFile = new File(lastPicturePath);
            String scanPath = lastPicturePath;
            FileItem fileItem = null;
            if (deleteImageAfterReading) {
                fileItem = copyPictureToTempFile(activity, Uri.fromFile(imageFile));
            } else {
                fileItem = new FileItem(lastPicturePath, imageFile.getName());
            }
            // When the camera_storage_location setting is true, the photo is moved to the external
            // DCIM/THEMIS folder through the project's file access.
            boolean externalArea = LocalSettings.getInstance().getBoolPrefByKey("camera_storage_location", false);
            if (externalArea) {
                File targetArea = getExternalDCIMLocation();
                if (targetArea != null) {
                    File target = new File(targetArea, imageFile.getName());
                    if (ThemisApplication.getInstance().getProject().getFileAccess().move(
                            imageFile, target)) {
                        // Only after a successful move, and with the target confirmed present, do
                        // the scan path and the uncopied item switch to the target. In every other
                        // case both keep the original location.
                        if (SAFUtils.exists(target)) {
                            scanPath = target.getAbsolutePath();
                            if (!deleteImageAfterReading) {
                                fileItem = new FileItem(target.getAbsolutePath(), target.getName());
                            }
                        }
                    }
                }
            }
            List<FileItem> fileItems = new ArrayList<>();
            fileItems.add(fileItem);

            mediaResult.setResult(fileItems);
            // Scans the photo's current location, which is the target after a successful move.
            FileUtils.makeFileDiscoverable(scanPath, activity);
        });
    }

    /**
     * Scales the bitmap so that its longer side equals maxSize and writes it as a JPEG. After an
     * OutOfMemoryError it runs the garbage collector and retries once; a second error returns
     * false.
     */
    public static boolean resizeImage(UriRequestActivity activity, Bitmap bitmap, File output,
                                      int maxSize, int quality) {
        boolean success = true;
        try {
            success = resizeImageAndWrite(activity, bitmap, output, maxSize, quality);
        } catch (OutOfMemoryError ex) {
            System.gc();
            try {
                success = resizeImageAndWrite(activity, bitmap, output, maxSize, quality);
            } catch (OutOfMemoryError err) {
                success = false;
            }
        }
        return success;
    }

    /**
     * The input is decoded at its original size first. A failed decode gives a null bitmap, and
     * the call returns false.
     */
    public static boolean resizeImage(UriRequestActivity activity, File input, File output,
                                      int maxSize, int quality) {
        Bitmap bitmap = loadImage(input.getAbsolutePath());
        return resizeImage(activity, bitmap, output, maxSize, quality);
    }

    /**
     * Returns true only when the output exists after writing. A null bitmap, or an image whose
     * longer side is smaller than maxSize, returns false without writing anything.
     */
    private static boolean resizeImageAndWrite(UriRequestActivity activity, Bitmap bitmap,
                                               File output, int maxSize, int quality) {
        boolean success = false;
        if (bitmap == null) {
            return success;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (maxSize > Math.max(width, height)) {
            return success;
        }

        try {
            // For example, 4000x3000 with maxSize 1000 gives a ratio of 1.333, so width 1000 and
            // height 750. 3000x4000 gives a ratio of 0.75, so width 750 and height 1000. A square
            // image becomes 1000x1000.
            float bitmapRatio = (float) width / (float) height;
            if (bitmapRatio > 1) {
                width = maxSize;
                height = (int) (width / bitmapRatio);
            } else if (bitmapRatio < 1) {
                width = (int) (maxSize * bitmapRatio);
                height = maxSize;
            } else {
                width = maxSize;
                height = maxSize;
            }

            // The filtered scaled copy replaces the local reference only; the caller's bitmap is
            // left unchanged.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

            writeBitmapToFile(bitmap, output, quality, activity);

            success = SAFUtils.exists(output);
        } catch (Exception ex) {
            LogUtils.addToLog(ImageUtils.class.getName(), "Failed to resize image: " + ex.getLocalizedMessage(), null);
        }

        return success;
    }

    /**
     * Defaults to single-image mode.
     */
    public static void startImagePicker(AppCompatActivity activity) {
        startImagePicker(activity, true);
    }

    /**
     * Opens the picker for images only, with no camera tile. Multi mode allows up to ten
     * selections and uses the plural title.
     */
    public static void startImagePicker(AppCompatActivity activity, boolean singleMode) {
        ImagePicker imagePicker = ImagePicker.create(activity)
                .folderMode(false)
                .toolbarArrowColor(Color.WHITE)
                .includeVideo(false)
                .showCamera(false)
                .theme(R.style.ImagePickerTheme);
        if (singleMode) {
            imagePicker.single()
                    .toolbarFolderTitle(activity.getString(R.string.choose_folder))
                    .toolbarImageTitle(activity.getString(R.string.choose_image))
                    .start();
        } else {
            imagePicker.limit(10)
                    .toolbarFolderTitle(activity.getString(R.string.choose_folder))
                    .toolbarImageTitle(activity.getString(R.string.choose_images))
                    .start();
        }
    }

    /**
     * Does nothing when no app can handle ACTION_IMAGE_CAPTURE. Otherwise it creates the target
     * file, which also records lastPicturePath, and starts the camera with REQUEST_TAKE_PICTURE so
     * the handle methods can pick up the result.
     */
    public static void startTakePictureIntent(UriRequestActivity activity) {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (pictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = ImageUtils.createImageFile(activity);
            } catch (Exception e) {
                LogUtils.addToLog(ImageUtils.class.getName(), null, e);
            }
            // continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = null;
                try {
                    // The camera writes through a content URI from the configured FileProvider
                    // authority. If that fails, the file's storage-access document URI is used.
                    photoURI = FileProvider.getUriForFile(activity, activity.getString(R.string.camera_fileprovider), photoFile);
                } catch (Exception e) {
                    DocumentFile docFile = SAFUtils.getDocumentFile(activity, photoFile, false, true);
                    if (docFile != null) {
                        photoURI = docFile.getUri();
                    }
                }
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                activity.startActivityForResult(pictureIntent, Constants.REQUEST_TAKE_PICTURE);
            }
        }
    }

    /**
     * The path travels to ViewPicFragment under the "path" argument key. The dialog is only built
     * here; the caller shows it.
     */
    public static MyFullScreenDialogFragment viewPictureInside(Activity activity,
                                                               String absolutePath, MyFullScreenDialogFragment.OnDiscardListener listener) {
        Bundle args = new Bundle();
        args.putString("path", absolutePath);

        return new MyFullScreenDialogFragment.Builder(activity)
                .setTitle("")
                .setOnDiscardListener(listener)
                .setContent(ViewPicFragment.class, args)
                .setTransparentToolbar(true)
                .setShowActionBar(true)
                .build();
    }

    /**
     * The JPEG is compressed fully in memory first, and the bytes are then written through
     * SAFUtils so that storage-access locations work too. Failures are logged, not thrown, so
     * callers check the output themselves.
     */
    public static void writeBitmapToFile(Bitmap bitmap, File output, int quality,
                                         UriRequestActivity activity) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            SAFUtils.writeToFile(activity, output, bos.toByteArray());
            bos.close();
        } catch (Exception e) {
            LogUtils.addToLog(ImageUtils.class.getName(), null, e);
        }
    }

    public static void writeBitmapToFile(Bitmap bitmap, File output, UriRequestActivity activity) {
        // Quality 25 is the default for temp copies, trading image fidelity for smaller files.
        writeBitmapToFile(bitmap, output, 25, activity);
    }
}
