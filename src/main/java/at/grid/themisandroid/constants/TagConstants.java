/*
 * Holds string keys and tags, one per constant. Each constant is only a name for its string value,
 * and no two constants in the class share a value, so each key stands for one entry. Values mix
 * snake case and camel case, and the words in a value do not always match the constant name, so a
 * key must be taken from here exactly.
 */
package at.grid.themisandroid.constants;

public class TagConstants {

    public static final String ELEMENT = "element";
    public static final String LOCATION = "location";
    public static final String MAP = "map";

    /**
     * ELEMENTTYPE holds elementtype, while ELEMENT_TYPE further down holds element_type. The two
     * are separate keys despite their similar names.
     */
    public static final String ELEMENTTYPE = "elementtype";
    public static final String ACTIVITY_TITLE = "activity_title";
    public static final String IS_EDIT = "isEdit";

    /**
     * CUR_PAGE holds last_page, not current_page. CURRENT_PAGE below is the key for current_page,
     * so swapping the two constants changes which entry is read.
     */
    public static final String CUR_PAGE = "last_page";
    public static final String CHANGED_OBSERVATIONS = "changedObservations";
    public static final String REMOVED_OBSERVATIONS = "removedObservations";
    /**
     * REMOVED_OBS_IDS is removedObsIds, a separate key from removedObservations above.
     */
    public static final String REMOVED_OBS_IDS = "removedObsIds";
    public static final String TMP_OBSERVATIONS = "tmpObservations";

    public static final String POSITION = "position";
    public static final String CURRENT_PAGE = "current_page";
    public static final String NUM_PAGES = "num_pages";
    public static final String IS_BUILDING = "is_building";
    public static final String LOCATION_NUMBER = "location_number";
    public static final String LOCATION_TITLE = "location_title";
    public static final String FILENAME = "filename";
    public static final String NUM_OBSERVATIONS = "num_observations";
    public static final String ELEMENT_DESCRIPTION = "element_description";
    public static final String RECORD_ENABLED = "record_enabled";
    public static final String PATH = "path";
    public static final String LIST_SCREEN_TAG = "list_screen_tag";
    public static final String SWIPE_ENABLED = "swipeEnabled";
    public static final String LOCATION_ID = "location_id";
    public static final String OBSERVATION_ID = "observation_id";
    /**
     * The four tab index keys share the TabIndex suffix in camel case, unlike most keys in this
     * class.
     */
    public static final String PHOTO_TAB_INDEX = "photoTabIndex";
    public static final String DETAILS_TAB_INDEX = "detailsTabIndex";
    public static final String OBSERVATIONS_TAB_INDEX = "observationsTabIndex";
    public static final String DOCUMENTS_TAB_INDEX = "documentsTabIndex";
    public static final String PLAN_ID = "plan_id";
    public static final String LOCATION_DETAILS = "locationDetails";
  
    /**
     * BUILDING_POSITION uses camel case, while BUILDING_ID further down uses snake case.
     */
    public static final String BUILDING_POSITION = "buildingPosition";
    public static final String LAYOUTS = "layouts";
    public static final String LAYOUT_ID = "layout_id";

    /**
     * DUE_DATE and DUE_DATE_BUTTON are two distinct keys; the button key is the date key with
     * Button appended.
     */
    public static final String DUE_DATE = "dueDate";
    public static final String DUE_DATE_BUTTON = "dueDateButton";

    public static final String START_ID = "start_id";
    public static final String FILE_ITEMS = "fileItems";
    public static final String PATH_FROM = "path_from";
    public static final String ICON_CHANGED = "icon_changed";
    public static final String ICON_DRAWABLE = "icon_drawable";
    public static final String SHOW_DONE_FAB = "show_done_fab";
    public static final String COLOR = "color";

    /**
     * LOCATION_TEMPLATE_ID, OBSERVATION_TEMPLATE_ID and TEMPLATE_ID are three separate keys, and
     * TEMPLATE without the suffix is a fourth.
     */
    public static final String LOCATION_TEMPLATE_ID = "location_template_id";
    public static final String OBSERVATION_TEMPLATE_ID = "observation_template_id";
    public static final String DESCRIPTION = "description";
    /**
     * LIST_INFOS holds list_infos_screen, so the value carries a _screen suffix that the constant
     * name lacks.
     */
    public static final String LIST_INFOS = "list_infos_screen";
    public static final String IS_PHOTO_DOC = "is_photo_doc";
    public static final String TEMPLATE = "template";
    public static final String TEMPLATE_ID = "template_id";
    public static final String TEXT = "text";
    public static final String IS_PDF = "is_pdf";


    /**
     * The keys for coming from and going back to a location use camel case, while the event keys
     * below use snake case.
     */
    public static final String FROM_LOCATION = "fromLocation";
    public static final String BACK_TO_LOCATION = "backToLocation";
    public static final String WAS_DATE_CHANGED = "was_date_changed";
    public static final String CURRENT_EVENT = "current_event";
    public static final String EVENT_SELECT_LATER = "event_select_later";

    public static final String PROJECT_PATH = "project_path";
    public static final String IS_LOADING = "is_loading";
    public static final String EVENT_CHANGED = "event_changed";
    public static final String CHOICE_MODE_SINGLE = "choice_mode_single";
    //ATTRIBUTES
    public static final String ATTRIBUTES = "attributes";
    /**
     * SHOW_TEMPLATES is a key of its own, separate from the location and observation variants.
     */
    public static final String SHOW_OBSERVATION_TEMPLATES = "show_observation_templates";
    public static final String SHOW_LOCATION_TEMPLATES = "show_location_templates";
    public static final String SHOW_TEMPLATES = "show_templates";

    public static final String FILENAME_LIST = "filenae_list";
    //HEIGHT&WIDTH
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    //HEIGHT&WIDTH LIST
    public static final String WIDTH_LIST = "width_list";
    /**
     * The list variants append _list to the plain width and height keys.
     */
    public static final String HEIGHT_LIST = "height_list";
    public static final String ANDROID_ROOT = "android_root";
    /**
     * PATH_FROM_LIST is path_from with _list appended, and it is distinct from PATH_FROM above.
     */
    public static final String PATH_FROM_LIST = "path_from_list";
    public static final String ARCHIVE_PATH = "archive_path";
    public static final String REPORT_PATH = "report_path";
    public static final String HIDE_FAB = "hide_fab";
    public static final String HIDE_DOCUMENTS = "hide_documents";

    //FloatingActionButton
    public static final String SHOW_NEW_FAB = "show_new_fab";

    /**
     * The keys here start with fragment_, while SYSTEM_SETTINGS_FRAG_TAG and FULL_SCREEN_FRAG_TAG
     * below end in frag_tag instead.
     */
    public static final String FRAGMENT_ADD_PLAN = "fragment_add_plan";
    public static final String ADD_PLAN_TYPE = "add_plan_type";
    public static final String IS_INITIALIZED = "isInitialized";
    /**
     * The failed_ keys each name one failure: creating a plan, loading a plan and reopening a
     * project.
     */
    public static final String FAILED_CREATING_PLAN = "failed_creating_plan";
    public static final String FAILED_LOADING_PLAN = "failed_loading_plan";
    public static final String FRAGMENT_LIST_ITEMS = "fragment_list_items";
    public static final String FAILED_REOPENING_PROJECT = "failed_reopening_project";
    public static final String BUILDING_ID = "building_id";
    public static final String FRAGMENT_LIST_DOCUMENTS = "fragment_list_documents";
    public static final String LAST_GROUP_ID = "last_group_id";
    public static final String CREATE_BOTH = "create_both";
    public static final String ELEMENT_TITLE = "element_title";
    /**
     * ELEMENT_ID follows the name_id form shared by LOCATION_ID, OBSERVATION_ID, PLAN_ID,
     * BUILDING_ID, INFO_ID and MEASURE_ID. BARCODE_ID breaks that form with barcodeId.
     */
    public static final String ELEMENT_ID = "element_id";
    public static final String ELEMENT_TYPE = "element_type";
    public static final String TYPE = "type";
    public static final String LOCATION_GROUP_ID = "location_group_id";
    public static final String ERROR = "error";
    public static final String CHECKLIST = "checklist";
    public static final String BARCODE_ID = "barcodeId";
    public static final String CHECKLIST_OBS_ATTRIBUTES = "checklist_obs_attributes";
    public static final String CHECKLIST_DETAILS = "checklist_details";
    /**
     * DELETE_ON_CANCEL and OBSERVATION_DETAILS are camel case, while the checklist keys beside
     * them are snake case.
     */
    public static final String DELETE_ON_CANCEL = "deleteOnCancel";
    public static final String OBSERVATION_DETAILS = "observationDetails";
    public static final String SYSTEM_SETTINGS_FRAG_TAG = "system_settings_frag_tag";
    public static final String FULL_SCREEN_FRAG_TAG = "full_screen_frag_tag";


    public static final String INFO_ID = "info_id";

    public static final String OBSERVATION_INDEX = "observation_index";

    public static final String SHOW_BARCODE = "show_barcode";
    public static final String LIST_OBSERVATIONS_SCREEN = "list_observations_screen";

    public static final String LAST_BOTTOM_NAVIGATION_ITEM = "last_bottom_navigation_item";

    public static final String MEASURE_ID = "measure_id";
    /**
     * ONLY_DEFECTS and ONLY_EXPORT are separate keys. ONLY_EXPORT shares its words with
     * Constants.REQUEST_ONLY_EXPORT, but it is a string, not a request code.
     */
    public static final String ONLY_DEFECTS = "only_defects";
    public static final String ONLY_EXPORT = "only_export";

    public static final String SYNC_ENABLED = "sync_enabled";

    public static final String USERNAME = "username";

}
