/*
 * Plays one audio file through MediaPlayer. Set the completion listener before calling
 * startPlaying, because it is attached only when a new player is created. stopPlaying releases
 * that player so the object can start again.
 */
package at.grid.themisandroid.util.media;

import android.app.Activity;
import android.media.MediaPlayer;

import at.grid.themisandroid.util.system.LogUtils;

import java.io.IOException;

public class AudioPlayer {
    private static final String LOG_TAG = "AudioPlayer";
    private String mFileName;

    private MediaPlayer mPlayer;
    private MediaPlayer.OnCompletionListener listener;

    public AudioPlayer(Activity activity, String filename) {
        mFileName = filename;
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener){
        this.listener = listener;
    }

    /**
     * Each call creates a fresh MediaPlayer. An IOException from setDataSource or prepare is only
     * logged, and playback does not start.
     */
    public void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.setOnCompletionListener(listener);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            LogUtils.addToLog(LOG_TAG, "prepare() failed");
        }
    }

    public void stopPlaying() {
        if (mPlayer != null) {
            // stop throws IllegalStateException, which is a RuntimeException, when the player is
            // in a state it cannot be stopped from. It is ignored so that release still runs.
            // Setting the field to null makes later calls do nothing.
            try {
                mPlayer.stop();
            } catch (RuntimeException ignored) {

            } finally {
                mPlayer.release();
                mPlayer = null;

            }
        }
    }
}
