package at.grid.themisandroid.util.action;

import android.util.LongSparseArray;

/**
 * An event of the app, sent through {@link ActionProvider}. Each constant is one shared instance,
 * so the data set on it is that of the last invocation.
 */
public enum Action {
    /**
     * The number of listed locations per plan id changed.
     */
    UPDATE_NUM_LOCATIONS;

    private LongSparseArray<Integer> integerMap;

    public LongSparseArray<Integer> getIntegerMap() {
        return integerMap;
    }

    public Action setIntegerMap(LongSparseArray<Integer> integerMap) {
        this.integerMap = integerMap;
        return this;
    }
}
