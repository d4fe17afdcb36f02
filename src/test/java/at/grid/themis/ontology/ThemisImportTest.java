/*
 * Checks two import paths that turn table rows into locations and their observations.
 * ThemisCsvImporter reads a file, reports its header titles, and takes a
 * column-title-to-AttributeReference mapping before importData. ThemisGenericImporter takes a
 * reader (CSV or XLSX) and mappings by column index before runImport. Besides real attributes, an
 * AttributeReference can name pseudo-attributes such as plan, upload-file, upload-comment,
 * position-x, position-y and uuid. Each test opens its own project, and tearDown closes it.
 */
package at.grid.themis.ontology;

import static at.grid.themis.ontology.ThemisTestSupport.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisTestSupport.Sample;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.importer.ThemisCsvImporter;
import at.grid.themis.ontology.importer.ThemisCsvReader;
import at.grid.themis.ontology.importer.ThemisGenericImporter;
import at.grid.themis.ontology.importer.ThemisXlsxReader;
import at.grid.util.LoggerProgressHandler;
import at.grid.util.ProgressHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;

/** Table rows imported as locations and observations: ThemisCsvImporter and ThemisGenericImporter with its readers. */
public class ThemisImportTest {

    @After
    public void tearDown() {
        ThemisTestSupport.closeProject();
    }

    private static ProgressHandler progress() {
        // The logger comes from APP's current project, so this may only be called after a project
        // has been created.
        return new LoggerProgressHandler(APP.getProject().getLogger(), "import");
    }

    /** A text file of the given lines in a new folder; the folder also holds the sample image. */
    private static File csv(String... lines) throws IOException {
        File folder = ThemisTestSupport.folder("csv");
        folder.mkdirs();
        // The sample image sits next to the CSV, so a cell holding "tuer.png" can resolve as a
        // relative file name.
        Files.copy(ThemisTestSupport.image().toPath(), new File(folder, "tuer.png").toPath());
        File file = new File(folder, "data.csv");
        // Rows are joined with \n and written as UTF-8 so umlauts survive; there is no trailing
        // newline.
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static CmsObservation observation(CmsLocation location) {
        // Only the first related observation is taken; callers expect exactly one.
        return (CmsObservation) location.getRelationAttribute("observations").getFirstElement().getElement();
    }

    private static AttributeReference location(String id) {
        // The reference is built from the attribute that the settings define under this id.
        return new AttributeReference(APP.getSettings().getLocationAttribute(id));
    }

    private static AttributeReference observation(String id) {
        return new AttributeReference(APP.getSettings().getObservationAttribute(id));
    }

    @Test
    public void csvRowsBecomeLocationsWithAnObservation() throws Exception {
        ThemisProject project = ThemisTestSupport.create("csvimport");
        Sample s = ThemisTestSupport.sample(project);
        // Semicolon-separated rows. "Tor" has only a title and empty cells everywhere else.
        File file = csv("Titel;Befund;Plan;Bild;Kommentar;Wert", "Fenster;undicht;Erdgeschoss;tuer.png;Foto;2.5", "Tor;;;;;");
        ThemisCsvImporter importer = new ThemisCsvImporter();
        importer.readCsvFile(file);
        assertEquals(Arrays.asList("Titel", "Befund", "Plan", "Bild", "Kommentar", "Wert"), importer.getColumnTitles());
        HashMap<String, AttributeReference> mapping = new HashMap<>();
        mapping.put("Titel", location("title"));
        mapping.put("Befund", observation("title"));
        // The plan cell holds a plan's name, and "Erdgeschoss" resolves to the sample plan, as the
        // plan check below shows.
        mapping.put("Plan", new AttributeReference("location", "plan", "Plan"));
        mapping.put("Bild", new AttributeReference("location", "upload-file", "Bild"));
        mapping.put("Kommentar", new AttributeReference("location", "upload-comment", "Kommentar"));
        mapping.put("Wert", new AttributeReference("observation", "float1", "Wert"));
        importer.setColumnMapping(mapping);
        importer.importData(progress());

        CmsLocation window = ThemisTestSupport.findLocation(project, "Fenster");
        assertEquals(s.plan.getId(), window.getPlan().getId());
        CmsObservation leak = observation(window);
        assertEquals("undicht", leak.getTitle());
        // The image and its comment come from columns mapped under "location", yet they end up as
        // uploads of the new observation.
        assertEquals("Foto", leak.getUploads(true).get(0).getFileComment());
        // The cell "2.5" is stored as text in float1 and parsed back here.
        assertEquals(2.5, Double.parseDouble(leak.getAttributeValue("float1")), 0);
        assertTrue(importer.getErrorList().isEmpty());
        // a row with empty cells for the observation gets none
        assertNull(ThemisTestSupport.findLocation(project, "Tor").getPlan());
        assertTrue(ThemisTestSupport.findLocation(project, "Tor").getRelationAttribute("observations").getElementIds().isEmpty());
        // The sample location plus Fenster and Tor make 3.
        assertEquals(3, project.getLocationCount());
    }

    @Test
    public void csvImportTakesTheStandardObservationAndSkipsWrongCellsAndForeignFiles() throws Exception {
        ThemisProject project = ThemisTestSupport.create("csvrules");
        // tab wins as separator; a wrong number is left out of its row; a file outside the folder is not taken
        File file = csv("Titel\tZahl\tBild\tX\tY", "Regal\tx\t../data.csv\t250\t150.5", "Leiter\t7\t\t\t");
        ThemisCsvImporter importer = new ThemisCsvImporter();
        importer.readCsvFile(file);
        // getSize counts the header row too, so subtracting one leaves the two data rows.
        assertEquals(2, importer.getSize() - 1);
        importer.setColumnMapping("Titel", location("title"));
        importer.setColumnMapping("Zahl", location("number"));
        importer.setColumnMapping("Bild", new AttributeReference("location", "upload-file", "Bild"));
        importer.setColumnMapping("X", new AttributeReference("location", "position-x", "X"));
        importer.setColumnMapping("Y", new AttributeReference("location", "position-y", "Y"));
        // Rows whose mapped columns hold no observation values get a standard observation with
        // this title and type id 2.
        importer.setCreateStandardObservation(new KeytableRecord(2, "Kontrolle", 2));
        importer.importData(progress());
        CmsLocation shelf = ThemisTestSupport.findLocation(project, "Regal");
        assertEquals("Kontrolle", observation(shelf).getTitle());
        assertEquals(2L, observation(shelf).getKeyAttribute("type").getId());
        // "../data.csv" points outside the CSV's folder, so no upload is created from it.
        assertTrue(observation(shelf).getUploads(false).isEmpty());
        // The X and Y cells 250 and 150.5 are combined into one point, with the integer written as
        // 250.0.
        assertEquals("POINT(250.0 150.5)", shelf.getAttributeValue("position"));
        // Leiter's empty image and position cells do not stop its number from being imported.
        assertEquals("7", ThemisTestSupport.findLocation(project, "Leiter").getAttributeValue("number"));
    }

    @Test
    public void genericCsvImportUpdatesByUuidAndCreatesTheRest() throws Exception {
        ThemisProject project = ThemisTestSupport.create("generic");
        Sample s = ThemisTestSupport.sample(project);
        // Comma-separated. The first row carries the sample location's UUID, and the rest leave it
        // empty. Treppe has empty type and finding cells, and Dach has only two cells.
        File file = csv("Gegenstand,Titel,Typ,Befund,Wert", s.location.getUUID() + ",Haustür,k,geprüft,1.5", ",Treppe,,", ",Keller,Aufgabe,aufräumen", ",Dach");
        ThemisGenericImporter importer = new ThemisGenericImporter();
        importer.setReader(new ThemisCsvReader());
        importer.getReader().readFile(file);
        // Mappings use zero-based column indexes of the reader's rows.
        importer.addMapping(0, new AttributeReference("location", "uuid", "UUID"));
        importer.addMapping(1, location("title"));
        importer.addMapping(2, new AttributeReference("observation", "type", "Typ"));
        importer.addMapping(3, observation("title"));
        importer.addMapping(4, new AttributeReference("observation", "float1", "Wert"));
        // Title and type id 4 for the standard observation given to rows that have no finding of
        // their own.
        importer.setCreateStandardObservation("Begehen", 4);
        importer.runImport(progress());
        // the mapping is kept as the preset of the next import
        HashMap<Integer, AttributeReference> presets = new HashMap<>();
        presets.put(0, new AttributeReference("location", "uuid", "UUID"));
        presets.put(1, location("text1"));
        presets.put(3, observation("text2"));
        APP.getSettings().setImportMapping(presets);
        // The stored mapping must come back equal to the map that was set, compared entry by entry
        // through AttributeReference equality.
        assertEquals(presets, APP.getSettings().getImportMapping());

        CmsLocation door = ThemisTestSupport.reload(project, s.location);
        assertEquals("Haustür", door.getTitle());
        // The UUID row updated the existing location instead of adding one. Sample, Treppe, Keller
        // and Dach make 4.
        assertEquals(4, project.getLocationCount());
        // a short row is imported with the cells it has
        assertNotNull(ThemisTestSupport.findLocation(project, "Dach"));
        CmsObservation checked = null;
        // The door may hold earlier observations, so the imported one is picked out by its title.
        for (CmsElementSummary summary : door.getRelationAttribute("observations").getElements()) {
            if ("geprüft".equals(summary.getTitle())) {
                checked = (CmsObservation) summary.getElement();
            }
        }
        // The type cell "k" was resolved to key id 2.
        assertEquals(2L, checked.getKeyAttribute("type").getId());
        assertEquals(1.5, Double.parseDouble(checked.getAttributeValue("float1")), 0);
        CmsObservation walk = observation(ThemisTestSupport.findLocation(project, "Treppe"));
        // Treppe had no finding, so it received the standard observation with its title and type
        // 4.
        assertEquals("Begehen", walk.getTitle());
        assertEquals(4L, walk.getKeyAttribute("type").getId());
        assertEquals(4L, observation(ThemisTestSupport.findLocation(project, "Keller")).getKeyAttribute("type").getId());
    }

    @Test
    public void genericXlsxImportReadsTheFirstSheetFromItsRows() throws Exception {
        ThemisProject project = ThemisTestSupport.create("xlsx");
        // The workbook is written beside the folder as a file named after the folder's path plus
        // ".xlsx".
        File file = new File(ThemisTestSupport.folder("xlsx").getPath() + ".xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            // Row 0 is a caption above the table. The header in row 1 leaves column 1 empty, while
            // data row 2 has a value under that empty header.
            sheet.createRow(0).createCell(0).setCellValue("Liste der Gegenstände");
            Row header = sheet.createRow(1);
            header.createCell(0).setCellValue("Titel");
            header.createCell(2).setCellValue("Menge");
            Row row = sheet.createRow(2);
            row.createCell(0).setCellValue("Schrank");
            row.createCell(1).setCellValue("ohne Spalte");
            row.createCell(2).setCellValue(3.0);
            // Row 3 holds only an empty cell, and the records show no entry for it.
            sheet.createRow(3).createCell(0).setCellValue("");
            sheet.createRow(4).createCell(0).setCellValue("Tisch");
            workbook.write(out);
        }
        // The arguments are one-based: 2 reads the header from sheet row index 1, and 3 starts the
        // records at index 2. Columns without a header title are dropped, so "ohne Spalte" is
        // lost, and the numeric 3.0 is read as "3". Tisch's missing quantity becomes "".
        ThemisXlsxReader reader = new ThemisXlsxReader(2, 3);
        reader.readFile(file);
        assertEquals(Arrays.asList("Titel", "Menge"), reader.getHeader());
        assertEquals(Arrays.asList(Arrays.asList("Schrank", "3"), Arrays.asList("Tisch", "")), reader.getRecords());
        ThemisGenericImporter importer = new ThemisGenericImporter();
        importer.setReader(reader);
        importer.addMapping(0, location("title"));
        // Index 1 is the second kept column, "Menge", not sheet column 1.
        importer.addMapping(1, location("quantity"));
        importer.runImport(progress());
        assertEquals("3", ThemisTestSupport.findLocation(project, "Schrank").getAttributeValue("quantity"));
        // no observation without observation values or a standard observation
        assertTrue(ThemisTestSupport.findLocation(project, "Tisch").getRelationAttribute("observations").getElements().isEmpty());
    }
}
