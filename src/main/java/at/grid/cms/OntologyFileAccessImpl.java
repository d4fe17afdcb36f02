/*
 * Implements the file operations with java.io.File, java.nio and Util. Failures are logged and
 * reported through the return value instead of being thrown, except opening an output stream,
 * which passes FileNotFoundException to the caller.
 */
package at.grid.cms;

import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Standard implementation; uses java.nio and {@link Util} method
 *
 */
public class OntologyFileAccessImpl implements OntologyFileAccess {

    @Override
    public boolean copy(File source, File dest) {
        try {
        	at.grid.util.Util.copy(source, dest);
        	// A copy counts as successful only if the source still exists and the destination has
        	// the same byte length as the source. An IOException from Util.copy is logged, and the
        	// method returns false.
        	return source.exists() && dest.length() == source.length();
        } catch(IOException ex) {
            Logger.getLogger(OntologyFileAccessImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    @Override
    public boolean delete(File file) {
        // The return value of File.delete is ignored. Success is judged by whether the file is
        // gone afterwards, so deleting a file that does not exist returns true.
        file.delete();
        return !file.exists();
    }

    @Override
    public boolean mkdirs(File file) {
        return file.mkdirs();
    }

    @Override
    public boolean move(File src, File dst) {
        return src.renameTo(dst);
    }

    @Override
    public OutputStream outputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    @Override
    public boolean rename(File src, File dst) {
        return src.renameTo(dst);
    }
    
	@Override
	public String zipFile(File toZip, File destZip) {
			try {

			Path p = Paths.get(toZip.getAbsolutePath());

			try (FileOutputStream fos = new FileOutputStream(destZip);
					ZipOutputStream zipOut = new ZipOutputStream(fos)) {

				// The archive always holds exactly one entry with this fixed name, whatever the
				// name of the source file.
				ZipEntry zipEntry = new ZipEntry("themis.h2.db");

				zipOut.putNextEntry(zipEntry);
				Files.copy(p, zipOut);
			}

		} catch (IOException ex) {
			Logger.getLogger(OntologyFileAccessImpl.class.getName()).log(Level.SEVERE, null, ex);
			// Returns the exception message, or "zip error" when the message is null. Success is
			// signalled by a null return, so callers must test for null rather than for a message.
			return (ex.getMessage() == null) ? "zip error" : ex.getMessage();
		}
		return null;
	}

}
