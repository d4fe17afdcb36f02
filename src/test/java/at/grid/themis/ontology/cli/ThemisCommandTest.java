/*
 * Drives ThemisCommand as a user would: lines typed into its console through System.in and read
 * back from System.out, single commands passed to its constructor, and in one test a separate JVM.
 * A logging Handler on the project's logger collects messages, because import, export and run
 * report there rather than on the console. console() splits the captured output at each prompt, so
 * element i is the answer to the i-th typed line. Helpers build source projects and archives
 * through the model for the import and export checks. tearDown detaches the handler and closes any
 * open project.
 */
package at.grid.themis.ontology.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisCommand;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisTestSupport;
import at.grid.themis.ontology.license.ThemisLicense;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ThemisCommand as a user runs it: lines typed into its console, or one command given to it. The
 * tests begin behind the licence check (the test licence at the level a test sets); the program
 * itself, with no licence stored, refuses. Paths are given relative to the working directory, in
 * lower case: the command parser lower-cases arguments and reads a leading slash as a flag.
 */
public class ThemisCommandTest {

    private static final File HOME = ThemisTestSupport.HOME;
    private static final ThemisApplication APP = ThemisTestSupport.APP;
    /**
     * Must match the console's prompt exactly, since answers are found by splitting the output on
     * it.
     */
    private static final String PROMPT = "THEMIS " + ThemisProject.VERSION + "> ";

    /** What the commands and the model log; import, export and run report there. */
    private final List<String> logged = Collections.synchronizedList(new ArrayList<>());
    /**
     * One handler per test instance. It records only the raw message text, into a synchronized
     * list because the console thread logs while the test thread reads.
     */
    private final Handler log = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void setUp() {
        // Attached before each test and removed in tearDown, so handlers of earlier test instances
        // do not keep collecting.
        APP.getProject().getLogger().addHandler(log);
    }

    @After
    public void tearDown() {
        APP.getProject().getLogger().removeHandler(log);
        ThemisTestSupport.closeProject();
    }

    private boolean logged(String message) {
        // Substring match, because the logged messages carry full file paths around the part
        // checked.
        return logged.stream().anyMatch(m -> m.contains(message));
    }

    /**
     * Types the lines into a new ThemisCommand's console on System.in, and waits until it asks
     * for the next one. Element i of the answer is what the console printed for line i.
     */
    private static String[] console(String... lines) throws InterruptedException {
        // Joined with "\n" plus a final "\n", so the last line is submitted too.
        byte[] typed = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
        // after the lines the input does not end: the console waits, as it does in a terminal
        InputStream input = new SequenceInputStream(new ByteArrayInputStream(typed), new InputStream() {
            @Override
            public int read() {
                // Never returns and ignores interrupts, so the console thread blocks for good once
                // the typed lines are used up. It is a daemon, so it does not keep the JVM alive.
                while (true) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        // keep waiting
                    }
                }
            }
        });
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = System.in;
        PrintStream out = System.out;
        // A null command starts the interactive console in the constructor, so it runs on its own
        // thread while the test thread watches the output.
        Thread thread = new Thread(() -> new ThemisCommand(null));
        thread.setDaemon(true);
        System.setIn(input);
        // Auto-flush makes each print reach the buffer at once, so waitForPrompts can see it.
        System.setOut(new PrintStream(output, true));
        try {
            thread.start();
            // The streams stay replaced until the first prompt appears. The console is then
            // already using them, so its later answers still arrive in output after System.in and
            // System.out are restored.
            waitForPrompts(output, 1);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // One prompt at start plus one after each line: for two lines, this waits for three
        // prompts.
        waitForPrompts(output, lines.length + 1);
        // The limit -1 keeps empty parts. Element 0 is what came before the first prompt, and the
        // final element is whatever follows the last prompt.
        return output.toString().split(Pattern.quote(PROMPT), -1);
    }

    private static void waitForPrompts(ByteArrayOutputStream output, int count) throws InterruptedException {
        // Polls every 20 ms, up to 3000 times, so roughly one minute. Splitting on n prompts gives
        // n + 1 parts, hence the "greater than" test.
        for (int n = 0; n < 3000; n++) {
            if (output.toString().split(Pattern.quote(PROMPT), -1).length > count) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the console did not answer: " + output);
    }

    /** The console's command into the folder, as a path relative to the working directory. */
    private static String cd(File folder) {
        // The folder path is made relative to the process's working directory.
        return "cd " + new File("").getAbsoluteFile().toPath().relativize(folder.toPath());
    }

    private static File newFolder(String name) {
        File folder = ThemisTestSupport.folder(name);
        // Names are numbered, so a false result from mkdirs points to a folder left over or not
        // creatable.
        assertTrue(folder.mkdirs());
        return folder;
    }

    /** A project with the sample's two observations on one location, closed again. */
    private static File sourceProject() {
        ThemisProject project = ThemisTestSupport.create("quelle");
        ThemisTestSupport.sample(project);
        File folder = project.getProjectFolder();
        // Closed so the command under test can open the folder itself.
        project.close();
        return folder;
    }

    /** The source project's observations in an archive written by the model. */
    private static File archive() throws IOException {
        // The archive is a file named after a numbered folder with ".themis" appended; the folder
        // itself is never created.
        File zip = new File(ThemisTestSupport.folder("archiv").getPath() + ".themis");
        ThemisProject project = APP.loadProject(sourceProject(), false);
        // Exports the ids the application's filter yields for the loaded project. The other
        // arguments are passed as they stand.
        assertTrue(project.saveElementsAsZip(APP.getFilter().getFilteredObservationIds(), null, zip, false, false, true, true, false, null));
        project.close();
        return zip;
    }

    @Test
    public void helpListsTheCommandsAndTellsTheUsageOfOne() throws Exception {
        String[] out = console("help", "help export");
        for (String command : new String[] {"CD", "DIR | LS", "EXIT | X", "EXPORT | E", "HELP | H", "IMPORT | I", "PWD", "RUN", "RUNMACRO | RM"}) {
            // Each command name must end a line of the help listing.
            assertTrue(command, out[1].contains(command + "\n"));
        }
        // out[2] is the answer to the second typed line, "help export".
        assertTrue(out[2].contains("Exportiert Daten aus einem Projekt\nUsage: EXPORT <projektordner> <archiv.themis>"));
    }

    @Test
    public void cdChangesTheFolderThatPwdShows() throws Exception {
        File folder = newFolder("wechsel");
        assertTrue(new File(folder, "sub").mkdir());
        String[] out = console(cd(folder), "pwd", "cd sub", "pwd", "cd ..", "pwd", "cd fehlt");
        // Canonical files, so links in the temporary path do not make equal folders compare
        // unequal.
        assertEquals(folder.getCanonicalFile(), new File(out[2].trim()).getCanonicalFile());
        assertEquals(new File(folder, "sub").getCanonicalFile(), new File(out[4].trim()).getCanonicalFile());
        assertEquals(folder.getCanonicalFile(), new File(out[6].trim()).getCanonicalFile());
        // A bad folder is reported on the console, not in the log, with the name as typed.
        assertEquals("ERROR! 'fehlt' is not a valid directory\n", out[7]);
    }

    @Test
    public void dirListsFilesBeforeFolders() throws Exception {
        File folder = newFolder("liste");
        assertTrue(new File(folder, "a-ordner").mkdir());
        Files.write(new File(folder, "b.txt").toPath(), new byte[0]);
        String[] out = console(cd(folder), "dir");
        // Files come first with an eight-space indent, then folders marked "[dir]", even though
        // "a-ordner" sorts before "b.txt". The answer ends with an empty line.
        assertEquals("        b.txt\n  [dir] a-ordner\n\n", out[2]);
    }

    @Test
    public void runmacroRunsTheCommandsOfAFile() throws Exception {
        File folder = newFolder("makro");
        // The macro holds a comment line and pwd. Only "pwd" is echoed before its output, and the
        // macro is found by name without ".mc".
        Files.write(new File(folder, "zeigen.mc").toPath(), "# wo bin ich\npwd\n".getBytes(StandardCharsets.UTF_8));
        String[] out = console(cd(folder), "runmacro zeigen", "runmacro fehlt");
        String[] shown = out[2].split("\n");
        assertEquals("pwd", shown[0]);
        assertEquals(folder.getCanonicalFile(), new File(shown[1]).getCanonicalFile());
        assertTrue(out[3].startsWith("ERROR! Cannot find macro file"));
    }

    /** The one command given to the program, here run: the program's output goes to the log. */
    @Test
    public void runStartsAProgramAndLogsItsOutput() throws Exception {
        File script = new File("themis-run-test.sh");
        Files.write(script.toPath(), "#!/bin/sh\necho hallo\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(script.setExecutable(true));
        // The command-string constructor runs the command in this thread. The log checks right
        // after expect its messages already recorded.
        new ThemisCommand("run themis-run-test.sh");
        new ThemisCommand("run fehlt.sh");
        // The script's echoed line is expected in the log just before the completion message. If
        // that message is missing, indexOf gives -1 and the next lookup throws.
        int done = logged.indexOf("Ausführung des externen Programms beendet.");
        assertEquals("hallo", logged.get(done - 1));
        // The last logged message, for the program that does not exist, names it.
        assertTrue(logged.get(logged.size() - 1).contains("fehlt.sh"));
    }

    @Test
    public void exportWritesTheObservationsOfAProjectIntoAnArchive() throws Exception {
        File project = sourceProject();
        String archive = ThemisTestSupport.folder("export").getName() + ".themis";
        // After cd into HOME, both names resolve inside HOME.
        String[] out = console(cd(HOME), "export " + project.getName() + " " + archive);
        // Export prints nothing on the console; success shows only in the log.
        assertEquals("", out[2]);
        assertTrue(logged(archive + "' exportiert."));
        assertFalse(APP.isProjectOpen());
        // The archive's summary must count the sample's two observations and one location.
        Properties summary = APP.getProject().analyseZip(new File(HOME, archive));
        assertEquals("2", summary.getProperty("countobservation"));
        assertEquals("1", summary.getProperty("countlocation"));
    }

    @Test
    public void importTakesAnArchiveIntoANewProjectAndAgainIntoThatProject() throws Exception {
        File archive = archive();
        File target = ThemisTestSupport.folder("ziel");
        String command = "import " + archive.getName() + " " + target.getName();
        // The same command twice: the first creates the target project, the second imports into
        // the now existing one.
        String[] out = console(cd(HOME), command, command);
        assertEquals("", out[2]);
        assertEquals("", out[3]);
        assertFalse(APP.isProjectOpen());
        ThemisProject project = APP.loadProject(target, false);
        assertTrue(project.isOpen());
        // Still 2 observations and 1 location after two imports: importing the same archive again
        // is expected not to add copies.
        assertEquals(2, project.getObservationCount());
        assertEquals(1, project.getLocationCount());
    }

    @Test
    public void missingArgumentsAreReportedWithTheUsage() throws Exception {
        String[] out = console("import", "import archiv.themis", "export", "export projekt", "run");
        // The usage text follows the error, and a blank line ends the answer.
        assertEquals("ERROR! Es fehlt das Archiv, das importiert werden soll. - Please check the usage:\n"
                + "Usage: IMPORT <archiv.themis> <projektordner>\n\n", out[1]);
        assertTrue(out[2].startsWith("ERROR! Es fehlt der Projektordner, in den importiert werden soll."));
        assertTrue(out[3].startsWith("ERROR! Es fehlt der Projektordner, aus dem exportiert werden soll."));
        assertTrue(out[4].startsWith("ERROR! Es fehlt das Archiv, in das exportiert werden soll."));
        assertTrue(out[4].contains("Usage: EXPORT <projektordner> <archiv.themis>"));
        assertTrue(out[5].startsWith("ERROR! Es fehlt der Aufruf, welches Programm gestartet werden soll."));
    }

    @Test
    public void whatIsNoArchiveOrNoProjectIsRefused() throws Exception {
        File folder = newFolder("falsch");
        File project = sourceProject();
        Files.write(new File(folder, "text.themis").toPath(), "kein Archiv".getBytes(StandardCharsets.UTF_8));
        // A real zip that holds only a "version" entry and so carries no project, unlike
        // text.themis, which is not a zip at all.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "leer.themis")))) {
            zip.putNextEntry(new ZipEntry("version"));
            zip.write('2');
        }
        console(cd(folder), "import fehlt.themis ziel", "import text.themis ziel", "import leer.themis ziel",
                "export kein-projekt neu.themis", "export ../" + project.getName() + " text.themis");
        assertTrue(logged("fehlt.themis' wurde nicht gefunden."));
        assertTrue(logged("text.themis' wurde nicht importiert"));
        assertTrue(logged.contains(APP.getProject().getResourceText("no-project-in-zip")));
        assertTrue(logged("kein-projekt' wurde nicht ge"));
        // Exporting a folder that is no project writes no archive.
        assertFalse(new File(folder, "neu.themis").exists());
        assertTrue(logged("text.themis' gibt es schon."));
        assertFalse(APP.isProjectOpen());
    }

    @Test
    public void belowTheEditingLevelImportIsRefusedAndExportAllowed() throws Exception {
        File project = sourceProject();
        String archive = ThemisTestSupport.folder("viewer").getName() + ".themis";
        // Lowered after sourceProject, which creates at FULL. The import then refers to an archive
        // that does not exist yet, and the export creates it.
        ThemisTestSupport.LICENSE.setLevel(ThemisLicense.VIEWER);
        console(cd(HOME), "import " + archive + " ziel", "export " + project.getName() + " " + archive);
        assertTrue(logged.contains(APP.getProject().getResourceText("license.not-for-viewer")));
        // The refused import leaves no target folder behind.
        assertFalse(new File(HOME, "ziel").exists());
        assertTrue(new File(HOME, archive).isFile());
    }

    /**
     * The program as a user starts it, in its own process: with no licence stored but a wrong
     * key, the desktop licence refuses; exit ends the program.
     */
    @Test
    public void withoutAValidLicenceTheProgramRefusesAndExitEndsIt() throws Exception {
        File home = newFolder("ohne-lizenz");
        File log = new File(home, "log.txt");
        File settings = new File(home, ".themis");
        assertTrue(settings.mkdir());
        Files.write(new File(settings, "themis.key").toPath(), "KEIN-SCHLUESSEL".getBytes(StandardCharsets.UTF_8));
        // A fresh JVM on the same class path, with its own home and working directory, so it reads
        // the stored key file instead of the test licence.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), ThemisCommand.class.getName())
                .directory(home).redirectError(log).start();
        // Closing the stream after the three lines gives the program end of input behind "exit".
        try (OutputStream in = process.getOutputStream()) {
            in.write("import archiv.themis projekt\nexport projekt archiv.themis\nexit\n".getBytes(StandardCharsets.UTF_8));
        }
        // Reads stdout to the end before waitFor, so a full pipe cannot stall the child.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out, process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        // Only the prompts and the exit message reach stdout; the refused commands print nothing
        // there.
        assertEquals(PROMPT + PROMPT + PROMPT + "... terminating!\n", out);
        String err = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Three parts mean the licence message appears exactly twice in stderr, once for each
        // refused command. The full stderr serves as the failure text.
        assertEquals(err, 3, err.split(Pattern.quote(APP.getProject().getResourceText("license.no-license")), -1).length);
        // The refused import created no project folder.
        assertFalse(new File(home, "projekt").exists());
    }
}
