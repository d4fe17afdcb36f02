/*
 * Sends one personalised HTML mail per recipient over SMTP with JavaMail. The body template is
 * read into message first. Recipients then come either from one address or from a tab-separated
 * list, which fills the parallel lists address, name and replacements; index i in each list
 * belongs to the same recipient. For each recipient, send2 substitutes placeholders into the
 * template, builds a multipart/related message with inline images tied to Content-IDs plus an
 * optional attachment, and sends it unless in dry-run mode. main drives the order: construct,
 * readMessage, optional attachment, addImage, then sendSingle or send2.
 */
package at.grid.mail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import lombok.Lombok;

public class Sendmail {

    public final static String version = "1.3, 19.08.2014";

    private String smtp, smtpport, smtppwd, smtpuser, mailfrom, subject;
    /**
     * These three lists grow together and must stay the same length and order, because send2 reads
     * all three at the same index.
     */
    private ArrayList<String> address = new ArrayList<String>();
    private ArrayList<String> name = new ArrayList<String>();
    private ArrayList<HashMap<String, String>> replacements = new ArrayList<HashMap<String, String>>();
    /**
     * Holds the template with every line ending in a newline; placeholders such as ##GREETING##
     * are filled per recipient without changing this buffer.
     */
    private StringBuffer message = new StringBuffer();
    /**
     * A null value means no attachment; loadAttachment sets it only for an existing file.
     */
    private File attachmentFile = null;
    /**
     * Maps a Content-ID to an image file path; only the paths are stored, and no file is opened
     * when an image is added.
     */
    private HashMap<String, String> images;

    /**
     * @param args not evaluated; the options are taken from the built-in list below
     */
    public static void main(String[] args) {
        System.out.println("Sendmail " + version );
        String msg = null;
        String subj = null;
        String to = null;
        String list = null;
        String from = null;
        String smtpuser = null;
        String smtppwd = null;
        String smtp = null;
        String smtpport = null;
        String attach = null;
        
        
        String args1[] = new String[]{
        "from=sender@mailer.example",
        "list=M:/event/2014-09-15_FAFGA/6-nachbereitung/email_panorama/list.txt",
        "msg=M:/event/2014-09-15_FAFGA/6-nachbereitung/email_panorama/panorama.html",
        "subj=Professionelle Luftaufnahmen - Danke für den Besuch auf der FAFGA 2014",
        "smtp=" + System.getProperty("mail.smtp.host", "smtp.mailer.example"),
        "smtpport=587"
        };

        // When set, messages are still built for every recipient but are neither sent nor paced.
        boolean verify = false;

        for (String arg : args1) {
            // A word with no '=' is a flag: a help switch or verify, and any other bare word is
            // ignored; "msg=" also splits to one element, so it counts as a bare word and is
            // ignored.
            String p[] = arg.split("=");
            if (p.length == 1) {
                if ("/?".equals(arg)|| "-h".equals(arg) || "--help".equals(arg)) {
                    showUsage();
                    System.exit(0);
                } 
                else if ("verify".equals(p[0]))
                {
                    verify = true;
                }
            } else {
                // Only msg is matched regardless of case; every other key must be lower case, and
                // an unknown key prints a message and exits with status 1.
                if ("msg".equalsIgnoreCase(p[0]))
                {
                    msg = p[1];
                }
                else if ("from".equals(p[0])) {
                    from = p[1];
                } else if ("subj".equals(p[0])) {
                    subj = p[1];
                } else if ("smtp".equals(p[0])) {
                    smtp = p[1];
                } else if ("smtpport".equals(p[0])) {
                        smtpport = p[1];
                } else if ("user".equals(p[0])) {
                    smtpuser = p[1];
                } else if ("pwd".equals(p[0])) {
                    smtppwd = p[1];
                } else if ("to".equals(p[0])) {
                    to = p[1];
                } else if ("list".equals(p[0])) {
                    list = p[1];
                } else if ("attach".equals(p[0])) {
                    attach = p[1];
                }
                else {
                    System.out.println("Unknown flag '" + p[0] + "'");
                    System.exit(1);
                }
            }

        }

        // Any missing required option or failure below ends in one printed line and exit status 1.
        try {
            // check options

            if (msg == null)
                throw new Exception("Missing message file name");
            if (from == null)
                throw new Exception("Missing from-address");
            if (subj == null)
                throw new Exception("Missing subject");
            if (smtp == null)
                throw new Exception("Missing SMTP server");
            // Either a single address or a list file is enough.
            if (to == null && list == null)
                throw new Exception("Missing address or address list");


            Sendmail sm = new Sendmail(smtp, smtpport, from, subj);
            // Credentials are set only when a user was given.
            if (smtpuser != null) sm.setSmtp(smtp, smtpuser, smtppwd);
            sm.readMessage(msg);
            if (attach != null) sm.loadAttachment(attach, attach);
            
            // Each id must match a cid: reference in the HTML body, for example src="cid:logo" for
            // id logo.
            sm.addImage("schilthorn", "M:/event/2014-09-15_FAFGA/6-nachbereitung/email_panorama/schilthorn.jpg");
            sm.addImage("wildermieming", "M:/event/2014-09-15_FAFGA/6-nachbereitung/email_panorama/wildermieming.jpg");
            sm.addImage("woerthsee", "M:/event/2014-09-15_FAFGA/6-nachbereitung/email_panorama/woerthsee.jpg");
            sm.addImage("footer_logo", "M:/event/2014-09-15_FAFGA/6-nachbereitung/email_panorama/foot_logo.gif");
            sm.addImage("footer_linkedin", "M:/event/2014-09-15_FAFGA/6-nachbereitung/email_panorama/foot_linkedin.gif");
            sm.addImage("footer_xing", "M:/event/2014-09-15_FAFGA/6-nachbereitung/email_panorama/foot_xing.gif");
            sm.addImage("footer_youtube", "M:/event/2014-09-15_FAFGA/6-nachbereitung/email_panorama/foot_youtube.gif");
            sm.addImage("footer_twitter", "M:/event/2014-09-15_FAFGA/6-nachbereitung/email_panorama/foot_twitter.gif");
            sm.addImage("footer_slideshare", "M:/event/2014-09-15_FAFGA/6-nachbereitung/email_panorama/foot_slideshare.png");
            
            // A single address takes precedence when both a single address and a list are set.
            if (to != null) {
                sm.sendSingle(to, verify);
            } else if (list != null) {
                sm.send2(list, verify);
            } else throw new Exception("Neither TO-address nor list provided");
            
        } catch (Exception ex) {
            System.out.println("An error has occured: " + ex.getMessage());
            System.exit(1);
        }

    }
    
    /**
     * Replaces server and credentials and keeps the port passed to the constructor.
     */
    private void setSmtp(String smtp, String smtpuser, String smtppwd) {
        this.smtp = smtp;
        this.smtppwd = smtppwd;
        this.smtpuser = smtpuser;
    }

    public static void showUsage() {
        System.out.println("Usage: Sendmail MSG=filename FROM=emailfrom SUBJ=subject SMTP=server [USER=username [PWD=password]] [TO=email] [LIST=filename] [ATTACH=filename]");
    }
    
    /**
     * Starts with no credentials and no images; the template stays empty until readMessage or
     * setMessage fills it.
     */
    public Sendmail(String smtp, String smtpport, String mailfrom, String subject) {
        this.smtp = smtp;
        this.smtpport = smtpport;
        smtppwd = smtpuser = null;
        this.mailfrom = mailfrom;
        this.subject = subject;
        images = new HashMap<String, String>();
    }
    
    public void addImage(String id, String filename)
    {
        images.put(id, filename);
    }

    public String getMessage() {
        return message.toString();
    }

    /**
     * Fills only ##GREETING## and leaves every other placeholder as it is.
     */
    public String getMessage(String pseudoname) {
        // The name is inserted literally, including any '$' or '\'.
        return message.toString().replaceAll("##GREETING##", Matcher.quoteReplacement(pseudoname));
    }
    
    /**
     * Each key is upper-cased and used as a regular expression, and values are inserted
     * literally. Example: key "##CITY##" with value "Graz" replaces every "##CITY##" in
     * the body.
     */
    public String getMessage(HashMap<String, String> replaces) {
        String s = message.toString();
        
        // Keys are applied one after another in map order, so a value that itself contains another
        // key's placeholder can be replaced again by a later key.
        for (String k : replaces.keySet())
        {
            s = s.replaceAll(k.toUpperCase(), Matcher.quoteReplacement(replaces.get(k)));
        }
        
        return s;
    }

    public boolean hasAttachment()
    {
        return attachmentFile != null;
    }

    public void loadAttachment(String fileName, String html) throws FileNotFoundException
    {
        // check if file exists
        attachmentFile = new File(fileName);
        // On a missing file the previous attachment is also cleared before throwing, so
        // hasAttachment then returns false.
        if (!attachmentFile.exists()) {
            String msg = "File '"+attachmentFile.getAbsolutePath()+"' does not exists";
            attachmentFile = null;
            throw new FileNotFoundException(msg);
        }
    }

    /**
     * Reads a UTF-8 tab-separated list whose first line holds the column names. Per data line,
     * column 0 is the address, column 1 the greeting, column 2 a display name, and columns from 3
     * on fill placeholders named by the header. Entries are appended to the existing lists.
     */
    public void readAdresses(String listname) {
        try {
            // check if file exists
            File listfile = new File(listname);
            if (!listfile.exists()) throw new FileNotFoundException("File '"+listfile.getAbsolutePath()+"' does not exists");
            
            BufferedReader br = new BufferedReader(new FileReader(listfile, StandardCharsets.UTF_8));
            try {
            String line = null;
            String items[];
            int c = 0;
            int l = 0;
            
            // The header is used only for the names of columns 3 and up; the first three columns
            // have fixed meanings.
            String header[] = br.readLine().split("\t"); // headline with col names
            
            while ((line = br.readLine()) != null) {
                l++;
                items = line.split("\t");
                // An empty line splits to one empty string and is kept as an empty address, which
                // send2 later reports as not sent; a line of only tabs splits to nothing and is
                // skipped here.
                if (items.length < 1) continue; // no e-mail address
                
                String addr = items[0];
                // A repeated address is skipped, so the first line with it wins and the "found"
                // count counts only distinct addresses.
                if (!address.contains(addr)) {
                    c++;
                    address.add(addr);
                    
                    // fill map with replacements
                    String gr = "Sehr geehrte Damen und Herren";
                    // Greeting defaults to "Sehr geehrte Damen und Herren" when column 1 is
                    // missing or empty.
                    if (items.length > 1 && !"".equals(items[1])) gr = items[1];
                    
                    HashMap<String, String> rep = new HashMap<String, String>();
                    rep.put("##GREETING##", gr);
                    // The name falls back to the address when column 2 is missing or empty.
                    if (items.length > 2 && !"".equals(items[2])) addr = items[2];
                    // further columns: placeholder named by the headline, empty if the line is shorter
                    for (int i = 3; i < header.length; i++)
                    {
                        // Header "city" gives the key "##city##", which getMessage upper-cases, so
                        // the body must contain "##CITY##"; trailing empty columns are dropped by
                        // split and become "" here.
                        String nm = "##"+header[i]+"##";
                        String ct = "";
                        if (items.length > i) ct = items[i];
                        
                        rep.put(nm, ct);
                    }
                    replacements.add(rep);

                    name.add(addr);
                }

            }
            System.out.println("address list read with "+l+" lines, "+c+" addresses found");
            } finally {
                br.close();
            }
        } catch (Throwable t) {
            // Rethrows the original exception unwrapped, so callers can receive an IOException
            // even though the method declares none.
            throw Lombok.sneakyThrow(t);
        }
    }

    /**
     * Appends to the current template, so two calls join both files; every line ends with '\n'
     * whatever the file used.
     */
    public void readMessage(String filename) throws IOException {
        // check if file exists
        File listfile = new File(filename);
        if (!listfile.exists()) throw new FileNotFoundException("File '"+listfile.getAbsolutePath()+"' does not exists");
        
        BufferedReader br = new BufferedReader(new FileReader(listfile, StandardCharsets.UTF_8));
        try {
            String line = null;
            while ((line = br.readLine()) != null) {
                // The trailing newline is needed because readLine strips line endings.
                message.append(line + "\n");
            }
        } finally {
            br.close();
        }
    }

    public void send2(String listFilename, boolean dryRun) throws MessagingException {

        // sendSingle has already put its one address into the lists.
        if (listFilename != null) readAdresses(listFilename);
        
        
        // Counted after the list is read, so a list file's entries are included.
        int num = address.size();

        System.out.println("Sending mails...");

        for (int i = 0; i < num; i++) {

            // An empty address is skipped and reported by its name, and the loop goes on.
            if ("".equals(address.get(i))) {
                System.out.println("e-mail NOT sent to " + name.get(i) + " ... no e-mail address ");
                continue;
            }

            // mail server properties
            Properties mailProps = new Properties();
            // New properties are built for every recipient; the port is set only when one was
            // given.
            mailProps.setProperty("mail.transport.protocol", "smtp");
            mailProps.setProperty("mail.host", smtp);
            if (smtpuser != null) {
                mailProps.setProperty("mail.user", smtpuser);
                mailProps.setProperty("mail.password", smtppwd);
            }
            if (smtpport != null)
                mailProps.setProperty("mail.smtp.port", smtpport);
            

            // mail session
            Session getMailSession = Session.getDefaultInstance(mailProps,
                    null);
            // Session.getDefaultInstance returns the same session after its first creation in the
            // VM, so the properties from the first call stay in effect; the transport protocol
            // comes from mail.transport.protocol, here smtp.
            Transport transport = getMailSession.getTransport();
            
            MimeMessage generateMailMessage = new MimeMessage(getMailSession);

            generateMailMessage.setSubject(subject);

            // sender
            generateMailMessage.setFrom(new InternetAddress(mailfrom));
            // recipient
            generateMailMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(
                    address.get(i)));
            
            
            

            
            // The "related" subtype makes the HTML and the images one unit, so cid: references in
            // the HTML resolve to the parts that follow.
            MimeMultipart multipart = new MimeMultipart("related");
            BodyPart messageBodyPart = new MimeBodyPart();

            // replace variables and set message
            String content = getMessage(replacements.get(i));
            // The HTML must be the first part because it is the root of the related group; utf-8
            // matches the encoding the template was read with.
            messageBodyPart.setContent(content, "text/html; charset=utf-8"); 

            
            multipart.addBodyPart(messageBodyPart);
            
            
            // inline images, referenced by their Content-ID
            
            for (String imageId : images.keySet())
            {
                messageBodyPart = new MimeBodyPart();
                
                String filename = images.get(imageId);
                
                FileDataSource fds = new FileDataSource(filename);
                messageBodyPart.setDataHandler(new DataHandler(fds));
                // The angle brackets are part of the Content-ID syntax; id logo becomes <logo> and
                // is referenced as cid:logo.
                messageBodyPart.setHeader("Content-ID", "<"+imageId+">");
                
                // add it
                multipart.addBodyPart(messageBodyPart);
            }

            // put everything together
            generateMailMessage.setContent(multipart);

            // The attachment goes into the multipart already set as content, so it still ends up
            // in the message; it is shown under the file's own name.
            if (hasAttachment()) {
                MimeBodyPart messageAttachmentPart = new MimeBodyPart();
                
                // attach the file to the message
                FileDataSource source = new FileDataSource(attachmentFile);
                messageAttachmentPart.setDataHandler(new DataHandler(source));
                messageAttachmentPart.setFileName(source.getName());

                multipart.addBodyPart(messageAttachmentPart);
            }
            
            
            
            
            
            // Dry-run mode skips connecting, sending and the pause.
            if (!dryRun) {
                try {
                    // Connects once per message, and the finally block closes the connection even
                    // when sending fails.
                    transport.connect();
                    try {
                        transport.sendMessage(generateMailMessage, generateMailMessage.getRecipients(Message.RecipientType.TO));
                    } finally {
                        transport.close();
                    }
                    System.out.println("... sent to " + address.get(i));
                } 
                catch (Exception ex) {
                    // A failure is printed for this recipient only, and the loop carries on with
                    // the next one.
                    System.out.println("ERROR: "+address.get(i) + " ... " + ex.getMessage());
                }
                try {
                    // Waits 5 seconds after each send attempt, so 100 recipients take at least 500
                    // seconds; an interruption is only logged.
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(Sendmail.class.getName()).log(
                            Level.SEVERE, null, ex);
                }
            }
        }

    }

    /**
     * Replaces any recipients read earlier with this one address, which also serves as its name,
     * together with the default greeting, then sends through send2 without a list file.
     */
    public void sendSingle(String address, boolean dryRun) throws MessagingException {
        HashMap<String, String> rep = new HashMap<String, String>();
        rep.put("##GREETING##", "Sehr geehrte Damen und Herren");
        this.address.clear();
        name.clear();
        replacements.clear();
        this.address.add(address);
        name.add(address);
        replacements.add(rep);
        send2(null, dryRun);
    }

    /**
     * Replaces the whole template, unlike readMessage, which appends to it.
     */
    public void setMessage(String msg) {
        message = new StringBuffer(msg);
    }


}
