package at.grid.themisandroid.util.system;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Hands the records of java.util.logging (the model's logger) on to android.util.Log.
 */
public class AndroidLoggingHandler extends Handler {

    private static final String TAG = "themis";

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String message = getFormatter() != null ? getFormatter().format(record) : record.getMessage();
        int level = record.getLevel().intValue();
        // SEVERE to Log.e, WARNING to Log.w, INFO to Log.i, everything finer to Log.d.
        if (level >= Level.SEVERE.intValue()) {
            Log.e(TAG, message, record.getThrown());
        } else if (level >= Level.WARNING.intValue()) {
            Log.w(TAG, message, record.getThrown());
        } else if (level >= Level.INFO.intValue()) {
            Log.i(TAG, message, record.getThrown());
        } else {
            Log.d(TAG, message, record.getThrown());
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
