/*
 * Holds one file entry for an icon list: where the file comes from (pathFrom), an optional
 * in-memory bitmap, a saved flag, pixel size and a comment, on top of the two-line text and icon
 * data it inherits. Each constructor picks a different TwoLineIconItem constructor, so the
 * inherited first line, second line, drawable and bitmap path differ by constructor. Width and
 * height stay -1 unless a constructor is given them.
 */
package at.grid.themisandroid.view.wrappers;

import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;

public class FileItem extends TwoLineIconItem {
    private String pathFrom;
    private Bitmap bitmap;
    private boolean isSaved;
    /**
     * -1 marks an unknown size; only the constructors taking width and height set other values.
     */
    private int width = -1, height = -1;
    private String comment;

    /**
     * pathTo becomes the first line and the second line is null; the item starts unsaved, with no
     * size and id -1.
     */
    public FileItem(int iconDrawable, String pathFrom, String pathTo) {
        super(-1, pathTo, null, iconDrawable);
        isSaved = false;
        width = height = -1;
        comment = null;
        this.pathFrom = pathFrom;
    }

    /**
     * The iconBitmap string is passed where the parent expects the second line, so it is shown as
     * the second line and no bitmap path is set.
     */
    public FileItem(long id, String pathFrom, String pathTo, String iconBitmap, boolean isSaved, @DrawableRes int iconDrawable){
        super(id, pathTo, iconBitmap, iconDrawable);
        this.isSaved = isSaved;
        width = height = -1;
        comment = null;
        this.pathFrom = pathFrom;
    }

    /**
     * The parent's String overload makes iconBitmap the second line and pathFrom the bitmap path,
     * so the row loads its picture from pathFrom.
     */
    public FileItem(long id, String pathFrom, String pathTo, String iconBitmap, boolean isSaved, int width, int height){
        super(id, pathTo, iconBitmap, pathFrom);
        this.isSaved = isSaved;
        this.width = width;
        this.height = height;
        comment = null;
        this.pathFrom = pathFrom;
    }

    /**
     * The parent gets no drawable (-1) and no bitmap path, and the iconBitmap string is kept only
     * as pathFrom.
     */
    public FileItem(String iconBitmap, String name, int width, int height) {
        super(-1, name, null);
        pathFrom = iconBitmap;
        isSaved = false;
        this.width = width;
        this.height = height;
        comment = null;
    }

    /**
     * iconBitmap serves both as the parent's bitmap path and as pathFrom; isSaved stays false and
     * the size stays -1 from the field defaults.
     */
    public FileItem(String iconBitmap, String name) {
        super(-1, name, null, iconBitmap);
        comment = null;
        pathFrom = iconBitmap;
    }

    /**
     * The bitmap is kept only in this class's own field; the parent's icon bitmap stays null, so
     * code that reads getIconBitmap() sees no image.
     */
    public FileItem(Bitmap bitmap, String path, String name) {
        super(-1, name, null);
        comment = null;
        this.bitmap = bitmap;
        pathFrom=path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getComment() {
        return comment;
    }

    public int getHeight() {
        return height;
    }

    public String getPathFrom() {
        return pathFrom;
    }

    public int getWidth() {
        return width;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
