/*
 * Opens a fixed-size 300 by 100 frame with one progress bar ranging from 0 to 100, and the
 * constructor makes it visible. The run method is meant for its own thread. It resets the bar and
 * polls the closed flag every 100 ms until close is called, then disposes the frame.
 */
package at.grid.gui;

import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

/**
 * Dumps out a progress dialog with a status bar.
 */
public class ProgressDialog implements Runnable {
    /**
     * Marked volatile so that the loop in run sees a close call made from another thread.
     */
    volatile boolean closed = false;
    JFrame frame;
    Container contentPane;
    JProgressBar progressBar;

    public ProgressDialog(String title) {
        try {
            // If the system look and feel fails to load, the error is ignored and the default
            // stays in effect.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {}

        frame = new JFrame(title);
        frame.setSize(300, 100);
        contentPane = frame.getContentPane();
        // With no layout manager, the bar is placed only by the setBounds call below.
        contentPane.setLayout(null);

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        progressBar = new JProgressBar(0, 100);
        contentPane.add(progressBar);

        progressBar.setBounds(10, 10, 280, 20);

        frame.setResizable(false);

        frame.setVisible(true);
    }

    public static void main(String[] args) {
        ProgressDialog pc = new ProgressDialog("loading");
        pc.setProgress(20);
        for (int i = 0; i <= 100; i++) {
            pc.setProgress(i);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
            }
        }
    }

    public void close() {
        closed = true;
    }

    public void run() {
        setProgress(0);
        while (!closed) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
        }
        frame.dispose();
    }

    public void setProgress(int nv) {
        progressBar.setValue(nv);
        progressBar.repaint();
    }
}
