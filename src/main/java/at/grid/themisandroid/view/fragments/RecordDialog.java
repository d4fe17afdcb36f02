/*
 * Shows a dialog for recording one audio clip to a generated file, playing it back, and adding it
 * to a list screen. The constructor fixes the file name and creates the player and recorder for
 * it. createAndShow builds the dialog, looks up its controls and wires the record, play and stop
 * buttons, whose handlers switch states by enabling and tinting buttons. Recording starts on a
 * worker thread and updates views back on the main thread. The positive button stays disabled
 * until a recording has been stopped, and both dialog buttons stop and release everything.
 */
package at.grid.themisandroid.view.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.interfaces.SimpleAction;
import at.grid.themisandroid.util.media.AudioPlayer;
import at.grid.themisandroid.util.media.ExtAudioRecorder;
import at.grid.themisandroid.util.media.FileUtils;
import at.grid.themisandroid.util.system.StringUtils;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.view.fragments.themis.CmsRecyclerViewScreen;
import at.grid.themisandroid.view.wrappers.FileItem;

import java.io.File;
import java.text.SimpleDateFormat;

public class RecordDialog {

    /**
     * Output path shared by the recorder and the player, so playback plays the file the recorder
     * writes.
     */
    private final String mFileName;
    private Activity activity;
    private RelativeLayout btnRecord;
    private RelativeLayout btnPlay;
    private RelativeLayout btnStop;
    private Chronometer chronometer;
    private ImageView iconRecord;
    private ImageView iconPlay;
    private ImageView iconStop;
    /**
     * Replaced by resetRecording after each stop. After release, a new instance is obtained and
     * bound to the same file.
     */
    private ExtAudioRecorder recorder;
    private AlertDialog dialog;
    private AudioPlayer player;
    /**
     * Set on the worker thread in startRecording and read by the stop handler to choose between
     * ending recording and ending playback.
     */
    private boolean isRecording = false;
    /**
     * Colors for tinting icons and dialog button text in their enabled and disabled looks.
     */
    private int colorEnabled;
    private int colorDisabled;
    private int colorPrimary;

    public RecordDialog(Activity activity) {
        this.activity = activity;
        mFileName = FileUtils.generateAudioFilename(activity);
        player = new AudioPlayer(activity, mFileName);
        recorder = ExtAudioRecorder.getInstance(false);
        recorder.setOutputFile(mFileName);
        colorEnabled = ContextCompat.getColor(activity, R.color.listIconColor);
        colorDisabled = ContextCompat.getColor(activity, R.color.listIconDisabledColor);
        colorPrimary = ContextCompat.getColor(activity, R.color.colorPrimary);
    }

    private void disableButon(RelativeLayout btn, ImageView icon) {
        btn.setEnabled(false);
        icon.setColorFilter(colorDisabled);
    }

    private void disableButton(Button btn) {
        btn.setEnabled(false);
        btn.setTextColor(colorDisabled);
    }

    private void enableButton(Button btn) {
        btn.setEnabled(true);
        btn.setTextColor(colorPrimary);
    }

    private void enableButton(RelativeLayout btn, ImageView icon) {
        btn.setEnabled(true);
        icon.setColorFilter(colorEnabled);
    }

    /**
     * Releases the current recorder and gets a new one with the same getInstance(false) call the
     * constructor uses, pointed at the same file.
     */
    private void resetRecording() {
        recorder.release();
        recorder = ExtAudioRecorder.getInstance(false);
        recorder.setOutputFile(mFileName);
    }

    private void startPlaying() {
        player.startPlaying();
        // The chronometer restarts from zero for playback. Only stop is usable until stop is
        // pressed or the completion listener calls stopPlaying.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        enableButton(btnStop, iconStop);
        disableButon(btnPlay, iconPlay);
        disableButon(btnRecord, iconRecord);
    }

    private void startRecording() {
        // A loading dialog covers the wait while prepare and start run on a background thread. The
        // view updates are posted back to the main thread, which also hides the loader.
        ProjectController.getInstance().showLoadingDialog(R.string.starting_recording);
        ThreadUtils.runOnThread(() -> {
            recorder.prepare();
            recorder.start();
            isRecording = true;
            ThreadUtils.runOnMain(() -> {
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
                // On the first recording, the chronometer takes the place of the info text.
                if (chronometer.getVisibility() != View.VISIBLE) {
                    chronometer.setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.info).setVisibility(View.GONE);
                }
                disableButon(btnRecord, iconRecord);
                disableButon(btnPlay, iconPlay);
                enableButton(btnStop, iconStop);
                // Confirm is disabled while recording so an unfinished recording cannot be added.
                disableButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
                ProjectController.getInstance().hideLoadingDialog();
            });
        });
    }

    /**
     * Called by both dialog buttons. It stops and releases the recorder and stops the player.
     */
    private void stopEverything() {
        recorder.stop();
        recorder.release();
        player.stopPlaying();
    }

    private void stopPlaying() {
        player.stopPlaying();
        chronometer.stop();
        disableButon(btnStop, iconStop);
        enableButton(btnRecord, iconRecord);
        enableButton(btnPlay, iconPlay);
    }

    /**
     * Resetting right after stop gives the next record press a fresh recorder. Confirm becomes
     * available only at this point.
     */
    private void stopRecording() {
        recorder.stop();
        resetRecording();
        chronometer.stop();
        isRecording = false;
        disableButon(btnStop, iconStop);
        enableButton(btnRecord, iconRecord);
        enableButton(btnPlay, iconPlay);
        enableButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Must run before any handler, since it assigns the views the handlers use. The positive
     * action adds a FileItem with id -1, the path, the file name and a category made from the
     * file's last-modified time, then calls action.
     */
    public void createAndShow(CmsRecyclerViewScreen<FileItem> screen, SimpleAction action) {
        dialog = DialogUtils.createFromLayout(activity, R.layout.record_audio,
                (dialog, which) -> {
                    stopEverything();
                    // mFileName is final and set once in the constructor, so this tests only
                    // whether generateAudioFilename returned null.
                    if (mFileName != null) {
                        File file = new File(mFileName);
                        String category = StringUtils.getString(R.string.created_on) + " " +
                                new SimpleDateFormat("MMM dd, yyyy, HH:mm")
                                        .format(file.lastModified());
                        screen.addItem(new FileItem(-1L, mFileName, file.getName(), category, false,
                                R.drawable.ic_keyboard_voice_black_24dp));
                        action.onPerformed();
                    }
                }, (dialog, which) -> stopEverything());
        dialog.show();
        // The views are looked up after show, because the dialog's content is inflated when it is
        // shown.
        btnRecord = (RelativeLayout) dialog.findViewById(R.id.btn_record);
        iconRecord = (ImageView) dialog.findViewById(R.id.icon_record);
        btnPlay = (RelativeLayout) dialog.findViewById(R.id.btn_play);
        iconPlay = (ImageView) dialog.findViewById(R.id.icon_play);
        btnStop = (RelativeLayout) dialog.findViewById(R.id.btn_stop);
        iconStop = (ImageView) dialog.findViewById(R.id.icon_stop);
        chronometer = (Chronometer) dialog.findViewById(R.id.chronometer);

        enableButton(btnRecord, iconRecord);
        disableButon(btnPlay, iconPlay);
        disableButon(btnStop, iconStop);

        player.setCompletionListener(player -> stopPlaying());
        btnRecord.setOnClickListener(v -> {
            // A recorder that has left INITIALIZING is replaced before starting, so each record
            // press starts from a fresh recorder.
            if (ExtAudioRecorder.State.INITIALIZING != recorder.getState()) {
                resetRecording();
            }
            startRecording();
        });
        btnStop.setOnClickListener(v -> {
            if (isRecording) {
                stopRecording();
            } else {
                stopPlaying();
            }
        });
        btnPlay.setOnClickListener(v -> startPlaying());

        DialogUtils.setDialogButtonColor(activity, dialog);

        // Done after show, since an AlertDialog's button exists only once it is shown. This keeps
        // confirm disabled until a recording is stopped.
        disableButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

    }
}
