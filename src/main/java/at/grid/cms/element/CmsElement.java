/*
 * Represents one content element whose values live in attribute objects. A fixed set of meta
 * attributes is created in initialise, and data attributes are built by reflection from an XML
 * specification; both are indexed by code in one shared map. An element is filled by create (from
 * a stored record), by load (delegated to the datastorage) or by one of the update overloads
 * (request, map, XML, another element), and is then written by save. save checks permissions,
 * stamps last-edit data, verifies required values and re-saves queued related elements. Change
 * detection compares an MD5 of attribute values with a snapshot taken after creation, load or
 * save, and the trash, remove, copy and render paths call protected hook methods that subclasses
 * override.
 */
package at.grid.cms.element;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.ButtonAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.attribute.FloatAttribute;
import at.grid.cms.attribute.IntegerAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.LongAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.SectionAttribute;
import at.grid.cms.attribute.TextAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.CmsPermission;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.servlet.CmsRequest;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The CmsElementPermission getters near the bottom (getCreatorId, getOwnerId, getReadAccess,
 * getWriteAccess) read meta attributes, so those attributes must exist before this object is
 * handed to CmsPermission.check; initialise creates them. clone relies on Object.clone, which
 * copies field references, so a clone shares the attribute lists, the map and the attribute
 * objects with its source.
 */
public class CmsElement implements CmsElementPermission, Cloneable {

    /**
     * These codes are the keys used in the attribute map. setMetaAttributeValue adds the "meta_"
     * prefix, so a short code such as "trash" resolves to META_TRASH. The group and user constants
     * do not follow their names: META_GROUPID is "meta_idgroup" and META_USERID is "meta_iduser".
     */
    public static final String META_CREATED = "meta_created";
    public static final String META_ELEMENTTYPE = "meta_elementtype";
    public static final String META_GROUPID = "meta_idgroup";
    public static final String META_GROUPNAME = "meta_idgroup_name";
    public static final String META_ID = "meta_id";
    public static final String META_LANG = "meta_lang";
    public static final String META_LASTEDIT = "meta_lastedit";
    public static final String META_LASTEDITBY = "meta_lasteditby";
    /**
     * The same text is the name of the extra child that toJDOMElement adds to the meta block,
     * filled with the current user's username.
     */
    public static final String META_LASTEDIT_USERNAME = "meta_lastedit_username";
    public static final String META_MASTERLANG = "meta_masterlang";
    public static final String META_MIGRATEELEMENT = "meta_migrateelement";
    public static final String META_ORIGMD5 = "meta_origmd5";
    public static final String META_READACCESS = "meta_readaccess";
    public static final String META_STATUS = "meta_status";
    public static final String META_TRASH = "meta_trash";
    public static final String META_USERID = "meta_iduser";
    public static final String META_USERNAME = "meta_iduser_name";
    public static final String META_WRITEACCESS = "meta_writeaccess";

    /**
     * Permission levels passed to CmsPermission.check and stored in the read and write access key
     * attributes. setReadPermission and setWritePermision accept only values from 1 to 4, and
     * parseAccessSetting maps property words onto these constants.
     */
    public static final int PERMISSION_EVERYONE = 1;
    public static final int PERMISSION_AUTHENTICATED = 2;
    public static final int PERMISSION_GROUP = 3;
    public static final int PERMISSION_CREATOR = 4;

    /**
     * Indexes meta and data attributes together by code. addAttribute and addMetaAttribute keep it
     * in step with the two lists, and both creation paths first test getAttribute so that a code
     * is never registered twice.
     */
    private HashMap<String, CmsAttribute> map = new HashMap<String, CmsAttribute>();
    /**
     * Meta attributes in the order initialise adds them. getAttributes lists this list first,
     * which also sets the order used by getMD5, getTitle and toJDOMElement.
     */
    private ArrayList<CmsAttribute> meta = new ArrayList<CmsAttribute>();
    /**
     * Data attributes from the specification, in specification order. Rendering, verify, copy and
     * the update overloads all iterate this list.
     */
    private ArrayList<CmsAttribute> attributes = new ArrayList<CmsAttribute>();
    /**
     * Starts as an empty "elementtype" element. initialise replaces it when given a non-null
     * specification, and createAttributes with fromAppdesc appends copies of later attribute
     * definitions to it.
     */
    protected Element specification = new Element("elementtype");
    private String elementcode;
    private String title;
    /**
     * Set only after a successful remove. From then on copy, save, reload and
     * saveCopyWithoutRelations throw IllegalAccessError.
     */
    boolean removed = false;
    /**
     * True after initialise and whenever setId changes the id. It becomes false after a load that
     * yields a positive id and after every save, and remove does nothing while it is true.
     */
    boolean newElement = false;
    boolean saved = false;
    /**
     * When true, hasChanged reports a change without comparing hashes. setSaved(false) sets it,
     * and save leaves it equal to its ignoreRelations argument.
     */
    boolean changed = false;
    /**
     * Ids of other elements whose relations were altered by the migrate button. save loads and
     * force-saves each one after saving this element, then empties the list.
     */
    ArrayList<Long> pendingSaveIds = new ArrayList<Long>();
    /**
     * Holds the ignoreRelations argument only while save runs and is reset to false before save
     * returns.
     */
    public boolean ignoreRelationsDuringSave = false;
    ArrayList<ElementUpdateListener> updateListeners = new ArrayList<ElementUpdateListener>();
    protected boolean allowComments = false;
    protected ArrayList<CmsComment> comments = new ArrayList<CmsComment>();
    private String lang;
    protected CmsApplication application;
    protected String summaryFields;
    protected String titleFields;
    private String tablename;
    /**
     * The status, warning and error messages use null to mean "no message", which is what the
     * matching has-methods test. verify places its list of missing values in statusmessage.
     */
    private String statusmessage = null;
    private String warningmessage = null;
    private String errormessage = null;
    private UUID uuid;
    /**
     * Baseline hash for hasChanged. It is set by createNewInstance, by load, at the end of save
     * and by updateMD5.
     */
    private String md5 = null;
    private long id;
    /**
     * Source id of imported content, taken from the other element or from the XML meta block
     * during update, and from update_meta.
     */
    private long originalId;
    private CmsUser currentUser;
    private String hierarchyattributes;

    /**
     * Flags the attribute as metadata before storing it, then adds it to the meta list only, so
     * meta attributes never appear in getDataAttributes.
     */
    private void addMetaAttribute(CmsAttribute att) {
        att.setMetdata();
        meta.add(att);
        map.put(att.getCode(), att);
    }

    /**
     * Sorts by one attribute's value. The rules are in AttributeComparator at the end of the
     * class.
     */
    public static Comparator<CmsElement> attributeComparator(String attributecode) {
        return new AttributeComparator(attributecode);
    }

    /**
     * Builds a one-row toolbar whose icons call objectname.updateElement() and then
     * objectname.show(id, mode). Trash, edit and copy need PERMISSION_AUTHENTICATED and view needs
     * PERMISSION_EVERYONE. Because every icon floats right, the first icon appended (trash) ends
     * up rightmost.
     */
    private String getButtonsAsHtml(String objectname) {
        String resourcetag = application.getResourceUrl();
        StringBuffer html = new StringBuffer();
        html.append("<table width=\"100%\">");
        html.append("<tr style=\"background:#AAAAAA\">");
        html.append("<td align=\"right\" >");
        if (CmsPermission.check(getElement(), currentUser, PERMISSION_AUTHENTICATED)) {
            html.append("<img style=\"float:right\" onclick=\"" + objectname + ".updateElement();" + objectname + ".show(" + getId() + ",'trash')\" src=\"" + resourcetag + "buttons/ele_trash.gif\">");
        }
        if (CmsPermission.check(getElement(), currentUser, PERMISSION_AUTHENTICATED)) {
            html.append("<img style=\"float:right\" onclick=\"" + objectname + ".updateElement();" + objectname + ".show(" + getId() + ",'edit')\" src=\"" + resourcetag + "buttons/ele_edit.gif\">");
        }
        if (CmsPermission.check(getElement(), currentUser, PERMISSION_EVERYONE)) {
            html.append("<img style=\"float:right\" onclick=\"" + objectname + ".updateElement();" + objectname + ".show(" + getId() + ",'view')\" src=\"" + resourcetag + "buttons/ele_view.gif\">");
        }
        if (CmsPermission.check(getElement(), currentUser, PERMISSION_AUTHENTICATED)) {
            html.append("<img style=\"float:right\" onclick=\"" + objectname + ".updateElement();" + objectname + ".show(" + getId() + ",'copy')\" src=\"" + resourcetag + "buttons/ele_copy.gif\">");
        }
        html.append("</td></tr>");
        html.append("</table>");
        return html.toString();
    }

    private CmsElement getElement() {
        return this;
    }

    /**
     * Filters a list down to attributes reporting the KEY type. The cast assumes that every such
     * attribute is a KeyAttribute instance.
     */
    private ArrayList<KeyAttribute> getKeyAttributes(ArrayList<CmsAttribute> allAttributes) {
        ArrayList<KeyAttribute> keyAtts = new ArrayList<KeyAttribute>();
        for (CmsAttribute a : allAttributes) {
            if (a.isOfType(CmsAttribute.KEY)) {
                keyAtts.add((KeyAttribute) a);
            }
        }
        return keyAtts;
    }

    /**
     * Orders elements by ascending id. For example, ids 7 and 12 give a negative result, so 7
     * comes first.
     */
    public static Comparator<CmsElement> idComparator() {
        return new Comparator<CmsElement>() {

            @Override
            public int compare(CmsElement a, CmsElement b) {
                return new Long(a.getId()).compareTo(new Long(b.getId()));
            }
        };
    }

    /**
     * Runs a search limited to the given element codes with the meta columns selected, and emits
     * one option per record. The option value is the record's meta_id and the label is its
     * HTML-escaped meta_title.
     */
    public static String listAsSelect(CmsApplication app, String id, String name, Set<String> elementcodes, CmsUser user) {
        StringBuffer html = new StringBuffer();
        CmsSqlSearch search = new CmsSqlSearch(app, user);
        search.addSelectMeta();
        search.setElementtypes(elementcodes);
        List<DataRecord> l = search.search().getResult();
        html.append("<select id=\"" + id + "\" name=\"" + name + "\">");
        for (DataRecord r : l) {
            html.append("<option value=" + r.get("meta_id") + ">" + CmsApplication.escapeHtml(r.get("meta_title")) + "</option>");
        }
        html.append("</select>");
        return html.toString();
    }

    /**
     * Loads only the summary first, so that a missing element or a user lacking
     * PERMISSION_AUTHENTICATED stops the call before the full element is loaded. setTrash then
     * checks again against the loaded element's own current user, and its error text is not passed
     * back.
     */
    public static void moveToTrash(CmsApplication application, long id, CmsUser user) {

        CmsElementSummary summary = application.getDatastorage().loadElementSummary(id, user);
        if (summary == null) {
            return;
        }

        if (!CmsPermission.check(summary, user, PERMISSION_AUTHENTICATED)) {
            return;
        }

        summary.getElement().moveToTrash();
    }

    /**
     * Performs no permission check of its own and relies on the check inside setTrash. A non-null
     * return from moveToTrash is logged as a warning rather than returned.
     */
    @Deprecated
    public static void moveToTrash(CmsElementSummary summary) {

        CmsElement element = summary.getElement();
        if (element == null) {
            return;
        }

        String err = element.moveToTrash();

        if (err != null) {
            summary.getApplication().getLogger().log(Level.WARNING, "An error occured during TRASH: " + err);
        }
    }

    /**
     * A missing element is ignored. remove() also calls this for each related element it cascades
     * to, so the cascade follows each related element's own relations in turn.
     */
    public static void remove(CmsApplication application, long elementId, CmsUser user) {
        CmsElement e = application.loadElement(elementId, user);
        if (e != null) {
            e.remove();
        }

    }

    /**
     * Any error text returned by setTrash, such as the no-permission message, is only logged.
     */
    public static void restoreFromTrash(CmsElementSummary summary) {
        String err = summary.getElement().setTrash(false);
        if (err != null) {
            summary.getApplication().getLogger().log(Level.WARNING, "An error occured during UNTRASH: " + err);
        }
    }

    /**
     * Returns null on success or the localized no-permission text. The order is: before-hook, the
     * in-memory meta_trash value (so isTrash agrees at once), the storage trash flag and last-edit
     * stamp, then the after-hook. Neither hook runs when the permission check fails.
     */
    private String setTrash(boolean status) {

        if (!CmsPermission.check(this, getCurrentUser(), PERMISSION_AUTHENTICATED)) {
            return application.getResourceText("core.message.no_permission", getCurrentUser().getCurrentLocale());
        }

        if (status) {
            beforeTrash();
        }
        else {
            beforeRestore();
        }

        setMetaAttributeValue("trash", status ? "true" : "false");

        getApplication().getDatastorage().setElementTrash(this, status);
        getApplication().getDatastorage().setElementLastEdit(id, getCurrentUser());

        if (status) {
            afterTrash();
        }
        else {
            afterRestore();
        }
        return null;
    }

    public static Comparator<CmsElement> titleComparator() {

        return new Comparator<CmsElement>() {

            private String prep(String s) {
                s = s.toLowerCase();
                s = s.replace('\u00e4', 'a');
                s = s.replace('\u00f6', 'o');
                s = s.replace('\u00fc', 'u');
                s = s.replace('\u00df', 's');
                s = s.replace('\u00e9', 'e');
                s = s.replace('\u00e8', 'e');
                return s;
            }

            @Override
            public int compare(CmsElement a, CmsElement b) {
                return prep(a.getTitle()).compareToIgnoreCase(prep(b.getTitle()));
            }
        };
    }

    /**
     * Looks the property up with the given default and matches it case-insensitively. For example,
     * "Authenticated" gives 2 and "owner" gives PERMISSION_GROUP (3). Any other text is logged and
     * also falls back to PERMISSION_GROUP.
     */
    protected int parseAccessSetting(String propertycode, String defaultvalue) {

        String value = getApplication().getProperty(propertycode, defaultvalue);

        if ("public".equalsIgnoreCase(value)) {
            return PERMISSION_EVERYONE;
        }

        if ("authenticated".equalsIgnoreCase(value)) {
            return PERMISSION_AUTHENTICATED;
        }

        if ("owner".equalsIgnoreCase(value)) {
            return PERMISSION_GROUP;
        }

        if ("creator".equalsIgnoreCase(value)) {
            return PERMISSION_CREATOR;
        }

        getApplication().getLogger().warning("Cannot read identify access setting: " + value);

        return PERMISSION_GROUP;
    }

    /**
     * Hook that createNewInstance calls right after initialise; initialise itself does not call
     * it.
     */
    protected void afterInitialise() {
    }

    /**
     * Performs no duplicate check; createAttributes checks for an existing code before calling
     * this.
     */
    protected void addAttribute(CmsAttribute att) {
        attributes.add(att);
        map.put(att.getCode(), att);
    }

    /**
     * Called with the view mode at the start of toHtml, and with "view" at the start of
     * toJDOMElement.
     */
    protected void beforeRender(String type) {
    }

    /**
     * Final dispatcher for button attributes. It handles the built-in migrate button and then
     * always passes the code to actionButtonLocal, so subclasses see every press, including the
     * migrate one.
     */
    public final void actionButton(String code) {

        if ("meta_migratebutton".equals(code)) {
            // move the related elements of the referenced element over to this element
            long id = getRelationAttribute(CmsElement.META_MIGRATEELEMENT).getFirstElementId();
            // Only a non-negative id leads to any work. The chosen element is loaded with this
            // element's current user and becomes the source of the relations that are moved.
            if (id >= 0) {
                CmsElement trgt = getApplication().loadElement(id, getCurrentUser());
                for (RelationAttribute source_rel : getRelationAttributes()) {
                    RelationAttribute trgt_rel = trgt.getRelationAttribute(source_rel.getCode());
                    ArrayList<Long> ids = new ArrayList<Long>();
                    // Relations are moved only when the other element has a relation with the same
                    // code, and this element's relation is either empty or is neither single nor
                    // isSizeOne. So a single relation that already holds a value keeps it.
                    if ((trgt_rel != null) && (source_rel.isEmpty() || (!source_rel.isSingle() && !source_rel.isSizeOne()))) {
                        for (CmsElementSummary s : trgt_rel.getElements()) {
                            source_rel.add(s);
                            ids.add(s.getId());
                            // Each moved element is queued once in pendingSaveIds, so the next
                            // save of this element re-saves it after the link has changed.
                            if (!pendingSaveIds.contains(s.getId())) {
                                pendingSaveIds.add(s.getId());
                            }
                        }
                        // Deletion from the other element runs in a second pass, so that element's
                        // list stays unchanged while getElements is being iterated.
                        for (Long i : ids) {
                            trgt_rel.delete(i);
                        }
                    }
                }

                // The other element is saved at once with force, which skips its permission and
                // verify checks. This element is not saved here; its new relations are written on
                // its next save.
                trgt.save(true);
            }
        }

        actionButtonLocal(code);
    }

    /**
     * receives the event of a pressed button
     *
     * @param attcode
     */
    public void actionButtonLocal(String attcode) {
    }

    /**
     * not implemented, only logs a message
     *
     * @param parent
     */
    public void addAttributesFromParent(CmsElement parent) {
        application.getLogger().log(Level.INFO, "Method addAttributeFromParent not implemented!");
    }

    /**
     * adds a comment item to the element
     *
     * @param comment
     */
    public void addComment(CmsComment comment) {
        comments.add(comment);
    }

    /**
     * Listeners run at the end of the request, map, XML and element-copy update overloads, after
     * setSaved(false). The no-argument update does not notify them.
     */
    public void addUpdateListener(ElementUpdateListener listener) {
        updateListeners.add(listener);
    }

    /**
     * The two-argument form passes local as false. update(Element, ZipFile) calls the
     * three-argument form with true for every entry of each relation's id mapping.
     */
    public void applyIdMapping(long oldid, long newid) {
        applyIdMapping(oldid, newid, false);
    }

    public void applyIdMapping(long oldid, long newid, boolean local) {
        // hook for subclasses to apply an id mapping to their attributes
    }

    /**
     * Runs first in create(record), before the id, UUID and values are set.
     */
    protected void beforeCreate() {
    }

    protected void afterRender(String type) {
    }

    /**
     * Runs after the datastorage write and before the queued pendingSaveIds elements are saved.
     */
    protected void afterSave() {
    }

    /**
     * This method should be implemented in the application and check the
     * permission of the current user on this specific element.
     *
     * @param permission - an integer value defining the permission
     * @return - true if the current user has that permission on this element,
     * false otherwise.
     */
    public boolean checkPermission(int permission) {
        // save requires both this method and CmsPermission.check to allow PERMISSION_AUTHENTICATED
        // unless it is forced. Returning true here leaves the decision to CmsPermission.check.
        return true;
    }

    /**
     * Clears data attributes only, so id, owner, dates and other meta values survive.
     * setSaved(false) also marks the element as changed. reload uses this before loading, and
     * create uses it after a failure.
     */
    public void clear() {
        /* Remove all attribute values */
        for (CmsAttribute a : attributes) {
            a.clear();
        }
        setSaved(false);
    }

    /**
     * Hook for element types whose data depends on them (uploads, histories, plannings); does
     * nothing here.
     */
    protected void clearDependentData() {
    }

    public void clearErrormessage() {
        errormessage = null;
    }

    public void clearStatusmessage() {
        statusmessage = null;
    }

    public void clearWarningmessage() {
        warningmessage = null;
    }

    @Override
    public CmsElement clone() {
        // The class implements Cloneable, so Object.clone succeeds here and the catch branch is
        // not taken. The clone shares its attributes, whose parent stays the original until setId
        // is called with a different id.
        try {
            return (CmsElement) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            application.getLogger().log(Level.SEVERE, "CmsElement not clonable", ex);
        }

        return null;
    }

    /**
     * compares the content of this element with the other element
     *
     * @param element
     * @return true, if the content of both elements is the same
     */
    public boolean compareContent(CmsElement element) {

        // Compares the element code and then each data attribute with the attribute of the same
        // code in the other element, using equals. Meta attributes are ignored, so a copy with a
        // new id and new dates still compares equal. Attributes that exist only in the other
        // element are not examined.
        if (element == null) {
            return false;
        }

        if (!element.getElementcode().equals(getElementcode())) {
            return false;
        }

        for (CmsAttribute a : getDataAttributes()) {
            if (!a.equals(element.getAttribute(a.getCode()))) {
                return false;
            }
        }

        return true;
    }

    public CmsElement copy() {
        return copy(new ArrayList<String>());
    }

    /**
     * Splits on commas without trimming. "title,summary" excludes both codes, but "title, summary"
     * excludes "title" and " summary", so the second code does not match.
     */
    public CmsElement copy(String exclude) {
        return copy(new ArrayList<String>(Arrays.asList(exclude.split(","))));
    }

    /**
     * Builds an unsaved element of the same code through the application factory. The copy gets a
     * fresh id from the "idelement" sequence and a new random UUID, so isSameElement and storage
     * treat it as separate. Only data attribute values are copied, by code, so meta values come
     * from the new instance's own creation. The prepareCopy and finishCopy hooks surround the
     * copying.
     */
    public CmsElement copy(ArrayList<String> exclude) {

        // create an empty new element and
        // copy over all attributes from the old to the new element
        if (isRemoved()) {
            throw new IllegalAccessError("The element has been removed and is no longer available");
        }

        CmsElement newElement = getApplication().createElement(getElementcode(), getCurrentUser());
        newElement.prepareCopy();
        newElement.setId(newElement.createId());
        newElement.uuid = UUID.randomUUID();

        for (CmsAttribute a : getDataAttributes()) {

            if (exclude.contains(a.getCode()) || exclude.contains(a.getCode())) {
                continue;
            }

            CmsAttribute natt = newElement.getAttribute(a.getCode());
            natt.copyFrom(a);
        }

        newElement.finishCopy();

        return newElement;
    }

    /**
     * Fills this element from a stored record and marks it saved. Meta values are read first, then
     * the virtual group and user names are resolved, then data attributes are read, each in its
     * own try so that one bad value is logged without stopping the others. Any other exception
     * clears the data attributes and logs it, which leaves the element partly filled.
     * setSaved(true) does not reset the changed flag.
     */
    public void create(DataRecord record, CmsUser user, boolean migrationMode) {

        try {
            new Date().getTime();
            elementcode.equalsIgnoreCase("location");

            beforeCreate();

            setId(record.getLong(META_ID));
            String tuuid = record.getString("meta_uuid");
            // A null or empty stored UUID is replaced by a new random one. A malformed one makes
            // UUID.fromString throw IllegalArgumentException, which the outer catch handles by
            // clearing the element.
            uuid = (tuuid == null) || ("".equals(tuuid)) ? UUID.randomUUID() : UUID.fromString(tuuid);
            lang = record.getString(META_LANG);

            // prefill the record with the elementtype
            record.setMetaElementtype(getElementcode());

            // first load the meta attributes
            for (CmsAttribute a : meta) {
                if (a.isVirtual()) {
                    continue;
                }
                a.setValue(record, true);
            }

            // META_GROUPNAME and META_USERNAME are virtual and were skipped above. They are filled
            // by passing the group and user ids just read to checkGroup and checkUser and storing
            // what those return.
            setAttributeValue(META_GROUPNAME, getApplication().getDatastorage().checkGroup(getLongAttribute(META_GROUPID).getLong()));

            setAttributeValue(META_USERNAME, getApplication().getDatastorage().checkUser(getLongAttribute(META_USERID).getLong()));

            // load further attributes
            for (CmsAttribute a : attributes) {
                try {
                    if (a.isVirtual()) {
                        continue;
                    }
                    a.setValue(record, true);
                }
                catch (Exception e) {
                    getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
                }

            }

            // currentUser is assigned only after all values are loaded, so code running inside
            // setValue still sees the previous user.
            currentUser = user;
            postLoad();
            setSaved(true);
        }
        catch (Exception e) {
            clear();
            getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Builds one attribute per "attribute" child and skips any code that is already present, so
     * repeated calls do not duplicate attributes. With fromAppdesc, the XML attributes (not the
     * children) of each definition are copied into a new element appended to the specification, so
     * the specification also lists later additions.
     */
    public void createAttributes(Element root, boolean fromAppdesc) {
        // create the attributes
        for (Element attr : (List<Element>)root.getChildren("attribute")) {
            if (getAttribute(attr.getAttributeValue("code")) != null) {
                continue;
            }
            if (fromAppdesc) {
                Element s = new Element(attr.getName());
                for (Attribute source : (List<Attribute>)attr.getAttributes()) {
                    s.setAttribute(source.getName(), source.getValue());

                }

                specification.addContent(s);
            }

            CmsAttribute att = null;

            String type = attr.getAttributeValue("type");
            String classname = attr.getAttributeValue("class");

            // Without an explicit class, the name is derived from the type with its first letter
            // upper-cased and the rest lower-cased. For example, "relation" and "RELATION" both
            // give at.grid.cms.attribute.RelationAttribute. Each definition therefore needs a
            // class or a type.
            if(classname==null) {
                classname = "at.grid.cms.attribute." + type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase() + "Attribute";
            }

            try {

                Class attrclass = Class.forName(classname);
                // Every attribute class must offer a public constructor taking (CmsApplication,
                // CmsElement, Element). Any reflection failure is logged and turned into an Error,
                // which stops element construction.
                Constructor c = attrclass.getConstructor(CmsApplication.class, CmsElement.class, Element.class);
                att = (CmsAttribute) c.newInstance(getApplication(), this, attr);

            }
            catch (Exception e) {
                getApplication().getLogger().log(Level.SEVERE, "FAILURE: " + e.getMessage(), e);
                throw new Error("Application error, unable to continue: " + e.getMessage());
            }

            if (att != null) {
                addAttribute(att);
            }
        }
    }

    /**
     * Each call takes the next value of the "idelement" sequence from the datastorage.
     */
    public long createId() {
        return application.getDatastorage().createId("idelement");
    }

    public CmsElement createNewInstance(CmsApplication app, Element element, CmsUser author) {
        return createNewInstance(app, element, author, createId());

    }

    /**
     * Creates a sibling of the same runtime class through its accessible no-argument constructor,
     * initialised with this object's own specification. The element argument is used only for the
     * class name quoted in log messages. setCurrentUser already calls setCreation, and setCreation
     * runs again after setId. The MD5 baseline taken last makes a new element report no change
     * until it is edited.
     */
    public CmsElement createNewInstance(CmsApplication app, Element element, CmsUser author, long id) {

        CmsElement e = null;
        String classname = element.getAttributeValue("class");

        try {
            e = getClass().newInstance();
        }
        catch (InstantiationException ex) {
            getApplication().getLogger().log(Level.SEVERE, "Class '" + element.getAttributeValue("class") + "' could not be instantiated", ex);
        }
        catch (IllegalAccessException ex) {
            getApplication().getLogger().log(Level.SEVERE, "Empty constructor for class '" + element.getAttributeValue("class") + "' could not be accessed", ex);
        }

        e.initialise(app, author, id, specification);
        e.afterInitialise();
        e.uuid = UUID.randomUUID();
        e.setCurrentUser(author);
        e.setId(id);
        e.setCreation(author);
        e.postCreate();
        e.md5 = e.getMD5();
        return e;
    }

    /**
     * Uses this element as the prototype, reusing its application and specification.
     */
    public CmsElement createNewInstance(CmsUser author, long id) {
        return createNewInstance(application, specification, author, id);
    }

    public UUID createNewUUID() {
        uuid = UUID.randomUUID();
        return uuid;
    }

    /**
     * Runs on the new instance in copy and saveCopyWithoutRelations, before its id and UUID are
     * replaced.
     */
    protected void prepareCopy() {
    }

    /**
     * Hook for element types that bring back stored settings; does nothing here.
     */
    public void reapply() {
    }

    public boolean doAllowComments() {
        return allowComments;
    }

    /**
     * Runs in copy after all data values are copied, before the copy is returned unsaved.
     */
    protected void finishCopy() {
    }

    /**
     * Called at the start of the request and map updates and by preUpdateElement. onPostUpdate is
     * reached through postUpdateElement, which also calls it on subelements.
     */
    protected void onPreUpdate() {
    }

    protected void onPostUpdate() {
    }

    public CmsApplication getApplication() {
        return application;
    }

    /**
     * Returns null for an unknown code. Meta and data codes share this one lookup.
     */
    public CmsAttribute getAttribute(String code) {
        return map.get(code);
    }

    /**
     * Returns the distinct data attribute groups in first-seen order, followed by "_meta", then
     * "_workflow" and "_comments" when they are enabled. For example, groups main, main, extra
     * give [main, extra, _meta]. With no data attributes the first entry is "_meta", which is what
     * "_first" then resolves to.
     */
    public ArrayList<String> getAttributeGroups() {
        ArrayList<String> groups = new ArrayList<String>();

        for (CmsAttribute a : attributes) {
            if (!groups.contains(a.getAttributegroup())) {
                groups.add(a.getAttributegroup());
            }
        }

        groups.add("_meta");
        if (getApplication().supportWorkflow()) {
            groups.add("_workflow");

        }

        if (doAllowComments()) {
            groups.add("_comments");

        }

        return groups;
    }

    /**
     * The three pseudo codes get localized labels from the resource texts in the current user's
     * locale. Any other code uses its attribute's label, and an unknown code comes back unchanged.
     */
    public String getAttributeLabel(String attcode) {
        if ("meta_id".equals(attcode)) {
            return this.application.getResourceText("core.attribute.meta_id", getCurrentUser().getCurrentLocale());
        }

        if ("meta_title".equals(attcode)) {
            return this.application.getResourceText("core.attribute.meta_title", getCurrentUser().getCurrentLocale());
        }

        if ("meta_summary".equals(attcode)) {
            return this.application.getResourceText("core.attribute.meta_summary", getCurrentUser().getCurrentLocale());
        }

        if (hasAttribute(attcode)) {
            return getAttribute(attcode).getLabel();
        }

        return attcode;
    }

    /**
     * The multikey getters return null and log a warning when the code is unknown or not MULTIKEY.
     * getKeys is given the element's language.
     */
    public String[] getAttributeMultikeyKeys(String code) {

        CmsAttribute att = getAttribute(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.MULTIKEY))) {
            getApplication().getLogger().log(Level.WARNING, "Unknown multikey attribute '" + code + "'");
            return null;
        }

        MultikeyAttribute multikey = (MultikeyAttribute) att;

        return multikey.getKeys(lang);
    }

    public Long[] getAttributeMultikeyValueIds(String code) {

        CmsAttribute att = getAttribute(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.MULTIKEY))) {
            getApplication().getLogger().log(Level.WARNING, "Unknown multikey attribute '" + code + "'");
            return null;
        }

        MultikeyAttribute multikey = (MultikeyAttribute) att;

        return multikey.getIds();
    }

    public String[] getAttributeMultikeyValues(String code) {

        CmsAttribute att = getAttribute(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.MULTIKEY))) {
            getApplication().getLogger().log(Level.WARNING, "Unknown multikey attribute '" + code + "'");
            return null;
        }

        MultikeyAttribute multikey = (MultikeyAttribute) att;

        return multikey.getValues();
    }

    /**
     * Returns null both for an unknown code and for an attribute without a value.
     */
    public String getAttributeValue(String code) {

        CmsAttribute att = getAttribute(code);

        if (att != null) {
            return att.getValue();
        }

        return null;
    }

    /**
     * Returns emptyValue for an unknown code or a null value. An empty string is returned as it
     * is.
     */
    public String getAttributeValue(String code, String emptyValue) {

        CmsAttribute att = getAttribute(code);

        if (att != null) {
            if (att.getValue() == null) {
                return emptyValue;
            }
            return att.getValue();
        }
        return emptyValue;
    }

    /**
     * Any non-empty value, including the text "false", gives true. Only null and "" give false.
     */
    public boolean getAttributeValueBoolean(String code) {
        String val = getAttributeValue(code);

        if ((val != null) && (!"".equals(val))) {
            return true;
        }
        return false;
    }

    /**
     * A missing or empty value gives 0. Non-numeric text makes Float.parseFloat throw
     * NumberFormatException.
     */
    public float getAttributeValueFloat(String code) {
        String val = getAttributeValue(code);

        if ((val != null) && (!"".equalsIgnoreCase(val))) {
            return Float.parseFloat(val);
        }
        return 0f;
    }

    /**
     * A missing or empty value gives -9999, which cannot be told apart from a stored -9999. "42"
     * gives 42, while "4.2" makes Integer.parseInt throw.
     */
    public int getAttributeValueInt(String code) {
        String val = getAttributeValue(code);

        if ((val != null) && (!"".equalsIgnoreCase(val))) {
            return Integer.parseInt(val);
        }
        return -9999;
    }

    /**
     * Same rules as getAttributeValueInt, returning -9999L for a missing or empty value and
     * throwing for text that is not a whole number.
     */
    public long getAttributeValueLong(String code) {
        String val = getAttributeValue(code);

        if ((val != null) && (!"".equalsIgnoreCase(val))) {
            return Long.parseLong(val);
        }
        return -9999L;
    }

    /**
     * Builds the tab row followed by the action icons. groupOrder must be non-empty because its
     * first entry is read directly. Every tab's onclick passes the full comma-joined group list,
     * the clicked group and the id to objectname.showElementAttributes, and the tab equal to def
     * gets the selected CSS class.
     */
    public String getAttributegroupsAsHtml(ArrayList<String> groupOrder, String def, String objectname) {

        String tag = this.application.getResourceUrl();
        StringBuffer attributes = new StringBuffer();
        StringBuffer html = new StringBuffer();
        String servlet = this.application.getServletUrl();

        // For example, [main, _meta, _workflow] yields "main,_meta,_workflow". A one-entry list
        // gives an empty subList, leaving just that group.
        attributes.append(groupOrder.get(0));
        Iterator<String> iter = groupOrder.subList(1, groupOrder.size()).iterator();
        while (iter.hasNext()) {
            attributes.append("," + iter.next());

        }

        html.append("<table class=\"grid_ele_tab\"><tr>");
        html.append("<td class=\"grid_ele_tab_space\">&nbsp;</td>");

        for (String group : groupOrder.subList(0, groupOrder.size())) {
            String css = "grid_ele_tab_content";
            if (group.equals(def)) {
                css = "grid_ele_tab_sel";
            }

            // "Tab" HTML
            String txt = null;

            // main, _meta and _comments have core labels. Every other group, including _workflow,
            // is looked up as app.attribute.<elementcode>.attributegroup.<group>.
            if ("main".equals(group)) {
                txt = this.application.getResourceText("core.attributegroup.main", getCurrentUser().getCurrentLocale());
            }
            else if ("_meta".equals(group)) {
                txt = this.application.getResourceText("core.attributegroup.meta", getCurrentUser().getCurrentLocale());
            }
            else if ("_comments".equals(group)) {
                txt = this.application.getResourceText("core.attributegroup.comments", getCurrentUser().getCurrentLocale());
            }
            else {
                txt = this.application.getResourceText("app.attribute." + getElementcode() + ".attributegroup." + group, getCurrentUser().getCurrentLocale());

            }

            html.append("<td id=\"" + getId() + "_gridcms_element_attgroup_" + group + "_tab\" class=\"" + css + "\" onclick=\"" + objectname + ".showElementAttributes('" + attributes + "','" + group + "','" + getId() + "')\">" + txt + "</td>");
            html.append("<td style=\"border-bottom: 1px solid black\">&nbsp;</td>");
        }

        html.append("<td class=\"grid_ele_tab_space\" width=\"100%\" align=\"right\">");
        // No icons are rendered for users who are not authenticated. Trash and edit appear only
        // outside the trash, untrash only inside it, and remove only inside it with
        // PERMISSION_GROUP. The PDF link is skipped for unsaved elements, and the mail icon
        // depends on a property whose default is "true".
        if (getCurrentUser().isAuthenticated()) {
            // -- trash
            if (!isTrash() && CmsPermission.check(this, currentUser, PERMISSION_AUTHENTICATED)) {
                html.append("<img style=\"float:right\" onclick=\"" + objectname + ".trash(" + getId() + ",'" + objectname + "')\" src=\"" + tag + "buttons/ele_trash.gif\">");
            }
            // -- edit
            if (!isTrash() && CmsPermission.check(this, currentUser, PERMISSION_AUTHENTICATED)) {
                html.append("<img style=\"float:right\" onclick=\"" + objectname + ".update(" + getId() + ",'edit','" + objectname + "')\" src=\"" + tag + "buttons/ele_edit.gif\">");
            }
            // -- view
            if (CmsPermission.check(this, currentUser, PERMISSION_EVERYONE)) {
                html.append("<img style=\"float:right\" onclick=\"" + objectname + ".update(" + getId() + ",'view','" + objectname + "')\" src=\"" + tag + "buttons/ele_view.gif\">");
            }
            // -- export
            if (CmsPermission.check(this, currentUser, PERMISSION_EVERYONE) && !isNew()) {
                html.append("<a href=\"" + servlet + "pdfexport?meta_id=" + getId() + "\" ><img border=\"0\" style=\"float:right\" src=\"" + tag + "icons/pdf.gif\"> </a>");
            }
            // -- mail
            if ("true".equalsIgnoreCase(getApplication().getProperty("mail.enable_element_mail", "true"))) {
                if (CmsPermission.check(this, currentUser, PERMISSION_EVERYONE)) {
                    html.append("<img style=\"float:right\" onclick=\"" + objectname + ".sendElementAsEmail(" + getId() + ")\" src=\"" + tag + "buttons/ele_email.gif\">");
                }
            }
            // -- copy
            if (CmsPermission.check(this, currentUser, PERMISSION_AUTHENTICATED)) {
                html.append("<img style=\"float:right\" onclick=\"" + objectname + ".copy(" + getId() + ",'" + objectname + "')\" src=\"" + tag + "buttons/ele_copy.gif\">");
            }
            // -- untrash
            if (isTrash() && CmsPermission.check(this, currentUser, PERMISSION_AUTHENTICATED)) {
                html.append("<img style=\"float:right\" onclick=\"" + objectname + ".untrashElement(" + getId() + ")\" src=\"" + tag + "buttons/ele_untrash.gif\">");
            }
            // -- remove
            if (isTrash() && CmsPermission.check(this, currentUser, PERMISSION_GROUP)) {
                html.append("<img style=\"float:right\" onclick=\"" + objectname + ".update(" + getId() + ",'remove','" + objectname + "')\" src=\"" + tag + "buttons/ele_remove.gif\">");
            }

        }
        html.append("</td>");

        html.append("</tr></table>");

        return html.toString();
    }

    /**
     * Meta attributes come first, then data attributes, in a new list on each call.
     */
    public ArrayList<CmsAttribute> getAttributes() {
        return getAttributes(null);
    }

    /**
     * Meta attributes are included only for a null group or the literal "meta". The "_meta" name
     * produced by getAttributeGroups selects only data attributes whose group is "_meta". "_first"
     * is resolved to the first group before filtering.
     */
    public ArrayList<CmsAttribute> getAttributes(String group) {

        if ("_first".equals(group)) {
            group = getAttributeGroups().get(0);
        }

        ArrayList<CmsAttribute> attributes = new ArrayList<CmsAttribute>();

        for (CmsAttribute a : meta) {
            if ((group == null) || ("meta".equals(group))) {
                attributes.add(a);
            }
        }

        for (CmsAttribute a : this.attributes) {
            if ((group == null) || (a.getAttributegroup().equals(group))) {
                attributes.add(a);
            }
        }

        return attributes;
    }

    /**
     * Like the other typed getters below, this returns null and logs a warning when the code is
     * missing or the attribute reports a different type, so callers must check for null before
     * use.
     */
    public BooleanAttribute getBooleanAttribute(String code) {

        CmsAttribute att = map.get(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.BOOLEAN))) {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type BOOLEAN: '" + code + "'");
            return null;
        }

        return (BooleanAttribute) att;
    }

    /**
     * Returns all comments associated with this element
     *
     * @return
     */
    public ArrayList<CmsComment> getComments() {
        // Returns the live list. toHtml refills it through the datastorage before rendering the
        // comments group.
        return comments;
    }

    public String getCreatedAsString() {
        return getAttributeValue("meta_created");
    }

    /**
     * Reads the creator id from meta_iduser, which setUserGroup, setUser, the update overloads and
     * update_meta write.
     */
    @Override
    public long getCreatorId() {
        return getLongAttribute("meta_iduser").getLong();
    }

    public CmsUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns the field itself, so changes made by callers alter this element's data attribute
     * list.
     */
    public ArrayList<CmsAttribute> getDataAttributes() {
        return attributes;
    }

    /**
     * Same filtering as getAttributes(group), but meta attributes are never included.
     */
    public ArrayList<CmsAttribute> getDataAttributes(String group) {
        if ("_first".equals(group)) {
            group = getAttributeGroups().get(0);
        }

        ArrayList<CmsAttribute> attributes = new ArrayList<CmsAttribute>();

        for (CmsAttribute a : this.attributes) {
            if ((group == null) || (a.getAttributegroup().equals(group))) {
                attributes.add(a);
            }
        }

        return attributes;
    }

    public ArrayList<KeyAttribute> getDataKeyAttributes() {
        return getKeyAttributes(getDataAttributes());
    }

    /**
     * Returns null with a warning for a missing or non-DATE code. update_meta relies on this
     * getter for meta_created and meta_lastedit.
     */
    public DateAttribute getDateAttribute(String code) {
        CmsAttribute att = map.get(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.DATE))) {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type DATE: '" + code + "'");
            return null;
        }

        return (DateAttribute) att;
    }

    /**
     * Throws until initialise has read the code from the specification. isInitialised tests the
     * same field without throwing.
     */
    public String getElementcode() {
        if (this.elementcode == null) {
            throw new UnsupportedOperationException("No elementcode defined!");
        }
        return elementcode;
    }

    public String getErrormessage() {
        return errormessage;
    }

    public FloatAttribute getFloatAttribute(String code) {
        CmsAttribute att = map.get(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.FLOAT))) {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type FLOAT: '" + code + "'");
            return null;
        }

        return (FloatAttribute) att;
    }

    /**
     * Emits a small form carrying meta_id, meta_lang and the requested action, such as "save",
     * "savemeta" or "trash", posted to the element servlet.
     */
    public String getFormFooter(String action) {
        StringBuffer html = new StringBuffer();

        html.append("<form action=\"" + application.getServletUrl() + "element\" id=\"gridelement_dlg_del_form\" method=\"POST\" enctype=\"multipart/form-data\" >");

        html.append("<input type=\"hidden\" name=\"meta_id\" value=\"" + getId() + "\" />");
        html.append("<input type=\"hidden\" name=\"meta_lang\" value=\"" + getLang() + "\" />");
        html.append("<input id=\"gridcms_dlg_element_form_action\" type=\"hidden\" name=\"action\" value=\"" + action + "\" />");
        html.append("</form>");

        return html.toString();
    }

    /**
     * Returns the dates that the datastorage keeps history for; one of them can be passed to
     * revertToHistory.
     */
    public ArrayList<Date> getHistory() {
        return application.getDatastorage().getElementHistoryDates(getId());
    }

    @Override
    public long getId() {
        return id;
    }

    public IntegerAttribute getIntegerAttribute(String code) {
        CmsAttribute att = map.get(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.INTEGER))) {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type INTEGER: '" + code + "'");
            return null;
        }

        return (IntegerAttribute) att;
    }

    /**
     * Returns null with a warning when the code is missing or not KEY. setReadPermission and
     * setWritePermision use the result without a check, relying on initialise having created both
     * access attributes.
     */
    public KeyAttribute getKeyAttribute(String code) {
        CmsAttribute att = map.get(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.KEY))) {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type KEY: '" + code + "'");
            return null;
        }

        return (KeyAttribute) att;
    }

    public ArrayList<KeyAttribute> getKeyAttributes() {
        return getKeyAttributes(getAttributes());
    }

    /**
     * Always lower-case. setLang also stores lower case, but initialise and setCurrentUser store
     * the user's language as given.
     */
    public String getLang() {
        return lang.toLowerCase();
    }

    public String getLastEditAsString() {
        return getAttributeValue("meta_lastedit");
    }

    /**
     * Returns null with a warning when the code is missing or not LONG. setId, getCreatorId and
     * getOwnerId use the result without a check, relying on initialise having created meta_id,
     * meta_iduser and meta_idgroup.
     */
    public LongAttribute getLongAttribute(String code) {
        CmsAttribute att = map.get(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.LONG))) {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type LONG: '" + code + "'");
            return null;
        }

        return (LongAttribute) att;
    }

    public String getMD5() {
        return getMD5(new ArrayList<String>());
    }

    /**
     * A null exclude string means no exclusions. Otherwise codes are split on commas without
     * trimming, as in copy(String).
     */
    public String getMD5(String exclude) {
        if (exclude == null) {
            return getMD5(new ArrayList<String>());
        }

        String[] s = exclude.split(",");

        return getMD5(new ArrayList<String>(Arrays.asList(s)));
    }

    /**
     * Concatenates the values of all meta and data attributes, in getAttributes order and with no
     * separators, and hashes the result. Virtual, section and button attributes are skipped, as is
     * meta_lastedit, which save stamps on every call; leaving it out keeps the hash stable across
     * saves that change nothing else.
     */
    public String getMD5(ArrayList<String> exclude) {

        StringBuilder sb = new StringBuilder();

        for (CmsAttribute a : getAttributes()) {
            // do not consider virtual Attributes
            if (a.isVirtual()) {
                continue;
            }
            if ((a.isOfType(CmsAttribute.SECTION)) || (a.isOfType(CmsAttribute.BUTTON))) {
                continue;
            }
            // do not consider the last edit date as changed
            if (META_LASTEDIT.equals(a.getCode())) {
                continue;
            }
            // do not consider excluded attributes
            if ((exclude != null) && (exclude.contains(a.getCode()))) {
                continue;
            }

            sb.append(a.getValue());
        }

        return Util.md5(sb.toString());
    }

    public String getMD5withoutMeta() {
        return getMD5withoutMeta(null);
    }

    /**
     * Excludes every meta code plus the given codes, so the hash depends on data attribute values
     * only. For example, two copies with different ids and owners but the same data give the same
     * value.
     */
    public String getMD5withoutMeta(String exclude) {

        ArrayList<String> meta = new ArrayList<String>();

        for (CmsAttribute a : getMetaAttributes()) {
            meta.add(a.getCode());
        }

        if (exclude != null) {
            meta.addAll(new ArrayList<String>(Arrays.asList(exclude.split(","))));
        }

        return getMD5(meta);
    }

    public ArrayList<CmsAttribute> getMetaAttributes() {
        return meta;
    }

    public ArrayList<KeyAttribute> getMetaKeyAttributes() {
        return getKeyAttributes(getMetaAttributes());
    }

    public String getName() {
        return application.getResourceText("app.element." + getElementcode(), getCurrentUser().getCurrentLocale());
    }

    public long getOriginalId() {
        return originalId;
    }

    /**
     * The stored value lives in the meta_origmd5 attribute, which is persisted in the origmd5
     * field. storeOriginalMD5 writes getMD5() into it, and setOriginalMD5 writes any supplied
     * value.
     */
    public String getOriginalMD5() {
        return getAttributeValue(META_ORIGMD5);
    }

    /**
     * Reads the owning group id from meta_idgroup, which setUserGroup, setOwner and the update
     * overloads write.
     */
    @Override
    public long getOwnerId() {
        return getLongAttribute("meta_idgroup").getLong();
    }

    /**
     * Casts the meta_readaccess attribute and returns its selected key id. initialise sets it to
     * one of the permission levels from defaultReadAccess.
     */
    @Override
    public long getReadAccess() {
        return ((KeyAttribute) getAttribute("meta_readaccess")).getId();
    }

    /**
     * Returns null with a warning for a missing or non-RELATION code. actionButton and save use
     * the result for built-in relation codes, which initialise always creates.
     */
    public RelationAttribute getRelationAttribute(String code) {
        CmsAttribute att = map.get(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.RELATION))) {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type RELATION: '" + code + "'");
            return null;
        }

        return (RelationAttribute) att;
    }

    public ArrayList<RelationAttribute> getRelationAttributes() {
        return getRelationAttributes(getAttributes());
    }

    /**
     * Keeps the given order and casts each attribute reporting RELATION to RelationAttribute.
     */
    public ArrayList<RelationAttribute> getRelationAttributes(ArrayList<CmsAttribute> allAttributes) {
        ArrayList<RelationAttribute> relAtts = new ArrayList<RelationAttribute>();
        for (CmsAttribute a : allAttributes) {
            if (a.isOfType(CmsAttribute.RELATION)) {
                relAtts.add((RelationAttribute) a);
            }
        }
        return relAtts;
    }

    public Element getSpecification() {
        return specification;
    }

    public String getStatusmessage() {
        return statusmessage;
    }

    public String getSubelementCSS() {
        return "";
    }

    /**
     * Joins the values of the comma-separated summary codes with single spaces and skips null or
     * unknown ones. For example, "colour,size" with "red" and null gives "red". Without summary
     * codes the result is "".
     */
    public String getSummary() {
        if ((summaryFields == null) || ("".equals(summaryFields))) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (String s : summaryFields.split(",")) {
            if (getAttributeValue(s) == null) {
                continue;
            }
            sb.append(getAttributeValue(s));
            sb.append(" ");
        }

        return sb.toString().trim();
    }

    /**
     * Throws until initialise has read the "table" attribute of the specification.
     */
    public String getTablename() {
        if (this.tablename == null) {
            throw new UnsupportedOperationException("No table name defined!");
        }
        return tablename;
    }

    /**
     * returns the title of the element
     *
     * @return
     */
    public String getTitle() {

        // A title set through setTitle is returned first and is never recomputed.
        if (title != null) {
            return title;
        }

        if ((titleFields == null) || ("".equals(titleFields))) {
            // without title fields the first attribute of type 12 or 13 is the title
            for (CmsAttribute a : getAttributes()) {
                if (a.isOfType(CmsAttribute.TEXT) || a.isOfType(CmsAttribute.TEXTAREA)) {
                    return a.getValue();
                }
            }

            return this.application.getResourceText("core.message.no_title", getCurrentUser().getCurrentLocale());
        }

        StringBuffer sb = new StringBuffer();
        // Joins the values of the title codes with spaces, skipping null or unknown codes. For
        // example, "name,city" with values "Oak" and "Linz" gives "Oak Linz".
        for (String s : titleFields.split(",")) {
            if (getAttributeValue(s) == null) {
                continue;
            }
            sb.append(getAttributeValue(s));
            sb.append(" ");
        }

        String title = sb.toString().trim();

        // An all-null title, or one made only of empty values, falls back to the localized
        // no-title text.
        if (title.isEmpty()) {
            return this.application.getResourceText("core.message.no_title", getCurrentUser().getCurrentLocale());
        }

        return title;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getUUIDasString() {

        // Gives "" rather than throwing when no UUID has been assigned yet.
        if (uuid == null) {
            return "";
        }

        return uuid.toString();
    }

    public ArrayList<ElementUpdateListener> getUpdateListener() {
        return updateListeners;
    }

    /**
     * Accepts both UPLOAD and IMAGE attributes. getUploadAttributes below collects only those
     * reporting UPLOAD.
     */
    public UploadAttribute getUploadAttribute(String code) {
        CmsAttribute att = map.get(code);

        if ((att == null) || (!(att.isOfType(CmsAttribute.UPLOAD) || (att.isOfType(CmsAttribute.IMAGE))))) {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type UPLOAD: '" + code + "'");
            return null;
        }

        return (UploadAttribute) att;
    }

    /**
     * Only attributes reporting UPLOAD are collected; remove uses this list to delete stored
     * files.
     */
    public ArrayList<UploadAttribute> getUploadAttributes() {
        ArrayList<UploadAttribute> uplatts = new ArrayList<UploadAttribute>();
        for (CmsAttribute a : getAttributes()) {
            if (a.isOfType(CmsAttribute.UPLOAD)) {
                uplatts.add((UploadAttribute) a);
            }
        }

        return uplatts;
    }

    public CmsUser getUser() {
        return currentUser;
    }

    public String getWarningmessage() {
        return warningmessage;
    }

    /**
     * Parses the stored database value of meta_status, so a missing or non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getWorkflowStatus() {
        String val = getAttribute("meta_status").getDatabaseValue();
        return Integer.parseInt(val);
    }

    public String getWorkflowStatusText() {
        return getAttributeValue("meta_status");
    }

    @Override
    public long getWriteAccess() {
        return ((KeyAttribute) getAttribute("meta_writeaccess")).getId();
    }

    protected void beforeWorkflowChange() {
    }

    public boolean hasAttribute(String code) {
        return getAttribute(code) != null;
    }

    public boolean hasAttributeValue(String code) {
        String val = getAttributeValue(code);
        return ((val != null) && (!"".equals(val)));
    }

    /**
     * The changed flag wins. Otherwise the current MD5 is compared with the snapshot, and a
     * snapshot that was never taken (null) counts as changed.
     */
    public boolean hasChanged() {
        return changed ? true : !getMD5().equals(md5);
    }

    public boolean hasChanged(String exclude) {
        return changed ? true : !getMD5().equals(exclude);
    }

    /**
     * Checks data attributes only, so an element whose meta values are set but whose data is all
     * empty reports no content.
     */
    public boolean hasContent() {
        for (CmsAttribute a : getDataAttributes()) {
            if (a.hasValue()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasErrormessage() {
        return errormessage != null;
    }

    public boolean hasStatusmessage() {
        return statusmessage != null;
    }

    public boolean hasWarningmessage() {
        return warningmessage != null;
    }

    protected void afterWorkflowChange() {
    }

    /**
     * Prepares an empty element. The order matters: element code and language must be known before
     * the meta attributes (the migrate relation uses getElementcode), meta_id must exist before
     * setId, the date and owner attributes before setCreation, and meta_status before
     * setWorkflowStatus. Each meta attribute is added only if its code is absent, so
     * re-initialising an instance does not duplicate them.
     */
    public CmsElement initialise(CmsApplication app, CmsUser user, Long id, Element specification) {
        application = app;
        if (specification != null) {
            this.specification = specification;
        }
        else {
            // With a null argument the current specification is kept, and a subclass may override
            // getSpecification to supply its own.
            this.specification = getSpecification();
        }

        newElement = true;
        this.currentUser = user;
        // Without a user, the language falls back to the application's default user.
        lang = user != null ? user.getCurrentLanguage() : application.getDefaultUser().getLang();
        if (this.specification != null) {
            tablename = this.specification.getAttributeValue("table");
            elementcode = this.specification.getAttributeValue("code");
            titleFields = this.specification.getAttributeValue("title");
            summaryFields = this.specification.getAttributeValue("summary");
            allowComments = "true".equalsIgnoreCase(this.specification.getAttributeValue("comment"));
        }
        // Comments are always reset. The attribute collections are recreated only if they are
        // null, so attributes from an earlier initialisation stay in place.
        comments = new ArrayList<CmsComment>();
        if (meta == null) {
            meta = new ArrayList<CmsAttribute>();
        }
        if (attributes == null) {
            attributes = new ArrayList<CmsAttribute>();
        }
        if (map == null) {
            map = new HashMap<String, CmsAttribute>();
        }

        /**
         * META ATTRIBUTES *
         */
        try {
            if (getAttribute("s_metadata") == null) {
                addMetaAttribute(new SectionAttribute(getApplication(), this, new Element("attribute").setAttribute("code", "s_metadata").setAttribute("type", "section")));
            }
            if (getAttribute(META_ID) == null) {
                // meta_id is virtual and read-only, so create does not read it from the record;
                // setId writes it instead.
                addMetaAttribute(new LongAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_ID).setAttribute("type", "long").setAttribute("virtual", "true").setAttribute("readonly", "true")));
            }

            if (getAttribute(META_ELEMENTTYPE) == null) {
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_ELEMENTTYPE).setAttribute("type", "text").setAttribute("field", "elementtype").setAttribute("size", "100").setAttribute("readonly", "true")));
            }

            // The language attribute is hidden when the application is not multilingual.
            String metalangHidden = "true";
            if (getApplication().isMultilingual()) {
                metalangHidden = "false";
            }

            if (getAttribute(META_LANG) == null) {
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_LANG).setAttribute("type", "text").setAttribute("virtual", "true").setAttribute("readonly", "true").setAttribute("hidden", metalangHidden)));
            }

            if (getAttribute(META_CREATED) == null) {
                // Created and last-edit dates use Util.DATETIME_READ, the same format update_meta
                // parses when importing them.
                addMetaAttribute(new DateAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_CREATED).setAttribute("type", "date").setAttribute("field", "metacreated").setAttribute("format", Util.DATETIME_READ).setAttribute("readonly", "true")).forceMultilingual());
            }

            if (getAttribute(META_LASTEDIT) == null) {
                addMetaAttribute(new DateAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_LASTEDIT).setAttribute("type", "date").setAttribute("field", "metalastedit").setAttribute("format", Util.DATETIME_READ).setAttribute("readonly", "true")).forceMultilingual());
            }

            if (getAttribute(META_LASTEDITBY) == null) {
                addMetaAttribute(new RelationAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_LASTEDITBY).setAttribute("type", "relation").setAttribute("relationcode", "lasteditby").setAttribute("field", "metatranslator").setAttribute("elementcodes", "user").setAttribute("single", "true").setAttribute("readonly", "true")).forceMultilingual());
            }

            if (getAttribute(META_STATUS) == null) {
                addMetaAttribute(new KeyAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_STATUS).setAttribute("type", "key").setAttribute("field", "idworkflowstatus").setAttribute("table", "workflowstatus")).setHidden(this.application.supportWorkflow()));
            }

            if (getAttribute(META_GROUPID) == null) {
                // The group name is added together with the group id. It is virtual and filled by
                // create through checkGroup; the same holds for the user pair below.
                addMetaAttribute(new LongAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_GROUPID).setAttribute("type", "long").setAttribute("field", "metaowner")));
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_GROUPNAME).setAttribute("type", "text").setAttribute("virtual", "true").setAttribute("size", "200").setAttribute("readonly", "true")));
            }
            if (getAttribute(META_USERID) == null) {
                addMetaAttribute(new LongAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_USERID).setAttribute("type", "long").setAttribute("field", "metacreator")));
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_USERNAME).setAttribute("type", "text").setAttribute("virtual", "true").setAttribute("size", "200").setAttribute("readonly", "true")));
            }

            /**
             * new attribute to make an "element migration" possible *
             */
            if (getAttribute("meta_migrateelement") == null) {
                // The migrate relation is single and limited to this element's own code. save
                // clears it every time, and pressing meta_migratebutton moves the relations of the
                // element selected here.
                addMetaAttribute(new RelationAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_MIGRATEELEMENT).setAttribute("type", "relation").setAttribute("field", "migrateelement").setAttribute("elementcodes", getElementcode()).setAttribute("single", "true").setAttribute("allowsearch", "true").setAttribute("relationcode", "migrateelement").setAttribute("show", "edit").setAttribute("group", "_meta")));
            }

            if (getAttribute("meta_migratebutton") == null) {
                addMetaAttribute(new ButtonAttribute(getApplication(), this, new Element("attribute").setAttribute("code", "meta_migratebutton").setAttribute("type", "button").setAttribute("show", "edit").setAttribute("group", "_meta")));
            }

            if (getAttribute(META_READACCESS) == null) {
                addMetaAttribute(new KeyAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_READACCESS).setAttribute("type", "key").setAttribute("field", "idreadaccess").setAttribute("table", "permissionlevel")));
            }
            if (getAttribute(META_WRITEACCESS) == null) {
                addMetaAttribute(new KeyAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_WRITEACCESS).setAttribute("type", "key").setAttribute("field", "idwriteaccess").setAttribute("table", "permissionlevel")));
            }
            if (getAttribute(META_TRASH) == null) {
                addMetaAttribute(new BooleanAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_TRASH).setAttribute("type", "boolean").setAttribute("field", "deleted")));
            }

            if (getAttribute(META_MASTERLANG) == null) {
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", CmsElement.META_MASTERLANG).setAttribute("type", "text").setAttribute("field", "metamasterlang").setAttribute("multilingual", "false").setAttribute("size", "5")).setHidden(this.application.isMultilingual()));
            }
            if (getAttribute(META_ORIGMD5) == null) {
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_ORIGMD5).setAttribute("type", "text").setAttribute("field", "origmd5").setAttribute("size", "250").setAttribute("hidden", "true").setAttribute("readonly", "true")));
            }

            // Without properties, read access is "owner" (3) and write access is "creator" (4),
            // stored as the key values "3" and "4". setMetaAttributeValue adds the "meta_" prefix.
            setMetaAttributeValue("readaccess", Long.toString(defaultReadAccess()));
            setMetaAttributeValue("writeaccess", Long.toString(defaultWriteAccess()));
        }
        catch (JDOMException e) {
        }

        /*
         * APPLICATIONSPEZIFISCHE ATTRIBUTE ERSTELLEN.
         */
        createAttributes(this.specification, false);
        // setId runs after the data attributes exist, so its loop also calls setParent on them. A
        // null id becomes -1, which save rejects as not set.
        setId(id == null ? -1l : id.longValue());
        if (user != null) {
            setCreation(user);
        }

        // Goes through setWorkflowStatus, so the workflow hooks already run during initialisation.
        setWorkflowStatus(defaultWorkflowStatus());
        return this;
    }

    public void initialise(CmsApplication app, CmsUser user, Element specification) {
        initialise(app, user, null, specification);
    }

    /**
     * Unlike initialise, this passes fromAppdesc as true, so the new definitions are also copied
     * into the specification.
     */
    public void initialiseFurtherAttributes(Element specification) {
        createAttributes(specification, true);
    }

    public boolean isInitialised() {
        return elementcode != null;
    }

    public boolean isNew() {
        return newElement;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Compares UUIDs only. Copies get new UUIDs and so never match their source, and an element
     * without a UUID matches nothing.
     */
    public boolean isSameElement(CmsElement elem) {
        if (uuid == null) {
            return false;
        }

        return uuid.equals(elem.getUUID());
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isTrash() {
        // Relies on initialise having created meta_trash as a BooleanAttribute.
        BooleanAttribute att = (BooleanAttribute) getAttribute("meta_trash");
        return att.isSet();
    }

    protected void beforeTrash() {
    }

    protected void afterTrash() {
    }

    protected void beforeRestore() {
    }

    /**
     * Loads in the user's current language and includes relations.
     */
    public void load(long id, CmsUser user) {
        load(id, user.getCurrentLanguage(), true, user);
    }

    public void load(long id, boolean loadRelations, CmsUser user) {
        load(id, user.getCurrentLanguage(), loadRelations, user);
    }

    public void load(long id, String lang, CmsUser user) {
        load(id, lang, true, user);
    }

    /**
     * The datastorage fills this instance in place. Only when the resulting id is positive is the
     * element marked as not new and the MD5 baseline taken, so a failed load leaves those two
     * fields unchanged.
     */
    public void load(long id, String lang, boolean loadRelations, CmsUser user) {
        getApplication().getDatastorage().loadElement(this, id, lang, loadRelations, user);
        if (getId() > 0) {
            newElement = false;
            md5 = getMD5();
        }
    }

    /**
     * Unlike the id and UUID loads, this marks the element as not new and takes the MD5 baseline
     * even if nothing matched.
     */
    public void load(String attributeCode, String value, boolean loadRelations, CmsUser user) {
        getApplication().getDatastorage().loadElement(this, attributeCode, value, loadRelations, user);
        newElement = false;
        md5 = getMD5();
    }

    public void load(UUID uuid, String lang, boolean loadRelations, CmsUser user) {
        getApplication().getDatastorage().loadElement(this, uuid, lang, loadRelations, user);
        if (getId() > 0) {
            newElement = false;
            md5 = getMD5();
        }
    }

    protected void afterRestore() {
    }

    /**
     * moves the element into the trash
     */
    public String moveToTrash() {
        return setTrash(true);
    }

    protected void beforeRemove() {
    }

    protected void afterRemove() {
    }

    /**
     * The property value goes through parseAccessSetting; when it is absent, "owner" gives
     * PERMISSION_GROUP.
     */
    protected int defaultReadAccess() {
        return parseAccessSetting("conf.default.readaccess", "owner");
    }

    protected void postCreate() {
    }

    protected void postLoad() {
    }

    /**
     * Calls onPostUpdate on this element and then on every full element of each subelement
     * relation. Only onPostUpdate is called on those elements, not postUpdateElement, so their own
     * subelements are not reached.
     */
    public final void postUpdateElement() {

        onPostUpdate();

        for (RelationAttribute a : getRelationAttributes()) {
            if (!a.isSubelement()) {
                continue;
            }

            for (CmsElement e : a.getFullElements()) {
                e.onPostUpdate();
            }
        }

    }

    /**
     * Runs after the last-edit stamps and the clearing of the migrate relation, and before verify,
     * so values set here are checked.
     */
    protected void preSave() {
    }

    public final void preUpdateElement() {
        onPreUpdate();
    }

    /**
     * The property value goes through parseAccessSetting; when it is absent, "creator" gives
     * PERMISSION_CREATOR.
     */
    protected int defaultWriteAccess() {
        return parseAccessSetting("conf.default.writeaccess", "creator");
    }

    protected int defaultWorkflowStatus() {
        // The status is 1 when the application supports workflow, otherwise 4. workflowAction
        // switches between the same two values.
        if (application.supportWorkflow()) {
            return 1;
        }

        return 4;
    }

    /**
     * Data attributes are cleared before the load so that values absent in storage do not survive.
     * Loading uses the current user's language and includes relations.
     */
    public void reload() {
        if (isRemoved()) {
            throw new IllegalAccessError("The element has been removed and is no longer available");
        }

        clear();
        load(getId(), currentUser);
    }

    public void remove() {
        // A new element has never been stored, so there is nothing to remove.
        if (isNew()) {
            return;
        }
        beforeRemove();

        ArrayList<Long> del = new ArrayList<Long>();

        // Ids of related elements are collected before the element is removed, and only from data
        // relations whose deleteRemoved is set.
        for (CmsAttribute a : getRelationAttributes(getDataAttributes())) {
            RelationAttribute r = (RelationAttribute) a;
            if (r.deleteRemoved()) {
                for (CmsElementSummary s : r.getElements()) {
                    del.add(s.getId());
                }
            }
        }

        // Files, cascaded removals, the after-hook and the removed flag follow only when storage
        // reports success. Otherwise the element stays usable. Cascaded elements are loaded with
        // this element's current user.
        if (getApplication().getDatastorage().removeElement(this)) {

            for (UploadAttribute a : getUploadAttributes()) {
                for (UploadItem u : a.getUploadItems()) {
                    u.deleteFile();
                }
            }

            for (long id : del) {
                remove(getApplication(), id, getCurrentUser());
            }
            afterRemove();
            removed = true;
        }
    }

    public String restoreFromTrash() {
        return setTrash(false);
    }

    /**
     * Applies the stored XML for that date through update(String) without saving. When no history
     * text exists for the date, nothing changes.
     */
    public void revertToHistory(Date when) {
        String act = getApplication().getDatastorage().getElementHistory(getId(), when);
        if (act != null) {
            update(act);
        }
    }

    public boolean save() {
        return save(false, false);
    }

    public boolean save(boolean force) {
        return save(force, false);
    }

    /**
     * Refuses ids of 0 or less and throws for removed elements. Without force, both permission
     * checks and verify must pass; a failed permission check sets a status message and returns
     * false. On success the element is no longer new, queued elements are force-saved, the MD5
     * baseline is renewed, and changed is set to ignoreRelations, so a save without relations
     * still reports a change.
     */
    public boolean save(boolean force, boolean ignoreRelations) {

        if (getId() <= 0) {
            getApplication().getLogger().warning("Element cannot be saved, ID is not set");
            return false;
        }

        if (isRemoved()) {
            throw new IllegalAccessError("The element has been removed and is no longer available");
        }

        if (!CmsPermission.check(this, currentUser, PERMISSION_AUTHENTICATED) && !force) {
            setStatusmessage(getApplication().getResourceText("core.message.save_no_permission", getCurrentUser().getCurrentLocale()));
            return false;
        }

        if (!checkPermission(PERMISSION_AUTHENTICATED) && !force) {
            setStatusmessage(getApplication().getResourceText("core.message.save_no_permission", getCurrentUser().getCurrentLocale()));
            return false;
        }

        // Other code can read this public flag during the datastorage write to tell whether
        // relations are being skipped.
        ignoreRelationsDuringSave = ignoreRelations;

        ((DateAttribute) getAttribute(META_LASTEDIT)).setDate(new Date());
        ((RelationAttribute) getAttribute(META_LASTEDITBY)).set(currentUser);

        // Rewrites the element type from the specification and empties the migrate relation, so a
        // selection made for the migrate button is never stored.
        setAttributeValue("meta_elementtype", getElementcode());
        // reset the metaattribute
        getRelationAttribute(CmsElement.META_MIGRATEELEMENT).clear();
        // eventually overwrite metaattributes

        preSave();

        if (!force) {
            if (!verify(null)) {
                return false;
            }
        }

        // The last editor is set again after preSave and verify, so the stored editor is the
        // current user.
        getRelationAttribute(META_LASTEDITBY).set(getCurrentUser());
        getApplication().getDatastorage().saveElement(this, ignoreRelations);

        newElement = false;
        afterSave();
        clearStatusmessage();

        // Each queued element is reloaded from storage and force-saved, bypassing its permission
        // and verify checks.
        for (long id : pendingSaveIds) {
            CmsElement e = getApplication().loadElement(id, getUser());
            e.save(true);
        }

        pendingSaveIds.clear();

        md5 = getMD5();

        ignoreRelationsDuringSave = false;
        setChanged(ignoreRelations);
        return true;
    }

    /**
     * The copy is force-saved, so permission checks and verify do not stop it. The new id is
     * returned.
     */
    public long saveCopy() {
        /* save a copy of the current element */
        CmsElement elem = copy();
        elem.save(true);
        return elem.getId();
    }

    /**
     * Starts from a fresh load of the stored element, so unsaved changes in this instance are not
     * copied. The first save stores the copy with its relations, then every relation is cleared
     * with deleteRemoved switched off and restored, and a second save writes the cleared
     * relations. Both saves are unforced, so they can fail on permission or verify.
     */
    public CmsElement saveCopyWithoutRelations() {
        /* save an exact copy of the element
         * with a new id but without any 
         * relation changes
         */
        if (isRemoved()) {
            throw new IllegalAccessError("The element has been removed and is no longer available");
        }

        // load a new instance of this element
        CmsElement newElement = getApplication().loadElement(getId(), getCurrentUser());

        /* change the id and the guid */
        newElement.prepareCopy();
        newElement.setId(createId());
        newElement.uuid = UUID.randomUUID();

        /* store the copy into the database with a new id */
        if (newElement.save()) {
            newElement.setSaved(true);
        }

        /* clear all references in the copy */
        for (RelationAttribute r : newElement.getRelationAttributes()) {
            boolean tmpdeleteRemoved = r.deleteRemoved();
            r.setDeleteRemoved(false);
            r.clear();
            r.setDeleteRemoved(tmpdeleteRemoved);
        }

        /* save again. */
        newElement.save();

        return newElement;
    }

    public void setApplication(CmsApplication application) {
        this.application = application;
    }

    /**
     * Sets the values of a multikey attribute by their terms
     *
     * @param code
     * @param terms
     */
    public void setAttributeMultikeyTerms(String code, String[] terms) {
        CmsAttribute att = getAttribute(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.MULTIKEY))) {
            getApplication().getLogger().log(Level.WARNING, "Unknown multikey attribute '" + code + "'");
            return;
        }

        MultikeyAttribute multikey = (MultikeyAttribute) att;
        multikey.setValuesByTerms(terms);
    }

    /**
     * Sets the values of a multikey attribute by their ids
     *
     * @param code
     * @param values
     */
    public void setAttributeMultikeyValues(String code, long[] values) {
        CmsAttribute att = getAttribute(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.MULTIKEY))) {
            getApplication().getLogger().log(Level.WARNING, "Unknown multikey attribute '" + code + "'");
            return;
        }

        MultikeyAttribute multikey = (MultikeyAttribute) att;
        multikey.setValuesByIds(values);
    }

    /**
     * An unknown code is only logged; no exception reaches the caller.
     */
    public void setAttributeValue(String code, String value) {

        CmsAttribute att = getAttribute(code);

        if (att != null) {
            att.setValue(value);
        }
        else {
            getApplication().getLogger().log(Level.WARNING, "Unknown attribute '" + code + "'");
        }
    }

    /**
     * use this method to set a key attribute value by its term
     *
     * @param code
     * @param value
     */
    public void setAttributeValueByTerm(String code, String value) {

        // Needs a KEY attribute; any other code or type is logged and ignored, and the term itself
        // is resolved by KeyAttribute.setValueByTerm.
        CmsAttribute att = getAttribute(code);

        if ((att == null) || (!att.isOfType(CmsAttribute.KEY))) {
            getApplication().getLogger().log(Level.WARNING, "Unknown key attribute '" + code + "'");
            return;
        }

        KeyAttribute key = (KeyAttribute) att;
        key.setValueByTerm(value);

    }

    /**
     * use this method to set a couple of attributes with a property object
     * the property object must define the attributecodes with the values they
     * must get in the current element
     * @param attributes 
     */
    public void setAttributes(Properties attributes) {

        // Properties keys are Objects, hence the raw cast. A non-String key would throw
        // ClassCastException when it is read. Unknown attribute codes are skipped silently.
        Iterator<String> it = ((Set<String>) (Set) attributes.keySet()).iterator();

        while (it.hasNext()) {
            String attributecode = it.next();
            String attributevalue = attributes.getProperty(attributecode);
            CmsAttribute att = getAttribute(attributecode);

            if (att != null) {

                // if a key-att is given and the term not exists is it created in the current language

                if (att.isOfType(CmsAttribute.KEY)) {
                    KeyAttribute k = (KeyAttribute) att;
                    Keytable t = k.getKeytable();
                    // A negative id means the term is not in the key table in the element's
                    // language. The term is then created in that language.
                    long id = t.getIdByTerm(attributevalue, getLang());
                    if (id < 0) {
                        id = t.getIdByTermAndCreate(attributevalue, getLang());
                    }
                    k.setValue(id);
                }
                else if (att.isOfType(CmsAttribute.RELATION)) {
                    // if relation-att is given and only one result is found this element will be set

                    RelationAttribute r = (RelationAttribute) att;
                    Set<String> elementcodes = r.getElementtypes();

                    // Links the relation only when exactly one element of the allowed types has a
                    // meta_title equal to the value. Zero or several matches leave the relation
                    // unchanged.
                    CmsSqlSearch search = new CmsBasicSearch(application, currentUser, elementcodes);
                    search.addWhere("meta_title", "=", attributevalue);

                    List<DataRecord> res = search.search().getResult();

                    // for now, you only get a result if only one element is found
                    if (res.size() == 1) {
                        r.add(res.get(0).getLong(CmsElement.META_ID).longValue());
                    }
                }
                else {
                    att.setValue(attributevalue);
                }
            }
        }
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Sets owner group and creator from the user, created and last-edit to now, and the master
     * language to the element's language.
     */
    public void setCreation(CmsUser user) {
        setUserGroup(user);
        ((DateAttribute) getAttribute(META_CREATED)).setDate(new Date());
        ((DateAttribute) getAttribute(META_LASTEDIT)).setDate(new Date());

        setAttributeValue("meta_masterlang", lang);
    }

    /**
     * A non-null user also replaces the language and calls setCreation, so on a loaded element
     * this overwrites the creator, group and creation date.
     */
    public void setCurrentUser(CmsUser user) {
        this.currentUser = user;
        if (user != null) {
            lang = user.getCurrentLanguage();
            setCreation(user);
        }
    }

    /**
     * use this method to set default Attributes for an element
     */
    public void setDefaultAttributes() {
    }

    public void setErrormessage(String errormessage) {
        this.errormessage = errormessage;
    }

    /**
     * Only a different id marks the element as new and points every attribute's parent back at
     * this object, which matters for clones that share attribute objects. Setting the same id
     * again changes neither. The id is always mirrored into meta_id.
     */
    public void setId(long id) {
        // when the id changes, the element is new and the attributes are informed
        if (id != this.id) {
            newElement = true;
            for (CmsAttribute a : getAttributes()) {
                a.setParent(this);
            }
        }

        this.id = id;
        getLongAttribute("meta_id").setValue(this.id);
    }

    public void setLang(String lang) {
        this.lang = lang.toLowerCase();
    }

    public void setMetaAttributeValue(String code, String value) {

        // For example, "trash" becomes "meta_trash", while "meta_trash" is used as it is.
        if (!code.startsWith("meta_")) {
            code = "meta_" + code;
        }

        CmsAttribute att = getAttribute(code);

        if (att != null) {
            att.setValue(value);
        }
        else {
            getApplication().getLogger().log(Level.WARNING, "Unknown meta attribute '" + code + "'");
        }
    }

    public void setNew(boolean b) {
        newElement = b;
    }

    public void setOriginalMD5(String originalmd5) {
        setAttributeValue(META_ORIGMD5, originalmd5);
    }

    public void setOwner(String owner) {
        // Resolves the group by name. A negative id leaves the owner unchanged, and on success
        // both the id and the name attribute are set.
        long gid = getApplication().getDatastorage().checkGroup(owner);

        if (gid >= 0) {
            getLongAttribute(META_GROUPID).setValue(gid);
            setAttributeValue(META_GROUPNAME, owner);
        }
    }

    public void setReadPermission(long permlevel) {
        // it is only allowed to use the predefined permission levels
        if ((permlevel < PERMISSION_EVERYONE) || (permlevel > PERMISSION_CREATOR)) {
            return;
        }
        getKeyAttribute(META_READACCESS).setValue(permlevel);
    }

    /**
     * false also sets changed, while true leaves changed as it was.
     */
    public void setSaved(boolean saved) {
        this.saved = saved;

        if (!saved) {
            setChanged(true);
        }
    }

    public void setStatusmessage(String statusmessage) {
        this.statusmessage = statusmessage;
    }

    public void setTitle(String newTitle) {
        // The cached title is returned by getTitle from now on, even if the attribute changes
        // later. With title codes "name,city", only "name" receives the value.
        this.title = newTitle;

        // only set the title attribute if title fields are defined
        if ((titleFields != null) && (!"".equals(titleFields))) {
            setAttributeValue(titleFields.split(",")[0], newTitle);
        }
    }

    public void setUUID(String guid) {
        // null or "" leaves the UUID unchanged. Malformed text makes UUID.fromString throw
        // IllegalArgumentException.
        if ((guid == null) || ("".equals(guid))) {
            return;
        }

        uuid = UUID.fromString(guid);
    }

    public void setUser(CmsUser user) {
        // Changes only the creator id. setUserGroup below also changes the owner group to the
        // user's main group.
        getLongAttribute(META_USERID).setValue(user.getId());
    }

    public void setUserGroup(CmsUser user) {
        getLongAttribute(META_GROUPID).setValue(user.getMainGroupId());
        getLongAttribute(META_USERID).setValue(user.getId());
    }

    public void setWarningmessage(String warningmessage) {
        this.warningmessage = warningmessage;
    }

    /**
     * The status is stored as decimal text in the key attribute, with the hooks running before and
     * after.
     */
    public void setWorkflowStatus(int s) {
        beforeWorkflowChange();
        setAttributeValue(META_STATUS, Integer.toString(s));
        afterWorkflowChange();
    }

    public void setWritePermision(long l) {
        // it is only allowed to use the predefined permission levels
        if ((l < PERMISSION_EVERYONE) || (l > PERMISSION_CREATOR)) {
            return;
        }
        getKeyAttribute(META_WRITEACCESS).setValue(l);

    }

    public void storeOriginalMD5() {
        setAttributeValue(META_ORIGMD5, getMD5());
    }

    /**
     * generates a html form to edit this element
     *
     * @return
     */
    public String toHTMLEdit(String group, String objectname) {
        // Without PERMISSION_AUTHENTICATED the caller gets the localized message text instead of a
        // form.
        if (!CmsPermission.check(this, getCurrentUser(), PERMISSION_AUTHENTICATED)) {
            return application.getResourceText("core.message.no_permission", getCurrentUser().getCurrentLocale());
        }
        return toHtml(group, "edit", objectname);
    }

    /**
     * Renders the toolbar plus editors for read access, write access, group and creator, followed
     * by a footer whose action is "savemeta".
     */
    public String toHTMLManage(String objectname) {

        StringBuffer html = new StringBuffer();

        html.append(getButtonsAsHtml(objectname));
        html.append("<table>");

        html.append(getAttribute("meta_readaccess").toHTMLedit("", objectname));
        html.append(getAttribute("meta_writeaccess").toHTMLedit("", objectname));
        html.append(getAttribute("meta_idgroup").toHTMLedit("", objectname));
        html.append(getAttribute("meta_iduser").toHTMLedit("", objectname));

        html.append("</table>");
        html.append(getFormFooter("savemeta"));

        return html.toString();
    }

    /**
     * Builds edit, move and delete icons for one entry of a relation. The move and delete icons
     * call objectname.moveRelation or deleteRelation with the owning element id, the relation code
     * and this id. Mode 1 renders a table of data attributes, mode 3 renders the escaped title on
     * one line, and any other mode returns "".
     */
    public String toHTMLRelationView(long elementid, String relationcode, String objectname, int mode, boolean noup, boolean nodown) {

        String tag = application.getResourceUrl();

        StringBuffer buttons = new StringBuffer();

        buttons.append("<img src=\"" + tag + "buttons/ele_edit.gif\" onclick=\"alert('edit')\">");
        buttons.append("<img src=\"" + tag + "buttons/move_up.gif\" onclick=\"" + objectname + ".moveRelation(" + elementid + ",'" + relationcode + "'," + getId() + ",'up')\"");
        // visibility:hidden keeps the icon's space, so the remaining icons stay aligned for the
        // first and last entries.
        if (noup) {
            buttons.append(" style=\"visibility:hidden\"");
        }
        buttons.append(">");

        buttons.append("<img src=\"" + tag + "buttons/move_down.gif\" onclick=\"" + objectname + ".moveRelation(" + elementid + ",'" + relationcode + "'," + getId() + ",'down')\"");
        if (nodown) {
            buttons.append(" style=\"visibility:hidden\"");
        }
        buttons.append(">");

        buttons.append("<img src=\"" + tag + "buttons/ele_trash.gif\" onclick=\"" + objectname + ".deleteRelation(" + elementid + ",'" + relationcode + "'," + getId() + ")\">");


        StringBuffer html = new StringBuffer();

        if (mode == 1) {

            int l = 0;
            String bgcolor = "";
            html = html.append("<table width=\"100%\">");
            html.append("<tr><td colspan=\"2\">");
            html.append(buttons);
            html.append("</td></tr>");
            for (CmsAttribute a : attributes) {
                if (a.isGeoAttribute()) {
                    continue;
                }
                // alternate the background of the rows
                if (l != 0) {
                    bgcolor = " background: #DDDDDD;";
                }
                else {
                    bgcolor = "";
                }

                html.append(a.toHTMLview(bgcolor, null));
                // XOR toggles l between 0 and 1, so rows alternate: the first is plain, the second
                // gray, the third plain, and so on.
                l = l ^ 1;
            }
            html.append("</table>");
        }
        else if (mode == 3) {
            html.append(buttons);
            html.append(CmsApplication.escapeHtml(getTitle()));
            html.append("<br>");
        }

        return html.toString();
    }

    /**
     * generates a html form to ask the user, if the object should be set to
     * trash
     *
     * @return
     */
    public String toHTMLTrash(String objectname) {
        // The trash and untrash prompts both send the action "trash" in the footer form.
        StringBuffer html = new StringBuffer();
        html.append("<p>" + application.getResourceText("core.message.move_to_trash", getCurrentUser().getCurrentLocale()) + "<br>");

        html.append("[" + getId() + "] '" + getTitle() + "'<br>");

        html.append(getFormFooter("trash"));
        return html.toString();
    }

    public String toHTMLUntrash(String objectname) {
        StringBuffer html = new StringBuffer();

        html.append("<p>" + application.getResourceText("core.message.remove_from_trash", getCurrentUser().getCurrentLocale()) + "<br>");
        html.append("[" + getId() + "] '" + getTitle() + "'<br>");

        html.append(getFormFooter("trash"));

        return html.toString();
    }

    public String toHTMLView(String group, String objectname) {
        // Without PERMISSION_EVERYONE the caller gets the literal text "no permission".
        if (!CmsPermission.check(this, getCurrentUser(), PERMISSION_EVERYONE)) {
            return "no permission";
        }

        return toHtml(group, "view", objectname);
    }

    public String toHTMLWorkflow() {
        return "not yet implemented";
    }

    /**
     * Renders a form containing the tab row and one table per group, with only the selected
     * group's table visible. The _meta, _comments and _workflow groups are handled specially, and
     * every other group shows its data attributes except geo and hidden ones. beforeRender and
     * afterRender bracket the work.
     */
    public String toHtml(String group, String viewmode, String objectname) {
        this.application.getResourceUrl();
        StringBuilder html = new StringBuilder();
        ArrayList<String> groups = getAttributeGroups();

        beforeRender(viewmode);

        html.append("<form action=\"");
        html.append(application.getServletUrl());
        html.append("element\" id=\"gridelement_dlg_form\" method=\"POST\" enctype=\"multipart/form-data\" >");

        if ("_first".equals(group)) {
            group = getAttributeGroups().get(0);
        }

        html.append(getAttributegroupsAsHtml(groups, group, objectname));

        // Group names match case-insensitively; every other group's table gets display none.
        for (String g : groups.subList(0, groups.size())) {
            String disp = "none";
            if (g.equalsIgnoreCase(group)) {
                disp = "yes";

            }

            html.append("<table style=\"display: " + disp + " \" id=\"" + getId() + "_gridcms_element_attgroup_" + g + "\" width=\"100%\">");
            int loop = 0;

            // Metadata appears only when the application enables it. Meta attributes are editable
            // only in edit mode and with PERMISSION_GROUP, otherwise they are rendered as views.
            if (("_meta".equalsIgnoreCase(g)) && (getApplication().isShowMetadata())) {

                // show Metadata only, if app.desc says so
                loop = application.isMultilingual() ? 0 : 1;

                for (CmsAttribute a : meta) {
                    String bgcolor = (loop != 0) ? " background: #DDDDDD;" : "";
                    html.append("edit".equalsIgnoreCase(viewmode) && CmsPermission.check(this, currentUser, PERMISSION_GROUP) ? a.toHTMLedit(bgcolor, objectname) : a.toHTMLview(bgcolor, null));
                    loop ^= 1;
                }

            }

            else if (("_comments".equalsIgnoreCase(g)) && (doAllowComments()) && (getCurrentUser().isAuthenticated())) {

                // Comments are reloaded from storage on every render of this group, which only
                // authenticated users see when comments are allowed.
                getApplication().getDatastorage().loadElementCommnets(this);

                for (CmsComment c : getComments()) {

                    // own comments and superadmins may edit
                    boolean editable = (getCurrentUser().getId() == c.getIduser()) || (currentUser.isSuperadmin());

                    html.append(c.toHtml(objectname, c.getIdcomment(), editable, getId(), getApplication()));
                }

                // The form for a new comment follows the existing comments.
                html.append(CmsComment.toHtmlEdit(this, objectname));

            }
            else if ("_workflow".equalsIgnoreCase(g)) {
                // show workflow settings only, when app.desc say so!
                if (getApplication().supportWorkflow()) {
                    // workflow
                    CmsAttribute w = getAttribute("meta_status");
                    // Only the meta_status attribute is shown, editable in edit mode without a
                    // further permission check.
                    html.append("edit".equalsIgnoreCase(viewmode) ? w.toHTMLedit("", objectname) : w.toHTMLview("", null));
                }
            }
            else {
                for (CmsAttribute a : getDataAttributes(g)) {
                    if ((a.isGeoAttribute()) || (a.isHidden())) {
                        continue;
                    }

                    html.append("edit".equalsIgnoreCase(viewmode) ? a.toHTMLedit("", objectname) : a.toHTMLview("", objectname));
                }
            }

            html.append("</table>");
        }

        html.append(getFormFooter("save"));
        html.append("</form>");

        afterRender(viewmode);

        return html.toString();
    }

    public Element toJDOMElement() {
        return toJDOMElement(true, true);
    }

    /**
     * The root element is named after the lower-cased element code and carries id, uuid and lang.
     * The meta block includes virtual meta attributes (but no buttons or sections) plus the
     * current user's username and the UUID. The data block contains only non-virtual data
     * attributes.
     */
    public Element toJDOMElement(boolean meta, boolean data) {
        beforeRender("view");

        Element root = new Element(getElementcode().toLowerCase());
        root.setAttribute("id", Long.toString(getId()));
        root.setAttribute("uuid", getUUID().toString());
        root.setAttribute("lang", lang);

        if (meta) {
            Element mta = new Element("meta");
            for (CmsAttribute a : this.meta) {
                if ((a.getCode() != null) && (!a.isOfType(CmsAttribute.BUTTON)) && (!a.isOfType(CmsAttribute.SECTION))) {
                    mta.addContent(a.toJDOMElement());
                }
            }

            Element lastEditUser = new Element("meta_lastedit_username");
            lastEditUser.setText(getCurrentUser().getUsername());

            mta.addContent(lastEditUser);
            Element uuid = new Element("uuid");
            uuid.setText(getUUID().toString());
            mta.addContent(uuid);
            root.addContent(mta);
        }

        if (data) {
            Element dta = new Element("data");
            for (CmsAttribute a : attributes) {
                if ((a.getCode() != null) && (!a.isOfType(CmsAttribute.BUTTON)) && (!a.isOfType(CmsAttribute.SECTION)) && (!a.isVirtual())) {
                    dta.addContent(a.toJDOMElement());
                }
            }
            root.addContent(dta);
        }

        afterRender("view");

        return root;
    }

    @Override
    public String toString() {
        return "< " + getId() + ", " + getTitle() + " >";
    }

    public String toXML() {
        // Pretty-prints the full tree with both meta and data blocks.
        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
        return out.outputString(toJDOMElement());
    }

    public void update() {
        // Runs only the post-update hooks; it neither marks the element unsaved nor notifies
        // listeners.
        postUpdateElement();
    }

    public void update(CmsElement elem, ZipFile zip) {
        update(elem, zip, false);
    }

    /**
     * Copies values from another element attribute by attribute, matched by code, and records its
     * id as originalId. Upload files are read from the zip, relations are added temporarily or
     * permanently depending on overwriteRelations, and key values are matched by their term text.
     * Afterwards the element is marked unsaved and listeners are notified.
     */
    public void update(CmsElement elem, ZipFile zip, boolean overwriteRelations) {

        originalId = elem.getId();

        for (CmsAttribute a : attributes) {
            if ((a.getCode() == null) || (a.isVirtual()) || (a.isOfType(CmsAttribute.BUTTON)) || (a.isOfType(CmsAttribute.SECTION))) {
                continue;
            }

            if ((a.isOfType(CmsAttribute.UPLOAD)) || (a.isOfType(CmsAttribute.IMAGE))) {
                // copy the uploaded files of the source attribute from the zip file
                UploadAttribute src = (UploadAttribute) elem.getAttribute(a.getCode());

                // Adds each source file by name from the zip before setting the value from the
                // source's XML form.
                for (UploadItem u : src.getUploadItems()) {
                    UploadAttribute trg = (UploadAttribute) a;
                    trg.addUpload(u.getFile().getName(), zip);
                }

                UploadAttribute trg = (UploadAttribute) a;
                trg.setValue(elem.getAttribute(a.getCode()).toJDOMElement(), zip);
            }
            else if (a.isOfType(CmsAttribute.RELATION)) {

                if (overwriteRelations) {
                    RelationAttribute a_rel = (RelationAttribute) a;
                    a_rel.addTemporarily(elem.getRelationAttribute(a.getCode()).getElements());
                }
                else {
                    RelationAttribute a_rel = (RelationAttribute) a;
                    a_rel.add(elem.getRelationAttribute(a.getCode()).getElements());
                }
            }
            else if ((a.isOfType(CmsAttribute.KEY)) || (a.isOfType(CmsAttribute.MULTIKEY))) {
                KeyAttribute b = (KeyAttribute) a;
                // Key and multikey values are copied as term text, so ids can differ between the
                // two elements as long as the terms match.
                b.setTerm(elem.getAttributeValue(a.getCode()), true);
            }
            else {
                a.setValue(elem.getAttributeValue(a.getCode()));
            }
        }
        postUpdateElement();
        setSaved(false);
        for (ElementUpdateListener li : updateListeners) {
            li.elementUpdated(this);
        }

    }

    /**
     * Attributes without a plain parameter, a "_checkbox" marker or a "_subelement" marker are
     * left unchanged, so a partial form updates only what it sends. Meta ownership and access
     * values are taken only with PERMISSION_GROUP, and the element ends up marked unsaved with
     * listeners notified.
     */
    public void update(CmsRequest request, CmsUser user, HashMap<Long, UploadItem> uploadItems) {

        // call the preUpdate method
        currentUser = user;
        onPreUpdate();

        for (CmsAttribute a : attributes) {

            if ((request.getParameter(a.getCode()) == null) && (!request.hasParameter(a.getCode() + "_checkbox")) && (!request.hasParameter(a.getCode() + "_subelement"))) {
                continue;
            }

            if (((a.isOfType(CmsAttribute.UPLOAD)) || (a.isOfType(CmsAttribute.IMAGE))) && (uploadItems != null)) {
                // Upload names arrive as numbered parameters such as "photo.1" and "photo.2", read
                // until one is missing or empty. When uploadItems is null, upload attributes fall
                // through to the plain setValue branch below.
                int i = 1;
                String upload = request.getParameter(a.getCode() + "." + i);

                while ((upload != null) && (!"".equals(upload))) {
                    UploadAttribute upl = (UploadAttribute) a;
                    upl.addUpload(upload, uploadItems);
                    upload = request.getParameter(a.getCode() + "." + (++i));
                }

            }
            else if (a.isOfType(CmsAttribute.MULTIKEY)) {
                MultikeyAttribute m = (MultikeyAttribute) a;
                m.setValue(request.getParameters(a.getCode()));
            }
            else if (a.isOfType(CmsAttribute.RELATION)) {
                RelationAttribute r = (RelationAttribute) a;
                if ((!r.isSingle())&&(r.isSubelement())){
                    // subelement attributes are sent as <code>.<elementid>.<attributecode>
                    Iterator<String> it = request.getParameterNames().iterator();
                    while(it.hasNext()) {
                        String attCode = it.next();
                        // For example, "items.42.done" sets attribute "done" of subelement 42.
                        // When only "items.42.done_checkbox" arrives, cutting the 9-character
                        // suffix gives "items.42.done", which is absent, so the value becomes
                        // "false".
                        if (!attCode.startsWith(a.getCode()+".")) continue;
                        if (attCode.endsWith("_checkbox")) {
                           String insertid = attCode.substring(0, attCode.length()-9);
                           String[] attIds = insertid.substring(a.getCode().length()+1).split("\\.");
                           
                            if (!request.hasParameter(insertid)) {
                                r.setElementAttribute(Long.parseLong(attIds[0]), attIds[1], "false");
                            } 
                        }
                     
                        String[] attIds = attCode.substring(a.getCode().length()+1).split("\\.");
                        r.setElementAttribute(Long.parseLong(attIds[0]), attIds[1], request.getParameter(attCode));
                    }
                }
                else {
                     a.setValue(request.getParameter(a.getCode()));
                }
            }
            else {
                a.setValue(request.getParameter(a.getCode()));
            }
        }

        String relCode = request.getParameter("relationcode");
        if (relCode != null) {
            for (RelationAttribute r : getRelationAttributes()) {
                if (relCode.equals(r.getRelationcode())) {
                    // A missing relationid defaults to "-1" and is ignored. Otherwise the id must
                    // belong to an existing element before it is linked to every relation with a
                    // matching relation code.
                    long relid = Long.parseLong(request.getParameter("relationid", "-1"));
                    if ((relid >= 0) && (getApplication().hasElement(relid))) {
                        r.add(relid);
                    }
                }
            }
        }

        // Also set meta attributes
        if (CmsPermission.check(this, currentUser, PERMISSION_GROUP)) {
            if (request.getParameter(CmsElement.META_GROUPID) != null) {
                getAttribute(CmsElement.META_GROUPID).setValue(request.getParameter(CmsElement.META_GROUPID));
            }

            if (request.getParameter(CmsElement.META_USERID) != null) {
                getAttribute(CmsElement.META_USERID).setValue(request.getParameter(CmsElement.META_USERID));
            }

            if (request.getParameter(CmsElement.META_READACCESS) != null) {
                getAttribute(CmsElement.META_READACCESS).setValue(request.getParameter(CmsElement.META_READACCESS));
            }

            if (request.getParameter(CmsElement.META_WRITEACCESS) != null) {
                getAttribute(CmsElement.META_WRITEACCESS).setValue(request.getParameter(CmsElement.META_WRITEACCESS));
            }
        }

        // Workflow is also a meta attribute
        try {
            // A missing or non-numeric status makes parseInt throw before setWorkflowStatus runs,
            // so the status and its hooks stay untouched.
            setWorkflowStatus(Integer.parseInt(request.getParameter(CmsElement.META_STATUS)));
        }
        catch (Exception e) {
        // ignore 
        }

        postUpdateElement();
        setSaved(false);

        for (ElementUpdateListener li : updateListeners) {
            li.elementUpdated(this);
        }

    }

    public void update(String xml) {

        try {
            // External general and parameter entities and external DTD loading are turned off
            // before parsing. A parse or read error is only logged and the element stays
            // unchanged.
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            update(builder.build(new StringReader(xml)));
        }
        catch (JDOMException ex) {
            application.getLogger().log(Level.SEVERE, null, ex);
        }
        catch (IOException ex) {
            application.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same flow as the request update, but the meta ownership and access values are taken without
     * any permission check, and the last-edit date and editor are stamped here.
     */
    public void update(HashMap<String, String> att, CmsUser user) {
        // call the preUpdate method
        currentUser = user;
        onPreUpdate();

        for (CmsAttribute a : attributes) {
            if (!att.containsKey(a.getCode())) {
                continue;
            }

            a.setValue(att.get(a.getCode()));
        }


        // Also set meta attributes
        if (att.containsKey(CmsElement.META_GROUPID)) {
            getAttribute(CmsElement.META_GROUPID).setValue(att.get(CmsElement.META_GROUPID));
        }
        if (att.containsKey(CmsElement.META_USERID)) {
            getAttribute(CmsElement.META_USERID).setValue(att.get(CmsElement.META_USERID));
        }
        if (att.containsKey(CmsElement.META_READACCESS)) {
            getAttribute(CmsElement.META_READACCESS).setValue(att.get(CmsElement.META_READACCESS));
        }
        if (att.containsKey(CmsElement.META_WRITEACCESS)) {
            getAttribute(CmsElement.META_WRITEACCESS).setValue(att.get(CmsElement.META_WRITEACCESS));
        }

        // Workflow is also a meta attribute
        try {
            setWorkflowStatus(Integer.parseInt(att.get(CmsElement.META_STATUS)));
        }
        catch (Exception e) {
        // ignore 
        }

        // Set Edit
        ((DateAttribute) getAttribute(CmsElement.META_LASTEDIT)).setDate(new Date());
        ((RelationAttribute) getAttribute(CmsElement.META_LASTEDITBY)).set(currentUser);

        postUpdateElement();
        setSaved(false);

        // notify listeners
        for (ElementUpdateListener listener : updateListeners) {
            listener.elementUpdated(this);
        }

    }

    public void update(Document doc) {
        update(doc, null);
    }

    public void update(Document doc, ZipFile zip) {
        update(doc.getRootElement(), zip);
    }

    /**
     * The root must carry a uuid attribute and a "data" child, and a "meta" child, when present,
     * must hold a numeric meta_id. Each attribute receives its matching data child, which is null
     * when absent. Afterwards every old-to-new id pair from the relations is passed to
     * applyIdMapping with local set to true.
     */
    public void update(Element root, ZipFile zip) {

        Element mta = root.getChild("meta");
        if (mta != null) {
            originalId = Long.parseLong(mta.getChildText("meta_id"));
        }
        uuid = UUID.fromString(root.getAttributeValue("uuid"));

        Element data = root.getChild("data");

        for (CmsAttribute a : attributes) {
            if ((a.getCode() == null) || (a.isVirtual()) || (a.isOfType(CmsAttribute.BUTTON)) || (a.isOfType(CmsAttribute.SECTION)) || (a.isVirtual())) {
                continue;
            }

            if ((a.isOfType(CmsAttribute.UPLOAD)) || (a.isOfType(CmsAttribute.IMAGE))) {
                UploadAttribute u = (UploadAttribute) a;
                u.setValue(data.getChild(a.getCode()), zip);
            }
            else if (a.isOfType(CmsAttribute.RELATION)) {
                RelationAttribute r = (RelationAttribute) a;
                r.setValue(data.getChild(a.getCode()), zip);
            }
            else {
                // overwrites the value
                a.setValue(data.getChild(a.getCode()));
            }
        }

        // For to update the relation ids
        for (RelationAttribute r : getRelationAttributes()) {
            for (Long id : r.getIdMapping().keySet()) {
                applyIdMapping(id, r.getIdMapping().get(id), true);
            }
        }


        postUpdateElement();
        setSaved(false);

        for (ElementUpdateListener li : updateListeners) {
            li.elementUpdated(this);
        }

    }

    /**
     * Takes a new baseline so hasChanged compares against the current values; the changed flag
     * itself is untouched.
     */
    public void updateMD5() {
        md5 = getMD5();
    }

    /**
     * Sets any meta attribute named in the request, with no permission check and without marking
     * the element unsaved.
     */
    public void updateMeta(CmsRequest request, CmsUser user) {

        currentUser = user;
        // also set the given metadata
        for (CmsAttribute a : meta) {
            if (request.getParameter(a.getCode()) != null) {
                a.setValue(request.getParameter(a.getCode()));
            }
        }
    }

    public void update_meta(Element elem) {

        // Does nothing without a meta block. Dates that are missing or do not parse are skipped,
        // and the creator is set only when the username resolves to an id greater than 0. The
        // owner group is not restored here.
        Element mta = elem.getChild("meta");
        if (mta == null) {
            return;
        }

        originalId = Long.parseLong(mta.getChildText("meta_id"));
        try {
            Date d = Util.parseDate(mta.getChildText("meta_created"), Util.DATETIME_READ, application.getTimeZone());
            getDateAttribute("meta_created").setDate(d);
        }
        catch (Exception e) {
            // ignore 
        }

        try {
            Date d = Util.parseDate(mta.getChildText("meta_lastedit"), Util.DATETIME_READ, application.getTimeZone());
            getDateAttribute("meta_lastedit").setDate(d);
        }
        catch (Exception e) {
            // ignore 
        }

        String user = mta.getChildText("meta_iduser_name");
        long uid = application.getDatastorage().checkUser(user);
        if (uid > 0) {
            getLongAttribute(META_USERID).setValue(uid);
            getAttribute(META_USERNAME).setValue(user);
        }
    }

    /**
     * CHecks, if all items are set, that are needed to store the element
     *
     * @return true, of all is ok
     */
    public final boolean verify(String pref) {
        // Collects every required, non-virtual data attribute that has no value, and recurses into
        // subelements. A nested call gets the relation's label as a prefix, so a missing "Name"
        // inside "Items" is listed as "- 'Items.Name'". On any failure the list becomes the status
        // message and is logged. Otherwise the verifyElement hook decides.
        StringBuilder sb = new StringBuilder();

        // Only the outermost call starts with the localized header line. Nested results are
        // appended below it through each subelement's status message.
        if (pref == null) {
            sb.append(getApplication().getResourceText("core.message.attribute_not_set", getCurrentUser().getCurrentLocale()));
        }

        boolean ok = true;

        for (CmsAttribute a : getDataAttributes()) {

            if (a.isVirtual()) {
                continue;
            }

            if ((a.isRequired()) && (!a.hasValue())) {
                sb.append("\n- '");
                sb.append((pref == null) ? "" : pref + ".");
                sb.append(a.getLabel());
                sb.append("'");
                ok = false;
            }

            a.isOfType(CmsAttribute.TEXT);

            // verify the subelements
            if (a.isOfType(CmsAttribute.RELATION)) {
                RelationAttribute r = (RelationAttribute) a;
                if (r.isSubelement()) {
                    for (long id : r.getElementIds()) {
                        CmsElement e = r.getFullElement(id);
                        if (!e.verify(a.getLabel())) {
                            sb.append("\n");
                            sb.append(e.getStatusmessage());
                            ok = false;
                        }
                    }
                }
            }

        }

        if (!ok) {
            setStatusmessage(sb.toString());
            getApplication().getLogger().warning(sb.toString());
            return false;
        }

        return verifyElement();
    }

    /**
     * Hook that verify calls only after every required value is present; returning false makes
     * save fail without a status message.
     */
    protected boolean verifyElement() {
        // add some post-validations here

        return true;
    }

    /**
     * Action 1 sets status 4 and action 2 sets status 1, and any other value changes nothing. The
     * workflow hooks run here and again inside setWorkflowStatus.
     */
    public void workflowAction(int action) {
        beforeWorkflowChange();

        if (action == 1) {
            setWorkflowStatus(4);
        }
        else if (action == 2) {
            setWorkflowStatus(1);
        }

        afterWorkflowChange();
    }

    /**
     * Used through attributeComparator; compares one attribute of two elements by date or by text.
     */
    static class AttributeComparator implements Comparator<CmsElement> {

        String attributeName;

        public AttributeComparator(String attname) {
            attributeName = attname;
        }

        @Override
        public int compare(CmsElement a, CmsElement b) {

            // If either element lacks a value, the pair counts as equal.
            if ((!a.hasAttributeValue(attributeName)) || (!b.hasAttributeValue(attributeName))) {
                return 0;
            }

            // Two DATE attributes are ordered by date. Everything else is compared as text,
            // ignoring case, so "10" sorts before "9".
            if ((a.getAttribute(attributeName).isOfType(CmsAttribute.DATE)) && (b.getAttribute(attributeName).isOfType(CmsAttribute.DATE))) {
                return ((DateAttribute) a.getAttribute(attributeName)).getDate().compareTo(((DateAttribute) b.getAttribute(attributeName)).getDate());
            }

            return a.getAttributeValue(attributeName).compareToIgnoreCase(b.getAttributeValue(attributeName));

        }
    }
}
