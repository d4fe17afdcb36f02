/*
 * Models a reusable location template. applyTo copies its text fields, list keys, dates, flags and
 * its locationgroup, icon and infos relations onto a location, and stamps the location's
 * templateid. setAttributes(CmsLocation) copies the same set back from a location. On create and
 * load, attribute visibility and labels follow the location attribute settings. preSave caches the
 * icon file name, and afterTrash trashes the observation templates tied to this template.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class CmsLocationTemplate extends ThemisElement {
   /**
    * Observation templates collected in memory through addObservationTemplate.
    */
   ArrayList<CmsObservationTemplate> observationTemplates = new ArrayList<CmsObservationTemplate>();

   /**
    * Every settings attribute with a non-empty code that this element has is hidden when unused
    * and takes its label from settings. After that, the size setting toggles all four dimension
    * fields, and the prefix and suffix settings toggle prenumber and postnumber. These later steps
    * decide the final state of those codes.
    */
   private void setAttributeVisibility() {
      ThemisApplication app = ThemisApplication.getInstance();
      for (ThemisAttribute attr : app.getSettings().getLocationAttributes()) {
         if (attr.getCode() != null && !"".equals(attr.getCode()) && hasAttribute(attr.getCode())) {
            getAttribute(attr.getCode()).setHidden(!attr.isUsed());
            getAttribute(attr.getCode()).setLabel(attr.getLabel());
         }
      }

      boolean sizeUsed = app.getSettings().getLocationAttribute("size").isUsed();
      getAttribute("dimwidth").setHidden(!sizeUsed);
      getAttribute("dimheight").setHidden(!sizeUsed);
      getAttribute("dimdiameter").setHidden(!sizeUsed);
      getAttribute("dimarea").setHidden(!sizeUsed);

      boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
      boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
      getAttribute("prenumber").setHidden(!usePrefix);
      getAttribute("postnumber").setHidden(!useSuffix);

   }

   public void addObservationTemplate(CmsObservationTemplate template) {
      observationTemplates.add(template);
   }

   /**
    * Overwrites the location's template-driven fields with this template's values and records this
    * template's id in templateid. Number, position, plan and observations of the location are not
    * touched.
    */
   public void applyTo(CmsLocation location) {
      String[] attrCodes =
            new String[] { "title", "description", "prenumber", "postnumber", "quantity", "code", "code2", "text3",
                  "text4", "longtext1", "longtext2", "longtext3", "longtext4", "dimwidth", "dimheight", "dimdiameter",
                  "dimarea" };
      for (String code : attrCodes) {
         location.setAttributeValue(code, getAttributeValue(code));
      }
      for (String listCode : new String[] { "list1", "list2", "list3", "list4" }) {
         location.getKeyAttribute(listCode).setValue(getKeyAttribute(listCode).getId());
      }
      for (String dateCode : new String[] { "date1", "date2", "date3", "date4" }) {
         location.getDateAttribute(dateCode).setDate(getDateAttribute(dateCode).getDate());
      }
      for (String boolCode : new String[] { "boolean1", "boolean2", "boolean3", "boolean4" }) {
         location.getBooleanAttribute(boolCode).setValue(getBooleanAttribute(boolCode).isSet());
      }

      // overwrite locationgroup
      long locgroup = getRelationAttribute("locationgroup").getFirstElementId();
      location.getRelationAttribute("locationgroup").clear();
      // A negative id means no group, so the location's relation stays cleared.
      if (locgroup >= 0) {
         location.getRelationAttribute("locationgroup").set(locgroup);
      }
      // overwrite icon
      long icon = getRelationAttribute("icon").getFirstElementId();
      location.getRelationAttribute("icon").clear();
      if (icon >= 0) {
         location.getRelationAttribute("icon").set(icon);
      }
      // overwrite informations
      List<Long> infos = getRelationAttribute("infos").getElementIds();
      location.getRelationAttribute("infos").clear();
      for (Long info : infos) {
         location.getRelationAttribute("infos").add(info);
      }
      // Links the location back to this template; CmsLocation.applyIdMapping rewrites this id when
      // ids are remapped.
      location.getLongAttribute("templateid").setValue(getId());

      location.getBooleanAttribute("showalways").setValue(getBooleanAttribute("showalways").isSet());
   }

   @Override
   public String getSummary() {
      return "";
   }

   @Override
   public String getTitle() {
      return getAttributeValue("title");
   }
   
   /**
    * Finds observation templates whose idlocation equals this id through a direct query, and moves
    * each one to the trash after this template.
    */
   @Override
   protected void afterTrash() {
   	super.afterTrash();
   	
   	// also trash all child observation templates
   	for (long observationTemplateId : application.getDatastorage()
   			.executeQuery("select idelement as meta_id from tdtaeleobservationtemplate where idlocation=" + getId(), true).getResultIds()) {
			CmsElement.moveToTrash(application, observationTemplateId, getCurrentUser());
		}
   }

   @Override
   protected void postCreate() {
      setAttributeVisibility();
   }

   @Override
   protected void postLoad() {
      setAttributeVisibility();
   }

   /**
    * Stores the icon's file name in iconfile. The field stays empty when there is no icon relation
    * or the icon has no file.
    */
   @Override
   protected void preSave() {
      // look for icon relation and take its image to store it directly in the location record
      CmsElementSummary er = getRelationAttribute("icon").getFirstElement();
      getAttribute("iconfile").clear();
      if (er != null) {
         File imageFile = ((CmsIcon) er.getElement()).getUploadAttribute("file").getFirstUploadItemFile();
         if (imageFile != null) {
            setAttributeValue("iconfile", imageFile.getName());
         }
      }
   }

   /**
    * Mirror of applyTo that copies from the location into this template, except that templateid is
    * not copied.
    */
   public void setAttributes(CmsLocation location) {
      String[] attrCodes =
            new String[] { "title", "description", "prenumber", "postnumber", "quantity", "code", "code2", "text3",
                  "text4", "longtext1", "longtext2", "longtext3", "longtext4", "dimwidth", "dimheight", "dimdiameter",
                  "dimarea" };
      for (String code : attrCodes) {
         setAttributeValue(code, location.getAttributeValue(code));
      }
      for (String listCode : new String[] { "list1", "list2", "list3", "list4" }) {
         getKeyAttribute(listCode).setValue(location.getKeyAttribute(listCode).getId());
      }
      for (String dateCode : new String[] { "date1", "date2", "date3", "date4" }) {
         getDateAttribute(dateCode).setDate(location.getDateAttribute(dateCode).getDate());
      }
      for (String boolCode : new String[] { "boolean1", "boolean2", "boolean3", "boolean4" }) {
         getBooleanAttribute(boolCode).setValue(location.getBooleanAttribute(boolCode).isSet());
      }

      // overwrite locationgroup
      long locgroup = location.getRelationAttribute("locationgroup").getFirstElementId();
      getRelationAttribute("locationgroup").clear();
      if (locgroup >= 0) {
         getRelationAttribute("locationgroup").set(locgroup);
      }
      // overwrite icon
      long icon = location.getRelationAttribute("icon").getFirstElementId();
      getRelationAttribute("icon").clear();
      if (icon >= 0) {
         getRelationAttribute("icon").set(icon);
      }
      // overwrite informations
      List<Long> infos = location.getRelationAttribute("infos").getElementIds();
      getRelationAttribute("infos").clear();
      for (Long info : infos) {
         getRelationAttribute("infos").add(info);
      }

      getBooleanAttribute("showalways").setValue(location.getBooleanAttribute("showalways").isSet());
   }

   /**
    * Sets each attribute named by a property key; unknown keys and attributes whose code starts
    * with meta_ are skipped. Of the relation attributes, only infos is handled, by looking up an
    * info element with exactly that title. When no title matches, the relation is unchanged. Other
    * attributes receive the raw string.
    */
   @Override
   public void setAttributes(Properties attributes) {
      Set<String> keys = (Set<String>) (Set) attributes.keySet();
      for (String key : keys) {
         String value = attributes.getProperty(key);
         CmsAttribute attr = getAttribute(key);
         if (attr != null && !attr.getCode().startsWith("meta_")) {
            // 14: relation attribute
            if (attr.isOfType(CmsAttribute.RELATION)) {
               switch (attr.getCode()) {
               
               case "infos":
                  DataRecord infoRecord = application.getDatastorage().executeQuery("SELECT idelement FROM tdtaEleInfo WHERE title=" + Util.toSqlString(value), true)
                  .firstRow();
                  if (infoRecord != null) {
                     ((RelationAttribute) attr).set(infoRecord.getLong("idelement"));
                  }
                  break;
               }
            } else {
               attr.setValue(value);
            }
         }
      }
   }
}
