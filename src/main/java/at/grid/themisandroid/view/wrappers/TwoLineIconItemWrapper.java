package at.grid.themisandroid.view.wrappers;

import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;

import java.util.List;

/**
 * Tells a list how to show objects of type T: each hook may be overridden for one part of the row.
 * A hook that is not overridden answers "no override" (null or -1), so TwoLineIconItemCreator.fill
 * falls back to the item it builds from the object itself.
 */
public class TwoLineIconItemWrapper<T> {

    private final Class<T> type;

    public TwoLineIconItemWrapper(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    /**
     * The row of the object at index, from the hooks below.
     */
    public TwoLineIconItem createTwoLineIconItem(List<T> data, int index) {
        T item = data.get(index);
        return new TwoLineIconItem(getId(item, index), getFirstLine(item, index), getSecondLine(item, index),
                getIcon(item, index), getBitmapPath(item, index), getBeamColor(item), getBtnIcon(item));
    }

    public String getFirstLine(T item, int index) {
        return null;
    }

    public String getSecondLine(T item, int index) {
        return null;
    }

    public long getId(T item, int index) {
        return TwoLineIconItemCreator.getId(type, item);
    }

    @DrawableRes
    protected int getIcon(T item, int index) {
        return -1;
    }

    protected String getBitmapPath(T item, int index) {
        return null;
    }

    /**
     * A resolved colour for the beam at the row's start, -1 for none.
     */
    public int getBeamColor(T item) {
        return -1;
    }

    @DrawableRes
    public int getBtnIcon(T item) {
        return -1;
    }

    /**
     * -1 lets the adapter use its default row layout.
     */
    @LayoutRes
    public int getLayout(int viewType) {
        return -1;
    }

    /**
     * The icon beside the given line (0-based) of the row at index, -1 for none.
     */
    @DrawableRes
    public int getLineDrawable(int index, int line) {
        return -1;
    }

    public boolean hideButton() {
        return false;
    }

    /**
     * The row's button was pressed; for expandable lists index is the parent and itemId the child
     * position (-1 for the parent row).
     */
    public void onButtonClick(int index, int itemId) {
    }

    /**
     * A parent row without children was asked to expand.
     */
    public void onEmptyAction(int parentPosition) {
    }
}
