/*
 * Data for one list row: an id, first and second lines, an optional list of further lines, and
 * display options (drawable, bitmap or bitmap path, beam color, button icon). -1 means "none" for
 * the drawable, color and button fields, and TwoLineIconItemCreator.fill relies on that when it
 * chooses which views to show. Items sort by first line, then second line, and are equal when id
 * and both lines match.
 */
package at.grid.themisandroid.view.wrappers;

import android.graphics.Bitmap;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import at.grid.themisandroid.util.SortingUtils;

import java.util.Date;
import java.util.List;

public class TwoLineIconItem extends OneLineItem implements Comparable<TwoLineIconItem> {

    /**
     * -1 means no drawable, so the view keeps or falls back to another icon source.
     */
    private int iconDrawable = -1;
    private Bitmap iconBitmap = null;
    private String bitmapPath = null;
    /**
     * -1 hides the colored beam in TwoLineIconItemCreator.fill.
     */
    @ColorRes private int beamColor = -1;
    /**
     * -1 means no button icon, which hides the row button.
     */
    private int btnIcon = -1;

    private String title = null;
    private String description = null;
    private String secondLine;

    private Date date;
    /**
     * Optional further lines by index; only the list constructor sets it.
     */
    private List<String> lines;

    public TwoLineIconItem(long id, String firstLine, String secondLine) {
        this(id, firstLine, secondLine, -1);
    }

    public TwoLineIconItem(long id, String firstLine, String secondLine, @DrawableRes int iconDrawable) {
        super(id, firstLine);
        this.secondLine = secondLine;
        this.iconDrawable = iconDrawable;
    }

    public TwoLineIconItem(long id, String firstLine, String secondLine, @DrawableRes int iconDrawable, int btnIcon) {
        this(id, firstLine, secondLine, iconDrawable);
        this.btnIcon = btnIcon;
    }

    public TwoLineIconItem(long id, String firstLine, String secondLine, @DrawableRes int iconDrawable, String bitmapPath) {
        this(id, firstLine, secondLine, iconDrawable);
        this.bitmapPath = bitmapPath;
    }

    public TwoLineIconItem(long id, String firstLine, String secondLine, @DrawableRes int iconDrawable, String bitmapPath, @ColorRes int color) {
        this(id, firstLine, secondLine, iconDrawable, bitmapPath);
        this.beamColor = color;
    }

    public TwoLineIconItem(long id, String firstLine, String secondLine, @DrawableRes int iconDrawable, String bitmapPath, @ColorRes int color, int btnIcon) {
        this(id, firstLine, secondLine, iconDrawable, bitmapPath, color);
        this.btnIcon = btnIcon;
    }

    /**
     * Leaves iconDrawable and bitmapPath unset (-1 and null).
     */
    public TwoLineIconItem(long id, String firstLine, String secondLine, Bitmap iconBitmap) {
        super(id, firstLine);
        this.secondLine = secondLine;
        this.iconBitmap = iconBitmap;
    }

    public TwoLineIconItem(long id, String firstLine, String secondLine, String bitmapPath) {
        super(id, firstLine);
        this.secondLine = secondLine;
        this.bitmapPath = bitmapPath;
    }

    /**
     * The first two entries become the first and second lines, and missing entries give null; for
     * example ["A"] gives first line "A" and second line null. The list reference itself is stored
     * for getLine.
     */
    public TwoLineIconItem(long id, List<String> lines, @DrawableRes int iconDrawable, String bitmapPath, int btnIcon) {
        this(id,
                lines == null || lines.size() <= 0 ? null : lines.get(0),
                lines == null || lines.size() <= 1 ? null : lines.get(1),
                iconDrawable);
        this.bitmapPath = bitmapPath;
        this.lines = lines;
        this.btnIcon = btnIcon;
    }

    @Override
    public int compareTo(@NonNull TwoLineIconItem another) {
        // Both items need non-null first lines; a null second line sorts first.
        int c = getFirstLine().compareTo(another.getFirstLine());
        if (c != 0) {
            return c;
        }
        return SortingUtils.compareString(getSecondLine(), another.getSecondLine());
    }

    /**
     * checks if id, first line and second line of the two items are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TwoLineIconItem)) {
            return false;
        }
        TwoLineIconItem other = (TwoLineIconItem) obj;
        if (other == null) {
            return false;
        }
        // Lines are compared with a null-safe equals; icons, bitmap path, date and extra lines are
        // not compared.
        return (this.getId() == other.getId()) && (this.getFirstLine() == other.getFirstLine() || this.getFirstLine() != null && this.getFirstLine().equals(other.getFirstLine()))
                && (this.getSecondLine() == other.getSecondLine() || this.getSecondLine() != null && this.getSecondLine().equals(other.getSecondLine()));
    }

    public int getBeamColor() {
        return beamColor;
    }

    public String getBitmapPath() {
        return bitmapPath;
    }

    public int getBtnIcon() {
        return btnIcon;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    @DrawableRes
    public int getIconDrawable() {
        return iconDrawable;
    }

    /**
     * Returns null when there is no list or the index is past its end; index 0 and 1 read the
     * list, not the firstLine and secondLine fields.
     */
    public String getLine(int index) {
        return lines == null || lines.size() <= index ? null : lines.get(index);
    }

    public String getSecondLine() {
        return secondLine;
    }

    /**
     * Independent of the first line; it is set only through setTitle.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Reports 2 when no line list was given.
     */
    public int numLines() {
        return lines == null ? 2 : lines.size();
    }

    public void setBitmapPath(String path) {
        this.bitmapPath = path;
    }

    public void setBtnIcon(int btnIcon) {
        this.btnIcon = btnIcon;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSecondLine(String secondLine) {
        this.secondLine = secondLine;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Shows only the first line, which may be null.
     */
    @Override
    public String toString() {
        return getFirstLine();
    }
}
