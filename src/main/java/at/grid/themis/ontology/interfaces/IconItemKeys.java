/*
 * Holds icon key names as shared string constants.
 */
package at.grid.themis.ontology.interfaces;

/**
 * There are 48 keys, listed in alphabetical order. Each value is its constant's name in lower
 * case, so every value is unique and plain string equality tells them apart.
 */
public class IconItemKeys {

    /**
     * Adding a key should keep the same rule, value equal to the lower-case name, so it can't
     * clash with an existing value. It should also keep the alphabetical order, so duplicates
     * stand out.
     */
    public static final String KEY_ADD = "key_add";
    public static final String KEY_ADD_FOLDER = "key_add_folder";
    public static final String KEY_ADD_LIST = "key_add_list";
    public static final String KEY_ASSESSMENT = "key_assessment";
    public static final String KEY_BARCODE = "key_barcode";
    public static final String KEY_BUILDING = "key_building";
    /**
     * The CAL_ADD and CAL_DEL keys below are a pair with separate values. Code that switches on
     * one must handle the other on its own.
     */
    public static final String KEY_CAL_ADD = "key_cal_add";
    public static final String KEY_CAL_DEL = "key_cal_del";
    public static final String KEY_CHECKBOX = "key_checkbox";
    public static final String KEY_CHECKLIST = "key_checklist";
    public static final String KEY_CLEAR_LIST = "key_clear_list";
    public static final String KEY_COPY = "key_copy";
    public static final String KEY_DATE = "key_date";
    public static final String KEY_DELETE = "key_delete";
    public static final String KEY_DOWN = "key_down";
    public static final String KEY_DUPLICATE = "key_duplicate";
    public static final String KEY_EMPTY = "key_empty";
    public static final String KEY_EXPORT = "key_export";
    /**
     * EXPORT_ZIP is a separate key from EXPORT. Code that tests only for EXPORT does not match it.
     */
    public static final String KEY_EXPORT_ZIP = "key_export_zip";
    public static final String KEY_FILE = "key_file";
    public static final String KEY_GPS = "key_gps";
    public static final String KEY_GROUP = "key_group";
    public static final String KEY_ICON = "key_icon";
    public static final String KEY_IMAGE = "key_image";
    public static final String KEY_IMPORT = "key_import";
    public static final String KEY_LIST = "key_list";
    public static final String KEY_LOCK = "key_lock";
    public static final String KEY_MEASURE = "key_measure";
    public static final String KEY_MERGE = "key_merge";
    public static final String KEY_NUMBER = "key_number";
    public static final String KEY_PERSON = "key_person";
    public static final String KEY_PLAN = "key_plan";
    /**
     * PLAN_CHANGE is distinct from PLAN in the same way, as are the pairs ROTATE_LEFT and
     * ROTATE_RIGHT, and STATUS_DONE and STATUS_OPEN.
     */
    public static final String KEY_PLAN_CHANGE = "key_plan_change";
    public static final String KEY_PREFIX_SUFFIX = "key_prefix_suffix";
    public static final String KEY_RENAME = "key_rename";
    public static final String KEY_REPORT = "key_report";
    public static final String KEY_ROTATE_LEFT = "key_rotate_left";
    public static final String KEY_ROTATE_RIGHT = "key_rotate_right";
    public static final String KEY_SEAL = "key_seal";
    public static final String KEY_STATS = "key_stats";
    public static final String KEY_STATUS_DONE = "key_status_done";
    public static final String KEY_STATUS_OPEN = "key_status_open";
    public static final String KEY_SUM = "key_sum";
    public static final String KEY_TEXT = "key_text";
    public static final String KEY_TIME = "key_time";
    public static final String KEY_TRASH = "key_trash";
    public static final String KEY_UNLOCK = "key_unlock";
    /**
     * These are compile-time constants, so javac copies their values into the classes that use
     * them. Changing a value means recompiling every class that refers to it.
     */
    public static final String KEY_UP = "key_up";
    
}
