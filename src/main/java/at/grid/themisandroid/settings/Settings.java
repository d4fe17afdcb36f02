/*
 * Gathers display, language and attribute rules for the app in one place, reading them from the
 * ThemisApplication singleton's ThemisSettings and ThemisProject. Static methods hold fixed tables
 * (icons per attribute code, input orders, show and hide lists per observation type, the language
 * map) and switch the Android locale. Instance methods, reached through getInstance, find a
 * ThemisAttribute by turning an element type plus a UI attribute code into a settings id with
 * getIdForCode. From that attribute they decide whether it is shown, editable or labelled. They
 * also convert stored display settings such as label mode and transparency to and from the small
 * integer modes used by selectors and sliders.
 */
package at.grid.themisandroid.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.DrawableRes;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.ThemisAttribute;
import at.grid.themisandroid.R;
import at.grid.themisandroid.util.exceptions.ElementtypeNotSupportedException;
import at.grid.themisandroid.util.themis.CmsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Settings{

    private Context context;
    private ThemisApplication app;
    /**
     * Captured once in the constructor; getDisplayLabel, getIconSize, getPointSize and
     * setDisplayLabel instead re-read settings from ThemisApplication on every call.
     */
    private ThemisSettings settings;
    private ThemisProject project;
    /**
     * Replaced by every getInstance call.
     */
    private static Settings INSTANCE;
    /**
     * Built on first use and then shared by all callers.
     */
    private static Map<String, String> languages;
    private static List<String> locationOrder;
    private static List<String> observationOrder;

    private Settings(Context context){
        this.context = context;
        app = ThemisApplication.getInstance();
        project =app.getProject();
        settings = app.getSettings();
    }

    /**
     * Parsed from the point colour string in the current application settings on every call, so a
     * changed setting takes effect without a new Settings.
     */
    public static int getColor(){
        return CmsUtils.parseColor(ThemisApplication.getInstance().getSettings().getDisplayColorPoint());
    }

    public static int getColorSelect(){
        return CmsUtils.parseColor(ThemisApplication.getInstance().getSettings().getDisplayColorPointSelected());
    }

    public static @DrawableRes
    int getIconForCode(String code){
        // A null label makes the three label-checked codes fall back to the generic list icon.
        return getIconForCode(code,null);
    }

    /**
     * return icon id for attributes with special behaviour
     * @param code xml code of the attribute
     * @param label name of the atrribute - to asure the same name in other languages
     * @return icon id or -1 if not found
     */
    public static @DrawableRes int getIconForCode(String code, String label){
        // code must not be null, since a string switch on null throws NullPointerException. For
        // observationtype, priority and topic, only the German or English default label earns the
        // specific icon. For example, ("priority", "Priority") gives the priority icon, while
        // ("priority", "Urgency") gives the list icon.
        switch (code){
            case "observationtype":
                if(label!=null && (label.equals("Kategorie")||label.equals("Category"))){
                    return R.drawable.ic_style_black_24dp;
                }
                return R.drawable.ic_format_list_bulleted_black_24dp;
            case "priority":
                if(label!=null && (label.equals("Priorität")||label.equals("Priority"))){
                    return R.drawable.ic_priority_high_black_24dp;
                }
                return R.drawable.ic_format_list_bulleted_black_24dp;
            case "topic":
                if(label!=null && (label.equals("Thema")||label.equals("Topic"))){
                    return R.drawable.ic_transcribe_black_24dp;
                }
                return R.drawable.ic_format_list_bulleted_black_24dp;
            case "list1":
            case "list2":
            case "list3":
            case "list4":
                return R.drawable.ic_format_list_bulleted_black_24dp;
            case "locationgroup":
                return R.drawable.ic_group_work_black_24dp;
            case "responsible":
                return R.drawable.ic_contacts_black_24dp;
            case "repeat":
                return R.drawable.ic_date_range_black_24dp;
            case "type":
                return R.drawable.ic_visibility_black_24dp;
            default:
                // -1 is not a drawable id, so callers must check for it before using the result.
                return -1;
        }
    }

    public static Settings getInstance(Context context){
        // Builds a fresh Settings on each call, so the captured app, project and settings reflect
        // the application state at that moment.
        INSTANCE = new Settings(context);
        return INSTANCE;
    }

    /**
     * Keys are the display names shown to the user, and values are the locale codes that
     * setAndroidLanguage passes to Locale.
     */
    public static Map<String, String> getLanguages(){
        if(languages ==null){
            languages = new HashMap<>();
            languages.put("Deutsch","de");
            languages.put("English","en");
        }
        return languages;
    }

    public static List<String> getLocationInputOrder(){
        // Built once; the same mutable list is returned afterwards, so changes made by one caller
        // are seen by all later callers.
        if(locationOrder ==null){
            locationOrder = new ArrayList<>();
            locationOrder.add("locationgroup");
            locationOrder.add("number");
            locationOrder.add("title");
            locationOrder.add("barcode");
            locationOrder.add("icon");
            locationOrder.add("description");
        }
        return locationOrder;
    }

    public static List<String> getObservationHideAttributes(int observationType) {
        List<String> hideAttributes = new ArrayList<>();
        // TYPE_INFO has no break and falls through into TYPE_CHECK. An info observation hides
        // duedate and done, a check hides only done, and any other type hides nothing. A new list
        // is returned on each call.
        switch (observationType) {
            case CmsObservation.TYPE_INFO:
                hideAttributes.add("duedate");
            case CmsObservation.TYPE_CHECK:
                hideAttributes.add("done");
                break;
        }
        return hideAttributes;
    }

    public static List<String> getObservationInputOrder(){
        // Built once and shared in the same way as the location order.
        if(observationOrder ==null){
            observationOrder = new ArrayList<>();
            observationOrder.add("type");
            observationOrder.add("title");
            observationOrder.add("description");
            observationOrder.add("done");
            observationOrder.add("duedate");
            observationOrder.add("repeatcount");
            observationOrder.add("repeat");
            observationOrder.add("measure");
        }
        return observationOrder;
    }

    /**
     * Case 1 falls through into case 2: types 1 and 4 show done and duedate, type 2 shows only
     * duedate, and any other type shows neither.
     */
    public static List<String> getObservationShowAttributes(int observationType){
        List<String> obShowList = new ArrayList<>();
        // TYPE_TASK adds both codes explicitly. TYPE_DEFECT has no break, so it also picks up
        // duedate from the TYPE_CHECK case.
        switch (observationType){
            case CmsObservation.TYPE_TASK:
                obShowList.add("done");
                obShowList.add("duedate");
                break;
            case CmsObservation.TYPE_DEFECT:
                obShowList.add("done");
            case CmsObservation.TYPE_CHECK:
                obShowList.add("duedate");
                break;
        }
        return obShowList;
    }

    public static void setAndroidLanguage(Activity activity, String language) {
        // language must be a display name that getLanguages knows, such as "English", which maps
        // to "en". Setting the default Locale as well makes locale-dependent formatting follow the
        // choice, not only resource lookup.
        Locale locale = new Locale(getLanguages().get(language));
        Locale.setDefault(locale);
        Configuration config = activity.getResources().getConfiguration();
        // Configuration.setLocale exists from API 17; API 24 and up use it, older releases write
        // the deprecated locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            setSystemLocale(config, locale, activity);
        } else{
            setSystemLocaleLegacy(config, locale, activity);
        }
    }

    @TargetApi(24)
    public static void setSystemLocale(Configuration config, Locale locale, Activity activity){
        config.setLocale(locale);
        // Pushing the changed configuration into the resources makes later string lookups use the
        // new locale. Calling onConfigurationChanged lets the activity react without being
        // recreated.
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        activity.onConfigurationChanged(config);
    }

    public static void setSystemLocaleLegacy(Configuration config, Locale locale, Activity activity){
        config.locale = locale;
        Resources res = activity.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
        activity.onConfigurationChanged(config);
    }

    /**
     * Event attributes come from this fixed list rather than from settings, unlike location and
     * observation attributes.
     */
    private boolean showAttributeEvent(String attribute){
        switch (attribute){
            case "title":
            case "comment":
            case "participants":
            case "date":
            case "time":
            case "place":
                return true;
        }
        return false;
    }

    private boolean showAttributeLocation(String attribute, boolean onlyForEdit){
        // An attribute with no settings entry is treated as hidden.
        ThemisAttribute a = getAttributeForCode("location", attribute);
        return a!=null?a.isUsed():false;
    }

    private boolean showAttributeObservation(String attribute, boolean onlyForEdit){
        // type is always shown for observations, whatever the settings say.
        if(attribute.equals("type"))return true;
        ThemisAttribute a = getAttributeForCode("observation", attribute);
        return a!=null?a.isUsed():false;
    }

    /**
     * returns true if the user can edit the ThemisAttribute
     * @param type Type of ThemisElement (location or observation)
     * @param attribute unique xml code for ThemisAttribute
     * @param checklist if checklist - ThemisAttribute could be writeprotected
     * @return true if editable
     */
    public boolean canEditAttribute(String type, String attribute, boolean checklist){
        // An administrator outside a checklist skips the lookup and may edit everything.
        // Otherwise, inside a checklist the attribute's checklist-edit flag decides, and outside
        // one the inverted write-protect flag decides. An attribute with no settings entry stays
        // editable.
        if(checklist||!ThemisApplication.getInstance().isUserAdministrator()) {
            ThemisAttribute a = getAttributeForCode(type, attribute);
            if (a!=null){
                if(checklist) return a.isChecklistedit();
                else return !a.isWriteprotected();
            }
        }
        return true;
    }

    public ThemisAttribute getAttributeForCode(String type, String attribute){
        ThemisAttribute a = null;
        // Only location and observation are looked up; any other type, such as event, returns
        // null. The UI code is first translated by getIdForCode, so for example observation
        // "topic" is looked up as "list1".
        switch (type){
            case "location":
                a = settings.getLocationAttribute(getIdForCode(type, attribute));
                break;
            case "observation":
                a = settings.getObservationAttribute(getIdForCode(type, attribute));
                break;
        }

        return a;
    }

    /**
     * return label from ThemisAttribute with given attribute code
     * @param type Type of ThemisElement (location or observation)
     * @param attribute unique xml code for ThemisAttribute
     * @return label
     */
    public String getAttributeLabel(String type, String attribute){
        // These codes return null without a lookup. The four dim codes would otherwise all resolve
        // to the single location id "size".
        if(attribute.equals("repeat")||attribute.equals("repeatcount") ||
                attribute.equals("dimwidth")|| attribute.equals("dimheight") ||
                attribute.equals("dimarea") || attribute.equals("dimdiameter"))return null;

        ThemisAttribute a = getAttributeForCode(type,attribute);
        return a!=null?a.getLabel():null;
    }

    /**
     * return current display label modus
     * @return 0 -> label + number; 1 -> number; 2 -> label; 3 -> empty label
     */
    public int getDisplayLabel() {
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        // An empty attribute string counts as no label attribute, which matches the "" that
        // setDisplayLabel stores for modes 1 and 3.
        boolean labelAttribute = ((settings.getDisplayLabelAttribute()!=null) && (!settings.getDisplayLabelAttribute().isEmpty()))?true:false;
        boolean labelNumber = ((settings.getDisplayLabelNumber()));

        // The checks run from both-on downwards, so the combined case wins. For example, attribute
        // "title" with number off gives 2.
        if (labelAttribute && labelNumber) return 0;
        if (labelNumber)return 1;
        if (labelAttribute) return 2;
        return 3;
    }

    public float getIconSize() {
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        return (float) settings.getDisplayIconSize();
    }
    
    public String getIdForCode(String type, String attribute){
        // Maps a UI attribute code to the id that ThemisSettings uses. Several codes are renamed,
        // for example location "code" to "text1" and observation "freetext1" to "text2". Any type
        // other than location or observation, or an unlisted code, returns null.
        if(type.equals("location")){
            switch (attribute){
                case "title": return "title";
                case "code": return "text1";
                case "code2": return "text2";
                case "text3": return "text3";
                case "text4": return "text4";
                case "description": return "description";
                case "longtext2": return "longtext2";
                case "longtext3": return "longtext3";
                case "longtext4": return "longtext4";
                case "longtext1": return "longtext1";
                case "dimwidth":
                case "dimheight":
                case "dimarea":
                // All four dimension codes share the single size attribute.
                case "dimdiameter": return "size";
                case "locationgroup": return "group";
                case "list1": return "list1";
                case "list2": return "list2";
                case "list3": return "list3";
                case "list4": return "list4";
                case "quantity": return "quantity";
                case "icon": return "icon";
                case "barcode": return "barcode";
                case "gps": return "gps";
                case "prenumber": return "prefixsuffix";
                case "postnumber": return "suffix";
                case "date1": return "date1";
                case "date2": return "date2";
                case "date3": return "date3";
                case "date4": return "date4";
                case "boolean1": return "boolean1";
                case "boolean2": return "boolean2";
                case "boolean3": return "boolean3";
                case "boolean4": return "boolean4";
            }
        }else if(type.equals("observation")){
            switch (attribute){
                case "title": return "title";
                case "code": return "text1";
                case "freetext1": return "text2";
                case "freetext2": return "text3";
                case "freetext3":return "text4";
                case "langtext1": return "longtext1";
                case "langtext2":return "longtext2";
                case "description": return "description";
                case "measure": return "measure";
                case "responsible":return "responsible";
                case "risk":return "assessment";
                case "quantity":return "quantity";
                // The three observation list slots hold topic, observationtype and priority, which
                // are the codes that getIconForCode gives special icons.
                case "topic":return "list1";
                case "observationtype":return "list2";
                case "priority":return "list3";
                case "duedate": return "duedate";
                case "repeat":return "repeat";
                case "repeatcount":return "repeatunit";
                case "done": return "done";
            }
        }
        return null;
    }

    /**
     * return max icon size for slider
     * @return float for size
     */
    public float getMaxIconSize() {
        // Fixed slider bounds: the icon slider runs from 20 to 40 and the point slider from 10 to
        // 30.
        return 40.0f;
    }

    /**
     * return max point size for slider
     * @return float for size
     */
    public float getMaxPointSize() {
        return 30.0f;
    }

    /**
     * return max transparency value
     * @return transparency
     */
    public int getMaxTransparency() {
        // Transparency modes run from 0 to 3, the same range that getTransparency returns and
        // setTransparency accepts.
        return 3;
    }

    /**
     * return min icon size for slider
     * @return float for size
     */
    public float getMinIconSize() {
        return 20.0f;
    }

    /**
     * return min point size for slider
     * @return float for size
     */
    public float getMinPointSize() {
        return 10.0f;
    }
    /**
     * return min transparency value
     * @return transparency
     */
    public int getMinTransparency() {
        return 0;
    }
    /**
     * return point size
     * @return float for size
     */
    public float getPointSize() {
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        return (float) settings.getDisplayPointSize();
    }

    /**
     * return transparency
     * @return 0/1/2/3
     */
    public int getTransparency() {
        // Stored as a fractional string property that defaults to "1" and is sorted into a mode.
        // For example, "0.3" gives 1 and the default "1" gives 3. The thresholds equal the values
        // that setTransparency writes, so setting a mode and reading it back returns the same
        // mode.
        float ftrans = Float.valueOf(project.getProjectProperty("display.transparency", "1"));
        if (ftrans <= 0.1f) return 0;
        if (ftrans <= 0.3f) return 1;
        if (ftrans <= 0.65f) return 2;
        return 3;
    }

    /**
     * return true if attribute 'hasimage' is enabled in system settings
     * @return true/false
     */
    public boolean hasLocationPhotoAudio() {
        // Requires the settings to contain a "hasimage" location attribute.
        return settings.getLocationAttribute("hasimage").isUsed();
    }

    /**
     * return true if attribute 'hasimage' is enabled in system settings
     * @return true/false
     */
    public boolean hasObservationPhotoAudio() {
        // Requires the settings to contain a "hasimage" observation attribute.
        return settings.getObservationAttribute("hasimage").isUsed();
    }

    /**
     * set display label mode
     * @param labelMode  select mode from settings-mode
     */
    public void setDisplayLabel(int labelMode) {

        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        // Starts from the current attribute, so a labelMode outside 0 to 3 keeps it and only turns
        // the number on.
        String attribute = settings.getDisplayLabelAttribute();
        boolean number = true;

        // The modes mirror getDisplayLabel: the label attribute is "title" when shown and "" when
        // hidden.
        if (labelMode == 0) {
            attribute = "title";
            number = true;
        } else
        if (labelMode == 1) {
            attribute = "";
            number = true;
        } else
        if (labelMode == 2) {
            attribute = "title";
            number = false;
        } else
        if (labelMode == 3) {
            attribute = "";
            number = false;
        }

        // Written through the application settings rather than the field captured at construction;
        // getDisplayLabel reads them back from the same place.
        ThemisApplication.getInstance().getSettings().setDisplayLabelNumber(number);
        ThemisApplication.getInstance().getSettings().setDisplayLabelAttribute(attribute);
    }

    /**
     * set transparency mode
     * @param transparencyMode  0 - 3
     */
    public void setTransparency(int transparencyMode) {

        float ftrans = 1;
        // Mode 0, and any value outside 1 to 3, stores 0.1.
        if (transparencyMode == 3) {
            ftrans = 1;
        } else
        if (transparencyMode == 2) {
            ftrans = (float) 0.65;
        } else
        if (transparencyMode == 1) {
            ftrans = (float) 0.3;
        } else {
            ftrans = (float) 0.1;
        }

        // Stored as text, so for example mode 2 writes "0.65", which getTransparency reads back as
        // 2.
        project.setProjectProperty("display.transparency", "" + ftrans);
    }

    /**
     * Show attribute in view mode?
     * @param type Element type can be "location", "observation", "event"
     * @param a   attribute name
     * @return true if the attribute is shown
     */
    public boolean showAttribute(String type, String a, boolean checklist, boolean mobile) throws ElementtypeNotSupportedException{
        // The checklist flag is passed to the location and observation checks. Any type other than
        // the three listed throws ElementtypeNotSupportedException.
        switch(type){
            // On mobile, icon and barcode are hidden for locations before settings are consulted;
            // other codes go on to the settings check.
            case "location": if(mobile){
                switch (a){
                    case "icon": case"barcode": return false;
                }
            };
                return showAttributeLocation(a,checklist);
            case "observation": return showAttributeObservation(a,checklist);
            case "event": return showAttributeEvent(a);
            default: throw new ElementtypeNotSupportedException(type);
        }
    }

    public boolean showInChecklist(String a){
        // These are the observation UI codes used by getIdForCode. Title, duedate, done, repeat
        // and the rest are left out of checklists.
        switch (a){
            case "code": case"freetext1": case"freetext2": case"freetext3":
            case "langtext1": case "langtext2":
            case "quantity": case "description": case "measure":
            case "responsible":
            case "risk":
            case "topic": case "observationtype": case "priority":
                return true;
        }
        return false;
    }

    public boolean showLocDocuments() {
        // Requires the settings to contain a "documents" location attribute.
        return settings.getLocationAttribute("documents").isUsed();
    }

    public boolean showObsDocuments() {
        // Requires the settings to contain a "documents" observation attribute.
        return settings.getObservationAttribute("documents").isUsed();
    }
}
