/*
 * Static helpers that show modal JOptionPane message and yes/no dialogs with no parent window,
 * build preconfigured JFileChooser instances for the caller to show, and open a ProgressFrame.
 * Each method stands alone and no state is kept between calls.
 */
package at.grid.gui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class Dialogs {

    /**
     * Yields true only for YES; choosing NO or closing the window (CLOSED_OPTION) yields false.
     */
    public static boolean showConfirmDialog(String message) {
        int result = JOptionPane.showConfirmDialog(null, message, "CONFIRM",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        return result == JOptionPane.YES_OPTION;
    }

    /**
     * Only configures the chooser; the caller must still show it, for example with showOpenDialog,
     * and read the selection afterwards.
     */
    public static JFileChooser showDirectoryOpenDialog(File currentDir,
            String what, boolean multiselect) {
        JFileChooser filechooser = new JFileChooser();
        filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        filechooser.setCurrentDirectory(currentDir);
        filechooser.setDialogTitle(what);
        filechooser.setMultiSelectionEnabled(multiselect);
        filechooser.setAcceptAllFileFilterUsed(true);
        return filechooser;
    }

    public static void showErrorDialog(String message) {
        JOptionPane.showMessageDialog(null, "ERROR: " + message, "ERROR",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The exception text follows a dash; an exception without a message shows the text null there.
     */
    public static void showErrorDialog(String message, Exception e) {
        JOptionPane.showMessageDialog(null, "ERROR: " + message + " - "
                + e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Same setup as showDirectoryOpenDialog, except that only plain files can be chosen.
     */
    public static JFileChooser showFileLoadDialog(File currentDir, String what,
            boolean multiselect) {
        JFileChooser filechooser = new JFileChooser();
        filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        filechooser.setCurrentDirectory(currentDir);
        filechooser.setDialogTitle(what);
        filechooser.setMultiSelectionEnabled(multiselect);
        filechooser.setAcceptAllFileFilterUsed(true);
        return filechooser;
    }

    public static void showInfoDialog(String message) {
        JOptionPane.showMessageDialog(null, message, "INFORMATION",
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static ProgressFrame showProgressFrame(int min, int max) {
        ProgressFrame progress = new ProgressFrame(min, max);
        progress.setVisible(true);
        return progress;
    }

    /**
     * Unlike showConfirmDialog, this returns the raw boxed option code, so a caller can tell NO
     * apart from a closed window.
     */
    public static Object showQuestionDialog(String message) {
        return JOptionPane.showConfirmDialog(null, message, "QUESTION",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    }

    public static void showWarningDialog(String message) {
        JOptionPane.showMessageDialog(null, message, "WARNING",
                JOptionPane.WARNING_MESSAGE);
    }

}
