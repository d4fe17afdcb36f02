/*
 * Models a location that sits on a plan, carries a number and owns related observations, and keeps
 * those observations in step with its own lifecycle. Copies come from a template (duplicate,
 * copyLocation, finishCopy), and numbers come from the project datastorage according to a
 * configurable scheme. The hooks postLoad, preSave and afterSave share previousPlanId, which
 * afterSave uses to detect a change of plan and push it to the related observations. The in-memory
 * observations list is saved alongside the location. Trash, restore and remove are cascaded to
 * related observations.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.BasicGeometry;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CmsLocation extends ThemisElement {

   public static String TEXT1 = "code";
   public static String TEXT2 = "code2";

   /**
    * Plan id recorded by postLoad and by afterSave after it pushes a plan change; it stays -1
    * until one of them runs.
    */
   private long previousPlanId = -1;
   /**
    * Observations created in memory, for example by finishCopy; preSave saves the new ones and
    * afterSave saves all of them on every save.
    */
   private ArrayList<CmsElement> observations = new ArrayList<CmsElement>();

   /**
    * Same as the four-argument overload, but the copy is not saved.
    */
   public static CmsLocation duplicate(long id, CmsPlan plan, BasicGeometry geometry) {
      return duplicate(id, plan, geometry, false);
   }

   /**
    * Loads the element with the given id as the project user, copies it and places the copy at the
    * given geometry on the given plan. Returns null when no project is open. A null geometry
    * stores an empty position, and a null plan clears the plan relation. The id must belong to a
    * CmsLocation, or the cast throws.
    */
   public static CmsLocation duplicate(long id, CmsPlan plan, BasicGeometry geometry, boolean save) {
      ThemisApplication app = ThemisApplication.getInstance();
      ThemisProject project = app.getProject();
      if (project != null && project.isOpen()) {
         CmsLocation template = (CmsLocation) project.loadElement(id, project.getUser());
         CmsLocation newLocation = (CmsLocation) template.copy();

         String wkt = geometry != null ? geometry.toWKT() : "";
         newLocation.setAttributeValue("position", wkt);

         // Label position and barcode are cleared so the copy does not carry the template's
         // values.
         newLocation.getAttribute("labelposition").clear();
         if (plan != null) {
            newLocation.getRelationAttribute("plan").set(plan);
         } else {
            newLocation.getRelationAttribute("plan").clear();
         }
         newLocation.getAttribute("barcode").clear();

         if (save) {
            newLocation.save();
         }
         return newLocation;
      } else {
         return null;
      }
   }

   /**
    * Adds only to the in-memory list, which is saved with this location; the observations relation
    * is not touched here.
    */
   public void addObservation(CmsObservation observation) {
      observations.add(observation);
   }

   /**
    * Replaces oldId with newId in whichever of idplan, idbuilding and templateid currently hold
    * it; each one is checked on its own, so several can be rewritten in one call.
    */
   @Override
   public void applyIdMapping(long oldId, long newId) {
      if (getLongAttribute("idplan").getLong() == oldId) {
         getLongAttribute("idplan").setValue(newId);
      }
      if (getLongAttribute("idbuilding").getLong() == oldId) {
         getLongAttribute("idbuilding").setValue(newId);
      }
      if (getLongAttribute("templateid").getLong() == oldId) {
         getLongAttribute("templateid").setValue(newId);
      }
   }

   /**
    * After the base save, and unless relations are ignored, a plan that differs from
    * previousPlanId is copied onto each related observation that loads, or cleared on them, and
    * each of those observations is saved. Then in-memory observations are saved and the filter's
    * search result is reset.
    */
   @Override
   protected void afterSave() {
      super.afterSave();
      if (!ignoreRelationsDuringSave) {
         if (getRelationAttribute("plan").getFirstElementId() != previousPlanId) {
            // update observations to correspond to location again
            for (CmsElementSummary summary : getRelationAttribute("observations").getElements()) {
               CmsObservation observation = (CmsObservation) summary.getElement();
               if (observation != null) {
                  if (getRelationAttribute("plan").isEmpty()) {
                     observation.getRelationAttribute("plan").clear();
                  } else {
                     observation.getRelationAttribute("plan").set(getRelationAttribute("plan").getFirstElement());
                  }
                  observation.save();
               }
            }
            // Recording the new plan id here means later saves only propagate again if the plan
            // changes again.
            previousPlanId = getRelationAttribute("plan").getFirstElementId();
            deletePlanSnippetFiles();
         }
      }
      // Runs on every save, whether or not the plan changed.
      for (CmsElement observation : observations) {
         observation.save();
      }
      ThemisApplication.getInstance().getFilter().resetSearchResult();
   }

   /**
    * Overwrites this location's descriptive fields, dimensions, list1/list2 keys and its
    * locationgroup, infos and icon relations with the template's values. Number, position, plan
    * and observations are left as they are.
    */
   public void copyLocation(CmsLocation template) {
      this.setAttributeValue("title", template.getAttributeValue("title"));
      this.setAttributeValue("description", template.getAttributeValue("description"));
      this.setAttributeValue("code", template.getAttributeValue("code"));
      this.setAttributeValue("quantity", template.getAttributeValue("quantity"));
      this.setAttributeValue("dimwidth", template.getAttributeValue("dimwidth"));
      this.setAttributeValue("dimheight", template.getAttributeValue("dimheight"));
      this.setAttributeValue("dimdiameter", template.getAttributeValue("dimdiameter"));
      this.setAttributeValue("dimarea", template.getAttributeValue("dimarea"));
      this.getKeyAttribute("list1").setValue(template.getKeyAttribute("list1").getId());
      this.getKeyAttribute("list2").setValue(template.getKeyAttribute("list2").getId());

      // overwrite locationgroup
      long locationgroup = template.getRelationAttribute("locationgroup").getFirstElementId();
      getRelationAttribute("locationgroup").clear();
      // A negative id means the template has no group, so the relation is left cleared.
      if (locationgroup >= 0) {
         getRelationAttribute("locationgroup").set(locationgroup);
      }

      // overwrite informations
      getRelationAttribute("infos").clear();
      for (Long info : template.getRelationAttribute("infos").getElementIds()) {
         // Negative ids are skipped, so only real info elements are related.
         if (info >= 0) {
            getRelationAttribute("infos").add(info);
         }
      }

      // overwrite icon
      long icon = template.getRelationAttribute("icon").getFirstElementId();
      getRelationAttribute("icon").clear();
      if (icon >= 0) {
         getRelationAttribute("icon").set(icon);
      }
   }

   /**
    * Stores and returns the next number. Buildings always use the building counter. Other
    * locations follow the project property attribute.locnumber.scheme: 0 is the project counter, 1
    * is a counter per building found through the plan, and 2 is a counter per plan. A non-numeric
    * property makes parseInt throw NumberFormatException.
    */
   public long createNewNumber() {
      long nextNo = 0;
      String attributeValue = getProject2().getProjectProperty("attribute.locnumber.scheme", "0");
      int scheme = Integer.parseInt(attributeValue);
      if (getBooleanAttribute("building").isSet()) {
         nextNo = getProject2().getDatastorage().getNextBuildingNumber(getId());
      } else {
         switch (scheme) {
         case 0: // default scheme
            nextNo = getProject2().getDatastorage().getNextLocationNumber(getId());
            break;
         case 1: // counter for each building+number
            long planId = getRelationAttribute("plan").getFirstElementId();
            ArrayList<Long> ids = getProject2().getDatastorage().getRelationIds(planId, "planbuilding", true);
            // The first planbuilding relation of the plan names the building; without one, -1 is
            // passed to the counter.
            long buildingId = ids.isEmpty() ? -1 : ids.get(0);
            nextNo = getProject2().getDatastorage().getNextLocationNumberForBuilding(getId(), buildingId);
            break;
         case 2: // counter for each plan+number
            planId = getRelationAttribute("plan").getFirstElementId();
            nextNo = getProject2().getDatastorage().getNextLocationNumberForPlan(getId(), planId);
            break;

         default:
            break;
         }
      }
      // An unknown scheme, or a counter that returns 0, ends here; for example scheme 7 leaves
      // nextNo at 0, so 1 is stored.
      if (nextNo == 0) {
         nextNo = 1;
      }
      getLongAttribute("number").setValue(nextNo);
      return nextNo;
   }

   @Override
   protected void prepareCopy() {
   }

   /**
    * Deletes snippet files named with this id and an underscore, the pattern getPlanSnippetFile
    * reads; for example id 42 matches 42_0.jpg but not 420_0.jpg, because of the underscore.
    */
   public void deletePlanSnippetFiles() {
      // remove any plansnippet files of this location
      File folder = app.getProject().getPlansnippetLocation();
      if (folder != null && folder.isDirectory()) {
         for (File f : folder.listFiles()) {
            if (f.getName().startsWith(this.getId() + "_")) {
               f.delete();
            }
         }
      }
   }

   /**
    * Gives the copy a fresh number, no barcode and no files. When a current event exists, each
    * related observation is loaded and copied without location, files, done date and histories.
    * Each copy is attached to this location, numbered and related. Otherwise the copy ends up with
    * no observations.
    */
   @Override
   protected void finishCopy() {
      createNewNumber();
      getAttribute("barcode").clear();
      getUploadAttribute("files").clear();

      /*
       * if there is a current event then we also copy each observation template to an actual observation for the event.
       */
      if (app.getProject().checkForCurrentEvent(false)) {
         // The ids are read before clearing because the relation is rebuilt from the new copies.
         List<Long> observationTemplateIds = getRelationAttribute("observations").getElementIds();
         getRelationAttribute("observations").clear();
         for (long id : observationTemplateIds) {
            CmsObservation ob = (CmsObservation) application.loadElement(id, getCurrentUser());
            ob = (CmsObservation) ob.copy("location,files,donedate,histories");
            ob.setLocation(this);
            // getNextObservationNumber reads the relation, which already holds the copies added in
            // earlier passes.
            ob.setNumber(this.getNextObservationNumber());
            getRelationAttribute("observations").add(ob);
            // Kept in the in-memory list too, so preSave and afterSave persist the unsaved copies.
            this.addObservation(ob);
         }
      } else {
         // empty all relations to observations
         getRelationAttribute("observations").clear();
      }
   }

   /**
    * Filters the files attribute to audio items; the list is empty when there are none.
    */
   public ArrayList<UploadItem> getAudioUploadItems() {
      ArrayList<UploadItem> items = new ArrayList<UploadItem>();
      for (UploadItem item : getUploadAttribute("files").getUploadItems()) {
         if (item.isAudio()) {
            items.add(item);
         }
      }
      return items;
   }

   /**
    * Finds the building through the first planbuilding relation of the plan and loads it as the
    * admin user. Returns "-" when there is no plan or no building.
    */
   public String getBuildingTitle() {
      long planId = getRelationAttribute("plan").getFirstElementId();
      if (planId < 0) {
         return "-";
      }
      ArrayList<Long> ids = getProject2().getDatastorage().getRelationIds(planId, "planbuilding", true);
      long buildingId = ids.isEmpty() ? -1 : ids.get(0);
      if (buildingId < 0) {
         return "-";
      }
      return getProject2().loadElement(buildingId, getProject2().getAdminUser()).getAttributeValue("title");
   }

   /**
    * Keeps, in relation order, the related observation ids that the application filter currently
    * lets through.
    */
   public ArrayList<Long> getFilteredObservationIds() {
      ArrayList<Long> filteredObservationIds = ThemisApplication.getInstance().getFilter().getFilteredObservationIds();
      ArrayList<Long> result = new ArrayList<Long>();
      for (Long obId : getRelationAttribute("observations").getElementIds()) {
         if (filteredObservationIds.contains(obId)) {
            result.add(obId);
         }
      }
      return result;
   }

   /**
    * Joins prefix, number and suffix, using prefix and suffix only when enabled in settings; for
    * example prefix G, number 12 and an unused suffix give G12.
    */
   public String getFullNumber() {
      boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
      boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
      return (usePrefix ? getAttributeValue("prenumber") : "") + getAttributeValue("number")
            + (useSuffix ? getAttributeValue("postnumber") : "");
   }

   /**
    * Unlike getPosition, the geometry is tagged with this element and its id, so it can be traced
    * back to the location.
    */
   public SimpleGeometry getGeometry() {
      SimpleGeometry geometry = SimpleGeometry.fromWKT(getAttributeValue("position"));
      geometry.setReference(this);
      geometry.setId(this.getId());
      return geometry;
   }

   public ArrayList<UploadItem> getImageUploadItems() {
      ArrayList<UploadItem> items = new ArrayList<UploadItem>();
      for (UploadItem item : getUploadAttribute("files").getUploadItems()) {
         if (item.isImage()) {
            items.add(item);
         }
      }
      return items;
   }

   /**
    * Returns one more than the stored number of the last related observation; for example, when
    * the last one is stored with number 7, the result is 8. When that observation has no row in
    * tdtaEleObservation, the result is count + 1. With no observations the result is 1.
    */
   public long getNextObservationNumber() {
      int count = getRelationAttribute("observations").getElementIds(true).size();
      if (count > 0) {
         long lastId = getRelationAttribute("observations").getElementByIndex(count - 1).getId();
         DataRecord record =
               application.getDatastorage()
                     .executeQuery("SELECT number FROM tdtaEleObservation WHERE idElement=" + lastId, true)
                     .firstRow();
         if (record != null) {
            return record.getLong("number") + 1;
         } else {
            return count + 1;
         }
      } else {
         return 1;
      }
   }

   /**
    * Returns the live list, so changes by the caller are saved with the location.
    */
   public ArrayList<CmsElement> getObservations() {
      return observations;
   }

   public CmsPlan getPlan() {
      CmsElementSummary er = getRelationAttribute("plan").getFirstElement();
      if (er != null) {
         return (CmsPlan) er.getElement();
      } else {
         return null;
      }
   }

   /**
    * Returns the image <id>_<index>.jpg from the plan snippet folder. Returns null when there is
    * no plan or the file does not exist.
    */
   public File getPlanSnippetFile(int index) {
      if (!hasPlan()) {
         return null;
      }
      File location = new File(app.getProject().getPlansnippetLocation(), getId() + "_" + index + ".jpg");
      return location.isFile() ? location : null;
   }

   public SimpleGeometry getPosition() {
      return SimpleGeometry.fromWKT(getAttributeValue("position"));
   }

   /**
    * A building shows a resource text keyed on its plan count: the singular key for exactly one
    * plan, the plural key otherwise, including zero. Other locations show the plan title or a
    * no-plan text.
    */
   @Override
   public String getSummary() {
      if (isBuilding()) {
         int planCount = getRelationAttribute("buildingplans").size();
         String rkey = "text.location.buildingplan" + (planCount == 1 ? "" : "s");
         return application.getResourceText(rkey, app.getLocale());
      } else {
         return hasAttributeValue("plan") ? getRelationAttribute("plan").getFirstElementTitle() : application
               .getResourceText("text.location.noplan", app.getLocale());
      }
   }

   public String getText1() {
      return getAttributeValue("code");
   }

   public String getText2() {
      return getAttributeValue("code2");
   }

   @Override
   public String getTitle() {
      // Concatenating with "" turns a null title into the text "null".
      return getAttributeValue("title") + "";
   }

   public boolean hasPlan() {
      return !getRelationAttribute("plan").isEmpty();
   }

   public boolean isBuilding() {
      return getBooleanAttribute("building").isSet();
   }

   /**
    * Moves each related observation to the trash before this location goes there. Fires a single
    * OBSERVATION_DELETED action if at least one was moved.
    */
   @Override
   protected void beforeTrash() {
      super.beforeTrash();
      RelationAttribute relation = getRelationAttribute("observations");
      boolean observationsDeleted = false;
      for (long observationId : relation.getElementIds(false)) {
         CmsElement.moveToTrash(getProject2(), observationId, getProject2().getUser());
         observationsDeleted = true;
      }
      if (observationsDeleted) {
         ThemisApplication.getInstance().getActionProvider()
               .invokeAction(ThemisAction.OBSERVATION_DELETED.from(this, "pre remove"));
      }
   }

   @Override
   protected void afterTrash() {
      super.afterTrash();
      // reset search result to avoid seeing trashed items.
      ThemisApplication.getInstance().getFilter().resetSearchResult();
   }

   /**
    * Restores this location's related observations from the trash. Fires one action if there was
    * at least one.
    */
   @Override
   protected void afterRestore() {
      super.afterRestore();
      RelationAttribute relation = getRelationAttribute("observations");
      boolean observationsDeleted = false;
      for (CmsElementSummary observationSummary : relation.getElements(true)) {
         CmsElement.restoreFromTrash(observationSummary);
         observationsDeleted = true;
      }
      if (observationsDeleted) {
         ThemisApplication.getInstance().getActionProvider()
               .invokeAction(ThemisAction.OBSERVATION_DELETED.from(this, "pre remove"));
      }
   }

   /**
    * Permanently removes each related observation before this location is removed. Fires one
    * action if any were removed.
    */
   @Override
   protected void beforeRemove() {
      super.beforeRemove();

      RelationAttribute relation = getRelationAttribute("observations");
      boolean observationsDeleted = false;
      for (long observationId : relation.getElementIds()) {
         CmsElement.remove(getProject2(), observationId, getProject2().getUser());
         observationsDeleted = true;
      }
      if (observationsDeleted) {
         ThemisApplication.getInstance().getActionProvider()
               .invokeAction(ThemisAction.OBSERVATION_DELETED.from(this, "pre remove"));
      }
   }

   @Override
   protected void postCreate() {
      // create a new number
      createNewNumber();
   }

   /**
    * Records the loaded plan so that afterSave can tell whether the plan changed.
    */
   @Override
   protected void postLoad() {
      super.postLoad();
      previousPlanId = getRelationAttribute("plan").getFirstElementId();
   }

   /**
    * Prepares the record before storage. Stores the icon's file name in iconfile, assigns a number
    * if none is set and saves new in-memory observations. Refreshes the titles of stored
    * observations, relates the current event and copies groupfullid from the location group.
    */
   @Override
   protected void preSave() {
      super.preSave();
      // look for icon relation and take its image to store it directly in the location record
      CmsElementSummary er = getRelationAttribute("icon").getFirstElement();
      getAttribute("iconfile").clear();
      if (er != null) {
         File imageFile = ((CmsIcon) er.getElement()).getUploadAttribute("file").getFirstUploadItemFile();
         if (imageFile != null) {
            setAttributeValue("iconfile", imageFile.getName());
         }
      }

      // create new number if not already filled in by the user
      if (!hasAttributeValue("number") || getLongAttribute("number").getLong() == 0) {
         // A missing number or 0 takes the table-wide counter on tdtaelelocation.number, not the
         // scheme used by createNewNumber.
         getLongAttribute("number").setValue(
               getProject2().getDatastorage().getNextCounter("tdtaelelocation", "number"));
      }

      for (CmsElement observation : observations) {
         if (observation.isNew()) {
            // New observations are stored here, before the location record itself.
            observation.save(true, true);
         }
      }

      if (!observations.isEmpty()) {
         for (CmsElementSummary os : getRelationAttribute("observations").getElements()) {
            // update the titles of already stored observations
            if (!os.isNew()) {
               application.getDatastorage().updateElementTitle(os);
            }
         }
      }

      CmsEvent event = app.getProject().getCurrentEvent();
      if (event != null) {
         // The current event, if any, is added to the relation on every save.
         getRelationAttribute("event").add(event);
      }

      // make copy of the parent group full id
      CmsElementSummary locgroup = getRelationAttribute("locationgroup").getFirstElement();
      // Without a location group, groupfullid is cleared; an unloadable group also gives null.
      if (locgroup == null) {
         setAttributeValue("groupfullid", null);
      } else {
         CmsElement locgroupElement = locgroup.getElement();
         setAttributeValue("groupfullid", locgroupElement != null ? locgroupElement.getAttributeValue("groupfullid")
               : null);
      }

   }

   /**
    * Acts only on the first call. It sets the building flag, prefix G and a number from the
    * building counter; calling it again keeps the existing number.
    */
   public void setAsBuilding() {
      if (!getBooleanAttribute("building").isSet()) {
         getBooleanAttribute("building").setValue(true);

         setAttributeValue("prenumber", "G");
         createNewNumber();
      }
   }

   @Override
   public String toString() {
      return getTitle();
   }

   /**
    * Renumbers related observations in relation order, giving 1 to n to those not in the trash and
    * -1 to trashed ones. For example [A, trashed B, C] gives A=1, B=-1, C=2. Each observation is
    * saved with its current history ignored, and its summary is refreshed.
    */
   public void updateObservationNumbers() {
      // number the observations here from 1 to n within their parent location
      long nextNumber = 1;
      for (CmsElementSummary obSummary : this.getRelationAttribute("observations").getElements()) {
         CmsObservation observation = (CmsObservation) obSummary.getElement();
         observation.setCurrentHistoryToBeIgnored();
         if (!obSummary.isTrash()) {
            observation.setNumber(nextNumber);
            nextNumber++;
         } else {
            observation.setNumber(-1L); // trashed observations have no number
         }
         observation.save();
         obSummary.update(observation);
      }
   }
}
