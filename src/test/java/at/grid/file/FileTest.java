/*
 * Tests the text-file parser, the line-following file observer and the extension filter through
 * their public calls, on files written into a JUnit temporary folder that is removed after each
 * test. The parser test writes an include file and a main file, reads once, then queries keywords
 * and a table. The observer test runs the observer as a thread and polls for the lines it reports.
 */
package at.grid.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 under the temporary folder and returns the file, so the rule
     * removes it after the test.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void parserReadsKeywordsTablesCommentsAndIncludes() throws Exception {
        // Included file: a decimal keyword and a two-column table whose second row uses "-" for a
        // missing value.
        write("part.txt", "Depth = 2.5\nrows table(day,count)\n01.02.2003 7\n02.02.2003 -\nrows.end\n");
        // Main file: three comment styles (the "a: 1" inside the block comment must not become a
        // keyword), a colon after a keyword, a quoted value with a space, and an include by
        // relative name.
        FileParser p = new FileParser(write("main.txt", "# comment\n// comment\n/* block\n a: 1 */\n"
                + "Title: \"two words\"\nfile.include part.txt\nCount 42\nempty nan\n"));
        p.read();
        // Keyword lookup ignores case, since the file wrote "Title", "Depth" and "Count".
        assertEquals("two words", p.getStringValue("TITLE"));
        assertEquals(2.5, p.getDoubleValue("depth"), 0);
        assertEquals(42, p.getIntegerValue("count"));
        // "nan" reads as NaN, and a missing keyword asked for with a default returns that default
        // instead of throwing.
        assertTrue(Double.isNaN(p.getDoubleValue("empty")));
        assertEquals(-1, p.getDoubleValue("missing", -1), 0);
        assertFalse(p.hasKeyword("a"));
        DataTable t = p.getTable("rows");
        assertEquals(2, t.getNoOfRows());
        // Column names also ignore case: row 0 of COUNT holds 7.
        assertEquals(7, t.getInteger("COUNT", 0));
        assertTrue(Double.isNaN(t.getDouble(1, 1)));
        // The day 01.02.2003 read in UTC gives Julian day number 2452672.
        assertEquals(2452672, t.getJulianDay("day", 0, TimeZone.getTimeZone("UTC")));
        // getFirstRow returns a zero-based index: 7 is in row 0, so adding 1 gives 1.
        assertEquals(1, t.getFirstRow("count", 7) + 1);
        try {
            p.getStringValue("missing");
            fail("missing keyword found");
        } catch (FileParsingException expected) {
        }
        try {
            p.getIntegerValue("title");
            fail("text read as a number");
        } catch (FileParsingException expected) {
            assertTrue(expected.getMessage().contains("two words"));
        }
    }

    @Test
    public void parserRefusesBadLinesAndTables() throws Exception {
        // A keyword without a value, a keyword with two values and a table row with fewer cells
        // than columns must each fail the read with an IOException naming the file.
        for (String text : new String[] {"key\n", "key 1 2\n", "t table(a,b)\n1\nt.end\n"}) {
            try {
                new FileParser(write("bad.txt", text)).read();
                fail("accepted: " + text);
            } catch (java.io.IOException expected) {
                assertTrue(expected.getMessage().contains("bad.txt"));
            }
        }
    }

    @Test
    public void observerPassesEachLineToItsListener() throws Exception {
        File f = new File(tmp.getRoot(), "log/out.txt");
        FileObserver observer = new FileObserver(f);
        // Building the observer already creates the file and its missing "log" folder.
        assertTrue(f.isFile());
        List<String> lines = new CopyOnWriteArrayList<String>();
        observer.registerListener((o, line) -> lines.add(line));
        observer.start();
        try (FileWriter w = new FileWriter(f)) {
            w.write("first\nsecond\n");
        }
        // Polls at most 50 times 100 ms, five seconds in all, until both lines have arrived.
        for (int i = 0; i < 50 && lines.size() < 2; i++) {
            Thread.sleep(100);
        }
        observer.stopRunning();
        observer.join(3000);
        assertEquals(2, lines.size());
        assertEquals("second", lines.get(1));
        assertFalse(observer.isRunning());
    }

    @Test
    public void extensionFilterAcceptsListedExtensionsAndFolders() throws Exception {
        // "CSV" still matches "a.csv"; folders pass whatever their name.
        FileExtensionFilter filter = new FileExtensionFilter("txt,CSV", "Text");
        assertTrue(filter.accept(new File("a.csv")));
        assertTrue(filter.accept(tmp.getRoot()));
        assertFalse(filter.accept(new File("a.png")));
    }
}
