/*
 * Turns one sample observation into a mail draft and checks the .eml file it writes. The test adds
 * a contact company as the observation's responsible party, attaches a PNG and a WAV, and writes a
 * line drawing for the PNG straight into the drawing table. It then calls createEmail and parses
 * the file back with JavaMail. The checks cover the subject, the recipient, the draft header, a
 * text part plus exactly one attachment, and the line painted into the attached image.
 */
package at.grid.themis.ontology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisTestSupport.Sample;
import at.grid.themis.ontology.element.CmsObservation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

/** An observation written as an .eml draft with its images; drawings are rendered onto them (ImagePanel). */
public class ThemisEmailTest {

    @After
    public void tearDown() {
        // Runs after every test, including a failing one, so no project stays open into the next
        // test.
        ThemisTestSupport.closeProject();
    }

    @Test
    public void observationIsWrittenAsMailDraftWithItsDrawnImages() throws Exception {
        ThemisProject project = ThemisTestSupport.create("email");
        Sample s = ThemisTestSupport.sample(project);
        CmsElement contact = project.createElement("company");
        contact.setAttributeValue("name", "Tischlerei");
        // This address is what the recipient check expects, so the draft takes its recipient from
        // the contact linked through "responsible".
        contact.setAttributeValue("email", "tischler@example.org");
        contact.save();
        File folder = ThemisTestSupport.folder("mail");
        folder.mkdirs();
        File photo = new File(folder, "foto.png");
        // A new TYPE_INT_RGB image starts all black, so any non-black pixel in the attachment
        // later can only come from the drawing.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        File audio = new File(folder, "notiz.wav");
        // Three arbitrary bytes are enough for an upload that is not an image; only two message
        // parts are expected, so this file does not become a second attachment.
        Files.write(audio.toPath(), new byte[] {1, 2, 3});
        CmsObservation observation = ThemisTestSupport.reload(project, s.first);
        observation.getRelationAttribute("responsible").add(contact.getId());
        observation.getUploadAttribute("files").addUpload(photo);
        observation.getUploadAttribute("files").addUpload(audio);
        observation.save();
        // The observation is reloaded after saving so its uploads carry stored ids, which the
        // drawing row needs for idfileupload.
        observation = ThemisTestSupport.reload(project, s.first);
        UploadItem image = observation.getUploads(true).get(0);
        // a drawing as the app stores it
        Connection connection = project.getDatastorage().getConnection();
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO tdtaDrawing (idfileupload, idgeometry, geometry, geometrytype) VALUES (?, 1, ?, 2)")) {
            insert.setLong(1, image.getId());
            insert.setString(2, "LINESTRING (2 2,38 28)");
            insert.executeUpdate();
        }
        // The connection is handed back to the data storage once the row is written, before
        // createEmail runs.
        project.getDatastorage().freeConnection(connection);

        File eml = observation.createEmail();
        // The file name ends in an underscore, then the observation id, then .eml.
        assertTrue(eml.getName().endsWith("_" + s.first.getId() + ".eml"));
        MimeMessage message;
        try (InputStream in = new FileInputStream(eml)) {
            message = new MimeMessage(Session.getDefaultInstance(System.getProperties()), in);
        }
        assertEquals("Information aus THEMIS", message.getSubject());
        assertEquals("tischler@example.org", message.getRecipients(Message.RecipientType.TO)[0].toString());
        // X-Unsent set to 1 makes mail clients open the file as an unsent draft.
        assertEquals("1", message.getHeader("X-Unsent")[0]);
        Multipart parts = (Multipart) message.getContent();
        assertEquals(2, parts.getCount());
        assertTrue(parts.getBodyPart(0).getContent().toString().contains("Tür"));
        Part attachment = parts.getBodyPart(1);
        // The attachment keeps the stored upload's file name, so the check also confirms that
        // index 0 was the PNG.
        assertEquals(image.getFilename(), attachment.getFileName());
        // the drawing is painted into the attached copy
        BufferedImage drawn = ImageIO.read(attachment.getInputStream());
        assertEquals(40, drawn.getWidth());
        // The line from (2,2) to (38,28) passes y = 2 + 26·18/36 = 15 at x = 20, so pixel (20,15)
        // lies on it. Masking off alpha leaves only the RGB part, which is non-zero once the line
        // is painted.
        assertNotEquals(0, drawn.getRGB(20, 15) & 0xFFFFFF);
    }
}
