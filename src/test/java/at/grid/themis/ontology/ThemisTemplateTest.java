/*
 * Tests how template catalogues reach a project. A licence edition brings its bundled spreadsheet
 * or zip archive when a project is created, Unpacker loads named templates, and
 * TemplateReaderOldVersions reads version 3 and 2.2 XML and spreadsheets, overwriting templates
 * only after the dialog confirms. Further tests cover location groups being moved,
 * TemplateDescription resource and licence lookups, and the demo projects listed in templates.xml.
 * The catalogue helper flattens the template tree into sorted text lines so that a whole catalogue
 * can be compared in one assertion. tearDown restores the default dialog and clears the edition,
 * because APP and LICENSE are static and shared.
 */
package at.grid.themis.ontology;

import static at.grid.themis.ontology.ThemisTestSupport.APP;
import static at.grid.themis.ontology.ThemisTestSupport.LICENSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.communication.ThemisDefaultDialog;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.themis.ontology.template.TemplateManager;
import at.grid.themis.ontology.template.TemplateReaderOldVersions;
import at.grid.themis.ontology.template.Unpacker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.NodeList;

/** Template catalogues: the editions' bundled spreadsheets and archive, Unpacker, old template files, descriptions. */
public class ThemisTemplateTest {

    @After
    public void tearDown() {
        // A test may replace the dialog with one that always confirms; without this the next test
        // would inherit it.
        APP.setThemisDialog(new ThemisDefaultDialog());
        LICENSE.setEdition(null);
        ThemisTestSupport.closeProject();
    }

    /** A new project of the licence edition, created at the special application level. */
    private static ThemisProject create(String edition) {
        // Level and edition are set before createProject, because the edition's templates are
        // brought in when the project is created.
        LICENSE.setLevel(ThemisLicense.SPECIALAPPLICATION);
        LICENSE.setEdition(edition);
        return APP.createProject(ThemisTestSupport.folder("edition"), null, true);
    }

    /** "location template: observation template [measure template: measure]" lines of all groups. */
    private static List<String> catalogue(ThemisProject project) {
        TemplateManager templates = project.getTemplateManger();
        List<String> lines = new ArrayList<>();
        // Goes from group to its location templates, then to the observation templates for that
        // group and location, then to their measures. Only a full chain that ends in a measure
        // gives a line, so templates without a group or without a measure do not show.
        for (DataRecord group : templates.getLocationGroups(TemplateManager.ALL_GROUPS)) {
            for (DataRecord location : templates.getLocationTemplates(group.getLong("meta_id"))) {
                for (DataRecord observation : templates.getObservationTemplates(group.getLong("meta_id"), location.getLong("meta_id"))) {
                    for (DataRecord measure : templates.getMeasureTemplates(observation.getLong("meta_id"))) {
                        // The measure's text is read from the loaded element's "measure"
                        // attribute.
                        CmsElement element = project.loadElement(measure.getLong("meta_id"), project.getUser());
                        lines.add(group.get("meta_title") + "/" + location.get("meta_title") + ": " + observation.get("meta_title")
                                + " [" + measure.get("meta_title") + ": " + element.getAttributeValue("measure") + "]");
                    }
                }
            }
        }
        // Sorted, so the comparison does not depend on the order the queries return.
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void specialEditionStartsItsProjectFromTheBundledSpreadsheet() {
        ThemisProject project = create("Brandschutzbuch");
        assertEquals(ThemisLicense.SPECIALAPPLICATION, ThemisLicense.getLicenseLevel(APP));
        assertEquals(List.of(
                "Brandschutz/Brandschutztür: Tür schließt nicht selbsttätig [Türschließer einstellen: Türschließer einstellen.]",
                "Brandschutz/Feuerlöscher: Prüfplakette abgelaufen [Feuerlöscher warten lassen: Feuerlöscher warten lassen.]"),
                catalogue(project));
        assertEquals(Collections.singleton("Wartungsfirma"), project.getTemplateManger().loadExistingContacts().keySet());
        // The leading space and the lower case in " brandschutz" still find the group
        // 'Brandschutz'.
        assertEquals(List.of(project.getTemplateManger().getLocationGroups(0).get(0).getLong("meta_id")),
                project.getTemplateManger().getLocationGroupId(" brandschutz"));
    }

    @Test
    public void zipTestEditionImportsTheTemplateArchive() {
        ThemisProject project = create("ZIP-TEST");
        assertEquals(List.of(
                "Arbeitssicherheit/Erste-Hilfe-Kasten: Verbandsmaterial abgelaufen [Verbandsmaterial ersetzen: Verbandsmaterial ersetzen.]",
                "Arbeitssicherheit/Fluchtweg: Fluchtweg verstellt [Fluchtweg freiräumen: Fluchtweg freiräumen.]"),
                catalogue(project));
    }

    @Test
    public void unpackerLoadsOnlyItsNamedTemplatesBesideExistingOnes() {
        ThemisProject project = ThemisTestSupport.create("unpacker");
        // a location template without group is there already
        CmsElement loose = project.createElement("locationtemplate");
        loose.setAttributeValue("title", "Sonstiges");
        assertTrue(loose.save());
        Unpacker unpacker = new Unpacker();
        unpacker.loadTemplate(Unpacker.PROJECT_BRANDSCHUTZ_MANGEL);
        // PROJECT_BRANDSCHUTZ_MANGEL adds nothing that reaches the catalogue.
        assertTrue(catalogue(project).isEmpty());
        unpacker.loadTemplate(Unpacker.TEMPLATE_BRANDSCHUTZ_KATALOG);
        // Only the catalogue template adds the two lines.
        assertEquals(2, catalogue(project).size());
        assertTrue(catalogue(project).get(0).startsWith("Brandschutzkatalog/Rauchmelder: Rauchmelder fehlt"));
        assertEquals(3, unpacker.getProjektvorlagen().size());
    }

    private static File xml(String name, String content) throws Exception {
        File folder = ThemisTestSupport.folder("xml");
        folder.mkdirs();
        File file = new File(folder, name);
        // Files.write truncates an existing file, so the second "v3.xml" replaces the first one.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The two %s are the icon file and the location's description. The last observation stands
     * outside any location and serves to check observation templates with no location.
     */
    private static final String V3 = "<templates version='3.0'><locationgroup>Sanitär</locationgroup>"
            + "<location title='Waschbecken' group='Sanitär' code='WB' icon_file='%s' icon_title='Wasser'><description>%s</description>"
            + "<observation title='tropft' type='Leck' responsible='Installateur' duedate=''><info>Hahn tropft</info>"
            + "<measure title='Dichtung'>Dichtung tauschen</measure></observation></location>"
            + "<observation title='Allgemein' duedate=''><info>ohne Gegenstand</info></observation></templates>";

    @Test
    public void oldTemplateFilesAreReadAndOverwrittenOnlyWhenConfirmed() throws Exception {
        ThemisProject project = ThemisTestSupport.create("oldtemplates");
        File first = xml("v3.xml", String.format(V3, "wasser.png", "Becken"));
        // The icon file is put next to the XML file, and icon_title 'Wasser' becomes the title of
        // the icon relation.
        Files.copy(ThemisTestSupport.image().toPath(), new File(first.getParentFile(), "wasser.png").toPath());
        new TemplateReaderOldVersions().loadTemplatesXlSv1(first);
        assertEquals(List.of("Sanitär/Waschbecken: tropft [Dichtung: Dichtung tauschen]"), catalogue(project));
        DataRecord basin = project.getTemplateManger().getLocationTemplates(project.getTemplateManger().getLocationGroupId("Sanitär").get(0)).get(0);
        CmsElement basinTemplate = project.loadElement(basin.getLong("meta_id"), project.getUser());
        assertEquals("Wasser", basinTemplate.getRelationAttribute("icon").getFirstElement().getTitle());
        // The type 'Leck' is expected as a term in the observationtype key table.
        assertTrue(project.getKeytable("observationtype").getId("Leck") >= 0);
        // The (-1, -1) query finds the one observation outside any location, 'Allgemein'.
        assertEquals(1, project.getTemplateManger().getObservationTemplates(-1, -1).size());

        // the same templates again: kept when the question is declined, overwritten when confirmed
        File second = xml("v3.xml", String.format(V3, "../wasser.png", "Becken neu"));
        new TemplateReaderOldVersions().loadTemplatesXlSv1(second);
        // The default dialog does not confirm, so the old description stays.
        assertEquals("Becken", project.loadElement(basin.getLong("meta_id"), project.getUser()).getAttributeValue("description"));
        APP.setThemisDialog(new ThemisDefaultDialog() {
            @Override
            public boolean showConfirmDialog(String msg) {
                return true;
            }
        });
        new TemplateReaderOldVersions().loadTemplatesXlSv1(second);
        assertEquals("Becken neu", project.loadElement(basin.getLong("meta_id"), project.getUser()).getAttributeValue("description"));
        // Overwriting replaces the template rather than adding a second one.
        assertEquals(1, catalogue(project).size());

        // version 2.2: the description is an attribute, the observation title its text
        new TemplateReaderOldVersions().loadTemplatesXlSv1(xml("v2.xml",
                "<templates><location title='Spiegel' group='Sanitär' description='blind'><observation>beschlagen</observation></location></templates>"));
        // The 2.2 file has no version attribute and is read in the older form.
        DataRecord mirror = project.getTemplateManger().getLocationTemplates(-1).get(0);
        assertEquals("blind", project.loadElement(mirror.getLong("meta_id"), project.getUser()).getAttributeValue("description"));
        assertEquals("beschlagen", project.getTemplateManger().getObservationTemplates(-1, mirror.getLong("meta_id")).get(0).get("meta_title"));

        // a spreadsheet location before any group row belongs to no group
        File sheet = new File(ThemisTestSupport.folder("sheet").getPath() + ".xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(sheet)) {
            // A single row whose first cell is "g" and second is "Ablage", with no group row above
            // it.
            Row row = workbook.createSheet().createRow(11);
            row.createCell(0).setCellValue("g");
            row.createCell(1).setCellValue("Ablage");
            workbook.write(out);
        }
        new TemplateReaderOldVersions().loadTemplatesXlSv1(sheet);
        assertEquals(2, project.getTemplateManger().getLocationTemplates(-1).size());
        // The missing group name does not create a group called "null".
        assertTrue(project.getTemplateManger().getLocationGroupId("null").isEmpty());
    }

    private static CmsElement group(ThemisProject project, String title, long parent) {
        CmsElement group = project.createElement("locationgroup");
        group.setAttributeValue("title", title);
        // 0 is passed for top-level groups and a group id for subgroups.
        group.getLongAttribute("parentgroup").setValue(parent);
        assertTrue(group.save());
        return group;
    }

    @Test
    public void movedLocationGroupTakesItsSubgroupsAlong() {
        ThemisProject project = ThemisTestSupport.create("groups");
        CmsElement house = group(project, "Haus", 0);
        CmsElement floor = group(project, "Geschoss", house.getId());
        CmsElement room = group(project, "Raum", floor.getId());
        CmsElement yard = group(project, "Hof", 0);
        // Reloaded so the change is made to the stored state of the floor group.
        CmsElement moved = ThemisTestSupport.reload(project, floor);
        moved.getLongAttribute("parentgroup").setValue(yard.getId());
        assertTrue(moved.save());
        // the subgroup's title path follows the move
        assertEquals("Hof / Geschoss / Raum", ((CmsElement) ThemisTestSupport.reload(project, room)).getAttributeValue("groupfullname"));
    }

    @Test
    public void templateDescriptionsFindTheirFilesAndLicenceModules() {
        ThemisTestSupport.create("descriptions");
        TemplateDescription description = new TemplateDescription("Arbeitssicherheit", "projektvorlage_vds_arbeitssicherheit");
        // The Arbeitssicherheit template is found as a file but not as a zip, while "test_vorlage"
        // has a zip.
        assertNotNull(description.getURL());
        assertNull(description.getURLzip());
        assertNotNull(new TemplateDescription("Test", "test_vorlage").getURLzip());
        assertTrue(description.checkLicense());
        // Without a licence tag the check passes; with the tag 'vorlagen' it passes only once the
        // edition includes that module.
        description.licensetag = "vorlagen";
        assertFalse(description.checkLicense());
        LICENSE.setEdition("Vollversion", "vorlagen");
        assertTrue(description.checkLicense());
        assertEquals("Keine Vorlage", TemplateDescription.createNoSource().toString());
        assertEquals("Vorlage aus Datei", TemplateDescription.createFileSource().title);
    }

    @Test
    public void demoProjectsNamedInTemplatesXmlOpen() throws Exception {
        // templates.xml is read from the resources, and each projekt element's file attribute plus
        // ".zip" names an archive.
        NodeList projects = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ThemisApplication.class.getResourceAsStream("media/vorlagen/templates.xml")).getElementsByTagName("projekt");
        assertTrue(projects.getLength() > 0);
        for (int i = 0; i < projects.getLength(); i++) {
            String file = projects.item(i).getAttributes().getNamedItem("file").getNodeValue() + ".zip";
            File target = ThemisTestSupport.folder("demo");
            try (InputStream in = ThemisApplication.class.getResourceAsStream("media/vorlagen/" + file);
                    ZipInputStream zip = new ZipInputStream(in)) {
                // Files.copy reads the zip stream only up to the end of the current entry. A
                // folder entry must come before the files in it, or the copy fails.
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    File out = new File(target, entry.getName());
                    if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        Files.copy(zip, out.toPath());
                    }
                }
            }
            File[] folders = target.listFiles();
            // The archive must unpack into exactly one top-level folder, which is the project.
            assertEquals(1, folders.length);
            ThemisProject project = APP.loadProject(folders[0], true, false, null, null);
            assertTrue(project.isOpen());
            assertEquals(1, project.getLocationCount());
            assertFalse(catalogue(project).isEmpty());
            // Each demo project is closed before the next one is opened.
            project.close();
        }
    }
}
