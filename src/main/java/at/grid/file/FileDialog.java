package at.grid.file;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Wraps a JFileChooser. The constructors that take a title show it modally, and getSelection or
 * getSelectionMultiple then report the result.
 */
public class FileDialog {

    /**
     * TYPE_ADD and TYPE_LOAD share the value 0, so both open a load dialog. Any other value except
     * TYPE_SAVE shows a custom approve button.
     */
    public static final int TYPE_ADD = 0;
    public static final int TYPE_LOAD = 0;
    public static final int TYPE_SAVE = 1;

    private JFileChooser fileChooser;
    boolean cancelled = false;
    String extension = null;

    public FileDialog()  {
    }


    public FileDialog(String title, int showDialogMode, File curDir, FileFilter filter) {
        this();
        openDialog(title, showDialogMode, curDir, filter, false, true);
    }


    public FileDialog(String title, int showDialogMode, File curDir, FileFilter filter, String ext) {
        this();
        extension = ext;
        openDialog(title, showDialogMode, curDir, filter, false, true);
    }


    public FileDialog(String title, int showDialogMode, File curDir, FileFilter filter, String ext, boolean multiSelection) {
        this();
        extension = ext;
        openDialog(title, showDialogMode, curDir, filter, multiSelection, true);
    }


    public FileDialog(String title, int showDialogMode, File curDir, FileFilter filter, String ext, boolean multiSelection, boolean filterEnabled) {
        this();
        extension = ext;
        openDialog(title, showDialogMode, curDir, filter, multiSelection, filterEnabled);
    }


    public FileDialog(String title, int showDialogMode, File curDir, FileFilter filter, boolean multiSelection) {
        this();
        openDialog(title, showDialogMode, curDir, filter, multiSelection, true);
    }


    public FileDialog(String title, int showDialogMode, File curDir, FileFilter filter, boolean multiSelection, boolean filterEnabled) {
        this();
        openDialog(title, showDialogMode, curDir, filter, multiSelection, filterEnabled);
    }


    /**
     * Disables the selection of directories in JFileChooser. If there is a text field to choose a file directly, it is filled with ".".
     * @param cont root container, normally the JFileChooser object
     * @return true if text field has been found, filled and processed, else false. You should stop searching once you got a "true".
     */
    public boolean disableDirectorySelection(Container cont) {
        // Depth-first search. The first JTextField found anywhere in the tree receives ".".
        for (Component comp : cont.getComponents()) {
            // is it the text field?
            if (comp instanceof JTextField) {
                ((JTextField)comp).setText(".");
                return true;
            }
            else if (comp instanceof Container){
                // recursion for sub elements
                if (disableDirectorySelection((Container) comp))
                    return true; // once we found the text field, we can stop searching
            }
        }
        return false;
    }


    public boolean getCancelled()  {
        return cancelled;
    }


    /**
     * Returns null after cancel. A name of "." stands for the directory the user changed into, so
     * its parent is returned instead.
     */
    public File getSelection() {
        if (cancelled)
            return null;
        File file = fileChooser.getSelectedFile();

        if (file != null) {
            // replace "." by parent file if it's needed
            if (".".equals(file.getName())) {
                file = file.getParentFile();
            }
        }

        // If an extension is set, it is appended to non-directories unless already present in any
        // case. For example, "plot" with "png" gives "plot.png".
        if ((file != null) && (extension!=null) && (!file.isDirectory()) && (!file.getName().toLowerCase().endsWith("."+extension.toLowerCase())))  {
            return (new File(file.getParentFile(), file.getName()+"."+extension));
        }
        else  {
            return file;
        }
    }


    /**
     * @return returns the selected files, even with multiple selection
     */
    public File[] getSelectionMultiple()  {
        if (cancelled)  {
            return null;
        }
        // A single file goes through getSelection, so it gets the same "." and extension handling.
        // Several files are returned unchanged.
        File[] files = fileChooser.getSelectedFiles();
        if (files == null) {
            return null;
        }
        else if ((files.length <= 1) && (fileChooser.getSelectedFile() != null))  {
            return new File[]{getSelection()};
        }
        else  {
            return files;
        }
    }


    /**
     *
     * @param title the title displayed on the dialog
     * @param filter filter for files to be selected
     */
    public final void openDialog(String title, int dialogMode, File curDir, FileFilter filter, boolean multiSelection, boolean filterEnabled) {

        // create file chooser
        fileChooser = new JFileChooser();
        // Directories must be selectable so the listener sees them. The "." name later maps back
        // to the directory.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setCurrentDirectory(curDir);
        fileChooser.setDialogTitle(title);
        fileChooser.setFileFilter(filter);
        fileChooser.setMultiSelectionEnabled(multiSelection);
        fileChooser.setAcceptAllFileFilterUsed(filterEnabled);
        fileChooser.addPropertyChangeListener(new PropertyChangeListener() {
            // Blocks re-entry, because setCurrentDirectory inside the handler fires further
            // property changes on the same chooser.
            private boolean handlingEvent = false;
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                if (handlingEvent)
                    return;

                handlingEvent = true;
                String prop = e.getPropertyName();
                // when a directory gets selected, change into it and fill the file name field with "."
                if ((prop.equals("SelectedFileChangedProperty")) || (prop.equals("directoryChanged"))){
                    File newFile = (File)e.getNewValue();
                    if ((newFile != null) && (newFile.isDirectory())) {
                        fileChooser.setCurrentDirectory(newFile);
                        disableDirectorySelection(fileChooser);
                    }
                }
                handlingEvent = false;
            }
        });

        // display the dialog
        int resultState = 0;
        if (dialogMode == FileDialog.TYPE_LOAD) {
            resultState = fileChooser.showOpenDialog(null);
        }
        else if (dialogMode == FileDialog.TYPE_SAVE) {
            resultState = fileChooser.showSaveDialog(null);
        }
        else {
            resultState = fileChooser.showDialog(null, "Hinzuf\u00fcgen");
        }

        // process result
        switch (resultState)  {
          // open or save file was selected
          case JFileChooser.APPROVE_OPTION:
            break;
          // an error occurred or the dialog was dismissed
          case JFileChooser.ERROR_OPTION:
            break;
          // cancel pressed
          case JFileChooser.CANCEL_OPTION:
            cancelled = true;
            break;
        }

    }

}
