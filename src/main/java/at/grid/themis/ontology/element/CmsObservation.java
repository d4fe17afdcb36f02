package at.grid.themis.ontology.element;

import at.grid.cms.attribute.ButtonAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import lombok.SneakyThrows;

import org.jdom.Document;
import org.jdom.Element;

public class CmsObservation extends ThemisElement {

    /**
     * Compared with the id of the "type" key attribute; postCreate starts new observations as
     * TYPE_DEFECT.
     */
    public static final int TYPE_DEFECT = 1;
    public static final int TYPE_CHECK = 2;
    public static final int TYPE_INFO = 3;
    public static final int TYPE_TASK = 4;

    public static final int NOT_DONE = 1;
    public static final int DONE = 2;
    public static final int NOT_CHECKED = 3;
    public static final int CHECKED = 4;

    private CmsHistory currentHistory;
    List<CmsElement> histories = null;
    /**
     * When set, preSave neither creates a history for the current event nor writes the observation
     * into it.
     */
    private boolean ignoreCurrentHistory = false;
    boolean extended = false;
    CmsLocation location = null;

    /**
     * Due date at the last load or save, used as the base for getDuedateFromRepeat.
     */
    Date savedDuedate = null;

    /**
     * Maps each upload to the history it came from; filled only by getUploads.
     */
    private HashMap<UploadItem, CmsElement> uploadHistoryMap = new HashMap<>();

    /**
     * When set, preSave keeps the editor attribute instead of setting the current user.
     */
    private boolean keepEditor = false;

    /**
     * @return hard coded list of checklist attribute codes
     */
    public static ArrayList<String> getChecklistAttributes() {
        // A new list is built on every call, so callers may change it freely.
        ArrayList<String> attributes = new ArrayList<>();
        attributes.add("langtext1");
        attributes.add("langtext2");
        attributes.add("measure");
        attributes.add("responsible");
        attributes.add("priority");
        attributes.add("topic");
        attributes.add("code");
        attributes.add("risk");
        attributes.add("freetext1");
        attributes.add("freetext2");
        attributes.add("freetext3");
        attributes.add("quantity");
        attributes.add("editor");
        return attributes;
    }

    /**
     * @return event date of the latest history entry or (if no histories are found) null
     */
    private Date getReferenceDate() {
        if (histories == null || histories.isEmpty()) {
            return null;
        }

        // Calls getLatestHistory, which sorts the histories list in place.
        return getLatestHistory().getDateAttribute("eventdate").getDate();
    }

    /**
     * Copies all history relevant data from this observations to a given history element
     *
     * @param history target history element
     */
    protected void copyToHistory(CmsHistory history) {
        if (history == null) {
            return;
        }

        history.setAttributeValue("editor", getAttributeValue("editor"));
        history.setAttributeValue("title", getAttributeValue("title"));
        history.setAttributeValue("description", getAttributeValue("description"));
        history.setAttributeValue("measure", getAttributeValue("measure"));
        history.setAttributeValue("code", getAttributeValue("code"));
        history.setAttributeValue("freetext1", getAttributeValue("freetext1"));
        history.setAttributeValue("freetext2", getAttributeValue("freetext2"));
        history.setAttributeValue("freetext3", getAttributeValue("freetext3"));
        history.setAttributeValue("langtext1", getAttributeValue("langtext1"));
        history.setAttributeValue("langtext2", getAttributeValue("langtext2"));
        history.setAttributeValue("float1", getAttributeValue("float1"));
        history.setAttributeValue("float2", getAttributeValue("float2"));
        history.setAttributeValue("float3", getAttributeValue("float3"));
        history.setAttributeValue("float4", getAttributeValue("float4"));
        history.setAttributeValue("quantity", getAttributeValue("quantity"));

        history.getRelationAttribute("responsible").clear();
        // Only the first responsible contact is carried over.
        history.getRelationAttribute("responsible").add(this.getRelationAttribute("responsible").getFirstElement());
        history.getDateAttribute("duedate").setDate(((DateAttribute) getAttribute("duedate")).getDate());
        history.getBooleanAttribute("done").setValue(this.getBooleanAttribute("done").isSet());

        history.getUploadAttribute("files").clearWithoutDelete(); // delete old uploads from this observation (but not from database)
        // Only uploads not attached to any other history are copied, so one upload is not stored
        // on two histories.
        for (UploadItem item : getUploadAttribute("files").getUploadItems()) {
            if (isUploadExclusive(item)) {
                history.getUploadAttribute("files").addUpload(item); // add uploads which are not added to another history
            }
        }

        history.getIntegerAttribute("risk").setValue(getIntegerAttribute("risk").getValue());
        history.getKeyAttribute("type").setValue(getKeyAttribute("type").getId());
        history.getKeyAttribute("priority").setValue(getKeyAttribute("priority").getId());
        history.getKeyAttribute("topic").setValue(getKeyAttribute("topic").getId());
        history.getKeyAttribute("repeat").setValue(getKeyAttribute("repeat").getId());
        history.setAttributeValue("repeatcount", getAttributeValue("repeatcount"));
    }

    /**
     * See, if an upload is only uploaded to an observation or added also to a history entry.
     *
     * @param item uploaded item
     * @return      false, if the upload item is contained in another history, otherwise true
     */
    protected boolean isUploadExclusive(UploadItem item) {
        if (histories == null) {
            loadHistories();
        }
        // The current history is skipped, so an upload attached only to it and to no other history
        // still counts as exclusive.
        for (CmsElement history : histories) {
            if (history == currentHistory) {
                continue;
            }
            if (history.getUploadAttribute("files").getUploadItemById(item.getId()) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows or hides the extended attributes of the observation form
     *
     * @param name name of the button attribute to which the method is invoked
     */
    @Override
    public void actionButtonLocal(String name) {
        if ("showextended".equals(name)) {
            // The extended flag and the button text have to change together, since the next press
            // relies on the flag.
            if (extended) { // hide extended attributes
                getAttribute("s1").setHidden(true);
                getAttribute("s2").setHidden(true);
                getAttribute("number").setHidden(true);
                getAttribute("location").setHidden(true);
                getAttribute("plan").setHidden(true);
                getAttribute("s3").setHidden(true);
                getAttribute("referencedate").setHidden(true);
                getAttribute("histories").setHidden(true);
                extended = false;
                ((ButtonAttribute) getAttribute("showextended")).setButtonText("Darstellung erweitern");
            } else {
                getAttribute("s1").setHidden(false);
                getAttribute("s2").setHidden(false);
                getAttribute("number").setHidden(false);
                getAttribute("location").setHidden(false);
                getAttribute("plan").setHidden(false);
                getAttribute("s3").setHidden(false);
                getAttribute("referencedate").setHidden(false);
                getAttribute("histories").setHidden(false);
                extended = true;
                ((ButtonAttribute) getAttribute("showextended")).setButtonText("Darstellung reduzieren");
            }
        }
    }

    /**
     * Applies the current history or, if there is none, the last history not after the current event
     * (or else the latest history) to the observation.
     */
    public void applyHistories() {
        CmsHistory hist1 = currentHistory;
        if (hist1 == null) {
            CmsEvent currEvent = findCurrentEvent();
            if (findCurrentEvent() == null) {
                return;
            }

            hist1 = null;
            // Relies on histories being sorted ascending, as loadHistories leaves them. The loop
            // stops at the first history that lies after the current event, so hist1 ends as the
            // last one not after it.
            for (CmsElement history : histories) {
                CmsHistory hist2 = (CmsHistory) history;
                // compare returns 0 when either side has no date, and 0 does not stop the loop, so
                // undated histories count as not after the event.
                if (compare(currEvent, hist2) < 0) {
                    break;
                }
                hist1 = hist2;
            }

            if (hist1 != null) {
                applyHistory(hist1);
                return;
            }
            // Reached only when every history lies after the current event; the latest one is used
            // then.
            hist1 = getLatestHistory();
        }
        applyHistory(hist1);
    }

    /**
     * Applies all history attributes to the observation data.
     *
     * @param hist contains the history data which should be copied to the observation
     */
    public void applyHistory(CmsHistory hist) {
        if (hist != null) {

            setAttributeValue("editor", hist.getAttributeValue("editor"));
            // The observation's title is kept when the history has no title.
            if (hist.hasAttributeValue("title")) {
                setAttributeValue("title", hist.getAttributeValue("title"));
            }
            setAttributeValue("description", hist.getAttributeValue("description"));
            setAttributeValue("measure", hist.getAttributeValue("measure"));
            setAttributeValue("code", hist.getAttributeValue("code"));
            setAttributeValue("freetext1", hist.getAttributeValue("freetext1"));
            setAttributeValue("freetext2", hist.getAttributeValue("freetext2"));
            setAttributeValue("freetext3", hist.getAttributeValue("freetext3"));
            setAttributeValue("langtext1", hist.getAttributeValue("langtext1"));
            setAttributeValue("langtext2", hist.getAttributeValue("langtext2"));
            setAttributeValue("float1", hist.getAttributeValue("float1"));
            setAttributeValue("float2", hist.getAttributeValue("float2"));
            setAttributeValue("float3", hist.getAttributeValue("float3"));
            setAttributeValue("float4", hist.getAttributeValue("float4"));
            setAttributeValue("quantity", hist.getAttributeValue("quantity"));

            getRelationAttribute("responsible").clear();
            getRelationAttribute("responsible").add(hist.getRelationAttribute("responsible").getFirstElement());
            getDateAttribute("duedate").setDate(((DateAttribute) hist.getAttribute("duedate")).getDate());
            getBooleanAttribute("done").setValue(hist.getBooleanAttribute("done").isSet());

            getIntegerAttribute("risk").setValue(hist.getIntegerAttribute("risk").getValue());
            // A negative type id in the history does not overwrite the observation's type.
            if (hist.getKeyAttribute("type").getId() >= 0) {
                getKeyAttribute("type").setValue(hist.getKeyAttribute("type").getId());
            }
            getKeyAttribute("priority").setValue(hist.getKeyAttribute("priority").getId());
            getKeyAttribute("topic").setValue(hist.getKeyAttribute("topic").getId());

            getKeyAttribute("repeat").setValue(hist.getKeyAttribute("repeat").getId());
            setAttributeValue("repeatcount", hist.getAttributeValue("repeatcount"));

            // copy uploads from all histories and, if there is no current history, from the applied history
            getUploadAttribute("files").clearWithoutDelete();

            for (UploadItem item : getUploads(false)) {
                getUploadAttribute("files").addUpload(item);
            }

            // Without a current history, the applied history's uploads are added explicitly, since
            // no history is being edited in this event.
            if (currentHistory == null) {
                for (UploadItem item : hist.getUploadAttribute("files").getUploadItems()) {
                    getUploadAttribute("files").addUpload(item);
                }
            }
        }
    }

    /**
     * Applies an id mapping to the template referenced in the observation
     * 
     * @param oldId id of the original template
     * @param newId id of the copied template
     */
    @Override
    public void applyIdMapping(long oldId, long newId) {
        // Only a template id equal to oldId is replaced.
        if (getLongAttribute("templateid").getLong() == oldId) {
            getLongAttribute("templateid").setValue(newId);
        }
    }

    /**
     * Moves the due date by the repeat period until it lies after the date of the current event.
     * 
     * @return number of skipped periods
     */
    public int applyRepeatPeriod() {
        CmsEvent currEvent = getProject2().getCurrentEvent();
        int changes = 0;

        if (currEvent != null) {
            long repeatPeriod = getKeyAttribute("repeat").getId();
            int count = getIntegerAttribute("repeatcount").getIntValue();

            // Nothing moves unless both repeat period and count are positive, and the result is 0
            // then.
            if (repeatPeriod > 0 && count > 0) {
                Date compareDate = currEvent.getDateAttribute("date").getDate();
                if (compareDate == null) {
                    compareDate = new Date();
                }
                Date controlDate = getDateAttribute("duedate").getDate();
                if (controlDate == null) {
                    controlDate = compareDate;
                }

                Date newDate = ThemisApplication.applyPeriodToDate(controlDate, (int)repeatPeriod, count);
                // The first period step is always taken. Further steps are counted while the
                // result is not strictly after the event date. Example: if one step lands exactly
                // on the event date, a second step is taken and 1 is returned.
                while (!newDate.after(compareDate)) {
                  newDate.setTime(ThemisApplication.applyPeriodToDate(newDate, (int)repeatPeriod, count).getTime());
                  changes++;
                }
                getDateAttribute("duedate").setDate(newDate);
            }
        }
        return changes;
    }

    /**
     * @param history               checked history
     * @return                      true, if the history is the latest or there are no histories available,
     *                              false, if there is a newer history
     */
    protected boolean isLatestHistory(CmsHistory history) {
        if (histories != null && !histories.isEmpty()) {
            // A null history while histories exist is reported as not latest; postLoad then shows
            // the warning when no history exists for the current event.
            if (history == null) {
                return false;
            }
            // Position in the list decides, so this is only meaningful while the list is sorted.
            return histories.indexOf(history) == histories.size() - 1;
        }
        return true;
    }

    /**
     * When an observations was saved, the history data of the last (current) history has to be applied to the actual observation.
     * Additionally, the duedate is stored in temporary variable.
     */
    @Override
    protected void afterSave() {
        super.afterSave();

        if (histories != null && !histories.isEmpty()) {
            // Takes the last element without sorting and relies on the order left by the
            // getLatestHistory call in preSave.
            applyHistory((CmsHistory)histories.get(histories.size() - 1));
        }
        // Snapshot used by getDuedateFromRepeat as the base date.
        savedDuedate = getDateAttribute("duedate").getDate();

        ThemisApplication.getInstance().getFilter().resetSearchResult();
    }

    /**
     * compare the date and time of an event with those of an observation history
     *
     * @param event         any event to be compared to the history
     * @param history       a history to compare to the event
     * @return              -1 if the event lies before the history,
     *                      +1 otherwise,
     *                      0 if either the event or the history don't have date values
     */
    public int compare(CmsEvent event, CmsHistory history) {
        // Uses the same order as sortHistories (date, then timehours, then event id), so results
        // agree with positions in the sorted list.
        if (!event.hasAttributeValue("date") || !history.hasAttributeValue("eventdate")) {
            return 0;
        }

        Date date1 = event.getDateAttribute("date").getDate();
        Date date2 = history.getDateAttribute("eventdate").getDate();
        if (date1.equals(date2)) { // if dates are equal, compare timestamp numbers
            int dateDiff = event.getIntegerAttribute("timehours").getIntValue() - history.getIntegerAttribute("timehours").getIntValue();
            if (dateDiff == 0) {
                // Equal event ids give 1, so the history belonging to this very event counts as
                // not after it and can be chosen by applyHistories.
                return (event.getId() < history.getEventId() ? -1 : 1); // if the hours are the same compare the id numbers
            } else {
                return (dateDiff < 0 ? -1 : 1);
            }
        }
        return (date1.before(date2) ? -1 : 1);
    }

    /**
     * Creates an e-mail draft with the observation data, attaches the uploaded files and writes it to a tempfile.
     * 
     * @return temporary file which contains the observation data and attached uploads in MIME format.
     */
    @SneakyThrows
    public File createEmail() {
        ThemisApplication app = ThemisApplication.getInstance();
        ThemisProject project = app.getProject();

        // The latest history is applied so the mail text shows the newest state; afterwards the
        // current history's data is restored, and with no current history that second step does
        // nothing.
        applyHistory(getLatestHistory());

        CmsElement location = null;
        if (hasAttributeValue("location")) {
            location = getRelationAttribute("location").getFirstElement().getElement();
        }

        StringBuilder buffer = new StringBuilder();

        String content = "<div><p style='font-family:\"Verdana\";'>";
        // Location and observation text are included only when a location exists; otherwise the
        // body is an empty paragraph.
        if (location != null) {
            content +=  "<b>Gegenstand: </b><br>";
            content +=  "Titel:<br>&#160;&#160;&#160;&#160;&#160;" + location.getTitle() + "<br>";
            for (ThemisAttribute attr : app.getSettings().getLocationAttributesUsed()) {
                if (location.hasAttributeValue(attr.getCode())) {
                    content += attr.getLabel() + ":<br>&#160;&#160;&#160;&#160;&#160;" + location.getAttributeValue(attr.getCode()) + "<br>";
                }
            }

            content += "<br>";
            content += "<b>Beobachtung: </b><br>";
            content +=  toString("<br>");
        }

        content += "</p></div>";

        applyHistory(getCurrentHistory());

        String bodyText = content;

        List<UploadItem> items = new ArrayList<UploadItem>();

        items = getUploads(false);

        // Initialisiere E-Mail
        CmsElement contact = getContact();
        String emailAdress = null;
        if (contact != null) {
            emailAdress = contact.getAttributeValue("email");
        }

        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        Session mailSession = Session.getDefaultInstance(props, null);
        MimeMessage message = new MimeMessage(mailSession);

        // Betreff
        message.setSubject("Information aus THEMIS");

        // A recipient is added only when the responsible contact has a non-empty email address.
        if (emailAdress != null && !"".equals(emailAdress)) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(emailAdress));
        }

        // Merkmal "Entwurf"
        message.setHeader("X-Unsent", "1");

        // Erzeuge HTML-Teil
        MimeBodyPart mbp1 = new MimeBodyPart();
        mbp1.setContent(bodyText, "text/html; charset=UTF-8");

        // Sammle alles in einem Multipart zusammen
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp1);

        ImagePanel imagePanel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());

        // Hinzufuegen der Anhaenge
        for (UploadItem item : items) {
            // Wir versenden keine Audio-Aufnahmen
            if (item.isAudio()) {
                continue;
            }
            // Anhang
            MimeBodyPart mbp = new MimeBodyPart();
            File file = item.getFile();
            // wenn Zeichnung vorhanden, temporaere Ausgangsdatei anlegen und mit altem Dateinamen darauf uebertragen
            ArrayList<SimpleGeometry> geoList = project.getDrawings(item.getId());
            // When the item has drawings, an annotated copy is rendered as JPEG to a temp file
            // under the original file name; the attachment name stays the item's file name.
            if (geoList.size() > 0) {
                file = new File(project.getTempfileLocation(), item.getFilename());
                BufferedImage image = ImageIO.read(item.getFile());
                imagePanel.setBackgroundImage(image);
                imagePanel.removeGeometries();
                if (image.getWidth() != 0) {
                    if (!geoList.isEmpty()) {
                        // Image-Faktor: Aktuelle Breite/Originalbreite
                        double factor = (double) image.getWidth() / image.getWidth();
                        for (SimpleGeometry geometry : geoList) {
                            for (int i = 0; i < geometry.size(); i++) {
                                Point currentPoint = geometry.getPoints().get(i);
                            }
                            // Nur Geometry skalieren
                            imagePanel.addGeometry(geometry.scale(factor));
                        }
                    }
                }
                ImageIO.write(imagePanel.getAsBufferedImage(true), "jpg", file);
            }
            FileDataSource fds = new FileDataSource(file);
            mbp.setDataHandler(new DataHandler(fds));
            mbp.setFileName(item.getFilename());
            mp.addBodyPart(mbp);
        }

        message.setContent(mp);

        File tempfile = null;
        tempfile = this.getApplication().getTempfileLocation();
        // The file name is a timestamp plus the observation id plus ".eml".
        tempfile = new File(tempfile, Util.formatDate(new Date(), Util.DATETIME_FILE, getApplication().getTimeZone()) + "_" + getId() + ".eml");

        FileOutputStream os = new FileOutputStream(tempfile);
        message.writeTo(os);
        Util.closeStream(os);

        return tempfile;
    }

    /**
     * Clears the uploads, the histories (without deleting them) and the planning relation of the observation
     */
    @Override
    protected void clearDependentData() {
        getUploadAttribute("files").clear();
        // Delete-on-remove is switched off only around this clear, so the histories are unlinked
        // but kept; it is turned back on so later removals delete again.
        getRelationAttribute("histories").setDeleteRemoved(false);
        getRelationAttribute("histories").clear();
        getRelationAttribute("histories").setDeleteRemoved(true);
        getRelationAttribute("plannedfor").clear();
    }

    /**
     * Initialisation of the element after creation
     */
    @Override
    protected void postCreate() {
        super.postCreate();
        setAttributeValue("editor", getCurrentUser().getUsername());
        getKeyAttribute("type").setValue(TYPE_DEFECT);
        CmsEvent event = findCurrentEvent();
        if (event == null) {
            return;
        }
        // A history is created only for a non-negative id, and it is added to the list either way.
        if (getId() >= 0) {
            currentHistory = getProject2().createHistoryElement(event, this);
        }
        histories = new ArrayList<>();
        histories.add(currentHistory);
        ignoreCurrentHistory = false;

        // The extended part starts hidden and must match the button text, so the first press of
        // showextended shows it.
        extended = false;
        getAttribute("s1").setHidden(true);
        getAttribute("s2").setHidden(true);
        getAttribute("number").setHidden(true);
        getAttribute("location").setHidden(true);
        getAttribute("plan").setHidden(true);
        getAttribute("s3").setHidden(true);
        getAttribute("referencedate").setHidden(true);
        getAttribute("histories").setHidden(true);
        ((ButtonAttribute) getAttribute("showextended")).setButtonText("Darstellung erweitern");
    }

    /**
     * Initialisation of the element after loading data from the database
     */
    @Override
    protected void postLoad() {
        super.postLoad();

        setAttributeValue("editor", getCurrentUser().getUsername());

        CmsEvent currEvent = findCurrentEvent();
        loadHistories();

        // currentHistory is the history whose event relation contains the current event; it stays
        // null when there is no current event or no match.
        currentHistory = null;
        if (currEvent != null) {
            for (CmsElement history : histories) {
                if (history.getRelationAttribute("event").contains(currEvent.getId())) {
                    currentHistory = (CmsHistory) history;
                    break;
                }
            }
        }

        applyHistories();

        // Doublon Historien
        getRelationAttribute("histories").clear(); // Sicherheitsvorkehrung
        // The relation is rebuilt from loaded histories, leaving out unsaved ones.
        for (CmsElement histObj : histories) {
            if (!histObj.isNew()) {
                getRelationAttribute("histories").add(histObj);
            }
        }

        if (!isLatestHistory(currentHistory)) {
            getAttribute("warning").setHidden(false).setValue("Achtung, zu dieser Beobachtung gibt es bereits eine aktuellere Dokumentation!");
        } else {
            getAttribute("warning").setHidden(true);
        }

        ignoreCurrentHistory = false;
        // Snapshot for getDuedateFromRepeat, taken after applyHistories has set the due date.
        savedDuedate = getDateAttribute("duedate").getDate();
    }

    /**
     * Stores the observation data to the current history and updates the history relations and flags before saving
     */
    @Override
    protected void preSave() {
        super.preSave();

        // Unless keepEditor is set, the current user becomes the editor on every save.
        if (!keepEditor) {
            setAttributeValue("editor", getCurrentUser().getUsername());
        }

        CmsEvent event = findCurrentEvent();
        if (histories == null) {
            loadHistories();
        }

        // This step must run before applyHistory(getLatestHistory()) below: the current event's
        // history is found or created, filled from the observation's edited values and saved
        // first, so the latest history already carries the edits when it is copied back.
        if (event != null && !ignoreCurrentHistory) {
            getCurrentHistory();
            if (currentHistory == null) {
                currentHistory = getProject2().createHistoryElement(event, this);
                histories.add(currentHistory);
            }

            copyCurrentHistory();
            currentHistory.getRelationAttribute("observation").clear();
            currentHistory.save();
        }

        if (histories != null && !histories.isEmpty()) {
            // getLatestHistory sorts the list in place, so histories.get(0) on the next line is
            // the earliest history and becomes the creation date.
            applyHistory(getLatestHistory());

            getDateAttribute("creationdate").setDate(histories.get(0).getDateAttribute("eventdate").getDate());

            // The done date is cleared whenever the observation is not done.
            if (!getBooleanAttribute("done").isSet()) {
                getDateAttribute("donedate").clear();
            }
        }

        // erstmal alle loeschen, weil es bei nicht bearbeiteten Historien evtl. zu Doublons kommen kann
        getUploadAttribute("files").clearWithoutDelete();

        getRelationAttribute("histories").clear(); // Sicherheitsvorkehrung
        boolean hasImage = false;
        boolean hasAudio = false;
        // The histories relation is rebuilt from all histories, including ones created in this
        // save, and the image and audio flags cover the uploads of every history.
        for (CmsElement histObj : histories) {
            getRelationAttribute("histories").add(histObj);

            for (UploadItem upload : histObj.getUploadAttribute("files").getUploadItems()) {
                if (hasAudio || upload.isAudio()) {
                    hasAudio = true;
                }
                if (hasImage || upload.isImage()) {
                    hasImage = true;
                }
            }
        }

        getBooleanAttribute("hasimage").setValue(hasImage);
        getBooleanAttribute("hasaudio").setValue(hasAudio);

        getDateAttribute("referencedate").setDate(getReferenceDate());

        // The current event, if any, is added to the observation's event relation.
        if (event != null) {
            getRelationAttribute("event").add(event);
        }
    }

    /**
     * Deletes a history entry and saves the observation without touching the current history.
     *
     * @param historyId id of the history to be deleted
     */
    public void removeHistory(long historyId) {
        // The entry is removed from both the relation and the loaded list before save, so save
        // writes the removal; break right after remove avoids iterating a modified list.
        getRelationAttribute("histories").delete(historyId);
        for (CmsElement history : histories) {
            if (history.getId() == historyId) {
                histories.remove(history);
                break;
            }
        }
        // The flag is set so that save neither creates a history for the current event nor copies
        // the observation into it. The caller's previous setting is restored only if it was not
        // already set.
        boolean ignore = ignoreCurrentHistory;
        setCurrentHistoryToBeIgnored();
        save(); // remove history relations from database table
        if (!ignore) {
            setCurrentHistoryNotToBeIgnored();
        }
    }

    /**
     * Removes the history entries of the observation for a certain event from the history relation and the loaded histories.
     *
     * @param eventId           id of the event, whose history has to be removed
     */
    public void removeHistoryForEvent(long eventId) {
        if (histories == null) {
            loadHistories();
        }
        boolean changed = false;
        ArrayList<CmsElement> removingHistories = new ArrayList<>();

        for (CmsElement history : histories) {
            if (history.getRelationAttribute("event").getFirstElementId() == eventId) {
                changed = true;
                removingHistories.add(history);
            }
        }

        // Histories are gathered first and removed afterwards, because removing from histories
        // inside the for-each above would throw ConcurrentModificationException.
        if (changed) {
            for (CmsElement history : removingHistories) {
                getRelationAttribute("histories").remove(history.getId());
                histories.remove(history);
            }
        }
    }

    /**
     * Remove an uploaded file from the current history and from the observation
     *
     * @param uploadId id of the upload
     */
    public void removeUpload(long uploadId) {
        if (histories == null) {
            loadHistories();
        }

        if (currentHistory == null) {
            return;
        }
        currentHistory.getUploadAttribute("files").deleteUpload(uploadId);
        getUploadAttribute("files").deleteUpload(uploadId);
    }

    /**
     * Keeps only the uploads of the given history in the files attribute
     *
     * @param history history whose uploads are kept
     */
    public void restrictToHistoryUploads(CmsHistory history) {
        if (history == null) {
            return;
        }

        ArrayList<UploadItem> items = new ArrayList<>();
        for (UploadItem upload : getUploads(false)) {
            CmsElement hist = getHistoryForUpload(upload);
            if (hist != null && history.getId() == hist.getId()) {
                items.add(upload);
            }
        }

        getUploadAttribute("files").clearWithoutDelete();
        for (UploadItem item : items) {
            getUploadAttribute("files").addUpload(item);
        }
    }

    /**
     * @return the current event of the project or null
     */
    protected CmsEvent findCurrentEvent() {
        return getProject2().getCurrentEvent();
    }

    /**
     * Marks the observation as controlled in the current event (creating the event if necessary) and saves it.
     *
     * @return true, if the action can be executed, otherwise false e.g. if the licence denies write access to data
     */
    public boolean setControlled() {
        if (ThemisLicense.isActionDeniedForViewer(getAppInstance())) {
            return false;
        }
        // The observation is saved only when checkAndCreateEvent succeeds, yet true is still
        // returned when it does not.
        if (getProject2().checkAndCreateEvent()) {
            if (getProject2().isEditFutureData()) {
                return false;
            }
            // The repeat period is advanced only for check observations not yet controlled in this
            // event; a warning appears if periods had to be skipped.
            if (isOfType(TYPE_CHECK) && !isControlledInCurrentEvent()) {
                if (applyRepeatPeriod() > 0) {
                    getAppInstance().getDialog().showWarningDialog(getProject2().getResourceText("warning.skipped-control", getAppInstance().getLocale()));
                }
            }
            save();
        }
        return true;
    }

    public void setCurrentHistory(CmsHistory history) {
        // Any existing history of the same event is taken out of both the relation and the list,
        // so each event keeps at most one history here.
        currentHistory = history;
        CmsHistory hist = getHistory(currentHistory.getEventId());
        if (hist != null) {
            getRelationAttribute("histories").delete(hist.getId());
            histories.remove(hist);
        }
        histories.add(history);
        getRelationAttribute("histories").add(history);
    }

    public void setCurrentHistoryNotToBeIgnored() {
        ignoreCurrentHistory = false;
    }

    public void setCurrentHistoryToBeIgnored() {
        ignoreCurrentHistory = true;
    }

    public void setDone(boolean done) {
        boolean oldDone = getBooleanAttribute("done").isSet();
        getBooleanAttribute("done").setValue(done);
        if (!done) {
            getDateAttribute("donedate").clear();
        } else {
            // The done date is set only on the change from not done to done, so marking an already
            // done observation again keeps its first date; it needs a current event with a date.
            if (!oldDone) {
                getDateAttribute("donedate").setDate(app.getProject().getCurrentEvent().getDateAttribute("date").getDate());
            }
        }
    }

    public void setLocation(CmsLocation location) {
        this.location = location;
        getRelationAttribute("location").set(location);
        // The location must not be null; the observation's plan relation gets the location's first
        // plan.
        getRelationAttribute("plan").add(location.getRelationAttribute("plan").getFirstElement());
    }

    /**
     * Set the number of the object to the next free number, if its number is already used by another observation of the location.
     *
     * @return true, if the number was changed, otherwise false
     */
    public boolean setNextNumber() {
        // ID des Gegenstands
        long locationId = getRelationAttribute("location").getFirstElementId();

        // alle BeobachtungenIDs zum Gegenstand laden
        ArrayList<Long> observationIds = application.getDatastorage().getRelationIds(locationId, "locationobservation", true); // recursive

        // The observation's own id is excluded so its current number does not count as taken.
        observationIds.remove(getId());

        String sql = "SELECT number AS nr FROM tdtaEleObservation AS o "
                + "INNER JOIN tdtaElement AS e ON (o.idelement=e.idelement) WHERE o.idElement IN " + Util.toSqlString(observationIds) + " AND NOT e.deleted";
        ArrayList<Long> numbers = new ArrayList<>();
        long maxNumber = 0;
        for (DataRecord record : application.getDatastorage().executeQuery(sql, true).getResult()) {
            numbers.add(record.getLong("nr"));
            if (record.getLong("nr") > maxNumber) {
                maxNumber = record.getLong("nr");
            }
        }

        // Test if number exists already,
        // if not, the reset of the current object should not be done
        if (numbers.contains(getLongAttribute("number").getLong())) {
            getLongAttribute("number").setValue(maxNumber + 1);
            return true;
        } else {
            return false;
        }
    }

    public void setNumber(long number) {
        getLongAttribute("number").setValue(number);
    }

    /**
     * Sort all histories by date and timestamp values. If both are equal, use the event id number instead.
     */
    public void sortHistories() {
        // Sorts ascending by event date, so the last element is the latest history.
        Collections.sort(histories, new Comparator<CmsElement>() {
            @Override
            public int compare(CmsElement elem1, CmsElement elem2) {
                if (!elem1.hasAttributeValue("eventdate") || !elem2.hasAttributeValue("eventdate")) {
                    return 0;
                }

                Date date1 = elem1.getDateAttribute("eventdate").getDate();
                Date date2 = elem2.getDateAttribute("eventdate").getDate();
                if (date1.equals(date2)) { // if dates are equal, compare timestamp numbers
                    // Example: two histories on the same date with timehours 8 and 14 sort as 8
                    // first; if the hours are equal too, the smaller event id comes first.
                    int dateDiff = elem1.getIntegerAttribute("timehours").getIntValue() - elem2.getIntegerAttribute("timehours").getIntValue();
                    if (dateDiff == 0) {
                        return (((CmsHistory) elem1).getEventId() < ((CmsHistory) elem2).getEventId() ? -1 : 1); // if the hours are the same compare the id numbers
                    } else {
                        return (dateDiff < 0 ? -1 : 1);
                    }
                }
                return (date1.before(date2) ? -1 : 1);
            }
        });
    }

    /**
     * Copies all history relevant data from this observations to the actually changed history element
     */
    protected void copyCurrentHistory() {
        copyToHistory(currentHistory);
    }

    /**
     * @return the first responsible contact or null, if there is none
     */
    public CmsElement getContact() {
        CmsElementSummary cont = getRelationAttribute("responsible").getFirstElement();

        if (cont != null) {
            return cont.getElement();
        }

        return null;
    }

    /**
     * @return currently loaded currentHistory
     */
    public CmsHistory getCurrentHistory() {
        return currentHistory;
    }

    /**
     * Calculate a the duedate according to the repeat period and count values, which would be valid for the next event
     * 
     * @return new duedate calculated from the last duedate or current date and the repeat attributes
     */
    public Date getDuedateFromRepeat(long period, int count, boolean showMessage) {
        Date date = null;
        CmsEvent currEvent = getProject2().getCurrentEvent();
        if (currEvent != null) {
            if (period > 0 && count > 0) {
                Date compareDate = currEvent.getDateAttribute("date").getDate();
                if (compareDate == null) {
                    compareDate = new Date();
                }

                // Starts from the due date captured at the last load or save, not from the edited
                // attribute, so repeated calls while editing give the same result.
                date = (savedDuedate == null ? compareDate : savedDuedate);
                date = ThemisApplication.applyPeriodToDate(date, (int)period, count);
                // skip periods until the date is not before the event date
                int skips = 0;
                // Unlike applyRepeatPeriod, a date equal to the event date is accepted here, since
                // the loop runs only while the event date is after it.
                while (compareDate.after(date)) {
                    date.setTime(ThemisApplication.applyPeriodToDate(date, (int)period, count).getTime());
                    skips++;
                }

                if (showMessage && skips > 0) {
                    app.getDialog().showWarningDialog(application.getResourceText("warning.skipped-control", app.getLocale()));
                }
            }
        }
        // Null when there is no current event or period or count is not positive.
        return date;
    }

    /**
     * @return array list of all event ids
     */
    public ArrayList<Long> getEventIds() {
        ArrayList<Long> eventIds = getProject2().getDatastorage().getRelationIds((ArrayList<Long>) getRelationAttribute("histories").getElementIds(),
                getProject2().getDefaultElement("event").getRelationAttribute("histories").getRelationcode(), true);
        return eventIds;
    }

    public List<CmsElement> getHistories() {
        return histories;
    }

    /**
     * @param eventId               id of the event, whose matching history should be found
     * @return                      the history element of the event or null, if none is found
     */
    public CmsHistory getHistory(long eventId) {
        for (CmsElement hist : getHistories()) {
            if (hist.getRelationAttribute("event").getFirstElementId() == eventId) {
                return (CmsHistory) hist;
            }
        }
        return null;
    }

    /**
     * @param event                 event, whose matching history should be found
     * @return                      the history element of the event or null, if none is found
     */
    public CmsHistory getHistory(CmsEvent event) {
        // With no loaded histories or a null event the result is null.
        if (getHistories() == null) {
            return null;
        }
        for (CmsElement hist : getHistories()) {
            if (event == null) {
                return null;
            }
            if (hist.getRelationAttribute("event").getFirstElementId() == event.getId()) {
                return (CmsHistory) hist;
            }
        }
        return null;
    }

    /**
     * @param item a UploadItem
     * @return the history attached to the UploadItem or null, if the UploadItem is not found in one of the histories
     */
    public CmsElement getHistoryForUpload(UploadItem item) {
        return uploadHistoryMap.get(item);
    }

    /**
     * @return latest history element with respect to the event date and time,
     *         if there are no histories, the current history is returned
     */
    public CmsHistory getLatestHistory() {
        // With no histories this returns currentHistory, which may itself be null.
        if (histories == null || histories.isEmpty()) {
            return currentHistory;
        }

        // Sorting happens in place on the shared list, so any caller holding getHistories() sees
        // the new order afterwards.
        sortHistories(); // sort before take last element !

        return (CmsHistory)histories.get(histories.size() - 1);
    }

    /**
     * @return Uploads (bzw. nur Bilder) der neuesten Historie, die welche enthaelt
     */
    public ArrayList<UploadItem> getLatestUploads(boolean images) {
        ArrayList<UploadItem> uploads = new ArrayList<>();
        boolean found = false;

        if (histories == null) {
            loadHistories();
        }

        // Rueckwaerts ueber Beobachtungshistorien
        int count = histories.size() - 1;
        // Walks from the newest history backwards and stops after the first history that yields at
        // least one matching item, so only that history's uploads are returned. The list is empty
        // if none matches.
        while (count >= 0 && !found) {

            for (UploadItem item : histories.get(count).getUploadAttribute("files").getUploadItems()) {
                // Nur Bilder
                if (images && !item.isImage()) {
                    continue;
                }

                uploads.add(item);
                found = true;
            }
            count--;
        }

        return uploads;
    }

    /**
     * @return Gegenstand
     */
    public CmsLocation getLocation() {
        // A location set through setLocation is preferred; otherwise it is loaded from the
        // relation on each call.
        if (location != null) {
            return location;
        }
        return (CmsLocation) getRelationAttribute("location").getFirstElement().getElement();
    }

    /**
     * @return ID des Gegenstands
     */
    public long getLocationId() {
        return getRelationAttribute("location").getFirstElementId();
    }

    @Override
    public String getSummary() {
        return getAttributeValue("description");
    }

    @Override
    public String getTitle() {
        String tmpTitle = getAttributeValue("title");
        if (tmpTitle == null || tmpTitle.equals("")) {
            tmpTitle = getAttributeValue("description");
        }
        if (tmpTitle == null || "".equals(tmpTitle)) {
            tmpTitle = application.getResourceText("text.observationWithoutTitle", app.getLocale());
        }

        // Titles longer than 80 characters are cut to 80, then back to the last blank, and "..."
        // is appended, so the result is at most 83 characters. Without a blank the full 80 are
        // kept.
        if (tmpTitle.length() > 80) {
            tmpTitle = tmpTitle.substring(0, 80);
            int end = tmpTitle.lastIndexOf(" ");
            if (end < 0) { // no blank to cut at
                end = tmpTitle.length();
            }
            tmpTitle = tmpTitle.substring(0, end) + "...";
        }

        return tmpTitle;
    }

    /**
     * Extract all uploads from all history elements connected to this observation.
     *
     * @param imagesOnly    if this is true, only images are added to the list, otherwise all files are added.
     * @return              all uploaded files of this observation
     */
    public ArrayList<UploadItem> getUploads(boolean imagesOnly) {
        ArrayList<UploadItem> uploads = new ArrayList<>();
        if (histories == null) {
            loadHistories();
        }

        // The map is rebuilt on every call, so getHistoryForUpload reflects only the last
        // getUploads run.
        uploadHistoryMap.clear();

        for (CmsElement history : histories) {
            for (UploadItem item : history.getUploadAttribute("files").getUploadItems()) {
                if (imagesOnly && !item.isImage()) {
                    continue;
                }
                item.setFileInfo(history.getTitle());
                uploads.add(item);
                uploadHistoryMap.put(item, history);
            }
        }
        for (UploadItem item : getUploadAttribute("files").getUploadItems()) {
            // Items already collected from a history are not added a second time.
            if ((!imagesOnly || item.isImage()) && !uploads.contains(item)) {
                item.setFileInfo(getTitle());
                uploads.add(item);
                // Uploads found only on the observation are credited to the current history, which
                // may be null.
                uploadHistoryMap.put(item, getCurrentHistory());
            }
        }
        return uploads;
    }

    public boolean isControlledInCurrentEvent() {
        long currId = getProject2().getCurrentEventId();
        // The current event id must be positive and equal the event of the current history.
        return currentHistory != null && currId > 0 && currId == currentHistory.getRelationAttribute("event").getFirstElementId();
    }

    /**
     * @return true, if the observation is done, otherwise false
     */
    public boolean isDone() {
        return getAttributeValueBoolean("done");
    }

    /**
     * @param type  requested type
     * @return       true, if the observation is of the requested type, otherwise false
     */
    public boolean isOfType(int type) {
        return getKeyAttribute("type").getId() == type;
    }

    /**
     * When the observation is moved to trash, the connected location element is moved to trash too, if the project demands it
     * and the location is not connected to any other observations.
     */
    @Override
    protected void afterTrash() {
        super.afterTrash();

        if (getRelationAttribute("location").size() > 0) {
            if (app.getProject().doRemoveLocationWithObservation()) {
                CmsLocation location = (CmsLocation) getRelationAttribute("location").getFirstElement().getElement();
                // The location is trashed only when the project asks for it and its observations
                // relation is empty.
                if (location.getRelationAttribute("observations").getElementIds(false).isEmpty()) {
                    location.moveToTrash();
                }
            }
        }
        ThemisApplication.getInstance().getFilter().resetSearchResult();
    }

    public void loadHistories() {
        if (histories == null) {
            histories = new ArrayList<>();
        } else {
            // The existing list is cleared rather than replaced, so references obtained through
            // getHistories see the reloaded content.
            histories.clear();
        }
        // The ids come from the histories relation, so each loaded element is a history.
        for (long historyId : getRelationAttribute("histories").getElementIds(false)) {
            CmsElement history = getProject2().loadElement(historyId, getProject2().getUser());
            // Histories without a title get the observation's type and title and are saved at
            // once, so loading can write to the database.
            if (!history.hasAttributeValue("title")) {
                history.getKeyAttribute("type").setValue(getKeyAttribute("type").getId());
                history.setAttributeValue("title", getAttributeValue("title"));
                history.save();
            }
            histories.add(history);
        }
        sortHistories();
    }

    /**
     * When the observation is removed, the search results are reset and the location is announced as saved,
     * if other observations still refer to it
     */
    @Override
    protected void afterRemove() {
        super.afterRemove();

        if (getRelationAttribute("location").size() > 0) {
            CmsLocation location = (CmsLocation) getRelationAttribute("location").getFirstElement().getElement();

            location.getRelationAttribute("plan").getFirstElementId();

            CmsSqlSearch search = new CmsSqlSearch(getProject2(), getProject2().getUser(), false);
            search.setElementtypes("observation");
            search.addWhereRelationId(getProject2().getDefaultElement("observation").getAttribute("location"), "=", Long.toString(location.getId()));
            // The location is announced as saved only while other observations still refer to it.
            List<Long> ids = search.search().getResultIds();
            if (!ids.isEmpty()) {
                app.getFilter().resetSearchResult();
                ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.LOCATION_SAVED.setId(location.getId()).from(this, "post remove"));
            }
        }
    }

    /**
     * Checks that a location is defined for the observation.
     *
     * @return true, if the observation can be saved, otherwise false
     */
    @Override
    protected boolean verifyElement() {
        // there has to be a location
        if (getRelationAttribute("location").isEmpty()) {
            application.getLogger().severe("Observation #" + getId() + " '" + getTitle() + "' cannot be saved, no location defined");
            setWarningmessage("Es ist kein Gegenstand zu der Beobachtung definiert!");
            return false;
        }
        return true;
    }

    public void setDuedateFromRepeat(long repeatPeriod, int count) {
        CmsEvent currEvent = getProject2().getCurrentEvent();
        if (currEvent != null) {
            if (repeatPeriod > 0 && count > 0) {
                Date compareDate = currEvent.getDateAttribute("date").getDate();
                // Without an event date the due date is left unchanged; the result is always
                // exactly one period after the event date.
                if (compareDate != null) {
                    getDateAttribute("duedate").setDate(ThemisApplication.applyPeriodToDate(compareDate, (int) repeatPeriod, count));
                }
            }
        }
    }

    /**
     * Set keepEditor flag in the observation, which controls, if the editor attribute should be kept instead of being set to the current user before saving.
     *
     * @param keepEditor flag, which controls, if the editor attribute should be kept
     */
    public void setKeepEditor(boolean keepEditor) {
        this.keepEditor = keepEditor;
    }

    @Override
    public String toString() {
        // HTML mode stays on even with newline separators.
        return toString("\n", "\n", true);
    }

    public String toString(String separator) {
        return toString(separator, separator);
    }

    public String toString(String separator, String recordSeparator) {
        return toString(separator, recordSeparator, true);
    }

    /**
     * Create a string representation of a list of all used observation attributes.
     *
     * @param separator sepparator sign between label title and value (i.e. a column sepparator in case of tabular data
     * @param recordSeparator sepparator sign between attributes
     * @param isHTML changes usage of character entity references
     * @return string representation of a list of all observation attributes
     */
    public String toString(String separator, String recordSeparator, boolean isHTML) {
        return toStringWithIgnore(separator, recordSeparator, isHTML, new ArrayList<ThemisAttribute>());
    }

    public String toString(String separator, String recordSeparator, boolean isHTML, ArrayList<ThemisAttribute> ignoreAttributes) {
        return (ThemisUtil.toString(this, separator, recordSeparator, isHTML, ignoreAttributes, false));
    }

    public String toStringWithIgnore(String separator, String recordSeparator, boolean isHTML, ArrayList<ThemisAttribute> ignoreAttributes) {
        ThemisSettings settings = ThemisApplication.getInstance().getSettings();
        ArrayList<ThemisAttribute> attrList = new ArrayList<ThemisAttribute>();

        for (ThemisAttribute attr : settings.getObservationAttributes()) {
            // Unused attributes, those in the ignore list, title, repeat and repeatunit are left
            // out; a null ignore list is allowed.
            if (attr.isUsed() && (ignoreAttributes == null || !ignoreAttributes.contains(attr)) && !"title".equals(attr.getId()) && !"repeat".equals(attr.getId()) && !"repeatunit".equals(attr.getId())) {
                attrList.add(attr);
            }
        }
        return toString(separator, recordSeparator, isHTML, attrList);
    }

    public void updateLastReferenceDate() {
        // Writes the reference date straight to the table, bypassing preSave and the other save
        // hooks; it is null when there are no histories.
        application.getDatastorage().executeUpdate("UPDATE " + getTablename() + " SET " + getAttribute("referencedate").getField() + " = " + Util.toSqlString(getReferenceDate(), application.getTimeZone()) + " WHERE idelement = " + getId(), true);
    }

    /**
     * Sets the uploads from the element XML and the uploads stored in a zip container.
     *
     * @param document representaion of the element XML
     * @param zip zip file containing all uploads
     */
    public void updateUploads(Document document, ZipFile zip) {
        if (document == null) {
            return;
        }
        Element root = document.getRootElement();

        // The document must have a "data" child; a null document changes nothing.
        Element dataTag = root.getChild("data");
        getUploadAttribute("files").setValue(dataTag.getChild("files"), zip);
    }
}
