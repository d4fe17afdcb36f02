/*
 * Pairs a form view with its layout kind and optional ids, so a form builder can decide per entry
 * whether to add a divider below it and whether that divider gets margins. The enum constants
 * carry those two flags; the wrapper itself only stores what it is given, plus a divider id that
 * is set later.
 */
package at.grid.themisandroid.view.wrappers;

import android.view.View;

public class LayoutTypeWrapper {
    private LayoutType type;
    private View view;
    private int viewId;
    /**
     * Stays -1 until setDividerId records the divider created after this view.
     */
    private int dividerId = -1;

    public LayoutTypeWrapper(LayoutType type, View view) {
        // -1 marks a view without an id.
        this(type, view, -1);
    }

    public LayoutTypeWrapper(LayoutType type, View view, int viewId) {
        this.type = type;
        this.view = view;
        this.viewId = viewId;
    }

    public int getDividerId() {
        return dividerId;
    }

    public LayoutType getType() {
        return type;
    }

    public View getView() {
        return view;
    }

    public int getViewId() {
        return viewId;
    }

    public void setDividerId(int dividerId) {
        this.dividerId = dividerId;
    }

    /**
     * Enum representing different Layout Classes
     * value = if a divider shall be added below the item
     */
    public enum LayoutType {
        SPINNER(true),
        DATE(true),
        TEXT(false),
        BOOLEAN(true),
        DIVIDER(true),
        /**
         * The only kind whose divider is added without margins; every other constant uses the
         * one-argument constructor, which defaults addMargin to true.
         */
        DIVIDER_NO_MARGINS(true, false);

        private boolean addDividerAfterView;
        private boolean addMargin;

        LayoutType(boolean addDividerAfterView) {
            this(addDividerAfterView, true);
        }

        LayoutType(boolean addDividerAfterView, boolean addMargin) {
            this.addDividerAfterView = addDividerAfterView;
            this.addMargin = addMargin;
        }

        public boolean addDividerAfterView() {
            return addDividerAfterView;
        }

        public boolean addMargin() {
            return addMargin;
        }
    }
}
