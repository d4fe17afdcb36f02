/*
 * Holds every setting for one report export (header texts, signatures, output location and format,
 * table and PDF layouts, content selection, plan and image options) and converts it to and from a
 * JDOM "reportspec" element. The constructor seeds defaults from the application singleton, and
 * fromXml overwrites fields from a parsed document using absolute XPath paths under
 * /themis/project/reportspec, skipping groups the current license level does not allow. The export
 * side reads the fields through getDestinationFile, getExportFolder and getFilename, and through
 * helpers that turn stored indexes into compression, transparency and snippet-size values. toXml
 * writes the fields back in the same element layout, with booleans written as yes/no.
 */
package at.grid.themis.ontology.export;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Contains all required information for a particular report,
 * including title and header information, export parameters, and content selection parameters.
 */
public class ReportSpecification {
   public enum ReportFormat {
      EXCEL, WORD, PDF, DEMO
   }

   /**
    * Each constant carries a short code and a display label; toString returns the label, so list
    * or combo displays show the label text while getCode gives the code.
    */
   public enum ListFilter {
      NONE("none", "-"),
      DUEDATE("duedate", "Fälligkeit"),
      MANGEL("mangel", "Mangel"),
      TODO("todo", "Todo");

      String code;
      String label;

      ListFilter(String code, String label) {
         this.code = code;
         this.label = label;
      }

      public String getCode() {
         return code;
      }

      @Override
      public String toString() {return label;}
   }

   public enum PlanFormat {
      SINGLEPDF, MULTIPLEPDF, JPG
   }

   /**
    * Pairs a number of entries per page break with its display label; ZERO stands for no page
    * break.
    */
   public enum ListPagebreak {
      ZERO(0, "-"),
      ONE(1, "nach jedem Eintrag"),
      TWO(2, "nach 2 Einträgen"),
      THREE(3, "nach 3 Einträgen");

      int count;
      String label;

      ListPagebreak(int i, String s) {
         this.count = i;
         this.label = s;
      }

      public int getCount() {
         return count;
      }

      /**
       * Maps a selection index to a constant; indexes 0 to 3 map to the matching constant and any
       * other value, including negatives, falls back to ZERO.
       */
      public static ListPagebreak getPagebreak(int index) {
         switch (index) {
            case 0:
               return ZERO;
            case 1:
               return ONE;
            case 2:
               return TWO;
            case 3:
               return THREE;
            default:
               return ZERO;
         }
      }

      @Override
      public String toString() {return label;}

   }

   public enum ImageIntegration {
      ALL, EVENT, LAST
   }
   
   public enum ImageExport {
      NO, NUMBER, FILENAME
   }

   public enum Content {
      FILTER, SELECTION, EVENT
   }

   // REPORT INFO
   public String protTitel = "";
   public String protNummer = "";
   public String protKenntnis = "";
   public String protVerfasser = "";
   public String protVersion = "";
   public String protVerteiler = "";
   public String protDatum = "";
   /**
    * Neither fromXml nor toXml reads or writes the signature files; only the names and functions
    * are persisted.
    */
   public File signature1 = null;
   public File signature2 = null;
   public String signature1name = null;
   public String signature1funktion = null;
   public String signature2name = null;
   public String signature2funktion = null;

   // EXPORT PARAMETERS
   public File exportFolder = null;
   public String exportFilename = "";
   public boolean exportCreateSubfolder = false;
   public boolean exportIncludeNumber = false;
   public boolean exportIncludeDate = false;

   public boolean exportV1 = false;
   public boolean exportPdfExtended = false;

   public ReportFormat exportFormat = null;
   public File templateFile = null;
   public URL templateURL = null;
   /**
    * Paper size option as a plain index, read from the "option" attribute of the layout pagesize
    * element, 0 when absent.
    */
   public int exportFormatPaper = 0;

   /**
    * When exporting, these layout settings are used (Table content)
    */
   public ArrayList<ReportTableLayout> templateTableLayouts = new ArrayList<>();
   /**
    * When exporting, these layout settings are used (pdf content)
    */
   public ArrayList<PdfContent> templatePdfLayout = new ArrayList<>();

   // CONTENT RESTRICTIONS

   public Content contentType = Content.FILTER;
   public boolean exportWithHistories;
   public boolean exportLocationsWithoutObservations = false;
   public CmsEvent event = null;
   /**
    * Free-text sort expression; when non-empty it takes priority over sort1 to sort3 in
    * getSortSql.
    */
   public String sort;
   public String sort1;
   public String sort2;
   public String sort3;
   public String sortUse;
   public ImageIntegration exportImages = ImageIntegration.ALL;

   public ThemisFilter filter;
   public PlanFormat exportPlanFormat;
   public boolean exportPlans;
   public boolean exportEmptyPlans;

   /**
    * range: 0-3
    */
   public int planTransparency;
   /**
    * range: 0-4
    */
   public int pdfCompression;

   public int planStampPosition;
   ThemisApplication application;
   ThemisProject project;
   public boolean planSnippetLabel;
   public boolean planSnippetRegenerate;
   public int planSnippetSize;

   //OPTIONS
   public boolean includeDocuments;
   public boolean hyperlinkOnFile;
   public ImageExport includeImages = ImageExport.NO;

   // SUMMARY REPORT
   public boolean summaryReport = false;
   public List<ThemisFile> projects=null;

   public String textStatusOpen;
   public String textStatusDone;
   public String textObservationtypeMangel;
   public String textObservationtypeAufgabe;
   public String textObservationtypeKontrolle;
   public String textObservationtypeInfo;
   public String textNoEvent;
   public String textNoImage;
   public String textNoContent;

   /**
    * Requires the application singleton to already have a project, settings and filter, since all
    * are fetched here. planSnippetLabel defaults to whether the "icon" location attribute is in
    * use, and fromXml may later overwrite it.
    */
   public ReportSpecification() {
      application = ThemisApplication.getInstance();
      project = application.getProject();
      planSnippetLabel = application.getSettings().getLocationAttribute("icon").isUsed();
      filter = application.getFilter();
      loadTextFromSettings();
   }

   /**
    * Copies the localized status and observation-type terms once, so later changes to the settings
    * do not reach an existing specification.
    */
   private final void loadTextFromSettings(){
      textStatusOpen = application.getSettings().getTerm(ThemisSettings.Term.StatusOffen);
      textStatusDone = application.getSettings().getTerm(ThemisSettings.Term.StatusErledigt);
      textObservationtypeMangel = application.getSettings().getTerm(ThemisSettings.Term.TypMangel);
      textObservationtypeAufgabe = application.getSettings().getTerm(ThemisSettings.Term.TypAufgabe);
      textObservationtypeKontrolle = application.getSettings().getTerm(ThemisSettings.Term.TypKontrolle);
      textObservationtypeInfo = application.getSettings().getTerm(ThemisSettings.Term.TypInformation);
      textNoEvent = application.getSettings().getTerm(ThemisSettings.Term.TextNoEvent);
      textNoImage = application.getSettings().getTerm(ThemisSettings.Term.TextNoImage);
      textNoContent = application.getSettings().getTerm(ThemisSettings.Term.TextNoContent);
   }

   /**
    * A missing node is turned into the default's text, so both a missing node and unparsable text
    * go through Util.parseInt with the same default. An XPath error is logged and also yields the
    * default.
    */
   protected int readXmlInt(Element parsed, String xPath, int defaultValue) {
      try {
         Element elem = (Element) XPath.selectSingleNode(parsed, xPath);
         return Util.parseInt(elem == null ? Integer.toString(defaultValue) : elem.getText(), defaultValue);
      } catch (JDOMException e) {
         project.getLogger().severe("Error accessing report specification using path '" + xPath + "': " + e.getMessage());
         return defaultValue;
      }
   }

   /**
    * Returns the node's text as-is, including an empty string for an empty element; only a missing
    * node or an XPath error gives the default.
    */
   protected String readXmlString(Element parsed, String xPath, String defaultValue) {
      try {
         Element elem = (Element) XPath.selectSingleNode(parsed, xPath);
         return elem == null ? defaultValue : elem.getText();
      } catch (JDOMException e) {
         project.getLogger().severe("Error accessing report specification using path '" + xPath + "': " + e.getMessage());
         return defaultValue;
      }
   }

   /**
    * Returns null both when nothing matches and when the XPath expression fails, so callers must
    * null-check and cannot tell the two apart.
    */
   protected Element readXmlElement(Element parsed, String xPath) {
      try {
         Element elem = (Element) XPath.selectSingleNode(parsed, xPath);
         return elem;
      } catch (JDOMException e) {
         project.getLogger().severe("Error accessing report specification using path '" + xPath + "': " + e.getMessage());
         return null;
      }
   }

   /**
    * The default is passed as "true" or "false" so a missing node falls back to it. Any text other
    * than true, yes, ja or 1 (case-insensitive) reads as false, e.g. "no", "0" or "".
    */
   protected boolean readXmlBoolean(Element parsed, String xPath, boolean defaultValue) {
      String v = readXmlString(parsed, xPath, defaultValue ? "true" : "false");
      return "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "ja".equalsIgnoreCase(v) || "1".equalsIgnoreCase(v);
   }

   /**
    * Fields whose group is skipped for the current license are not reset and keep their earlier
    * values. Because every path is absolute, parsed must sit in a document whose root is themis
    * with a project child holding reportspec.
    */
   public void fromXml(Element parsed) {
      Util.toXml(parsed);

      // Bericht-Info
      protTitel = readXmlString(parsed, "/themis/project/reportspec/report/title", "");
      // Only professional licenses load the header fields and signature names; otherwise
      // protNummer and the others keep their previous values, which are empty strings on a fresh
      // instance.
      if (ThemisLicense.isProfessional(application)) {
         protNummer = readXmlString(parsed, "/themis/project/reportspec/report/number", "");
         protVerfasser = readXmlString(parsed, "/themis/project/reportspec/report/author", "");
         protVersion = readXmlString(parsed, "/themis/project/reportspec/report/version", "");
         protVerteiler = readXmlString(parsed, "/themis/project/reportspec/report/distribution", "");
         protKenntnis = readXmlString(parsed, "/themis/project/reportspec/report/information", "");
         protDatum = readXmlString(parsed, "/themis/project/reportspec/report/date", "");
         signature1name = getXmlAttribute(parsed, "/themis/project/reportspec/signature/signature1/@name", "");
         signature1funktion = getXmlAttribute(parsed, "/themis/project/reportspec/signature/signature1/@funktion", "");
         signature2name = getXmlAttribute(parsed, "/themis/project/reportspec/signature/signature2/@name", "");
         signature2funktion = getXmlAttribute(parsed, "/themis/project/reportspec/signature/signature2/@funktion", "");
      }
      // EXPORT
      exportFolder = new File(readXmlString(parsed, "/themis/project/reportspec/export/folder", ""));
      exportFilename = readXmlString(parsed, "/themis/project/reportspec/export/filename", "");
      exportCreateSubfolder = readXmlBoolean(parsed, "/themis/project/reportspec/export/subfolder", true);
      exportIncludeNumber = readXmlBoolean(parsed, "/themis/project/reportspec/export/includenumber", false);
      exportIncludeDate = readXmlBoolean(parsed, "/themis/project/reportspec/export/includedate", false);
      // Unknown format strings fall through to the default branch and keep PDF, e.g. "odt" gives
      // PDF.
      String s = readXmlString(parsed, "/themis/project/reportspec/export/format", "pdf").toLowerCase();
      exportFormat = ReportFormat.PDF;
      switch (s) {
         case "xls":
            exportFormat = ReportFormat.EXCEL;
            break;
         case "doc":
            exportFormat = ReportFormat.WORD;
            break;
         case "pdf":
            exportFormat = ReportFormat.PDF;
            break;
         case "demo":
            exportFormat = ReportFormat.DEMO;
            break;
         default:
            break;
      }
      
      // Runs after the switch so it overrides any stored format for lower license levels.
      if (ThemisLicense.isLessThanProfessional(application)) {
         exportFormat = ReportFormat.PDF;
      }
      templateFile = new File(readXmlString(parsed, "/themis/project/reportspec/export/templatefile", ""));
      try {
         // An empty or protocol-less string makes the URL constructor throw MalformedURLException,
         // which leaves templateURL null.
         templateURL = new URL(readXmlString(parsed, "/themis/project/reportspec/export/templateurl", ""));
      } catch (MalformedURLException e){
         templateURL = null;
      }
      exportV1 = readXmlBoolean(parsed, "/themis/project/reportspec/export/v1", true);
      exportPdfExtended = readXmlBoolean(parsed, "/themis/project/reportspec/export/pdfextended", false);
      if (ThemisLicense.isLessThanProfessional(application)) {
         exportPdfExtended = false;
      }
      // When skipped, the table and PDF layout lists keep whatever they already held.
      if (ThemisLicense.isProfessional(application)) {
         //LAYOUT
         layoutFromXml(parsed, false);
      }
      // CONTENT RESTRICTIONS
      s = readXmlString(parsed, "/themis/project/reportspec/content/contenttype", "filter").toLowerCase();
      contentType = Content.FILTER;
      switch (s) {
         case "selection":
            contentType = Content.SELECTION;
            break;
         case "filter":
            contentType = Content.FILTER;
            break;
         case "event":
            contentType = Content.EVENT;
      }
      if (ThemisLicense.isProfessional(application)) {
         exportWithHistories = readXmlBoolean(parsed, "/themis/project/reportspec/content/withhistory", false);
         exportLocationsWithoutObservations = readXmlBoolean(parsed, "/themis/project/reportspec/content/locationwithoutobservation",
               false);
         // Only "last" and "event" change the setting; any other text, including a missing node,
         // yields ALL.
         s = readXmlString(parsed, "/themis/project/reportspec/content/images", "all").toLowerCase();
         exportImages = ImageIntegration.ALL;
         if ("last".equals(s)) {
            exportImages = ImageIntegration.LAST;
         } else if ("event".equals(s)) {
            exportImages = ImageIntegration.EVENT;
         }
      }
      // Sort fields are set only when the element exists. getAttributeValue returns null for a
      // missing attribute, but files written by toXml store empty strings instead.
      Element sub = readXmlElement(parsed, "/themis/project/reportspec/content/sort");
      if (sub != null) {
         sort = sub.getText();
         sort1 = sub.getAttributeValue("sort1");
         sort2 = sub.getAttributeValue("sort2");
         sort3 = sub.getAttributeValue("sort3");
      }
      // Viewer licenses skip all plan and snippet settings, leaving those fields at their previous
      // values.
      if (!ThemisLicense.isViewer(application)) {
         // The default "no" and any unrecognized text reach the default branch, which clears
         // exportPlans while exportPlanFormat stays MULTIPLEPDF.
         s = readXmlString(parsed, "/themis/project/reportspec/plan/export", "no").toLowerCase();
         exportPlans = true;
         exportPlanFormat = PlanFormat.MULTIPLEPDF;
         switch (s) {
            case "singlepdf":
               exportPlanFormat = PlanFormat.SINGLEPDF;
               break;
            case "multiplepdf":
               exportPlanFormat = PlanFormat.MULTIPLEPDF;
               break;
            case "jpg":
               exportPlanFormat = PlanFormat.JPG;
               break;
            default:
               exportPlans = false;
               break;
         }
         exportEmptyPlans = readXmlBoolean(parsed, "/themis/project/reportspec/plan/emptyPlans", false);
         planTransparency = readXmlInt(parsed, "/themis/project/reportspec/plan/transparency", 0);
         planTransparency = readXmlInt( parsed, "/themis/project/reportspec/plan/transparency", 0);
         // Stored as an index from 0 to 4 that getPdfCompressionValue turns into a quality factor.
         pdfCompression = readXmlInt( parsed, "/themis/project/reportspec/plan/compression", 0);
         planStampPosition = readXmlInt( parsed, "/themis/project/reportspec/plan/infostamp", 0);
         planSnippetSize = readXmlInt( parsed, "/themis/project/reportspec/plansnippet/size", 0);
         planSnippetLabel = readXmlBoolean( parsed, "/themis/project/reportspec/plansnippet/label", false);
         // Always reset on load, so regeneration is never restored from a stored specification.
         planSnippetRegenerate = false;
      }
      //OPTIONS
      if (ThemisLicense.isProfessional(application)) {
         includeDocuments = readXmlBoolean( parsed, "/themis/project/reportspec/options/documents", false);
         // Only the exact text "document" (any case) sets hyperlinkOnFile; "folder", a missing
         // node or any other value gives false.
         hyperlinkOnFile = "document".equalsIgnoreCase( readXmlString(parsed, "/themis/project/reportspec/options/documentlink", "folder"));
         // "no", a missing node and any unknown text all give NO; only "number" and "filename"
         // switch it.
         s = readXmlString( parsed, "/themis/project/reportspec/options/images", "no").toLowerCase();
         includeImages = ImageExport.NO;
         switch (s){
            case "no":
               includeImages = ImageExport.NO;
               break;
            case "number":
               includeImages = ImageExport.NUMBER;
               break;
            case "filename":
               includeImages = ImageExport.FILENAME;
         }
      }
   }

   /**
    * For EXCEL and WORD the extension comes from the template file, so the output keeps the
    * template's type. DEMO takes it from the template URL path, e.g. "/t/report.docx" gives
    * "docx", and with no URL it keeps "pdf". Combined with getExportFolder, a subfolder setting
    * gives folder/name/name.ext.
    */
   public File getDestinationFile() {
      String ext = "pdf";
      switch (exportFormat){
         case EXCEL:
            ext = Util.getFileExtension(templateFile);
            break;
         case WORD:
            ext = Util.getFileExtension(templateFile);
            break;
         case PDF:
            ext = "pdf";
            break;
         case DEMO:
            if (templateURL == null) {
               break;
            }
            String path = templateURL.getPath();
            // extension without the leading dot
            ext = path.substring( path.lastIndexOf(".") + 1);
            break;
         default:
            break;
      }
      return new File(getExportFolder(), getFilename() + "." + ext);
   }

   /**
    * The subfolder is named after getFilename, so it carries the same number and date parts as the
    * file itself.
    */
   public File getExportFolder() {
      if (this.exportCreateSubfolder) {
         return new File(this.exportFolder, getFilename());
      } else {
         return this.exportFolder;
      }
   }

   /**
    * Slashes and backslashes become dashes so the name cannot create subdirectories. Example:
    * filename "Bau/A " with number "12/3" and includeNumber set gives "Bau-A_12-3". With
    * includeDate the formatted current date is prepared as a prefix followed by an underscore.
    */
   public String getFilename() {
      String fileName = this.exportFilename.replace("/", "-").replace("\\", "-").trim();
      if (this.exportIncludeNumber) {
         fileName += "_" + this.protNummer.replace("/", "-").replace("\\", "-").trim();
      }
      if (this.exportIncludeDate) {
         // Uses the current time in the application's time zone, so each call evaluates the date
         // afresh.
         fileName = Util.formatDate(new Date(), Util.DATE_FILE,
               this.application.getTimeZone()) + "_" + fileName;
      }
      return fileName;
   }

   /**
    * range: 0.05 - 1
    * @return compression factor 0.05-1 (1=high quality)
    */
   public float getPdfCompressionValue() {
      float f = 0.7F;
      switch (pdfCompression) {
         case 0: //original
            f = 1f;
            break;
         case 1: //high
            f = 0.7f;
            break;
         case 2: //medium
            f = 0.5f;
            break;
         case 3: // low
            f = 0.2f;
            break;
         case 4: //very low
            f = 0.05f;
            break;
      }
      return f;
   }

   /**
    * Maps index 0 to 4 to 200, 300, 400, 450 and 650. Index 5 reads a user-defined size, and any
    * other index keeps 400.
    */
   public int getPlanSnippetSize() {
      int size = 400;
      switch (planSnippetSize) {
         case 0: //klein
            size = 200;
            break;
         case 1: //mittel
            size = 300;
            break;
         case 2: //standard
            size = 400;
            break;
         case 3: //groß
            size = 450;
            break;
         case 4: // sehr große
            size = 650;
            break;
         case 5:
            // The project property wins over the application configuration, which in turn defaults
            // to "300". Integer.parseInt throws NumberFormatException if the stored text is not a
            // whole number.
            size = Integer.parseInt(ThemisApplication.getInstance().getProject().getProjectProperty("export.plansnippet.userdefined",
                  ThemisApplication.getInstance().getConfiguration("export.plansnippet.userdefined", "300")));
            break;
      }
      return size;
   }

   /**
    * A non-empty sort string is returned unchanged; otherwise the non-null parts sort1 to sort3
    * are joined with commas. For example, sort1 "name", sort2 "date" and sort3 null give
    * "name,date".
    */
   public String getSortSql() {
      // toXml writes a missing sort as an empty text
      if (sort != null && !sort.isEmpty()) {
         return sort;
      }
      StringBuilder sb = new StringBuilder();
      if (sort1 != null) {
         sb.append(sort1);
      }
      if (sort2 != null) {
         sb.append(sb.length() > 0 ? "," : "").append(sort2);
      }
      if (sort3 != null) {
         sb.append(sb.length() > 0 ? "," : "").append(sort3);
      }
      return sb.toString();
   }

   /**
    * Returns the first layout whose name equals the argument exactly, skipping unnamed layouts, or
    * null when none matches.
    */
   public ReportTableLayout getTableLayout(String toggeltable) {
      for (ReportTableLayout tll : templateTableLayouts) {
         if (tll.getName() != null) {
            if (tll.getName().equals(toggeltable)) {
               return tll;
            }
         }
      }
      return null;
   }

   /**
    * @return transparency value (0 - 1)
    */
   public float getTransparency() {
      switch (planTransparency) {
         case 0: //keine
            return 1f;
         case 1: //niedrig
            return 0.75f;
         case 2: //mittel
            return 0.5f;
         case 3: // hoch
            return 0.15f;
      }
      return 0.5f;
   }

   /**
    * Returns the attribute's value when the path selects an attribute. A missing match returns the
    * default silently, while an element or other node type, or an XPath error, is logged before
    * returning the default.
    */
   public String getXmlAttribute(Element root, String xPath, String defalt) {
      try {
         Object obj = XPath.selectSingleNode(root, xPath);
         if (obj == null) {
            return defalt;
         } else if (obj instanceof Attribute) {
            return ((Attribute) obj).getValue();
         } else {
            project.getLogger().severe("Error accessing report specification using path '" + xPath + "' - not an attribute");
         }
      } catch (JDOMException e) {
         project.getLogger().severe("Error accessing settings using path '" + xPath + "': " + e.getMessage());
      }
      return defalt;
   }

   /**
    * True when at least one signature file is set and exists as a regular file; a directory or a
    * missing path does not count.
    */
   public boolean hasSignature() {
      boolean b1 = this.signature1 != null && this.signature1.isFile();
      boolean b2 = this.signature2 != null && this.signature2.isFile();
      return (b1 || b2);
   }


   /**
    * With preset false both layout lists are cleared first, so the document replaces them. With
    * preset true the parsed layouts are appended to the existing ones, and duplicate names may
    * then occur, where getTableLayout returns the earlier entry.
    */
   public void layoutFromXml(Element parsed, boolean preset) {
      Util.toXml(parsed);
      Element sub = readXmlElement(parsed, "/themis/project/reportspec/layout/tables");
      if (!preset) {
         templateTableLayouts.clear();
      }
      if (sub != null) {
         List<Element> l = sub.getChildren("layout");
         for (Element tl : l) {
            ReportTableLayout tll = new ReportTableLayout();
            tll.fromXML(tl);
            // Unnamed table layouts are dropped, since getTableLayout looks layouts up by name
            // only.
            if (tll.hasName()) {
               templateTableLayouts.add(tll);
            }
         }
      }
      sub = readXmlElement(parsed, "/themis/project/reportspec/layout/pdf");
      if (!preset) {
         templatePdfLayout.clear();
      }
      if (sub != null) {
         // Every child element of the pdf node is taken, whatever its tag name, and each is turned
         // into a PdfContent in document order.
         List<Element> l = sub.getChildren();
         for (Element tl : l) {
            templatePdfLayout.add(PdfContent.fromXml(tl));
         }
      }
      sub = readXmlElement(parsed, "/themis/project/reportspec/layout/pagesize");
      if (sub != null) {
         // The paper size changes only when a pagesize element exists; otherwise exportFormatPaper
         // keeps its previous value.
         exportFormatPaper = Util.parseInt(sub.getAttributeValue("option", "0"), 0);
      }
   }

   /**
    * Produces a detached "reportspec" element using the same tags and values that fromXml reads.
    * Booleans are written as yes/no, which readXmlBoolean accepts.
    */
   public Element toXml() {
      Element root = new Element("reportspec");
      // REPORT INFO
      Element sub = new Element("report");
      root.addContent(sub);
      sub.addContent(new Element("title").setText(protTitel));
      sub.addContent(new Element("number").setText(protNummer));
      sub.addContent(new Element("author").setText(protVerfasser));
      sub.addContent(new Element("version").setText(protVersion));
      sub.addContent(new Element("distribution").setText(protVerteiler));
      sub.addContent(new Element("information").setText(protKenntnis));
      sub.addContent(new Element("date").setText(protDatum));

      sub = new Element("signature");
      root.addContent(sub);
      //SIGNATURES
      sub.addContent(new Element("signature1").setAttribute("name", signature1name == null ? "" : signature1name).setAttribute("funktion", signature1funktion == null ? "" : signature1funktion));
      sub.addContent(new Element("signature2").setAttribute("name", signature2name == null ? "" : signature2name).setAttribute("funktion", signature2funktion == null ? "" : signature2funktion));

      // EXPORT
      sub = new Element("export");
      root.addContent(sub);
      // Paths are written as absolute paths, so a folder loaded as new File("") comes back as the
      // absolute current directory.
      sub.addContent(new Element("folder").setText(exportFolder == null ? "" : exportFolder.getAbsolutePath()));
      sub.addContent(new Element("filename").setText(exportFilename));
      sub.addContent(new Element("subfolder").setText(exportCreateSubfolder ? "yes" : "no"));
      sub.addContent(new Element("includenumber").setText(exportIncludeNumber ? "yes" : "no"));
      sub.addContent(new Element("includedate").setText(exportIncludeDate ? "yes" : "no"));
      switch (exportFormat){
         case EXCEL:
            sub.addContent(new Element("format").setText("xls"));
            break;
         case WORD:
            sub.addContent(new Element("format").setText("doc"));
            break;
         case PDF:
            sub.addContent(new Element("format").setText("pdf"));
            break;
         case DEMO:
            sub.addContent(new Element("format").setText("demo"));
            break;
         default:
            break;
      }
      sub.addContent(new Element("templatefile").setText(templateFile == null ? "" : templateFile.getAbsolutePath()));
      sub.addContent(new Element("templateurl").setText(templateURL == null ? "" : templateURL.toString()));

      Element ltsub = new Element("layout");
      root.addContent(ltsub);
      Element layoutsub = new Element("tables");
      ltsub.addContent(layoutsub);
      for (ReportTableLayout tll : templateTableLayouts) {
         layoutsub.addContent(tll.toXML());
      }
      layoutsub = new Element("pdf");
      ltsub.addContent(layoutsub);
      for (PdfContent tll : templatePdfLayout) {
         layoutsub.addContent(tll.toXml());
      }
      ltsub.addContent(new Element("pagesize").setAttribute("option", Integer.toString(exportFormatPaper)));
      // These still go into the export element held in sub, after templateurl, because sub is not
      // reassigned while the layout elements are built.
      sub.addContent(new Element("v1").setText(exportV1 ? "yes" : "no"));
      sub.addContent(new Element("pdfextended").setText(exportPdfExtended ? "yes" : "no"));
      // CONTENT RESTRICTIONS
      sub = new Element("content");
      root.addContent(sub);
      switch (contentType) {
         case EVENT:
            sub.addContent(new Element("contenttype").setText("event"));
            // The event id is written only for EVENT content with an event set.
            if (event != null) {
               sub.addContent(new Element("event").setText(Long.toString(event.getId())));
            }
            break;
         case FILTER:
            sub.addContent(new Element("contenttype").setText("filter"));
            break;
         case SELECTION:
            sub.addContent(new Element("contenttype").setText("selection"));
            break;
      }
      sub.addContent(new Element("withhistory").setText(exportWithHistories ? "yes" : "no"));
      sub.addContent(new Element("locationwithoutobservation").setText(exportLocationsWithoutObservations ? "yes" : "no"));
      switch (exportImages) {
         case ALL:
            sub.addContent(new Element("images").setText("all"));
            break;
         case EVENT:
            sub.addContent(new Element("images").setText("event"));
            break;
         case LAST:
            sub.addContent(new Element("images").setText("last"));
            break;
         default:
            sub.addContent( new Element("images").setText("all"));
            break;
      }
      // Null sort values become empty text or attributes, which getSortSql treats differently: an
      // empty sort text falls through to the parts, while empty parts are appended.
      Element subsub = new Element("sort").setText( sort == null ? "" : sort);
      subsub.setAttribute("sort1", sort1 == null ? "" : sort1);
      subsub.setAttribute("sort2", sort2 == null ? "" : sort2);
      subsub.setAttribute("sort3", sort3 == null ? "" : sort3);
      sub.addContent(subsub);

      // PLAN
      sub = new Element("plan");
      root.addContent(sub);
      // When plans are disabled "no" is written, which fromXml maps back to exportPlans false.
      if (exportPlans){
         switch (exportPlanFormat){
            case SINGLEPDF:
               sub.addContent(new Element("export").setText("singlepdf"));
               break;
            case MULTIPLEPDF:
               sub.addContent(new Element("export").setText("multiplepdf"));
               break;
            case JPG:
               sub.addContent(new Element("export").setText("jpg"));
               break;
            default:
               break;
         }
      } else {
         sub.addContent(new Element("export").setText("no"));
      }
      sub.addContent(new Element("emptyPlans").setText(exportEmptyPlans ? "yes" : "no"));
      sub.addContent(new Element("transparency").setText(Integer.toString(planTransparency)));
      sub.addContent(new Element("compression").setText(Integer.toString(pdfCompression)));
      sub.addContent(new Element("infostamp").setText(Integer.toString(planStampPosition)));

      sub = new Element("plansnippet");
      root.addContent(sub);
      // The raw index is stored, not the pixel size from getPlanSnippetSize. planSnippetRegenerate
      // is not written, matching its reset in fromXml.
      sub.addContent( new Element("size").setText( Integer.toString(planSnippetSize)));
      sub.addContent( new Element("label").setText( planSnippetLabel ? "yes" : "no"));

      sub = new Element("options");
      root.addContent(sub);
      sub.addContent( new Element("documents").setText( includeDocuments ? "yes" : "no"));
      // Mirrors the read side, where only "document" sets hyperlinkOnFile and anything else means
      // folder.
      if (hyperlinkOnFile){
         sub.addContent( new Element("documentlink").setText( "document"));
      } else {
         sub.addContent( new Element("documentlink").setText( "folder"));
      }
      switch (includeImages){
         case NO:
            sub.addContent( new Element("images").setText( "no"));
            break;
         case NUMBER:
            sub.addContent( new Element("images").setText( "number"));
            break;
         case FILENAME:
            sub.addContent( new Element("images").setText( "filename"));
            break;
      }
      Util.toXml(root);
      return root;
   }

}
