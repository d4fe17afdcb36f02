/*
 * Declares the file operations the server performs: copying, deleting, creating directories,
 * moving, renaming, opening output streams and zipping. Most report success as a boolean, and
 * zipping reports an error message.
 */
package at.grid.cms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * Interface that handles all file actions within the server
 *
 */
public interface OntologyFileAccess {

    public boolean copy(File source, File dest);

    public boolean delete(File file);

    public boolean mkdirs(File file);

    public boolean move(File src, File dst);

    public OutputStream outputStream(File file) throws FileNotFoundException;

    public boolean rename(File src, File dst);
    
	public String zipFile(File toZip, File destZip);
}
