/*
 * Offers two logging paths. One is a java.util.logging Logger named "themis" that writes formatted
 * records to an AndroidLoggingHandler. The other is a plain-text file under the activity's
 * external "logs" directory, where addToLog appends timestamped lines and stack traces. The file
 * is picked lazily by initLog, either on the first addToLog or by an explicit call. clearLog drops
 * that choice so that the next entry starts a new file. getDeviceInfo separately builds a device,
 * firmware and app summary.
 */
package at.grid.themisandroid.util.system;

import android.app.Activity;
import android.os.Build;

import at.grid.themisandroid.BuildConfig;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.date.CalendarUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogUtils
{
	/**
	 * Built once at class load. Parent handlers are disabled so that records reach only the custom
	 * handler.
	 */
	public static final Logger logger = getLogger();
	/**
	 * Stays null until initLog finds an activity.
	 */
	private static File logFile = null;

	public static void addToLog(String source, String message)
	{
		addToLog(source, message, null);
	}

	public static void addToLog(String source, String message, Throwable e)
	{
		// if the logFile is not initialized:
		if(logFile == null)
		{
			// If no activity is available, logFile stays null. Opening the stream below then
			// throws a NullPointerException, which is caught and printed, so the entry reaches
			// only stderr.
			initLog(null);
		}

		// stacktrace is on error output anyway:
		if(e != null)
		{
			e.printStackTrace();
		}

		try
		{
			String date = CalendarUtils.getCurrentTimestampColons();

			// "append = true"
			FileOutputStream fos = new FileOutputStream(logFile, true);
			PrintWriter pw = new PrintWriter(fos);

			if(e != null)
			{
				e.printStackTrace(pw);
			}
			// Callers that pass a null message write only the stack trace.
			if(message != null)
			{
				pw.append(date + " [" + source + "]: " + message + "\n");
			}
			pw.close();
			fos.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void clearLog()
	{
		// Does not delete the old file; the next addToLog calls initLog, which creates a fresh
		// file.
		logFile = null;
	}

	public static String getDeviceInfo(Activity activity)
	{
		return
			"\n************ DEVICE INFORMATION ***********" +
				"\nBrand: " + Build.BRAND +
				"\nDevice: " + Build.DEVICE +
				"\nModel: " + Build.MODEL +
				"\nId: " + Build.ID +
				"\nProduct: " + Build.PRODUCT +

				"\n\n************ FIRMWARE ************" +
				"\nSDK: " + Build.VERSION.SDK_INT +
				"\nRelease: " + Build.VERSION.RELEASE +
				"\nIncremental: " + Build.VERSION.INCREMENTAL +

				"\n\n************ APP INFO ************" +
				"\nVersion: " + activity.getString(R.string.version_name) +
				"\nRelease Date: " + BuildConfig.BUILD_TIME +
				"\n";
	}

	private static Logger getLogger()
	{
		Logger logger = Logger.getLogger("themis");
		logger.setUseParentHandlers(false);

		AndroidLoggingHandler handler = new AndroidLoggingHandler();
		handler.setFormatter(new Formatter()
		{
			@Override public String format(final LogRecord r)
			{
				// Output is timestamp, level, [class:method], then the message. A new
				// SimpleDateFormat is built for each record.
				return
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S")
						.format(r.getMillis()) + " " +
						r.getLevel() + " [" +
						r.getSourceClassName() + ":" + r.getSourceMethodName() +
						"] " +
						r.getMessage() + "\n";
			}
		});

		logger.addHandler(handler);

		return logger;
	}

	public static void initLog(Activity activity)
	{
		// if the activity is null use the activity of
		// the current ProjectController
		if(activity == null)
		{
			activity = ProjectController.getInstance().getActivity();
		}

		if(activity != null)
		{
			File logsDirectory = activity.getExternalFilesDir("logs");
			// The name embeds the current milliseconds, so each initLog call points to a distinct
			// file. The directory is created afterwards, and the file itself is created by the
			// first append.
			logFile = new File(logsDirectory, "logcat_" + System.currentTimeMillis() + ".txt");

			if(!logsDirectory.exists())
			{
				//noinspection ResultOfMethodCallIgnored
				logsDirectory.mkdirs();
			}
		}
	}
}
