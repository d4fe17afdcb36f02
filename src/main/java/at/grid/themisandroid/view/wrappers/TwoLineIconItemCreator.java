/*
 * Builds TwoLineIconItems from several content types and fills list row views from them.
 * createItem picks a create overload by the exact class given and turns any other class into a
 * blank item. fill then merges two items for one row: the one from the wrapper's
 * createTwoLineIconItem takes precedence, and any value it leaves null or -1 comes from the
 * class-based item. Each row part (up to four lines, icon or bitmap, beam, button) is shown or
 * hidden from the merged values. getId uses the same class dispatch to read ids.
 */
package at.grid.themisandroid.view.wrappers;

import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themisandroid.R;
import at.grid.themisandroid.model.DB;
import at.grid.themisandroid.util.media.ImageUtils;
import at.grid.themisandroid.view.adapters.TwoLineIconItemViewHolder;

import java.text.SimpleDateFormat;
import java.util.List;

public class TwoLineIconItemCreator {    
    /**
     * Null lines become "", so fill later hides the second line instead of falling back to another
     * source; there is no drawable (-1) and no bitmap path.
     */
    private static TwoLineIconItem create(long id, String firstLine, String secondLine){
        return new TwoLineIconItem(id, firstLine == null ? "" : firstLine, secondLine == null ? "" : secondLine, -1, null);
    }
    
    private static TwoLineIconItem create(long id, String firstLine, String secondLine, @DrawableRes int iconDrawable, String bitmapPath){
        return new TwoLineIconItem(id, firstLine == null ? "" : firstLine, secondLine == null ? "" : secondLine, iconDrawable, bitmapPath);
    }
    
    /**
     * Keeps the project's full line list, so getLine(2) and getLine(3) work on the result.
     */
    private static TwoLineIconItem create(long id, List<String> lines, @DrawableRes int iconDrawable, String bitmapPath, int btnIcon){
        return new TwoLineIconItem(id, lines, iconDrawable, bitmapPath, btnIcon);
    }

    /**
     * The second line is the upload date, formatted with SimpleDateFormat's default pattern for
     * the default locale.
     */
    public static <T extends UploadItem> TwoLineIconItem create(T uploadItem){
        return uploadItem == null ? null : create(uploadItem.getId(), uploadItem.getName(), new SimpleDateFormat().format(uploadItem.getUploaddate()));
    }

    public static <T extends CmsElement> TwoLineIconItem create(T cmsElement){
        return cmsElement == null ? null : create(cmsElement.getId(), cmsElement.getTitle(), cmsElement.getSummary());
    }

    public static <T extends CmsElementSummary> TwoLineIconItem create(T cmsElementSummary){
        return cmsElementSummary == null ? null : create(cmsElementSummary.getId(), cmsElementSummary.getTitle(), cmsElementSummary.getSummary());
    }

    /**
     * Reads the "meta_id", "meta_title" and "meta_summary" fields of the record.
     */
    public static <T extends DataRecord> TwoLineIconItem create(T dataRecord){
        return dataRecord == null ? null : create(dataRecord.getLong("meta_id"), dataRecord.getString("meta_title"), dataRecord.getString("meta_summary"));
    }

    /**
     * The second line becomes "", so only the first line shows.
     */
    public static <T extends OneLineItem> TwoLineIconItem create(T oneLineItem){
        return oneLineItem == null ? null : create(oneLineItem.getId(), oneLineItem.getFirstLine(), null);
    }

    /**
     * Copies the line list, drawable, bitmap path and button icon; the beam color is not copied
     * and stays -1.
     */
    public static <T extends ProjectItem> TwoLineIconItem create(T projectItem){
        return projectItem == null ? null : create(projectItem.getId(), projectItem.getLines(), projectItem.getIconDrawable(), projectItem.getBitmapPath(), projectItem.getBtnIcon());
    }

    /**
     * Copies the lines, drawable and bitmap path only; the beam color, button icon and extra lines
     * are dropped.
     */
    public static <T extends TwoLineIconItem> TwoLineIconItem create(T twoLineIconItem){
        return twoLineIconItem == null ? null : create(twoLineIconItem.getId(), twoLineIconItem.getFirstLine(), twoLineIconItem.getSecondLine(), twoLineIconItem.getIconDrawable(), twoLineIconItem.getBitmapPath());
    }

    /**
     * Catches every type no bounded overload accepts; the object is ignored and a blank item with
     * id -1 is returned.
     */
    public static <T> TwoLineIconItem create(T empty) {
        return create(-1, "", "");
    }

    /**
     * creates a TwoLineIconItem from the passed object according to his class
     * @param clazz the objects class
     * @param object the objects for which a TwoLineIconItem shall be created
     * @param <T> the objects class
     * @return a TwoLineIconItem representing the passed object
     */
    public static <T> TwoLineIconItem createItem(Class<T> clazz, T object){
        // Matches on exact class equality, so a subclass not listed here (for example a subclass
        // of CmsElement) gets the blank item; a null object of a listed class returns null.
        if(clazz == OneLineItem.class){
            return create((OneLineItem) object);
        } else if (clazz == TwoLineIconItem.class || clazz == FileItem.class){
            return create((TwoLineIconItem)object);
        } else if(clazz == CmsElement.class || clazz == CmsObservation.class || clazz == CmsLocation.class || clazz == CmsInfo.class){
            return create((CmsElement) object);
        } else if(clazz == CmsElementSummary.class) {
            return create((CmsElementSummary) object);
        } else if(clazz == DataRecord.class) {
            return create((DataRecord) object);
        } else if(clazz == UploadItem.class){
            return create((UploadItem) object);
        } else if(clazz == ProjectItem.class){
            return create((ProjectItem) object);
        } else {
            return create(object);
        }
    }

    /**
     * Views missing from the layout come back null from findViewById and are skipped by the
     * overload below.
     */
    public static <T> void fill(View converted, List<T> objects, int position, @NonNull TwoLineIconItemWrapper<T> wrapper) {
        fill((TextView)converted.findViewById(R.id.first_line),
                (TextView)converted.findViewById(R.id.second_line),
                (TextView)converted.findViewById(R.id.third_line),
                (TextView)converted.findViewById(R.id.fourth_line),
                (ImageView) converted.findViewById(R.id.icon),
                (ImageView) converted.findViewById(R.id.bitmap),
                (LinearLayout) converted.findViewById(R.id.beam),
                objects, position, wrapper,
                (RelativeLayout) converted.findViewById(R.id.btn),
                (ImageView) converted.findViewById(R.id.btn_icon),
                (LinearLayout) converted.findViewById(R.id.ll_second_line),
                (LinearLayout) converted.findViewById(R.id.ll_third_line),
                (LinearLayout) converted.findViewById(R.id.ll_fourth_line),
                (ImageView) converted.findViewById(R.id.fourth_line_icon));
    }

    public static <T> void fill(TextView firstLine, TextView secondLine, TextView thirdLine, TextView fourthLine,
                                ImageView icon, ImageView bitmap, LinearLayout beamLayout, List<T> objects, int position,
                                @NonNull TwoLineIconItemWrapper<T> wrapper, RelativeLayout btn, ImageView btnIcon,
                                LinearLayout secondLineLayout, LinearLayout thirdLineLayout, LinearLayout fourthLineLayout,
                                ImageView fourthLineImage){
        Class<T> itemClass = wrapper.getType();
        
        // The wrapper's item takes precedence for every property; the class-based item below
        // supplies whatever it leaves null or -1.
        TwoLineIconItem twoLineIconItem = wrapper == null ? null : wrapper.createTwoLineIconItem(objects, position);
        // The element at position must exist and, for a class listed in createItem, be non-null,
        // because the result is dereferenced without a check.
        TwoLineIconItem wrapperItem = createItem(itemClass, objects.get(position));

        String txt = twoLineIconItem == null ? null : twoLineIconItem.getFirstLine();
        // If both sources give null, the first line keeps whatever text the recycled view last
        // had.
        if(txt == null){
            txt = wrapperItem.getFirstLine();
        }if(txt != null && firstLine != null){
            firstLine.setText(txt);
        }

        String txt2 = twoLineIconItem == null ? null : twoLineIconItem.getSecondLine();
        if(txt2 == null){
            txt2 = wrapperItem.getSecondLine();
        }
        if(secondLine != null) {
            // An empty or null second line hides both the text and its container; for example, a
            // OneLineItem row gets "" and shows one line.
            if (txt2 == null || txt2.equals("")) {
                secondLine.setVisibility(View.GONE);
                if (secondLineLayout != null) {
                    secondLineLayout.setVisibility(View.GONE);
                }
            } else {
                secondLine.setVisibility(View.VISIBLE);
                secondLine.setText(txt2);
                if (secondLineLayout != null) {
                    secondLineLayout.setVisibility(View.VISIBLE);
                }
            }
        }



        // Only items with a line list have a third line; for a ProjectItem it is the date.
        String txt3 = twoLineIconItem == null ? null : twoLineIconItem.getLine(2);
        if(txt3 == null){
            txt3 = wrapperItem.getLine(2);
        }
        if(thirdLine != null) {
            if (txt3 == null || txt3.equals("")) {
                thirdLine.setVisibility(View.GONE);
                if (thirdLineLayout != null) {
                    thirdLineLayout.setVisibility(View.GONE);
                }
            } else {
                thirdLine.setVisibility(View.VISIBLE);
                thirdLine.setText(txt3);
                if (thirdLineLayout != null) {
                    thirdLineLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // For a ProjectItem the fourth line is the folder part between the document root and the
        // project.
        String txt4 = twoLineIconItem == null ? null : twoLineIconItem.getLine(3);
        if(txt4 == null){
            txt4 = wrapperItem.getLine(3);
        }
        if(fourthLine != null) {
            if (txt4 == null || txt4.equals("")) {
                fourthLine.setVisibility(View.GONE);
                if (fourthLineLayout != null) {
                    fourthLineLayout.setVisibility(View.GONE);
                }
            } else {
                fourthLine.setVisibility(View.VISIBLE);
                fourthLine.setText(txt4);
                if (fourthLineLayout != null) {
                    fourthLineLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // This image comes only from the wrapper; -1 leaves the current image unchanged.
        @DrawableRes int drawable = wrapper == null ? -1 : wrapper.getLineDrawable(position, 3);
        if (drawable != -1 && fourthLineImage != null) {
            fourthLineImage.setImageResource(drawable);
        }



        int iconD = twoLineIconItem == null ? -1 : twoLineIconItem.getIconDrawable();
        if(iconD == -1){
            iconD = wrapperItem.getIconDrawable();
        }

        String bitmapPath = twoLineIconItem == null ? null : twoLineIconItem.getBitmapPath();
        if(bitmapPath == null){
            bitmapPath = wrapperItem.getBitmapPath();
        }

        // A bitmap path takes precedence over a drawable; if neither is set, both image views keep
        // their previous visibility.
        if (bitmapPath != null) {
            if (icon != null) icon.setVisibility(View.GONE);
            if (bitmap != null) {
                bitmap.setVisibility(View.VISIBLE);
                // The database icon cache is used only while a project is open; otherwise, or when
                // it has no entry, the image is loaded from the path.
                Bitmap iconBitmap = ThemisApplication.getInstance().getProject().isOpen() ? DB.getIconBitmap(bitmapPath) : null;
                if (iconBitmap != null) {
                    bitmap.setImageBitmap(iconBitmap);
                } else {
                    ImageUtils.loadImage(bitmapPath, bitmap, true, null);
                }
            }
        } else if (iconD != -1) {
            if (bitmap != null) bitmap.setVisibility(View.GONE);
            if (icon != null) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(iconD);
            }
        }

        int color = twoLineIconItem == null ? -1 : twoLineIconItem.getBeamColor();
        if(color == -1){
            color = wrapperItem.getBeamColor();
        }
        if(beamLayout != null) {
            // -1 from both sources hides the beam; any other value is used as the background
            // color.
            if (color == -1) {
                beamLayout.setVisibility(View.GONE);
            } else {
                beamLayout.setVisibility(View.VISIBLE);
                beamLayout.setBackgroundColor(color);
            }
        }

        if(btn != null && wrapper != null) {
            int btnIconInt = twoLineIconItem == null ? -1 : twoLineIconItem.getBtnIcon();
            if(btnIconInt == -1){
                btnIconInt = wrapperItem.getBtnIcon();
            }

            // The button shows only when the wrapper allows it and some icon is set.
            if (wrapper.hideButton() || (btnIconInt == -1)) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
                if (btnIcon != null) {
                    btnIcon.setImageResource(btnIconInt);
                }
            }
        }
    }

    /**
     * Same as the view-based overload, but reads the views from the holder's fields instead of
     * looking them up.
     */
    public static <T> void fill(TwoLineIconItemViewHolder holder, List<T> objects, int position, @NonNull TwoLineIconItemWrapper<T> wrapper) {
        fill(holder.firstLine, holder.secondLine, holder.thirdLine, holder.fourthLine, holder.icon, holder.bitmapIcon, holder.beam, objects, position, wrapper, holder.btn, holder.btnIcon, holder.llSecondLine, holder.llThirdLine, holder.llFourthLine, holder.fourthLineIcon);
    }

    /**
     * returns the id of the passed object according to his class
     * @param clazz the objects class
     * @param object the object for which the id shall be returned
     * @param <T> the objects class
     * @return the id of the object, -1 for unsupported classes
     */
    public static <T> long getId(Class<T> clazz, T object){
        // Uses the same exact-class dispatch as createItem, but also covers ProjectItem in the
        // TwoLineIconItem branch; any other class yields -1.
        if(clazz == OneLineItem.class){
            return ((OneLineItem) object).getId();
        } else if (clazz == TwoLineIconItem.class || clazz == FileItem.class || clazz == ProjectItem.class){
            return ((TwoLineIconItem)object).getId();
        } else if(clazz == CmsElement.class || clazz == CmsObservation.class || clazz == CmsLocation.class || clazz == CmsInfo.class){
            return ((CmsElement) object).getId();
        } else if(clazz == CmsElementSummary.class) {
            return ((CmsElementSummary) object).getId();
        } else if(clazz == DataRecord.class) {
            return ((DataRecord) object).getLong("meta_id");
        } else if(clazz == UploadItem.class){
            return ((UploadItem) object).getId();
        } else {
            return -1;
        }
    }
}
