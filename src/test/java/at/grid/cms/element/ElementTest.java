/*
 * Works through the element model on a fresh application per test: attributes of several kinds,
 * relations, keytables, trash and removal, then uploads, XML export and import from XML with a zip
 * of files. Each element is saved, loaded back by id and checked against what was set, so the
 * checks go through storage and not through the objects in memory.
 */
package at.grid.cms.element;

import static org.junit.Assert.*;

import at.grid.cms.CmsApplication;
import at.grid.cms.CmsTests;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.cms.util.ExportXml;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElementTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void elementsAttributesAndKeytablesAreSavedLoadedAndRemoved() throws Exception {
        // Each test starts an application on a database of its own with uploads below the
        // temporary folder.
        CmsApplication app = CmsTests.start(tmp.getRoot());
        CmsUser admin = app.getAdminUser();
        CmsElement anna = app.createElement("person", admin);
        anna.setAttributeValue("name", "Anna");
        anna.setAttributeValue("age", "33");
        anna.setAttributeValue("height", "1.7");
        anna.setAttributeValue("born", "01.02.1990");
        anna.setAttributeValue("active", "true");
        // The salutation is set by its keytable term, and the skills by several terms at once.
        anna.setAttributeValueByTerm("salutation", "Frau");
        anna.setAttributeMultikeyTerms("skills", new String[] {"Java", "XML"});
        assertTrue(anna.save());
        CmsElement bert = app.createElement("person", admin);
        bert.setAttributeValue("name", "Bert");
        bert.getRelationAttribute("friends").add(anna);
        // bert is saved after anna, so anna already has an id when the relation is stored.
        assertTrue(bert.save());

        CmsElement loaded = app.loadElement(anna.getId(), admin);
        assertEquals("Anna", loaded.getTitle());
        assertEquals(33, loaded.getAttributeValueInt("age"));
        assertEquals(1.7f, loaded.getAttributeValueFloat("height"), 0.001);
        // Read back, the float keeps 1.7 and formats with a decimal comma; the date gains a time
        // of midnight.
        assertEquals("1,7", loaded.getAttribute("height").getFormattedValue());
        assertEquals("01.02.1990 00:00:00", loaded.getAttributeValue("born"));
        assertTrue(loaded.getBooleanAttribute("active").isSet());
        assertEquals("Frau", loaded.getAttributeValue("salutation"));
        assertEquals(Arrays.asList("Java", "XML"), Arrays.asList(loaded.getAttributeMultikeyValues("skills")));
        // The number attribute is not set here, yet it reads 1 for the first saved person and 2
        // for the second.
        assertEquals(1, loaded.getAttributeValueLong("number"));
        assertEquals(2, app.loadElement(bert.getId(), admin).getAttributeValueLong("number"));
        assertEquals(Arrays.asList(anna.getId()), app.loadElement(bert.getId(), admin).getRelationAttribute("friends").getElementIds());

        Keytable salutation = app.getKeytable("salutation");
        // The term is added under key 3 for language de; saving and loading again lets the checks
        // see what load brings back.
        salutation.addTerm(3, "de", "Divers");
        salutation.addName("de", "Anrede");
        salutation.save();
        salutation.load();
        assertEquals("Divers", salutation.getTerm(3, "de"));
        assertEquals("Anrede", salutation.getName("de"));
        assertTrue(salutation.toXML().contains("Divers"));

        // A trashed element can still be loaded and reports isTrash.
        loaded.moveToTrash();
        assertTrue(app.loadElement(anna.getId(), admin).isTrash());
        // the last friend is found behind a trashed one
        CmsElement carl = app.createElement("person", admin);
        carl.setAttributeValue("name", "Carl");
        assertTrue(carl.save());
        bert.getRelationAttribute("friends").add(carl);
        assertTrue(bert.save());
        // getLastElement gives the friend added last, Carl, though the trashed anna stands before
        // him.
        assertEquals("Carl", app.loadElement(bert.getId(), admin).getRelationAttribute("friends").getLastElement().getTitle());
        // remove deletes the element for good, unlike the trash.
        loaded.remove();
        assertFalse(app.hasElement(anna.getId()));
    }

    @Test
    public void uploadsGoToTheUploadLocationAndElementsToXmlAndBack() throws Exception {
        CmsApplication app = CmsTests.start(tmp.getRoot());
        CmsUser admin = app.getAdminUser();
        File report = tmp.newFile("report.txt");
        Files.write(report.toPath(), "report".getBytes());
        CmsElement anna = app.createElement("person", admin);
        anna.setAttributeValue("name", "Anna");
        UploadItem item = anna.getUploadAttribute("files").addUpload(report);
        assertTrue(anna.save());
        // The copy goes to upload/person/, named by the upload item's id and the original file
        // name; the original file stays where it was.
        File stored = new File(tmp.getRoot(), "upload/person/" + item.getId() + "_report.txt");
        assertEquals("report", new String(Files.readAllBytes(stored.toPath())));
        assertTrue(report.exists());
        assertEquals(stored, app.loadElement(anna.getId(), admin).getUploadAttribute("files").getFirstUploadItemFile());
        CmsElement bert = app.createElement("person", admin);
        bert.setAttributeValue("name", "Bert");
        bert.getRelationAttribute("friends").add(anna);
        bert.save();

        // Exporting bert also exports the friend it relates to, so two person elements come out,
        // anna second.
        Element export = ExportXml.export(app, Arrays.asList(bert.getId()), admin);
        assertEquals(2, export.getChildren("person").size());
        assertEquals("Anna", ((Element) export.getChildren("person").get(1)).getChild("data").getChildText("name"));

        // The zip holds the file under the stored name, from which the import takes the upload's
        // content.
        File zip = tmp.newFile("anna.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(stored.getName()));
            out.write("report".getBytes());
        }
        Document xml = new SAXBuilder().build(new java.io.StringReader(app.loadElement(anna.getId(), admin).toXML()));
        CmsElement imported;
        try (ZipFile in = new ZipFile(zip)) {
            // The zip is closed once the element is created, before it is saved.
            imported = app.createElement(xml, admin, in);
        }
        assertTrue(imported.save());
        CmsElement copy = app.loadElement(imported.getId(), admin);
        // The import makes a new element with its own id and its own copy of the file, with the
        // same content.
        assertNotEquals(anna.getId(), copy.getId());
        assertEquals("Anna", copy.getTitle());
        File copied = copy.getUploadAttribute("files").getFirstUploadItemFile();
        assertEquals("report", new String(Files.readAllBytes(copied.toPath())));
        assertNotEquals(stored, copied);
    }
}
