/*
 * Holds how a THEMIS observation or location gets its color and turns that choice into concrete
 * colors. Each option fixes one Method when it is built. fromString parses a stored definition of
 * the form keyword:arguments#background#foreground into an option, and toStringDefinition writes
 * one back; equals and hashCode compare those definition strings. The getColor overloads compute a
 * background from either a query record or live location and observation objects. The
 * getForegroundColor overloads derive the text color from that background through the color
 * manager's brightness test.
 */
package at.grid.themis.ontology;

import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.ThemisAttribute;
import at.grid.util.Util;

import java.util.Date;

/**
 * This class manages coloring options for THEMIS essential elements (location,
 * observation).
 */
public class ColorOption {

    /**
     * Different methods to fill the color of observations/locations.
     */
    public static enum Method {

        /**
         * No method is specified.
         */
        NOCOLOR,
        /**
         * A fix color is choosen.
         */
        STATIC,
        /**
         * Observation status determines the color.
         */
        STATUS,
        /**
         * The value of an attribute determines the color.
         */
        ATTRIBUTE,
        /**
         * Observation urgency determines the color.
         */
        URGGENCY;
    }
    /**
     * Default elements of the current project, used by getColor(DataRecord) to find the keytable
     * of a list attribute by its code. They are evaluated once when the class is initialized, so
     * ThemisApplication.getInstance() must already return a loaded project at that point.
     */
    static public CmsObservation obs0 = (CmsObservation) ThemisApplication.getInstance().getProject().getDefaultElement("observation");
    static public CmsLocation loc0 = (CmsLocation) ThemisApplication.getInstance().getProject().getDefaultElement("location");
    /**
     * Integer color constants returned by the coloring methods below; getStaticColor falls back to
     * blue and getStaticForegroundColor to white.
     */
    static public Integer BLUE = -16776961;
    static public Integer LIGHT_GRAY = -4144960;
    static public Integer red = -50384;
    static public Integer lightred = -21591;
    static public Integer green = -11150484;
    static public Integer lightgreen = -4591422;
    static public Integer yellow = -10703;
    static public Integer lightyellow = -4438;
    static public Integer orange = -27392;
    static public Integer lightorange = -9302;
    static public Integer brown = -4947376;
    static public Integer lightbrown = -2902118;
    static public Integer darkblue = -16745729;
    static public Integer blue = -13525505;
    static public Integer lightblue = -5582081;
    static public Integer gray = -6250336;
    static public Integer lightgray = -3618616;
    static public Integer white = -1;
    static public Integer black = -16119286;
    /**
     * Display text returned by toString; it is not part of toStringDefinition, so options that
     * differ only in label are equal.
     */
    String label;
    /**
     * Background for STATIC. fromString also stores the '#' background here for every other
     * method, and toStringDefinition writes it out again.
     */
    Integer staticColor;
    Integer staticForegroundColor;
    Method colorMethod;
    /**
     * Set only by the attribute constructor when it chooses ATTRIBUTE; for STATUS and URGGENCY
     * getAttribute returns null.
     */
    ThemisAttribute attribute;
    Keytable keytable;

    /**
     * Chooses the method from the attribute id: 'done' gives STATUS, 'duedate' gives URGGENCY, and
     * any other id gives ATTRIBUTE, keeping the attribute and the project keytable for its code.
     * The attribute must not be null because its id is read first.
     */
    public ColorOption(String label, ThemisAttribute attribute) {
        if ("done".equals(attribute.getId())) {
            colorMethod = Method.STATUS;
        } else if ("duedate".equals(attribute.getId())) {
            colorMethod = Method.URGGENCY;
        } else {
            this.colorMethod = Method.ATTRIBUTE;
            this.attribute = attribute;
            this.keytable = ThemisApplication.getInstance().getProject().getKeytable(attribute.getCode());
        }
        this.label = label;
    }

    public ColorOption(String label, Integer staticColor) {
        // A null color produces NOCOLOR instead of STATIC, so a definition with a null static
        // background yields an option without color.
        colorMethod = staticColor == null ? Method.NOCOLOR : Method.STATIC;
        this.staticColor = staticColor;
        this.label = label;
    }

    public ColorOption(String label) {
        colorMethod = Method.NOCOLOR;
        this.label = label;
    }

    /**
     * Reverses toStringDefinition. The text is split at '#' into the definition and optional
     * background and foreground parts, then the definition is split at ':' into a keyword and its
     * arguments; the keyword is matched case-insensitively. Null input or an unknown keyword gives
     * a NOCOLOR option. Example: 'Status#5#7' builds a STATUS option from the 'done' attribute and
     * then stores 5 as its background and 7 as its foreground.
     */
    public static ColorOption fromString(String stringDefinition) {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();

        if (stringDefinition == null) {
            return new ColorOption(project.getResourceText("ColorOption.none"));
        }
        String[] colorData = stringDefinition.split("#");
        Integer color = null;
        // The background and foreground come from the second and third '#' parts; parts that are
        // absent stay null and are not applied after the switch.
        if (colorData.length >= 2) {
            color = Util.parseInt(colorData[1], -1);
        }
        Integer foregroundColor = null;
        if (colorData.length >= 3) {
            foregroundColor = Util.parseInt(colorData[2], -1);
        }
        String[] colorDefinition = colorData[0].split(":");

        ColorOption colorOption = null;
        ThemisAttribute attribute = null;
        Integer colorb = null;
        Integer colorf = null;
        switch (colorDefinition[0].toLowerCase()) {
            case "none":
                colorOption = new ColorOption(project.getResourceText("ColorOption.none"));
                break;
            case "urgency":
                attribute = app.getSettings().getObservationAttribute("duedate");
                colorOption = new ColorOption(project.getResourceText("ColorOption.urgency"), attribute);
                break;
            case "status":
                attribute = app.getSettings().getObservationAttribute("done");
                colorOption = new ColorOption(project.getResourceText("ColorOption.status"), attribute);
                break;
            case "static":
                // The literal text 'null' keeps the background null, which makes the color
                // constructor choose NOCOLOR; the optional third part sets the foreground the same
                // way.
                if ("null".equals(colorDefinition[1])) {
                    colorb = null;
                } else {
                    colorb = Util.parseInt(colorDefinition[1], -1);
                }
                colorOption = new ColorOption(project.getResourceText("ColorOption.static"), colorb);
                if (colorDefinition.length > 2) {
                    if ("null".equals(colorDefinition[2])) {
                        colorf = null;
                    } else {
                        colorf = Util.parseInt(colorDefinition[2], -1);
                    }
                    colorOption.setForegroundColor(colorf);
                }
                // static colors are taken from the definition itself, not from the '#' suffix
                return colorOption;
            // The argument has the form target.id. 'observation' or 'location' selects the
            // settings lookup and the label prefix 'B.' or 'G.'. Any other target, an unknown id
            // or a missing or 'null' argument falls back to a NOCOLOR option.
            case "attribute":
                String prefix = "?";
                if (colorDefinition.length == 1 || colorDefinition[1].equalsIgnoreCase("null")) {
                    colorOption = new ColorOption(project.getResourceText("ColorOption.none"));
                } else {
                    String[] attributeDefinition = colorDefinition[1].split("\\.");
                    switch (attributeDefinition[0]) {
                        case "observation":
                            attribute = app.getSettings().getObservationAttribute(attributeDefinition[1]);
                            prefix = "B.";
                            break;
                        case "location":
                            attribute = app.getSettings().getLocationAttribute(attributeDefinition[1]);
                            prefix = "G.";
                    }
                    if (attribute == null) {
                        colorOption = new ColorOption(project.getResourceText("ColorOption.none"));
                    } else {
                        colorOption = new ColorOption(prefix + attribute.getLabel(), attribute);
                    }
                }
                break;
            default:
                colorOption = new ColorOption(project.getResourceText("ColorOption.none"));
                break;
        }
        // The '#' colors are applied after the switch, so none, urgency, status and attribute
        // options also carry them and write them back in toStringDefinition.
        if (color != null) {
            colorOption.setColor(color);
        }
        if (foregroundColor != null) {
            colorOption.setForegroundColor(foregroundColor);
        }
        return colorOption;
    }

    static public int getColorFromString(String color) {
        return ThemisApplication.getInstance().getColorManager().getColorFromString(color);
    }

    /**
     * Gives black text for a background the color manager finds bright and white text otherwise.
     */
    public static Integer getForegroundColor(int background) {
        return ThemisApplication.getInstance().getColorManager().isBright(background) ? black : white;
    }

    @Override
    public boolean equals(Object o) {
        // Compares definition strings, so method, stored colors and the attribute's target and id
        // count, while the label does not; hashCode hashes the same string to stay consistent.
        if (o instanceof ColorOption) {
            return toStringDefinition().equals(((ColorOption) o).toStringDefinition());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return toStringDefinition().hashCode();
    }

    public ThemisAttribute getAttribute() {
        return attribute;
    }

    /**
     * Resolves a background from a record whose columns were filled by a query. A non-null
     * 'colorbackground' column overrides every method. Otherwise URGGENCY maps 'colorlevel' 2 to
     * red and 1 to yellow; any other value, including the default 0 for a missing column, maps to
     * lightgray. STATUS maps an empty 'done' to lightgray, true to green and false to red.
     */
    public Integer getColor(DataRecord dataRecord) {
        Integer directColor = dataRecord.getInt("colorbackground");
        if (directColor != null) {
            return directColor;
        }

        switch (colorMethod) {
            case NOCOLOR:
                return null;
            case STATIC:
                return staticColor;
            case URGGENCY:
                switch (dataRecord.getInt("colorlevel", 0)) {
                    case 2:
                        return red;
                    case 1:
                        return yellow;
                    default:
                        return lightgray;
                }
            case STATUS:
                if (dataRecord.isEmpty("done")) {
                    return lightgray;
                } else {
                    if (dataRecord.getBoolean("done")) {
                        return green;
                    } else {
                        return red;
                    }
                }
            case ATTRIBUTE:
                Keytable keytable = null;
                // Only list attributes are colored. The key id is read from the column named by
                // the attribute's SQL select plus 'id', defaulting to -1. Its color comes from the
                // keytable of the matching key attribute on the default observation or location
                // element. A negative id or a target other than those two gives lightgray.
                if (attribute.getTypeId() == ThemisAttribute.LIST) {
                    Long keytableId = dataRecord.getLong(attribute.getSqlSelect() + "id", -1L);
                    KeyAttribute keyAttribute;
                    switch (attribute.getTarget()) {
                        case ThemisAttribute.OBSERVATION:
                            keyAttribute = obs0.getKeyAttribute(attribute.getCode());
                            keytable = keyAttribute.getKeytable();
                            break;
                        case ThemisAttribute.LOCATION:
                            keyAttribute = loc0.getKeyAttribute(attribute.getCode());
                            keytable = keyAttribute.getKeytable();
                    }
                    if (keytableId == null || keytableId < 0 || keytable == null) {
                        return lightgray;
                    } else {
                        return keytable.getColor(keytableId);
                    }
                } else {
                    return lightgray;
                }
            default:
                return null;
        }
    }

    /**
     * Resolves a background from live element objects instead of a record and has no per-record
     * override. URGGENCY and STATUS return null when no observation is given.
     */
    public Integer getColor(CmsLocation location, CmsObservation observation) {
        switch (colorMethod) {
            case NOCOLOR:
                return null;
            case STATIC:
                return staticColor;
            case URGGENCY:
                if (observation == null) {
                    return null;
                }
                Date duedate = observation.getDateAttribute("duedate").getDate();
                // dueSoon compares the due date with the application's appointment-info date, and
                // overdue compares it with the current time. A missing due date counts as due soon
                // but not overdue. Example: an open, uncontrolled observation that is not of the
                // info type and is past both dates gets level 2 from ThemisColors, and therefore
                // lightred.
                Date referenceTime = ThemisApplication.getInstance().getAppointmentInfoDate();
                boolean dueSoon = duedate == null ? true : duedate.before(referenceTime);
                boolean overdue = duedate == null ? false : duedate.before(new Date());
                int level = ThemisColors.getObservationColorLevel((int) observation.getKeyAttribute("type").getId(), observation.isControlledInCurrentEvent(), observation.isDone(), dueSoon, overdue);

                switch (level) {
                    case 0:
                        return green;
                    case 1:
                        return yellow;
                    case 2:
                        return lightred;
                    default:
                        return null;
                }
            case STATUS:
                if (observation == null) {
                    return null;
                }
                long typeId = observation.getKeyAttribute("type").getId();
                // Check and info observations get no status color; other types are green once done
                // and red otherwise.
                if (typeId == CmsObservation.TYPE_CHECK || typeId == CmsObservation.TYPE_INFO) {
                    return null;
                }

                return observation.isDone() ? green : red;
            // Reads the key attribute named by the attribute's code from the element matching its
            // target, which must then be non-null, and colors it from that key's keytable. Without
            // a key attribute the method falls through to null.
            case ATTRIBUTE:
                KeyAttribute attrValue;
                switch (attribute.getTarget()) {
                    case ThemisAttribute.OBSERVATION:
                        attrValue = observation.getKeyAttribute(attribute.getCode());
                        break;
                    case ThemisAttribute.LOCATION:
                        attrValue = location.getKeyAttribute(attribute.getCode());
                        break;
                    default:
                        attrValue = null;
                }
                if (attrValue != null) {
                    return attrValue.getKeytable().getColor(attrValue.getId());
                }
        }
        return null;
    }

    /**
     * For computed methods the text color follows the computed background: black on a bright or
     * missing background and white on a dark one. NOCOLOR uses black, and STATIC returns the
     * stored foreground, which may be null.
     */
    public Integer getForegroundColor(DataRecord dataRecord) {
        switch (colorMethod) {
            case NOCOLOR:
                return black;
            case STATIC:
                return staticForegroundColor;
            case URGGENCY:
            case STATUS:
            case ATTRIBUTE:
                Integer bg = getColor(dataRecord);
                if (bg == null) {
                    return black;
                }
                return ThemisApplication.getInstance().getColorManager().isBright(bg) ? black : white;
        }
        return black;
    }

    /**
     * Applies the same rule as the record overload, using the background from getColor(location,
     * observation).
     */
    public Integer getForegroundColor(CmsLocation location, CmsObservation observation) {
        switch (colorMethod) {
            case NOCOLOR:
                return black;
            case STATIC:
                return staticForegroundColor;
            case URGGENCY:
            case STATUS:
            case ATTRIBUTE:
                Integer bg = getColor(location, observation);
                if (bg == null) {
                    return black;
                }
                return ThemisApplication.getInstance().getColorManager().isBright(bg) ? black : white;
        }
        return black;
    }

    public ColorOption.Method getMethod() {
        return colorMethod;
    }

    public Integer getStaticColor() {
        // Falls back to blue when no background is stored, so toStringDefinition always writes a
        // concrete number; getStaticForegroundColor does the same with white.
        return staticColor == null ? ColorOption.blue : staticColor;
    }

    public Integer getStaticForegroundColor() {
        return staticForegroundColor == null ? ColorOption.white : staticForegroundColor;
    }

    public void setColor(Integer color) {
        this.staticColor = color;
    }

    public void setForegroundColor(Integer color) {
        this.staticForegroundColor = color;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Writes the keyword, any ':' arguments, then '#background#foreground' using the fallbacks
     * above. Example: a STATIC option with background 5 and no foreground gives 'static:5:W#5#W',
     * where W is the value of white. An attribute option writes 'attribute:' followed by its
     * target code and id, or 'null'.
     */
    public String toStringDefinition() {
        String suffix = "#" + getStaticColor() + "#" + getStaticForegroundColor();
        if (getMethod() == ColorOption.Method.NOCOLOR) {
            return "none" + suffix;
        }
        switch (getMethod()) {
            case STATIC:
                return "static:" + getStaticColor() + ":" + getStaticForegroundColor() + suffix;
            case URGGENCY:
                return "urgency" + suffix;
            case STATUS:
                return "status" + suffix;
            case ATTRIBUTE:
                ThemisAttribute theAttribute = getAttribute();
                return "attribute:" + (theAttribute == null ? "null" : theAttribute.getTargetCode() + "." + theAttribute.getId()) + suffix;
        }
        return "none" + suffix;
    }

    /**
     * Copies the source's method, background, label, attribute and keytable into this instance in
     * place, so code holding a reference to this object sees the new settings.
     */
    public void update(ColorOption source) {
        this.colorMethod = source.colorMethod;
        this.staticColor = source.staticColor;
        this.label = source.label;
        this.attribute = source.attribute;
        this.keytable = source.keytable;
    }
}
