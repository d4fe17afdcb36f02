package at.grid.cms.content;

import at.grid.cms.CmsApplication;
import at.grid.cms.storage.DataRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Representation of a keytable inside the content model.<p>
 * A keytable stores for each language a list of ids and terms.<br>
 * The terms have a sort position, which controls the order of the terms.<p>
 */
public class Keytable {
       
    /**
     * Key is the lower-cased language code and value the records in display order. getIndex,
     * moveUp, moveDown, remove and size assume every language list holds the same ids at the same
     * positions.
     */
    private HashMap<String, ArrayList<KeytableRecord>> keytable;
    /**
     * Keytable display name per language code, stored as given and not lower-cased.
     */
    private HashMap<String, String> name;    
    private CmsApplication app;
    private String keycode;
    /**
     * Highest id seen by the add methods and load(), starting at -1. getNextId() advances it.
     */
    private long lastId;
    
    /**
     * Create new keytable.<p>
     * 
     * @param app the current CMS application
     * @param keytablecode the code of this new keytable
     */
    public Keytable(CmsApplication app, String keytablecode) {
        
        this.app = app;
        this.keycode = keytablecode;
        // With the seed at -1, the first getNextId() on an empty keytable returns 0. After loading
        // ids 1 to 5 it returns 6.
        lastId=-1;
        // Relies on app and keycode already being set, since it queries storage for "tkey" +
        // keycode.
        initialise();
    }
    
    /**
     * Initialises the keytable, in case a DB table is associated it will be loaded with {@link #load()}.<p>
     *
     */
    private void initialise() {
        
        name = new HashMap<String, String>();
        keytable = new HashMap<String, ArrayList<KeytableRecord>>();        
         // check for DB-keytable
        if (!app.getDatastorage().hasTable("tkey"+keycode)) {
            // create DB-Keytable            
            try {
                // When the table had to be created, initialisation ends here without load(), so
                // the in-memory lists stay empty. On a runtime error the error is logged and loading
                // is still attempted.
                app.createDatabaseKeytables(this);                
                return;
            } catch (RuntimeException e) {
                getApplication().getLogger().log(
                    Level.SEVERE,
                    "Cannot create keytable '" + keycode + "': " + e.getMessage(), e);
            }
        }
        // load data
        load();        
    }
        
    /**
     * Sets the key name for a given language.<p>
     *
     * @param lang the language code to set the name for
     * @param name new name for the given language code
     */
    public void addName(String lang, String name) {
        
        this.name.put(lang, name);
    }
    
    /**
     * Adds a new term to the keytable with a given Id and a given language.<p>
     * 
     * @param id the id of the term
     * @param lang the language of this keytable term
     * @param term the name of the term
     */
    public void addOrReplaceTerm(long id, String lang, String term) {
               
        // Language keys are lower-cased, so "DE" and "de" share one list. Only this language's
        // list is changed, so callers must add the id in every language to keep the lists aligned.
        ArrayList<KeytableRecord> table = keytable.get(lang.toLowerCase());
        if (table == null) {
            table = new ArrayList<KeytableRecord>();
            keytable.put(lang.toLowerCase(), table);
        }        

        // current highest sorting value
        int sortIdx = 0;
        // One pass both finds an existing id and the highest sort value. Sorts 1, 2 and 5 give the
        // new record sort 6, and an empty list gives 1.
        for (KeytableRecord record: table) {
            if (record.id == id) {
                // this ID already in use, only replace term
                record.term = term;               
                // Replacing keeps the record's position and sort value and leaves lastId
                // unchanged.
                return;                
            }
             sortIdx = Math.max(sortIdx, record.sort);
        }                
        // append record to table
        table.add(new KeytableRecord(id, term, ++sortIdx));
        lastId = Math.max(lastId, id);
    }
        
    
    /**
     * Adds a new term to the Keytable for a given Id and a given language.<p>
     * 
     * @param id the id to add the pair for
     * @param lang the language of the term
     * @param item the name of the term
     * @return keytable record
     */
    public KeytableRecord addTerm(long id, String lang, String item) {
               
        // Unlike addOrReplaceTerm, a duplicate id is logged as SEVERE and null is returned with
        // nothing changed.
        ArrayList<KeytableRecord> table = keytable.get(lang.toLowerCase());
        if (table == null) {
            table = new ArrayList<KeytableRecord>();
            keytable.put(lang.toLowerCase(), table);
        }        

        // current highest sorting value
        int sortIdx = 0;
        for (KeytableRecord r: table) {
            if (r.id == id) {
                getApplication().getLogger().log(
                    Level.SEVERE,
                    "ID " + id + " already in use in keytable '" + keycode + "'");
                return null;                
            }
            if (r.sort > sortIdx) {
                sortIdx = r.sort;
            }
        }                
        
        // Sort is one above the current maximum, so a new record sorts after all existing ones.
        KeytableRecord r = new KeytableRecord(id, item, ++sortIdx);
        
        // append record to table
        table.add(r);
        lastId = Math.max(lastId, id);
        return r;
    }

    /**
     * Clear the content of the keytable.<p>
     */
    public void clear() {
        
        // Keytable names are kept, and only the term lists and the id seed are reset.
        this.keytable.clear();
        lastId = -1;
    }
    
    /**
     * Creates a new id for this Keytable.<p>
     * 
     * The new generated id is one above the highest id in the first language of this Keytable,
     * it should be used by an addElement function in order to add a new Term to the 
     * Keytable for all languages and avoid id conflicts.<p>
     * 
     * @return a new generated id for this Keytable
     */
    public long createNewId() {
               
        // if no keys exist, return 1 as new id
        if (this.keytable.values().isEmpty()) {
            return 1;
        }
        
        // use the first language as default
        ArrayList<KeytableRecord> table = this.keytable.values().iterator().next();
        if (table == null) {
            return 1;
        }

        // With the seed at -1, an existing but empty list yields 0. Ids 3 and 7 yield 8.
        long maxId = -1;

        // check ids of first language        
        for (KeytableRecord r: table) {
            maxId = Math.max(maxId, r.id);
        }
        return maxId + 1;
    }   
    
    /**
     * Returns the current CMS application.<p>
     * 
     * @return the current CMS application 
     */
    public CmsApplication getApplication() {
        
        return app;
    }
    
    /**
     * Returns the code of this Keytable.<p>
     *
     * @return the code of this Keytable
     */
    public String getCode() {
        
        return keycode;
    }
    
    /**
     * Get color.<p>
     * 
     * @param id the id to get the color for
     * @return color value if defined, <code>null</code> otherwise
     */
    public Integer getColor(long id) {
                      
        // Colors are read only from the first iterated list. Null is returned when there are no
        // lists or the id is absent.
        if (!this.keytable.values().iterator().hasNext()) {
            return null;
        }
        // use the first language as default
        ArrayList<KeytableRecord> table = this.keytable.values().iterator().next();
        if (table != null) {            
            for (KeytableRecord r: table) {
                if (r.id == id) {
                    return r.color;
                }
            }
        }
        return null;
    }
    
    /**
     * Gets the id of this Keytable at the given index.<p>
     * 
     * @param index the index of the Keytable to get the ir for
     * @return the id of the term at the given index
     * @throws IndexOutOfBoundsException if there is no element for the given index
     */
    public long getId(int index) {
        // use first language as ID's cannot vary between languages
        if (this.keytable.isEmpty()) {
            throw new IndexOutOfBoundsException("Keytable '"+getCode()+"' is empty");
        }
        ArrayList<KeytableRecord> table = this.keytable.values().iterator().next();
        if (index < 0 || index > table.size()) {
            throw new IndexOutOfBoundsException("Keytable '"+getCode()+"' has only "+size()+" elements");
        }                
        return table.get(index).id;
    }
    
    /**
     * Gets the id of a keytable term.<p>
     * 
     * @param term of the keytable to search the corresponding id
     * @return the id of the given keytable term
     * 
     */    
    public long getId(String term) {
        
        // This is an exact, case-sensitive match over all languages. The first hit in map
        // iteration order wins, and null or no match gives -1.
        long result = -1;
        if (term == null) {
            return result;
        }
        search:
        for (String lang: keytable.keySet()) {
            for (KeytableRecord record: keytable.get(lang.toLowerCase())) {
                if (term.equals(record.term)) {
                    // found the id for the term
                    result = record.id;
                    break search;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the id of the entry with given name.<p>
     * 
     * @param term name of the entry
     * @param lang language to get the name in
     * @return the id of the entry with given name
     */
    public long getIdByTerm(String term, String lang) {

        return getIdByTerm(term, lang, false);
    }
    
    /**
     * Returns the id of the entry with given name.<p>
     * 
     * @param term name of the entry
     * @param lang language to get the name in
     * @param silent if true, no error message is logged if the term is not found
     * @return the id of the entry with given name
     */
    public long getIdByTerm(String term, String lang, boolean silent) {

        // An unknown language is logged as SEVERE even when silent is true.
        ArrayList<KeytableRecord> table = keytable.get(lang.toLowerCase());
        if (table == null) {
            String errorMsg = "ERROR: language '" + lang + "' for table '" + getCode() + "' not defined (term '" + term + "')";
            getApplication().getLogger().log(Level.SEVERE, errorMsg);
            return -1;
        }
        
        for (KeytableRecord r: table) {
            // This match is case-insensitive, unlike getId(String). Records with a null term are
            // skipped.
            if (r.term != null && r.term.equalsIgnoreCase(term)) {
                return r.id;
            }
        }
        if (!silent) {
            String errorMsg = "ERROR: Term '" + term + "' not found for attribute '" + getCode() + "'";
            getApplication().getLogger().log(Level.WARNING, errorMsg);            
        }
        return -1;
    }
    
    /**
     * Returns or creates a "free" ID for the given term.<p>
     * 
     * @param term name of the entry
     * @param lang language to get the name in
     * @return a "free" ID for the given term
     */    
    public long getIdByTermAndCreate(String term, String lang) {

        // Silent lookup, so a term about to be created is not logged as missing.
        long result = getIdByTerm(term, lang, true);
        if (result < 0) {
            // need to create ID on user defined entries
            result = Math.max(createNewId(), lastId + 1);
            // The new term goes only into the given language, after which the whole keytable is
            // written back to storage.
            addTerm(result, lang, term);
            // save keytable
            save();
        }
        return result;
    }
    
    /**
     * Returns a List with all Ids of the Keytable.
     * @return List the List with all Ids
     */
    public ArrayList<Long> getIds() {
        
        // Ids are returned sorted ascending, not in display order, unlike getId(int) and
        // getIdsAsSql().
        ArrayList<Long> ids = new ArrayList<Long>();
        // check for empty keytable
        if (this.keytable.values().iterator().hasNext()) {
            // first entry is 1st language (which must contain all other ids)
            ArrayList<KeytableRecord> table = this.keytable.values().iterator().next();            
            for (KeytableRecord r: table) {
                ids.add(r.id);
            }
            Collections.sort(ids);
        }
        return ids;
    }
    
    /**
     * Returns the csv list of the Ids of this Keytable,
     * to use in sql statements.<p> 
     * 
     * @return the csv list of the Ids of this Keytable
     */
    public String getIdsAsSql() {
        
        StringBuffer result = new StringBuffer();
        if (this.keytable.isEmpty()) {
            // "(-1)" keeps an SQL IN clause well-formed when there are no language lists.
            return "(-1)";
        }
        ArrayList<KeytableRecord> table = this.keytable.values().iterator().next();
        boolean first = true;
        result.append("(");
        for (KeytableRecord r: table) {
            if (first == false) {
                result.append(",");
            }
            // Ids are in display order, e.g. ids 3, 1 and 7 give "(3,1,7)".
            result.append(r.id);
            first = false;
        }
        result.append(")");
        return result.toString();
    }
        
    /**
     * Gets the index of the given id in this Keytable.<p>
     * 
     * @param id the id to get the index for
     * @return the index of the term with the given id
     */
    public int getIndex(long id) {
        
        if (this.keytable.isEmpty()) {
            return -1;
        }
        
        // use first language as ID's cannot vary between languages
        ArrayList<KeytableRecord> table = this.keytable.values().iterator().next();
        // This is the position in the first iterated list. moveUp, moveDown and remove apply it to
        // every language.
        int i = 0;
        for (KeytableRecord r: table) {
            if (r.id == id) {
                return i;
            }
            i++;
        }
        return -1;        
    }

    /**
     * Returns a list of available languages in the CMS.<p>
     * 
     * @return a list of available languages in the CMS
     */
    public ArrayList<String> getLanguages() {
        
        return app.getLanguages();        
    }
    
    /**
     * Gets the name of this Keytable.<p>
     *
     * @return the name of this Keytable
     */
    public String getName() {
        
        // The default language for the name is "de". When no name is set for it, the keytable code
        // is returned.
        return getName("de");
    }
    
    /**
     * Get key name for a given language.<p>
     *
     * @param lang the language code to get the name for
     * @return key name for the given language code
     */
    public String getName(String lang) {
        
        String result = name.get(lang);
        return (result == null) ? getCode() : result;
    }
    
    /**
     * Returns a next id for the current table based on the id seed.<p>
     *  
     * @return next id for the current table based on the id seed
     */
    public long getNextId() {
        
        // Each call advances the seed, so two calls never return the same value. The seed is not
        // reset by save().
        return ++lastId;
    }
    
    /**
     * Returns the keytable record of the given ID.<p>
     * 
     * @param id id of the entry
     * @param lang language to get the name in
     * @return the entry of the given ID
     */
    public KeytableRecord getRecord(long id, String lang) {
               
        if (keytable == null) {
            return null;
        }
        ArrayList<KeytableRecord> table = keytable.get(lang.toLowerCase());
        if (table != null) {
            for (KeytableRecord r: table) {
                if (r.id == id) {
                    return r;
                }
            }
        }                
        return null;
    }
    
    /**
     * Returns the HashMap representation of this Keytable.
     * @return the HashMap representation of this Keytable.
     */
    public HashMap<String, ArrayList<KeytableRecord>> getTable() {
        
        // This is the live map, not a copy, so changes through it alter this keytable directly.
        return this.keytable;
    }
    
    /**
     * Gets the term of the Keytable Element with a given id,<br>
     * for a specified language.<p>
     *
     * @param id the id of the Keytable Element
     * @param lang the language of the Keytable Element
     * @return the term of the Keytable Element
     */
    public String getTerm(long id, String lang) {
               
        ArrayList<KeytableRecord> table = this.keytable.get(lang.toLowerCase());
        if (table == null) {
            String errorMsg = "ERROR: language '" + lang + "' for table '" + getCode() + "' not defined";
            getApplication().getLogger().log(Level.SEVERE, errorMsg);
            // For an unknown language the logged message itself is returned as the term text. An
            // unknown id is logged and gives "".
            return errorMsg;
        }
        
        for (KeytableRecord r: table) {
            if (r.id == id) {
                return r.term;
            }
        }        
        String warnMsg = "Keytable error, ID " + id + " not found for language '"+lang+"' in table '" + getCode() + "'";
        getApplication().getLogger().log(Level.WARNING, warnMsg);
       
        return "";        
    }    
   
    /**
     * Checks if this Keytable has an Element with the given Id,
     * for the given language.<p>
     * 
     * @param id the id of the Keytable Element
     * @param lang the language of the Keytable Element
     * @return true if this Keytable has an Element with the given Id, false otherwise
     */
    public boolean hasId(long id, String lang) {
        
        ArrayList<KeytableRecord> table = this.keytable.get(lang.toLowerCase());
        // check if table existst for the language
        if (table == null) {
            return false;
        }
        for (KeytableRecord r: table) {
            if (r.id == id) {
                return true;
            }
        }
        return false;
    }
   
    /**
     * Returns <code>true</code> if the name is defined for the given language.<p>
     * 
     * @param lang the language to check
     * @return <code>true</code> if the name is defined for the given language
     */
    public boolean hasName(String lang) {
        
        return name.get(lang) != null;
    }
    
    /**
     * Sets the content of this keytable from an XML representation.<p>
     * 
     * The expected format looks like this:
     * <pre>
     * &lt;keytable>
     *      &lt;item id="1" lang="de" term="..."/>
     *      &lt;item id="2" lang="de" term="..."/>
     *      &lt;name lang="de" term="..."/>
     *      ...
     * &lt;/keytable>
     * </pre>
     *
     * @param keytable XML representation of this Keytable.
     */
    public void initialise(Element keytable) {
        
        // reset keytable data
        clear();
        remove(lastId);
        
        for (Object o: keytable.getChildren("item")) {
            Element item = (Element)o;
            try {
                // Items whose id is not a number are skipped without logging. Duplicate ids per
                // language are logged and skipped by addTerm.
                long id =  item.getAttribute("id").getLongValue();
                addTerm(id, item.getAttributeValue("lang"), item.getAttributeValue("term"));
            } catch (DataConversionException e) {                
            }
        }
        
        for (Object o: keytable.getChildren("name")) {
            Element item = (Element)o;
            // Names are added after all items, and a later name for the same language replaces an
            // earlier one.
            addName(item.getAttributeValue("lang"), item.getAttributeValue("term"));
        }
        
        // save keytable        
        save();
    }  
        
    /**
     * Loads the keytable data from the database.<p> 
     */
    public void load() {
        
        // Both maps are cleared so a reload replaces rather than merges. lastId is not reset, so
        // it never decreases here.
        name.clear();
        keytable.clear();
               
        ArrayList<String> languages = app.getLanguages();
        for (DataRecord dbEntry: getApplication().getDatastorage().getKeytable(keycode).getResult()) {            
            String lang = dbEntry.get("lang");
            // only add data for defined languages
            if (languages.contains(lang)) {
                KeytableRecord record = new KeytableRecord(dbEntry.getLong("id"+keycode), dbEntry.get(keycode+"term"), dbEntry.getInt(keycode+"sort"));
                // Color stays null unless the column holds a value.
                if (!dbEntry.isEmpty(keycode+"color")) {
                    // in case color is defined
                    record.color = dbEntry.getInt(keycode+"color");
                }
                lastId = Math.max(lastId, record.id);
                ArrayList<KeytableRecord> table = keytable.get(lang.toLowerCase());
                if (table == null) {
                    table = new ArrayList<KeytableRecord>();
                    keytable.put(lang.toLowerCase(), table);
                }
               // Rows are appended in the order storage returns them. The stored sort value is
               // kept on the record, but the list is not sorted here.
               table.add(record); 
            }
        }
        // initialise structures in case some language lang tables were empty
        for (String lang: languages) {
            if (!keytable.containsKey(lang.toLowerCase())) {
                ArrayList<KeytableRecord> table = new ArrayList<KeytableRecord>();
                keytable.put(lang.toLowerCase(), table);
            }
        }
        // read Keytable name
        for (DataRecord record: getApplication().getDatastorage().getKeytableNames(keycode).getResult()) {
            addName(record.getString("lang"), record.getString("term"));
        }
    }
    
    /**
     * Moves the Keytable Element with the given id down one position.<p>
     * 
     * @param id the id of the Keytable Element
     */
    public void moveDown(long id) {
            
        int index = getIndex(id);        
        // The last element cannot move down, and an unknown id gives -1 and is ignored.
        if (index >= 0 && index < size() - 1) {                        
            for (ArrayList<KeytableRecord> entry: getTable().values()) {                
                // object reference must be kept, so move entry at index
                KeytableRecord r = entry.get(index);
                // Removing and reinserting one slot later swaps the record with its successor:
                // [a,b,c] moving a becomes [b,a,c]. Only list order changes and the sort fields
                // are untouched.
                entry.remove(index);
                entry.add(index + 1, r);
            }
        }    
    }
    
    /**
     * Moves the Keytable Element with the given id up one position.<p>
     * 
     * @param id the id of the Keytable Element
     */
    public void moveUp(long id) {
                
        int index =  getIndex(id);
        // An index of 0 (already first) and -1 (unknown id) both leave the lists unchanged.
        if (index > 0) {        
            for (ArrayList<KeytableRecord> entry: getTable().values()) {
                // object references must be kept, so move entry at index
                KeytableRecord r = entry.get(index);
                entry.remove(index);
                entry.add(index - 1, r);
            }            
        }    
    }
    
    /**
     * Remove entry with given id.<p>
     * 
     * @param id id of the entry to remove
     */
    public void remove(long id) {
              
        int index = getIndex(id);
        // The same position is removed from every language list, which keeps them aligned.
        if (index >= 0 && index < size()) {
            for (ArrayList<KeytableRecord> entry: getTable().values()) {
                entry.remove(index);
            }        
        }
    }
            
    /**
     * Saves the content of this Keytable.<p>
     */
    public void save() {                
        
        // check if DB table is existing, perform DB-update
        if (!app.getDatastorage().hasTable("tkey"+getCode())) {
            // Creates the storage table on first save, then writes the records and the names.
            getApplication().getDatastorage().createKeytable(this);
        }
        getApplication().getDatastorage().populateKeytable(this);
        getApplication().getDatastorage().setKeytableNames(this);                
    }    
    
    /**
     * Gets the size of this Keytable. i.e. the number of Elements stored in the Keytable.<p>
     * 
     * @return the size of this Keytable
     */
    public int size() {
        
        // use first time entry because keytable is by language and each language has the same id's
        Iterator<ArrayList<KeytableRecord>> iterator = keytable.values().iterator();
        // Size is taken from the first iterated list, which is valid only while all languages hold
        // the same number of records.
        if (iterator.hasNext()) {
            return iterator.next().size();
        } else {
            return 0;
        }
    }
    
    /**
     * Build html required to edit a keytable.<p>
     * @return html required to edit a keytable
     */
    public String toHTMLedit() {
        
        StringBuffer result = new StringBuffer();
        result.append("<div><h3>EDIT KEYTABLE " + getCode().toUpperCase() + ": </h3></div>");
        result.append("<form>");
        result.append("<table border=\"0\"  cellspacing=\"0\">");
        result.append("<tbody><tr>&nbsp;<td>&nbsp;</td> <td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td>");
        Iterator<String> i = this.getTable().keySet().iterator();
        while (i.hasNext()) {
            result.append("<td>" + i.next()+"</td><td>&nbsp;</td>");
        }
        int maxSize = this.size();
        String resourceRootUrl = app.getResourceUrl();
        ArrayList<String> systemKeys = app.getSystemKeytables();
        ArrayList<String> languages = app.getLanguages();
        
        for(int row=0; row < maxSize; row++) {
            // The row id comes from the first list's position. Terms for each language are then
            // looked up by id, not by position.
            long keytableId = this.getId(row);
            result.append("<tr>");
            result.append("<td>" + keytableId + "</td>");
            result.append("<td><a onclick=\"gridelement.loadKeyTable('up','',"+keytableId+")\"><img border=\"0\" src=\""+resourceRootUrl+"buttons/move_up.gif\"></a></td>");
            result.append("<td><a onclick=\"gridelement.loadKeyTable('down','',"+keytableId+")\"><img border=\"0\" src=\""+resourceRootUrl+"buttons/move_down.gif\"></a></td>");
            result.append("<td>");
            // System keytables get no delete links and, below, no "add row" button.
            if (!systemKeys.contains(getCode())) {                
                result.append("<a onclick=\"gridelement.loadKeyTable('delete','',"+keytableId+")\"><img border=\"0\" src=\""+resourceRootUrl+"buttons/ele_delete.gif\"></a>");
            }
            result.append("</td>");
            for (String lang: languages) {
                // The field name encodes code, id and language, e.g. "keytable.<code>.3.de". Terms
                // are escaped because they are placed inside a double-quoted attribute.
                result.append("<td><input name=\"keytable."+getCode()+"."+keytableId+"."+lang+"\" value=\""+escapeHtml(this.getTerm(keytableId, lang))+"\" type=\"text\"><td>");
            }
            result.append("</tr>");    
        }
        result.append("</tbody> </table>");
        if (!systemKeys.contains(getCode())) {
            result.append("<button type=\"button\" value=\"add row\" onclick=\"gridelement.loadKeyTable('addrow','',-1)\" >add row</button>");
        } 
        result.append("<button type=\"button\" value=\"Save\" onclick=\"gridelement.saveKeyTable()\" >OK</button>");
        result.append("</form>");       
        
        return result.toString();
    }    
    
    /**
     * Return the Keytable represented as HTML select element.<p>
     * 
     * @param htmlId id of the html select element
     * @param htmlName name of the html select element
     * @param size the size attribute for the html select element
     * @param id id of the option to set selected
     * @param lang language of the entries to display
     * @param multiple the multiple attribute for the html select element
     * @return the Keytable represented as HTML select element
     */
    public String toHTMLselect(String htmlId, String htmlName, int size, long id, String lang, boolean multiple) {
       
        return toHTMLselect(htmlId, htmlName, size, id, lang, multiple, false);
    }
    
    /**
     * Return the Keytable represented as HTML select element.<p>
     * 
     * @param htmlId id of the html select element
     * @param htmlName name of the html select element
     * @param size the size attribute for the html select element
     * @param id id of the option to set selected
     * @param lang language of the entries to display
     * @param multiple the multiple attribute for the html select element
     * @param emptyOption to set in empty entry in the select
     * @return the Keytable represented as HTML select element
     */
    public String toHTMLselect(String htmlId, String htmlName, int size, long id, String lang, boolean multiple, boolean emptyOption) {
        
        Set<Long> idSet = new HashSet<Long>();
        // The single id is wrapped in a set, so the empty option is never preselected through this
        // overload.
        idSet.add(new Long(id));
        return toHTMLselect(htmlId, htmlName, size, idSet, lang, multiple, emptyOption);
    }
    
    /**
     * Return the Keytable represented as HTML select element.<p>
     * 
     * @param htmlId id of the html select element
     * @param htmlName name of the html select element
     * @param size the size attribute for the html select element
     * @param ids ids of the options to set selected
     * @param lang language of the entries to display
     * @param multiple the multiple attribute for the html select element
     * @param emptyOption to set in empty entry in the select
     * @return the Keytable represented as HTML select element
     */
    public String toHTMLselect(String htmlId, String htmlName, int size, ArrayList<String> ids, String lang, boolean multiple, boolean emptyOption) {
        
        // convert the String IDs in a set of Longs
        Set<Long> idSet = new HashSet<Long>();
        for (String id: ids) {
            // Empty strings are skipped. Any other non-numeric string makes Long.parseLong throw
            // NumberFormatException.
            if (!"".equals(id)) {
                idSet.add(Long.parseLong(id));
            }
        }
        return toHTMLselect(htmlId, htmlName, size, idSet, lang, multiple, emptyOption);
    }
    
    /**
     * Return the Keytable represented as HTML select element.<p>
     * 
     * @param htmlId id of the html select element
     * @param htmlName name of the html select element
     * @param size the size attribute for the html select element
     * @param ids ids of the options to set selected
     * @param lang language of the entries to display
     * @param multiple the multiple attribute for the html select element
     * @return the Keytable represented as HTML select element
     */
    public String toHTMLselect(String htmlId, String htmlName, int size, Set<Long> ids, String lang, boolean multiple) {

        return toHTMLselect(htmlId, htmlName, size, ids, lang, multiple, false);    
    }
    
    /**
     * Return the Keytable represented as HTML select element.<p>
     * 
     * @param htmlId id of the html select element
     * @param htmlName name of the html select element
     * @param size the size attribute for the html select element
     * @param selectId ids of the options to set selected
     * @param lang language of the entries to display
     * @param multiple the multiple attribute for the html select element
     * @param emptyOption to set in empty entry in the select
     * @return the Keytable represented as HTML select element
     */
    public String toHTMLselect(String htmlId, String htmlName, int size, Set<Long> selectId, String lang, boolean multiple, boolean emptyOption) {
        
        StringBuffer retValue = new StringBuffer();
        
        ArrayList<KeytableRecord> table = this.keytable.get(lang.toLowerCase());
        if (table == null) {
            String errorMsg = "ERROR: language '" + lang.toLowerCase() + "' not defined";
            getApplication().getLogger().log(Level.SEVERE, errorMsg);
            // For an unknown language the error is logged and the select has no options apart from
            // the optional empty one.
            table = new ArrayList<KeytableRecord>();
        }        
        retValue.append("<select id=\"");
        retValue.append(htmlId).append("\" name=\"").append(htmlName);
        retValue.append("\" size=\"").append(size);
        retValue.append("\" ");
        retValue.append(multiple ? "multiple" : "");
        retValue.append(">");
        // optional empty entry, selected if no id is selected
        if (emptyOption) {
            retValue.append("<option value=\"\"");
            // The empty option is preselected only when no id is requested at all. Requested ids
            // that are absent from the table leave nothing selected.
            if (selectId.isEmpty()) {
                retValue.append(" selected=\"selected\"");
            }
            retValue.append(">-</option>");
        }
        
        for (KeytableRecord r: table) {                
            retValue.append("<option value=\"" + r.id +"\"");
            // Terms are escaped because they are user-editable text placed in markup.
            if (selectId.contains(new Long(r.id))) {
                retValue.append(" selected=\"selected\"");
            }
            retValue.append(">" + escapeHtml(r.term) +"</option>");
        }
        return retValue.append("</select>").toString();
    }

    /**
     * Encodes the HTML special characters of the given text.<p>
     * 
     * @param text the text to encode
     * @return the encoded text
     */
    private static String escapeHtml(String text) {

        // Null passes through unchanged, so string concatenation by callers renders it as "null".
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // These five characters cover both element text and single- or double-quoted
                // attribute values. Each input character is escaped exactly once.
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
    /**
     * Build a content list for a given language.<p>
     * 
     * @param lang the language to select the data for
     * @return a content list for a given language
     */
   public ArrayList<KeytableRecord> toList(String lang) {
       
       return toList(lang, false);
   }    
    
   /**
    * Build a content list for a given language.<p>
    * 
    * @param lang the language to select the data for
    * @param withDash true, if an entry with the content '-' should be returned
    * @return a content list for a given language
    */
    public ArrayList<KeytableRecord> toList(String lang, boolean withDash) {
        
        ArrayList<KeytableRecord> result = new ArrayList<KeytableRecord>();
        ArrayList<KeytableRecord> table = this.keytable.get(lang.toLowerCase());
        if (table == null) {
            String errorMsg = "ERROR: language '" + lang.toLowerCase() + "' not defined";
            getApplication().getLogger().log(Level.SEVERE, errorMsg);
            table = new ArrayList<KeytableRecord>();
        }
        if (withDash) {
            // The dash entry has id -1 and sort -1 and is never stored in the keytable. The other
            // entries are the live records, so changing them changes the keytable.
            result.add(new KeytableRecord(-1, "-", -1));
        }
        for (KeytableRecord r: table) {            
            result.add(r);                
        }    
        return result;
    }   
   
    /**
     * Returns the String representation of this Keytable.<p>
     * 
     * The String representation of the Keytable is its name.
     * 
     * @return the String representation of this Keytable, which is the Keytable name by language
     */
    @Override
    public String toString() {
        
        return getName();
    }
    
    /**
     * Gets the XML representation of this Keytable.
     * 
     * @return the XML representation of this Keytable.
     */
    public String toXML() {
        
        return new XMLOutputter(Format.getPrettyFormat()).outputString(toXMLElement());
    }
    
    /**
     * Returns the current content of this keytable object as an XML DOM Element.<p>
     * 
     * Output format:
     * <pre>
     * &lt;keytable table="env-color">
     *     &lt;item id="1" lang="de" term="grün"/>
     *     &lt;item id="2" lang="de" term="blau"/>
     *     &lt;item id="3" lang="de" term="gelb"/>
     * &lt;/keytable>
     * </pre>
     * 
     * @return the current content of this keytable object as an XML DOM Element
     */
    public Element toXMLElement() {
        
        // Only items are written, never the keytable names that initialise(Element) can read.
        Element e = new Element("keytable").setAttribute("table", getCode());            
        for (String lang: this.getTable().keySet()) {
            for (KeytableRecord r: this.getTable().get(lang)) {
                Element item = new Element("item")
                    .setAttribute("id", Long.toString(r.id))
                    .setAttribute("lang", lang)
                    .setAttribute("term", r.term);
                e.addContent(item);
            }            
        }
        return e;
    }
    
    /**
     * Update an id of the Keytable.<p>
     * 
     * @param oldId the id to update
     * @param newId the new id
     */
    public void updateId(long oldId, long newId) {
        
        // Only storage is updated. The in-memory records keep the old id until the next load().
        getApplication().getDatastorage().updateKeytableId(keycode, oldId, newId);
    }
    
    /**
     * Verifies the correct initialisation of this keytable.<p>
     * 
     */
    public void verify() {
        
        // check for DB-keytable
        if (!app.getDatastorage().hasTable("tkey" + keycode)) {
            // create DB-Keytable
            initialise();
        }        
    }
}
