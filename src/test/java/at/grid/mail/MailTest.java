/*
 * Runs the mail code against an in-process GreenMail server whose SMTP and IMAPS ports are chosen
 * freely, started before each test and stopped after it. Sendmail is checked for personalised bulk
 * sending from a tab-separated list, single sending, inline images and its SMTP login settings.
 * ImapMailTest is checked for listing an inbox and writing message parts to files. javax.mail
 * keeps one default session per JVM, so the setup clears it and each test's settings start fresh.
 */
package at.grid.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.grid.TestSupport;
import at.grid.tests.ImapMailTest;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GreenMail mail;

    @Before
    public void serve() throws Exception {
        // each job makes the JVM's default mail session for itself, as in a run of its own
        Field session = Session.class.getDeclaredField("defaultSession");
        // The field is private and static, so reflection must open it, and it is set on the class
        // itself, with no instance.
        session.setAccessible(true);
        session.set(null, null);
        mail = new GreenMail(new com.icegreen.greenmail.util.ServerSetup[] {ServerSetupTest.SMTP.dynamicPort(),
            ServerSetupTest.IMAPS.dynamicPort()});
        mail.start();
    }

    @After
    public void stop() {
        mail.stop();
        TestSupport.disposeAll();
    }

    /**
     * Writes UTF-8 text into the rule's temporary folder, so each test's inputs are removed with
     * it.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void sendmailSendsOnePersonalMailPerAddress() throws Exception {
        // ##NAME## placeholders are filled from the list's columns, and cid:logo refers to the
        // image added below under the id "logo".
        File html = write("panorama.html", "<p>##GREETING##, greetings to ##CITY##</p><img src=\"cid:logo\">");
        // The first line is the header. Both data rows share one address, with different greetings
        // and cities and an empty name in the second.
        File list = write("list.txt", "mail\tgreeting\tname\tCITY\nann@x.example\tDear Ann\tAnn A\tGraz\n"
                + "ann@x.example\tAgain\t\tLinz\n");
        File logo = write("logo.gif", "GIF89a");
        Sendmail sm = new Sendmail("127.0.0.1", String.valueOf(mail.getSmtp().getPort()), "sender@x.example", "Panorama");
        // setSmtp is private, so it is called by reflection to give the host, user and password.
        Method setSmtp = Sendmail.class.getDeclaredMethod("setSmtp", String.class, String.class, String.class);
        setSmtp.setAccessible(true);
        setSmtp.invoke(sm, "127.0.0.1", "mailbox", "secret");
        sm.readMessage(html.getPath());
        sm.addImage("logo", logo.getPath());
        // Only one message may reach the server here, because two are counted in all together with
        // the single send; it is built from the first row's greeting and city.
        sm.send2(list.getPath(), false);
        // The setup cleared the default session, so a mail.user found here was set by the session
        // Sendmail made while sending.
        assertEquals("mailbox", Session.getDefaultInstance(new Properties()).getProperty("mail.user"));

        Sendmail single = new Sendmail("127.0.0.1", String.valueOf(mail.getSmtp().getPort()), "sender@x.example", "Panorama");
        single.readMessage(html.getPath());
        // The address has no list row, so the greeting becomes the German default salutation and
        // ##CITY## stays unreplaced, as the check on the second message shows.
        single.sendSingle("bob@x.example", false);
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(2, got.length);
        assertEquals("Panorama", got[0].getSubject());
        assertEquals("ann@x.example", got[0].getRecipients(Message.RecipientType.TO)[0].toString());
        // The message is multipart/related: part 0 is the filled HTML and part 1 the image, whose
        // Content-ID "<logo>" matches the cid reference.
        MimeMultipart parts = (MimeMultipart) got[0].getContent();
        assertTrue(parts.getContentType().startsWith("multipart/related"));
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("Dear Ann, greetings to Graz"));
        assertEquals("<logo>", parts.getBodyPart(1).getHeader("Content-ID")[0]);
        assertEquals("bob@x.example", got[1].getRecipients(Message.RecipientType.TO)[0].toString());
        String body = GreenMailUtil.getBody(((MimeMultipart) got[1].getContent()).getBodyPart(0));
        assertTrue(body, body.contains("Sehr geehrte Damen und Herren, greetings to ##CITY##"));
    }

    @Test
    public void sendSingleSendsEachCallToItsOwnRecipientOnly() throws Exception {
        // Two calls on one instance; the second message received must name the second address as
        // its first recipient.
        Sendmail single = new Sendmail("127.0.0.1", String.valueOf(mail.getSmtp().getPort()), "sender@x.example", "Hello");
        single.setMessage("<p>##GREETING##</p>");
        single.sendSingle("bob@x.example", false);
        single.sendSingle("cy@x.example", false);
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(2, got.length);
        assertEquals("cy@x.example", got[1].getRecipients(Message.RecipientType.TO)[0].toString());
    }

    @Test
    public void imapMailTestListsTheInboxAndSavesThemisParts() throws Exception {
        File attachment = write("x.csv", "a;b\n");
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setFrom(new InternetAddress("app@x.example"));
        msg.setSubject("themis report");
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("see attachment");
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new DataHandler(new FileDataSource(attachment)));
        file.setFileName("x.csv");
        parts.addBodyPart(text);
        parts.addBodyPart(file);
        msg.setContent(parts);
        // The message is delivered straight into a mailbox created on the server, so the reader
        // finds one message in INBOX.
        mail.setUser("mailbox@mail.example", "mailbox@mail.example", "YOUR_PASSWORD").deliver(msg);

        // Trusting every host lets the IMAPS client accept the test server's certificate; finally
        // clears the property again.
        System.setProperty("mail.imaps.ssl.trust", "*");
        // The reader saves parts beneath temp in this folder, which is created first and deleted
        // in finally.
        File dir = new File("c:");
        new File(dir, "temp").mkdirs();
        try {
            String out = TestSupport.out(() -> {
                // readEmails ends with a modal INFORMATION dialog. It runs on its own thread,
                // while this thread finds the dialog, disposes it and then waits up to ten seconds
                // for the reader.
                Thread reader = new Thread(() -> ImapMailTest.readEmails("127.0.0.1", "mailbox@mail.example",
                        "YOUR_PASSWORD", mail.getImaps().getPort()));
                reader.start();
                TestSupport.window(JDialog.class, d -> "INFORMATION".equals(d.getTitle())).dispose();
                reader.join(10000);
            });
            assertTrue(out, out.startsWith("Connecting to IMAP server: 127.0.0.1\nSelect a folder\n\tINBOX\n"
                    + "Anzahl Messages: 1\n\t1\t"));
            // Parts are saved under the subject: the text body as "<subject>.txt" and the
            // attachment with its file name added to that.
            assertTrue(out, out.contains("\tthemis report\n... themis report.txt\n... themis report.txt.x.csv\n"));
            assertEquals("see attachment", new String(Files.readAllBytes(new File(dir, "temp/themis report.txt").toPath())));
            assertEquals("a;b", new String(Files.readAllBytes(new File(dir, "temp/themis report.txt.x.csv").toPath())).trim());
        } finally {
            System.clearProperty("mail.imaps.ssl.trust");
            at.grid.util.Util.delete(dir);
        }
    }
}
