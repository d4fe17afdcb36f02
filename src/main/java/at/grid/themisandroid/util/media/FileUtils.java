package at.grid.themisandroid.util.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import at.grid.themisandroid.settings.LocalSettings;
import at.grid.themisandroid.util.date.CalendarUtils;
import at.grid.themisandroid.util.system.LogUtils;

import com.google.common.io.Files;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;

public class FileUtils {

    public static final String PATH_SEPARATOR = "/";

    /**
     * Requires a non-empty path, because charAt(0) throws on "". "a/b" becomes "/a/b", and "/a/b"
     * is returned unchanged.
     */
    private static String addLeadingSlash(String path) {
        if (path.charAt(0) != PATH_SEPARATOR.charAt(0)) {
            return path = PATH_SEPARATOR + path;
        }
        return path;
    }

    /**
     * Requires a non-empty path, like addLeadingSlash. "a/b" becomes "a/b/", and a path that
     * already ends in "/" is returned as is.
     */
    private static String addTrailingSlash(String path) {
        if (path.charAt(path.length() - 1) != PATH_SEPARATOR.charAt(0)) {
            return path + PATH_SEPARATOR;
        }
        return path;
    }

    /**
     * Check if we have access to the specified path. If the given path is refering to a file,
     * the containing directory path is then checked for write access.
     *
     * @param file A File instance, possibly referring to a File.
     * @return `True` if we have write access, `False` otherwise.
     */
    public static boolean canWrite(File file) {
        // A path that does not exist is not a directory, so it is treated as a file and its parent
        // is tested instead.
        File dir = file.isDirectory() ? file : file.getParentFile();
        // Ensure the directory exists. If it does not, then we can not write to it.
        try {
            // Missing directories are created here as a side effect. The mkdirs result is not
            // checked; the test write below decides.
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            // Unsure but continue nonetheless
        }
        // Write some data to a temp file in the dir, to test for write access.
        File temp = new File(dir, CalendarUtils.getCurrentTimestamp());
        try {
            // A failed write is swallowed here. Only whether the file exists afterwards counts.
            Files.write("Write successful!", temp, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Write error, no access
        }
        if (temp.exists()) {
            // It did write, delete the temporary file again if possible
            try {
                temp.delete();
            } catch (Exception e2) {
                LogUtils.addToLog(FileUtils.class.getName(), "Could not delete temp file: " + temp, null);
            }
            // Access is reported even if the temp file stays behind, because delete signals
            // failure through its return value.
            return true;
        }

        return false;
    }

    /**
     * Check if we have access to the specified path. If the given path is refering to a file,
     * the containing directory path is then checked for write access.
     *
     * @param path A String with the path, possibly referring to a File.
     * @return `True` if we have write access, `False` otherwise.
     */
    public static boolean canWrite(String path) {
        // Null or empty paths answer false without touching the file system.
        if (path == null || path.isEmpty()) {
            return false;
        }
        return canWrite(new File(path));
    }

    /**
     * Requires a non-null stream. Close failures are logged, never thrown.
     */
    public static void closeStream(Closeable stream) {
        try {
            stream.close();
        } catch (IOException e2) {
            LogUtils.addToLog(FileUtils.class.getName(), "Could not close Stream", e2);
        }
    }

    /**
     * Copy the contents of one file to another location
     *
     * @param source      The source file
     * @param destination The destination file
     * @throws IOException
     */
    public static void copyFile(File source, File destination) throws IOException {
        // writeToFile closes both streams, whether copying succeeds or throws.
        FileInputStream inputStream = new FileInputStream(source);
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(destination);
        } catch (IOException e) {
            closeStream(inputStream);
            throw e;
        }
        writeToFile(inputStream, outputStream);
    }

    /**
     * A failed or partial copy throws the error to the caller. The caller's input stream is
     * closed here in every case.
     */
    public static void copyFile(InputStream inputStream, String destinationPath) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(destinationPath);

            int length;
            byte[] buffer = new byte[1024];
            // The loop also stops on a read of 0 bytes, not only at end of stream (-1).
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Flush, fsync, then flush again, so buffered data reaches storage before close.
            if (outputStream != null) {
                flushStream(outputStream);
                syncStream(outputStream);
                flushStream(outputStream);
            }
            closeStream(inputStream);
            if (outputStream != null) {
                closeStream(outputStream);
            }
        }
    }

    /**
     * An existing directory is accepted. A plain file at the path, or a failed mkdirs, raises
     * IOException.
     */
    private static void createDir(File dir) throws IOException {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("Can't create directory, a file is in the way");
            }
        } else {
            dir.mkdirs();
            if (!dir.isDirectory()) {
                throw new IOException("Unable to create directory");
            }
        }
    }

    public static void flushStream(Flushable stream) {
        try {
            stream.flush();
        } catch (IOException e1) {
            LogUtils.addToLog(FileUtils.class.getName(), "Could not flush Stream", e1);
        }
    }

    /**
     * Requires external storage, because getExternalFilesDir returns null without it. The result
     * looks like <music dir>/REC_<timestamp>.wav.
     */
    public static String generateAudioFilename(Activity context) {
        String timestamp = CalendarUtils.getCurrentTimestamp();
        return context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + "REC_" + timestamp + ".wav";
    }

    public static Comparator<File> getComparatorIgnoreUpperCase() {
        // compares file names ignoring case, null entries go last
        Comparator<File> caseComparator = new Comparator<File>() {
            public int compare(File f1, File f2) {
                if (f1 == null) {
                    return 1;
                }

                if (f2 == null) {
                    return -1;
                }

                // Lowercasing uses the default locale, so the order of non-ASCII names can differ
                // between locales.
                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
            }
        };

        return caseComparator;
    }

    /**
     * The last path is stored per root under lastPathPrefix + root. For example, prefix "last_"
     * with the default root gives the key "last_/storage/emulated/0". A stored path that no longer
     * exists falls back to the root.
     */
    public static String getLastPath(Activity activity, String defaultDirKey, String lastPathPrefix, TextView titleView) {
        LocalSettings settings = LocalSettings.getInstance(activity);
        String defaultDirPath = settings.getStringPrefByKey(defaultDirKey);
        if (defaultDirPath == null || defaultDirPath.isEmpty()) {
            defaultDirPath = "/storage/emulated/0";
        }
        String lastOpenedPath = settings.getStringPrefByKey(lastPathPrefix + defaultDirPath);
        if (lastOpenedPath == null || lastOpenedPath.isEmpty() || !SAFUtils.exists(lastOpenedPath)) {
            lastOpenedPath = defaultDirPath;
        }
        if (titleView != null) {
            // Assumes lastOpenedPath starts with the root. "/storage/emulated/0/DCIM" shows
            // "/DCIM", and the root itself shows "".
            String pathWithoutRoot = lastOpenedPath.substring(defaultDirPath.length());
            if (lastOpenedPath.length() == 0) {
                lastOpenedPath = "/";
            }
            titleView.setText(pathWithoutRoot);
        }
        return lastOpenedPath;
    }

    /**
     * Returns null for an unreadable path. File.list() also returns null when the path is not a
     * directory.
     */
    public static String[] getPathContent(String path) {
        File file = new File(path);
        if (file.canRead()) {
            return file.list();
        }
        return null;
    }

    /**
     * Keeps the first two segments. "/storage/emulated/0/DCIM" splits into ["", "storage",
     * "emulated", "0", "DCIM"] and yields "/storage/emulated". A relative "a/b/c" yields "/b/c".
     * Fewer than three parts give null.
     */
    public static String getStorageRoot(String absolutePath) {
        if (absolutePath != null) {
            String[] dirs = absolutePath.split("/");
            if (dirs.length > 2) {
                return FileUtils.PATH_SEPARATOR + dirs[1] + FileUtils.PATH_SEPARATOR + dirs[2];
            }
        }
        return null;
    }

    /**
     * Make the given file discoverable by the media scanner
     *
     * @param file
     * @param context
     */
    public static void makeFileDiscoverable(File file, Context context) {
        if (file != null) {
            makeFileDiscoverable(file.getAbsolutePath(), context);
        }
    }

    /**
     * Make the file at the given path discoverable by the media scanner
     *
     * @param path
     * @param context
     */
    public static void makeFileDiscoverable(String path, Context context) {
        // A null path or context is ignored. Both a direct scan request and the scan broadcast are
        // sent, and failures are only logged.
        if (path != null && context != null) {
            try {
                MediaScannerConnection.scanFile(context, new String[]{ path }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            // Completion is not awaited, so the method returns before the scan
                            // finishes.
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(path);
                Uri contentUri = Uri.fromFile(f);
                intent.setData(contentUri);
                context.sendBroadcast(intent);
            } catch (Exception e) {
                LogUtils.addToLog(context.getClass().getName(), "Could not make path " + path + " discoverable");
            }
        }
    }

    /**
     * Scan the files inside each sub directory of the project to make them discoverable.
     *
     * @param activity
     * @param projectPath
     */
    public static void makeProjectDiscoverable(Activity activity, String projectPath) {
        // Only files exactly one level below projectPath are scanned. Files directly in
        // projectPath and deeper entries are skipped.
        if (projectPath != null && activity != null) {
            try {
                // Loop through project subfolders
                File folders[] = (new File(projectPath)).listFiles();
                if (folders != null) {
                    for (File dir : folders) {
                        if (dir != null && !dir.isFile()) {
                            // Now add each file inside of the subfolder to the media scan
                            File files[] = dir.listFiles();
                            if (files != null) {
                                for (File f : files) {
                                    makeFileDiscoverable(f, activity);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.addToLog(FileUtils.class.getName(), null, e);
                LogUtils.addToLog(FileUtils.class.getName(), "Could not make project discoverable");
            }
        }
    }

    /**
     * Null content writes nothing and leaves any existing file as it is. Otherwise the file is
     * overwritten, and errors are logged rather than thrown.
     */
    public static void saveStringToFilesDir(Activity activity, String filename, String content) {
        if (content != null) {
            File file = new File(activity.getFilesDir(), filename);
            try {
                Files.write(content, file, StandardCharsets.UTF_8);
            } catch (IOException e) {
                LogUtils.addToLog(FileUtils.class.getName(), null, e);
            }
            if (!file.exists()) {
                LogUtils.addToLog(activity.getClass().getName(), filename + " could not be created");
            }
        }
    }

    /**
     * Only a FileOutputStream exposes a descriptor. Other streams are left unsynced without
     * notice.
     */
    public static void syncStream(OutputStream outputStream) {
        if (outputStream instanceof FileOutputStream) {
            try {
                FileDescriptor fd = ((FileOutputStream) outputStream).getFD();
                fd.sync();
            } catch (Exception e) {
                LogUtils.addToLog(FileUtils.class.getName(), "Could not sync FileDescriptor", e);
            }
        }
    }

    /**
     * Write the content of the InputStream to the OutputStream.
     *
     * @param inputStream  The input stream.
     * @param outputStream The output stream.
     * @throws IOException
     */
    public static void writeToFile(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        // Both streams are always closed. Read and write exceptions still propagate, while flush,
        // sync and close failures are only logged.
        try {
            int bytesRead;
            byte[] buffer = new byte[2048];
            while ((bytesRead = inputStream.read(buffer, 0, 2048)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            flushStream(outputStream);
            syncStream(outputStream);
            flushStream(outputStream);
            closeStream(inputStream);
            closeStream(outputStream);
        }
    }
}
