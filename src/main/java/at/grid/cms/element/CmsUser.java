package at.grid.cms.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.jdom.Element;

/**
 * An user element.
 *
 */
public class CmsUser extends CmsElement {

  // Role constants
  public static final long CMS_ROLE_NONE = 0;
  public static final long CMS_ROLE_GUEST = 1;
  public static final long CMS_ROLE_AUTHOR = 2;
  public static final long CMS_ROLE_EDITOR = 3;
  public static final long CMS_ROLE_ADMIN = 4;

  // Static methods


  /**
   * Constructs the full name.
   *
   * @param sirname sirname
   * @param firstname firstname
   * @param username username
   *
   * @return full name
   */
  public static String getFullname(String sirname, String firstname,
          String username) {

    if (sirname == null || "".equals(sirname)) {
      sirname = "";
    }
    if (firstname != null && !"".equals(firstname)) {
      if (!"".equals(sirname)) {
        sirname += ", ";
      }
      sirname += firstname;
    }
    if (!"".equals(sirname)) {
      sirname += " (" + username + ")";
    }
    else {
      sirname = username;
    }
    return sirname;
  }

  /**
   * Returns the localized name of the role.
   *
   * @param user user asking
   * @param role role
   *
   * @return role name
   */
  public static String getRolename(CmsUser user, long role) {

    String resourceString;

    // Prepare resource string
    if (role == CMS_ROLE_NONE) {
      resourceString = "core.role.none";
    }
    else {
      if (role == CMS_ROLE_GUEST) {
        resourceString = "core.role.guest";
      }
      else {
        if (role == CMS_ROLE_AUTHOR) {
          resourceString = "core.role.author";
        }
        else {
          if (role == CMS_ROLE_EDITOR) {
            resourceString = "core.role.editor";
          }
          else {
            if (role == CMS_ROLE_ADMIN) {
              resourceString = "core.role.admin";
            }
            else {
              resourceString = "core.role.undefined";
            }
          }
        }
      }
    }

    return user.getApplication().getResourceText(resourceString,
            user.getCurrentLocale());
  }

  // Private attributes


  private boolean authenticated; // flag if user has been authenticated
  private CmsGroup maingroup; // "cached" main group
  private Properties settings; // user settings

  // Getters and setters
  // *******************


  /**
   * Returns a list containing the ID of all groups this user belongs to.
   *
   * @return list containing ID's of all groups
   */
  public List<Long> getGroupIds() {

    List<Long> groupIds;

    // Get guest groups
    groupIds = getRelationAttribute("groupguest").getElementIds();

    // Get author groups
    groupIds.addAll(getRelationAttribute("groupauthor").getElementIds());

    // Get editor groups
    groupIds.addAll(getRelationAttribute("groupeditor").getElementIds());

    // Get admin groups
    groupIds.addAll(getRelationAttribute("groupadmin").getElementIds());

    // Add maingroup
    groupIds.add(Long.valueOf(getLongAttribute("maingroup").getLong()));

    return groupIds;
  }

  /**
   * Returns the user's main group.
   *
   * @return group
   */
  public CmsGroup getMainGroup() {

    long groupId = getLongAttribute("maingroup").getLong();

    if (groupId > 0) {
      // Check if load is necessary
      if (maingroup == null || maingroup.getId() != groupId) {
        maingroup =
                (CmsGroup)application.loadElement(groupId, this);
      }
      if (maingroup.isNew()) {
        getApplication().getLogger().warning("Cannot load maingroup " +
                "for user '" + this.toString() + "' with groupID " +
                groupId);
        return null;
      }
      return maingroup;
    }
    else {
      return null;
    }
  }

  /**
   * Returns the ID of the user's main group.
   *
   * @return main group ID
   */
  public long getMainGroupId() {
    return getLongAttribute("maingroup").getLong();
  }

  /**
   * Returns the username.
   *
   * @return username
   */
  public String getUsername() {
    return getAttributeValue("username");
  }

  /**
   * Returns if the user is admin of the given group.
   *
   * @param groupId group ID
   *
   * @return flag
   */
  public boolean isAdmin(long groupId) {
    return getRelationAttribute("groupadmin").contains(groupId);
  }

  /**
   * Returns if user has been authenticated.
   *
   * @return flag
   */
  public boolean isAuthenticated() {
    return authenticated;
  }

  /**
   * Returns if the user is at least author of the given group.
   *
   * @param groupId group ID
   *
   * @return flag
   */
  public boolean isAuthor(long groupId) {
    return getRelationAttribute("groupauthor").contains(groupId) ||
           getRelationAttribute("groupeditor").contains(groupId) ||
           getRelationAttribute("groupadmin").contains(groupId);
  }

  /**
   * Returns if the user is at least editor of the given group.
   *
   * @param groupId group ID
   *
   * @return flag
   */
  public boolean isEditor(long groupId) {
    return getRelationAttribute("groupeditor").contains(groupId) ||
           getRelationAttribute("groupadmin").contains(groupId);
  }

  /**
   * Returns if the user is at least guest of the given group.
   *
   * @param groupId group ID
   *
   * @return flag
   */
  public boolean isGuest(long groupId) {
    return getRelationAttribute("groupguest").contains(groupId) ||
           getRelationAttribute("groupauthor").contains(groupId) ||
           getRelationAttribute("groupeditor").contains(groupId) ||
           getRelationAttribute("groupadmin").contains(groupId);
  }

  /**
   * Returns if user is the anonymous user.
   *
   * @return flag
   */
  public boolean isAnonymous() {
    return "anonymous".equals(getUsername());
  }

  /**
   * Returns if user is a superadmin.
   *
   * @return flag
   */
  public boolean isSuperadmin() {
    return getBooleanAttribute("superadmin").isSet();
  }

  /**
   * Sets the flag if user is has been authenticated.
   *
   * @param authenticated flag
   */
  public void setAuthenticated(boolean authenticated) {
    this.authenticated = authenticated;
  }

  /**
   * Returns the country of the user.
   *
   * @return country
   */
  public String getCurrentCountry() {

    return getSettings().getProperty("user.country",
            getApplication().getDefaultUserSettings().getProperty("user.country",
            "de")).toUpperCase();
  }

  /**
   * Returns the language of the user.
   *
   * @return language
   */
  public String getCurrentLanguage() {

    CmsAttribute a = null;
    String s = null;

    if (hasAttribute("sprache")) {
      a = getKeyAttribute("sprache");
    }
    if (a != null) {
      s = a.getValue().toLowerCase();
    }
    if (s == null || "".equals(s)) {
      s = getSettings().getProperty("user.language",
            getApplication().getDefaultUserSettings().getProperty("user.language",
            "de")).toLowerCase();
    }

    return s;
  }

  /**
   * Returns the locale of the user.
   *
   * @return locale
   */
  public Locale getCurrentLocale() {

    return new Locale(getCurrentLanguage(), getCurrentCountry());
  }

  /**
   * Returns the resource bundle of the user.
   *
   * @return resource bundle
   */
  public ResourceBundle getResourceBundle() {
    return ResourceBundle.getBundle(
            "at.grid.kai.bundle", getCurrentLocale());
  }

  /**
   * Returns the user's settings.
   *
   * @return settings
   */
  public Properties getSettings() {

    // If anonymous, return default settings
    if (isAnonymous()) {
      return getApplication().getDefaultUserSettings();
    }

    Properties p = new Properties();
    String s = getAttributeValue("settings");

    // Try to retrieve settings from stored values
    if (s != null) {
      StringReader sr = new StringReader(s);
      try {
        p.load(sr);
      }
      catch (IOException e) {}
    }

    return p;
  }

  /**
   * Returns the user's settings as a string formatted as a properties file.
   *
   * @return settings
   */
  public String getSettingsAsString() {

    String s = "";
    StringWriter sw;

    try {
      sw = new StringWriter();
      getSettings().store(sw, null);
      s = sw.toString();
    } catch (IOException e) {
      getApplication().getLogger().log(Level.SEVERE,
              "Cannot transform user settings into a string", e);
    }

    return s;
  }

  /**
   * Adds a group to this user with the given role.
   *
   * @param groupId group ID
   * @param role role
   */
  public void addGroup(long groupId, long role) {

    String relationCode = null;
    // Determine relation code according to the role
    switch ((int)role) {
      case (int)CMS_ROLE_ADMIN:
        relationCode = "groupadmin";
        break;
      case (int)CMS_ROLE_EDITOR:
        relationCode = "groupeditor";
        break;
      case (int)CMS_ROLE_AUTHOR:
        relationCode = "groupauthor";
        break;
      case (int)CMS_ROLE_GUEST:
        relationCode = "groupguest";
        break;
      default:
        return;
    }

    // Add the group
    getRelationAttribute(relationCode).add(groupId);
  }

  /**
   * Returns if the current user has permission to access this element.
   *
   * @param requiredAccess required access rights
   *
   * @return flag
   */
  @Override
  public boolean checkPermission(int requiredAccess) {

    CmsUser currentUser = getCurrentUser();

    // Superadmin is always allowed
    if (currentUser.isSuperadmin()) {
      return true;
    }

    boolean allowed = false;

    // Determine if allowed or not
    switch (requiredAccess) {
      case 1:
        allowed = true;
        break;
      case 2:
        // Only the user itself may access
        allowed = (currentUser.getId() == getId());
        break;
      case 3:
        allowed = true;
        break;
    }

    return allowed;
  }

  // Public methods
  // **************


  /**
   * Returns the specification of the user element.
   *
   * @return element specification
   */
  @Override
  public Element getSpecification() {

    Element e = new Element("elementtype");

    e.setAttribute("class", "at.grid.cms.element.CmsUser")
            .setAttribute("code", "user")
            .setAttribute("table", "tdtauser")
            .setAttribute("title", "username")
            .setAttribute("summary", "sirname,firstname");
    
    // Contact
    e.addContent(new Element("attribute").
            setAttribute("code", "s_contact").
            setAttribute("type", "section").
            setAttribute("group", "kontakt"));

    e.addContent(new Element("attribute").
            setAttribute("code", "username").
            setAttribute("type", "text").
            setAttribute("size", "40").
            setAttribute("field", "username").
            setAttribute("group", "kontakt").
            setAttribute("required", "true"));

    e.addContent(new Element("attribute").
            setAttribute("code", "email").
            setAttribute("type", "text").
            setAttribute("size", "250").
            setAttribute("field", "email").
            setAttribute("group", "kontakt").
            setAttribute("required", "true"));

    e.addContent(new Element("attribute").
            setAttribute("code", "organisation").
            setAttribute("type", "text").
            setAttribute("size", "250").
            setAttribute("field", "organisation").
            setAttribute("group", "kontakt"));

    e.addContent(new Element("attribute").
            setAttribute("code", "firstname").
            setAttribute("type", "text").
            setAttribute("size", "250").
            setAttribute("field", "firstname").
            setAttribute("group", "kontakt"));

    e.addContent(new Element("attribute").
            setAttribute("code", "sirname").
            setAttribute("type", "text").
            setAttribute("size", "250").
            setAttribute("field", "sirname").
            setAttribute("group", "kontakt").
            setAttribute("required", "true"));

    // Credentials
    e.addContent(new Element("attribute").
            setAttribute("code", "s_credentials").
            setAttribute("type", "section").
            setAttribute("group", "kontakt"));

    e.addContent(new Element("attribute").
            setAttribute("code", "password").
            setAttribute("type", "text").
            setAttribute("size", "100").
            setAttribute("field", "password").
            setAttribute("password", "true").
            setAttribute("hidden", "true").
            setAttribute("group", "kontakt"));

    e.addContent(new Element("attribute").
            setAttribute("code", "passwordinput1").
            setAttribute("type", "text").
            setAttribute("virtual", "true").
            setAttribute("field", "password1").
            setAttribute("size", "100").
            setAttribute("password", "true").
            setAttribute("group", "kontakt"));

    e.addContent(new Element("attribute").
            setAttribute("code", "passwordinput2").
            setAttribute("type", "text").
            setAttribute("virtual", "true").
            setAttribute("field", "password2").
            setAttribute("size", "100").
            setAttribute("password", "true").
            setAttribute("group", "kontakt"));

    e.addContent(new Element("attribute").
            setAttribute("code", "question").
            setAttribute("type", "text").
            setAttribute("size", "250").
            setAttribute("field", "question").
            setAttribute("group", "kontakt"));

    e.addContent(new Element("attribute").
            setAttribute("code", "answer").
            setAttribute("type", "text").
            setAttribute("size", "250").
            setAttribute("field", "answer").
            setAttribute("group", "kontakt"));

    // Status
    e.addContent(new Element("attribute").
            setAttribute("code", "s_status").
            setAttribute("type", "section").
            setAttribute("group", "status"));

    e.addContent(new Element("attribute").
            setAttribute("code", "inactive").
            setAttribute("type", "boolean").
            setAttribute("field", "inactive").
            setAttribute("group", "status"));

    e.addContent(new Element("attribute").
            setAttribute("code", "superadmin").
            setAttribute("type", "boolean").
            setAttribute("field", "superadmin").
            setAttribute("hidden", "true").
            setAttribute("group", "status"));

    e.addContent(new Element("attribute").
            setAttribute("code", "loggedin").
            setAttribute("type", "boolean").
            setAttribute("field", "loggedin").
            setAttribute("hidden", "true").
            setAttribute("group", "status"));

    e.addContent(new Element("attribute").
            setAttribute("code", "lastlogin").
            setAttribute("type", "date").
            setAttribute("format", "dd.MM.yyyy HH:mm:ss").
            setAttribute("field", "lastlogin").
            setAttribute("group", "status"));

    e.addContent(new Element("attribute").
            setAttribute("code", "loginip").
            setAttribute("type", "text").
            setAttribute("size", "250").
            setAttribute("field", "loginip").
            setAttribute("group", "status"));

    e.addContent(new Element("attribute").
            setAttribute("code", "settings").
            setAttribute("type", "textarea").
            setAttribute("field", "settings").
            setAttribute("group", "status"));

    // Groups
    e.addContent(new Element("attribute").
            setAttribute("code", "s_groups").
            setAttribute("type", "section").
            setAttribute("group", "gruppen"));

    e.addContent(new Element("attribute").
            setAttribute("code", "maingroup").
            setAttribute("type", "long").
            setAttribute("field", "maingroup").
            setAttribute("group", "gruppen").
            setAttribute("required", "true"));

    e.addContent(new Element("attribute").
            setAttribute("code", "groupadmin").
            setAttribute("type", "relation").
            setAttribute("relationcode", "groupadmin").
            setAttribute("elementcodes", "group").
            setAttribute("group", "gruppen"));

    e.addContent(new Element("attribute").
            setAttribute("code", "groupeditor").
            setAttribute("type", "relation").
            setAttribute("relationcode", "groupeditor").
            setAttribute("elementcodes", "group").
            setAttribute("group", "gruppen"));

    e.addContent(new Element("attribute").
            setAttribute("code", "groupauthor").
            setAttribute("type", "relation").
            setAttribute("relationcode", "groupauthor").
            setAttribute("elementcodes", "group").
            setAttribute("group", "gruppen"));

    e.addContent(new Element("attribute").
            setAttribute("code", "groupguest").
            setAttribute("type", "relation").
            setAttribute("relationcode", "groupguest").
            setAttribute("elementcodes", "group").
            setAttribute("group", "gruppen"));

    e.addContent(new Element("attribute").
            setAttribute("code", "membership").
            setAttribute("type", "relation").
            setAttribute("relationcode", "membership").
            setAttribute("elementcodes", "group").
            setAttribute("virtual", "true").
            setAttribute("group", "gruppen"));



    return e;
  }

  /**
   * Returns the user title based on the attributes SIRNAME, FIRSTNAME
   * and USERNAME.
   *
   * @return user title
   */
  @Override
  public String getTitle() {

    return getFullname(getAttributeValue("sirname"),
            getAttributeValue("firstname"),
            getUsername());
  }

  /**
   * Sets the user's main group.
   *
   * @param id group ID
   */
  public void setMainGroup(long id) {

    setMainGroup(id, this);
  }

  /**
   * Sets the user's main group.
   *
   * @param id group ID
   * @param user CmsUser context used to load the group
   */
  public void setMainGroup(long id, CmsUser user) {

    getLongAttribute("maingroup").setValue(id);
    maingroup = (CmsGroup)application.loadElement(id, user);
    if (maingroup.isNew()) {
      getLongAttribute("maingroup").setValue(-1);
      maingroup = null;
      getApplication().getLogger().warning("Cannot set maingroup " +
              "for user '" + this.toString() + "', group not found");
    }
  }

  /**
   * Checks if the username and password is correct and loads the user's
   * settings if yes.
   *
   * @param username username
   * @param password password
   *
   * @return success
   */
  public boolean login(String username, String password) {

    return login(username, password, null);
  }

  /**
   * Checks if the username and password is correct and loads the user's
   * settings if yes.
   *
   * @param username username
   * @param password password
   * @param ip IP address
   *
   * @return success
   */
  public boolean login(String username, String password, String ip) {

    // Load user details
    load(getApplication().getDatastorage().checkUser(username),
            getApplication().getAdminUser());

    // Set IP address
    setAttributeValue("loginip", ip);

    // Login only if user is not anonymous
    if (isAnonymous()) {
      getApplication().getLogger().log(Level.WARNING,
              "Cannot authenticate user " +
              "with username " + username + ", user not found");
    }
    else {
      // Cancel if account inactive
      if (getBooleanAttribute("inactive").isSet()) {
        getApplication().getLogger().log(Level.WARNING,
                "Cannot authenticate user " + "with username " + username +
                ", user inactive");
        setAnonymous();
      }
      else {
        // If authenticated set flag and update login infos
        if (application.getAuthenticationModule().authenticate(application,
                getUsername(), password)) {
          setAuthenticated(true);
          getApplication().getDatastorage().updateLastLogin(this, ip);
        }
        else {
          setAnonymous();
        }
      }
    }

    return isAuthenticated();
  }

  /**
   * Sets this user to the anonymous user.
   */
  public void logout() {

    getApplication().getDatastorage().updateLogout(this);
    setAnonymous();
  }

  @Override
  protected void postCreate() {

    long groupId;

    // Set maingroup
    groupId = -1;
    if (!"".equals(getApplication().getProperty("user.maingroup", ""))) {
      groupId = getApplication().getDatastorage().checkGroup(
              getApplication().getProperty("user.maingroup", ""));
    }
    if (groupId >= 0) {
      getLongAttribute("maingroup").setValue(groupId);
      if (getApplication().getProperty("user.forcemaingroup", "false").
              equalsIgnoreCase("true")) {
        getAttribute("maingroup").setReadonly(true);
      }
    }

    // Set creator
    String creator = getApplication().getDefaultUserSettings().
                     getProperty("user.creator", null);
    if (creator != null && !"self".equals(creator)) {
      long creatorId = getApplication().getDatastorage().checkUser(creator);
      if (creatorId > 0) {
        getLongAttribute("meta_iduser").setValue(creatorId);
      }
    }

    // Set user owner
    String owner = getApplication().getDefaultUserSettings().
                     getProperty("user.forceowner", null);
    if (owner != null) {
      long groupID = getApplication().getDatastorage().checkGroup(owner);
      if (groupID > 0) {
        getLongAttribute("meta_idgroup").setValue(groupID);
      }
    }

    // Set superadmin selectability
    if (getCurrentUser().isSuperadmin()) {
      getAttribute("superadmin").setHidden(false);
      ((RelationAttribute)getAttribute("groupadmin")).setAllowSearch(true);
      ((RelationAttribute)getAttribute("groupeditor")).setAllowSearch(true);
      ((RelationAttribute)getAttribute("groupauthor")).setAllowSearch(true);
      ((RelationAttribute)getAttribute("groupguest")).setAllowSearch(true);
      ((RelationAttribute)getAttribute("membership")).setAllowSearch(true);
    }
    else {
      getAttribute("inactive").setReadonly(true);
      getAttribute("maingroup").setReadonly(true);
      getAttribute("groupadmin").setReadonly(true);
      getAttribute("groupeditor").setReadonly(true);
      getAttribute("groupauthor").setReadonly(true);
      getAttribute("groupguest").setReadonly(true);
      getAttribute("membership").setReadonly(true);
    }
  }

  @Override
  protected void postLoad() {

    // Set maingroup
    if (getApplication().getProperty("user.forcemaingroup", "false").
            equalsIgnoreCase("true")) {
      getAttribute("maingroup").setReadonly(true);
    }

    // Set superadmin selectability or make attributes readonly
    if (getCurrentUser().isSuperadmin()) {
      getAttribute("superadmin").setHidden(false);
      ((RelationAttribute)getAttribute("groupadmin")).setAllowSearch(true);
      ((RelationAttribute)getAttribute("groupeditor")).setAllowSearch(true);
      ((RelationAttribute)getAttribute("groupauthor")).setAllowSearch(true);
      ((RelationAttribute)getAttribute("groupguest")).setAllowSearch(true);
      ((RelationAttribute)getAttribute("membership")).setAllowSearch(true);
    }
    else {
      getAttribute("inactive").setReadonly(true);
      getAttribute("maingroup").setReadonly(true);
      getAttribute("groupadmin").setReadonly(true);
      getAttribute("groupeditor").setReadonly(true);
      getAttribute("groupauthor").setReadonly(true);
      getAttribute("groupguest").setReadonly(true);
      getAttribute("membership").setReadonly(true);
    }
  }

  @Override
  protected void preSave() {

    String s;
    StringWriter sw;
    Properties defaultSettings;
    Properties differingSettings;

    // Set password
    s = getAttributeValue("passwordinput1");
    if (s != null && !"".equals(s)) {
      setAttributeValue("password", Util.md5(s));
    }

    // Store user settings
    sw = new StringWriter();
    defaultSettings = getApplication().getDefaultUserSettings();
    differingSettings = new Properties();
    for (String key : getSettings().stringPropertyNames()) {
      if (!getSettings().get(key).equals(defaultSettings.get(key))) {
        differingSettings.put(key, getSettings().get(key));
      }
    }
    try {
      differingSettings.store(sw, null);
    } catch (IOException e) {}
    setAttributeValue("settings", sw.toString());
  }

  /**
   * Resets the users password and sends it per email to the user.
   *
   * @return empty string on success, else the error message
   */
  public String resetPassword() {

    String s;
    StringBuilder sb;
    MultiPartEmail email;

    s = getAttributeValue("email");
    if (s == null || "".equals(s) || s.indexOf("@") < 0) {
      getApplication().getLogger().warning("Cannot reset password, " +
              "no email address provided");
      return "Cannot reset password, no email address provided";
    }

    // Create password
    String source[] = {"abcdefghijklmnopqrstuvwxyz" +
                       "ABCDEFGHJKLMNOPQRSTUVWXYZ",
                       "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHJKLMNOPQRSTUVWXYZ",
                       "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHJKLMNOPQRSTUVWXYZ",
                       "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHJKLMNOPQRSTUVWXYZ",
                       "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHJKLMNOPQRSTUVWXYZ",
                       "1234567890", "1234567890", "-_!§$%&/=?+*#.:,;"};
    SecureRandom random = new SecureRandom();
    sb = new StringBuilder();
    for (int i = 0; i < 10; i++) {
      String s2 = source[random.nextInt(source.length)];
      int ni = random.nextInt(s2.length());
      sb.append(s2.substring(ni, ni + 1));
    }

    // Send email
    try {
      email = new MultiPartEmail();
      email.setHostName(getApplication().getProperty("mail.smtp",
              ""));
      email.setFrom(s);
      email.addTo(s);
      email.setSubject("New password");
      email.setMsg("Das neue Passwort lautet\n  " + sb.toString());
      email.send();
      setAttributeValue("passwordinput1", sb.toString());
      setAttributeValue("passwordinput2", sb.toString());
      save();
      getApplication().getLogger().info("Password reset for user '" +
              getUsername() +"'");
      return "";
    } catch (EmailException e) {
      String message = "Cannot reset password, error while " +
                       "sending email: " + e.getMessage();
      getApplication().getLogger().warning(message);
      Logger.getLogger(CmsUser.class.getName()).
             log(Level.SEVERE, null, e);
      return message;
    }
  }

  /**
   * Initializes the user with anonymous settings.
   */
  public void setAnonymous() {

    setId(-1);
    setAttributeValue("username", "anonymous");
    setAttributeValue("sirname", "Anonymous");
    setAttributeValue("organisation", "");
    setAttributeValue("email", "");
    getRelationAttribute("groupadmin").clear();
    getRelationAttribute("groupeditor").clear();
    getRelationAttribute("groupauthor").clear();
    getRelationAttribute("groupguest").clear();
    setAttributeValue("maingroup", "-1");
    setAttributeValue("lastlogin", null);
    setAttributeValue("loginip", null);
    setAttributeValue("superadmin", null);
    settings = getApplication().getDefaultUserSettings();
    setAttributeValue("settings", getSettingsAsString());
    setLang(application.getPrimaryLang());
    setAuthenticated(false);
  }

  @Override
  public boolean verifyElement() {

    // Check maingroup
    if (getMainGroupId() <= 0) {
      if (!getRelationAttribute("groupadmin").isEmpty()) {
        setMainGroup(getRelationAttribute("groupadmin").getFirstElementId());
        getApplication().getLogger().warning(
                "No maingroup defined, set to ID=" + getMainGroupId());
      }
      else {
        if (!getRelationAttribute("groupeditor").isEmpty()) {
          setMainGroup(getRelationAttribute("groupeditor").getFirstElementId());
          getApplication().getLogger().warning(
                  "No maingroup defined, set to ID=" + getMainGroupId());
        }
        else {
          if (!getRelationAttribute("groupauthor").isEmpty()) {
            setMainGroup(getRelationAttribute("groupauthor").getFirstElementId());
            getApplication().getLogger().warning(
                    "No maingroup defined, set to ID=" + getMainGroupId());
          }
          else {
            getApplication().getLogger().warning("Cannot save user, " +
                    "no maingroup defined");
            return false;
          }
        }
      }
    }

    // Check password
    String pw1 = getAttributeValue("passwordinput1");
    String pw2 = getAttributeValue("passwordinput2");
    if (pw1 != null ? !pw1.equals(pw2) : pw2 != null) {
      getApplication().getLogger().warning(
              "Password mismatch, cannot save user");
      return false;
    }

    return true;
  }

}
