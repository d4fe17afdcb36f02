/*
 * Wraps one project keytable and turns its records into UI list items, with a term lookup by id
 * and by text. A keytable holds one record list per locale; lookups use "de" when no locale is
 * given, and getTerms falls back to "de" for a locale without records. getKeyTable gives one
 * cached instance per table name and builds it on first request.
 */
package at.grid.themisandroid.model;

import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themisandroid.view.wrappers.OneLineItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps one project keytable. Instances are cached per table name in a static map, and
 * updateKeyTable replaces the cached instance. DB.destroy empties the map.
 */
public class KeyTable
{
    /**
     * Locale used by the no-argument getters and as the fallback in getTerms.
     */
    private static final String DEFAULT_LOCALE = "de";
    static Map<String, KeyTable> keyTables = new HashMap<>();
    private Keytable keytable;
    /**
     * Record lists keyed by locale code, taken from the wrapped keytable when the instance is
     * built.
     */
    private Map<String, ArrayList<KeytableRecord>> values;
    /**
     * Controls whether getTerms starts with a "-" entry of id -1; obstype tables never get it.
     */
    private boolean showNone = true;

    public KeyTable(ThemisProject project, String tablename)
    {
        keytable = project.getKeytable(tablename);
        values = keytable.getTable();

        if(tablename.equals("obstype"))
        {
            showNone = false;
        }
    }

    public static KeyTable getKeyTable(String tablename)
    {
        // "type" is an alias: it is mapped to "obstype" before the cache lookup, so both names
        // share one cache entry.
        if(tablename.equals("type"))
        {
            tablename = "obstype";
        }

        if(!keyTables.containsKey(tablename))
        {
            updateKeyTable(ThemisApplication.getInstance().getProject(), tablename);
        }

        return keyTables.get(tablename);
    }

    /**
     * Always builds a new instance and replaces any cached one, so the next getKeyTable call sees
     * the project's current table.
     */
    public static void updateKeyTable(ThemisProject project, String tablename)
    {
        keyTables.put(tablename, new KeyTable(project, tablename));
    }

    /**
     * Returns the index within the "de" records, or -1 if there are none or no term matches; the
     * "-" entry that getTerms may add in front is not counted, so with it the list position is one
     * higher.
     */
    public int getPositionOfTerm(String term)
    {
        List<KeytableRecord> keytableRecords = values.get(DEFAULT_LOCALE);
        if(keytableRecords == null)
        {
            return -1;
        }
        for(int i = 0; i < keytableRecords.size(); i++)
        {
            KeytableRecord keyTableRecord = keytableRecords.get(i);
            if(keyTableRecord.term.equals(term))
            {
                return i;
            }
        }
        return -1;
    }

    public String getTerm(long id)
    {
        return getTerm(id, DEFAULT_LOCALE);
    }

    /**
     * Delegates straight to the wrapped keytable, without the locale fallback used by getTerms.
     */
    public String getTerm(long id, String locale)
    {
        return keytable.getTerm(id, locale);
    }

    public List<OneLineItem> getTerms()
    {
        return getTerms(DEFAULT_LOCALE);
    }

    public List<OneLineItem> getTerms(String locale)
    {
        List<OneLineItem> oneLineItemList = new ArrayList<>();

        if(showNone)
        {
            oneLineItemList.add(new OneLineItem(-1, "-")); // TODO: translate
        }

        List<KeytableRecord> keytableRecords = values.get(locale);
        if(keytableRecords == null)
        {
            // no E.g. chinese, try with default locale
            keytableRecords = values.get(DEFAULT_LOCALE);
        }
        if(keytableRecords == null)
        {
            // Well, simply exit as we have no values for this keytable. Log?
            return oneLineItemList;
        }
        for(KeytableRecord keyTableRecord : keytableRecords)
        {
            OneLineItem oneLineItem = new OneLineItem(keyTableRecord.id, keyTableRecord.term);
            oneLineItemList.add(oneLineItem);
        }
        return oneLineItemList;
    }
}
