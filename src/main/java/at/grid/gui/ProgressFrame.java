package at.grid.gui;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * A frame with a progress bar from a minimum to a maximum value.
 */
public class ProgressFrame extends JFrame {

    JProgressBar progressBar;

    public ProgressFrame(int min, int max) {
        super("Progress");
        progressBar = new JProgressBar(min, max);
        progressBar.setStringPainted(true);
        getContentPane().add(progressBar);
        setSize(300, 80);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    public void setProgress(int value) {
        progressBar.setValue(value);
    }
}
