/*
 * Keeps the files attached to one attribute of a CMS element, tracks the ones removed from it, and
 * renders the HTML controls to edit them. Items come in four ways: from local files, from entries
 * of a zip archive copied to the temp location, by id from a caller's map, or from datastorage
 * when loading a record. Names taken from zip data go through tempFile, which refuses any path
 * that resolves outside the temp location. clear and deleteUpload move items into
 * deletedUploadItems, which stays visible through getDeletedUploadItems until removeDeletedItems
 * empties it; clearWithoutDelete and single-mode replacement drop items without recording them.
 * maxCount limits the file inputs renderInput offers.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class UploadAttribute extends CmsAttribute {

    /**
     * First part of the "extensions" XML attribute, before any ';'.
     */
    protected String extensions = null;
    /**
     * Second part of the "extensions" value, or null when it has no ';'.
     */
    protected String extensionDescription = null;
    /**
     * Stays 0, and so unlimited, when the element has no maxcount attribute.
     */
    protected int maxCount;    // <=0 -> unlimited, 1 -> singleUpload, >1 -> normal
    protected List<UploadItem> uploadItems;
    protected List<UploadItem> deletedUploadItems;

    public UploadAttribute(CmsApplication app, CmsElement parent, Element e) throws DataConversionException {
        super(app, parent, e);

        // getIntValue throws DataConversionException for a non-integer value, and the exception
        // leaves the constructor.
        if (e.getAttribute("maxcount") != null) {
            maxCount = e.getAttribute("maxcount").getIntValue();
        }

        if (e.getAttribute("extensions") != null) {
            // For example "a;b" gives extensions "a" and description "b", while "a" alone leaves
            // the description null.
            String[] extParts = e.getAttributeValue("extensions").split(";");
            extensions = extParts[0];
            extensionDescription = extParts.length > 1 ? extParts[1] : null;
        }

        uploadItems = new ArrayList<UploadItem>();
        deletedUploadItems = new ArrayList<UploadItem>();
    }

    @Override
    protected String renderInput(String id, String jsprefix) {
        // The hidden input with the plain id is always written first, whatever the item count.
        StringBuilder sb = new StringBuilder();
        String baseUrl = application.getResourceUrl();
        sb.append("<input type=\"hidden\" meta_id=\"cms_");
        sb.append(id);
        sb.append("\" name=\"");
        sb.append(id);
        sb.append("\" />");

        // Each existing item gets its id, an escaped download link and a trash image that calls
        // jsprefix.deleteUpload with the parent id, code and item id.
        for (UploadItem item : uploadItems) {
            sb.append("[");
            sb.append(item.getId());
            sb.append("] ");
            sb.append("<a href=\"");
            sb.append(item.getUrl(application.getServletUrl() + "element"));
            sb.append("\">");
            sb.append(RelationAttribute.escapeHtml(item.getName()));
            sb.append("</a>");
            sb.append("&nbsp;<img src=\"");
            sb.append(baseUrl + "buttons/ele_trash.gif\" onclick=\"" + jsprefix + ".deleteUpload(");
            sb.append(parent.getId());
            sb.append(",'");
            sb.append(getCode());
            sb.append("',");
            sb.append(item.getId());
            sb.append(")\">");
            sb.append("<br>");
        }

        // The file input appears while there is room, e.g. maxCount 3 with 2 items still shows it.
        if (maxCount <= 0 || uploadItems.size() < maxCount) {
            sb.append("<input type=\"file\" meta_id=\"cms_");
            sb.append(id);
            sb.append("\" name=\"");
            sb.append(id);
            sb.append(".1\" />");
        }

        // The add button needs room for at least two more files: maxCount 3 with 2 items gives 2 <
        // 2, false, so it is hidden, while 1 item shows it.
        if (maxCount <= 0 || uploadItems.size() < maxCount - 1)  {
            sb.append("&nbsp;&nbsp;<img onclick=\"" + jsprefix + ".addUpload2(");
            sb.append(parent.getId());
            sb.append(",'");
            sb.append(getCode());
            sb.append("',2,'");
            sb.append(application.getServletUrl());
            sb.append("','" + jsprefix + "')\" src=\"");
            sb.append(baseUrl);
            sb.append("buttons/ele_add.gif\"><br/>");
        }

        // Empty container whose id joins the parent id and the attribute code; the
        // "Zwischenspeichern" button after it also passes the attribute group to
        // jsprefix.addUpload.
        sb.append("<div id=\"gridont_" + parent.getId() + "_" + getCode() + "_newfiles\"></div>");
        sb.append("&nbsp;&nbsp;Zwischenspeichern:&nbsp; <img onclick=\"" + jsprefix + ".addUpload(");
        sb.append(parent.getId());
        sb.append(",'");
        sb.append(getCode());
        sb.append("',2,'");
        sb.append(application.getServletUrl());
        sb.append("','");
        sb.append(getAttributegroup());
        sb.append("','" + jsprefix + "')\" src=\"");
        sb.append(baseUrl);
        sb.append("buttons/apply.gif\"><br/>");
        return sb.toString();
    }

    /**
     * Wraps the file's directory, name, length and the current time in an item, and returns that
     * item even if the add below logs a failure.
     */
    public UploadItem addUpload(File file) {
        UploadItem item = new UploadItem(application, file.getParentFile(), file.getName(), "", file.length(), new Date(), 2);
        item.setAttributecode(code);
        addUpload(item);
        return item;
    }

    /**
     * Adds a new single upload item.
     *
     * @param originalFileName  The name of the file
     * @param zipFile           The zipfile containing the file
     * @return the added upload item or null
     */
    public UploadItem addUpload(String originalFileName, ZipFile zipFile) {
        // A name that tempFile rejects raises IOException, which is swallowed here so the method
        // returns null.
        try {
            // create an upload item and add a new file
            File upFile = tempFile(originalFileName);

            if (zipFile != null) {
                // extract the matching zipentry to temporary file repository
                ZipEntry entry = zipFile.getEntry(upFile.getName());
                if (entry != null) {
                    InputStream fromFile = zipFile.getInputStream(entry);
                    try {
                        // copy closes both streams, also when it fails
                        Util.copy(fromFile, new FileOutputStream(upFile));
                    } finally {
                        Util.closeStream(fromFile);
                    }
                }
            }

            // With no zip, or no matching entry, nothing is written, yet an item is still made for
            // the path.
            return addUpload(upFile);

        } catch (IOException ex) {
        }

        return null;
    }

    /**
     * Points the item at the parent element, and any exception is logged and swallowed.
     */
    public void addUpload(UploadItem uploadItem) {
        try {
            uploadItem.setReference(parent.getId());
            // In single mode the old items are dropped without being moved to the deleted list.
            if ((isSingle())) {
                uploadItems.clear();
            }

            boolean insert = false;

            // insert turns true once an item with the same id is met; e.g. ids [5,7] plus a new 7
            // skips the add, so ids are never doubled.
            for (UploadItem item : uploadItems) {
                if (!insert && item.getId() != uploadItem.getId()) {
                    continue;
                }
                insert = true;
            }

            if (!insert) {
                uploadItems.add(uploadItem);
            }
        } catch (Exception ex) {
            Logger.getLogger(UploadAttribute.class.getName()).log(Level.SEVERE, "Cannot add upload: " + ex.getMessage(), ex);
        }
    }

    /**
     * Adds an existing UploadItem by its id.
     *
     * @param uploadItemId  The ID of the UploadItem as String
     */
    public void addUpload(String uploadItemId, HashMap<Long, UploadItem> uploads) {
        // An unknown id yields a null item and a NullPointerException, and bad text a
        // NumberFormatException; both are only logged.
        try {
            UploadItem item = uploads.get(Long.parseLong(uploadItemId));
            item.setReference(parent.getId());
            // Unlike addUpload(UploadItem), this neither checks for a duplicate id nor clears in
            // single mode.
            uploadItems.add(item);
        } catch (Exception ex) {
            Logger.getLogger(UploadAttribute.class.getName()).log(Level.SEVERE, "Cannot add upload: " + ex.getMessage(), ex);
        }
    }

    @Override
    public boolean checkValue(String value) {
        return true;
    }

    @Override
    public void clear() {
        // Current items are moved into the deleted list before the live list is emptied.
        deletedUploadItems.addAll(uploadItems);
        uploadItems.clear();
    }

    /**
     * Clear Uploaditems without deleting them from the database.
     */
    public void clearWithoutDelete() {
        uploadItems.clear();
    }

    @Override
    public void copyFrom(CmsAttribute attr) {

        try {
            // Only IOException is caught, so passing an attribute of another type throws
            // ClassCastException to the caller.
            List<UploadItem> items = ((UploadAttribute) attr).getUploadItems();
            List<UploadItem> copies = new ArrayList<UploadItem>();

            for (UploadItem item : items) {
                // Each source file is copied into the temp location under its own name.
                File upFile = new File(application.getTempfileLocation(), item.getName());
                application.getFileAccess().copy(item.getFile(), upFile);
                // Copies take the source attribute's code; all copies are built before clear, so
                // an IOException partway leaves the current items untouched.
                UploadItem nitem = new UploadItem(application, upFile.getParentFile(), upFile.getName(), "", upFile.length(), new Date(), 1);
                nitem.setAttributecode(attr.getCode());
                copies.add(nitem);
            }

            // remove all existing
            clear();

            for (UploadItem nitem : copies) {
                addUpload(nitem);
            }

        } catch (IOException ex) {
            Logger.getLogger(UploadAttribute.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * An id that matches no current item is ignored.
     */
    public void deleteUpload(long itemId) {
        UploadItem item = getUploadItemById(itemId);
        if (item != null) {
            deleteUpload(item);
        }
    }

    public void deleteUpload(UploadItem item) {
        uploadItems.remove(item);
        deletedUploadItems.add(item);
    }

    @Override
    public String getDatabaseValue() {
        // Ids in parentheses, e.g. ids 4 and 9 give "(4,9)"; with no items it gives "(-1)", so the
        // parentheses never enclose an empty list.
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        boolean first = true;

        for (UploadItem item : uploadItems) {
            if (!first) {
                sb.append(",");
            }
            sb.append(item.getId());
            first = false;
        }

        if (first) {
            sb.append("-1");
        }

        sb.append(")");
        return sb.toString();
    }

    public List<UploadItem> getDeletedUploadItems() {
        return deletedUploadItems;
    }

    public String getExtensionDescription() {
        return extensionDescription;
    }

    public String getExtensions() {
        return extensions;
    }

    public String getFilenames() {
        return getFilenames(",");
    }

    /**
     * E.g. "a.pdf" and "b.png" with " | " give "a.pdf | b.png"; with no items it gives "".
     */
    public String getFilenames(String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (UploadItem item : getUploadItems()) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item.getName());
            first = false;
        }
        return sb.toString();
    }

    public ArrayList<String> getFilenamesAsArrayList() {
        ArrayList<String> filenames = new ArrayList<String>();
        for (UploadItem item : getUploadItems()) {
            filenames.add(item.getName());
        }
        return filenames;
    }

    /**
     * Returns null when empty, whereas getFirstUploadItemName returns "" in that case.
     */
    public UploadItem getFirstUploadItem() {
        if (this.size() > 0) {
            return getUploadItem(0);
        }
        return null;
    }

    public File getFirstUploadItemFile() {
        if (this.size() > 0) {
            return getFirstUploadItem().getFile();
        }
        return null;
    }

    public String getFirstUploadItemName() {
        if (this.size() > 0) {
            return getFirstUploadItem().getName();
        }
        return "";
    }

    public ArrayList<UploadItem> getImageUploadItems() {
        return getImageUploadItems(-1l);
    }

    /**
     * A negative uploadDetail means no filter, so the no-argument overload passes -1 to return
     * every image item.
     */
    public ArrayList<UploadItem> getImageUploadItems(long uploadDetail) {
        ArrayList<UploadItem> items = new ArrayList<UploadItem>();
        for (UploadItem item : uploadItems) {
            if (item.isImage() && (uploadDetail < 0 || item.getUploadDetail() == uploadDetail)) {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public int getType() {
        return UPLOAD;
    }

    /**
     * An index at or past the end gives null, but a negative one makes List.get throw
     * IndexOutOfBoundsException.
     */
    public UploadItem getUploadItem(int index) {
        if (uploadItems.size() <= index) {
            return null;
        }
        return uploadItems.get(index);
    }

    /**
     * Linear scan returning the first match, or null.
     */
    public UploadItem getUploadItemById(long id) {
        for (UploadItem u : uploadItems) {
            if (u.getId() == id) {
                return u;
            }
        }
        return null;
    }

    /**
     * Returns the live list itself, so changes made by callers alter this attribute.
     */
    public List<UploadItem> getUploadItems() {
        return uploadItems;
    }

    @Override
    public String getValue() {
        // Names are HTML-escaped and the links joined by ", ".
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (UploadItem item : uploadItems) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("<a href=\"");
            sb.append(item.getUrl(application.getServletUrl() + "element"));
            sb.append("\">");
            sb.append(RelationAttribute.escapeHtml(item.getName()));
            sb.append("</a>");
            first = false;
        }

        return sb.toString();
    }

    public boolean hasUploads() {
        return uploadItems.size() > 0;
    }

    @Override
    public boolean hasValue() {
        return !uploadItems.isEmpty();
    }

    /**
     * Only exactly 1 counts; 0 and negatives mean unlimited.
     */
    public boolean isSingle() {
        return maxCount == 1;
    }

    public void removeDeletedItems() {
        deletedUploadItems.clear();
    }

    @Override
    public void setValue(DataRecord d, boolean changable) {
        clear();
        uploadItems.addAll(application.getDatastorage().getUploadItems(parent.getId(), getCode()));
    }

    /*
     * Set one value
     */
    @Override
    public void setValue(String path) {
        File f = new File(path);
        if (f.isFile()) {
            addUpload(f);
        } else {
            String[] paths = path.split(",");
            for (String path2 : paths) {
                File f2 = new File(path2);
                if (f2.isFile()) {
                    addUpload(f2);
                }
            }
        }
    }

    /*
     * Set value(s) from file
     */
    public void setValue(Element items, ZipFile file) {
        clear();

        if (items != null) {
            // getChildren returns a raw List in JDOM, so this cast is unchecked.
            for (Element item : (List<Element>) items.getChildren("uploaditem")) {
                try {
                    String orginalfilename = item.getAttributeValue("name");
                    File upFile = tempFile(orginalfilename);

                    // generate unique name
                    String basename = Util.getFileNameWithoutExtension(upFile);
                    String ext = Util.getFileExtension(upFile);
                    int idx = 1;
                    // Avoids overwriting, e.g. if "photo.jpg" exists it tries "photo1.jpg", then
                    // "photo2.jpg", until a name is free.
                    while (upFile.exists()) {
                        orginalfilename = basename + idx + "." + ext;
                        idx++;
                        upFile = new File(application.getTempfileLocation(), orginalfilename);
                    }

                    if (file != null) {
                        // The entry is looked up by the "filename" attribute first, then by
                        // "name".
                        ZipEntry entry = file.getEntry(item.getAttributeValue("filename"));

                        if (entry == null) {
                            entry = file.getEntry(item.getAttributeValue("name"));
                        }

                        if (entry != null) {
                            InputStream fromFile = file.getInputStream(entry);
                            try {
                                // copy closes both streams, also when it fails
                                Util.copy(fromFile, new FileOutputStream(upFile));
                            } finally {
                                Util.closeStream(fromFile);
                            }
                        }
                    }

                    addUpload(upFile);
                } catch (IOException ex) {
                    Logger.getLogger(UploadAttribute.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Accepts a name only when some canonical ancestor of it equals the canonical temp location,
     * e.g. "sub/a.txt" passes, while "../x" fails and so does "." because the walk starts at the
     * parent. The returned File keeps the uncanonical path.
     */
    private File tempFile(String name) throws IOException {
        File base = new File(application.getTempfileLocation(), ".").getCanonicalFile();
        File f = new File(application.getTempfileLocation(), name);
        for (File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(base)) {
                return f;
            }
        }
        throw new IOException("Invalid file name: " + name);
    }

    /*
     * Get count of Uploads
     */
    public int size() {
        return uploadItems.size();
    }

    @Override
    public String toHTMLedit(String visibility, String jsprefix) {
        // The visibility text goes straight into the row's style attribute, and the attribute code
        // serves as the input id.
        return "<tr style=\""
                + visibility
                + "\"><td class=\"grid_ele_label\" valign=\"top\">"
                + getLabel()
                + "</td><td id=\"gridcms_dlg_element_"
                + parent.getId()
                + "_"
                + getCode()
                + "\" class=\"grid_ele_value\" valign=\"top\">"
                + renderInput(getCode(), jsprefix)
                + "</td></tr>";
    }

    @Override
    public Element toJDOMElement() {
        // An element named by the attribute code, holding one child per item in list order.
        Element e = new Element(this.code);
        for (UploadItem item : this.getUploadItems()) {
            e.addContent(item.toJDOMElement());
        }

        return e;
    }
}
