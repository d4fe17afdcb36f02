/*
 * Reports stepwise progress: a step maximum, messaged steps, and completion.
 */
package at.grid.gui;

public interface ProgressInterface {
    void finish();
    void setMaximumSteps(int maximum);
    void setProgress(String printMsg, int currentStep);
}
