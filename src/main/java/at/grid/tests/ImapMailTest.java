/*
 * Connects to an IMAP mailbox over SSL and prints the names of the top-level folders. It then
 * opens INBOX read-only and prints each message's UID, received date and subject. Messages whose
 * subject starts with a fixed prefix have their non-HTML parts written to files under c:/temp,
 * named after the subject. The folder is closed before the store, each in its own finally block,
 * and the info dialog appears only when both close without an exception.
 */
package at.grid.tests;

import at.grid.gui.Dialogs;
import at.grid.util.Util;

import com.sun.mail.imap.IMAPFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;

import lombok.SneakyThrows;

public class ImapMailTest {
    public static void main(String[] args) {
        readEmails();
    }
    
    private static void readEmails() {
        // The host comes from the mail.imaps.host system property when it is set; account and port
        // are fixed.
        readEmails(System.getProperty("mail.imaps.host", "mail.example"), "mailbox@mail.example", "YOUR_PASSWORD", 993);
    }
            
    @SneakyThrows
    public static void readEmails(String host, String username, String password, int port) {
        // These settings go into the JVM-wide system properties, not a private copy, so they stay
        // set for any later code.
        Properties mailProperties = System.getProperties();
        mailProperties.setProperty("mail.store.protocol", "imaps");
        mailProperties.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        mailProperties.setProperty("mail.imap.socketFactory.fallback", "false");
        mailProperties.setProperty("mail.imap.ssl.enable", "true");
        mailProperties.setProperty("mail.imap.socketFactory.port", port + "");
        // getDefaultInstance returns the process-wide default session, so once one exists its
        // properties are the ones in force.
        Session session = Session.getDefaultInstance(mailProperties, null);
        Store store = session.getStore("imaps");

        try {
            System.out.println("Connecting to IMAP server: " + host);
            store.connect(host, port, username, password);
            
            // Lists only the direct children of the root folder, for display; the folder opened
            // below is fixed to INBOX.
            Folder folders[] = store.getDefaultFolder().list();
            System.out.println("Select a folder");
            
            for (int fnum = 0; fnum < folders.length; fnum++) {
                System.out.println("\t" + folders[fnum].getName());
            }
            
            IMAPFolder folder = (IMAPFolder) store.getFolder("INBOX");
            
            long t1 = System.nanoTime();
            try {
                
                // Read-only access keeps the reading of contents from changing message flags on
                // the server.
                if(!folder.isOpen()) {
                    folder.open(Folder.READ_ONLY);
                }
                System.out.println("Anzahl Messages: " + folder.getMessageCount());
                
                Message message[] = folder.getMessages();
                
                for (Message msg : message) {
                    String subject = msg.getSubject();
                    System.out.println("\t"+folder.getUID(msg)+"\t"+Util.formatDate(msg.getReceivedDate(), Util.DATETIME_READ, TimeZone.getDefault()) + "\t" + msg.getSubject());
                    
                    // The null check is needed because a message may have no subject; the prefix
                    // includes its trailing space.
                    if(subject != null && subject.startsWith("themis ")) {
                        saveParts(msg.getContent(), subject);
                    }
                }
                
            } finally {
                if (folder.isOpen()) {
                    folder.close(true);
                }
            }

        } finally {
            store.close();
        }
        Dialogs.showInfoDialog("Finished loading emails");
    }
    
    // Writes the parts of a message to c:/temp; each saved part appends its extension to the running file name.
    @SneakyThrows
    private static void saveParts(Object content, String fileName) {
        OutputStream os = null;
        InputStream is = null;
        try {
            // Content that is not a Multipart, such as a plain text body, writes nothing.
            if(content instanceof Multipart) {
                Multipart mp = (Multipart)content;
                int count = mp.getCount();
                for(int i = 0; i < count; i++) {
                    MimeBodyPart mbp = (MimeBodyPart)mp.getBodyPart(i);
                    if(mbp.getContent() instanceof Multipart) {
                        Multipart o = (Multipart)mbp.getContent();
                        // Nested multiparts recurse with that part's own file name as the starting
                        // name, not the subject.
                        saveParts(o, mbp.getFileName());
                    } else {
                        // HTML parts are skipped. Worked example: for subject S, a text/plain part
                        // followed by a part whose data handler is named a.pdf saves S.txt and
                        // then S.txt.a.pdf.
                        if(!mbp.isMimeType("text/html")) {
                            fileName = fileName + "." + (mbp.isMimeType("text/plain") ? "txt" : mbp.getDataHandler().getName());
                            
                            System.out.println("... " + fileName);
                            
                            // targetFile keeps the combined name inside c:/temp; an existing file
                            // of that name is overwritten.
                            os = new FileOutputStream(targetFile("c:/temp", fileName));
                        
                            is = mbp.getInputStream();
                            // Copies one byte at a time. Both streams are closed and nulled right
                            // after the copy so the finally block does not close them again.
                            int c;
                            while ((c = is.read()) != -1) {
                                os.write(c);
                            }
                            is.close();
                            is = null;
                            os.close();
                            os = null;
                        }
                    }
                }
            }
        } finally {
            // If a copy fails partway, the streams still open are closed here before the exception
            // propagates.
            if(is != null) {
                is.close();
            }
            if(os != null) {
                os.flush();
                os.close();
            }
        }
    }
    
    // Resolves a file name below the given directory; names leading outside of it are rejected.
    private static File targetFile(String directory, String fileName) throws IOException {
        // Canonical forms resolve .. segments and links, so the check compares real locations.
        // Path.startsWith compares whole name elements, so c:/temp2/x does not count as inside
        // c:/temp. For example, ../x resolves to c:/x and throws. A target equal to the directory
        // itself, as for an empty name or ".", is rejected too.
        File dir = new File(directory).getCanonicalFile();
        File target = new File(dir, fileName).getCanonicalFile();
        if (!target.toPath().startsWith(dir.toPath()) || target.equals(dir)) {
            throw new IOException("File name leads outside of " + directory + ": " + fileName);
        }
        return target;
    }
}
