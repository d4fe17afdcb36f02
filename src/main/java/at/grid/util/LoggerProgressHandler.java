/*
 * Turns progress calls into info-level log lines, each prefixed with the display name.
 */
package at.grid.util;

import java.util.logging.Logger;

/**
 * Writes the progress of a task to a logger.
 */
public class LoggerProgressHandler implements ProgressHandler {

	private final Logger logger;
	private String displayName;
	private int maxSteps = -1;

	public LoggerProgressHandler(Logger logger, String displayName) {
		this.logger = logger;
		this.displayName = displayName;
	}

	@Override
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
		logger.info(displayName);
	}

	@Override
	public void switchToDeterminate(int maxSteps) {
		this.maxSteps = maxSteps;
	}

	@Override
	public void progress(int step) {
		progress(null, step);
	}

	@Override
	public void progress(String message, int step) {
		// maxSteps stays -1 until switchToDeterminate is called, so step 3 with message "copy"
		// logs "name: copy (3)" before that call and "name: copy (3/10)" after a switch to 10.
		logger.info(displayName + ": " + (message == null ? "" : message + " ") + "(" + step + (maxSteps >= 0 ? "/" + maxSteps : "") + ")");
	}

	@Override
	public void done() {
		logger.info(displayName + ": done");
	}
}
