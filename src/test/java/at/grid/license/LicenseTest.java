/*
 * Exercises the licence code through its public entry points: the main methods of GridLicense and
 * LicenseGenerator, the refusal rules of GridLicense.isValid, saving and loading a licence file,
 * and the Swing LicensePanel. Licences are built from properties text by the licence helper. GUI
 * tests drive real windows on the event thread and find them through TestSupport. The @After hook
 * disposes every window, so no test finds a window left by another.
 */
package at.grid.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.grid.TestSupport;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() {
        TestSupport.disposeAll();
    }

    /**
     * Renders the ids one per line as "name: value" in the map's iteration order; this is the text
     * the system-id dialog and the panel's second text area must show.
     */
    private static String idsText(Map<String, String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String name : ids.keySet()) {
            sb.append(name).append(": ").append(ids.get(name)).append("\n");
        }
        return sb.toString();
    }

    @Test
    public void gridLicenseMainShowsTheSystemIds() throws Exception {
        // main runs on a daemon thread so this thread can find its dialog by title meanwhile;
        // after the dialog is disposed, main must end within five seconds.
        Thread main = new Thread(() -> GridLicense.main(new String[0]));
        main.setDaemon(true);
        main.start();
        JDialog d = TestSupport.window(ShowSystemIdDialog.class, w -> "GRID-IT System-ID's".equals(w.getTitle()));
        String text = TestSupport.find(d.getContentPane(), JTextArea.class).get(0).getText();
        Map<String, String> ids = new GridLicense().getSystemIds();
        assertTrue(ids.containsKey("hdd0"));
        assertEquals(idsText(ids), text);
        d.dispose();
        main.join(5000);
        assertFalse(main.isAlive());
    }

    @Test
    public void licenseGeneratorMainPrintsALicenceText() throws Exception {
        Properties p = new Properties();
        // The generator prints a licence in properties form, and capturing standard output lets it
        // be parsed and its fields checked.
        p.load(new StringReader(TestSupport.out(() -> LicenseGenerator.main(new String[0]))));
        assertEquals("Max Mustermann", p.getProperty("username"));
        assertEquals("99.0", p.getProperty("version"));
        assertTrue(p.getProperty("key").matches("[0-9a-f]{61}"));
    }

    private static GridLicense licence(String text) throws Exception {
        Properties p = new Properties();
        p.load(new StringReader(text));
        GridLicense l = new GridLicense();
        l.set(p);
        return l;
    }

    /**
     * All fields a licence needs except key and date; the cases below drop or change one of them
     * at a time.
     */
    private static final String FIELDS = "username=Ann\nproduct=GRID.test\nmodules=a, B\nversion=2.0\nsystemid=0\n";

    @Test
    public void invalidAndEditedLicencesAreRefused() throws Exception {
        // Each row is licence text and the message that isValid(2.0f) must leave in
        // getLastMessage. Version 1.5 is below the 2.0 asked for and is refused as the wrong
        // version, while version 0 counts as no version. The last row has every field and a far
        // date, so only its key can be refused.
        String[][] cases = {
            {"", "No username provided"},
            {"username=Ann\n", "No license modules provided"},
            {FIELDS.replace("product=GRID.test\n", ""), "No product defined"},
            {FIELDS, "No key provided"},
            {FIELDS.replace("systemid=0\n", "") + "key=1", "No System-ID provided"},
            {FIELDS.replace("version=2.0", "version=0") + "key=1", "No version provided"},
            {FIELDS.replace("version=2.0", "version=1.5") + "key=1", "No license for this version"},
            {FIELDS.replace("systemid=0", "systemid=NOTHERE") + "key=1", "System-ID not found on this computer"},
            {FIELDS + "date=2001-01-01\nkey=1", "License expired"},
            {FIELDS + "date=someday\nkey=1", "Invalid license date"},
            {FIELDS + "date=31.12.2999\nkey=0123456789abcdef", "Invalid license key"},
        };
        for (String[] c : cases) {
            GridLicense l = licence(c[0]);
            assertFalse(c[1], l.isValid(2.0f));
            assertEquals(c[1], l.getLastMessage());
        }
        // Module lookup ignores case: the list "a, B" has module "b" but not "c".
        GridLicense l = licence(FIELDS);
        assertTrue(l.hasModule("b"));
        assertFalse(l.hasModule("c"));
        // The sub folder does not exist yet, so save has to create it to return true.
        File saved = new File(tmp.getRoot(), "sub/licence.txt");
        // With an edited key the reloaded licence fails validation, yet its toString equals the
        // saved one, so load restores what save wrote.
        l.setKey("edited");
        assertTrue(l.save(saved));
        GridLicense back = new GridLicense();
        back.load(saved);
        assertEquals(l.toString(), back.toString());
        assertFalse(back.isValid(1f));
    }

    @Test
    public void licensePanelChecksTheKeyWithTheCharacterJustTyped() throws Exception {
        // A genuine licence text goes in as all but its last character through setText, then the
        // last one as a KEY_TYPED event. OK shows only if the check sees the character just typed.
        String text = LicenseGenerator.getLicenseCode("Ann", "0", "GRID.test", "a", "", 2f);
        LicensePanel panel = new LicensePanel(1.0f);
        JTextArea field = TestSupport.find(panel, JTextArea.class).get(0);
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            javax.swing.JFrame window = new javax.swing.JFrame();
            window.add(panel);
            window.pack();
            window.setVisible(true);
            field.setText(text.substring(0, text.length() - 1));
            char last = text.charAt(text.length() - 1);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, last));
        });
        // The empty task returns only after events queued while the first task ran have been
        // handled, so the field and status are read once settled.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
        });
        assertEquals(text, field.getText());
        assertEquals("OK", TestSupport.find(panel, JTextField.class).get(0).getText());
    }

    @Test
    public void licensePanelShowsWhyALoadedLicenceIsRefused() throws Exception {
        // The file has all fields and a key that fails. The panel starts with no licence loaded,
        // so its status first shows the missing-username message on red.
        File file = tmp.newFile("licence.txt");
        Files.write(file.toPath(), (FIELDS + "key=0123456789abcdef\n").getBytes());
        LicensePanel panel = new LicensePanel(1.0f);
        JTextField status = TestSupport.find(panel, JTextField.class).get(0);
        assertEquals("No username provided", status.getText());
        assertEquals(Color.RED, status.getBackground());
        assertEquals(idsText(panel.getLicense().getSystemIds()),
                TestSupport.find(panel, JTextArea.class).get(1).getText());

        JButton load = TestSupport.find(panel, JButton.class).stream()
                .filter(b -> "Lizenzfile laden".equals(b.getText())).findFirst().get();
        // The click opens a modal file chooser, so it is queued with invokeLater; invokeAndWait
        // would hold this thread until the chooser closed.
        javax.swing.SwingUtilities.invokeLater(load::doClick);
        JDialog chooser = TestSupport.window(JDialog.class, d -> "Lizenzfile laden".equals(d.getTitle()));
        JFileChooser fc = TestSupport.find(chooser.getContentPane(), JFileChooser.class).get(0);
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
        // The licence is read after the chooser closes, so the status is polled every 100 ms for
        // up to five seconds.
        for (int i = 0; i < 50 && !"Invalid license key".equals(status.getText()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Invalid license key", status.getText());
        assertEquals("Ann", panel.getLicense().getUsername());
    }
}
