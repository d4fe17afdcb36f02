/*
 * File operations that fall back to the Storage Access Framework when a path cannot be written
 * directly, as on removable SD cards. Several public methods first test FileUtils.canWrite and use
 * plain java.io. Otherwise they map the File to a DocumentFile through getDocumentFile. That needs
 * a persisted tree URI stored in LocalSettings under "uri_sd_card_" plus the storage root, and
 * checkUriPermission can show a dialog asking the user to grant one. getDocumentFile then walks
 * from that tree root down the path relative to the SD-card folder, creating missing folders and
 * files. Copy, delete, write and directory helpers build on this, log failures through LogUtils
 * and report success as a boolean.
 */
package at.grid.themisandroid.util.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import at.grid.themisandroid.R;
import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.IntentUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.StorageHelper;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.system.VolumeHelper;
import at.grid.themisandroid.util.view.DialogUtils;
import at.grid.themisandroid.view.activities.UriRequestActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SAFUtils {

	private static final int BUFFER = 2048;

	/**
	 * MIME type given to files that getDocumentFile creates as the last path segment.
	 */
	public static final String BASIC_MIME_TYPE = "application/octet-stream";

	public static boolean copyFile(final UriRequestActivity activity, String source, String dest) {
		return copyFile(activity, source, dest, null);
	}

	/**
	 * Use only for single files like helper files, lock files, whatever. May make use of a FileInputStream
	 */
	public static boolean copyFile(final UriRequestActivity activity, String source, String dest, String newName) {
		return copyFile(activity, new File(source), new File(dest), newName);
	}

	public static boolean copyFile(final UriRequestActivity activity, File source, File dest) {
		// A directly writable destination is copied with java.io; otherwise the SAF copy runs with
		// the destination's own name as the new name.
		if(FileUtils.canWrite(dest)) {
			try {
				FileUtils.copyFile(source, dest);
				return true;
			} catch(Exception ex) {
				LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
				return false;
			}
		} else {
			return copyFile(activity, source, dest, dest.getName());
		}
	}

	/**
	 * Use only for single files like helper files, lock files, whatever. May make use of a FileInputStream
	 * A DocumentFile of the destination is used as copy target.
	 */
	public static boolean copyFile(final UriRequestActivity activity, File currentFile, final File dest, String newName) {

		// The source is looked up with request false, so reading never prompts; the destination
		// lookup may show the permission dialog.
		DocumentFile df = getDocumentFile(activity, currentFile, false, false);
		DocumentFile dfDest = getDocumentFile(activity, dest, false);
		if(dfDest == null) {
			return false;
		}

		// A null df means the source is not under a granted SD-card tree, so it is read as an
		// ordinary file and its MIME type is guessed from the extension.
		if(df == null) {
			String mimeType = getMimeType(activity, Uri.fromFile(currentFile));
			try {
				return copyFile(activity, currentFile.getName(), new FileInputStream(currentFile), mimeType, dfDest, newName);
			} catch(FileNotFoundException ex) {
				LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
			}
		} else {
			return copyFile(activity, df, dfDest, newName);
		}
		return false;
	}

	private static boolean copyFile(final Activity activity, final DocumentFile df, final DocumentFile dest, String newName) {
		try {
			return copyFile(activity, df.getName(), new BufferedInputStream(getInputStream(activity, df)), df.getType(), dest, newName);
		} catch(Exception ex) {
			LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
		}
		return false;
	}

	/**
	 * Core SAF copy. If dest is a directory, the file is created inside it; if dest is a file, its
	 * own name and parent are used and override newName, e.g. dest "backup/a.txt" gives name
	 * "a.txt" in "backup".
	 */
	private static boolean copyFile(final Activity activity, String name, InputStream is, final String mimeType, DocumentFile dest, String newName) {
		if(newName != null) {
			name = newName;
		}
		try {
			if(!dest.isDirectory()) {
				name = dest.getName();
				dest = dest.getParentFile();
			}
			DocumentFile newFile = dest.findFile(name);

			// an existing database file is always deleted, otherwise it would not be written over
			if(name.contains("themis.h2.db") && newFile != null) {
				delete(activity, newFile);
				newFile = null;
			}

			boolean createFile = false;
			if(newFile == null) {
				newFile = dest.createFile(mimeType, name);
				createFile = true;
			}
			// exists counts a zero-length document as missing, so an empty existing target is
			// written as well.
			if(!exists(newFile)) {
				createFile = true;
			}

			if(createFile) {
				FileUtils.writeToFile(is, getOutputStream(activity, newFile));
			} else {
				// A non-empty existing target is left as it is; the input is only closed and the
				// copy still reports true.
				is.close();
			}
			return true;
		} catch(Exception ex) {
			LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
		}
		return false;
	}

	public static boolean copyDirectory(final UriRequestActivity activity, String source, String dest, boolean overwrite) {
		File srcFile = new File(source);
		final File destFile = new File(dest);
		DocumentFile dfSrc = getDocumentFile(activity, srcFile, true, false);
		DocumentFile dfDest = getDocumentFile(activity, destFile, true);

		if(dfSrc == null || dfDest == null) {
			return false;
		}
		// With overwrite set, a new folder named like the source is created inside dest and
		// filled; without it, the source's contents go straight into dest.
		if(overwrite) {
			dfDest = dfDest.createDirectory(dfSrc.getName());
			if(dfDest == null) {
				return false;
			}
		}

		return copyDirectory(activity, dfSrc, dfDest);
	}

	private static boolean copyDirectory(final Activity activity, DocumentFile source, DocumentFile destDir) {

		// Recursive walk: a failing subdirectory aborts the whole copy, while the result of each
		// single-file copy is ignored, so one failed file does not stop the walk.
		for(DocumentFile curFile : source.listFiles()) {
			try {
				if(curFile.isDirectory()) {
					DocumentFile nextTarget = destDir.findFile(curFile.getName());
					if(nextTarget == null) {
						nextTarget = destDir.createDirectory(curFile.getName());
					}
					if(!copyDirectory(activity, curFile, nextTarget)) {
						return false;
					}
				} else {
					copyFile(activity, curFile, destDir, null);
				}
			} catch(Exception ex) {
				LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
				return false;
			}
		}
		return true;
	}

	public static boolean removeFile(final UriRequestActivity activity, String path) {
		return removeFile(activity, new File(path));
	}

	public static boolean removeFile(final UriRequestActivity activity, File file) {
		// A path that does not exist counts as already removed.
		if(!file.exists()) {
			return true;
		}

		if(FileUtils.canWrite(file)) {
			return deleteRecursive(file);
		} else {
			DocumentFile df = getDocumentFile(activity, file, file.isDirectory());
			return delete(activity, df);
		}
	}

	private static boolean deleteRecursive(File fileOrDirectory) {
		if(fileOrDirectory.isDirectory()) {
			// Children go first because a directory must be empty before File.delete succeeds;
			// only the top-level delete's result is returned.
			for(File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		return fileOrDirectory.delete();
	}

	public static boolean delete(final Activity activity, DocumentFile df) {
		// Three delete paths are tried in turn, each only while the document still exists.
		// Failures are only logged. The method returns whether the document is gone, and true
		// for a null df.
		if(df != null) {
			try {
				if(df.exists()) {
					df.delete();
				}
			} catch(Exception ex) {
				LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
			}
			try {
				if(df.exists()) {
					DocumentsContract.deleteDocument(activity.getContentResolver(), df.getUri());
				}
			} catch(Exception ex) {
				LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
			}
			try {
				if(df.exists()) {
					ContentResolver contentResolver = activity.getContentResolver();
					Uri uri = df.getUri();
					if(uri != null) {
						contentResolver.delete(uri, null, null);
					}
				}
			} catch(Exception ex) {
				LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
			}
			return !df.exists();
		}
		return true;
	}

	public static boolean removeDirectory(final UriRequestActivity activity, String path) {
		File file = new File(path);
		if(FileUtils.canWrite(file)) {
			return deleteRecursive(file);
		}
		DocumentFile df = getDocumentFile(activity, file, true);
		if(df != null) {
			try {
				// Without direct write access the whole directory is removed in one provider call,
				// whose boolean is returned.
				return DocumentsContract.deleteDocument(activity.getContentResolver(), df.getUri());
			} catch(Exception ex) {
				LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
			}
		}
		return false;
	}

	/**
	 * Returns the first stored tree URI for the path's storage root whose persistable permission
	 * can be taken, or null if none.
	 */
	public static Uri checkUriPermission(UriRequestActivity activity, String path, boolean request) {
		if(path == null) {
			return null;
		}

		final String root = FileUtils.getStorageRoot(path);
		if(root == null) {
			return null;
		}

		for(String uri : LocalSettings.getInstance(activity).getStringSetPrefByKey("uri_sd_card_" + root)) {
			if(takeUriPermission(activity, uri)) {
				return Uri.parse(uri);
			}
		}

		if(request) {
			for(StorageHelper.StorageVolume volume : VolumeHelper.getInstance().getVolumes()) {
				// A volume matches when either path is a prefix of the other; a matching
				// non-external volume returns null without a dialog, and if no volume matches the
				// dialog is still shown.
				if(volume.file.getAbsolutePath().startsWith(root) || root.startsWith(volume.file.getAbsolutePath())) {
					// no permission request for volumes that are not external
					if(volume.getType() != StorageHelper.StorageVolume.Type.EXTERNAL) {
						return null;
					}
					break;
				}
			}
			// ask the user to grant access to the volume
			ThreadUtils.runOnMain(() -> {
				DialogUtils.createInfoDialog(activity,
						activity.getString(R.string.sd_card_permission),
						activity.getString(R.string.sd_card_permission_details), -1, null, R.string.settings,
						(dialog1, which) -> {
							activity.setLastStorageRoot(root);
							IntentUtils.requestPermission(activity);
						}).show();
			});
		}
		return null;
	}

	public static boolean takeUriPermission(Activity activity, String uri) {
		if(activity == null || uri == null) {
			return false;
		}

		try {
			Uri u = Uri.parse(uri);
			if(u == null) {
				return false;
			}

			// Only the read and write grant flags of the activity's current intent are passed on;
			// a SecurityException when no persistable grant exists is caught and reported as
			// false.
			int permissions = (activity.getIntent().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			activity.getContentResolver().takePersistableUriPermission(u, permissions);

			return true;
		} catch(Exception ex) {
			LogUtils.addToLog(SAFUtils.class.getName(), "Could not take Uri permission for uri: " + uri);
			LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
		}
		return false;
	}

	public static FileOutputStream getFileOutputStream(final UriRequestActivity activity, File file, boolean isFile) {
		try {
			// With a writable parent, missing folders are created and the file is opened with
			// append false, which truncates it; a failed mkdirs makes the FileOutputStream
			// constructor throw, which is logged and gives null.
			if(FileUtils.canWrite(file.getParentFile())) {
				try {
					File parent = file.getParentFile();
					if(!parent.exists()) {
						parent.mkdirs();
					}
				} catch(Exception ignored) {
				}

				return new FileOutputStream(file, false);
			}
			return getFileOutputStreamDF(activity, file, isFile);
		} catch(Exception ex) {
			LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
			return null;
		}
	}

	public static FileOutputStream getFileOutputStream(final UriRequestActivity activity, File file) {
		// A path that does not exist yet counts as a file, not a directory.
		return getFileOutputStream(activity, file, !file.isDirectory());
	}

	private static FileOutputStream getFileOutputStreamDF(final UriRequestActivity activity, File file, boolean isFile)
			throws FileNotFoundException {
		// !isFile is passed as isDirectory, so a missing last path segment is created as a file.
		DocumentFile df = getDocumentFile(activity, file, !isFile);
		if(df == null) {
			return null;
		}
		ContentResolver resolver = activity.getContentResolver();
		// Mode "wt" opens the document for writing and truncates it.
		ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(df.getUri(), "wt");
		if(parcelFileDescriptor == null) {
			return null;
		}
		// Closing this stream also closes the underlying file descriptor.
		return new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor);
	}

	public static DocumentFile getDocumentFile(UriRequestActivity activity, File file, boolean isDirectory) {
		return getDocumentFile(activity, file, isDirectory, true);
	}

	/**
	 * request decides whether a missing permission may show the dialog.
	 */
	public static DocumentFile getDocumentFile(UriRequestActivity activity, File file, boolean isDirectory, boolean request) {
		if(file == null) {
			return null;
		}
		Uri root = checkUriPermission(activity, file.getAbsolutePath(), request);
		if(root != null) {
			return getDocumentFile(activity, file, isDirectory, root);
		}
		return null;
	}

	//get the DocumentFile corresponding to the given file as long as there is write permission to any external volume, even if it's the secondary volume.
	private static DocumentFile getDocumentFile(Context context, File file, boolean isDirectory, Uri root) {
		// Files outside every secondary external volume have no SAF mapping and give null.
		String baseFolder = getExtSdCardFolder(context, file);
		if(baseFolder == null) {
			return null;
		}

		String relativePath;
		try {
			String fullPath = file.getCanonicalPath();
			// Example: base "/storage/X" and file "/storage/X/a/b.txt" give "a/b.txt"; a file
			// equal to the base gives "", whose single empty part is skipped, so the tree root is
			// returned.
			if(fullPath.equals(baseFolder)) {
				relativePath = "";
			} else {
				relativePath = fullPath.substring(baseFolder.length() + 1);
			}
		} catch(IOException ex) {
			return null;
		}

		if(root == null) {
			return null;
		}

		DocumentFile document = DocumentFile.fromTreeUri(context, root);
		String[] parts = relativePath.split("\\/");
		for(int i = 0; i < parts.length; i++) {
			DocumentFile nextDocument = document.findFile(parts[i]);
			if(nextDocument == null && !parts[i].isEmpty()) {
				// Intermediate segments are always created as directories; the last becomes a
				// directory or a BASIC_MIME_TYPE file depending on isDirectory.
				if(i < parts.length - 1 || isDirectory) {
					nextDocument = document.createDirectory(parts[i]);
				} else {
					nextDocument = document.createFile(BASIC_MIME_TYPE, parts[i]);
				}
			}
			// If a lookup and creation both fail, the walk stays on the parent, so the result can
			// be an ancestor instead of the requested file.
			if(nextDocument != null) {
				document = nextDocument;
			}
		}

		return document;
	}

	public static boolean writeToFile(UriRequestActivity activity, File file, String contents) {
		// getBytes uses the platform default charset.
		return writeToFile(activity, file, contents.getBytes());
	}

	public static boolean writeToFile(UriRequestActivity activity, File file, byte[] contents) {
		FileOutputStream outputStream = null;
		try {
			outputStream = getFileOutputStream(activity, file);
			outputStream.write(contents);
			return true;
		} catch(Exception ex) {
			LogUtils.addToLog(SAFUtils.class.getName(), "Could not write to file " + file, null);
			LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
			return false;
		} finally {
			// Flush, sync and close run through FileUtils even after a failed write.
			FileUtils.flushStream(outputStream);
			FileUtils.syncStream(outputStream);
			FileUtils.closeStream(outputStream);
		}
	}

	public static InputStream getInputStream(final Context context, DocumentFile df) throws FileNotFoundException {
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = df.getUri();
		return contentResolver.openInputStream(uri);
	}

	public static OutputStream getOutputStream(final Context context, DocumentFile df) throws FileNotFoundException {
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = df.getUri();

		return contentResolver.openOutputStream(uri);
	}

	public static boolean exists(File path) {
		if(path == null) {
			return false;
		}
		// Directories always count as existing, but zero-length files count as missing.
		return path.exists() && (path.isDirectory() || path.length() != 0);
	}

	public static boolean exists(String path) {
		if(path == null) {
			return false;
		}
		return exists(new File(path));
	}

	public static boolean exists(final DocumentFile df) {
		if(df == null) {
			return false;
		}
		return (df.exists() && (df.isDirectory() || df.length() != 0));
	}

	@TargetApi(19)
	private static String[] getExtSdCardPaths(Context con) {
		List<String> paths = new ArrayList<>();
		for(File file : con.getExternalFilesDirs("external")) {
			if(file != null && !file.equals(con.getExternalFilesDir("external"))) {
				int index = file.getAbsolutePath().lastIndexOf("/Android/data");
				if(index < 0) {
					LogUtils.addToLog(SAFUtils.class.getName(), "Unexpected external file dir: " + file.getAbsolutePath());
				} else {
					String path = file.getAbsolutePath().substring(0, index);
					try {
						path = new File(path).getCanonicalPath();
					} catch(IOException ignored) {
					}
					paths.add(path);
				}
			}
		}
		return paths.toArray(new String[paths.size()]);
	}

	public static String getExtSdCardFolder(Context context, File file) {
		String[] extSdPaths = getExtSdCardPaths(context);
		try {
			for(String extSdPath : extSdPaths) {
				// Plain prefix match on the canonical path; the first matching root wins.
				if(file.getCanonicalPath().startsWith(extSdPath)) {
					return extSdPath;
				}
			}
		} catch(IOException e) {
			return null;
		}
		return null;
	}

	public static String getMimeType(Context context, Uri uri) {
		String mimeType;
		// Content URIs are asked from the resolver; other URIs are typed from their extension,
		// which yields null for unknown extensions.
		if(uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			ContentResolver cr = context.getContentResolver();
			mimeType = cr.getType(uri);
		} else {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString()));
		}
		return mimeType;
	}

	public static boolean createDirectory(UriRequestActivity activity, File dir) {
		if(exists(dir)) {
			return true;
		}
		if(FileUtils.canWrite(dir.getParentFile())) {
			try {
				// A path that exists as an empty file fails exists above but skips mkdirs here,
				// falling through to the SAF path.
				if(!dir.exists()) {
					return dir.mkdirs();
				}
			} catch(Exception ex) {
				LogUtils.addToLog(SAFUtils.class.getName(), null, ex);
				return false;
			}

		}

		DocumentFile parent = getDocumentFile(activity, dir.getParentFile(), true);
		if(parent == null) {
			return false;
		}
		// Only the last segment is created here, as getDocumentFile has already built the parent
		// chain.
		return parent.createDirectory(dir.getName()) != null;
	}

	/**
	 * True only when access is still missing: the directory is not writable, not under
	 * "/storage/emulated/0", the device runs Lollipop or later and no DocumentFile can be
	 * obtained; because request is true, the check may show the permission dialog.
	 */
	public static boolean checkVolumePermissions(UriRequestActivity activity, File directory) {
		if(directory == null) {
			return false;
		}
		try {
			if(FileUtils.canWrite(directory)) {
				return false;
			}
			if(directory.getAbsolutePath().startsWith("/storage/emulated/0")) {
				return false;
			}
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getDocumentFile(activity, directory, true, true) == null;
		} catch(Exception ex) {
			LogUtils.addToLog(SAFUtils.class.getName(), "Failed to acquire permissions to write on requested volume");
		}
		return false;
	}
}
