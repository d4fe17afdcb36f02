/*
 * Acts as a Thread.UncaughtExceptionHandler: for an exception no code caught, it logs the stack
 * trace, opens ExceptionHandlingActivity with a report, closes an open project and then ends the
 * process. The report is one string, passed under the "error" extra, made of a header, the stack
 * trace and the device info.
 */
package at.grid.themisandroid.controller;

import android.app.Activity;
import android.content.Intent;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.view.activities.ExceptionHandlingActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Activity context;
	public static final String LINE_SEPARATOR = "\n";

	public ExceptionHandler(Activity context) {
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// Captures the printStackTrace output as text so it can both be logged and be put into the
		// report.
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));

		LogUtils.addToLog(getClass().getName() + " UNCAUGHT EXCEPTION", stackTrace.toString());

		StringBuilder errorReport = new StringBuilder();
		errorReport.append(LINE_SEPARATOR + LINE_SEPARATOR + "************ CAUSE OF ERROR ************" + LINE_SEPARATOR + LINE_SEPARATOR);
		errorReport.append(stackTrace.toString());
		errorReport.append(LogUtils.getDeviceInfo(context));

		Intent intent = new Intent(context, ExceptionHandlingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("error", errorReport.toString());
		context.startActivity(intent);

		// Closing is wrapped so that a failure here is only logged and the process is still killed
		// below.
		try {
			if (ThemisApplication.getInstance().isProjectOpen()) {
				ThemisApplication.getInstance().closeProject();
			}
		} catch (Exception e) {
			LogUtils.addToLog(getClass().getName(), null, e);
		}

		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}
}
