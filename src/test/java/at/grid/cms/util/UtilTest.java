/*
 * Checks helpers outside the element model: exporting the ontology to TSV files, zipping an SQL
 * dump, watching a folder for new files, and copying, moving, zipping and deleting files. The
 * tests work in a temporary folder. The folder observer runs on its own thread, and the test waits
 * for it with short sleeps.
 */
package at.grid.cms.util;

import static org.junit.Assert.*;

import at.grid.cms.CmsApplication;
import at.grid.cms.CmsTests;
import at.grid.cms.OntologyFileAccessImpl;
import at.grid.cms.element.CmsElement;
import at.grid.cms.observer.FolderObserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void ontologyStructureAndRelationsGoToTsvFiles() throws Exception {
        CmsApplication app = CmsTests.start(tmp.getRoot());
        File structure = tmp.newFile("structure.tsv");
        File relations = tmp.newFile("relations.tsv");
        OntologyExporter.exportOntologyStructure(app, structure);
        OntologyExporter.getRelations(app, relations);
        String tsv = read(structure);
        // The structure file starts with a header row of German column names, and the person
        // attribute name must appear in the group main.
        assertTrue(tsv, tsv.startsWith("Zeile\tElementtyp\tAttributgruppe\tAttribut Label\tAttribut Code\tAttribut Typ\tPflichtfeld\n"));
        assertTrue(tsv, tsv.contains("\tperson\tmain\tName\tname\t"));
        // The relations file lists the friends relation from person to person with the label
        // Freunde and the marker [n].
        assertTrue(read(relations), read(relations).contains("\tperson\tperson\tfriends\tFreunde\t[n]\n"));
    }

    @Test
    public void sqlDumpIsZipped() throws Exception {
        CmsApplication app = CmsTests.start(tmp.getRoot());
        CmsElement anna = app.createElement("person", app.getAdminUser());
        anna.setAttributeValue("name", "Anna Dump");
        anna.save();
        File dump = new File(tmp.getRoot(), "dump/cms.sql");
        // The dump is written to dump/cms.sql and returned zipped. The plain SQL file must be
        // gone, and the zip entry cms.sql must hold both table definitions and the saved data.
        File zip = app.getDatastorage().createSqlDump(dump, app.getFileAccess());
        assertFalse(dump.exists());
        try (ZipFile in = new ZipFile(zip)) {
            String sql = new String(in.getInputStream(in.getEntry("cms.sql")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(sql.contains("CREATE") && sql.contains("Anna Dump"));
        }
    }

    @Test
    public void folderObserverReportsNewFiles() throws Exception {
        File folder = new File(tmp.getRoot(), "inbox");
        Files.createDirectories(folder.toPath());
        // old.txt exists before the observer starts, so it must not be reported as new.
        Files.write(new File(folder, "old.txt").toPath(), new byte[0]);
        // A copy-on-write list, because the listener adds to it from the observer thread while the
        // test thread reads it.
        List<String> reported = new CopyOnWriteArrayList<String>();
        FolderObserver observer = new FolderObserver(folder);
        observer.registerListener((source, files) -> reported.addAll(files));
        observer.start();
        // Waiting until the observer runs ensures that new.txt is created after the observer is
        // running.
        while (!observer.isRunning()) {
            Thread.sleep(10);
        }
        Files.write(new File(folder, "new.txt").toPath(), new byte[0]);
        // Polls up to 100 times at 50 ms intervals, about 5 seconds in all, for the report.
        for (int i = 0; i < 100 && reported.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Stops the observer, then waits up to 5 seconds for its thread to end. Only new.txt may
        // have been reported, but both files are counted.
        observer.stopRunning();
        observer.join(5000);
        assertEquals(List.of("new.txt"), reported);
        assertTrue(observer.isTerminated());
        assertEquals(2, observer.getNumberOfFiles());
    }

    @Test
    public void fileAccessCopiesMovesZipsAndDeletes() throws Exception {
        OntologyFileAccessImpl files = new OntologyFileAccessImpl();
        File source = tmp.newFile("a.txt");
        Files.write(source.toPath(), "abc".getBytes());
        File copy = new File(tmp.getRoot(), "sub/b.txt");
        // Copying creates the missing sub folder. A missing source makes copy return false.
        assertTrue(files.copy(source, copy));
        assertEquals("abc", read(copy));
        assertFalse(files.copy(new File(tmp.getRoot(), "missing"), new File(tmp.getRoot(), "d.txt")));
        File moved = new File(tmp.getRoot(), "c.txt");
        assertTrue(files.move(copy, moved));
        assertFalse(copy.exists());
        File zip = new File(tmp.getRoot(), "c.zip");
        // zipFile returns null on success and a non-null result when the source is missing. The
        // entry is read back under the name themis.h2.db.
        assertNull(files.zipFile(moved, zip));
        try (ZipFile in = new ZipFile(zip)) {
            assertEquals("abc", new String(in.getInputStream(in.getEntry("themis.h2.db")).readAllBytes()));
        }
        assertNotNull(files.zipFile(new File(tmp.getRoot(), "missing"), zip));
        assertTrue(files.delete(moved));
        assertFalse(moved.exists());
    }
}
