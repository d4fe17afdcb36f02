/*
 * Tests how a report specification stored as XML in the application settings becomes fields, table
 * layouts and PDF content, and how it is written back. A second test checks that at the special
 * application licence level most of the stored XML is not taken over. The third test covers
 * placeholder texts, sort strings, the choice of images and the PDF export options. Every test
 * creates its project through ThemisTestSupport, whose static APP and LICENSE are shared by all
 * tests. The read helper always goes through the settings, so each check sees the stored form
 * rather than the element that was passed in.
 */
package at.grid.themis.ontology;

import static at.grid.themis.ontology.ThemisTestSupport.APP;
import static at.grid.themis.ontology.ThemisTestSupport.LICENSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisTestSupport.Sample;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.export.ExportUtil;
import at.grid.themis.ontology.export.LayoutCell;
import at.grid.themis.ontology.export.LayoutRow;
import at.grid.themis.ontology.export.PdfContentTable;
import at.grid.themis.ontology.export.PdfContentTitlepage;
import at.grid.themis.ontology.export.PdfExportOptions;
import at.grid.themis.ontology.export.Placeholder;
import at.grid.themis.ontology.export.ReportSpecification;
import at.grid.themis.ontology.export.ReportTableLayout;
import at.grid.themis.ontology.license.ThemisLicense;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.After;
import org.junit.Test;

/** Report specification read from the settings' XML (jdom XPath), its layouts and contents, placeholders and images. */
public class ThemisReportTest {

    /**
     * One specification with every section the parser reads, chosen so each value gives a result
     * that can be checked: filename 'Bericht/A' and number '7/2' with includenumber 'ja' and
     * format XLS are expected to become berichte/Bericht-A_7-2.xlsx. The second, unnamed table
     * layout and the trailing <unknown/> in pdf are there for the negative cases.
     */
    private static final String SPEC = "<reportspec>"
            + "<report><title>Begehung Haus A</title><number>7/2</number><author>Ing. Muster</author></report>"
            + "<signature><signature1 name='Muster' funktion='Prüfer'/></signature>"
            + "<export><folder>berichte</folder><filename>Bericht/A</filename><subfolder>no</subfolder><includenumber>ja</includenumber>"
            + "<format>XLS</format><templatefile>vorlage.xlsx</templatefile></export>"
            + "<layout><tables><layout name='Liste' headerrows='1' groupcode='plantitle' grouprows='2-3' grouppagebreak='yes'>"
            + "<columns><col width='2'/><col width='1'/><col width='1'/></columns>"
            + "<rows><row><cell span='2' align='center' border='0'>#!#B.Titel#!#</cell><cell align='right'>#!#B.Nummer#!#</cell></row>"
            + "<row><cell>a</cell><cell>b</cell><cell>c</cell></row><row><cell>d</cell><cell>e</cell><cell>f</cell></row></rows></layout>"
            + "<layout><columns/><rows/></layout></tables>"
            + "<pdf><titlepage withImage='true'/><heading1>Mängel</heading1><table layout='Liste' filter='mangel' pagebreak='2'/>"
            + "<paragraph>Ende</paragraph><pagebreak/><signature/><title/><headerreport/><headerproject/><headerevent/><heading2>b</heading2><unknown/></pdf><pagesize option='1'/></layout>"
            + "<content><contenttype>event</contenttype><withhistory>yes</withhistory><images>last</images><sort sort1='plantitle' sort3='number'/></content>"
            + "<plan><export>jpg</export><transparency>2</transparency><compression>3</compression></plan>"
            + "<plansnippet><size>4</size><label>yes</label></plansnippet>"
            + "<options><documents>1</documents><documentlink>document</documentlink><images>filename</images></options>"
            + "</reportspec>";

    @After
    public void tearDown() {
        // APP is static, so the project must be closed after each test or the next test would find
        // it still open.
        ThemisTestSupport.closeProject();
    }

    /** The specification stored in the settings and read back from there. */
    private static ReportSpecification read(Element xml) {
        // Stores the element and then reads it back from the settings, so the test covers what the
        // settings keep; fromXml is run on a new specification each time.
        APP.getSettings().setReportSpecification(xml);
        ReportSpecification spec = new ReportSpecification();
        spec.fromXml(APP.getSettings().getReportSpecification());
        return spec;
    }

    @Test
    public void reportSpecificationIsReadFromTheSettings() throws Exception {
        ThemisTestSupport.create("report");
        // detachRootElement takes the root out of its jdom Document, because an element that still
        // has a parent cannot be added to another one.
        ReportSpecification spec = read(new SAXBuilder().build(new StringReader(SPEC)).detachRootElement());
        assertEquals("7/2", spec.protNummer);
        assertEquals("Prüfer", spec.signature1funktion);
        assertEquals(ReportSpecification.ReportFormat.EXCEL, spec.exportFormat);
        // The slashes in the file name and in the number turn into '-', the number follows after
        // '_' because includenumber is 'ja', and subfolder 'no' keeps the file directly in
        // 'berichte'.
        assertEquals(new File("berichte", "Bericht-A_7-2.xlsx"), spec.getDestinationFile());
        assertEquals(ReportSpecification.Content.EVENT, spec.contentType);
        assertEquals(ReportSpecification.ImageIntegration.LAST, spec.exportImages);
        // Only sort1 and sort3 are given, and the missing sort2 leaves no empty entry between
        // them.
        assertEquals("plantitle,number", spec.getSortSql());
        assertEquals(ReportSpecification.PlanFormat.JPG, spec.exportPlanFormat);
        // Transparency 2, compression 3 and snippet size 4 are option numbers; these assertions
        // fix the values they map to.
        assertEquals(0.5f, spec.getTransparency(), 0);
        assertEquals(0.2f, spec.getPdfCompressionValue(), 0);
        assertEquals(650, spec.getPlanSnippetSize());
        // documents '1' and documentlink 'document' together set both flags.
        assertTrue(spec.includeDocuments && spec.hyperlinkOnFile);
        assertEquals(ReportSpecification.ImageExport.FILENAME, spec.includeImages);
        assertEquals(1, spec.exportFormatPaper);

        // only named table layouts are kept
        assertEquals(1, spec.templateTableLayouts.size());
        ReportTableLayout layout = spec.getTableLayout("Liste");
        // Three col elements give three columns, whatever their widths.
        assertEquals(3, layout.getNumberOfCols());
        assertEquals("2-3", layout.getGroupRowsAsString());
        assertEquals("plantitle", layout.getGroupAttribute().getCode());
        // The first cell spans two columns, so getCell(0, 1) is null and the right-aligned third
        // cell sits at column index 2; border='0' turns the border off.
        LayoutCell title = layout.getCell(0, 0);
        assertEquals(2, title.getSpan());
        assertEquals(LayoutCell.Align.CENTER, title.getAlign());
        assertFalse(title.hasBorder());
        assertNull(layout.getCell(0, 1));
        assertEquals(LayoutCell.Align.RIGHT, layout.getCell(0, 2).getAlign());
        // headerrows='1' makes the first row the header, so the first data row starts with cell
        // 'a'.
        assertEquals(1, layout.getHeaderRows().size());
        assertEquals("a", layout.getDataRows(3, 3).get(0).getCellByIndex(0).getContent());

        // The entries follow the order of the pdf element's children, and <unknown/> is kept as a
        // null entry at index 11.
        assertEquals("[Titelseite, Überschrift 1, Tabelle [Liste], Absatz, Seitenumbruch, Unterschrift, Titel, Protokoll-Kopf, Projekt-Kopf, "
                + "Ereignis-Kopf, Überschrift 2, null]", spec.templatePdfLayout.toString());
        // Index 2 is the table entry, with filter 'mangel' and pagebreak='2'.
        PdfContentTable table = (PdfContentTable) spec.templatePdfLayout.get(2);
        assertEquals(ReportSpecification.ListFilter.MANGEL, table.getFilter());
        assertEquals(2, table.getPagebreak().getCount());
        PdfContentTitlepage titlepage = (PdfContentTitlepage) spec.templatePdfLayout.get(0);
        // withImage is set in SPEC, while project details are not mentioned and so stay off.
        assertTrue(titlepage.isWithImage() && !titlepage.isWithProjectDetails());

        // written back and read again, the specification is the same
        spec.templatePdfLayout.remove(11);
        ReportSpecification again = read(spec.toXml());
        // jdom elements compare by identity, so both sides are serialised and compared as strings.
        assertEquals(new XMLOutputter().outputString(spec.toXml()), new XMLOutputter().outputString(again.toXml()));
    }

    @Test
    public void specialEditionReadsOnlyItsOptionsAndWritesThemBack() throws Exception {
        ThemisTestSupport.create("edition");
        // The level is set before reading, so the specification is parsed at the special
        // application level.
        LICENSE.setLevel(ThemisLicense.SPECIALAPPLICATION);
        ReportSpecification spec = read(new SAXBuilder().build(new StringReader(SPEC)).detachRootElement());
        // The report fields, the format and the PDF layout of SPEC are not taken over at this
        // level.
        assertEquals("", spec.protNummer);
        assertEquals(ReportSpecification.ReportFormat.PDF, spec.exportFormat);
        assertTrue(spec.templatePdfLayout.isEmpty());
        Element xml = spec.toXml();
        // The written XML holds 'all' and 'no' rather than SPEC's 'last' and 'filename'.
        assertEquals("all", xml.getChild("content").getChildText("images"));
        assertEquals("no", xml.getChild("options").getChildText("images"));
    }

    @Test
    public void placeholdersAreFilledFromProjectReportAndElements() throws Exception {
        ThemisProject project = ThemisTestSupport.create("placeholder");
        Sample s = ThemisTestSupport.sample(project);
        project.getProjectElement().setAttributeValue("projecttitle", "Haus A");
        ReportSpecification spec = new ReportSpecification();
        spec.protTitel = "Begehung";
        Placeholder placeholder = new Placeholder(spec);
        assertNull(placeholder.getException());
        // The lower-case '#!#bericht.titel#!#' still finds protTitel, so placeholder names are
        // matched without regard to case.
        assertEquals("Haus A: Begehung", placeholder.apply("#!#Projekt.Titel#!#: #!#bericht.titel#!#"));
        CmsObservation stuck = ThemisTestSupport.reload(project, s.first);
        CmsLocation door = ThemisTestSupport.reload(project, s.location);
        // With a location and an observation given, the G. names read the location and the B.
        // names read the observation, including the ';bez' form of B.Titel.
        assertEquals("Tür 1.1 obs.observation-title: klemmt", placeholder.apply("#!#G.Titel#!# #!#G.Nummer#!#.#!#B.Nummer#!# #!#B.Titel;bez#!#", door, stuck, null, null));
        // a "$" in a value is inserted as it is
        door.setAttributeValue("title", "Tür $2");
        // In a java.util.regex replacement, "$2" would refer to a group, so this checks that the
        // value stays exactly as written.
        assertEquals("Tür $2", placeholder.apply("#!#G.Titel#!#", door, stuck, null, null));
        // list texts read the record of the filter
        DataRecord record = APP.getFilter().getFilteredLocations().get(0);
        // The list text from the settings is filled from the first filtered location record; for
        // the sample data it gives "Erdgeschoss".
        assertEquals("Erdgeschoss", placeholder.apply(APP.getSettings().getLocationListContentLeft(), record));
        // unknown names stay (without their parameter) unless a special text is given
        assertEquals("#!#frei#!#", placeholder.apply("#!#frei;3#!#"));
        placeholder.addSpecialPlaceholder("frei", "x");
        assertEquals("x", placeholder.apply("#!#frei;3#!#"));
        // Each sort entry is mapped to columns: location-plan to plan.sort, G.Nummer to
        // ele.number, and observation-title to three observation columns.
        assertEquals("plan.sort,ele.number,observation.number,observation.idelement,observation.title",
                Placeholder.getSortString("obs.location-plan,G.Nummer,obs.observation-title", placeholder.getMapping(), "x"));
        // The keys are kept in lower case.
        assertTrue(placeholder.getPlaceholderKeys().contains("g.plan"));

        // images of the observation, of a history, of the location
        stuck.getUploadAttribute("files").addUpload(ThemisTestSupport.image());
        // Saved and then reloaded, so the upload list is read back from storage.
        stuck.save();
        stuck = ThemisTestSupport.reload(project, s.first);
        // Only one image is attached, so Bild1 finds it and Bild2 finds nothing.
        assertEquals(1, placeholder.getPlaceholderUploads("B.Bild1", door, stuck, null).size());
        assertTrue(placeholder.getPlaceholderUploads("B.Bild2", door, stuck, null).isEmpty());
        // The sample observation may have no history, and in that case null is passed on.
        CmsHistory history = stuck.getHistories().isEmpty() ? null : (CmsHistory) stuck.getHistories().get(0);
        spec.exportWithHistories = true;
        assertEquals(1, ExportUtil.getImages(spec, door, stuck, history).size());
        APP.getSettings().setImageForObservation(false);
        APP.getSettings().setImageForLocation(true);
        // With images taken only from the location, which has none, nothing is found, and
        // getObservationImages gives null rather than an empty list.
        assertTrue(ExportUtil.getImages(spec, door, stuck, history).isEmpty());
        assertTrue(ExportUtil.getLocationImages(spec, door).isEmpty());
        assertNull(ExportUtil.getObservationImages(spec, stuck, history));

        Properties options = new Properties();
        // "nein" is read as false and "TRUE" as true; null options make isAddPhotoRow true, and
        // with no colour set the background is white.
        options.setProperty(PdfExportOptions.ADD_PHOTO_ROW, "nein");
        options.setProperty(PdfExportOptions.LOC_SEPARATE, "TRUE");
        assertFalse(PdfExportOptions.isAddPhotoRow(options));
        assertTrue(PdfExportOptions.isLocSeparate(options));
        assertTrue(PdfExportOptions.isAddPhotoRow(null));
        assertEquals("#FFFFFF", PdfExportOptions.getLocBgColor(options));
    }
}
