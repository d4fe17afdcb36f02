package at.grid.themisandroid.util.system;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the mounted storage volumes: the primary shared storage (the phone's memory, or a
 * removable card on devices without one) and the other volumes mounted under /storage.
 */
public class StorageHelper {

    private static final String STORAGE_ROOT = "/storage";

    /**
     * The primary volume comes first. USB volumes (a folder name containing "usb") are listed only
     * when includeUsb is set.
     */
    public static List<StorageVolume> getStorages(boolean includeUsb) {
        List<StorageVolume> volumes = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null) {
            volumes.add(new StorageVolume(primary, Environment.isExternalStorageRemovable()
                    ? StorageVolume.Type.EXTERNAL : StorageVolume.Type.INTERNAL));
        }

        File[] mounted = new File(STORAGE_ROOT).listFiles();
        if (mounted != null) {
            for (File dir : mounted) {
                String name = dir.getName();
                // "emulated" and "self" are views of the primary storage.
                if (name.equals("emulated") || name.equals("self") || !dir.isDirectory() || !dir.canRead()
                        || (primary != null && primary.getAbsolutePath().startsWith(dir.getAbsolutePath()))) {
                    continue;
                }
                if (name.toLowerCase(Locale.ROOT).contains("usb")) {
                    if (includeUsb) {
                        volumes.add(new StorageVolume(dir, StorageVolume.Type.USB));
                    }
                } else {
                    volumes.add(new StorageVolume(dir, StorageVolume.Type.EXTERNAL));
                }
            }
        }
        return volumes;
    }

    public static class StorageVolume {

        public enum Type {
            /**
             * the device's own memory
             */
            INTERNAL,
            /**
             * a removable card
             */
            EXTERNAL,
            USB
        }

        public final File file;
        private final Type type;

        StorageVolume(File file, Type type) {
            this.file = file;
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        @Override
        public String toString() {
            return file.getAbsolutePath() + " [" + type + "]";
        }
    }
}
