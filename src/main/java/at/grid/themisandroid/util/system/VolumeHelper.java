/*
 * Keeps the device's storage volumes, read once from StorageHelper when the class is loaded, split
 * into internal and external lists. It offers them as one index space, as filtered lists or as
 * list items for the UI, and volumes of any other type are dropped. Because the lists are filled
 * only in the constructor, volumes that appear or disappear later are not seen.
 */
package at.grid.themisandroid.util.system;

import android.app.Activity;

import at.grid.themisandroid.R;
import at.grid.themisandroid.view.wrappers.TwoLineIconItem;

import java.util.ArrayList;
import java.util.List;

public class VolumeHelper {
    private static VolumeHelper INSTANCE = new VolumeHelper();

    private List<StorageHelper.StorageVolume> internal;
    private List<StorageHelper.StorageVolume> external;

    private VolumeHelper() {
        this.internal = new ArrayList<>();
        this.external = new ArrayList<>();
        List<StorageHelper.StorageVolume> volumes = StorageHelper.getStorages(false);
        // A null result from StorageHelper is treated as no volumes, leaving both lists empty.
        if(volumes == null) {
            volumes = new ArrayList<>();
        }
        for(StorageHelper.StorageVolume v : volumes) {
            if(v.getType() == StorageHelper.StorageVolume.Type.INTERNAL) {
                this.internal.add(v);
            } else if(v.getType() == StorageHelper.StorageVolume.Type.EXTERNAL) {
                this.external.add(v);
            }
        }
    }

    public static VolumeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Internal volumes take indices 0 to n-1 and external ones follow them; with 1 internal and 2
     * external volumes, idx 2 gives the second external volume, while idx 3 or -1 gives null.
     */
    public StorageHelper.StorageVolume getVolume(int idx) {
        int intSize = internal.size();
        if(idx >= 0 && idx < intSize) {
            return internal.get(idx);
        } else if(idx >= intSize && idx < intSize + external.size()) {
            return external.get(idx - intSize);
        } else {
            return null;
        }
    }

    public List<StorageHelper.StorageVolume> getVolumes() {
        return getVolumes(StorageHelper.StorageVolume.Type.INTERNAL, StorageHelper.StorageVolume.Type.EXTERNAL);
    }

    /**
     * The result follows the order of the given types, so EXTERNAL, INTERNAL lists SD cards first;
     * naming a type twice adds its volumes twice, and passing no types gives an empty list.
     */
    public List<StorageHelper.StorageVolume> getVolumes(StorageHelper.StorageVolume.Type ... types) {
        List<StorageHelper.StorageVolume> retVal = new ArrayList<>();
        for(StorageHelper.StorageVolume.Type type : types) {
            if(type == StorageHelper.StorageVolume.Type.INTERNAL) {
                retVal.addAll(internal);
            } else if(type == StorageHelper.StorageVolume.Type.EXTERNAL) {
                retVal.addAll(external);
            }
        }
        return retVal;
    }

    public List<TwoLineIconItem> getVolumesAsTwoLineIconItems(Activity activity, StorageHelper.StorageVolume.Type ... types) {
        return getVolumesAsTwoLineIconItems(activity, false, types);
    }

    /**
     * Ids count up from 0 across all listed volumes in the order of the types, so two internal
     * volumes and one card give ids 0, 1 and 2. With a null activity the result is always empty.
     */
    public List<TwoLineIconItem> getVolumesAsTwoLineIconItems(Activity activity, boolean selectionMode, StorageHelper.StorageVolume.Type ... types) {
        List<TwoLineIconItem> items = new ArrayList<>();
        long id = 0;
        if(activity != null) {
            for(StorageHelper.StorageVolume.Type t : types) {
                if(t == StorageHelper.StorageVolume.Type.INTERNAL) {
                    for(StorageHelper.StorageVolume v : internal) {
                        items.add(new TwoLineIconItem(id++, activity.getString(R.string.internal), v.file.getAbsolutePath(), R.drawable.ic_cellphone_android));
                    }
                } else if(t == StorageHelper.StorageVolume.Type.EXTERNAL) {
                    for(StorageHelper.StorageVolume v : external) {
                        items.add(new TwoLineIconItem(id++, activity.getString(R.string.sd_card), v.file.getAbsolutePath(), R.drawable.ic_sd_storage_black_24dp));
                    }
                }
            }
        }
        // When no volume matched and an activity is given, a single internal item with id 0 is
        // returned, so the list is then never empty.
        if(items.size() == 0 && activity != null) {
            items.add(new TwoLineIconItem(0, activity.getString(R.string.internal), activity.getString(R.string.local_on_device), R.drawable.ic_cellphone_android));
        }
        return items;
    }
}
