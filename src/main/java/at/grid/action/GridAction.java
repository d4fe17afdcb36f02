package at.grid.action;

/**
 * Event class, represents standard EventObject.
 * 
 */
public class GridAction {
	/**
	 * Test action.
	 */
	public static final GridAction TEST_ACTION = new GridAction(0, "");

	private static long idcounter = 0;

	/** Action Type ID. */
	private int action = 0;

	/** Reference Object. */
	private Object reference = null;

	/** Identifies the type of element for which this action is useful. */
	private String elementtype;

	/** The action ID, -1 unless set. */
	private long id;

	/** Short String representation of the source Object, eg for messages. */
	private String source;

	/**
	 * Constructs an Action with a default (empty) elementtype and with a
	 * default (invalid, -1) ID.
	 * 
	 * @param action
	 *            the action Type ID.
	 */
	public GridAction(int action) {
		this(action, "");
	}

	/**
	 * Constructs an Action with a given elementtype and with a default
	 * (invalid, -1) ID.
	 * 
	 * @param action
	 *            the action Type ID.
	 * @param elementtype
	 *            the type of element for which this action is useful, provide
	 *            an empty String to mark default Actions.
	 */
	public GridAction(int action, String elementtype) {
		this.action = action;
		this.elementtype = elementtype;
		id = -1;
		source = null;
	}

	/**
	 * Exact, case-sensitive match against the element type; an empty element type marks default
	 * actions, and a null one makes this throw.
	 */
	public boolean dealsWith(String string) {
		return elementtype.equals(string);
	}

	/**
	 * Uses the runtime class's simple name, so source must not be null; e.g. an object of class
	 * Cell with name "a1" gives "Cell: a1". Returns this for chaining.
	 */
	public GridAction from(Object source, String objectName) {
		this.source = source.getClass().getSimpleName() + ": " + objectName;
		return this;
	}

	public String getElementtype() {
		return elementtype;
	}

	public long getId() {
		return id;
	}

	public Object getReference() {
		return reference;
	}

	/**
	 * Compares only the action type ID; element type, id, reference and source are ignored.
	 */
	public boolean is(GridAction action) {
		return this.action == action.action;
	}

	public GridAction setElementtype(String elementtype) {
		this.elementtype = elementtype;
		return this;
	}

	public GridAction setId(long id) {
		this.id = id;
		return this;
	}

	public GridAction setReference(Object object) {
		reference = object;
		return this;
	}

	/**
	 * A fresh new GridAction(0) prints as "GRID Action [,-1] 0"; the " <- source" part appears
	 * only after from().
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GRID Action [");
		sb.append(getElementtype());
		sb.append(",");
		sb.append(getId());
		sb.append("] ");
		sb.append(action);
		if (source != null) {
			sb.append(" <- ");
			sb.append(source);
		}
		return sb.toString();
	}
}
