/*
 * Keeps the program's and the open project's settings in one JDOM XML tree rooted at "themis" and
 * reads and writes single values in it through XPath paths: machine-wide values sit under
 * /themis/system, project values under /themis/project. Next to the tree it holds two in-memory
 * catalogues of attributes, one for locations and one for observations. readXmlAfterLoad rebuilds
 * them and overlays the stored labels and flags, and updateXmlBeforeSave writes them back before
 * any serialisation. Every load path (loadFromFile, applySettings, loadSettingsFromString,
 * importSettings) runs upgradeSettings, which migrates older versions one step at a time. save
 * then copies the tree into the project element and into two settings files.
 */
package at.grid.themis.ontology;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.gui.Point;
import at.grid.themis.ontology.element.ThemisAttribute;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

/**
 * Each instance is bound to one application and one project. Most getters evaluate their XPath on
 * every call instead of caching, so a value written by a setter is seen by the next getter at
 * once. Nothing reaches disk or the project until save, saveToFile or saveToProject runs.
 */
public class ThemisSettings {
    
    /**
     * Ids of the observation attributes, used as keys of observationAttributeMap and written as
     * the "id" attribute of stored elements. Several ids repeat location ids ("title", "number",
     * "quantity"); that works only because the two catalogues live in separate maps.
     */
    public final static String ATT_OBS_TYPE = "type";
    public final static String ATT_OBS_TITLE = "title";
    public final static String ATT_OBS_DESCRIPTION = "description";
    public final static String ATT_OBS_EDITOR = "editor";
    public final static String ATT_OBS_QUANTITY = "quantity";
    public final static String ATT_OBS_TEXT1 = "text1";
    public final static String ATT_OBS_TEXT2 = "text2";
    public final static String ATT_OBS_TEXT3 = "text3";
    public final static String ATT_OBS_TEXT4 = "text4";
    public final static String ATT_OBS_LONGTEXT1 = "longtext1";
    public final static String ATT_OBS_LONGTEXT2 = "longtext2";
    public final static String ATT_OBS_FLOAT1 = "float1";
    public final static String ATT_OBS_FLOAT2 = "float2";
    public final static String ATT_OBS_FLOAT3 = "float3";
    public final static String ATT_OBS_FLOAT4 = "float4";
    public final static String ATT_OBS_LIST1 = "list1";
    public final static String ATT_OBS_LIST2 = "list2";
    public final static String ATT_OBS_LIST3 = "list3";
    public final static String ATT_OBS_ASSESSMENT = "assessment";
    public final static String ATT_OBS_RESPONSIBLE = "responsible";
    public final static String ATT_OBS_MEASURE = "measure";
    public final static String ATT_OBS_DUEDATE = "duedate";
    public final static String ATT_OBS_REPEAT = "repeat";
    public final static String ATT_OBS_REPEATUNIT = "repeatunit";
    public final static String ATT_OBS_DONE = "done";
    public final static String ATT_OBS_DONEDATE = "donedate";
    public final static String ATT_OBS_CONTROL = "control";
    public final static String ATT_OBS_CONTROLDATE = "controldate";
    public final static String ATT_OBS_CREATIONDATE = "creationdate";
    public final static String ATT_OBS_DOCUMENTS = "documents";
    public final static String ATT_OBS_FULLNUMBER = "fullnumber";
    public final static String ATT_OBS_NUMBER = "number";
    public final static String ATT_OBS_HASIMAGE = "hasimage";
    public final static String ATT_OBS_HASAUDIO = "hasaudio";
    
    /**
     * Ids of the location attributes, keys of locationAttributeMap. The "g." column keys in the
     * observation table and the "location.<id>" form read by getAttribute(String) are built from
     * these values.
     */
    public final static String ATT_LOC_GROUP = "group";
    public final static String ATT_LOC_PREFIXSUFFIX = "prefixsuffix";
    public final static String ATT_LOC_SUFFIX = "suffix";
    public final static String ATT_LOC_NUMBER = "number";
    public final static String ATT_LOC_TITLE = "title";
    public final static String ATT_LOC_BARCODE = "barcode";
    public final static String ATT_LOC_ICON = "icon";
    public final static String ATT_LOC_SIZE = "size";
    public final static String ATT_LOC_QUANTITY = "quantity";
    public final static String ATT_LOC_DESCRIPTION = "description";
    public final static String ATT_LOC_LONGTEXT1 = "longtext1";
    public final static String ATT_LOC_LONGTEXT2 = "longtext2";
    public final static String ATT_LOC_LONGTEXT3 = "longtext3";
    public final static String ATT_LOC_LONGTEXT4 = "longtext4";
    public final static String ATT_LOC_TEXT1 = "text1";
    public final static String ATT_LOC_TEXT2 = "text2";
    public final static String ATT_LOC_TEXT3 = "text3";
    public final static String ATT_LOC_TEXT4 = "text4";
    public final static String ATT_LOC_LIST1 = "list1";
    public final static String ATT_LOC_LIST2 = "list2";
    public final static String ATT_LOC_LIST3 = "list3";
    public final static String ATT_LOC_LIST4 = "list4";
    public final static String ATT_LOC_DATE1 = "date1";
    public final static String ATT_LOC_DATE2 = "date2";
    public final static String ATT_LOC_DATE3 = "date3";
    public final static String ATT_LOC_DATE4 = "date4";
    public final static String ATT_LOC_BOOLEAN1 = "boolean1";
    public final static String ATT_LOC_BOOLEAN2 = "boolean2";
    public final static String ATT_LOC_BOOLEAN3 = "boolean3";
    public final static String ATT_LOC_BOOLEAN4 = "boolean4";
    public final static String ATT_LOC_PLAN = "plan";
    public final static String ATT_LOC_POSITION = "position";
    public final static String ATT_LOC_SHOWALWAYS = "showalways";
    public final static String ATT_LOC_HASIMAGE = "hasimage";
    public final static String ATT_LOC_HASAUDIO = "hasaudio";
    public final static String ATT_LOC_GPS = "gps";
    public final static String ATT_LOC_DOCUMENTS = "documents";

    /**
     * Values stored as text in /themis/project/display/colorsetting and returned unchanged by
     * getDisplayColorSetting.
     */
    public final static int DISPLAY_COLOR_SETTING_NONE = 0;
    public final static int DISPLAY_COLOR_SETTING_URGENCY = 1;
    
    /**
     * Values stored in /themis/project/display/hidedonetask; setDisplayHideDoneTask maps anything
     * outside 0..2 to DISPLAY_HIDE_DONE_NO before storing it.
     */
    public final static int DISPLAY_HIDE_DONE_NO = 0;
    public final static int DISPLAY_HIDE_DONE_ALWAYS = 1;
    public final static int DISPLAY_HIDE_DONE_ALWAYS_EXCEPT_EVENT = 2;
    
    /**
     * The one settings tree. applySettings and loadFromFile replace it as a whole, and
     * mergeDocumentAndGetVersion swaps only its "project" child. Every XPath in this class is
     * evaluated against its root, so the root must exist before any getter runs.
     */
    Document xmlDocument = new Document();
    
    /**
     * Lookup by id for location attributes; the list below keeps the order in which they were
     * added. updateXmlBeforeSave uses that order for the attributes that are not in the used list.
     */
    private HashMap<String, ThemisAttribute> locationAttributeMap = new HashMap<String, ThemisAttribute>();
    private ArrayList<ThemisAttribute> locationAttributes = new ArrayList<ThemisAttribute>();      // all attributes, also not used
    /**
     * Ordered selection shown in the project. In this class it grows only through
     * setAttributeUsage, moveAttribute reorders it, and the initialise methods and the varargs
     * usage setters clear it.
     */
    private ArrayList<ThemisAttribute> locationAttributesUsed = new ArrayList<ThemisAttribute>();         // 'to be used' in the project (chosen by the user)
    /**
     * Filled only when addLocationAttribute is called with fixed set to true.
     */
    private ArrayList<ThemisAttribute> locationAttributesFixed = new ArrayList<ThemisAttribute>();         // fixed settings, system-defined
    /**
     * Observation counterparts of the location map and lists above. They follow the same rules and
     * are filled by addObservationAttribute and cleared by initialiseObservationAttributes.
     */
    private HashMap<String, ThemisAttribute> observationAttributeMap = new HashMap<String, ThemisAttribute>();
    private ArrayList<ThemisAttribute> observationAttributes = new ArrayList<ThemisAttribute>();   // all attributes, also not used
    private ArrayList<ThemisAttribute> observationAttributesUsed = new ArrayList<ThemisAttribute>();      // 'to be used' in the project (chosen by the user)
    private ArrayList<ThemisAttribute> observationAttributesFixed = new ArrayList<ThemisAttribute>();      // fixed settings, system-defined

    /**
     * The project supplies resource texts, the logger, the default CMS elements and the project
     * element that saveToProject writes into. The application supplies configuration values, and
     * its own project is what upgradeSettings checks for being open.
     */
    ThemisApplication application;
    ThemisProject project;

    /**
     * A new Document has no root, so a bare "themis" root is added; getXmlElement and
     * getXmlAttribute both start from getRootElement. The attribute catalogues stay empty until
     * initialiseAttributes or a load runs.
     */
    public ThemisSettings(ThemisApplication application, ThemisProject project) {
        this.application = application;
        this.project = project;
        if (!xmlDocument.hasRootElement()) {
            Element rootNode = new Element("themis");
            xmlDocument.addContent(rootNode);
        }
    }

    /**
     * put replaces any earlier entry with the same id, while add appends. If the same id is
     * registered twice, the map holds the newer object and the list holds both.
     */
    private void addLocationAttribute(ThemisAttribute attribute, boolean fixed) {
        locationAttributeMap.put(attribute.getId(), attribute);
        locationAttributes.add(attribute);
        if (fixed) {
            locationAttributesFixed.add(attribute);
        }
    }

    /**
     * Same registration as addLocationAttribute, for the observation map and lists.
     */
    private void addObservationAttribute(ThemisAttribute attribute, boolean fixed) {
        observationAttributeMap.put(attribute.getId(), attribute);
        observationAttributes.add(attribute);
        if (fixed) {
            observationAttributesFixed.add(attribute);
        }
    }

    /**
     * Template flags are XML attributes on /themis/project/template/<section>. A missing attribute
     * yields defaultVal, and any stored text other than a case-insensitive "true" yields false.
     * For example, getTemplateAutoUpdate on an empty tree gets "true" back as the default and
     * returns true.
     */
    private boolean getTemplateSetting(String sectionName, String id, boolean defaultVal) {
        String defaultText = defaultVal ? "true" : "false";
        String setting = getXmlAttribute("/themis/project/template/" + sectionName + "/@" + id, defaultText);
        return "true".equalsIgnoreCase(setting);
    }

    /**
     * Element names under /themis/project/terms. getTerm and setTerm both build their path from
     * this switch, so reading and writing a term always address the same element.
     */
    private String getTermCode(Term term) {
        switch (term) {
            case StatusOffen:
                return "statusoffen";
            case StatusErledigt:
                return "statuserledigt";
            case TypMangel:
                return "typmangel";
            case TypInformation:
                return "typinformation";
            case TypAufgabe:
                return "typaufgabe";
            case TypKontrolle:
                return "typkontrolle";
            case TextNoEvent:
                return "textnoevent";
            case TextNoContent:
                return "textnocontent";
            case TextNoImage:
                return "textnoimage";
            default:
                return "";
        }
    }

    /**
     * Fallback for getTerm when no term element is stored. Most values are resource texts of the
     * project, and TextNoContent falls back to a dash. The same resource keys serve as defaults in
     * upgrade step 12.
     */
    private String getTermDefault(Term term) {
        switch (term) {
            case StatusOffen:
                return project.getResourceText("text.status-offen-default");
            case StatusErledigt:
                return project.getResourceText("text.status-erledigt-default");
            case TypMangel:
                return project.getResourceText("text.observationtype.mangel-default");
            case TypKontrolle:
                return project.getResourceText("text.observationtype.kontrolle-default");
            case TypAufgabe:
                return project.getResourceText("text.observationtype.aufgabe-default");
            case TypInformation:
                return project.getResourceText("text.observationtype.info-default");
            case TextNoEvent:
                return project.getResourceText("text.filter-noevent.info");
            case TextNoImage:
                return project.getResourceText("text.no-image");
            case TextNoContent:
                return "-";
            default:
                return "";
        }
    }

    /**
     * Serialises one attribute for updateXmlBeforeSave. The attribute's target picks the element
     * name and the project's default CMS element, and that element is then asked for the CMS
     * attribute with the same code. RELATION attributes get their allowed element types joined
     * with commas, and LIST attributes get their key table code. readXmlAfterLoad reads back only
     * label, writeprotected, checklist and use; the other written values are not read in this
     * class.
     */
    private Element getThemisAttributeAsElement(ThemisAttribute ta) {
        // use corresponding CmsElement, to get information about relation or keytable:
        CmsElement element = null;
        String elementName = null;
        if (ta.getTarget() == ThemisAttribute.LOCATION) {
            element = project.getDefaultElement("location");
            elementName = "locationattribute";
        } else {
            element = project.getDefaultElement("observation");
            elementName = "observationattribute";
        }
        Element result = new Element(elementName)
            .setAttribute("id", ta.getId())
            .setAttribute("code", ta.getCode())
            .setAttribute("type", ta.getTypeForXml())
            .setAttribute("label", ta.getLabel())
            .setAttribute("writeprotected", ta.isWriteprotected() ? "true" : "false")
            .setAttribute("checklist", ta.isChecklistedit() ? "true" : "false")
            .setAttribute("use", ta.isUsed() ? "true" : "false");
        // The instanceof checks leave out the extra XML attribute when the lookup yields null or a
        // different kind of CMS attribute.
        CmsAttribute cmsAtt = element.getAttribute(ta.getCode());
        switch (ta.getTypeId()) {
            case ThemisAttribute.RELATION:
                if (cmsAtt instanceof RelationAttribute) {
                    result.setAttribute("relation", String.join(",", ((RelationAttribute) cmsAtt).getElementtypes()));
                }
                break;
            case ThemisAttribute.LIST:
                if (cmsAtt instanceof KeyAttribute) {
                    result.setAttribute("keytable", ((KeyAttribute) cmsAtt).getTableCode());
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Resolves path as XPath from the root. When nothing matches and create is set, it walks the
     * path segment by segment with getChild, creating each missing child; empty segments and
     * "themis" are skipped because the walk already starts at the root. For example,
     * "/themis/project/display/fontsize" on an empty tree creates project, display and fontsize.
     * getChild takes the first child of that name, and a segment holding a predicate would be
     * created as a literal element name, so every caller that passes a predicate also passes
     * create = false. An XPath error is logged and the method returns null.
     */
    private Element getXmlElement(String path, boolean create) {
        Element element = null;
        try {
            element = (Element)XPath.selectSingleNode(xmlDocument.getRootElement(), path);
            if ((element == null) && create) {
                element = xmlDocument.getRootElement();
                String[] elements = path.split("/");
                for (String name : elements) {
                    if ("".equals(name) || "themis".equals(name)) {
                        continue;
                    }
                    Element child = element.getChild(name);
                    if (child == null) {
                        child = new Element(name);
                        element.addContent(child);
                    }
                    element = child;
                }
            }
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
        }
        return element;
    }

    /**
     * XPath 1.0 string literals have no escape character. A value without an apostrophe is put in
     * single quotes, one with an apostrophe but no double quote goes in double quotes, and one
     * with both is split into a concat call. For example, a'b"c becomes concat('a',"'",'b"c').
     */
    private static String toXPathLiteral(String s) {
        // quote a value for use in an XPath expression
        if (s == null || !s.contains("'")) {
            return "'" + s + "'";
        }
        if (!s.contains("\"")) {
            return "\"" + s + "\"";
        }
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Rebuilds the location catalogue with fresh ThemisAttribute objects. The map is not cleared,
     * but every id is put again, so each lookup afterwards returns the new instance; references to
     * earlier instances held elsewhere stop matching map lookups. Labels come from the project's
     * resource texts, and the numbered families append " 1" to " 4".
     */
    private void initialiseLocationAttributes(ThemisApplication application) {
        if (locationAttributeMap == null) {
            locationAttributeMap = new HashMap<String, ThemisAttribute>();
        }
        locationAttributes.clear();
        if (locationAttributes == null) {
            locationAttributes = new ArrayList<ThemisAttribute>();
        }
        locationAttributes.clear();
        locationAttributesUsed.clear();

        // The order of these calls is the order of getLocationAttributes and so the order in which
        // unused location attributes are written by updateXmlBeforeSave.
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_GROUP, "locationgroup", "locationgroup", project.getResourceText("attribute.location.locationgroup"), 0, false, 80, 7), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_PREFIXSUFFIX, "", null, project.getResourceText("attribute.location.prefix"), 0, false, 0, 1).setObsListAllowed(false), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_SUFFIX, "", null, project.getResourceText("attribute.location.suffix"), 0, false, 0, 1), false);
        // Setters such as setAlwaysUsed, setVirtual and setObsListAllowed return the attribute
        // itself, which lets them be chained inside the add call.
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_NUMBER, "number", "locnumber", project.getResourceText("attribute.location.number"), 0, false, 40, 6).setAlwaysUsed(), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_TITLE, "title", "location", project.getResourceText("attribute.location.title"), 0, false, 125, 1).setAlwaysUsed(), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_BARCODE, "barcode", "barcode", project.getResourceText("attribute.location.barcode"), 0, false, 75, 1), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_ICON, "icon", null, project.getResourceText("attribute.location.icon"), 0, false, 0, 7), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_SIZE, "", null, project.getResourceText("attribute.location.measurement"), 0, false, 50, 5), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_QUANTITY, "quantity", "locquantity", project.getResourceText("attribute.location.quantity"), 0, false, 60, 6), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_DESCRIPTION, "description", "description", project.getResourceText("attribute.location.description"), 0, true, 120, 2), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_LONGTEXT1, "longtext1", "loclongtext1", project.getResourceText("attribute.location.longtext") + " 1", 0, true, 120, 2), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_LONGTEXT2, "longtext2", "loclongtext2", project.getResourceText("attribute.location.longtext") + " 2", 0, true, 120, 2), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_LONGTEXT3, "longtext3", "loclongtext3", project.getResourceText("attribute.location.longtext") + " 3", 0, true, 120, 2), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_LONGTEXT4, "longtext4", "loclongtext4", project.getResourceText("attribute.location.longtext") + " 4", 0, true, 120, 2), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_TEXT1, "code", "loccode", project.getResourceText("attribute.location.text") + " 1", 0, true, 80, 1), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_TEXT2, "code2", "code2", project.getResourceText("attribute.location.text") + " 2", 0, true, 80, 1), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_TEXT3, "text3", "loctext3", project.getResourceText("attribute.location.text") + " 3", 0, true, 80, 1), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_TEXT4, "text4", "loctext4", project.getResourceText("attribute.location.text") + " 4", 0, true, 80, 1), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_LIST1, "list1", "list1", project.getResourceText("attribute.location.list") + " 1", 0, true, 80, 8), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_LIST2, "list2", "list2", project.getResourceText("attribute.location.list") + " 2", 0, true, 80, 8), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_LIST3, "list3", "loclist3", project.getResourceText("attribute.location.list") + " 3", 0, true, 80, 8), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_LIST4, "list4", "loclist4", project.getResourceText("attribute.location.list") + " 4", 0, true, 80, 8), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_DATE1, "date1", "locdate1", project.getResourceText("attribute.location.date") + " 1", 0, true, 75, 3), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_DATE2, "date2", "locdate2", project.getResourceText("attribute.location.date") + " 2", 0, true, 75, 3), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_DATE3, "date3", "locdate2", project.getResourceText("attribute.location.date") + " 3", 0, true, 75, 3), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_DATE4, "date4", "locdate2", project.getResourceText("attribute.location.date") + " 4", 0, true, 75, 3), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_BOOLEAN1, "boolean1", "locboolean1", project.getResourceText("attribute.location.flag") + " 1", 0, true, 55, 4), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_BOOLEAN2, "boolean2", "locboolean2", project.getResourceText("attribute.location.flag") + " 2", 0, true, 55, 4), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_BOOLEAN3, "boolean3", "locboolean3", project.getResourceText("attribute.location.flag") + " 3", 0, true, 55, 4), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_BOOLEAN4, "boolean4", "locboolean4", project.getResourceText("attribute.location.flag") + " 4", 0, true, 55, 4), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_PLAN, "", "plantitle", project.getResourceText("attribute.location.plan"), 0, false, 100, 7).setVirtual(true), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_POSITION, "position", "position", project.getResourceText("attribute.location.position"), 0, false, 50, 2).setVirtual(true).setObsListAllowed(false), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_SHOWALWAYS, "showalways", null, project.getResourceText("attribute.location.showalways"), 0, false, 15, 4).setVirtual(true).setObsListAllowed(false), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_HASIMAGE, "", null, project.getResourceText("attribute.location.hasimage"), 0, false, 15, 4).setVirtual(true), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_HASAUDIO, "", null, project.getResourceText("attribute.location.hasaudio"), 0, false, 15, 4).setVirtual(true), false);
        addLocationAttribute(new ThemisAttribute(application, 2, ATT_LOC_DOCUMENTS, "infos", null, project.getResourceText("attribute.location.documents"), 0, false, 15, 7), false);
    }
    
    /**
     * Rebuilds the observation catalogue in the same way as initialiseLocationAttributes: the map
     * entries are replaced, and both the full list and the used list start empty.
     */
    private void initialiseObservationAttributes(ThemisApplication application) {
        if (observationAttributeMap == null) {
            observationAttributeMap = new HashMap<String, ThemisAttribute>();
        }
        observationAttributes.clear();
        if (observationAttributes == null) {
            observationAttributes = new ArrayList<ThemisAttribute>();
        }
        observationAttributes.clear();
        observationAttributesUsed.clear();

        // The order of these calls is the order of getObservationAttributes and so the order of
        // the unused entries written by updateXmlBeforeSave. type, title and description are
        // marked always used, which readXmlAfterLoad checks.
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_TYPE, "type", "type", project.getResourceText("attribute.observation.type"), 0, false, 100, 8).setAlwaysUsed().setVirtual(true), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_TITLE, "title", "observationtitle", project.getResourceText("attribute.observation.title"), 0, false, 135, 1).setAlwaysUsed(), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_DESCRIPTION, "description", "observationdescription", project.getResourceText("attribute.observation.description"), 0, false, 120, 2).setAlwaysUsed(), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_EDITOR, "editor", "editor", project.getResourceText("attribute.observation.editor"), 0, false, 50, 1).setVirtual(true), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_QUANTITY, "quantity", "quantity", project.getResourceText("attribute.observation.quantity"), 0, true, 60, 1), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_TEXT1, "code", "code", project.getResourceText("attribute.observation.text") + " 1", 0, true, 80, 1), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_TEXT2, "freetext1", "freetext1", project.getResourceText("attribute.observation.text") + " 2", 0, true, 80, 1), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_TEXT3, "freetext2", "freetext2", project.getResourceText("attribute.observation.text") + " 3", 0, true, 80, 1), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_TEXT4, "freetext3", "freetext3", project.getResourceText("attribute.observation.text") + " 4", 0, true, 80, 1), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_LONGTEXT1, "langtext1", "langtext1", project.getResourceText("attribute.observation.longtext") + " 1", 0, true, 120, 2), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_LONGTEXT2, "langtext2", "langtext2", project.getResourceText("attribute.observation.longtext") + " 2", 0, true, 120, 2), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_FLOAT1, "float1", "float1", project.getResourceText("attribute.observation.float") + " 1", 0, true, 120, 6), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_FLOAT2, "float2", "float2", project.getResourceText("attribute.observation.float") + " 2", 0, true, 120, 6), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_FLOAT3, "float3", "float3", project.getResourceText("attribute.observation.float") + " 3", 0, true, 120, 6), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_FLOAT4, "float4", "float4", project.getResourceText("attribute.observation.float") + " 4", 0, true, 120, 6), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_LIST1, "topic", "topic", project.getResourceText("attribute.observation.list") + " 1", 0, true, 80, 8), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_LIST2, "observationtype", "observationtype", project.getResourceText("attribute.observation.list") + " 2", 0, true, 80, 8), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_LIST3, "priority", "priority", project.getResourceText("attribute.observation.list") + " 3", 0, true, 80, 8), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_ASSESSMENT, "risk", "risk", project.getResourceText("attribute.observation.risk"), 0, false, 65, 6), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_RESPONSIBLE, "responsible", "contactname", project.getResourceText("attribute.observation.responsible"), 0, false, 90, 7), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_MEASURE, "measure", "measure", project.getResourceText("attribute.observation.measure"), 0, false, 120, 2), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_DUEDATE, "duedate", "duedate", project.getResourceText("attribute.observation.duedate"), 0, false, 125, 3).setChecklistAllowed(false), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_REPEAT, "repeatcount", "repeatcount", project.getResourceText("attribute.observation.repeat"), 0, false, 125, 6).setVirtual(true).setObsListAllowed(false), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_REPEATUNIT, "repeat", "repeat", project.getResourceText("attribute.observation.repeatunit"), 0, false, 125, 8).setVirtual(true).setObsListAllowed(false), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_DONE, "done", "done", project.getResourceText("attribute.observation.done"), 0, false, 65, 4), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_DONEDATE, "donedate", "donedate", project.getResourceText("attribute.observation.donedate"), 0, false, 150, 3).setVirtual(true), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_CONTROL, "control", "control", project.getResourceText("attribute.observation.control"), 0, false, 15, 4).setVirtual(true), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_CONTROLDATE, "referencedate", "referencedate", project.getResourceText("attribute.observation.referencedate"), 0, false, 125, 3).setVirtual(true), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_CREATIONDATE, "creationdate", "", project.getResourceText("attribute.observation.creationdate"), 0, false, 50, 3).setVirtual(true).setObsListAllowed(false), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_DOCUMENTS, "infos", null, project.getResourceText("attribute.observation.documents"), 0, false, 15, 7).setChecklistAllowed(false), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_FULLNUMBER, "", "fullnumber", project.getResourceText("attribute.observation.fullnumber"), 0, false, 30, 1).setVirtual(true), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_NUMBER, "number", "observationnumber", project.getResourceText("attribute.observation.observationnumber"), 0, false, 30, 1).setVirtual(true).setObsListAllowed(false), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_HASIMAGE, "", "hasimage", project.getResourceText("attribute.observation.hasimage"), 0, false, 60, 7).setVirtual(true), false);
        addObservationAttribute(new ThemisAttribute(application, 1, ATT_OBS_HASAUDIO, "", "hasaudio", project.getResourceText("attribute.observation.hasaudio"), 0, false, 60, 7).setVirtual(true), false);
        
        // These lookups need the attributes added above, so they must stay after the last add; run
        // earlier, they would link to the previous instances or fail on an empty map. The done
        // date then inherits from done, and both repeat attributes inherit from the due date.
        getObservationAttribute(ATT_OBS_DONEDATE).setInherit(getObservationAttribute(ATT_OBS_DONE));
        getObservationAttribute(ATT_OBS_REPEAT).setInherit(getObservationAttribute(ATT_OBS_DUEDATE));
        getObservationAttribute(ATT_OBS_REPEATUNIT).setInherit(getObservationAttribute(ATT_OBS_DUEDATE));
    }

    /**
     * Rebuilds both catalogues and overlays the values stored under /themis/project/attributes.
     * Stored ids with no matching attribute are ignored. Location entries take over label and
     * writeprotected, and use can only switch an attribute on; a stored "false" leaves whatever
     * state the new instance has. Observation entries take the label only for user-defined
     * attributes, so built-in labels keep their resource text. They also set the checklist flag
     * and force always-used attributes on. Any change made to attribute objects since the last
     * updateXmlBeforeSave is lost here.
     */
    private void readXmlAfterLoad() {
        initialiseAttributes(application);
        Element node;
        node = getXmlElement("/themis/project/attributes/locationattributes", false);
        if (node != null) {
            List nodelist = node.getChildren("locationattribute");
            Iterator iter = nodelist.iterator();
            while (iter.hasNext()) {
                Element child = (Element)iter.next();
                String id = child.getAttributeValue("id");
                ThemisAttribute ta = getLocationAttribute(id);
                if (ta != null) {
                    ta.setLabel(child.getAttributeValue("label"));
                    ta.setWriteprotected("true".equalsIgnoreCase(child.getAttributeValue("writeprotected")));
                    if ("true".equalsIgnoreCase(child.getAttributeValue("use")))  {
                        ta.setUsed(true);
                    }
                }
            }
        }
        node = getXmlElement("/themis/project/attributes/observationattributes", false);
        if (node != null) {
            List nodelist = node.getChildren("observationattribute");
            Iterator iter = nodelist.iterator();
            while (iter.hasNext()) {
                Element child = (Element)iter.next();
                String id = child.getAttributeValue("id");
                ThemisAttribute ta = getObservationAttribute(id);
                if (ta != null) {
                    if (ta.isUserdefined()) {
                        ta.setLabel(child.getAttributeValue("label"));
                    }
                    ta.setWriteprotected("true".equalsIgnoreCase(child.getAttributeValue("writeprotected")));
                    ta.setChecklistedit("true".equalsIgnoreCase(child.getAttributeValue("checklist")));
                    if (ta.isAlwaysUsed() || "true".equalsIgnoreCase(child.getAttributeValue("use")))  {
                        ta.setUsed(true);
                    }
                }
            }
        }
    }

    /**
     * Writes the tree pretty-printed and UTF-8 encoded. It returns null on success and the
     * IOException message on failure; the public saveToFile joins those messages from both
     * targets.
     */
    private String saveToFile(Document doc, File file) {
        XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            xmlOut.output(doc, writer);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Attributes that are not user-defined are left alone. Removal deletes every list entry with
     * the same id, not only the same object. For example, a list holding two distinct instances
     * with id "list1" loses both. Adding is skipped when any entry already carries the id, so each
     * id appears at most once after an add.
     */
    private void setAttributeUsage(ArrayList<ThemisAttribute> list, ThemisAttribute attribute, boolean value) {
        if (!attribute.isUserdefined()) {
            return;
        }
        if (!value) {
            list.remove(attribute);
            // it may exist more than once, so let's loop until all of them are removed:
            ArrayList<ThemisAttribute> toBeRemoved = new ArrayList<ThemisAttribute>();
            for (ThemisAttribute ta : list) {
                if (attribute.getId().equals(ta.getId())) {
                    toBeRemoved.add(ta);
                }
            }
            for (ThemisAttribute ta : toBeRemoved) {
                list.remove(ta);
            }
        } else {
            // only add, if it does not exist yet:
            for (ThemisAttribute ta : list) {
                if (attribute.getId().equals(ta.getId())) {
                    return;
                }
            }
            list.add(attribute);
        }
    }

    /**
     * Counterpart of getTemplateSetting. It creates /themis/project/template/<section> if needed
     * and stores the flag as the text "true" or "false" in the named XML attribute.
     */
    private void setTemplateSetting(String sectionName, String id, boolean value) {
        Element node = getXmlElement("/themis/project/template/" + sectionName, true);
        node.setAttribute(id, value ? "true" : "false");
    }

    /**
     * Rewrites the stored attribute lists from the in-memory catalogues. Old child elements are
     * removed first, so repeated calls do not pile up entries. Used attributes are written first
     * in their chosen order, then all others in catalogue order. getXmlAsString and saveToFile
     * both call this, so every serialised tree reflects the current catalogues.
     */
    private void updateXmlBeforeSave() {
        // add selected attributes to the XML tree
        Element node = getXmlElement("/themis/project/attributes/locationattributes", true);
        // delete subnodes first:
        node.removeChildren("locationattribute");
        // add all chosen attributes
        for (ThemisAttribute ta : getLocationAttributesUsed()) {
            node.addContent(getThemisAttributeAsElement(ta));
        }
        for (ThemisAttribute ta : getLocationAttributes()) {
            if (!getLocationAttributesUsed().contains(ta)) {
                node.addContent(getThemisAttributeAsElement(ta));
            }
        }
        // add selected attributes to the XML tree
        node = getXmlElement("/themis/project/attributes/observationattributes", true);
        // delete subnodes first:
        node.removeChildren("observationattribute");
        // add all chosen attributes
        for (ThemisAttribute ta : getObservationAttributesUsed()) {
            node.addContent(getThemisAttributeAsElement(ta));
        }
        for (ThemisAttribute ta : getObservationAttributes()) {
            if (!getObservationAttributesUsed().contains(ta)) {
                node.addContent(getThemisAttributeAsElement(ta));
            }
        }
    }
    
    /**
     * Takes only the "project" child of the incoming document. detach removes it from that
     * document so it can be added here, and the existing project part is dropped; the
     * /themis/system part of this tree is untouched. The version comes from the incoming root's
     * "version" attribute, "0" when absent, and non-numeric text throws NumberFormatException. A
     * null document still triggers readXmlAfterLoad and yields version 0.
     */
    protected int mergeDocumentAndGetVersion(Document document) {
        int version = 0;
        if (document != null) {
            // now load settings from document.
            Element projectSettings = document.getRootElement().getChild("project");
            Content detached = projectSettings != null ? projectSettings.detach() : null;
            version = Integer.parseInt(document.getRootElement().getAttributeValue("version", "0"));
            if (detached != null) {
                // remove existing node and add the new node:
                xmlDocument.getRootElement().removeChild("project");
                xmlDocument.getRootElement().addContent(detached);
            }
        }
        readXmlAfterLoad();
        return version;
    }

    /**
     * Prefers etc/themis_settings.xml relative to the working directory, then
     * .themis/themis_settings.xml in the user's home directory. If neither exists, the etc path is
     * returned anyway, so callers must test isFile, as loadFromFile does.
     */
    protected File getSettingsFile() {
        File f = new File("etc/themis_settings.xml");
        if (f.isFile()) {
            return f;
        } else {
            f = new File(System.getProperty("user.home", "") + "/.themis/themis_settings.xml");
            if (f.isFile()) {
                return f;
            }
        }
        f = new File("etc/themis_settings.xml");
        return f;
    }

    /**
     * A missing element yields defaultText, but an element that exists with no text yields the
     * empty string, not the default. The numeric getters pass that text straight to
     * Integer.parseInt.
     */
    protected String getXmlText(String path, String defaultText) {
        Element node = getXmlElement(path, false);
        return node != null ? node.getText() : defaultText;
    }
    
    /**
     * Stores the version on the root element; getXmlVersion reads the same attribute.
     * upgradeSettings calls this before saving so that the written tree carries the new number.
     */
    protected void setXmlVersion(int version) {
        this.getXmlElement("/themis", true).setAttribute("version", Integer.toString(version));
    }

    /**
     * Upgrades settings to current version.
     * If a new version has been reached, the settings file is also saved to disk.
     * @param version the version the settings are currently in.
     */
    protected void upgradeSettings(int version, boolean alsoMigrateSettings) {
        // Steps that read or change project data run only when the application's project is open.
        // newVersion still advances either way, so an upgrade without an open project records the
        // new version without those values.
        boolean isLoaded = application.getProject().isOpen(); // has project already been loaded?
        int newVersion = version;
        // The cases have no break, so starting at version v runs every step from v up to 13, and
        // each step adds one to newVersion. For example, version 11 runs steps 11, 12 and 13 and
        // ends at 14. A version of 14 or more lands in default, and nothing is saved.
        switch (version) {
            case 0:
                if (isLoaded) {
                    // Step 0 rebuilds the config table by copying it to config2, dropping the
                    // original and renaming the copy. It then moves the image size from the
                    // project property, else the application configuration, else "2000", into the
                    // tree. A parse failure is swallowed, and the step still counts.
                    application.getProject().getDatastorage().executeUpdate("CREATE TABLE config2 AS SELECT * FROM config", true);
                    application.getProject().getDatastorage().executeUpdate("DROP TABLE config", true);
                    application.getProject().getDatastorage().executeUpdate("ALTER TABLE config2 RENAME TO config", true);
                    try {
                        setImageUploadSize(Integer.parseInt(project.getProjectProperty("image.size", application.getConfiguration("image.size", "2000"))));
                    } catch (Exception e) {
                        //
                    }
                }
                newVersion += 1;
            case 1:
                if (isLoaded) {
                    // Step 1: a project property of "obs" (the default) sends images to
                    // observations, anything else to locations. The order matters because each
                    // setter rebuilds the target text from the other flag. With addToObservation
                    // true and no stored target, the first call writes "obs" and the second,
                    // reading observation as true, writes "obs" again.
                    boolean addToObservation = "obs".equalsIgnoreCase(project.getProjectProperty("attribute.addfoto", "obs"));
                    setImageForObservation(addToObservation);
                    setImageForLocation(!addToObservation);
                }
                newVersion += 1;
            case 2:
                if (isLoaded) {
                    // Step 2: setPermissionEditTemplates stores "*" when the property is empty.
                    setPermissionEditTemplates(project.getProjectProperty("permission.edittemplate", "*"));
                }
                newVersion += 1;
            case 3:
                // Display settings
                if (isLoaded) {
                    // Step 3: each size comes from the project property, else the application
                    // configuration, else the literal. The text goes through
                    // ThemisUtil.validateInteger with the same literal as second argument before
                    // it is stored as a display size.
                    setDisplayIconSize(ThemisUtil.validateInteger(project.getProjectProperty("icon.size", application.getConfiguration("icon.size", "30")), 30, true, "", false));
                    setDisplayPointSize(ThemisUtil.validateInteger(project.getProjectProperty("point.size", application.getConfiguration("point.size", "15")), 15, true, "", false));
                    setDisplayLineSize(ThemisUtil.validateInteger(project.getProjectProperty("line.size", application.getConfiguration("line.size", "6")), 6, true, "", false));
                    setDisplayFontSize(ThemisUtil.validateInteger(project.getProjectProperty("font.size", application.getConfiguration("font.size", "14")), 14, true, "", false));
                }
                newVersion += 1;
            case 4:
                // select colors:
                if (isLoaded) {
                    // Step 4: copies the point colour texts from project properties unchanged into
                    // the standard and selected attributes of display/color/point.
                    setDisplayColorPoint(project.getProjectProperty("display.color.default", "242,142,4"));
                    setDisplayColorPointSelected(project.getProjectProperty("display.color.sel", "4,30,100"));
                }
                newVersion += 1;
            case 5:
                // attributes to use in project:
                if (isLoaded) {
                    // Step 5: sets usage flags from the application's show-attribute keys and
                    // labels from project properties. Prefix and suffix share one key. These
                    // changes live on the attribute objects and reach the tree only through
                    // updateXmlBeforeSave, which the save at the end of this method triggers.
                    getLocationAttribute(ThemisSettings.ATT_LOC_DOCUMENTS).setUsed(application.showAttribute("locDocument"));
                    
                    getLocationAttribute(ThemisSettings.ATT_LOC_LIST1).setUsed(application.showAttribute("locList1"));
                    getLocationAttribute(ThemisSettings.ATT_LOC_LIST1).setLabel(project.getProjectProperty("attribute.loclist1.name", "Liste 1"));
                    
                    getLocationAttribute(ThemisSettings.ATT_LOC_LIST2).setUsed(application.showAttribute("locList2"));
                    getLocationAttribute(ThemisSettings.ATT_LOC_LIST2).setLabel(project.getProjectProperty("attribute.loclist2.name", "Liste 2"));
                    
                    getLocationAttribute(ThemisSettings.ATT_LOC_TEXT1).setUsed(application.showAttribute("locCode1"));
                    getLocationAttribute(ThemisSettings.ATT_LOC_TEXT1).setLabel(project.getProjectProperty("attribute.loccode.name", "Text 1"));

                    getLocationAttribute(ThemisSettings.ATT_LOC_TEXT2).setUsed(application.showAttribute("locCode2"));
                    getLocationAttribute(ThemisSettings.ATT_LOC_TEXT2).setLabel(project.getProjectProperty("attribute.loccode2.name", "Text 2"));
                    
                    getLocationAttribute(ThemisSettings.ATT_LOC_BARCODE).setUsed(application.showAttribute("locBarcode"));
                    getLocationAttribute(ThemisSettings.ATT_LOC_QUANTITY).setUsed(application.showAttribute("locQuantity"));
                    getLocationAttribute(ThemisSettings.ATT_LOC_ICON).setUsed(application.showAttribute("locIcon"));
                    getLocationAttribute(ThemisSettings.ATT_LOC_GROUP).setUsed(application.showAttribute("locGroup"));
                    getLocationAttribute(ThemisSettings.ATT_LOC_SIZE).setUsed(application.showAttribute("locDimension"));
                    getLocationAttribute(ThemisSettings.ATT_LOC_PREFIXSUFFIX).setUsed(application.showAttribute("locPrefixSuffix"));
                    getLocationAttribute(ThemisSettings.ATT_LOC_SUFFIX).setUsed(application.showAttribute("locPrefixSuffix"));
                }
                newVersion += 1;
            case 6:
                // attributes to use in project (observation):
                if (isLoaded) {
                    // Step 6: the observation counterpart of step 5. The done and done-date
                    // attributes are both driven by the "done" key.
                    getObservationAttribute(ThemisSettings.ATT_OBS_QUANTITY).setUsed(application.showAttribute("quantity"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_DUEDATE).setUsed(application.showAttribute("duedate"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_DONEDATE).setUsed(application.showAttribute("done"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_DONE).setUsed(application.showAttribute("done"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_ASSESSMENT).setUsed(application.showAttribute("risk"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_ASSESSMENT).setLabel(project.getProjectProperty("attribute.obsrisk.name", "Beurteilung"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_RESPONSIBLE).setUsed(application.showAttribute("contactname"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_MEASURE).setUsed(application.showAttribute("measure"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_DOCUMENTS).setUsed(application.showAttribute("document"));

                    getObservationAttribute(ThemisSettings.ATT_OBS_TEXT1).setUsed(application.showAttribute("obsCode1")); 
                    getObservationAttribute(ThemisSettings.ATT_OBS_TEXT1).setLabel(project.getProjectProperty("attribute.obscode.name", "Text 1")); 
                    
                    getObservationAttribute(ThemisSettings.ATT_OBS_TEXT2).setUsed(application.showAttribute("freetext1"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_TEXT2).setLabel(project.getProjectProperty("attribute.obsfreetext1.name", "Text 2"));
                    
                    getObservationAttribute(ThemisSettings.ATT_OBS_TEXT3).setUsed(application.showAttribute("freetext2"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_TEXT3).setLabel(project.getProjectProperty("attribute.obsfreetext2.name", "Text 3"));
                    
                    getObservationAttribute(ThemisSettings.ATT_OBS_TEXT4).setUsed(application.showAttribute("freetext3"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_TEXT4).setLabel(project.getProjectProperty("attribute.obsfreetext3.name", "Text 4"));

                    getObservationAttribute(ThemisSettings.ATT_OBS_LONGTEXT1).setUsed(application.showAttribute("langtext1"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_LONGTEXT1).setLabel(project.getProjectProperty("attribute.obslangtext1.name", "Langtext 1"));
                    
                    getObservationAttribute(ThemisSettings.ATT_OBS_LONGTEXT2).setUsed(application.showAttribute("langtext2"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_LONGTEXT2).setLabel(project.getProjectProperty("attribute.obslangtext2.name", "Langtext 2"));
                    
                    getObservationAttribute(ThemisSettings.ATT_OBS_LIST1).setUsed(application.showAttribute("topic"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_LIST1).setLabel(project.getProjectProperty("attribute.obstopic.name", "Liste 1"));
                    
                    getObservationAttribute(ThemisSettings.ATT_OBS_LIST2).setUsed(application.showAttribute("observationtype"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_LIST2).setLabel(project.getProjectProperty("attribute.observationtype.name", "Liste 2"));
                    
                    getObservationAttribute(ThemisSettings.ATT_OBS_LIST3).setUsed(application.showAttribute("priority"));
                    getObservationAttribute(ThemisSettings.ATT_OBS_LIST3).setLabel(project.getProjectProperty("attribute.obspriority.name", "Liste 3"));
                }
                newVersion += 1;
            case 7:
                // columns in the observation table
                if (isLoaded) {
                    // Step 7: rebuilds the observation table from a comma-separated list of column
                    // names. Each known name maps to an attribute id and to the location or
                    // observation catalogue. For example, "location" becomes location title and
                    // "topic" becomes observation list1. An unknown name leaves objectType at -1
                    // and is skipped.
                    String observationColumns = application.getConfiguration("observationtable.display", "type,fullnumber,location,observationtitle,plan,duedate,done,control,hasaudio,hasimage");
                    clearObservationTableAttributes();
                    for (String s : observationColumns.split(",")) {
                        int objectType = -1; // 0: observation, 1: location
                        String id = "";
                        switch (s) {
                            case "type":
                                id = ATT_OBS_TYPE; objectType = 0; break;
                            case "fullnumber":
                                id = ATT_OBS_FULLNUMBER;  objectType = 0; break;
                            case "plan":
                                id = ATT_LOC_PLAN;  objectType = 1; break;
                            case "location":
                                id = ATT_LOC_TITLE;  objectType = 1; break;
                            case "observationtype":
                                id = ATT_OBS_LIST2;  objectType = 0; break;
                            case "observationdescription":
                                id = ATT_OBS_DESCRIPTION;  objectType = 0; break;
                            case "description":
                                id = ATT_LOC_DESCRIPTION;  objectType = 1; break;
                            case "observationtitle":
                                id = ATT_OBS_TITLE;  objectType = 0; break;
                            case "done":
                                id = ATT_OBS_DONE;  objectType = 0; break;
                            case "referencedate":
                                id = ATT_OBS_CONTROLDATE;  objectType = 0; break;
                            case "duedate":
                                id = ATT_OBS_DUEDATE;  objectType = 0; break;
                            case "control":
                                id = ATT_OBS_CONTROL;  objectType = 0; break;
                            case "editor":
                                id = ATT_OBS_EDITOR;  objectType = 0; break;
                            case "measure":
                                id = ATT_OBS_MEASURE;  objectType = 0; break;
                            case "contactname":
                                id = ATT_OBS_RESPONSIBLE;  objectType = 0; break;
                            case "priority":
                                id = ATT_OBS_LIST3;  objectType = 0; break;
                            case "topic":
                                id = ATT_OBS_LIST1;  objectType = 0; break;
                            case "risk":
                                id = ATT_OBS_ASSESSMENT;  objectType = 0; break;
                            case "code":
                                id = ATT_OBS_TEXT1;  objectType = 0; break;
                            case "freetext1":
                                id = ATT_OBS_TEXT2;  objectType = 0; break;
                            case "freetext2":
                                id = ATT_OBS_TEXT3;  objectType = 0; break;
                            case "freetext3":
                                id = ATT_OBS_TEXT4;  objectType = 0; break;
                            case "langtext1":
                                id = ATT_OBS_LONGTEXT1;  objectType = 0; break;
                            case "langtext2":
                            id = ATT_OBS_LONGTEXT2;  objectType = 0; break;
                            case "quantity":
                                id = ATT_OBS_QUANTITY;  objectType = 0; break;
                            case "hasimage":
                                id = ATT_OBS_HASIMAGE;  objectType = 0; break;
                            case "hasaudio":
                                id = ATT_OBS_HASAUDIO;  objectType = 0; break;
                            default:
                                break;

                        }
                        // Goes through the string overload, so the id is looked up in the matching
                        // catalogue. A failed lookup passes null, which
                        // addObservationTableAttributes ignores.
                        switch (objectType) {
                            case 1:
                                addObservationTableAttributes("location", id);
                                break;
                            case 0:
                                addObservationTableAttributes("observation", id);
                                break;
                            default:
                                break;
                        }
                    }
                }
                newVersion += 1;
            case 8:
                // labeling:
                if (isLoaded) {
                    // Step 8: label types 1 and 2 default the plan label to "title", others to
                    // empty. The label attribute is kept only when it names a known location
                    // attribute; otherwise null is stored, which is written as "". The number
                    // label defaults to "yes" below type 2. For example, type 2 with no project
                    // properties gives label "title" and number "no".
                    int labelTypeId = Integer.parseInt(application.getConfiguration("display.label", "0"));
                    String plantitle = project.getProjectProperty("project.plan.label", (labelTypeId == 1 || labelTypeId == 2) ? "title": "");
                    setDisplayLabelAttribute("".equals(plantitle) || getLocationAttribute(plantitle) == null ? null : plantitle);
                    setDisplayLabelNumber("yes".equalsIgnoreCase(project.getProjectProperty("project.plan.label-number", (labelTypeId >= 2 ? "no" : "yes"))));
                }
                newVersion += 1;
            case 9:
                // hide done task:
                if (isLoaded) {
                    // Step 9: only the configuration value "yes" gives DISPLAY_HIDE_DONE_ALWAYS;
                    // anything else gives DISPLAY_HIDE_DONE_NO.
                    setDisplayHideDoneTask("yes".equalsIgnoreCase(application.getConfiguration("display.hidedone", "no")) ? DISPLAY_HIDE_DONE_ALWAYS : DISPLAY_HIDE_DONE_NO);
                }
                newVersion += 1;
            case 10:
                // report specification:
                if (isLoaded) {
                    // Step 10: assembles a complete reportspec element with report, export,
                    // content, plan, plansnippt and options sections from the project's export
                    // properties. setReportSpecification then replaces any existing reportspec.
                    // The "1" defaults of the image and hyperlink properties select "all" and
                    // "folder"; any other value selects "event" and "document".
                    Element spec = new Element("reportspec");
                    Element r = new Element("report");
                    spec.addContent(r);
                    r.addContent(new Element("title").setText(""));
                    r.addContent(new Element("number").setText(project.getProjectProperty("export.protocol.number", "")));
                    r.addContent(new Element("author").setText(project.getProjectProperty("export.protocol.author", "")));
                    r.addContent(new Element("version").setText(project.getProjectProperty("export.protocol.version", "")));
                    r.addContent(new Element("distribution").setText(project.getProjectProperty("export.protocol.distribution", "")));
                    r.addContent(new Element("information").setText(project.getProjectProperty("export.protocol.information", "")));
                    Element exp = new Element("export");
                    spec.addContent(exp);
                    exp.addContent(new Element("folder").setText(project.getProjectProperty("export.folder", "")));
                    exp.addContent(new Element("subfolder").setText(project.getProjectProperty("export.createSubfolder", "yes")));
                    exp.addContent(new Element("filename").setText(project.getProjectProperty("export.name", "")));
                    exp.addContent(new Element("includenumber").setText(project.getProjectProperty("export.includeNumber", "no")));
                    exp.addContent(new Element("includedate").setText(project.getProjectProperty("export.includeDate", "no")));
                    exp.addContent(new Element("v1").setText(("no")));
                    Element cont = new Element("content");
                    spec.addContent(cont);
                    cont.addContent(new Element("onlylocation").setText(("no".equals(project.getProjectProperty("export.includeDate", "no")) ? "yes" : "no")));
                    cont.addContent(new Element("withhistory").setText(("no")));
                    Element plan = new Element("plan");
                    spec.addContent(plan);
                    plan.addContent(new Element("export").setText(("no")));
                    plan.addContent(new Element("emptyPlans").setText(project.getProjectProperty("export.includeDate", "no")));
                    plan.addContent(new Element("transparency").setText(project.getProjectProperty("export.transparency", "0")));
                    plan.addContent(new Element("compression").setText(project.getProjectProperty("export.pdf.compression", "0")));
                    plan.addContent(new Element("infostamp").setText(project.getProjectProperty("export.infostamp", "0")));
                    Element snippet = new Element("plansnippt");
                    spec.addContent(snippet);
                    snippet.addContent(new Element("size").setText(project.getProjectProperty("export.plansize", "0")));
                    snippet.addContent(new Element("label").setText(project.getProjectProperty("export.mapsnippet.withlabel", "no")));
                    Element opt = new Element("options");
                    spec.addContent(opt);
                    String images = ("1".equals(project.getProjectProperty("export.allimages", "1")) ? "all" : "event");
                    opt.addContent(new Element("images").setText(images));
                    opt.addContent(new Element("documents").setText(project.getProjectProperty("export.withDocuments", "no")));
                    String doclink = ("1".equals(project.getProjectProperty("export.hyperlink", "1")) ? "folder" : "document");
                    opt.addContent(new Element("documentlink").setText(doclink));

                    setReportSpecification(spec);
                }
                newVersion += 1;
            case 11:
                // notifications:
                setNotificationDueTasks("show".equals(application.getConfiguration("display.notification.duedate", "show")));
                setNotificationNoEventInfo("show".equals(application.getConfiguration("display.notification.noevent", "show")));
                setNotificationShowStartScreen(true);
                newVersion += 1;
            case 12:
                // term settings
                if (isLoaded) {
                    // Step 12: each term comes from its configuration key, else the same resource
                    // default that getTermDefault returns, so a later getTerm gives the same text
                    // either way.
                    setTerm(Term.StatusOffen, application.getConfiguration("export.statusoffen", project.getResourceText("text.status-offen-default")));
                    setTerm(Term.StatusErledigt, application.getConfiguration("export.statuserledigt", project.getResourceText("text.status-erledigt-default")));
                    setTerm(Term.TypAufgabe, application.getConfiguration("text.observationtype.aufgabe", project.getResourceText("text.observationtype.aufgabe-default")));
                    setTerm(Term.TypInformation, application.getConfiguration("text.observationtype.info", project.getResourceText("text.observationtype.info-default")));
                    setTerm(Term.TypKontrolle, application.getConfiguration("text.observationtype.kontrolle", project.getResourceText("text.observationtype.kontrolle-default")));
                    setTerm(Term.TypMangel, application.getConfiguration("text.observationtype.mangel", project.getResourceText("text.observationtype.mangel-default")));
                    
                    setTerm(Term.TextNoContent, "-");
                    setTerm(Term.TextNoEvent, application.getConfiguration("text.noevent", project.getResourceText("text.filter-noevent.info")));
                    setTerm(Term.TextNoImage, application.getConfiguration("text.noimage", project.getResourceText("text.no-image")));
                }
                newVersion += 1;
            case 13:
                if (isLoaded) {
                    // convert color option
                    String bg = getXmlAttribute("/themis/project/display/color/label/@background", "51,102,255");
                    boolean tp = getXmlAttribute("/themis/project/display/color/label/@transparent", "false").equalsIgnoreCase("true");
                    String fg = getXmlAttribute("/themis/project/display/color/label/@text", "255,255,255");
                    ColorOption option;
                    if (tp) {
                        option = new ColorOption(project.getResourceText("ColorOption.none"));
                    } else {
                        int b = ColorOption.getColorFromString(bg);
                        int f = ColorOption.getColorFromString(fg);
                        option = new ColorOption("", b);
                        option.setForegroundColor(f);
                    }
                    setDisplayColorOption(option);
                }
                newVersion += 1;
            default:
                break;

        }
        // save settings file:
        if (version < newVersion) {
            project.getLogger().info("XML settings updated to version " + (version + 1));
            setXmlVersion(newVersion);
            save();
        }

    }

    /**
     * Null or empty input skips parsing, and upgradeSettings then runs every step from version 0
     * on the current tree. The entity resolver answers each external entity with empty input, so
     * no referenced file or URL is read while parsing. readXmlAfterLoad runs again after the
     * upgrade. Attribute changes made by the upgrade steps survive that reset only because
     * upgradeSettings saves, which first writes them into the tree through updateXmlBeforeSave.
     * Parse and I/O errors are logged; a non-numeric version is not caught here.
     */
    protected void loadSettingsFromString(String s) {
        try {
            int fileVersion = 0;
            if ((s != null) && !"".equals(s)) {
                SAXBuilder builder = new SAXBuilder();
                // external entities are not resolved
                builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                Document doc = builder.build(new StringReader(s));
                fileVersion = mergeDocumentAndGetVersion(doc);
            }
            upgradeSettings(fileVersion, true);
            readXmlAfterLoad();
        } catch (JDOMException | IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="getters, setters and changers">
   
    public void addObservationTableAttributes(ThemisAttribute attribute) {
        if (attribute == null) {
            return;
        }
        Element node = getXmlElement("/themis/project/attributes/observationtable", true);
        String columns = node.getChildText("columns");
        if (columns == null) {
            columns = "";
        }
        ArrayList<String> collist = new ArrayList<String>();
        for (String col : columns.split(" ")) {
            collist.add(col);
        }
        String column = (attribute.getTarget() == ThemisAttribute.OBSERVATION ? "b." : "g.") + attribute.getId();
        node.addContent(new Element("column")
                .setAttribute("type", attribute.getTargetCode())
                .setAttribute("id", attribute.getId())
                .setAttribute("width", Integer.toString(attribute.getWidthInTable()))
        );
        if (!collist.contains(column)) {
            columns += column + " ";
        }
        // update column list!
        node.removeChildren("columns");
        node.addContent(new Element("columns").setText(columns.toString()));
    }

    /**
     * The table name is matched case-insensitively. Any name other than "location" or
     * "observation", or an unknown id, passes null and changes nothing.
     */
    public void addObservationTableAttributes(String table, String id) {
        addObservationTableAttributes("location".equalsIgnoreCase(table) ? getLocationAttribute(id)
                : "observation".equalsIgnoreCase(table) ? getObservationAttribute(id)
                        : null);
    }

    /**
     * Project lists live under /themis/system, so they belong to the program rather than to a
     * project and are not affected by mergeDocumentAndGetVersion. The title check keeps list
     * titles unique.
     */
    public void addProjectList(String title) {
        if (!hasProjectList(title)) {
            getXmlElement("/themis/system/projectlists", true).addContent(new Element("projectlist").setAttribute("title", title));
        }
    }

    /**
     * Adds the file's name as title and its absolute path. Nothing happens when no list has this
     * title, and no check is made for an entry with the same file.
     */
    public void addProjectToList(String title, ThemisFile file) {
        Element listNode = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(title) + "]", false);
        if (listNode != null) {
            listNode.addContent(new Element("project")
                    .setAttribute("title", file.getFile().getName())
                    .setAttribute("file", file.getFile().getAbsolutePath()));
        }
    }

    /**
     * Favourites are stored as one comma-separated text. The id is added only if its decimal
     * string is not yet present, and the whole text is rewritten.
     */
    public void addTemplateFavourite(long id) {
        String tid = Long.toString(id);
        ArrayList<String> ids = getTemplateFavouritesAsStringList();
        if (!ids.contains(tid)) {
            ids.add(tid);
        }
        Element favs = getXmlElement("/themis/project/template/favourites", true);
        favs.setText(String.join(",", ids));
    }

    /**
     * Applies settings stored in the project element to the current settings.
     */
    public void applyProjectSettings() {
        // Reads the "settings" attribute that saveToProject writes. loadSettingsFromString then
        // merges only its project part, so program-wide values in it are ignored.
        if (project.isOpen()) {
            loadSettingsFromString(project.getProjectElement().getAttributeValue("settings"));
        }
    }

    /**
     * Unlike loadSettingsFromString, this replaces the whole tree, system part included. The
     * catalogues are rebuilt before upgrading, and the version comes from the new tree's own root.
     * Parse errors are logged and leave the previous tree in place.
     */
    public void applySettings(String xml) {
        try {
            SAXBuilder builder = new SAXBuilder();
            // external entities are not resolved
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            xmlDocument = builder.build(new StringReader(xml));
            readXmlAfterLoad();
            upgradeSettings(getXmlVersion(), true);
        } catch (JDOMException | IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Takes over the project part of settings imported from an archive, upgrades it from the
     * version it declares and stores the result in the project.
     */
    public void importSettings(Document document) {
        // mergeDocumentAndGetVersion already rebuilds the catalogues once, so the upgrade steps
        // act on attributes that match the imported tree. The second readXmlAfterLoad picks up
        // what the upgrade saved, and saveToProject then stores the result.
        upgradeSettings(mergeDocumentAndGetVersion(document), true);
        readXmlAfterLoad();
        saveToProject();
    }

    /**
     * A new project starts from the project part of the program's settings, or from the fixed
     * starting set when the program has none yet. The result is stored in the project.
     */
    public void presetProgramSettings() {
        // The check looks at this instance's own tree, which at this point holds the program-wide
        // settings file.
        if (xmlDocument.getRootElement().getChild("project") == null) {
            initialiseProjectDefaults();
        } else {
            readXmlAfterLoad();
        }
        saveToProject();
    }

    /**
     * Runs only with an open project. The catalogues are reset, the varargs setters mark the
     * starting attributes (they set the used flag but leave the used lists empty), two observation
     * labels are replaced by resource texts, and the observation table is rebuilt with seven
     * columns in the listed order. Nothing is saved here; presetProgramSettings saves afterwards.
     */
    protected void initialiseProjectDefaults() {
        if (project.isOpen()) {
            this.initialiseAttributes(application);
            setLocationAttributeUsage(ATT_LOC_TITLE, ATT_LOC_GROUP, ATT_LOC_DESCRIPTION, ATT_LOC_PLAN);
            this.setObservationAttributeUsage(ATT_OBS_TITLE, ATT_OBS_DESCRIPTION, ATT_OBS_LONGTEXT1, ATT_OBS_LIST3, ATT_OBS_DONE, ATT_OBS_DUEDATE);
            getObservationAttribute(ATT_OBS_LIST3).setLabel(project.getResourceText("attribute.observation.priority"));
            getObservationAttribute(ATT_OBS_LONGTEXT1).setLabel(project.getResourceText("attribute.observation.langtext1"));
            clearObservationTableAttributes();
            this.addObservationTableAttributes(getObservationAttribute(ATT_OBS_FULLNUMBER));
            this.addObservationTableAttributes(getLocationAttribute(ATT_LOC_PLAN));
            this.addObservationTableAttributes(getLocationAttribute(ATT_LOC_TITLE));
            this.addObservationTableAttributes(getObservationAttribute(ATT_OBS_TITLE));
            this.addObservationTableAttributes(getObservationAttribute(ATT_OBS_DUEDATE));
            this.addObservationTableAttributes(getObservationAttribute(ATT_OBS_HASIMAGE));
            this.addObservationTableAttributes(getObservationAttribute(ATT_OBS_HASAUDIO));
        }
    }

    /**
     * create is set so that a tree without a "themis" root path still yields an element; "/themis"
     * resolves to the root itself. A missing version attribute counts as 0, which makes
     * upgradeSettings run every step.
     */
    protected int getXmlVersion() {
        Element node = this.getXmlElement("/themis", true);
        int version = Integer.parseInt(node.getAttributeValue("version", "0"));
        return version;
    }

    /**
     * Removes both the column elements and the columns text, so getObservationTableAttributes
     * returns an empty list until columns are added again.
     */
    public void clearObservationTableAttributes() {
        Element node = getXmlElement("/themis/project/attributes/observationtable", true);
        node.removeChildren("column");
        node.removeChildren("columns");
    }

    /**
     * Copies the settings file chosen by getSettingsFile to a sibling named with the current time,
     * formatted with Util.DATETIME_FILE in the project's time zone. Copy errors are logged, not
     * thrown.
     */
    public void copySettings() {
        File source = getSettingsFile();
        File target = new File(source.getParentFile(), "themis_settings_" + Util.formatDate(new Date(), Util.DATETIME_FILE, project.getTimeZone()));
        try {
            Util.copy(source, target);
        } catch (IOException ex) {
            Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Expects "target.id" with exactly one dot. For example, "observation.topic" resolves to list1
     * and "location.title" to the location title, while "a.b.c" or a bare id yields null.
     * setImportMapping writes ids in this form.
     */
    public ThemisAttribute getAttribute(String targetAndId) {
        String[] data = targetAndId.split("\\."); // first target, then id
        if (data.length == 2) {
            return getAttribute(data[0], data[1]);
        } else {
            return null;
        }
    }

    /**
     * The names topic, observationtype and priority are accepted for list1, list2 and list3, the
     * same mapping upgrade step 7 uses for table columns. Any other observation id is looked up
     * directly, and an unknown target yields null.
     */
    public ThemisAttribute getAttribute(String target, String id) {
        switch (target) {
            case "observation":
                switch (id) {
                    case "topic":
                        return getObservationAttribute(ATT_OBS_LIST1);
                    case "observationtype":
                        return getObservationAttribute(ATT_OBS_LIST2);
                    case "priority":
                        return getObservationAttribute(ATT_OBS_LIST3);
                    default:
                        return getObservationAttribute(id);
                }
            case "location":
                return getLocationAttribute(id);
            default:
                return null;
        }
    } 

    /**
     * Util.parseInt falls back to 0 for text that is not a number.
     */
    public int getCurrentCamera() {
        String camera = getXmlText("/themis/system/camera", "0");
        return Util.parseInt(camera, 0);
    }

    /**
     * With nothing stored, "none" is handed to ColorOption.fromString.
     */
    public ColorOption getDisplayColorOption() {
        String option = getXmlText("/themis/project/display/coloroption", "none");
        return ColorOption.fromString(option);
    }
    
    public String getDisplayColorPoint() {
        return getXmlAttribute("/themis/project/display/color/point/@standard", "242,142,4");
    }
        
    public String getDisplayColorPointSelected() {
        return getXmlAttribute("/themis/project/display/color/point/@selected", "4,30,100");
    }
    
    /**
     * These display getters pass the stored text to Integer.parseInt. A non-numeric or empty
     * element throws NumberFormatException instead of falling back to the default.
     */
    public int getDisplayColorSetting() {
        return Integer.parseInt(getXmlText("/themis/project/display/colorsetting", "0"));
    }   
    
    public int getDisplayFontSize() {
        return Integer.parseInt(getXmlText("/themis/project/display/fontsize", "14"));
    }

    public int getDisplayHideDoneTask() {
        return Integer.parseInt(getXmlText("/themis/project/display/hidedonetask", "0"));
    }
    
    public int getDisplayIconSize() {
        return Integer.parseInt(getXmlText("/themis/project/display/iconsize", "30"));
    }
    
    /**
     * An empty att attribute means no label attribute; setDisplayLabelAttribute stores null as "",
     * so the value survives a round trip as null.
     */
    public String getDisplayLabelAttribute() {
        String s = getXmlAttribute("/themis/project/display/color/label/@att", "");
        return "".equals(s) ? null : s;
    }
    
    /**
     * Compares case-sensitively with "true"; setDisplayLabelNumber always writes lowercase, so its
     * own values read back correctly.
     */
    public boolean getDisplayLabelNumber() {
        return "true".equals(getXmlAttribute("/themis/project/display/color/label/@number", ""));
    }
    
    /**
     * Returns null when the labeloffset element or its dx attribute is missing;
     * setDisplayLabelOffset(null) removes both attributes to get this result. Text that is not a
     * double is logged and also gives null.
     */
    public Point getDisplayLabelOffset() {
        Point point = null;
        Element node = getXmlElement("/themis/project/display/labeloffset", false);
        if (node == null) {
            return null;
        }
        try {
            if (node.getAttribute("dx") == null) {
                point = null;
            } else {
                double dx = node.getAttribute("dx").getDoubleValue();
                double dy = node.getAttribute("dy").getDoubleValue();
                point = new Point(dx, dy);
            }
        } catch (DataConversionException ex) {
            project.getLogger().severe("Error parsing label offset: " + ex.getMessage());
            return null;
        }
        return point;
    }
    
    public int getDisplayLineSize() {
        return Integer.parseInt(getXmlText("/themis/project/display/linesize", "6"));
    }
        
    /**
     * Case-insensitive "true"; any other text, including an empty element, reads as false.
     */
    public boolean getDisplayMoveIconWithLabel() {
        return "true".equalsIgnoreCase(getXmlText("/themis/project/display/moveicons", "false"));
    }
        
    public int getDisplayPointSize() {
        return Integer.parseInt(getXmlText("/themis/project/display/pointsize", "15"));
    }
        
    /**
     * Unlike the other display sizes, this uses Util.parseInt with fallback 7, so bad text does
     * not throw.
     */
    public int getDisplayTextareaSize() {
        String size = getXmlAttribute("/themis/system/display/textarea/@rows", "7");
        return Util.parseInt(size, 7);
    }
        
    /**
     * The edit and backup flags below compare case-sensitively with "true". The default text
     * decides the result only when the element is missing.
     */
    public boolean getDoCreateNewObservationWithLocation() {
        return "true".equals(getXmlText("/themis/project/edit/createemptyobservation", "false"));
    }
        
    public boolean getDoFilterSelectedLocation() {
        return "true".equals(getXmlText("/themis/project/observationtable/filterlocation", "true"));
    }
        
    public boolean getDoLockEvents() {
        return "true".equals(getXmlText("/themis/project/edit/lockevent", "true"));
    }
    
    public boolean getDoMonthlyDatabaseBackup() {
        return "true".equals(getXmlText("/themis/system/backup/database", "false"));
        
    }
    
    public String getEmailRecipient() {
        return getXmlAttribute("/themis/project/email/send/@recipient", "");
    }
    
    /**
     * The file getters return null when the element is missing. An existing element with empty
     * text gives new File(""), not null.
     */
    public File getFileExportThemis() {
        Element node = getXmlElement("/themis/project/files/exportthemis", false);
        if (node != null) {
            return new File(node.getText());
        } else {
            return null;
        }
    }
        
    public File getFileImportThemis() {
        Element node = getXmlElement("/themis/project/files/importthemis", false);
        if (node != null) {
            return new File(node.getText());
        } else {
            return null;
        }
    }
        
    public File getFileStatisticsPdf() {
        Element node = getXmlElement("/themis/project/files/statisticspdf", false);
        if (node != null) {
            return new File(node.getText());
        } else {
            return null;
        }
    }
        
    /**
     * The parent of the stored template path. With nothing stored, new File("").getParentFile() is
     * null, so callers get null.
     */
    public File getFolderReportTemplate() {
        String s = getXmlText("/themis/project/reportspec/export/templatefile", "");
        return new File(s).getParentFile();
    }
    
    /**
     * The target text holds "loc", "obs" or both. For example, "locobs" makes this and
     * getImageForObservation both return true, and the default "obs" gives observation only.
     */
    public boolean getImageForLocation() {
        return getXmlText("/themis/project/image/target", "obs").toLowerCase().contains("loc");
    }
        
    public boolean getImageForObservation() {
        return getXmlText("/themis/project/image/target", "obs").toLowerCase().contains("obs");
    }

    public boolean getImageKeepOriginal() {
        return "true".equalsIgnoreCase(getXmlText("/themis/project/images/keeporiginal", "false"));
    }
            
    /**
     * A non-numeric stored quality throws NumberFormatException from Float.parseFloat.
     */
    public float getImageUploadQuality() {
        return Float.parseFloat(getXmlText("/themis/project/image/quality", "0.8"));
    }
        
    public int getImageUploadSize() {
        return Integer.parseInt(getXmlText("/themis/project/image/size", "2000"));
    }

    /**
     * Each mapping element pairs a column number ("key", -1 when not a number) with an attribute
     * id. Three ids build references without a catalogue attribute. All other ids are resolved
     * through getAttribute("target.id") and kept only with a non-negative column and a known
     * attribute. The import element is created if missing. The result is keyed by column, so a
     * later mapping for the same column replaces an earlier one.
     */
    public HashMap<Integer, AttributeReference> getImportMapping() {
        HashMap<Integer, AttributeReference> result = new HashMap<Integer, AttributeReference>();
        Element importSettings = this.getXmlElement("/themis/project/import", true);
        List nodelist = importSettings.getChildren("mapping");
        Iterator iter = nodelist.iterator();
        while (iter.hasNext()) {
            Element child = (Element)iter.next();
            String key = child.getAttributeValue("key");
            int column = Util.parseInt(key, -1);
            String id = child.getAttributeValue("attribute");
            AttributeReference att = null;
            switch (id) {
                case "location.uuid":
                    att = new AttributeReference("location", "uuid", "UUID");
                    break;
                case "observation.uuid":
                    att = new AttributeReference("observation", "uuid", "UUID");
                    break;
                case "observation.type":
                    att = new AttributeReference("observation", "type", "Beobachtungstyp");
                    break;
                default:
                    ThemisAttribute ta = getAttribute(id);
                    if ((column >= 0) && ta != null) {
                        att = new AttributeReference(ta);
                    }
                    break;
            }
            if (att != null) {
                result.put(column, att);
            }
        }
        return result;
    }

    /**
     * Row numbers are kept as text with default "1" and returned unparsed.
     */
    public String getImportRowData() {
        return this.getXmlText("/themis/project/import/rowdata", "1");
    }
    
    public String getImportRowHeader() {
        return this.getXmlText("/themis/project/import/rowheader", "1");
    }
    
    /**
     * Unlike getTemplateFile, this also returns null for an element with empty text.
     */
    public File getInternalTemplateFile() {
        Element node = getXmlElement("/themis/project/internaltemplate/file", false);
        File result = null;
        if (node != null) {
            String filename = node.getText();
            if (filename != null && !filename.isEmpty()) {
                result = new File(filename);
            }
        }
        return result;
    }

    public boolean getLocNumberIndividual() {
        return "true".equalsIgnoreCase(getXmlText("/themis/project/other/locnumberindividual", "false"));
    }
    
    public boolean getLocalCopyOfDatabase() {
        return "true".equals(getXmlText("/themis/system/backup/localcopy", "false"));
    }
        
    /**
     * Returns null for an unknown id. After initialiseAttributes the result is a new instance, so
     * callers should not keep attributes across a reload.
     */
    public ThemisAttribute getLocationAttribute(String id) {
        return locationAttributeMap.get(id);
    }

    /**
     * The catalogue and used lists are returned as the fields themselves; changes made by callers
     * change this object's state and reach the tree at the next updateXmlBeforeSave.
     */
    public ArrayList<ThemisAttribute> getLocationAttributes() {
        return locationAttributes;
    }

    public ArrayList<ThemisAttribute> getLocationAttributesFixed() {
        return locationAttributesFixed;
    }

    public ArrayList<ThemisAttribute> getLocationAttributesUsed() {
        return locationAttributesUsed;
    }
    
    public String getLocationListContentLeft() {
        return getXmlText("/themis/project/attributes/locationlist/contentleft", "#!#G.Plan#!#");
    }
    
    public String getLocationListContentRight() {
        return getXmlText("/themis/project/attributes/locationlist/contentright", "#!#G.Gruppe#!#");
    }
    
    public String getLocationListSortAttribute() {
        return getXmlText("/themis/project/attributes/locationlist/sort", "number");
    }

    public String getLocationListTitleLeft() {
        return getXmlAttribute("/themis/project/attributes/locationlist/contentleft/@title", "Plan");
    }

    public String getLocationListTitleRight() {
        return getXmlAttribute("/themis/project/attributes/locationlist/contentright/@title", "Gruppe");
    }
    
    /**
     * Notification flags sit under /themis/system and so apply to every project; each defaults to
     * true when missing.
     */
    public boolean getNotificationDueTasks() {
        return "true".equals(getXmlText("/themis/system/notification/duetasks", "true"));
    }
    
    public boolean getNotificationNetworkDrive() {
        return "true".equals(getXmlText("/themis/system/notification/networkdrive", "true"));
    }
    
    public boolean getNotificationNoEventInfo() {
        return "true".equals(getXmlText("/themis/system/notification/noeventinfo", "true"));
    }
    
    public boolean getNotificationShowStartScreen() {
        return "true".equals(getXmlText("/themis/system/notification/showstartscreen", "true"));
    }
    
    /**
     * Observation lookup by id; null for unknown ids. Like getLocationAttribute, it returns the
     * instances of the latest initialiseAttributes.
     */
    public ThemisAttribute getObservationAttribute(String id) {
        return observationAttributeMap.get(id);
    }

    public ArrayList<ThemisAttribute> getObservationAttributes() {
        return observationAttributes;
    }

    public ArrayList<ThemisAttribute> getObservationAttributesFixed() {
        return observationAttributesFixed;
    }

    public ArrayList<ThemisAttribute> getObservationAttributesUsed() {
        return observationAttributesUsed;
    }
        
    /**
     * Colours are stored as texts in background and text attributes and handed to ThemisColor
     * unparsed; the defaults apply when an attribute is missing.
     */
    public ThemisColor getObservationColorChecked() {
        String bgc = getXmlAttribute("/themis/system/observationtable/color/checked/@background", "85,219,108");
        String fgc = getXmlAttribute("/themis/system/observationtable/color/checked/@text", "255,255,255");
        ThemisColor color = new ThemisColor(bgc, fgc);
        return color;
    }
    
    public ThemisColor getObservationColorSelect() {
        String bgc = getXmlAttribute("/themis/system/observationtable/color/select/@background", "0,0,255");
        String fgc = getXmlAttribute("/themis/system/observationtable/color/select/@text", "255,255,255");
        ThemisColor color = new ThemisColor(bgc, fgc);
        return color;
    }

    /**
     * The order comes from the columns text, with repeats removed. Widths come from the column
     * elements, which are mapped by the same "b."/"g." keys. An attribute without an SQL select is
     * not mapped, and any key without a mapped attribute puts null into the result, so callers
     * must accept null entries; setObservationTableAttributes skips them. For example, "b.title
     * g.plan " with both column elements present returns [observation title, location plan].
     * Widths are written onto the shared attribute objects as a side effect.
     */
    public ArrayList<ThemisAttribute> getObservationTableAttributes() {
        Element node = getXmlElement("/themis/project/attributes/observationtable", true);
        String collist = node.getChildText("columns");
        String[] cols;
        if (collist == null) {
            cols = new String[0];
        } else {
            cols = collist.split(" ");
        }
        ArrayList<String> list = new ArrayList<String>();
        for (String s : cols) {
            if (!list.contains(s)) {
                list.add(s);
            }
        }
        @SuppressWarnings("unchecked")
        List<Element> nodelist = node.getChildren("column");
        HashMap<String, ThemisAttribute> map = new HashMap<String, ThemisAttribute>();
        Element child;
        ThemisAttribute ta = null;
        for (Iterator<Element> it = nodelist.iterator(); it.hasNext();) {
            child = it.next();
            try {
                String target = child.getAttributeValue("type");
                String id = child.getAttributeValue("id");
                if ("location".equalsIgnoreCase(target)) {
                    ta = getLocationAttribute(id);
                } else if ("observation".equalsIgnoreCase(target)) {
                    ta = getObservationAttribute(id);
                }
                if (ta != null && ta.getSqlSelect() != null) {
                    ta.setWidthInTable(child.getAttribute("width").getIntValue());
                    map.put((ta.getTarget() == ThemisAttribute.OBSERVATION ? "b." : "g.") + ta.getId(), ta);
                }
            } catch (DataConversionException e) {
                Logger.getLogger(ThemisSettings.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        // We also need attributes in the same order as the table columns:
        ArrayList<ThemisAttribute> result = new ArrayList<ThemisAttribute>();
        String id;
        for (Iterator<String> it = list.iterator(); it.hasNext();) {
            id = it.next();
            result.add(map.get(id));
        }
        return result;
    }
    
    public String getPermissionEditAttributes() {
        return this.getXmlText("/themis/project/permission/edittemplates", "*");
    }
     
    public String getPermissionEditTemplates() {
        return this.getXmlText("/themis/project/permission/edittemplates", "*");
    }

    /**
     * Collects the title attribute of every projectlist in document order. An XPath error is
     * logged, and an empty list is returned.
     */
    public ArrayList<String> getProjectLists() {
        ArrayList<String> allLists = new ArrayList<String>();
        try {
            @SuppressWarnings("unchecked")
            List<Attribute> data = XPath.selectNodes(xmlDocument.getRootElement(), "/themis/system/projectlists/projectlist/@title");
            if (data != null) {
                for (Attribute node : data) {
                    allLists.add(node.getValue());
                }
            }
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + "/themis/system/projectlists/projectlist/@title" + "'");
        }
        return allLists;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<ThemisFile> getProjectsForList(String title) {
        // Children without a file attribute are skipped. An unknown list title gives an empty
        // list, not null.
        ArrayList<ThemisFile> projects = new ArrayList<ThemisFile>();
        Element listNode = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(title) + "]", false);
        if (listNode != null) {
            for (Element e : (List<Element>) listNode.getChildren()) {
                if (e.getAttributeValue("file") != null) {
                    projects.add(new ThemisFile(new File(e.getAttributeValue("file")), e.getAttributeValue("title")));
                }
            }
        }
        return projects;
    }
    
    /**
     * The element is created if missing and handed to Util.toXml. The returned element is the live
     * node in the tree, so changes to it take effect without a setter.
     */
    public Element getReportSpecification() {
        Element node = getXmlElement("/themis/project/reportspec", true);
        Util.toXml(node);
        return getXmlElement("/themis/project/reportspec", true);
    }
       
    public boolean getShowBuildingsInLocList() {
        return "true".equalsIgnoreCase(getXmlText("/themis/project/loclist/showbuildings", "false"));
     }
     
    public boolean getTemplateAutoUpdate() {
        return getTemplateSetting("settings", "autoupdate", true);
    }

    public boolean getTemplateDeleteMissingItems() {
        return getTemplateSetting("settings", "deletemissing", true);
    }

    /**
     * Tokens Long.parseLong rejects are skipped. For example, "12,,x,7" gives [12, 7], and an
     * empty text gives an empty list.
     */
    public ArrayList<Long> getTemplateFavourites() {
        String s = getXmlText("/themis/project/template/favourites", "");
        ArrayList<Long> favs = new ArrayList<Long>();
        for (String id : s.split(",")) {
            try {
                long l = Long.parseLong(id);
                favs.add(l);
            } catch (Exception ex) {
                //
            }
        }        
        return favs;
    }
    
    /**
     * Keeps the raw tokens, empty ones included, so an empty text yields a list holding one empty
     * string.
     */
    public ArrayList<String> getTemplateFavouritesAsStringList() {
        String s = getXmlText("/themis/project/template/favourites", "");
        ArrayList<String> favs = new ArrayList<String>();
        for (String id : s.split(",")) {
            favs.add(id);
        }
        return favs;
    }

    public File getTemplateFile() {
        Element node = getXmlElement("/themis/project/template/file", false);
        if (node != null) {
            return new File(node.getText());
        } else {
            return null;
        }
    }
    
    public boolean getTemplateMatchByTitle() {
        return getTemplateSetting("settings", "matchtitle", false);
    }

    public boolean getTemplateUseAttributes() {
        return getTemplateSetting("usesection", "attributes", true);
    }

    public boolean getTemplateUseContacts() {
        return getTemplateSetting("usesection", "contacts", true);
    }

    public boolean getTemplateUseDocuments() {
        return getTemplateSetting("usesection", "documents", true);
    }

    public boolean getTemplateUseIcons() {
        return getTemplateSetting("usesection", "icons", true);
    }

    public boolean getTemplateUseLists() {
        return getTemplateSetting("usesection", "lists", true);
    }

    public boolean getTemplateUseSettings() {
        return getTemplateSetting("usesection", "settings", true);
    }

    public boolean getTemplateUseTexts() {
        return getTemplateSetting("usesection", "texts", true);
    }
    
    /**
     * Both the element name and the fallback come from the two Term switches above.
     */
    public String getTerm(Term term) {
        return getXmlText("/themis/project/terms/" + getTermCode(term), getTermDefault(term));
    }

    /**
     * updateXmlBeforeSave runs first, so this call also rewrites the attribute lists in the tree.
     * The output is pretty-printed with the format's default encoding declaration.
     */
    public String getXmlAsString() {
        updateXmlBeforeSave();
        XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
        return xmlOut.outputString(xmlDocument);
    }
   
    public String getXmlAttribute(String path, String defaultText) {
        String text = null;
        try {
            Object result = XPath.selectSingleNode(xmlDocument.getRootElement(), path);
            if (result == null) {
                text = defaultText;
            } else if (result instanceof Attribute) {
                text = ((Attribute) result).getValue();
            }
            else {
                text = defaultText;
                project.getLogger().severe("Error accessing settings using path '" + path + "' - not an attribute");
            }
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
            text = defaultText;
        }
        return text;
    }

    /**
     * Exact title match through an escaped XPath literal, so titles containing quotes are found as
     * well.
     */
    public boolean hasProjectList(String title) {
        String path = "/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(title) + "]";
        boolean b = false;
        try {
            Element node = (Element) XPath.selectSingleNode(xmlDocument.getRootElement(), path);
            b = node != null ? true : false;
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
        }
        return b;
    }
    
    /**
     * Both catalogues get fresh objects, and every used list is emptied. Callers must re-apply
     * stored values afterwards, as readXmlAfterLoad does.
     */
    public void initialiseAttributes(ThemisApplication application) {
        initialiseLocationAttributes(application);
        initialiseObservationAttributes(application);
    }
    
    /**
     * An existing settings file replaces the tree and rebuilds the catalogues. Without one, a bare
     * root with version 0 is created and every upgrade step runs. Parse and I/O errors propagate
     * to the caller.
     */
    public void loadFromFile() throws IOException, JDOMException {
        // load custom settings file:
        File settingsFile = getSettingsFile();
        if (settingsFile.isFile()) {
            SAXBuilder builder = new SAXBuilder();
            // external entities are not resolved
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            xmlDocument = builder.build(settingsFile);
            if (xmlDocument.getRootElement() == null) {
                Element rootNode = new Element("themis");
                xmlDocument.addContent(rootNode);
            }
            readXmlAfterLoad();
        } else {
            Element rootNode = new Element("themis").setAttribute("version", "0");
            xmlDocument = new Document(rootNode);
        }
        upgradeSettings(getXmlVersion(), true);
    }
        
    /**
     * Only the sign of direction matters: below zero moves one place earlier, otherwise one place
     * later. An absent attribute, or one already at that end, is left in place. For example, [a,
     * b, c] moving c by -1 gives [a, c, b].
     */
    public void moveAttribute(ArrayList<ThemisAttribute> used, ThemisAttribute attribute, int direction) {
        int i = used.indexOf(attribute);
        if (i < 0) {
            return;
        }
        if (direction < 0) {
            if (i == 0) {
                return;
            } else {
                used.remove(i);
                i -= 1;
            }
        } else {
            if (i >= used.size() - 1) {
                // already the last one
                return;
            } else {
                used.remove(i);
                i += 1;
            }
        }
        used.add(i, attribute);
    }
    
    /**
     * Reorders the used list in memory; the new order reaches the tree at the next
     * updateXmlBeforeSave.
     */
    public void moveLocationAttribute(ThemisAttribute attribute, int direction) {
        moveAttribute(this.locationAttributesUsed, attribute, direction);
    }

    public void moveObservationAttribute(ThemisAttribute attribute, int direction) {
        moveAttribute(this.observationAttributesUsed, attribute, direction);
    }

    /**
     * newPosition counts from 1. The list comes fresh from getObservationTableAttributes, so a
     * position out of range returns before anything is written back. For example, moving D in [A,
     * B, C, D] to position 1 gives index 3 and target 0, removes D and inserts it first: [D, A, B,
     * C]. The new order is stored and saved at once.
     */
    public void moveObservationTableAttributes(ThemisAttribute attribute, int newPosition) {
        ArrayList<ThemisAttribute> list = getObservationTableAttributes();
        int index = list.indexOf(attribute);
        newPosition -= 1; // positions are counted from 1
        if (newPosition > index) {
            // the element at 'index' is removed before inserting, so the target moves one up
            newPosition -= 1;
        }
        // first remove this attribute from its old position
        list.remove(attribute);
        if (newPosition < 0 || newPosition > list.size()) {
            return;
        } else if (newPosition == list.size()) {
            // if we insert to the end, just append to the list
            list.add(attribute);
        } else {
            list.add(newPosition, attribute);
        }
        setObservationTableAttributes(list);
        save();
    }
    
    public void removeProjectFromList(String title, ThemisFile file) {
        Element listNode = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(title) + "]", false);
        // Finds the entry by absolute file path inside the named list. Both nodes must exist for
        // anything to be removed.
        Element childNode = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(title) + "]/project[@file=" + toXPathLiteral(file.getFile().getAbsolutePath()) + "]", false);
        if (listNode != null && childNode != null) {
            listNode.removeContent(childNode);
        }
    }

    public void removeProjectList(String title) {
        if (hasProjectList(title)) {
            Element listsNode = getXmlElement("/themis/system/projectlists/projectlist", true);
            Element node = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(title) + "]", false);
            listsNode.removeContent(node);
            node.detach();
        }
    }

    /**
     * List.remove takes out the first token equal to the id's decimal string, and the rest is
     * written back in order.
     */
    public void removeTemplateFavourite(long id) {
        String tid = Long.toString(id);
        ArrayList<String> ids = getTemplateFavouritesAsStringList();
        ids.remove(tid);
        Element favs = getXmlElement("/themis/project/template/favourites", true);
        favs.setText(String.join(",", ids));
    }

    /**
     * Refuses when the old title is missing or the new one is taken, so titles stay unique.
     * Returns whether the rename happened.
     */
    public boolean renameProjectList(String oldTitle, String newTitle) {
        if (!hasProjectList(oldTitle) || hasProjectList(newTitle)) {
            return false;
        }
        Element listNode = getXmlElement("/themis/system/projectlists/projectlist[@title=" + toXPathLiteral(oldTitle) + "]", false);
        listNode.setAttribute("title", newTitle);
        return true;
    }

    /**
     * The project copy is written first. The return value reports only file errors: null when both
     * files were written, otherwise their messages.
     */
    public String save() {
        saveToProject();
        return saveToFile();
    }
    
    /**
     * Writes the same tree to both the working-directory and home-directory locations, creating
     * their folders through the project's file access first. Messages from both failures are
     * joined with " + ".
     */
    public String saveToFile() {
        updateXmlBeforeSave();
        // save to file:
        File usersettingsFile = new File("etc/themis_settings.xml").getAbsoluteFile();
        File homeSettingsFile = new File(System.getProperty("user.home", "") + "/.themis/themis_settings.xml");
        project.getFileAccess().mkdirs(usersettingsFile.getParentFile());
        project.getFileAccess().mkdirs(homeSettingsFile.getParentFile());
        String back = saveToFile(xmlDocument, usersettingsFile);
        if (back == null) {
            back = null;
        }
        String back2 = saveToFile(xmlDocument, homeSettingsFile);
        if (back2 != null) {
            if (back != null) {
                back = back + " + " + back2;
            } else {
                back = back2;
            }
        }
        return back;
    }
    
    /**
     * The whole tree, system part included, is stored as text in the project element's "settings"
     * attribute and saved. Nothing happens without an open project or a project element.
     */
    public void saveToProject() {
        if (project.isOpen()) {
            String settings = getXmlAsString();
            if (project.getProjectElement() != null) {
                project.getProjectElement().setAttributeValue("settings", settings);
                project.getProjectElement().save();
            }
        }
    }

    /**
     * The setters below create their path as needed and store plain text; booleans become "true"
     * or "false" and numbers their decimal form.
     */
    public void setCurrentCamera(int camera) {
        Element node = getXmlElement("/themis/system/camera", true);
        node.setText(Integer.toString(camera));
    }

    public void setDisplayColorOption(ColorOption option) {
        Element node = getXmlElement("/themis/project/display/coloroption", true);
        node.setText(option.toStringDefinition());
    }
    
    public void setDisplayColorPoint(String color) {
        Element node = getXmlElement("/themis/project/display/color/point", true);
        node.setAttribute("standard", color);
    }
        
    public void setDisplayColorPointSelected(String color) {
        Element node = getXmlElement("/themis/project/display/color/point", true);
        node.setAttribute("selected", color);
    }
        
    public void setDisplayColorSetting(int setting) {
        Element node = getXmlElement("/themis/project/display/colorsetting", true);
        node.setText(Integer.toString(setting));
    }
        
    public void setDisplayFontSize(int size) {
        Element node = getXmlElement("/themis/project/display/fontsize", true);
        node.setText(Integer.toString(size));
    }

    public void setDisplayHideDoneTask(int hide) {
        // Values outside 0..2 become DISPLAY_HIDE_DONE_NO. For example, 5 or -1 is stored as 0,
        // and 2 stays 2.
        hide = (hide < DISPLAY_HIDE_DONE_NO || hide > DISPLAY_HIDE_DONE_ALWAYS_EXCEPT_EVENT) ? DISPLAY_HIDE_DONE_NO : hide;
        Element node = getXmlElement("/themis/project/display/hidedonetask", true);
        node.setText(Integer.toString(hide));
    }
    
    public void setDisplayIconSize(int size) {
        Element node = getXmlElement("/themis/project/display/iconsize", true);
        node.setText(Integer.toString(size));
    }
    
    /**
     * null is stored as "", which getDisplayLabelAttribute turns back into null.
     */
    public void setDisplayLabelAttribute(String id) {
        Element node = getXmlElement("/themis/project/display/color/label", true);
        node.setAttribute("att", id != null ? id : "");
    }
    
    public void setDisplayLabelNumber(boolean value) {
        Element node = getXmlElement("/themis/project/display/color/label", true);
        node.setAttribute("number", value ? "true" : "false");
    }

    /**
     * Removing dx and dy, rather than the element, is enough for getDisplayLabelOffset to return
     * null.
     */
    public void setDisplayLabelOffset(Point point) {
        Element node = getXmlElement("/themis/project/display/labeloffset", true);
        if (point == null) {
            node.removeAttribute("dx");
            node.removeAttribute("dy");
        } else {
            node.setAttribute("dx", Double.toString(point.getX()));
            node.setAttribute("dy", Double.toString(point.getY()));
        }
    }
    
    public void setDisplayLineSize(int size) {
        Element node = getXmlElement("/themis/project/display/linesize", true);
        node.setText(Integer.toString(size));
    }
        
    public void setDisplayMoveIconWithLabel(boolean move) {
        Element node = getXmlElement("/themis/project/display/moveicons", true);
        node.setText(move ? "true" : "false");
    }
        
    public void setDisplayPointSize(int size) {
        Element node = getXmlElement("/themis/project/display/pointsize", true);
        node.setText(Integer.toString(size));
    }
        
    public void setDisplayTextareaSize(int rows) { 
        // Rows below 1 become 7 and rows above 15 become 15. For example, 0 is stored as 7, 20 as
        // 15, and 9 as 9.
        rows = ((rows < 1) ? 7 : rows);
        rows = ((rows > 15) ? 15 : rows);
        Element node = getXmlElement("/themis/system/display/textarea", true);
        node.setAttribute("rows", Integer.toString(rows));
    }

    public void setDoCreateNewObservationWithLocation(boolean b) {
        Element node = getXmlElement("/themis/project/edit/createemptyobservation", true);
        node.setText(b ? "true" : "false");
    }
        
    public void setDoFilterSelectedLocation(boolean b) {
        Element node = getXmlElement("/themis/project/observationtable/filterlocation", true);
        node.setText(b ? "true" : "false");
    }
    
    public void setDoLockEvents(boolean b) {
        Element node = getXmlElement("/themis/project/edit/lockevent", true);
        node.setText(b ? "true" : "false");
    }
 
    public void setDoMonthlyDatabaseBackup(boolean b) {
        Element node = getXmlElement("/themis/system/backup/database", true);
        node.setText(b ? "true" : "false");
    }

    public void setEmailRecipient(String s) {
        Element node = getXmlElement("/themis/project/email/send", true);
        node.setAttribute("recipient", s != null ? s : "");
    }

    /**
     * The absolute path is stored, so getFileExportThemis returns the same location whatever the
     * working directory is.
     */
    public void setFileExportThemis(File f) {
        Element node = this.getXmlElement("/themis/project/files/exportthemis", true);
        node.setText(f == null ? null : f.getAbsolutePath());
    }
        
    public void setFileImportThemis(File f) {
        Element node = this.getXmlElement("/themis/project/files/importthemis", true);
        node.setText(f == null ? null : f.getAbsolutePath());
    }

    public void setFileStatisticsPdf(File f) {
        Element node = this.getXmlElement("/themis/project/files/statisticspdf", true);
        node.setText(f == null ? null : f.getAbsolutePath());
    }
    
    /**
     * Rebuilds the target text from this flag and the current observation flag, "loc" always
     * first. For example, with observation on, true gives "locobs" and false gives "obs".
     */
    public void setImageForLocation(boolean b) {
        String str = (b ? "loc" : "") + (getImageForObservation() ? "obs" : "");
        Element node = getXmlElement("/themis/project/image/target", true);
        node.setText(str);
    }
    
    /**
     * Mirror of setImageForLocation, keeping the current location flag.
     */
    public void setImageForObservation(boolean b) {
        String str = (getImageForLocation() ? "loc" : "") + (b ? "obs" : "");
        Element node = getXmlElement("/themis/project/image/target", true);
        node.setText(str);
    }

    public void setImageKeepOriginal(boolean b) {
        Element node = getXmlElement("/themis/project/images/keeporiginal", true);
        node.setText(b ? "true" : "false");
    }
    
    public void setImageUploadQuality(float quality) {
        Element node = getXmlElement("/themis/project/image/quality", true);
        node.setText(Float.toString(quality));
    }
        
    public void setImageUploadSize(int size) {
        Element node = getXmlElement("/themis/project/image/size", true);
        node.setText(Integer.toString(size));
    }

    /**
     * Replaces all mapping elements. When the reference carries a catalogue attribute,
     * "<elementtype>.<id>" is written so that getAttribute(String) can resolve it on reading;
     * otherwise the reference's own code is written. HashMap iteration order decides the element
     * order, which does not matter because getImportMapping keys by column.
     */
    public void setImportMapping(HashMap<Integer, AttributeReference> mapping) {
        Element importSettings = this.getXmlElement("/themis/project/import", true);
        importSettings.removeChildren("mapping");
        for (Integer key : mapping.keySet()) {
            int column = key;
            String keyText = Integer.toString(column);
            AttributeReference att = mapping.get(column);
            // getImportMapping finds attributes by their id, which differs from the code for some
            String attributeId = att.ta == null ? att.getCode() : att.elementtype + "." + att.ta.getId();
            importSettings.addContent(new Element("mapping")
                    .setAttribute("key", keyText)
                    .setAttribute("attribute", attributeId)
            );
        }
    }

    public void setImportRowData(String s) {
        this.getXmlElement("/themis/project/import/rowdata", true).setText(s);
    }
    
    public void setImportRowHeader(String s) {
        this.getXmlElement("/themis/project/import/rowheader", true).setText(s);
    }

    public void setInternalTemplateFile(File value) {
        Element node = getXmlElement("/themis/project/internaltemplate/file", true);
        node.setText(value == null ? null : value.getAbsolutePath());
    }

    public void setLocNumberIndividual(boolean b) {
        Element node = getXmlElement("/themis/project/other/locnumberindividual", true);
        node.setText(b ? "true" : "false");
    }

    public void setLocalCopyOfDatabase(boolean b) {
        Element node = getXmlElement("/themis/system/backup/localcopy", true);
        node.setText(b ? "true" : "false");
    }

    /**
     * Goes through setAttributeUsage, so only user-defined attributes are added or removed and
     * each id appears at most once.
     */
    public void setLocationAttributeUsage(ThemisAttribute attribute, boolean value) {
        setAttributeUsage(locationAttributesUsed, attribute, value);
    }
    
    /**
     * Clears the used list and switches every location attribute off, then switches on the named
     * ones; unknown ids are ignored, and a null array leaves all off. The used list itself is not
     * refilled here.
     */
    public void setLocationAttributeUsage(String... ids) {
        locationAttributesUsed.clear();
        for (ThemisAttribute ta : getLocationAttributes()) {
            ta.setUsed(false);
        }
        if (ids == null) {
            return;
        }
        ThemisAttribute ta;
        for (String id : ids) {
            ta = getLocationAttribute(id);
            if (ta != null) {
                ta.setUsed(true);
            }
        }
    }
    
    /**
     * Empty or null content is stored as "*". The title goes into the element's title attribute,
     * where getLocationListTitleLeft reads it.
     */
    public void setLocationListContentLeft(String title, String content) {
        Element node = getXmlElement("/themis/project/attributes/locationlist/contentleft", true);
        node.setText((content == null || "".equals(content)) ? "*" : content);
        node.setAttribute("title", title);
    }
       
    public void setLocationListContentRight(String title, String content) {
        Element node = getXmlElement("/themis/project/attributes/locationlist/contentright", true);
        node.setText((content == null || "".equals(content)) ? "*" : content);
        node.setAttribute("title", title);
    }
    
    /**
     * Empty or null sort text is stored as "*", as in the content setters above.
     */
    public void setLocationListSortAttribute(String sort) {
        Element node = getXmlElement("/themis/project/attributes/locationlist/sort", true);
        node.setText((sort == null || "".equals(sort)) ? "*" : sort);
    }
    
    public void setNotificationDueTasks(boolean b) {
        Element node = getXmlElement("/themis/system/notification/duetasks", true);
        node.setText(b ? "true" : "false");
    }

    public void setNotificationNetworkDrive(boolean b) {
        Element node = getXmlElement("/themis/system/notification/networkdrive", true);
        node.setText(b ? "true" : "false");
    }

    public void setNotificationNoEventInfo(boolean b) {
        Element node = getXmlElement("/themis/system/notification/noeventinfo", true);
        node.setText(b ? "true" : "false");
    }

    public void setNotificationShowStartScreen(boolean b) {
        Element node = getXmlElement("/themis/system/notification/showstartscreen", true);
        node.setText(b ? "true" : "false");
    }

    /**
     * Observation counterpart of setLocationAttributeUsage(ThemisAttribute, boolean), with the
     * same user-defined and uniqueness rules.
     */
    public void setObservationAttributeUsage(ThemisAttribute attribute, boolean used) {
        setAttributeUsage(observationAttributesUsed, attribute, used);
    }
    
    /**
     * Observation counterpart of the varargs location setter: all observation flags are cleared
     * first, and the used list is left empty.
     */
    public void setObservationAttributeUsage(String... ids) {
        observationAttributesUsed.clear();
        for (ThemisAttribute ta : getObservationAttributes()) {
            ta.setUsed(false);
        }
        if (ids == null) {
            return;
        }
        ThemisAttribute ta;
        for (String id : ids) {
            ta = getObservationAttribute(id);
            if (ta != null) {
                ta.setUsed(true);
            }
        }
    }
    
    public void setObservationColorChecked(ThemisColor color) {
        Element node = getXmlElement("/themis/system/observationtable/color/checked", true);
        node.setAttribute("background", color.getBackgroundAsString());
        node.setAttribute("text", color.getForegroundAsString());
    }
    
    public void setObservationColorSelect(ThemisColor color) {
        Element node = getXmlElement("/themis/system/observationtable/color/select", true);
        node.setAttribute("background", color.getBackgroundAsString());
        node.setAttribute("text", color.getForegroundAsString());
    }

    /**
     * Inverse of getObservationTableAttributes. Both column elements and the columns text are
     * rebuilt in list order, and null entries are skipped so that a list read with gaps can be
     * written back.
     */
    public void setObservationTableAttributes(ArrayList<ThemisAttribute> atts) {
        Element node = getXmlElement("/themis/project/attributes/observationtable", true);
        node.removeChildren("column");
        node.removeChildren("columns");
        StringBuilder b = new StringBuilder();
        for (ThemisAttribute ta : atts) {
            if (ta == null) {
                continue; 
            }
            node.addContent(new Element("column")
                .setAttribute("type", ta.getTargetCode())
                .setAttribute("id", ta.getId())
                .setAttribute("width", Integer.toString(ta.getWidthInTable()))
            );
            b.append(ta.getTarget() == ThemisAttribute.OBSERVATION ? "b." : "g.");
            b.append(ta.getId());
            b.append(" ");
        }
        node.addContent(new Element("columns").setText(b.toString()));
    }

    /**
     * Updates the stored width and the attribute's own width together. When no column element
     * matches type and id, neither changes.
     */
    public void setObservationTableColumnWidth(ThemisAttribute ta, int newSize) {
        Element node = null;
        String path = "/themis/project/attributes/observationtable/column[@type='" + ta.getTargetCode() + "' and @id='" + ta.getId() + "']";
        try {
            node = (Element) XPath.selectSingleNode(xmlDocument.getRootElement(), path);
        } catch (JDOMException ex) {
            project.getLogger().severe("Error accessing settings using path '" + path + "'");
        }
        if (node != null) {
            node.setAttribute("width", Integer.toString(newSize));
            ta.setWidthInTable(newSize);
        }
    }
    
    public void setPermissionEditAttributes(String s) {
        Element node = getXmlElement("/themis/project/permission/edittemplates", true);
        node.setText((s == null || "".equals(s)) ? "*" : s);
    }
 
    public void setPermissionEditTemplates(String s) {
        Element node = getXmlElement("/themis/project/permission/edittemplates", true);
        node.setText((s == null || "".equals(s)) ? "*" : s);
    }
    
    /**
     * Removes every existing child of /themis/project with the new element's name, then appends
     * the element. JDOM refuses to add an element that still has a parent, so callers must pass a
     * detached element.
     */
    public void setReportSpecification(Element element) {
        getXmlElement("/themis/project", true).removeChildren(element.getName());
        getXmlElement("/themis/project", true).addContent(element);
    }
        
    public void setShowBuildingsInLocList(boolean b){
        Element node = getXmlElement("/themis/project/loclist/showbuildings", true);
        node.setText(b ? "true" : "false");
     }
    
    public void setTemplateAutoUpdate(boolean autoUpdate) {
        setTemplateSetting("settings", "autoupdate", autoUpdate);
    }

    public void setTemplateDeleteMissingItems(boolean delMis) {
        setTemplateSetting("settings", "deletemissing", delMis);
    }

    /**
     * Replaces the whole list; an empty list stores empty text, which getTemplateFavourites reads
     * as no favourites.
     */
    public void setTemplateFavourite(ArrayList<Long> favourites) {
        ArrayList<String> favs = new ArrayList<String>();
        for (Long id : favourites) {
            favs.add(Long.toString(id));
        }
        Element node = getXmlElement("/themis/project/template/favourites", true);
        node.setText(String.join(",", favs));
    }
    
    /**
     * Stores the absolute path, like the other file setters, so getTemplateFile returns the same
     * location whatever the working directory is.
     */
    public void setTemplateFile(File value) {
        Element node = getXmlElement("/themis/project/template/file", true);
        node.setText(value == null ? null : value.getAbsolutePath());
    }
     
    public void setTemplateMatchByTitle(boolean matchByTitle) {
        setTemplateSetting("settings", "matchtitle", matchByTitle);
    }

    public void setTemplateUseAttributes(boolean use) {
        setTemplateSetting("usesection", "attributes", use);
    }

    public void setTemplateUseContacts(boolean use) {
        setTemplateSetting("usesection", "contacts", use);
    }

    public void setTemplateUseDocuments(boolean use) {
        setTemplateSetting("usesection", "documents", use);
    }

    public void setTemplateUseIcons(boolean use) {
        setTemplateSetting("usesection", "icons", use);
    }

    public void setTemplateUseLists(boolean use) {
        setTemplateSetting("usesection", "lists", use);
    }

    public void setTemplateUseSettings(boolean use) {
        setTemplateSetting("usesection", "settings", use);
    }

    public void setTemplateUseTexts(boolean use) {
        setTemplateSetting("usesection", "texts", use);
    }
    
    /**
     * The element is created if missing, so a term set once overrides its default from then on.
     */
    public void setTerm(Term term, String s) {
        getXmlElement("/themis/project/terms/" + getTermCode(term), true).setText(s);
    }
    
    /**
     * Every constant needs a case in both getTermCode and getTermDefault; without one, its path
     * ends in an empty element name.
     */
    public static enum Term {
        StatusOffen,
        StatusErledigt,
        TypMangel,
        TypAufgabe,
        TypKontrolle,
        TypInformation,
        TextNoEvent,
        TextNoContent,
        TextNoImage
    }
    
    // </editor-fold>

}
