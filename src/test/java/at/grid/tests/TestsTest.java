/*
 * Runs the main methods of small tools and checks what they print or write: dates parsed in
 * several time zones, a compression round trip, XML size scaling and a file tree window. Tools
 * that read fixed folders get their input written there first, and the folder is deleted
 * afterwards. Windows are disposed after each test.
 */
package at.grid.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.grid.TestSupport;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.After;
import org.junit.Test;

public class TestsTest {

    @After
    public void closeWindows() {
        TestSupport.disposeAll();
    }

    @Test
    public void testsMainParsesInSeveralZones() throws Exception {
        String out = TestSupport.out(() -> Tests.main(new String[0]));
        assertEquals(5, out.split("\n").length);
        assertTrue(out, out.startsWith("20170702000000 -> "));
    }

    @Test
    public void testCompressMainRoundTrips() throws Exception {
        String out = TestSupport.out(() -> TestCompress.main(new String[0]));
        String[] lines = out.split("\n");
        // The second printed line must read 294, and the restored XML text must follow it.
        assertEquals("294", lines[1]);
        assertTrue(out, out.contains("\n294\n<xml><code>Dies ist"));
    }

    @Test
    public void micMacXmlMainScalesTheSizes() throws Exception {
        // MicMacXml reads from temp/class under this folder and writes to out40 beneath it.
        File dir = new File("C:");
        File in = new File(dir, "temp/class");
        in.mkdirs();
        try {
            Files.write(new File(in, "PC1.xml").toPath(), "<x><Sz>1001 750</Sz><Offset>10 20</Offset></x>".getBytes());
            Files.write(new File(in, "MTDOrtho.xml").toPath(), "<x><NombrePixels>500 250</NombrePixels></x>".getBytes());
            // A file with neither tag is not written out, so out40 must end up with exactly two
            // files.
            Files.write(new File(in, "other.xml").toPath(), "<x/>".getBytes());
            MicMacXml.main(new String[0]);
            String pc = new String(Files.readAllBytes(new File(in, "out40/PC1.xml").toPath()));
            // Sizes are scaled by 0.4: 1001 750 becomes 400 300, with the fraction of 400.4
            // dropped, 10 20 becomes 4 8, and 500 250 becomes 200 100.
            assertTrue(pc, pc.contains("<Sz>400 300</Sz>") && pc.contains("<Offset>4 8</Offset>"));
            String mtd = new String(Files.readAllBytes(new File(in, "out40/MTDOrtho.xml").toPath()));
            assertTrue(mtd, mtd.contains("<NombrePixels>200 100</NombrePixels>"));
            assertEquals(2, new File(in, "out40").list().length);
        } finally {
            at.grid.util.Util.delete(dir);
        }
    }

    @Test
    public void fileTreeShowsTheHomeFolder() throws Exception {
        FileTree.main(new String[0]);
        FileTree frame = TestSupport.window(FileTree.class, f -> true);
        // The content pane's first component is a scroll pane, and its viewport holds the tree.
        JTree tree = (JTree) ((javax.swing.JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
        TreeModel model = tree.getModel();
        File home = new File(System.getProperty("user.home"));
        assertEquals(home, model.getRoot());
        // The model's nodes are File objects, so the home folder's child count must equal the
        // number of entries File.list gives for it.
        assertEquals(home.list().length, model.getChildCount(home));
    }
}
