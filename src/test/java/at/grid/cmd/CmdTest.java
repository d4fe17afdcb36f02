/*
 * Drives the command framework from the outside: a greeting target is registered with a
 * distributor, and lines reach it through a console on standard input, through a window's text
 * field, or through target selection calls. Typed input is swapped into System.in while
 * TestSupport captures standard output and turns the console's exit into a status, so a console
 * run ends as if the user typed exit once its input runs out. Lock rules of target selection and
 * the message log file are checked without any console.
 */
package at.grid.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.grid.TestSupport;
import at.grid.cmd.application.MessageApplication;
import at.grid.cmd.application.TargetApplication;
import at.grid.cmd.command.Command;
import at.grid.cmd.command.CommandDistributor;
import at.grid.cmd.command.SecondTargetlockException;
import at.grid.cmd.target.CommandTarget;
import at.grid.cmd.target.TargetLockedException;
import at.grid.cmd.terminal.FrameConsole;
import at.grid.cmd.terminal.LocalConsole;
import at.grid.cmd.terminal.TextTerminal;

import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CmdTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The README's example: a target that greets. */
    static CommandTarget greeter(CommandDistributor d) {
        // A target named Greet with the single command hello; with no argument it greets "world",
        // so "greet.hello World" prints Hello World and a bare hello prints Hello world.
        return new CommandTarget(d, "Greet", "says hello") {
            @Override
            public void initialiseCommandList() {
                commandNames.add("hello");
            }

            @Override
            public void executeCommand(Command c) {
                c.getSource().display("Hello " + (c.getNoOfArgs() > 0 ? c.getArgs(0) : "world"));
            }
        };
    }

    /** Runs the typed lines through the console and returns what it printed; their end ends it as exit does. */
    static String typed(String lines, TestSupport.Job console) throws Exception {
        // System.in is replaced for the console and put back in finally, so later tests read the
        // real input again; the console must end with status 0.
        InputStream old = System.in;
        System.setIn(new ByteArrayInputStream(lines.getBytes()));
        try {
            return TestSupport.out(() -> assertEquals(0, TestSupport.exitStatus(console)));
        } finally {
            System.setIn(old);
        }
    }

    @Test
    public void typedCommandsReachTheRegisteredTarget() throws Exception {
        CommandDistributor d = new CommandDistributor("1.0") {
        };
        d.connectTarget(greeter(d));
        // an absolute path would be read as a switch, so the macro lies below the working folder
        File macro = new File("greet.mac");
        Files.write(macro.toPath(), "# greets twice\ngreet.hello Macro\nhello\n".getBytes());
        // Each line has its effect: version prints the distributor's version, a bare hello fails
        // until "target greet" selects Greet, the macro greet.mac runs, an unknown target fails
        // and message.list shows the log.
        String out = typed("greet.hello World\nversion\nhello\ntarget greet\nhello\n"
                + "runmacro greet\nnosuch.run\nmessage.list\n", () -> new LocalConsole(d, "demo").start());
        assertTrue(out, out.contains("demo> Hello World\n"));
        assertTrue(out, out.contains("demo> 1.0\n"));
        assertTrue(out, out.contains("demo> Unknown command\n"));
        // Selecting a target prints nothing, so its prompt stands directly before the next one.
        assertTrue(out, out.contains("demo> demo> Hello world\n"));
        // A macro echoes each line before its output and skips the line starting with #; its bare
        // hello works because Greet is selected by then.
        assertTrue(out, out.contains("greet.hello Macro\nHello Macro\nhello\nHello world\n"));
        assertTrue(out, out.contains("demo> Unknown target\n"));
        // The failed nosuch.run is also logged by the distributor, and message.list shows that
        // entry.
        assertTrue(out, out.contains("[DISTRIBUTOR] ERROR: Unknown target"));
    }

    /**
     * The timeout stops the test should the terminal keep waiting for input.
     */
    @Test(timeout = 10000)
    public void textTerminalEndsAsExitDoesAtTheEndOfItsInput() throws Exception {
        CommandDistributor d = new CommandDistributor("1.0") {
        };
        d.connectTarget(greeter(d));
        // Once its input is used up the terminal prints a prompt, then the shutdown line, and ends
        // with status 0.
        assertEquals("demo> Hello Text\ndemo> Initialising program shut down\n",
                typed("greet.hello Text\n", () -> new TextTerminal(d, "demo")));
    }

    @Test
    public void windowConsoleRunsTheCommandEnteredInItsField() throws Exception {
        CommandDistributor d = new CommandDistributor("1.0") {
        };
        d.connectTarget(greeter(d));
        FrameConsole console = new FrameConsole(d, "demo");
        try {
            TextField input = TestSupport.find(console.getContentPane(), TextField.class).get(0);
            input.setText("greet.hello Window");
            // Calling actionPerformed directly does what pressing Enter in the field does, without
            // an event thread.
            console.actionPerformed(new ActionEvent(input, ActionEvent.ACTION_PERFORMED, ""));
            // The window shows the reply without a prompt and empties the field for the next
            // command.
            assertEquals("Hello Window\n", TestSupport.find(console.getContentPane(), TextArea.class).get(0).getText());
            assertEquals("", input.getText());
        } finally {
            console.dispose();
        }
    }

    @Test
    public void lockedTargetsRefuseOtherSelections() throws Exception {
        CommandDistributor d = new CommandDistributor() {
        };
        TargetApplication targets = new TargetApplication(d);
        CommandTarget a = greeter(d);
        CommandTarget b = new CommandTarget(d, "Other", "another") {
            @Override
            public void initialiseCommandList() {
            }

            @Override
            public void executeCommand(Command c) {
            }
        };
        CommandTarget always = new CommandTarget(d, "Help", "always there") {
            @Override
            public void initialiseCommandList() {
            }

            @Override
            public void executeCommand(Command c) {
            }
        };
        // An always accessible target may be selected even while another target is locked.
        always.setAlwaysAccessable(true);
        targets.addTarget(a);
        targets.addTarget(b);
        targets.addTarget(always);
        // Selection ignores case: "GREET" and "greet" both pick the target named Greet.
        targets.select("GREET");
        targets.lockTarget();
        try {
            targets.select("other");
            fail("locked target left");
        } catch (TargetLockedException expected) {
            assertEquals("Current target 'Greet' is locked", expected.getMessage());
        }
        // an always accessible target may be visited and the locked one selected again
        targets.select("help");
        // Going back to the locked target is allowed, after which a second lock fails even though
        // it is the same target.
        targets.select("greet");
        assertEquals("Greet", targets.getCurrentTargetName());
        try {
            targets.lockTarget();
            fail("locked twice");
        } catch (SecondTargetlockException expected) {
        }
        targets.unlockTarget();
        targets.select("other");
        assertEquals("Other", targets.getCurrentTargetName());
        // The list comes back sorted by name, not in the order the targets were added.
        assertEquals("[Greet, Help, Other]", java.util.Arrays.toString(targets.getTargetList()));
    }

    @Test
    public void messageLogIsWrittenToAFile() throws Exception {
        // The two calls differ only in their last argument, and the file shows the first as STATUS
        // and the second as ERROR, with the source name in capitals.
        MessageApplication log = new MessageApplication(2, 2);
        log.newMessage("started", "Test", 1, 3);
        log.newMessage("broken", "Test", 1, 2);
        File f = tmp.newFile("log.txt");
        log.writeFile(f);
        String text = new String(Files.readAllBytes(f.toPath()));
        assertTrue(text, text.startsWith("Message Log\n"));
        assertTrue(text, text.contains("[TEST] STATUS: started") && text.contains("[TEST] ERROR: broken"));
        // The message looked up with 1 carries id 1.
        assertEquals(1, log.getMessage(1).getMessageId());
    }
}
