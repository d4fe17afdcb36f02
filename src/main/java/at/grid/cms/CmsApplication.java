/*
 * Central application object of the CMS. It loads properties and an XML elementtype configuration,
 * creates a DataStorage whose class is named in the properties, and prepares the database,
 * languages, keytables, system users and element tables. It registers one prototype CmsElement per
 * elementtype code in a map. New elements come from asking a registered prototype for a new
 * instance, and loading an element first asks storage for its elementtype. Keytables are cached
 * per code, and the admin and default users are built lazily and then cached. Most methods need
 * initialise to have run first, because props, storage and config are only set there.
 */
package at.grid.cms;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsGroup;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.DataStorage;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.user.AuthenticationModule;
import at.grid.cms.user.LDAPAuthentication;
import at.grid.cms.user.LocalAuthentication;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpSession;

import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class CmsApplication {
  public static final String SESSION_USER = "user.currentUser";
  public static final String SESSION_SEARCHOBJECT = "search.object";

  public static String version = "v3.2.1, 09.01.2017";

  /**
   * Static, so every instance in the JVM shares it; getLogs() hands out this list itself, so
   * callers see and can change the same list.
   */
  protected static List<LogRecord> logRecords = new java.util.ArrayList<LogRecord>();

  public static String getCmsVersion() {
    return CmsApplication.version;
  }

  public static List<LogRecord> getLogs() {
    return logRecords;
  }

  /**
   * Keeps records at or above the given level by comparing intValue; with WARNING (900), SEVERE
   * (1000) and WARNING records are kept and INFO (800) is dropped.
   */
  public static List<LogRecord> getLogs(Level level) {
    List<LogRecord> result = new ArrayList<LogRecord>();
    for (LogRecord rec : logRecords) {
      if (rec.getLevel().intValue() >= level.intValue())
      result.add(rec);
    }
    return result;
  }

  /**
   * Set only inside initialise by reflection from db.storageclass; stays null until then.
   */
  private DataStorage storage;
  /**
   * Cache filled by getKeytable; holds only the codes requested so far.
   */
  private HashMap<String, Keytable> keytables = new HashMap<String, Keytable>();
  /**
   * Maps elementtype code to its prototype; getDefaultElement reads it and every createElement
   * variant clones from it.
   */
  private HashMap<String, CmsElement> elementtypes = new HashMap<String, CmsElement>();
  protected Logger logger;
  private Properties props;
  private File currentDir = new File("");
  /**
   * Parsed elementtype XML; null before initialise and again after reinitialise clears it.
   */
  private Document config;
  private CmsUser adminuser;
  private CmsUser defaultuser;
  /**
   * Stays local unless initialise finds authent.module=ldap; reinitialise does not reset it.
   */
  private AuthenticationModule authent = new LocalAuthentication();
   private int updatev38counter = 0;
   // Regelt die Bearbeitung von Dateien.
   private OntologyFileAccess fileAccess = new OntologyFileAccessImpl();

  public CmsApplication() {
  }

  /**
   * Runs the full initialise chain; the elementtype XML is opened from the conf.elementtypes
   * property and createTables is passed as true.
   */
  public CmsApplication(final Properties properties) {
    initialise(properties);
  }

  /**
   * Initialisiert die Anwendung mit den gegebenen Properties
   * @param properties Properties, die verwendet werden
   * @param createElementtypesFromXML an initialise weitergereichtes Flag
   */
  public CmsApplication(final Properties properties, final boolean createElementtypesFromXML) {
    // The stream is opened before initialise, which closes it once the XML is parsed.
    initialise(properties, openElementtypesStream(properties), createElementtypesFromXML);
  }


  /**
   * Returns an InputStream of the elementtype configuration. Default
   * implementation returns null, so the configuration is looked up from the
   * given path instead. May be overridden in derived class to supply
   * application custom configuration.
   * @return Stream of the application configuration
   * @throws java.io.IOException if anything goes wrong
   */
  protected InputStream getConfigurationInputStream2() throws IOException {
    return null;
  }

  /**
   * Tries three sources in order: the getConfigurationInputStream2 hook, a classpath resource,
   * then a plain file. It returns the first stream found, or null after logging. The caller owns
   * the returned stream.
   */
  protected InputStream openStreamFromPath(final String path) {
    InputStream stream = null;
    try {
      // The hook is asked first, so an override wins even when a path is given; an IOException
      // from it is only logged and the path lookup still runs.
      stream = getConfigurationInputStream2();
    } catch (final IOException ex) {
      getLogger().log(Level.WARNING, "Could not open Inputstream from method getConfigurationInputStream() ");
    }

    // Try what getConfigurationInputStream() not provides
    // (e.g. default implementation)
    if (stream == null && path != null) {
      try {
        // Load file from resource
        final URL url = getClass().getResource(path);
        if (url != null) {
          stream = url.openStream();
        }
      } catch (final MalformedURLException ex) {
        getLogger().log(Level.WARNING,
          "Not a valid URL (XML für elementtype definition): " + path);
      } catch (final IOException ex) {
        getLogger().log(Level.WARNING,
          "Could not open Inputstream for : " + path);
      }
    }
    // The file system is tried only when the resource lookup produced nothing, for example a path
    // that is absolute on disk.
    if (stream == null && path != null) {
      try {
        // Load file directly from the file system
        final File file = new File(path);
        if (file.exists() && file.isFile()) {
          stream = new FileInputStream(file);
        }
      } catch (final FileNotFoundException ex) {
        getLogger().log(Level.WARNING,
          "Could not open Inputstream for : " + path);
      }
    }
    // A null path also ends here with no stream, so the message then shows 'null'.
    if (stream == null) {
            getLogger().log(Level.WARNING, "No element specification found at '" + path + "', aborting!");
    }

    return stream;
  }

  protected InputStream openElementtypesStream(final Properties properties) {
    // With no conf.elementtypes the path is null, and only the hook can supply a stream.
    String path = properties.getProperty("conf.elementtypes");
    return openStreamFromPath(path);
  }

    /**
     * Returns null when conf.bundle is unset; getBundle throws MissingResourceException for an
     * unknown base name, and getResourceText catches it.
     */
    protected ResourceBundle getResourceBundle(final Locale locale) {
        final String bundle = getProperty("conf.bundle", null);
        if (bundle != null) {
            return ResourceBundle.getBundle(bundle, locale);
        }
        return null;
  }

  protected void reportProgress(final ProgressHandler handler, final int step) {
    // Do nothing here, might be overloaded
  }

  /**
   * Receives the same list initialise iterates next, so entries added, removed or changed here
   * decide which elementtypes get registered.
   */
  protected void processElementtypeConfig(final List<Element> elementsConfig) {
    // Do nothing here, might be overloaded
  }

  protected boolean checkPreSync(final CmsApplication appToSync) {
    // Do nothing here, might be overloaded
    return true;
  }

  public void addElementtype(final String code, final CmsElement elementtype) {
    // Replaces any prototype already stored under the same code.
    elementtypes.put(code, elementtype);
  }

  protected String getConfigFileName() {
    return "gridontology.properties";
  }

  protected boolean checkPostSync(final CmsApplication appToSync) {
    // Do nothing here, might be overloaded
    return true;
  }

  /**
   * Used by reinitialise. getResourceAsStream on CmsApplication.class resolves a relative name
   * against the at/grid/cms package, not the subclass's. On failure it returns an empty Properties
   * and logs at SEVERE.
   */
  protected Properties loadProperties() {
    final Properties properties = new Properties();
    final String fileName = getConfigFileName();
    InputStream stream = null;
    try {
      getLogger().info("Loading properties from " + fileName.toString());
      stream = CmsApplication.class.getResourceAsStream(fileName);
      if (stream == null) {
        throw new IOException("resource not found");
      }
      properties.load(stream);
    } catch (final IOException ex) {
      getLogger().severe("Cannot access properties at " + fileName + ", "
        + (ex.getMessage()));
    } finally {
      if (stream != null) {
        Util.closeStream(stream);
      }
    }
    return properties;
  }

  /**
   * Returns false for every user and license.
   */
  public boolean checkLicense(final String user, final String license) {
    // Keine Prüfung des Lizenz
    return false;
  }

  /**
   * Uses the admin user as creator and id -1; the anonymous flag is set after the default
   * attributes are applied.
   */
  public CmsUser createAnonymousUser() {
    final CmsUser user = (CmsUser) createElementWithoutId("user", getAdminUser());
    user.setAnonymous();
    return user;
  }

  /**
   * Fills a keytable with terms and names, then saves it. The three system codes get fixed German
   * terms; any other code takes its items and names from the keytables section of the XML config
   * whose table attribute matches. save runs in every case, even when nothing was added.
   */
  public void createDatabaseKeytables(final Keytable keytable) {
    if ("role".equals(keytable.getCode())) {
      keytable.addTerm(0, "de", "-");
      keytable.addTerm(1, "de", "gast");
      keytable.addTerm(2, "de", "autor");
      // Example: with conf.workflow=true the role ids are 0,1,2,3,4; otherwise id 3 is skipped and
      // 0,1,2,4 remain.
      if (supportWorkflow()) {
        keytable.addTerm(3, "de", "editor");
      }
      keytable.addTerm(4, "de", "admin");
      keytable.addName("de", "Benutzerrolle");
    } else if ("permissionlevel".equals(keytable.getCode())) {
      keytable.addTerm(1, "de", "jeder");
      keytable.addTerm(2, "de", "angemeldet");
      keytable.addTerm(3, "de", "gruppe");
      keytable.addTerm(4, "de", "ersteller");
      keytable.addName("de", "Berechtigungslevel");
    } else if ("workflowstatus".equals(keytable.getCode())) {
      keytable.addTerm(1, "de", "open");
      keytable.addTerm(4, "de", "published");
      keytable.addName("de", "Workflowstatus");
    } else {
      // create standard keytables specified in XML
      if (hasConfig()) {
        final List<Element> keytables = getConfig().getRootElement().getChild("keytables").getChildren("keytable");
        for (final Element e : keytables) {
          if (keytable.getCode().equals(e.getAttributeValue("table"))) {
            final List<Element> keys = e.getChildren("item");
            for (final Element key : keys) {
              try {
                // Each item needs a numeric id attribute; a non-numeric id is logged and only that
                // item is skipped.
                keytable.addTerm(key.getAttribute("id").getLongValue(), key.getAttributeValue("lang"), key.getAttributeValue("term"));
              } catch (final DataConversionException ex) {
                getLogger().severe("ERROR while adding keytable term '" + key.getAttributeValue("term") + "' for table '" + keytable.getCode() + "': " + ex.getMessage());
              }
            }
            final List<Element> names = e.getChildren("name");
            for (final Element name : names) {
              keytable.addName(name.getAttributeValue("lang"), name.getAttributeValue("term"));
            }
          }
        }
      }
    }
    keytable.save();
  }

  public CmsElement createElement(final long id, final String type, final CmsUser creator) {
    // Throws IllegalArgumentException for an unregistered type, so callers need a code known to
    // hasElementtype.
    final CmsElement defaultElement = getDefaultElement(type);
    final CmsElement newElement = defaultElement.createNewInstance(creator, id);
    newElement.setCreation(creator);
    newElement.setDefaultAttributes();
    return newElement;
  }

  public CmsElement createElement(final CmsElementSummary summary) {
    // Builds the element with the summary's id, then copies its access levels and owner, creator
    // and editor ids into meta attributes as decimal strings, e.g. read access 2 becomes "2".
    final CmsElement newElement = createElement(summary.getId(), summary.getElementtype(), summary.getCurrentUser());
    newElement.setTitle(summary.getTitle());
    newElement.setMetaAttributeValue("readaccess", Long.toString(summary.getReadAccess()));
    newElement.setMetaAttributeValue("writeaccess", Long.toString(summary.getWriteAccess()));
    newElement.setMetaAttributeValue("idgroup", Long.toString(summary.getOwnerId()));
    newElement.setMetaAttributeValue("iduser", Long.toString(summary.getCreatorId()));
    newElement.setMetaAttributeValue("lasteditby", Long.toString(summary.getLastEditById()));
    // Default attributes are applied again after the meta values are set.
    newElement.setDefaultAttributes();
    return newElement;
  }

  public CmsElement createElement(final String elementtype, final CmsUser creator) {
    final CmsElement defaultElement = getDefaultElement(elementtype);
    // Uses the overload that takes this application and the prototype's specification; unlike the
    // id-based variants it does not call setCreation.
    final CmsElement newElement = defaultElement.createNewInstance(this, defaultElement.getSpecification(), creator);
    newElement.setDefaultAttributes();
    return newElement;
  }

  public CmsElement createElement(final Document doc, final CmsUser user) {
    return createElement(doc, user, null);
  }

  /**
   * The elementtype code is read from meta/meta_elementtype in the XML. For an unknown code or a
   * failed prototype it logs and returns null; otherwise the element is filled from the document
   * and the optional zip.
   */
  public CmsElement createElement(final Document doc, final CmsUser user, final ZipFile zip) {
    final Element root = doc.getRootElement();
    final Element meta = root.getChild("meta");
    final String elementtype = meta.getChildText("meta_elementtype");
    if (!hasElementtype(elementtype)) {
      getLogger().severe("Unknown elementtype '" + elementtype + "'");
    } else {
      final CmsElement elm = createElement(elementtype, user);
      if (elm != null) {
        elm.update(doc, zip);
        getLogger().info("Element " + elm.getElementcode().toUpperCase() + " created from XML, original ID " + elm.getOriginalId() + ", new ID " + elm.getId() + ": " + elm.getTitle());
        return elm;
      } else {
        getLogger().severe("Cannot create default element for elementtype '" + elementtype + "'");
      }
    }
    return null;
  }

  public CmsElement createElementWithoutId(final String type, final CmsUser creator) {
    final CmsElement defaultElement = getDefaultElement(type);
    // Passes -1 as the id; loadElement uses this to get an empty instance and then loads the real
    // id into it.
    final CmsElement newElement = defaultElement.createNewInstance(creator, -1);
    newElement.setCreation(creator);
    newElement.setDefaultAttributes();
    return newElement;
  }

  /**
   * checkLanguage's result decides the branch: negative means the language exists, and a
   * non-negative value is handed to createLanguage as the index for the new language.
   */
  public void createLanguage(final String lang) {
    final int index = getDatastorage().checkLanguage(lang);
    if (index < 0) {
      getLogger().info("Ok, language '" + lang + "' is available");
    } else {
      getLogger().info("Language '" + lang + "' is not available, trying to add it ...");
      if (getDatastorage().createLanguage(lang, index)) {
        getLogger().info("Ok, language '" + lang + "' added");
      }
    }
  }

  public void createLanguages() {
        // Falls back to the primary language, not to "de" as getLanguages does. The split does not
        // trim, so "de, en" yields "de" and " en".
        final String[] languages = getProperty("conf.languages", getPrimaryLang()).split(",");
    for (final String lang : languages) {
      createLanguage(lang);
    }
  }

  /**
   * Builds the admin user once and caches it. The user is initialised with itself as the acting
   * user, and superadmin and authenticated are set before load, so the load runs with full rights.
   * The id comes from the stored "_admin" user.
   */
  public CmsUser getAdminUser() {
    if (adminuser == null) {
      final long adminid = getDatastorage().checkUser("_admin");
      adminuser = new CmsUser();
      adminuser.initialise(this, adminuser, null);
      adminuser.getBooleanAttribute("superadmin").setValue(true);
      adminuser.setAuthenticated(true);
      adminuser.load(adminid, adminuser);
    }
    return adminuser;
  }

  /**
   * Produces one resource line per data attribute with the first letter capitalised; for type
   * "article" and attribute "title" it gives "attribute.article.title = Title".
   */
  public ArrayList<String> getApplicationResourceKeys() {
    final ArrayList<String> keys = new ArrayList<String>();
    final ArrayList<String> ets = getElementtypes();
    for (final String et : ets) {
      final CmsElement element = getDefaultElement(et);
      final ArrayList<CmsAttribute> attr = element.getDataAttributes();
      for (final CmsAttribute a : attr) {
        final String name = a.getCode().substring(0, 1).toUpperCase() + a.getCode().substring(1);
        keys.add("attribute." + et + "." + a.getCode() + " = " + name);
      }
    }
    return keys;
  }

  public int getApplicationVersion() {
        // Defaults to 0 when conf.applicationversion is unset; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getProperty("conf.applicationversion", "0"));
    }

  public AuthenticationModule getAuthenticationModule() {
    return authent;
  }

  public Document getConfig() {
    return config;
  }

  @Deprecated
  public File getCurrentDir() {
    return currentDir;
  }

  public int getDatabaseVersion() {
    return getDatastorage().getDatabaseVersion();
  }

  public DataStorage getDatastorage() {
    return storage;
  }

  public CmsElement getDefaultElement(final String type) {
    final CmsElement defaultElement = elementtypes.get(type);
    if (defaultElement == null) {
      throw new IllegalArgumentException("Unknown elementtype '" + type + "'");
    } else {
      return defaultElement;
    }
  }

  public Collection<CmsElement> getDefaultElements() {
    // Returns the map's live values view, so later registrations show up in it.
    return elementtypes.values();
  }

  /**
   * Built once and never loaded from storage: the username is "_default", it is authenticated and
   * it is not superadmin.
   */
  public CmsUser getDefaultUser() {
    if (defaultuser == null) {
      defaultuser = new CmsUser();
      defaultuser.initialise(this, defaultuser, null);
      defaultuser.getBooleanAttribute("superadmin").setValue(false);
      defaultuser.setAuthenticated(true);
      defaultuser.setAttributeValue("username", "_default");
    }
    return defaultuser;
  }

  public Properties getDefaultUserSettings() {
    final Properties userSettings = new Properties();

    // Keeps full keys, so "user.theme" is copied as "user.theme" and not stripped of its prefix.
    for (final String key : getProperties().stringPropertyNames()) {
      if (key.startsWith("user.")) {
        userSettings.setProperty(key, getProperty(key, ""));
      }
    }

    return userSettings;
  }

  public String getElementAsHtmlSelect(final String id, final String name, final String elementtype, final ArrayList<String> selected,
  final boolean showHierarchy, final boolean empty, final boolean useCodeAsId) {
    return getElementAsHtmlSelect(id, name, elementtype, selected, showHierarchy, empty, useCodeAsId, null, 0);
  }

  public String getElementAsHtmlSelect(final String id, final String name, final String elementtype, final ArrayList<String> selected,
  final boolean showHierarchy, final boolean empty,
  final boolean useCodeAsId, final String linkedWith, final int indent) {
    // Convert the selection to a set, skipping empty entries
    final Set<String> selectedAsSet = new HashSet<String>();
    for (final String singleSelected : selected) {
      if (!"".equals(singleSelected)) {
        selectedAsSet.add(singleSelected);
      }
    }
    return getElementAsHtmlSelect(id, name, elementtype, selectedAsSet, showHierarchy, empty, useCodeAsId, linkedWith, indent);
  }

  public String getElementAsHtmlSelect(final String id, final String name, final String elementtype, final Set<String> selected,
  final boolean showHierarchy, final boolean empty, final boolean useCodeAsId) {
    return getElementAsHtmlSelect(id, name, elementtype, selected, showHierarchy, empty, useCodeAsId, null, 0);
  }

  /**
   * Renders every element of one type as an HTML SELECT. The search runs with the cached adminuser
   * field. With showHierarchy the type must have pathid and pathname attributes, results are
   * sorted by pathname and indented by depth; otherwise they are sorted by title. indent only adds
   * a max-width style.
   */
  public String getElementAsHtmlSelect(final String id, final String name, final String elementtype, final Set<String> selected,
  final boolean showHierarchy, final boolean empty,
  final boolean useCodeAsId, final String linkedWith, final int indent) {
    final CmsSqlSearch search = new CmsSqlSearch(this, adminuser, false);
    final CmsElement element = getDefaultElement(elementtype);
    // Fails fast before any search when hierarchy display is asked for a type without both path
    // attributes.
    if (showHierarchy && ((element.getAttribute("pathid") == null) || (element.getAttribute("pathname") == null))) {
      throw new IllegalArgumentException("Elementtype '" + elementtype + "' is not a hierarchy element");
    }
    search.setElementtypes(elementtype);
    search.addSelectMeta();
    if (showHierarchy) {
      search.addSelectAttribute(element.getAttribute("pathname"));
      search.addSelectAttribute(element.getAttribute("pathid"));
    }
    if (showHierarchy) {
      search.setSort(element.getAttribute("pathname"));
    } else {
      search.setSort("el.title");
    }
    // linkedWith is added to the search as a where clause together with an element join on the
    // same type.
    if (linkedWith != null) {
      search.addElementJoin(elementtype);
      search.addWhere(linkedWith);
    }
    final SearchResult result = search.search();
    final StringBuilder ret = new StringBuilder();
    ret.append("<SELECT id=\"" + id + "\" name=\"" + name + "\" " + ((indent > 0) ? " style=\"max-width: 220px\" " : "") + ">\n");
    if (empty) {
      ret.append("  <OPTION value=\"\">-</OPTION>\n");
    }
    for (final DataRecord row : result.getResult()) {
      String title = escapeHtml(row.getString("meta_title"));

      String style = "";
      if (showHierarchy) {
        final String path = row.getString("pathid");
        int level;
        if (path != null) {
          // Depth is the number of dots in pathid: "1.4.9" splits into three parts, giving level
          // 2.
          level = path.split("\\.").length - 1;
        } else {
          level = 0;
        }
        // The cap of 10 keeps the substring within the 12-space source string.
        if (level > 10) {
          level = 10;
        }
        if (level > 0) {
          style = "            ".substring(0, level);
        }
        // Example: level 2 gives a style of two spaces, tripled to six, plus one separator, so
        // seven spaces precede the title and later become seven &nbsp;.
        title = style + style + style + " " + title;
      }

      final String preselected;
      // useCodeAsId chooses pathid instead of meta_id as the option value, and that same string is
      // checked against the selected set.
      final String value = row.getString(useCodeAsId ? "pathid" : "meta_id");
      if (selected.contains(value)) {
        preselected = " selected=\"selected\"";
      } else {
        preselected = "";
      }
      ret.append("  <OPTION value=\"" + escapeHtml(value) + "\"" + preselected + " >"
        + title.replace(" ", "&nbsp;") + "</OPTION>\n");
    }
    ret.append("</SELECT>");
    return ret.toString();
  }

  /**
   * Returns null for null and escapes the five markup characters; a<b & "c" becomes a&lt;b &amp;
   * &quot;c&quot;.
   */
  public static String escapeHtml(final String text) {
    if (text == null) {
      return null;
    }
    final StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public String getElementtypeForElement(final long id) {
    return getDatastorage().getElementtypeById(id);
  }

  /**
   * Returns a new list in HashMap iteration order, so the order is not sorted.
   */
  public ArrayList<String> getElementtypes() {
    final ArrayList<String> l = new ArrayList<String>();
    for (final String et : elementtypes.keySet()) {
      l.add(et);
    }
    return l;
  }

  public String getElementtypesAsHtmlSelect(final String id, final String name) {
    // Every registered code is passed as the option set.
    final HashSet<String> selected = new HashSet<String>();
    for (final String singleSelected : getElementtypes()) {
      selected.add(singleSelected);
    }
    return getElementtypesAsHtmlSelect(id, name, selected, null);
  }

  public String getElementtypesAsHtmlSelect(final String id, final String name, final Set<String> selected, final String style) {
    final StringBuffer buffer = new StringBuffer();
    buffer.append("<SELECT id=\"");
    buffer.append(id);
    buffer.append("\" ");
    if (style != null && !"".equals(style)) {
      buffer.append("style=\"");
      buffer.append(style);
      buffer.append("\" ");
    }
    buffer.append("name=\"");
    buffer.append(name);
    buffer.append("\">");
    // Each entry in the set becomes one option whose value and label are both the entry; no option
    // gets a selected marker.
    for (final String singleSelected : selected) {
      buffer.append("<OPTION value=\"" + singleSelected + "\">" + singleSelected + "</OPTION>");
    }
    buffer.append("</SELECT>");
    return buffer.toString();
  }

  public OntologyFileAccess getFileAccess() {
    return fileAccess;
  }

    /**
     * Requires upload.location. It tries to create a missing directory, then throws IOException if
     * the path still does not exist or is a plain file.
     */
    public File getFileLocation() throws IOException {
        final String fileLocation = getProperty("upload.location", null);
        if (fileLocation == null) {
            throw new IOException("no upload folder specified in configuration");
        }
        final File file = new File(fileLocation);
        if (!file.exists()) {
            file.mkdirs(); // try to create directory
        }
        if (!file.exists()) {
            throw new IOException("Upload location does not exist: " +
              file.getAbsolutePath());
        }
        if (!file.isDirectory()) {
            throw new IOException(
              "Upload location is a file, should be a folder: "
                + file.getAbsolutePath());
        }
        return file;
    }

  public File getFileLocation(final String subdir) throws IOException {
    // The subdirectory is only resolved and not created.
    return new File(getFileLocation(), subdir);
  }

  /**
   * Synchronized get-or-create, so concurrent callers asking for the same code get one shared
   * Keytable instance.
   */
  public synchronized Keytable getKeytable(final String code) {
    Keytable keytable = keytables.get(code);
    if (keytable == null) {
      keytable = new Keytable(this, code);
      keytables.put(code, keytable);
    }
    return keytable;
  }

  public List<String> getKeytableNames() {
    // Sorted copy of the cached codes only, not of every keytable in storage.
    final ArrayList<String> l = new ArrayList<String>(keytables.keySet());
    Collections.sort(l);
    return l;
  }

  public HashMap<String, Keytable> getKeytables() {
    return keytables;
  }

  public ArrayList<String> getLanguages() {
    final ArrayList<String> languages = new ArrayList<String>();
    // Falls back to "de" no matter what conf.primarylang is; entries are not trimmed.
    final String[] langs = getProperty("conf.languages", "de").split(",");
    for (final String lang : langs) {
      languages.add(lang);
    }
    return languages;
  }

  /**
   * Uses a JVM-wide named logger with parent handlers turned off. A forwarding handler is added
   * only when the logger has none, so several application instances do not stack duplicates. Every
   * record is passed on to Util.getLogger("at.grid.cms").
   */
  public Logger getLogger() {
    if (logger == null) {
      logger = Logger.getLogger("GRIDcmsLogger");
      logger.setUseParentHandlers(false);
      if (logger.getHandlers().length == 0) {
        logger.addHandler(new Handler() {
          @Override public void close() {
          }

          @Override public void flush() {
          }

          @Override public void publish(final LogRecord record) {
            Util.getLogger("at.grid.cms").log(record);
          }
        });
      }
    }
    return logger;
  }

  /**
   * Returns the primary language of the application, default is "de"
   *
   * @return application's primary language ISO 639-1 code
   */
  public String getPrimaryLang() {
    return getProperty("conf.primarylang", "de");
  }

  /**
   * Return a code identifying this project site (e.g. for use in sessions)
   *
   * @return the project code
   */
  public String getProjectCode() {
    // Defaults to the runtime class's simple name, so each subclass gets its own code unless
    // conf.projectcode is set.
    return getProperty("conf.projectcode", getClass().getSimpleName());
  }

  public Properties getProperties() {
    return props;
  }

  public String getProperty(final String key, final String fallback) {
    // props is null until initialise or the Properties constructor has run, so this needs
    // initialisation first.
    return props.getProperty(key, fallback);
  }

  /**
   * Strips a "core." or "app." prefix, but both bundles are searched in either case: first the
   * application bundle, then at.grid.cms.Bundle. The prefix only sets the source label used in log
   * messages. Example: "app.menu.save" looks up "menu.save" and returns "menu.save" itself when
   * neither bundle has it.
   */
  public String getResourceText(String key, final Locale locale) {
    String source = "";
    String value = null;
    try {
      if (key.startsWith("core.")) {
        source = "CORE";
        key = key.substring("core.".length());
      } else if (key.startsWith("app.")) {
        source = "APP";
        key = key.substring("app.".length());
      } else {
        source = "NONE";
      }

      ResourceBundle bundle = null;
      try {
        bundle = getResourceBundle(locale);
      } catch (final MissingResourceException ex) {
        getLogger().fine("Application bundle not available for locale " + locale);
      }
      if (bundle != null && bundle.containsKey(key)) {
        value = bundle.getString(key);
      }
      if (value == null) {
        // A MissingResourceException here is caught by the outer handler, which also falls back to
        // the stripped key.
        final ResourceBundle cmsBundle = ResourceBundle.getBundle("at.grid.cms.Bundle", locale);
        if (cmsBundle != null && cmsBundle.containsKey(key)) {
          value = cmsBundle.getString(key);
        }
      }
      if (value == null) {
        getLogger().fine("No such resource in bundle '" + source + "': " + key);
        value = key;
      }
    } catch (final MissingResourceException ex) {
      getLogger().severe("Exception, no such resource in bundle '" + source + "': " + key);
      if (value == null) {
        value = key;
      }
    }
    return value;
  }

  public String getResourceUrl() {
        String url = getProperty("web.resourceurl", "/media/");
    // Guarantees a trailing slash: "/static" becomes "/static/".
    if (!url.endsWith("/")) {
        url += "/";
        }
    return url;
  }

  public String getSRS() {
        return getProperty("geo.srs", "");
    }

  public String getServletUrl() {
        // Default is "/" + project code + "/", e.g. "/Demo/" for project code "Demo".
        String url = getProperty("web.servleturl", "/" + getProjectCode() + "/");
    if (!url.endsWith("/")) {
        url += "/";
        }
    return url;
  }

  /**
   * Returns a session object identified by a key. The key is composed of
   * the fixed prefix 'getProjectCode()' and the supplied code.
   * @param session Servlet session
   * @param code Session code
   * @return Object
   */
  public Object getSessionObject(final HttpSession session, final String code) {
    // Example: project code "Demo" and code "user.currentUser" read the attribute
    // "Demo.user.currentUser", so several projects can share one session.
    return session.getAttribute(getProjectCode() + "." + code);
  }

  /**
   * The codes that createDatabaseKeytables fills with built-in terms instead of XML items.
   */
  public ArrayList<String> getSystemKeytables() {
    final ArrayList<String> keytables = new ArrayList<String>();
    keytables.add("role");
    keytables.add("permissionlevel");
    keytables.add("workflowstatus");
    return keytables;
  }

  /**
   * Temporary folder for uploaded files, configured by 'upload.location.temp'
   * @return File for the temporary upload location
   * @throws java.io.IOException in case the temporary location is not accessible
   */
  public File getTempfileLocation() throws IOException {
        final String fileLocation = getProperty("upload.location.temp", null);
        if (fileLocation == null) {
            throw new IOException("no upload folder specified in configuration");
        }
        final File file = new File(fileLocation);
        // If mkdirs cannot create the directory, the isDirectory check below also fails, so that
        // case throws too.
        if (!file.exists()) {
            file.mkdirs(); // try to create directory
        }
        if (!file.isDirectory()) {
            throw new IOException("Temporary folder is a file, should be a folder: " + file.getAbsolutePath());
        }
    return file;
  }

  /**
   * Returns the project time zone, configured by 'conf.timezone'.
   */
  public TimeZone getTimeZone() {
    // TimeZone.getTimeZone returns GMT for an unrecognised ID, so a mistyped conf.timezone
    // silently becomes GMT.
    return TimeZone.getTimeZone(getProperty("conf.timezone", "GMT+1"));
  }

  /**
   * Returns File in requested sub location for the given ID.
   * @param mediatype  name of the sub folder of the upload location
   * @param fileID  name of the file
   * @throws java.io.IOException in case upload folder is not accessible
   */
  public File getUploadFile(final String mediatype, final String fileID) throws IOException {
        // Example: upload.location=/data/up, mediatype "images" and fileID "42.jpg" give
        // /data/up/images/42.jpg; only the base folder may be created.
        final File mediaTypeDir = getFileLocation(mediatype);
        return new File(mediaTypeDir, fileID);
  }

  public String getVersion() {
    return "(no version)";
  }

  public boolean hasConfig() {
    return config != null;
  }

  public boolean hasElement(final long id) {
    return getDatastorage().hasElement(id);
  }

  public boolean hasElementtype(final String elementcode) {
    return elementtypes.containsKey(elementcode);
  }

  /**
   * These overloads are final and all end in the six-argument initialise, so subclasses can change
   * behaviour only through the hooks.
   */
  public final void initialise(final Properties props) {
    initialise(props, openElementtypesStream(props), true);
  }

  public final void initialise(final Properties props, final InputStream elementtypeStream, final boolean createTables) {
    initialise(props, elementtypeStream, createTables, null,
      0);
  }

  /**
   * The file argument is passed as null; the boolean result reports whether the database
   * connection succeeded.
   */
  public final boolean initialise(final Properties props, final InputStream elementtypeStream, final boolean createTables,
  final ProgressHandler progressHandler, final int progress) {
    return initialise(props, elementtypeStream, createTables, null,
                      progressHandler, progress);
  }

  /**
   * Initialisation: Creates database, tables and elementtypes
   *
   * @param props Default or custom properties
   * @param elementtypeStream default or custom elementtype definitions
   * @param createTables flag, not evaluated here
   * @param file optional file, not evaluated here
   * @param progressHandler Handler receiving info about the current progress
   * @param progress first progress step reported to the handler
   * @return  true on success, false if no database connection could be established
   *
   */
  public final boolean initialise(final Properties props, final InputStream elementtypeStream, final boolean createTables,
  final File file, final ProgressHandler progressHandler, int progress) {
    // Used only for the progress messages below.
    final ResourceBundle bundle = ResourceBundle.getBundle("at/grid/cms/Bundle");
    if (progressHandler != null) {
      // Post-increment gives each reported step the next number; starting at 0 the steps are 0 to
      // 3 and reportProgress gets 4.
      progressHandler.progress(bundle.getString("project.initializing"), progress++);
    }

    // Assigned first because every getProperty call later in this method, such as createLanguages,
    // reads it.
    this.props = props;

    // The LDAP port defaults to "389"; any other module value keeps the current authentication
    // module.
    if ("ldap".equals(props.getProperty("authent.module"))) {
      final LDAPAuthentication ldap = new LDAPAuthentication();
      ldap.setBase(props.getProperty("authent.module.ldap.base"));
      ldap.setUrl(props.getProperty("authent.module.ldap.url"));
      ldap.setPort(props.getProperty("authent.module.ldap.port", "389"));
      authent = ldap;
    } else if ("file".equals(props.getProperty("authent.module"))) {
      // file authentication is not handled here
    }

    final InputStream source = elementtypeStream;

    CmsElement prototype = null;
    // Missing or unparsable configuration ends with an Error rather than a false return; only a
    // failed database connection returns false.
    if (source == null) {
      config = null;
      getLogger().severe("######### ALERT :  No configuration available !!!!!!!!!!!!!!!");
      throw new Error("Application error, unable to continue");
    } else {
      getLogger().info("Trying to read XML from input stream ...");
      final SAXBuilder builder = new SAXBuilder();
      try {
        config = builder.build(source);
      } catch (final JDOMException ex) {
        getLogger().severe("ERROR while parsing configuration: " + ex.getMessage());
        config = null;
        throw new Error("Application error, unable to continue");
      } catch (final IOException ex) {
        getLogger().severe("ERROR while reading configuration: " + ex.getMessage());
        config = null;
        throw new Error("Application error, unable to continue");
      } finally {
        // The stream is closed whether parsing succeeds or fails, so callers must not reuse it.
        Util.closeStream(source);
      }
    }

    // ------------------------------------------------------------------------
    // Configuration is loaded, look for preferred storage implementation
    // ------------------------------------------------------------------------

    try {
      final String storageClass = props.getProperty("db.storageclass");
      if (storageClass == null) {
        getLogger().severe("FAILURE: Missing application storage definition [db.storageclass]");
        // This Error is not an Exception, so the catch below does not wrap it; it propagates
        // unchanged.
        throw new Error("Application error, unable to continue");
      }
      getLogger().fine("Initialising datastorage '" + storageClass + "'");
      // The class must implement DataStorage and have a public no-argument constructor; any
      // failure in loading, constructing or initialising it becomes an Error.
      @SuppressWarnings("unchecked") final Class<at.grid.cms.storage.DataStorage> storageClazz = (Class<at.grid.cms.storage.DataStorage>) Class.forName(storageClass);
      storage = storageClazz.getConstructor().newInstance();
      storage.initialise(this, props);
    } catch (final Exception ex) {
      getLogger().severe("FAILURE: " + ex.getMessage());
      throw new Error("Application error, unable to continue");
    }

    // ------------------------------------------------------------------------
    // Storage implementation is found / loaded, look for connection
    // ------------------------------------------------------------------------
    if (progressHandler != null) {
      progressHandler.progress(bundle.getString("project.checking-db"), progress++);
    }
    // When this returns false, storage stays set but no tables, languages, users or elementtypes
    // are created.
    final boolean connected = getDatastorage().checkAndCreateDatabase(props);
    if (!connected) {
      getLogger().warning("Database connection NOT established!");
      return false;
    }
    // ------------------------------------------------------------------------
    // Database server is found, look for database
    // ------------------------------------------------------------------------
    if (progressHandler != null) {
      progressHandler.progress(bundle.getString("project.creating-tables"), progress++);
    }
    // Base tables, languages, keytable cache entries and the user and group prototypes must exist
    // before their element tables are created and updated.
    getDatastorage().createDatabaseBaseTables();
    createLanguages();
    // getKeytable only creates cache entries here; the role table is not requested at this step.
    getKeytable("permissionlevel");
    getKeytable("workflowstatus");
    getKeytable("uploaddetail");
    createSystemElementtypes();
    getDatastorage().createDatabaseElementTables(new String[]{"user", "group"});
    getDatastorage().updateDatabaseTables();

    getLogger().fine("Checking for system users ...");
    // A negative id from checkUser means the user is missing; each system user is created only
    // once across restarts.
    if (getDatastorage().checkUser("_admin") < 0) {
      getDatastorage().createSystemUsers("_admin");
      getLogger().fine("System user '_admin' created");
    }
    if (getDatastorage().checkUser("_removed") < 0) {
      getDatastorage().createSystemUsers("_removed");
      getLogger().fine("System user '_removed' created");
    }

    // ------------------------------------------------------------------------
    // Set up elementtype structure
    // ------------------------------------------------------------------------
    getAdminUser();
    final CmsUser adminUser = (CmsUser) createElement(-1, "user", getAdminUser());

    if (progressHandler != null) {
      progressHandler.progress(bundle.getString("project.initializing-elements"), progress++);
    }

    // read elementtypes from xml config
    final List<Element> elementsConfig = getConfig().getRootElement().getChild("elementtypes").getChildren("elementtype");
    // Give application the chance to change configuration
    processElementtypeConfig(elementsConfig);
    // Create and register the elementtype-classes
    for (final Element element : elementsConfig) {
      final String elementcode = element.getAttributeValue("code");
      // A new code gets a prototype of the named class, or of CmsElement when no class is given.
      // It is built with the no-argument constructor, initialised from its XML element with id -1,
      // and registered under the code the prototype reports.
      if (!hasElementtype(elementcode)) {
        getLogger().info("Registering and initialising elementtype '" + elementcode + "'");
        String className = element.getAttributeValue("class");
        if (className == null) {
          className = "at.grid.cms.element.CmsElement";
        }
        try {
          final Class<at.grid.cms.element.CmsElement> elementClass = (Class<at.grid.cms.element.CmsElement>) Class.forName(className);
          prototype = elementClass.newInstance();
          prototype.initialise(this, adminUser, new java.lang.Long(-1), element);
        } catch (final ClassNotFoundException ex) {
          getLogger().severe("Class '" + element.getAttributeValue("class")
            + "' not found, check configuration");
        } catch (final InstantiationException ex) {
          getLogger().severe("Class '" + element.getAttributeValue("class")
            + "' could not be instantiated");
        } catch (final IllegalAccessException ex) {
          getLogger().severe("Empty constructor for class '" + element.getAttributeValue("class")
            + "' could not be accessed");
        }
        if (prototype != null) {
          addElementtype(prototype.getElementcode(), prototype);
        }
      } else {
        // get existing elementtype prototype to add attributes
        prototype = getDefaultElement(elementcode);
        getLogger().fine("Elementtype '" + elementcode + "' already registered, checking initialisation ...");
        if (!prototype.isInitialised()) {
          prototype.initialise(this, getDefaultUser(), Long.valueOf(-1L), element);
        }
        for (final KeyAttribute ka : prototype.getKeyAttributes()) {
          ka.getKeytable().verify();
          ka.getKeytable().load();
        }
        getLogger().fine("Elementtype '" + elementcode + "', adding attributes ...");
        prototype.initialiseFurtherAttributes(element);
        elementtypes.put(elementcode, prototype);
      }
    }
    // Runs after every XML entry is processed, so tables are created for every registered code,
    // user and group included.
    getDatastorage().createDatabaseElementTables(getElementtypes());

    // Add database structure not further described in the xml elementtype definition
    try {
      // An SQLException from the hook is logged, and initialisation still continues and returns
      // true.
      postCreateTables();
    } catch (final SQLException ex) {
      getLogger().severe("Error while executing postCreateTables: " + ex.getMessage());
    }

    // ------------------------------------------------------------------------
    // Database tables ready
    // ------------------------------------------------------------------------
    if (progressHandler != null) {
      progressHandler.progress(bundle.getString("project.updating-db"), progress++);
    }
    // ------------------------------------------------------------------------
    // Database updated, elements ready
    // ------------------------------------------------------------------------
   // Report progress
   reportProgress(progressHandler, progress++);

    return true;
  }
  /**
   * The user prototype acts as its own user during initialise and also as the user for the group
   * prototype. The codes "user" and "group" are fixed, so XML entries with these codes go through
   * the extend branch of initialise.
   */
  private void createSystemElementtypes() {
    CmsElement prototype = null;
    getLogger().fine("Registering and initialising elementtype 'user'");
    final CmsUser userelement = new CmsUser();
    prototype = userelement;
    prototype.initialise(this, userelement, null);
    addElementtype("user", prototype);

    getLogger().fine("Registering and initialising elementtype 'group'");
    final CmsGroup groupElm = new CmsGroup();
    prototype = groupElm;
    prototype.initialise(this, userelement, null);
    addElementtype("group", prototype);
  }

  /**
   * Check, if elementhistory will be kept with elements
   *
   * @return boolean property conf.elementhistory
   */
  public boolean isKeepElementHistory() {
        // Only a case-insensitive "true" enables the flag; any other value, including a missing
        // one, leaves it off.
        return "true".equalsIgnoreCase(getProperty("conf.elementhistory", "false"));
  }

  public boolean isMultilingual() {
        return "true".equalsIgnoreCase(getProperty("conf.multilingual", "false"));
  }

  /**
   * Check, if metadata will be shown
   */
  public boolean isShowMetadata() {
        // Unlike the other flags this one defaults to true, so only an explicit non-"true" value
        // turns metadata off.
        return "true".equalsIgnoreCase(getProperty("conf.showmeta", "true"));
  }

  public CmsElement loadElement(final long id, final CmsUser currentUser) {
    // Uses the user's current language and loads all languages.
    return loadElement(id, currentUser.getCurrentLanguage(), true, currentUser);
  }

  public CmsElement loadElement(final long id, final String lang, final CmsUser currentUser) {
    return loadElement(id, lang, true, currentUser);
  }

  /**
   * Returns null when storage knows no elementtype for the id. Otherwise it builds an empty
   * instance of that type and loads the stored data into it.
   */
  public CmsElement loadElement(final long id, final String lang, final boolean loadAllLanguages, final CmsUser currentUser) {
    final String elementtype = getElementtypeForElement(id);
    if (elementtype == null)
    {
      return null;
    }
    final CmsElement returnValue = createElementWithoutId(elementtype, currentUser);
    returnValue.load(id, lang, loadAllLanguages, currentUser);
    return returnValue;
  }

  public CmsElement loadElement(final UUID uuid, final CmsUser currentUser) {
    final long id = getDatastorage().getElementId(uuid);
    // Only a positive id counts as found; zero or a negative value returns null.
    if (id > 0) {
      return (loadElement(id, currentUser));
    }
    return null;
  }

  /**
   * Hook called by initialise after all element tables are created.
   */
  public void postCreateTables() throws SQLException {
  }

  /**
   * Further SQL statements for the application; the default is an empty list.
   *
   * @return ArrayList empty
   */
  public ArrayList<String> postCreateTablesSql() {
      return new ArrayList<String>();
  }


  /**
   * Clears the cached elementtypes, keytables, config and users, closes storage, and runs
   * initialise again with properties reloaded from getConfigFileName. The properties passed
   * originally are not reused. If that resource is missing, conf.elementtypes is absent, so unless
   * the hook supplies a stream initialise throws an Error.
   */
  public final void reinitialise() {
    elementtypes.clear();
    keytables.clear();
    config = null;
    adminuser = null;
    defaultuser = null;
    storage.close();
    initialise(loadProperties());
  }

  @Deprecated
  public void setCurrentDir(final File currentDir) {
    this.currentDir = currentDir;
  }


  /**
   * Ermöglicht es eine andere Datei zum Bearbeiten von Dateien zu
   * verwenden.
   * @param fileAccess Die zu verwendene Klasse.
   */
  public void setFileAccess(OntologyFileAccess fileAccess) {
    this.fileAccess = fileAccess;
  }

  /**
   * Replacing the logger skips the lazy setup in getLogger; passing null makes getLogger build the
   * default logger again.
   */
  public void setLogger(final Logger logger) {
    this.logger = logger;
  }

  /**
   * Stores an object in the session identified by a key (fixed prefix defined
   * in
   * 'getProjectCode()' and the supplied code.
   * @param session Servlet session
   * @param code Session code
   * @param value Value
   */
  public void setSessionObject(final HttpSession session, final String code,
    final Object value) {
    // Uses the same prefix as getSessionObject, so a value stored here under a code is read back
    // there under that code.
    session.setAttribute(getProjectCode() + "." + code, value);
  }

  /**
   * Check configuration setting 'conf.workflow' if workflow is enabled
   * at this project.
   *
   * @return boolean true, if workflow is enabled
   */
  public boolean supportWorkflow() {
        return "true".equalsIgnoreCase(getProperty("conf.workflow", "false"));
  }

  /**
   * Synchronisiert aktuelle Projekt mit einem anderen Projekt
   *
   * @param appToSync das zu synchronisierende Projekt
   * @return true, wenn erfolgreich
   */
  public boolean syncApplication(final CmsApplication appToSync) {
    // Stops at the first false: the other application's storage must be connected, then
    // checkPreSync and checkPostSync must both pass. This class transfers no data between the two
    // hooks.
    if (!appToSync.getDatastorage().isConnected()) {
      return false;
    }

    if (!checkPreSync(appToSync)) {
      return false;
    }

    if (!checkPostSync(appToSync)) {
      return false;
    }

    return true;
  }

  @Override public String toString() {
    // Returns a multi-line summary of the class name, both version strings and the project code.
    return     new StringBuffer().append("GridCMS Application:      " + getClass().getSimpleName())
      .append("\nVersion:                  " + getVersion())
      .append("\nGRIDontology Version:     " + getCmsVersion())
      .append("\nProject code:             " + getProjectCode()).toString();
  }
}
