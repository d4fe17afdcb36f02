/*
 * Audio helpers for recording, importing and playing files. recordAudio opens a recording dialog
 * tied to a file list screen. handleRecordAudioRequest handles the result of a
 * REQUEST_RECORD_AUDIO activity: it copies the returned content into a file from createAudioFile
 * and hands it over as a single FileItem through a MediaResult callback. playAudio hands a file or
 * URI to whichever external app can view audio.
 */
package at.grid.themisandroid.util.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import at.grid.themisandroid.R;
import at.grid.themisandroid.constants.Constants;
import at.grid.themisandroid.util.IntentUtils;
import at.grid.themisandroid.util.date.CalendarUtils;
import at.grid.themisandroid.util.interfaces.SimpleAction;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.fragments.RecordDialog;
import at.grid.themisandroid.view.fragments.themis.CmsRecyclerViewScreen;
import at.grid.themisandroid.view.wrappers.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AudioUtils {

    /**
     * The dialog receives the screen and the callback, so showing the dialog is this method's only
     * work.
     */
    public static void recordAudio(final Activity activity, CmsRecyclerViewScreen<FileItem> screen,
                                   SimpleAction performed) {

        RecordDialog dialog = new RecordDialog(activity);
        dialog.createAndShow(screen, performed);
    }

    /**
     * Files are placed in the app's external Music directory and named WAV_ plus the current
     * timestamp, for example WAV_<timestamp>.wav.
     */
    public static File createAudioFile(Activity activity) {
        File path = activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        String timeStamp = CalendarUtils.getCurrentTimestamp();
        String fileName = "WAV_" + timeStamp + ".wav";

        return ImageUtils.createNewFile(path, fileName);
    }

    /**
     * Returns null for any other request code, for a result that is not RESULT_OK, for missing
     * data or for a null URI. Otherwise it returns a MediaResult whose callback does the copy.
     */
    public static MediaResult handleRecordAudioRequest(final Activity activity, int requestCode, int resultCode, Intent data) {

        if (requestCode == Constants.REQUEST_RECORD_AUDIO) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final Uri uri = data.getData();

                if (uri != null) {
                    return new MediaResult(getMediaObject -> {
                        File destinationFile = null;

                        // Copies the returned content into a new local file in 4 KB chunks. If
                        // copying fails after the file was created, the error is logged and the
                        // file is discarded.
                        try {
                            destinationFile = createAudioFile(activity);
                            try (OutputStream out = new FileOutputStream(destinationFile);
                                 InputStream in = activity.getContentResolver().openInputStream(uri)) {
                                byte[] buffer = new byte[4096];
                                int len;

                                while ((len = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, len);
                                }

                                out.flush();
                                out.close();
                                in.close();
                            }

                        } catch (Exception e) {
                            LogUtils.addToLog(AudioUtils.class.getName(), null, e);
                            if (destinationFile != null) {
                                destinationFile.delete();
                            }
                            // Clearing the reference after a failure means setResult is never
                            // called, so the receiver gets no result instead of a partial file.
                            destinationFile = null;
                        }

                        // On success the result is a one-element list whose item shows a
                        // microphone icon, the absolute path and the file name.
                        if (destinationFile != null) {
                            FileItem item = new FileItem(R.drawable.ic_keyboard_voice_black_24dp,
                                    destinationFile.getAbsolutePath(),
                                    destinationFile.getName());

                            List<FileItem> result = new ArrayList<>();
                            result.add(item);

                            getMediaObject.setResult(result);
                        }
                    });
                }
            }
        }

        return null;
    }

    public static void playAudio(Activity activity, String path) {
        Uri audioURI = Uri.fromFile(new File(path));
        playAudio(activity, audioURI);
    }

    public static void playAudio(Activity activity, Uri audioURI) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // The wildcard audio MIME type lets any installed audio-capable app offer to open the URI.
        intent.setDataAndType(audioURI, "audio/*");

        IntentUtils.disableStrictMode();

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown for 5 seconds when no installed app can open the audio.
            SnackbarUtils.show(activity, R.string.no_app_installed, SnackbarUtils.LENGTH_EXTRA_LONG);
        }
    }

    /**
     * Callback for a component that starts audio recording.
     */
    public interface AudioListener {

        void onRecordAudio();
    }

}
