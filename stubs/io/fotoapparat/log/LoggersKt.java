/*
 * Stand-in for fotoapparat's logger factories (fotoapparat is not served by the registry).
 */
package io.fotoapparat.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class LoggersKt {

    private LoggersKt() {
    }

    /** Passes each message on to all the given loggers. */
    public static Logger loggers(Logger... loggers) {
        return message -> {
            for (Logger logger : loggers) {
                logger.log(message);
            }
        };
    }

    public static Logger logcat() {
        return message -> Log.d("Fotoapparat", message);
    }

    /** Appends each message as a line to fotoapparat.log in the app's files folder. */
    public static Logger fileLogger(Context context) {
        File file = new File(context.getFilesDir(), "fotoapparat.log");
        return message -> {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(message + "\n");
            } catch (IOException e) {
                Log.w("Fotoapparat", "Cannot write " + file, e);
            }
        };
    }
}
