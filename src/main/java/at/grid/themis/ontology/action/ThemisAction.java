/*
 * Defines the actions that ActionProvider dispatches: numeric action codes in blocks, plus one
 * shared static ThemisAction for each code. A sender picks a shared instance, either directly or
 * through createSaveAction or createDeleteAction. It fills in id, source, flag or reference with
 * the chaining setters and dispatches it. Listeners test the action with is() or dealsWith(). Each
 * constant is one mutable object, so its payload lasts only until ActionProvider calls reset().
 * reset() clears source, sourceInfo and id, but keeps flag, reference, elementtype and the wait
 * marker.
 */
package at.grid.themis.ontology.action;

public class ThemisAction {
	/**
	 * Action codes. is() compares only these ints, so they must stay distinct across the whole
	 * class, including the literal used for APP_MENU_BTN_CLICKED.
	 */
	public final static int THEMIS_INITIALISATION_DONE_ID = 1;

	public final static int PLAN_SAVED_ID = 100;
	public final static int PLAN_DELETED_ID = 101;
	public final static int PLAN_SELECTED_ID = 102;
	public final static int PLAN_SORT_CHANGED_ID = 103;
	public final static int PLAN_ZOOM_TO_ID = 104;

	public final static int COMPANY_SAVED_ID = 200;
	public final static int COMPANY_DELETED_ID = 201;

	public final static int EVENT_SAVED_ID = 300;
	public final static int EVENT_DELETED_ID = 301;
	public final static int EVENT_SET_AS_CURRENT_ID = 302;
	public final static int EVENT_LOCKED_ID = 303;
	public final static int EVENT_UNLOCKED_ID = 304;

	public final static int HISTORY_SAVED_ID = 400;
	public final static int HISTORY_DELETED_ID = 401;

	public final static int LOCATION_SAVED_ID = 500;
	public final static int LOCATION_DELETED_ID = 501;
	public final static int LOCATION_SELECTED_ID = 502;
	public final static int LOCATION_SELECTED_IN_LIST_ID = 503;
	public final static int LOCATION_SELECTED_NEXT_ID = 504;
	public final static int LOCATION_CREATED_IN_PLAN_ID = 505;
	public final static int LOCATION_EDIT_ID = 506;
	public final static int LOCATION_CREATED_WITHOUT_PLAN_ID = 507;

	public final static int OBSERVATION_SAVED_ID = 609;
	public final static int OBSERVATION_DELETED_ID = 601;
	public final static int OBSERVATION_EXPORT_ID = 603;
	public final static int OBSERVATION_EDIT_ID = 604;
	public final static int OBSERVATION_SELECT_ALL_ID = 605;

	public final static int LOCATIONTEMPLATE_SAVED_ID = 700;
	public final static int OBSERVATIONTEMPLATE_SAVED_ID = 701;
	public final static int OBSERVATIONTEMPLATE_LOADED_ID = 702;
	public final static int TEMPLATE_FAVORITES_CHANGED_ID = 703;

	public final static int INFORMATION_SAVED_ID = 800;
	public final static int INFORMATION_DELETED_ID = 801;

	public final static int OBSERVATION_TABLE_UPDATED_ID = 1000;
	public final static int OBSERVATION_TABLE_SELECTION_CHANGED_ID = 1001;
	public final static int OBSERVATION_SELECTED_ID = 1002;

	public final static int PROJECT_OPENED_ID = 1100;
	public final static int PROJECT_CLOSED_ID = 1101;
	public final static int SETTINGS_CHANGED_ID = 1102;
	public final static int SYSTEM_SETTINGS_CHANGED_ID = 1103;
	public final static int ROOT_FOLDER_CHANGED_ID = 1104;
	public final static int PROJECTS_STATISTICS_ID = 1105;
	public final static int PROJECTS_SELECTED_ID = 1106;
	public final static int FILTER_CHANGED_ID = 1110;
	public final static int PROJECT_SYNCHRONISED_ID = 1120;
	
	public static final int CREATE_POINT_IN_PLAN_START_ID = 1200;
	public static final int CREATE_POINT_IN_PLAN_DONE_ID = 1201;
	
	public final static int LICENSE_CHANGED_ID = 1300;
	public final static int LICENSE_LOADED_ID = 1301;
	

	public final static int FOTOIMPORT_COMPLETE_ID = 2000;
	
	public final static int FOTOIMPORT_SHOW_IMAGE_ID = 2001;
	

	public final static int ACTION_ADD_OBSERVATION_TO_PLANNING_ID = 3000;
	public final static int ACTION_REMOVE_OBSERVATION_FROM_PLANNING_ID = 3001;
	public final static int ACTION_CREATE_LOCATION_POINT_ID = 3002;
	public final static int ACTION_CREATE_LOCATION_LINE_ID = 3003;
	public final static int ACTION_CREATE_LOCATION_POLY_ID = 3004;
	public final static int ACTION_GEOMETRY_EDIT_DONE_ID = 3005;
	
	public final static int ACTION_SET_CALIB_POINT1_ID = 3010;
	public final static int ACTION_SET_CALIB_POINT2_ID = 3011;
	public final static int ACTION_SHOW_CALIBPOINT_ID = 3012;
	
	public final static int ACTION_SOMETHING_ID = 3099;
	
	public static final int ASSISTANT_SHOW_STEP_ID = 4001;
	public static final int ASSISTANT_REFRESH_STEP_ID = 4002;
	public static final int ASSISTANT_HIDE_STEP_ID = 4003;
	public static final int ASSISTANT_STEP_ID = 4004;
	public static final int ASSISTANT_STOP_ID = 4005;
	
	public static final int EXPLORER_LOADED_ID = 4035;
	public static final int EXPLORER_SHOW_EXPLORER_ID = 4036;
	public static final int EXPLORER_SHOW_LIST_ID = 4037;
	
	/**
	 * Each constant is one mutable object shared by every caller. Setting its id, source, flag or
	 * reference affects everyone holding it, until reset() clears the fields it covers.
	 */
	public final static ThemisAction THEMIS_INITIALISATION_DONE = new ThemisAction(THEMIS_INITIALISATION_DONE_ID, "-");
	public final static ThemisAction PLAN_SAVED = new ThemisAction(PLAN_SAVED_ID, "plan");
	public final static ThemisAction PLAN_DELETED = new ThemisAction(PLAN_DELETED_ID, "plan");
	public final static ThemisAction PLAN_SELECTED = new ThemisAction(PLAN_SELECTED_ID, "plan");
	public final static ThemisAction PLAN_SORT_CHANGED = new ThemisAction(PLAN_SORT_CHANGED_ID,
			"plan");
	public final static ThemisAction PLAN_ZOOM_TO = new ThemisAction(PLAN_ZOOM_TO_ID, "plan");
	public final static ThemisAction COMPANY_SAVED = new ThemisAction(COMPANY_SAVED_ID, "company");
	public final static ThemisAction COMPANY_DELETED = new ThemisAction(COMPANY_DELETED_ID, "company");
	public final static ThemisAction EVENT_SAVED = new ThemisAction(EVENT_SAVED_ID, "event");
	public final static ThemisAction EVENT_DELETED = new ThemisAction(EVENT_DELETED_ID, "event");
	public final static ThemisAction EVENT_SET_AS_CURRENT = new ThemisAction(EVENT_SET_AS_CURRENT_ID,
			"event");
	public final static ThemisAction EVENT_LOCKED = new ThemisAction(EVENT_LOCKED_ID, "event");
	public final static ThemisAction EVENT_UNLOCKED = new ThemisAction(EVENT_UNLOCKED_ID, "event");
	public final static ThemisAction HISTORY_SAVED = new ThemisAction(HISTORY_SAVED_ID, "history");
	public final static ThemisAction HISTORY_DELETED = new ThemisAction(HISTORY_DELETED_ID, "history");
	public final static ThemisAction LOCATION_SAVED = new ThemisAction(LOCATION_SAVED_ID, "location");
	public final static ThemisAction LOCATION_DELETED = new ThemisAction(LOCATION_DELETED_ID,
			"location");
	public final static ThemisAction LOCATION_SELECTED = new ThemisAction(LOCATION_SELECTED_ID,
			"location");
	public final static ThemisAction LOCATION_SELECTED_IN_LIST = new ThemisAction(LOCATION_SELECTED_IN_LIST_ID,
			"location");
	public final static ThemisAction LOCATION_SELECTED_NEXT = new ThemisAction(LOCATION_SELECTED_NEXT_ID,
			"location");
	public final static ThemisAction LOCATION_CREATED_IN_PLAN = new ThemisAction(LOCATION_CREATED_IN_PLAN_ID,
			"location");
	public final static ThemisAction LOCATION_EDIT = new ThemisAction(LOCATION_EDIT_ID, "location");
	public final static ThemisAction LOCATION_CREATED_WITHOUT_PLAN = new ThemisAction(
			LOCATION_CREATED_WITHOUT_PLAN_ID, "location");
	public final static ThemisAction OBSERVATION_SAVED = new ThemisAction(OBSERVATION_SAVED_ID,
			"observation");
	public final static ThemisAction OBSERVATION_DELETED = new ThemisAction(OBSERVATION_DELETED_ID,
			"observation");
	public final static ThemisAction OBSERVATION_EXPORT = new ThemisAction(OBSERVATION_EXPORT_ID,
			"observation");
	public final static ThemisAction OBSERVATION_EDIT = new ThemisAction(OBSERVATION_EDIT_ID,
			"observation");
	public final static ThemisAction OBSERVATION_SELECT_ALL = new ThemisAction(OBSERVATION_SELECT_ALL_ID,
			"observation");
	public final static ThemisAction LOCATIONTEMPLATE_SAVED = new ThemisAction(LOCATIONTEMPLATE_SAVED_ID,
			"locationtemplate");
	public final static ThemisAction OBSERVATIONTEMPLATE_SAVED = new ThemisAction(OBSERVATIONTEMPLATE_SAVED_ID,
			"observationtemplate");
	public final static ThemisAction OBSERVATIONTEMPLATE_LOADED = new ThemisAction(OBSERVATIONTEMPLATE_LOADED_ID,
			"observationtemplate");

	/**
	 * Uses "locationtemplate", so dealsWith("locationtemplate") is true for this action as well as
	 * for LOCATIONTEMPLATE_SAVED.
	 */
	public final static ThemisAction TEMPLATE_FAVORITES_CHANGED = new ThemisAction(TEMPLATE_FAVORITES_CHANGED_ID,
			"locationtemplate");
	public final static ThemisAction INFORMATION_SAVED = new ThemisAction(INFORMATION_SAVED_ID, "info");

	public final static ThemisAction INFORMATION_DELETED = new ThemisAction(INFORMATION_DELETED_ID,
			"info");
	public final static ThemisAction OBSERVATION_TABLE_UPDATED = new ThemisAction(OBSERVATION_TABLE_UPDATED_ID, "-");
	public final static ThemisAction OBSERVATION_TABLE_SELECTION_CHANGED = new ThemisAction(
			OBSERVATION_TABLE_SELECTION_CHANGED_ID, "-");
	public final static ThemisAction OBSERVATION_SELECTED = new ThemisAction(OBSERVATION_SELECTED_ID, "-");
	public final static ThemisAction PROJECT_OPENED = new ThemisAction(PROJECT_OPENED_ID, "-");
	public final static ThemisAction PROJECT_CLOSED = new ThemisAction(PROJECT_CLOSED_ID, "-");
	public final static ThemisAction SETTINGS_CHANGED = new ThemisAction(SETTINGS_CHANGED_ID, "-");
	public final static ThemisAction SYSTEM_SETTINGS_CHANGED = new ThemisAction(SYSTEM_SETTINGS_CHANGED_ID, "-");
	public final static ThemisAction ROOT_FOLDER_CHANGED = new ThemisAction(ROOT_FOLDER_CHANGED_ID, "-");
	public final static ThemisAction PROJECTS_STATISTICS = new ThemisAction(PROJECTS_STATISTICS_ID, "-");
	public final static ThemisAction PROJECTS_SELECTED = new ThemisAction(PROJECTS_SELECTED_ID, "-");
	public final static ThemisAction FILTER_CHANGED = new ThemisAction(FILTER_CHANGED_ID, "-");
	public final static ThemisAction PROJECT_SYNCHRONISED = new ThemisAction(PROJECT_SYNCHRONISED_ID, "-");
	public final static ThemisAction CREATE_POINT_IN_PLAN_START = new ThemisAction(CREATE_POINT_IN_PLAN_START_ID, "location");
	public final static ThemisAction CREATE_POINT_IN_PLAN_DONE = new ThemisAction(CREATE_POINT_IN_PLAN_DONE_ID, "location");
	
	public final static ThemisAction LICENSE_CHANGED = new ThemisAction(LICENSE_CHANGED_ID, "");
	public final static ThemisAction LICENSE_LOADED = new ThemisAction(LICENSE_LOADED_ID, "");
	
	public final static ThemisAction FOTOIMPORT_COMPLETE = new ThemisAction(FOTOIMPORT_COMPLETE_ID,"-");
	public final static ThemisAction FOTOIMPORT_SHOW_IMAGE = new ThemisAction(FOTOIMPORT_SHOW_IMAGE_ID,"-");


	public final static ThemisAction ACTION_ADD_OBSERVATION_TO_PLANNING = new ThemisAction(
			ACTION_ADD_OBSERVATION_TO_PLANNING_ID, "");
	public final static ThemisAction ACTION_REMOVE_OBSERVATION_FROM_PLANNING = new ThemisAction(
			ACTION_REMOVE_OBSERVATION_FROM_PLANNING_ID, "");
	public final static ThemisAction ACTION_CREATE_LOCATION_POINT = new ThemisAction(
			ACTION_CREATE_LOCATION_POINT_ID, "");
	public final static ThemisAction ACTION_CREATE_LOCATION_LINE = new ThemisAction(ACTION_CREATE_LOCATION_LINE_ID,
			"");
	public final static ThemisAction ACTION_CREATE_LOCATION_POLY = new ThemisAction(ACTION_CREATE_LOCATION_POLY_ID, "");
	public final static ThemisAction ACTION_GEOMETRY_EDIT_DONE = new ThemisAction(ACTION_GEOMETRY_EDIT_DONE_ID, "");


	public final static ThemisAction ACTION_SET_CALIB_POINT1 = new ThemisAction(ACTION_SET_CALIB_POINT1_ID, "");
	public final static ThemisAction ACTION_SET_CALIB_POINT2 = new ThemisAction(ACTION_SET_CALIB_POINT2_ID, "");
	public final static ThemisAction ACTION_SHOW_CALIBPOINT = new ThemisAction(ACTION_SHOW_CALIBPOINT_ID, "");

	public final static ThemisAction ACTION_SOMETHING = new ThemisAction(ACTION_SOMETHING_ID, "");

	public final static ThemisAction ASSISTANT_SHOW_STEP = new ThemisAction(ASSISTANT_SHOW_STEP_ID );
	public final static ThemisAction ASSISTANT_REFRESH_STEP = new ThemisAction(ASSISTANT_REFRESH_STEP_ID );
	public final static ThemisAction ASSISTANT_HIDE_STEP = new ThemisAction(ASSISTANT_HIDE_STEP_ID );
	public final static ThemisAction ASSISTANT_STEP = new ThemisAction(ASSISTANT_STEP_ID );
	public final static ThemisAction ASSISTANT_STOP = new ThemisAction(ASSISTANT_STOP_ID );

	public final static ThemisAction EXPLORER_LOADED = new ThemisAction(EXPLORER_LOADED_ID );
	public final static ThemisAction EXPLORER_SHOW_EXPLORER = new ThemisAction(EXPLORER_SHOW_EXPLORER_ID );
	public final static ThemisAction EXPLORER_SHOW_LIST = new ThemisAction(EXPLORER_SHOW_LIST_ID );

	/**
	 * Has no named *_ID constant. Listeners can match it only with is(APP_MENU_BTN_CLICKED) or by
	 * comparing getAction() with the literal.
	 */
	public static final ThemisAction APP_MENU_BTN_CLICKED = new ThemisAction(4055);

	private static long idcounter = 0;
	/**
	 * Id of the element the action concerns. It is -1 when none is set, and both the constructor
	 * and reset() put it back to -1.
	 */
	private long id;

	/**
	 * Compared by dealsWith, which calls equals on it, so it must not be null.
	 */
	private String elementtype;

	/**
	 * Sender object; toString prints its simple class name when it is set.
	 */
	private Object source;

	/**
	 * Only setWaitForExecution sets this, and only to true. No method in this class sets it back
	 * to false and reset() leaves it alone, so on a shared constant it stays true for later
	 * dispatches.
	 */
	private boolean forceWaitForExecution;    

	/**
	 * Note printed after the source name by toString. from(source) and reset() clear it; setSource
	 * leaves it untouched.
	 */
	private String sourceInfo;
	private int action;

	/**
	 * Three-state payload that starts as null. reset() does not clear it, so a value set for one
	 * dispatch stays on the shared instance.
	 */
	private Boolean flag = null;

	/**
	 * Free payload object; like flag, it is left in place by reset().
	 */
	private Object reference = null;

	/**
	 * Passes an empty elementtype on; the ASSISTANT_*, EXPLORER_* and APP_MENU_BTN_CLICKED
	 * constants are built this way.
	 */
	public ThemisAction(final int action) {
		this(action, "");
	}

	/**
	 * Starts id at -1 and source at null, so getId reports no element until setId is called.
	 */
	public ThemisAction(final int action, final String elementtype) {
		this.action = action;
		this.elementtype = elementtype;
		this.id = -1;
		this.source = null;
	}

	/**
	 * Maps elementtype to the shared *_DELETED constant, stamps the id on it and returns that same
	 * shared object. Example: ("location", 7) gives LOCATION_DELETED with getAction() 501 and
	 * getId() 7. Only company, event, history, location, observation, plan and info are accepted.
	 * Any other value, null included, throws IllegalArgumentException, because the literal-first
	 * equals returns false for null.
	 */
	public static ThemisAction createDeleteAction(String elementtype, long id) {
		ThemisAction action;
		if ("company".equals(elementtype)) {
			action = COMPANY_DELETED;
		} else if ("event".equals(elementtype)) {
			action = EVENT_DELETED;
		} else if ("history".equals(elementtype)) {
			action = HISTORY_DELETED;
		} else if ("location".equals(elementtype)) {
			action = LOCATION_DELETED;
		} else if ("observation".equals(elementtype)) {
			action = OBSERVATION_DELETED;
		} else if ("plan".equals(elementtype)) {
			action = PLAN_DELETED;
		} else if ("info".equals(elementtype)) {
			action = INFORMATION_DELETED;
		} else {
			throw new IllegalArgumentException("Unknown elementtype '" + elementtype + "'");
		}
		action.setId(id);
		return action;
	}

	/**
	 * Same mapping as createDeleteAction, but to the *_SAVED constants. Example: ("observation",
	 * 3) returns OBSERVATION_SAVED, code 609, with id 3. The object is shared, so a second call
	 * for the same type before dispatch overwrites the first id.
	 */
	public static ThemisAction createSaveAction(String elementtype, long id) {
		ThemisAction action;
		if ("company".equals(elementtype)) {
			action = COMPANY_SAVED;
		} else if ("event".equals(elementtype)) {
			action = EVENT_SAVED;
		} else if ("history".equals(elementtype)) {
			action = HISTORY_SAVED;
		} else if ("location".equals(elementtype)) {
			action = LOCATION_SAVED;
		} else if ("observation".equals(elementtype)) {
			action = OBSERVATION_SAVED;
		} else if ("plan".equals(elementtype)) {
			action = PLAN_SAVED;
		} else if ("info".equals(elementtype)) {
			action = INFORMATION_SAVED;
		} else {
			throw new IllegalArgumentException("Unknown elementtype '" + elementtype + "'");
		}
		action.setId(id);
		return action;
	}

	/**
	 * Exact, case-sensitive comparison; a null argument gives false. Several constants share a
	 * type, so every action built with "location" matches dealsWith("location").
	 */
	public boolean dealsWith(String elementtype) {
		return this.elementtype.equals(elementtype);
	}

	/**
	 * Records the sender and clears sourceInfo, so a note left from an earlier use of the shared
	 * instance does not show up in toString.
	 */
	public ThemisAction from(Object source) {
		this.source = source;
		this.sourceInfo = null;
		return this;
	}

	/**
	 * Sets sender and note together; reset() clears both after dispatch.
	 */
	public ThemisAction from(Object source, String sourceinfo) {
		this.source = source;
		this.sourceInfo = sourceinfo;
		return this;
	}

	public int getAction() {
		return action;
	}

	public String getElementtype() {
		return elementtype;
	}

	public Boolean getFlag() {
		return flag;
	}

	public long getId() {
		return this.id;
	}

	public Object getReference() {
		return reference;
	}

	public Object getSource() {
		return source;
	}

	public String getSourceInfo() {
		return sourceInfo;
	}

	/**
	 * Compares only the action code and ignores elementtype, id and identity. A separately built
	 * new ThemisAction(PLAN_SAVED_ID) therefore is PLAN_SAVED. act must not be null.
	 */
	public boolean is(ThemisAction act) {
		return this.action == act.action;
	}

	public boolean isWaitForExecution() {
		return forceWaitForExecution;
	}

	/**
	 * ActionProvider calls this after every listener has returned. It clears only source,
	 * sourceInfo and id; flag, reference, elementtype and the wait marker stay as they were.
	 */
	public void reset() {
		this.source = null;
		this.sourceInfo = null;
		this.id = -1;
	}

	/**
	 * Changes the type on the instance it is called on, shared constants included, which changes
	 * later dealsWith results for every holder.
	 */
	public ThemisAction setElementtype(String elementtype) {
		this.elementtype = elementtype;
		return this;
	}

	public ThemisAction setFlag(Boolean b) {
		flag = b;
		return this;
	}

	public ThemisAction setId(long id) {
		this.id = id;
		return this;
	}

	public ThemisAction setReference(Object reference) {
		this.reference = reference;
		return this;
	}

	/**
	 * Unlike from(source), this leaves sourceInfo as it is.
	 */
	public ThemisAction setSource(Object source) {
		this.source = source;
		return this;
	}

	public ThemisAction setWaitForExecution() {
		this.forceWaitForExecution = true;
		return this;
	}

	/**
	 * Formats as "ThemisAction [type,id] code", adding " <- SimpleClassName" and ":info" when a
	 * source is set. Example: PLAN_SAVED with id 42, from a source of class Foo with info x, gives
	 * "ThemisAction [plan,42] 100 <- Foo:x". With no source and no id it gives "ThemisAction
	 * [plan,-1] 100".
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("ThemisAction [");
		s.append(getElementtype());
		s.append(",");
		s.append(getId());
		s.append("] ");
		s.append(this.action);
		if (this.source != null) {
			s.append(" <- ");
			s.append(this.source.getClass().getSimpleName());
			// The note is printed only together with a source, so from(null, info) shows neither.
			if(sourceInfo!=null){
				s.append(":");
				s.append(sourceInfo);
			}
		}
		return s.toString();
	}

}
