/*
 * Swing file filter accepting directories and files whose extension appears in a comma-separated
 * list, compared without case.
 */
package at.grid.file;

import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

public class FileExtensionFilter extends FileFilter {
  
  ArrayList<String> extensionsList = new ArrayList<String>();
  String description;
  
  /**
   * Creates a new instance of FileExtensionFilter
   */
  public FileExtensionFilter(String extensionList, String description) {
    // Entries are lowercased but not trimmed, e.g. "tif,JPG" stores tif and jpg.
    String[] ext = extensionList.split(",");
    for(String extension : ext) {
    	extensionsList.add(extension.toLowerCase());
    }
    this.description = description;
  }
  
  @Override
  public boolean accept(File f) {
	  String ext = Util.getFileExtension(f).toLowerCase();
	  // Directories pass so the user can still navigate into them.
	  return extensionsList.contains(ext) || f.isDirectory();
  }
  
  @Override
  public String getDescription() {
    return this.description;
  }
  
}
