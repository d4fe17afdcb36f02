/*
 * Describes one configurable attribute of observation or location records, with its id, storage
 * code, SQL column, label, numeric type, target, table width and edit flags. The numeric type and
 * the id decide the icon key, the XML name, the value type code and the localized type name, and
 * both getValue overloads use them to read a display value from a CmsLocation or CmsObservation.
 * Edit and usage flags may be delegated to another attribute set through setInherit. setUsed
 * passes usage changes to the application's ThemisSettings, so an application must be supplied
 * before it is called.
 */
package at.grid.themis.ontology.element;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.interfaces.IconItem;

public class ThemisAttribute implements IconItem {

  /**
   * Edit styles. setEditStyle tests ADMIN_ONLY and DIALOG_AND_CHECKLIST; any other value means
   * DIALOG_ONLY.
   */
  public static final int ADMIN_ONLY=1;
  public static final int DIALOG_AND_CHECKLIST=2;
  public static final int DIALOG_ONLY=0;
  
  public static final int BOOLEAN=4;    

  public static final int NUMBER=6;

  /**
   * Application whose settings getValue(CmsLocation) and setUsed consult; getType and toString use
   * ThemisApplication.getInstance() instead.
   */
  ThemisApplication application=null;
  public static final int OBSERVATION=1;
  public static final int LOCATION=2;
  
  public static final int COMPLEX=5;
  public static final int DATE=3;
  public static final int LIST=8;
  
  public static final int LONGTEXT=2;
  public static final int RELATION=7;
  public static final int TEXT=1;
  private String code;
  private boolean alwaysUsed = false;
  private boolean checklistedit;
  private boolean checkListAllowed = true;
  private String id;
  /**
   * When non-null, getEditStyle, isAlwaysUsed, isChecklistedit, isUsed and isWriteprotected return
   * this attribute's answers, and setUsed does nothing.
   */
  private ThemisAttribute inherit = null;
  
  private String label;
  private boolean obsListAllowed = true;
  private int target;
  private boolean used;
  private boolean userdefined;
  private boolean virtual;
  /**
   * Column width in a table; isShowInTable is true only for values above zero.
   */
  private int width;
  private boolean writeprotected;
  private String sqlSelect;
  private int type;
  public ThemisAttribute(ThemisApplication application, int target, String id, String code, String sql, String label, int editStyle, boolean userdefined, int widthInTable, int type) {
      this.application=application;
      // A null code is stored as "", so getCode never returns null unless setCode later sets it.
      if (code == null)
          code = "";

      this.target = target;
      this.id = id;
      this.code = code;
      
      this.sqlSelect = sql;
      this.label = label;
      // An empty label falls back to the id; a null label is kept, and toString then prints "-".
      if ("".equals(this.label)) {
          this.label = id;
      }
      // Converts the single edit style into the writeprotected and checklistedit flags, which
      // getEditStyle turns back into a style.
      setEditStyle(editStyle);
      this.userdefined = userdefined;
      this.width = widthInTable;
      this.type = type;
  }
  @Override
public int getBackgroundColor() {
      return -1;
  }
  public String getCode() {
      return code;
  }
  public int getEditStyle() {
      // An inherited attribute decides the edit style; otherwise write protection wins over
      // checklist editing, so with both flags set the result is ADMIN_ONLY.
      if (inherit!=null) return inherit.getEditStyle();
      
      if(writeprotected)return ADMIN_ONLY;
      
      if(checklistedit) return DIALOG_AND_CHECKLIST;
      //if only dialog used
      return DIALOG_ONLY;
      
      
  }
  @Override
  public int getForegroundColor() {
      return -1;
  }
  @Override
public String getIconKey() {
      
      
      // Special ids get fixed icons before the type is looked at.
      if(id.equals("barcode"))return "key_barcode";
      if(id.equals("responsible"))return "key_person";
      if(id.equals("plan"))return "key_plan";
      if(id.equals("gps"))return "key_gps";
      if(id.equals("size")) return "key_measure";
      // "quantity" gets the number icon only on locations; on observations it falls through to the
      // type switch.
      if(id.equals("quantity") && target == LOCATION)
          return "key_number";
      if(id.equals("assessment"))return "key_assessment";
      if(id.equals("documents"))return "key_file";
      if(id.equals("icon"))return "key_icon";
      if(id.equals("group"))return "key_group";
      if(id.equals("prefixsuffix")) return "key_prefix_suffix";  //Location number prefix-suffix 
      if(id.equals("suffix")) return "key_prefix_suffix";
      
      // COMPLEX, RELATION and any unknown type have no icon and return null.
      switch(type){
      
      case TEXT:
      case LONGTEXT:return "key_text";
      case LIST:return "key_list";
      case BOOLEAN:return "key_checkbox";
      case DATE:return "key_date";
      case NUMBER:return "key_number";
      case COMPLEX:
      case RELATION:
      default: return null;
      }
  }
  public String getId() {
      return id;
  }
  public String getLabel() {
      return label;
  }
  
  public String getSqlSelect() {
      return sqlSelect;
  }
  
  public String getSqlSort() {
      // List attributes sort by a companion column with "sort" appended, so a select of "colour"
      // sorts on "coloursort".
      if(type!=LIST) return sqlSelect;
      return sqlSelect+"sort";
  }
      
  public int getTarget() {
      return target;
  }
  public String getTargetCode() {

      // Any target other than OBSERVATION or LOCATION gives null, which toString then places in
      // its resource key.
      switch (target) {
      case OBSERVATION:
          return "observation";
      case LOCATION:
          return "location";
      default:
          return null;
      }

  }
  
  public String getType() {
      switch(this.type){      
          // Each type name comes localized from the project's resource texts, with a separate key
          // for unknown types.
          case TEXT: return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.text");
          case LONGTEXT: return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.longtext");
          case LIST: return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.list");
          case BOOLEAN: return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.flag");        
          case NUMBER: return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.number");
          case DATE: return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.date");
          case COMPLEX: return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.complex");
          case RELATION: return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.relation");
          default: return ThemisApplication.getInstance().getProject().getResourceText("attribute.type.unknown");
      }
      
     
  }
  
  public String getTypeCode() {
      // Booleans map to "boolean", numbers to "float" and dates to "date"; every other type, lists
      // and relations included, is a "string".
      switch(this.type){      
                    
          case BOOLEAN: return "boolean";        
          case NUMBER: return "float";
          case DATE: return "date";
          
          default: return "string";
         
      }
      
      
  }
  
  public String getTypeForXml() {
      switch(this.type){      
          case TEXT: return "text";
          case LONGTEXT: return "longtext";
          case LIST: return "list";
          case BOOLEAN: return "flag";        
          case NUMBER: return "number";
          case DATE: return "date";
          case COMPLEX: return "complex";
          case RELATION: return "relation";
                    
          default: return "unknown";
      }    
  }
  
  public int getTypeId() {
      return this.type;
  }
  
  public String getValue(CmsLocation location) {
      // Both flags are read on every call, so a location number only gets its prefix or suffix
      // while those settings attributes are marked used.
      boolean prefixsuffix =(application.getSettings().getLocationAttribute("prefixsuffix").isUsed());
      boolean suffix =(application.getSettings().getLocationAttribute("suffix").isUsed());
      
      // Computed ids are handled first; other attributes fall through to the type checks below.
      switch (id) {
          case "number":
              StringBuilder sb = new StringBuilder();

            // With both flags set and values "A", "12", "b", the number reads "A12b".
            if(prefixsuffix)
              sb.append(location.getAttributeValue("prenumber"));

              sb.append(location.getAttributeValue("number"));
              
              if(suffix)
                sb.append(location.getAttributeValue("postnumber"));

              return sb.toString();

          case "documents":
              // Shows "X" when at least one related info element exists, otherwise an empty
              // string.
              return (location.getRelationAttribute("infos").isEmpty()) ? "" : "X";
          case "size":                  
                  String wi = location.getAttributeValue("dimwidth");
                  String he = location.getAttributeValue("dimheight");
                  String di=location.getAttributeValue("dimdiameter");
                  // A non-empty diameter takes precedence, giving for example "d=15"; otherwise
                  // width and height are joined as "30x40".
                  if (di!=null && !"".equals(di))
                      return "d="+di;
                  return wi+"x"+he;
              
          case "hasimage":
              return (location.getImageUploadItems().isEmpty()) ? "" : "X";
          case "hasaudio":
              return (location.getAudioUploadItems().isEmpty()) ? "" : "X";
          case "group":
              return location.getAttributeValue("locationgroup");
          case "prefixsuffix":              
              return location.getAttributeValue("prenumber");            
          case "suffix":              
              return location.getAttributeValue("postnumber");
      }
      // Boolean attributes show "X" when set and "" otherwise; relations show the title of their
      // first element.
      if (type ==BOOLEAN) {
          return location.getBooleanAttribute(code).isSet() ? "X" : "";
      }
      if (type == RELATION) {
          return location.getRelationAttribute(code).getFirstElementTitle();
      }
      
      return location.getAttributeValue(getCode());
     
  }

  public String getValue(CmsObservation observation) {
      // Observations keep their number without prefix or suffix, and always report no image or
      // audio.
      switch (id) {
      case "number":
          return observation.getAttributeValue("number");

      case "documents":
          return (observation.getRelationAttribute("infos").isEmpty()) ? "" : "X";

      case "hasimage":
          return "";
      case "hasaudio":
          return "";
      }

      if (type == BOOLEAN) {
          return observation.getBooleanAttribute(code).isSet() ? "X" : "";
      }
      if (type == RELATION) {
          return observation.getRelationAttribute(code).getFirstElementTitle();
      }

      return observation.getAttributeValue(getCode());
  }
  
  public int getWidthInTable() {
      return width;
  }
  
  public boolean isAlwaysUsed() {
      // Always-used attributes report true from isUsed whatever the used field holds.
      if (inherit!=null) return inherit.isAlwaysUsed();
      return alwaysUsed;
  }
  
  public boolean isChecklistAllowed() {
      return checkListAllowed;
  }
  public boolean isChecklistedit() {
      if (inherit!=null) return inherit.isChecklistedit();
      return checklistedit;
  }
  
  public boolean isInherit() {
      return inherit!=null;
  }
  
  public boolean isObsListAllowed() {
      return obsListAllowed;
  }
  
  public boolean isShowInTable() {
      return width > 0;
  }
  public boolean isUsed() {
      if (inherit!=null) return inherit.isUsed();
      return (isAlwaysUsed()) ? true : used;
  }

  
  public boolean isUserdefined() {
      return userdefined;
}

public boolean isVirtual() {
      return virtual;
  }
  
  public boolean isWriteprotected() {
      if (inherit!=null) return inherit.isWriteprotected();
      return writeprotected;
  }
  
  public ThemisAttribute setAlwaysUsed() {
      // After this call isUsed returns true.
      alwaysUsed = true;
      setUsed(true);
      return this;  // Chaining
  }
  
  public ThemisAttribute setChecklistAllowed(boolean checkListAllowed) {
      this.checkListAllowed = checkListAllowed;
      return this;
  }
  
  public void setChecklistedit(boolean checklistedit) {
      this.checklistedit = checklistedit;
  }

  public void setCode(String code) {
      this.code = code;
  }
  
  public void setEditStyle(int editStyle) {
      writeprotected = editStyle == ADMIN_ONLY;
      checklistedit = editStyle == DIALOG_AND_CHECKLIST;
  }
  public void setId(String id) {
      this.id = id;
  }  
  public void setInherit(ThemisAttribute inherit) {
      this.inherit = inherit;
  }
  public ThemisAttribute setLabel(String label) {
      this.label = label;
      return this;  // Chaining
  }
  
  public ThemisAttribute setObsListAllowed(boolean obsListAllowed) {
      this.obsListAllowed = obsListAllowed;
      return this;
  }
  
  public ThemisAttribute setUsed(boolean used) {
      // Inherited and always-used attributes ignore usage changes, so neither the field nor the
      // settings are updated for them.
      if (inherit!=null) return this;
      if (isAlwaysUsed()) return this;
      
      this.used = used;

      ThemisSettings settings = application.getSettings();

      // The settings are told of the change for observation and location targets only; for any
      // other target the value is only stored here.
      switch (target) {
      case OBSERVATION:
          settings.setObservationAttributeUsage(this, used);
          break;
      case LOCATION:
          settings.setLocationAttributeUsage(this, used);
          break;
      }
      
      return this;  // Chaining
  }
  
  public void setUserdefined(boolean userdefined) {
      this.userdefined = userdefined;
  }
  
  public ThemisAttribute setVirtual(boolean virtual) {
      this.virtual = virtual;
      return this;  // Chaining
  }
  
  public void setWidthInTable(int width) {
      this.width = width;
  }
  
  public void setWriteprotected(boolean writeprotected) {
      this.writeprotected = writeprotected;
  }
  
  @Override
public String toString() {
      String result = "";
      
      if (getId() == null) {
          return "-";
      }
      
      // Builds a key such as "themisattribute.location.size" and renders e.g. "Size [category
      // text]", with "-" in place of an empty or null label.
      String categoryCode = "themisattribute." + getTargetCode() + "." + getId();
      String category = ThemisApplication.getInstance().getProject().getResourceText(categoryCode);

      // Empty labels
      if (label == null || "".equals(label)) {
          result += "-";
      } else {
          result += label;
      }

      result += (" [" + category + "]");

      // Return result
      return result;
  }

enum Target {
      OBSERVATION,
      LOCATION
  }
  
  
}
