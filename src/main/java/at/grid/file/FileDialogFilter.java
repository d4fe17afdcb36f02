/*
 * Callback contract letting a caller decide whether a given file is accepted.
 */
package at.grid.file;

import java.io.File;

public interface FileDialogFilter {

  public boolean checkFile (File objFile);

}
