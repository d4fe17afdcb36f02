/*
 * Tests helpers of at.grid.util: Util's main and its string, hashing, date and compression
 * helpers, DataRecord's timestamp reading, the ETA updates of SimulationProgressListener, and the
 * cli Console's built-in commands. In the console tests, constructing a Console runs the whole
 * session, reading its input stream until it ends. One test feeds empty input and expects a clean
 * exit. The other runs the console on a daemon thread fed through a pipe by Typed, which returns
 * each command's output by waiting for the next prompt.
 */
package at.grid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.grid.TestSupport;
import at.grid.util.cli.CLIApplication;
import at.grid.util.cli.Console;
import at.grid.util.db.DataRecord;
import at.grid.util.model.SimulationProgressListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void utilMainPrintsTheSortedKeys() throws Exception {
        assertEquals("a\nc\nx\n", TestSupport.out(() -> Util.main(new String[0])));
    }

    @Test
    public void helpersTheJobsRestOn() throws Exception {
        // A single quote is doubled and the text wrapped in quotes.
        assertEquals("'O''Brien'", Util.toSqlString("O'Brien"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Util.md5("a"));
        // 2451545 is the Julian day number of 1 January 2000; the next line checks the way back.
        assertEquals(2451545, Util.dateToJulDay(Util.parseDate("01.01.2000", Util.DATE_READ, TimeZone.getDefault())));
        assertEquals(Util.parseDate("01.01.2000", Util.DATE_READ, TimeZone.getDefault()), Util.julDayToDate(2451545));
        assertEquals("text", Util.decompress(Util.compress("text")));
        assertEquals("a", Util.inflate(Util.deflate("a")));
        assertEquals("a".repeat(1000), Util.inflate(Util.deflate("a".repeat(1000))));
    }

    @Test
    public void dataRecordReadsATimestampWithWholeSeconds() throws Exception {
        HashMap<String, String> row = new HashMap<>();
        row.put("at", "2020-03-02 08:00:00");
        TimeZone tz = TimeZone.getDefault();
        // The stored form yyyy-MM-dd HH:mm:ss must give the same instant as the dotted form, both
        // read in the default time zone.
        assertEquals(Util.parseDate("02.03.2020 08:00:00", Util.DATETIME_READ, tz), new DataRecord(row).getDate("at", tz));
    }

    @Test
    public void progressListenerTakesProgressRightAfterPrepare() {
        SimulationProgressListener listener = new SimulationProgressListener() {
            public void etaUpdated(long eta) {
            }

            public void finished() {
            }

            public void progressUpdated() {
            }

            public void sendMessage(String message) {
            }
        };
        listener.prepare(0, 10);
        // No assertion: progress reported with no time passed since prepare must not throw.
        listener.progressChanged(0);
    }

    @Test
    public void progressListenerUpdatesTheEtaFromANonzeroStart() throws Exception {
        // An array, so the anonymous listener can count into it; a captured local must be
        // effectively final.
        int[] etaUpdates = {0};
        SimulationProgressListener listener = new SimulationProgressListener() {
            public void etaUpdated(long eta) {
                etaUpdates[0]++;
            }

            public void finished() {
            }

            public void progressUpdated() {
            }

            public void sendMessage(String message) {
            }
        };
        listener.prepare(100, 1000);
        // Over a second for one step: the speed is below one step a second, so the next update is one step on.
        Thread.sleep(1100);
        listener.progressChanged(101);
        listener.progressChanged(102);
        // One update at 101, and one at 102, the step that first update set as next.
        assertEquals(2, etaUpdates[0]);
    }

    /** A console of the cli framework, reading the lines typed into a pipe. */
    private static final class Typed {
        final PipedOutputStream keys = new PipedOutputStream();
        final ByteArrayOutputStream screen = new ByteArrayOutputStream();

        Typed(CLIApplication app) throws Exception {
            PipedInputStream in = new PipedInputStream(keys);
            PrintStream out = new PrintStream(screen, true);
            // Constructing the Console runs the session, so the thread does nothing else; as a
            // daemon, it cannot keep the JVM alive if the test ends while the console still waits
            // for input.
            Thread t = new Thread(() -> new Console(app, "demo") {
                @Override
                public InputStream getInputStream() {
                    return in;
                }

                @Override
                public PrintStream getOutputStream() {
                    return out;
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /** Types the line and returns what the console shows until its next prompt. */
        String type(String line) throws Exception {
            // Only output written after this line is typed counts.
            int from = screen.size();
            keys.write((line + "\n").getBytes());
            keys.flush();
            // Up to 100 polls 50 ms apart, about five seconds, before giving up; the six-character
            // prompt is cut from the result.
            for (int i = 0; i < 100; i++) {
                String s = screen.toString().substring(from);
                if (s.endsWith("demo> ")) {
                    return s.substring(0, s.length() - 6);
                }
                Thread.sleep(50);
            }
            throw new AssertionError("no prompt after " + line);
        }
    }

    @Test(timeout = 10000)
    public void cliConsoleEndsAsExitDoesAtTheEndOfItsInput() throws Exception {
        String out = TestSupport.out(() -> assertEquals(0, TestSupport.exitStatus(() -> new Console(new CLIApplication() {
        }, "demo") {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(new byte[0]);
            }
        })));
        // Empty input shows one prompt, then the termination message, and exits with status 0.
        assertEquals("demo> ... terminating!\n", out);
    }

    @Test
    public void cliBuiltInCommandsThroughTheConsole() throws Exception {
        File dir = tmp.newFolder("work");
        new File(dir, "sub").mkdir();
        // The macro's first line starts with #, and the expected output of :setup below echoes
        // only pwd and its result.
        Files.write(new File(dir, "setup.mc").toPath(), "# macro\npwd\n".getBytes());
        CLIApplication app = new CLIApplication() {
        };
        Typed console = new Typed(app);
        // An empty line goes first, so the console's start-up prompt is passed before any command
        // whose output is checked.
        console.type("");
        console.type("cd " + dir.getAbsolutePath());
        assertEquals(dir.getAbsolutePath() + "\n", console.type("pwd"));
        console.type("cd sub");
        assertEquals(new File(dir, "sub").getAbsolutePath() + "\n", console.type("pwd"));
        console.type("cd ..");
        assertEquals("        setup.mc\n  [dir] sub\n\n", console.type("ls"));
        assertEquals("pwd\n" + dir.getAbsolutePath() + "\n", console.type(":setup"));
        assertTrue(console.type("help").contains("RUNMACRO | RM"));
        assertTrue(console.type("help cd").startsWith("CD\nChange the current directory"));
        assertTrue(console.type("cd /?").startsWith("CD <new_directory>"));
        assertTrue(console.type("cd").startsWith("ERROR! Insufficient number of arguments."));
        assertEquals("ERROR! 'nowhere' is not a valid directory\n", console.type("cd nowhere"));
        assertEquals("ERROR! Command not found: frobnicate\n", console.type("frobnicate"));
        // rm is the short form of RUNMACRO listed by help, so it looks for a macro file instead of
        // removing one.
        assertTrue(console.type("rm missing").startsWith("ERROR! Cannot find macro file"));
    }
}
