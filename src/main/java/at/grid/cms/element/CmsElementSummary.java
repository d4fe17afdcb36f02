/*
 * Holds a lightweight copy of an element's metadata (id, UUID, language, title, summary, type,
 * owner, access and workflow values, trash flag and sort order) so lists and workflows can use it
 * without a full element. Its constructors fill it from a storage record, from a loaded element,
 * from a parent plus an id, or as a brand-new child of a parent. When a parent is present, it also
 * supplies the application and the current user. Full data is fetched on demand through the
 * application via getElement or getAttribute, and save turns a new summary into a stored element.
 * The update methods refresh the copy from an element or another summary with the same id and
 * type.
 */
package at.grid.cms.element;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;

import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;

/**
 * Basic informations about an element which can be used to list elements or
 * transfer this informations to workflow processes how a real element object.
 * Additionally this objects can supply information about elementtype specific
 * container classes to enable advanced actions in the gui (like opening
 * elements).
 *
 * @see CmsElement
 */
public class CmsElementSummary implements CmsElementPermission {
    /**
     * Used by getCurrentUser only when no parent is set, because a parent's current user takes
     * precedence.
     */
    private CmsUser currentUser = null;
    /**
     * Icon path for display, filled only through setIconFile and never derived here.
     */
    private String iconFilePath = null;

    private long id;
    private String title;
    private String lang;
    private UUID uuid;
    private CmsApplication app;
    private String summary;
    private String elementtype;

    /**
     * False marks a summary whose element is not yet stored; isNew returns its negation, and save
     * checks it first.
     */
    private boolean saved;
    private long ownerId;
    private long creatorId;

    private Date lastedit;
    private long lasteditbyId;
    private long readAccess, writeAccess;
    private long workflowStatus;
    private boolean trash;
    
    /**
     * Sort position: constructors read it from the source, else take a stored maximum plus one,
     * else 1, while a newly created child starts at -1.
     */
    private int oppositesortorder;
    /**
     * Parent element, set only by the parent-taking constructors; it supplies the application and
     * the current user.
     */
    private CmsElement parent;

    /**
     * The element this summary was built from, set only by the element-taking constructor; save
     * checks and updates its saved state.
     */
    private CmsElement referenceElement;

    /**
     * Always throws, so every summary must come from one of the other constructors.
     */
    public CmsElementSummary() {
        throw new UnsupportedOperationException("Empty constructor not supported");
    }

    /**
     * Builds an unsaved summary with only id, title, language, application and user set. The UUID
     * stays null, so toJDOMElement falls back to a storage lookup for it, and numeric fields stay
     * 0.
     */
    public CmsElementSummary(long id, String title, String lang, CmsApplication app, CmsUser currentUser) {
        this.id = id;
        this.title = title;
        this.lang = lang;
        this.uuid = null;

        this.app = app;
        this.currentUser = currentUser;
    }

    @Deprecated
    public CmsElementSummary(CmsApplication application, DataRecord record) {
        this(application, record, null);
    }

    /**
     * Fills every field from a storage row, read by column name. The record counts as stored, so
     * saved is true.
     */
    public CmsElementSummary(CmsApplication app, DataRecord record, CmsUser currentUser) {
        this.app = app;
        this.currentUser = currentUser;

        this.id = record.getLong("meta_id");
        String uuidString = record.getString("meta_uuid");
        // A missing or empty stored UUID yields a fresh random one, which is not written back
        // here.
        this.uuid = (uuidString != null && !"".equals(uuidString)) ? UUID.fromString(uuidString) : UUID.randomUUID();
        
        this.lang = record.getString("meta_lang");
        this.title = record.getString("meta_title");
        this.summary = record.getString("meta_summary");
                
        this.elementtype = record.getString("meta_elementtype");

        this.saved = true;
        this.ownerId = record.getLong("meta_idgroup");
        this.creatorId = record.getLong("meta_iduser");

        // The last-edit date is read in the application's time zone, as in the parent/record
        // constructor.
        this.lastedit = record.getDate("meta_lastedit", app.getTimeZone());
        this.lasteditbyId = record.getLong("idmeta_lasteditby");

        this.readAccess = record.getLong("idmeta_readaccess");
        this.writeAccess = record.getLong("idmeta_writeaccess");
        this.workflowStatus = record.getLong("idmeta_status");

        // Both "true" and "t", in any case, count as trashed; any other value leaves trash false.
        if (record.getString("meta_trash").equalsIgnoreCase("true") || record.getString("meta_trash").equalsIgnoreCase("t")) {
            this.trash = true;
        } else {
            this.trash = false;
        }
        
        // For example, with no oppositesortorder column but an oppositesortordermax of 4, the
        // order becomes 5, after the current maximum; with neither column it is 1.
        if (record.getString("oppositesortorder") != null){
            this.oppositesortorder = record.getInt("oppositesortorder");
        }else if (record.getString("oppositesortordermax") != null){
            this.oppositesortorder = record.getInt("oppositesortordermax")+1;
        }else {    
            this.oppositesortorder=1;
        }

    }
    
    /**
     * Same as the parent/element constructor with no parent, so the application comes from the
     * element itself.
     */
    public CmsElementSummary(CmsElement element){
        this(null, element);
    }
    
    /**
     * Requires a non-null parent for the application. The element type and UUID are looked up in
     * the datastorage by id, and the summary is marked saved with an empty summary text.
     */
    public CmsElementSummary(CmsElement parent, long id, String title, String lang) {
        this.parent = parent;
        this.app=parent.getApplication();
        this.id = id;
        this.title = title;
        this.saved = true;
        this.trash = false;
        this.summary = "";
        this.lang = lang;
        this.elementtype= app.getDatastorage().getElementtypeById(id);
        this.uuid=app.getDatastorage().getElementUUIDById(id);
    }
    
    /**
     * Copies metadata from a loaded element, which must not be null; the application comes from
     * the parent if given, otherwise from the element.
     */
    public CmsElementSummary(CmsElement parent, CmsElement element){        
        this.parent = parent;
        this.referenceElement = element;

        this.app = (parent != null)?parent.getApplication():element.getApplication();

        // Any exception while copying is logged as severe and the constructor returns normally,
        // leaving fields not yet copied at their defaults.
        try {
            this.id = element.getId();
            this.uuid = element.getUUID();
            this.lang = element.getLang();
            this.title = element.getTitle();
            this.summary = element.getSummary();

            this.elementtype = element.getElementcode();

            // A summary of a not-yet-stored element stays unsaved, so save will persist it.
            this.saved = !element.isNew();
            
            this.currentUser= element.getCurrentUser();
            this.ownerId = element.getOwnerId();
            this.creatorId = element.getCreatorId();

            DateAttribute lastEditAttribute = (DateAttribute) element.getAttribute("meta_lastedit");
            this.lastedit = lastEditAttribute.getDate();
            
            this.lasteditbyId = element.getAttributeValueLong("meta_lasteditbyid");

            this.readAccess = element.getReadAccess();
            this.writeAccess = element.getWriteAccess();
            this.workflowStatus = element.getWorkflowStatus();

            if (element.getAttributeValue("meta_trash").equalsIgnoreCase("true") || element.getAttributeValue("meta_trash").equalsIgnoreCase("t")) {
                this.trash = true;
            } else {
                this.trash = false;
            }
            // Same fallback chain as for storage records: the stored order, else the maximum plus
            // one, else 1.
            if (element.getAttributeValue("oppositesortorder") != null){
                this.oppositesortorder=element.getAttributeValueInt("oppositesortorder");
            }else if (element.getAttributeValue("oppositesortordermax") != null){
                this.oppositesortorder=element.getAttributeValueInt("oppositesortordermax")+1;
            }else{
                this.oppositesortorder=1;
            }
        } catch (Exception e) {
            Logger.getLogger(CmsElementSummary.class.getName()).log(Level.SEVERE, null, e);
        }
    }
    
    /**
     * Like the record-only constructor, but the application comes from the parent and failures are
     * logged instead of thrown; the sort order is always 1 here rather than read from the record.
     */
    public CmsElementSummary(CmsElement parent, DataRecord record) {
        this.parent = parent;
        this.app = parent.getApplication();

        try {
            this.id = record.getLong("meta_id");
            String uuidString = record.getString("meta_uuid");
            this.uuid = (uuidString != null && !"".equals(uuidString)) ? UUID.fromString(uuidString) : UUID.randomUUID();
            this.lang = record.getString("meta_lang");
            this.title = record.getString("meta_title");
            this.summary = record.getString("meta_summary");

            this.elementtype = record.getString("meta_elementtype");

            this.saved = true;
            this.ownerId = record.getLong("meta_idgroup");
            this.creatorId = record.getLong("meta_iduser");

            this.lastedit = record.getDate("meta_lastedit", app.getTimeZone());
            this.lasteditbyId = record.getLong("idmeta_lasteditby");

            this.readAccess = record.getLong("idmeta_readaccess");
            this.writeAccess = record.getLong("idmeta_writeaccess");
            this.workflowStatus = record.getLong("idmeta_status");

            if (record.getString("meta_trash").equalsIgnoreCase("true") || record.getString("meta_trash").equalsIgnoreCase("t")) {
                this.trash = true;
            } else {
                this.trash = false;
            }
            
            this.oppositesortorder = 1;
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Prepares a new, unsaved child of the parent. The id comes from parent.createId and the UUID
     * is random; language, owner and access values are inherited, and the parent's current user
     * becomes creator and last editor.
     */
    public CmsElementSummary(CmsElement parent, String elementtype, String title) {
        this.parent = parent;
        this.app = parent.getApplication();
        
        this.id = parent.createId();
        this.uuid = UUID.randomUUID();
        this.lang = parent.getLang();
        this.title = title;
        this.summary = "";
        this.saved = false;
        this.elementtype = elementtype;

        // Initial workflow status is 1 when the application supports workflow and 4 otherwise.
        this.workflowStatus = (parent.getApplication().supportWorkflow()) ? 1L : 4L;

        this.trash = false;

        this.ownerId = parent.getOwnerId();
        this.creatorId = parent.getCurrentUser().getId();

        this.lastedit = new Date();
        this.lasteditbyId = parent.getCurrentUser().getId();

        this.readAccess = parent.getReadAccess();
        this.writeAccess = parent.getWriteAccess();
        
        // -1 sets a new child apart from loaded summaries, which get the stored order or a
        // fallback of at least 1.
        this.oppositesortorder=-1;
    }

    public CmsApplication getApplication() {
        return app;
    }

    /**
     * Takes the attribute definition from the application's default element for this type and
     * loads its value for this id from the database. It reflects the stored value, not unsaved
     * changes held by a loaded element.
     */
    public CmsAttribute getAttribute(String code) {
        CmsElement element = app.getDefaultElement(elementtype);
        CmsAttribute attribute = element.getAttribute(code);
        attribute.readFromDatabase(id);

        return attribute;
    }

    @Override
    public long getCreatorId() {
        return this.creatorId;
    }

    /**
     * A parent's user wins over the stored field, so setCurrentUser has no visible effect while a
     * parent is set.
     */
    public CmsUser getCurrentUser(){
        if (parent != null) {
            return parent.getCurrentUser();
        }else {
            return this.currentUser;
        }
    }

    /**
     * Loads a full element on each call through the application, using this summary's id and
     * language and the effective current user.
     */
    public CmsElement getElement() {
        return getApplication().loadElement(this.getId(), this.getLang(), getCurrentUser());
    }
    
    public CmsElement getElement(CmsUser user) {
        return getApplication().loadElement(this.getId(), this.getLang(), user);
    }

    public String getElementcode() {
        return this.elementtype;
    }
    
    public String getElementtype() {
        return this.elementtype;
    }

    public String getIconFile() {
        return this.iconFilePath;
    }

    @Override
    public long getId() {
        return this.id;
    }

    public String getLang() {
        return this.lang;
    }

    public Date getLastEdit() {
        return this.lastedit;
    }

    public long getLastEditById() {
        return this.lasteditbyId;
    }
    
    public int getOppositeOrder (){
        return this.oppositesortorder;
    }

    @Override
    public long getOwnerId() {
        return this.ownerId;
    }

    @Override
    public long getReadAccess() {
        return this.readAccess;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getTitle() {
        return this.title;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public long getWorkflowStatus() {
        return this.workflowStatus;
    }

    @Override
    public long getWriteAccess() {
        return this.writeAccess;
    }

    public boolean isNew() {
        return !saved;
    }
    
    public boolean isTrash() {
        return this.trash;
    }

    /**
     * Persists a new summary once. It returns at once if already saved, or if the reference
     * element is already stored. Otherwise the application creates an element from this summary
     * and saves it, and this summary takes that element's id, which may differ from the one it
     * had.
     */
    public void save() {
        if (!isNew()) {
            return;
        }

        if ((referenceElement != null) && !(referenceElement.isNew())) {
            return;
        }

        CmsElement element = getApplication().createElement(this);
        element.save(true);

        saved = true;
        id = element.getId();

        // Keeps the reference element's saved flag in step with this summary, so it is not stored
        // again.
        if (referenceElement != null) {
            referenceElement.setSaved(true);
        }
    }

    public void setCurrentUser(CmsUser user){
        this.currentUser=user;
    }
    
    public void setIconFile (String fileName){
        this.iconFilePath=fileName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setTitle(String title) {
        this.title=title;
    }

    public CmsBasicElement toBasicElement() {
        return new CmsBasicElement(this);
    }

    /**
     * Serialises to an XML element named after the lower-cased element code, with id, uuid and
     * lang attributes and title and summary children. For example, code "Article" with id 12 gives
     * an article element with id "12". A null language, title or summary becomes empty text.
     */
    public Element toJDOMElement() {
        org.jdom.Element rootElement;

        String lang = this.lang;
        if (lang == null) {
            lang = "";
        }
        String code = this.getElementcode();
        UUID elementUUID;
        String uuid = "";
        // Uses the summary's own UUID first, then the one stored for this id; if neither exists,
        // the uuid attribute is an empty string.
        if (this.getUUID() != null) {
            elementUUID = this.getUUID();
            uuid = elementUUID.toString();
        } else if (app.getDatastorage().getElementUUIDById(this.getId()) != null) {
            elementUUID = app.getDatastorage().getElementUUIDById(this.getId());
            uuid = elementUUID.toString();
        }

        rootElement = new Element(code.toLowerCase()).setAttribute("id", Long.toString(this.getId())).setAttribute("uuid", uuid).setAttribute("lang", lang);

        String temp = this.getTitle();
        if (temp == null) {
            temp = "";
        }
        rootElement.addContent(new Element("title").setText(temp));

        temp = this.getSummary();
        if (temp == null) {
            temp = "";
        }
        rootElement.addContent(new Element("summary").setText(temp));

        return rootElement;
    }
    
    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * Refreshes from a loaded element only when both id and element code match; otherwise nothing
     * changes. Last-edit data and sort order are not copied from the element.
     */
    public void update(CmsElement element) {
        if (element.getId() != this.getId()) {
            return;
        }
        if (!element.getElementcode().equals(this.getElementtype())) {
            return;
        }

        this.uuid = element.getUUID();
        this.lang = element.getLang();
        this.title = element.getTitle();
        this.summary = element.getSummary();
        this.ownerId = element.getOwnerId();
        this.creatorId = element.getCreatorId();
        this.readAccess = element.getReadAccess();
        this.writeAccess = element.getWriteAccess();
        this.workflowStatus = element.getWorkflowStatus();
        this.trash = element.isTrash();
    }

    /**
     * Same id and type check as above, but copies every metadata field, including last-edit data
     * and sort order. Parent, user and saved state stay as they are.
     */
    public void update(CmsElementSummary summary) {
        if (summary.getId() != this.getId()) {
            return;
        }
        if (!summary.getElementtype().equals(this.getElementtype())) {
            return;
        }

        this.uuid = summary.getUUID();
        this.lang = summary.getLang();
        this.title = summary.getTitle();
        this.summary = summary.getSummary();
        this.ownerId = summary.getOwnerId();
        this.creatorId = summary.getCreatorId();
        this.lastedit=summary.getLastEdit();
        this.lasteditbyId =summary.getLastEditById();
        this.readAccess = summary.getReadAccess();
        this.writeAccess = summary.getWriteAccess();
        this.workflowStatus = summary.getWorkflowStatus();
        this.trash = summary.isTrash();
        this.oppositesortorder=summary.getOppositeOrder();
    }
}
