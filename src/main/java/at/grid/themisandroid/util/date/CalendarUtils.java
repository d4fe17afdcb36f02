package at.grid.themisandroid.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current time as text: without colons for file names, with colons for log lines.
 */
public class CalendarUtils {

    /**
     * For example "20210209_134501", as in "JPEG_20210209_134501.jpg".
     */
    public static String getCurrentTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * For example "2021-02-09 13:45:01".
     */
    public static String getCurrentTimestampColons() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
