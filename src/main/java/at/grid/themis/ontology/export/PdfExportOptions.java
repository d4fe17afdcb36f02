package at.grid.themis.ontology.export;

import java.util.Properties;

/**
 * This class contains all constants needed for the Options of a Pdf-Export.
 */
public class PdfExportOptions {

    /**
     * Keys into a Properties object of string values. Each getter below returns its default when
     * the Properties object is null or the key is missing.
     */
    public static final String LOC_SEPARATE = "loc_separate";
    public static final String ADD_EXTRA_TITLE_PAGE = "add_extra_title_page";
    public static final String LOC_NEW_TABLE = "new_table_per_loc";
    public static final String LOC_NO_BORDER = "loc_without_border";
    /**
     * The existing comment gives the format, and the getter falls back to white.
     */
    public static final String LOC_BG_COLOR = "loc_bg_color"; // String in Hex-Form like: "#F3F339"
    public static final String ADD_PHOTO_ROW = "add_photo_row";
    public static final String TITLE = "title";

    /**
     * Gets the loc bg color.
     * 
     * @param options
     *            the options
     * @return the loc bg color
     */
    public static final String getLocBgColor(final Properties options) {
        return options != null ? options.getProperty(LOC_BG_COLOR, "#FFFFFF") : "#FFFFFF";
    }

    /**
     * Gets the title.
     * 
     * @param options
     *            the options
     * @return the title
     */
    public static final String getTitle(final Properties options) {
        // Null when no title is set.
        return options != null ? options.getProperty(TITLE, null) : null;
    }

    /**
     * Checks if is adds the extra title page.
     * 
     * @param options
     *            the options
     * @return the boolean
     */
    public static final Boolean isAddExtraTitlePage(final Properties options) {
        // Boolean.valueOf accepts "true" in any letter case; every other value, including a
        // misspelling, reads as false.
        return options != null ? Boolean.valueOf(options.getProperty(ADD_EXTRA_TITLE_PAGE, "false")) : false;
    }

    /**
     * Checks if is adds the photo row.
     * 
     * @param options
     *            the options
     * @return the boolean
     */
    public static final Boolean isAddPhotoRow(final Properties options) {
        // The only flag that defaults to true; any stored value other than "true" turns it off.
        return options != null ? Boolean.valueOf(options.getProperty(ADD_PHOTO_ROW, "true")) : true;
    }

    /**
     * Checks if is loc new table.
     * 
     * @param options
     *            the options
     * @return the boolean
     */
    public static final Boolean isLocNewTable(final Properties options) {
        return options != null ? Boolean.valueOf(options.getProperty(LOC_NEW_TABLE, "false")) : false;
    }

    /**
     * Checks if is loc no border.
     * 
     * @param options
     *            the options
     * @return the boolean
     */
    public static final Boolean isLocNoBorder(final Properties options) {
        return options != null ? Boolean.valueOf(options.getProperty(LOC_NO_BORDER, "false")) : false;
    }

    /**
     * Checks if is loc separate.
     * 
     * @param options
     *            the options
     * @return the boolean
     */
    public static final Boolean isLocSeparate(final Properties options) {
        return options != null ? Boolean.valueOf(options.getProperty(LOC_SEPARATE, "false")) : false;
    }
}
