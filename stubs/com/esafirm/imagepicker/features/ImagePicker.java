/*
 * Stand-in for android-image-picker's ImagePicker (android-image-picker is not served by the
 * registry). It hands the picking to the system: start() opens a chooser of the apps that offer
 * images (ACTION_GET_CONTENT), and getImages reads their answer. An image that comes as content
 * is copied into the app's cache folder, so that each Image has a file path. The system picker
 * has its own look and folders, so the toolbar, folder, camera and theme settings change nothing.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    public static final int RC_IMAGE_PICKER = 2001;

    /** Kept from start() for reading the answer: its content resolver and the most images wanted. */
    private static Context context;
    private static int maxImages = Integer.MAX_VALUE;

    private final Activity activity;
    private int limit = Integer.MAX_VALUE;
    private boolean includeVideo;
    private String imageTitle;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(AppCompatActivity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker toolbarArrowColor(int color) {
        return this;
    }

    public ImagePicker includeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker theme(int theme) {
        return this;
    }

    public ImagePicker single() {
        return limit(1);
    }

    public ImagePicker limit(int limit) {
        this.limit = limit;
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        return this;
    }

    /** The title of the chooser. */
    public ImagePicker toolbarImageTitle(String title) {
        imageTitle = title;
        return this;
    }

    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(includeVideo ? "*/*" : "image/*");
        if (includeVideo) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        context = activity.getApplicationContext();
        maxImages = limit;
        activity.startActivityForResult(Intent.createChooser(intent, imageTitle), RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    /** The picked images, at most as many as were asked for. */
    public static List<Image> getImages(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            if (images.size() == maxImages) {
                break;
            }
            Image image = toImage(uri);
            if (image != null) {
                images.add(image);
            }
        }
        return images;
    }

    public static Image getFirstImageOrNull(Intent data) {
        List<Image> images = getImages(data);
        return images.isEmpty() ? null : images.get(0);
    }

    private static Image toImage(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return new Image(file.getName(), file.getPath());
        }
        if (context == null) {
            Log.w("ImagePicker", "Cannot read " + uri + ": the picker was not started in this process");
            return null;
        }
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        }
        File folder = new File(context.getCacheDir(), "picked_images");
        try {
            folder.mkdirs();
            File file = File.createTempFile("image", "_" + name, folder);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            return new Image(name, file.getPath());
        } catch (IOException e) {
            Log.w("ImagePicker", "Cannot read " + uri, e);
            return null;
        }
    }
}
