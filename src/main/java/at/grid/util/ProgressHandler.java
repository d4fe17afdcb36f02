package at.grid.util;

/**
 * Receives the progress of a long task: steps with or without a message, a switch to a known
 * number of steps, and its end.
 */
public interface ProgressHandler {

	void setDisplayName(String displayName);

	void switchToDeterminate(int maxSteps);

	void progress(int step);

	void progress(String message, int step);

	void done();
}
