/*
 * Collects shared fixed values of the Android app: file and folder names, drawing sizes, plan
 * limits, numeric request codes and transparency steps.
 */
package at.grid.themisandroid.constants;

public class Constants {
    public static final String THEMIS = "Themis";
    /**
     * DB_FILE_ANDROID is DB_FILE with the suffix .android appended. The lock file shares the same
     * themis prefix.
     */
    public static final String DB_LOCK_FILE = "themis.lock.db";
    public static final String DB_FILE = "themis.h2.db";
    public static final String DB_FILE_ANDROID = "themis.h2.db.android";
    public static final String EXT_THEMIS = ".themis";
    public static final String SUFFIX_TXT = ".txt";
    public static final String POINT_PREFIX = "POINT";
    public static final String LOG_PREFIX = "logcat_";
    public static final String ATT_NUMBER = "number";
    public static final String ATT_BARCODE = "barcode";
    public static final String ATT_CONTROLLED = "controlled";
    /**
     * Plain folder names without any path separator; DIRECTORY_TEMP is the only one in upper case.
     */
    public static final String DIRECTORY_ZIPS = "zips";
    public static final String DIRECTORY_LOGS = "logs";
    public static final String DIRECTORY_TEMP = "TEMP";
    public static final String DIRECTORY_TEMPLATES = "templates";
    public static final String DIRECTORY_WHATS_NEW = "whats_new";
    public static final String DIRECTORY_DEMO_PROJECTS = "demo_projects";
    public static final String DIRECTORY_LICENSE = "license";
    public static final float STROKE_WIDTH = 5;
    public static final float LABEL_ROUNDED_RECT_RADIUS = 7.5f;
    public static final float DEFAULT_TEXT_SIZE = 20f;
    public static final int MAX_AREA_MULTIPLIER = 3;
    public static final int MAX_PLAN_SIZE = 3000;
    public static final long PLAN_ANIM_TIME = 500;
    public static final float ICON_BORDER_RATIO = 0.1f;
    /**
     * From TEXT_SIZE_SMALL upwards each size doubles the one before: 20, 40, 80. DEFAULT_TEXT_SIZE
     * has the same value as TEXT_SIZE_SMALL.
     */
    public static final float TEXT_SIZE_TINY = 12f;
    public static final float TEXT_SIZE_SMALL = 20f;
    public static final float TEXT_SIZE_MEDIUM = 40f;
    public static final float TEXT_SIZE_LARGE = 80f;
    /**
     * The request codes are all distinct and run from 100 to 123, with 104, 107 and 113 left out.
     * A new code must avoid every value here so that a result can be matched to one request.
     */
    public static final int REQUEST_SELECT_PHOTO = 100;
    public static final int REQUEST_TAKE_PICTURE = 101;
    public static final int REQUEST_ADD_LOCATION = 102;
    public static final int REQUEST_ADD_OBSERVATION = 103;
    public static final int REQUEST_ADD_DOCUMENT = 105;
    public static final int REQUEST_RECORD_AUDIO = 106;
    public static final int REQUEST_EDIT_LOCATION = 108;
    public static final int REQUEST_EDIT_OBSERVATION = 109;
    public static final int REQUEST_ADD_PLAN = 110;
    public static final int REQUEST_PERMISSIONS = 111;
    public static final int REQUEST_SELECT_PDF = 112;
    public static final int REQUEST_ADD_PERMISSION = 114;
    public static final int REQUEST_ADD_MEASURE = 115;
    public static final int REQUEST_CHECKLIST = 116;
    public static final int REQUEST_FOLDER_PERMISSION = 117;
    public static final int REQUEST_CHANGE_EVENT = 118;
    public static final int REQUEST_ONLY_EXPORT = 119;
    public static final int REQUEST_CHOOSE_FOLDER = 120;
    public static final int REQUEST_ADD_BUILDING = 121;
    public static final int REQUEST_LOC_OBS_EDIT = 122;
    public static final int REQUEST_LOC_OBS_CREATE = 123;
    /**
     * The four levels rise from 25 to 255, the largest value an unsigned byte holds.
     */
    public static final int TRANSPARENCY_LEVEL_0 = 25;
    public static final int TRANSPARENCY_LEVEL_1 = 76;
    public static final int TRANSPARENCY_LEVEL_2 = 165;
    public static final int TRANSPARENCY_LEVEL_3 = 255;
    public static final int LOAD_MORE_ELEMENTS_AMOUNT = 3;
}
