/*
 * Holds one row of data as column names mapped to string values, filled from the current row of a
 * JDBC result, copied from a map, or built with add and put. Typed getters parse the stored string
 * on each call and fall back to a default when the value is missing or empty. Columns that were
 * SQL NULL are stored as "" and their names are kept, so isNull can tell them apart from real
 * empty strings. setMetaElementtype renames meta columns to names that carry an element type.
 */
package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * Represents a line in some data. Column names and values are kept.
 * The column name is the identifier of some value.
 */
public class DataRecord {

    /**
     * Set only by the ResultSet constructor; while it is null, getDataType reports Types.OTHER.
     */
    SearchResult searchResult = null;
    
    /**
     * Names of columns whose JDBC value was NULL. This list is filled only by the ResultSet
     * constructor.
     */
    ArrayList<String> nullColumns = new ArrayList<String>();
    
    /**
     * Used to log date parse failures. The map constructor leaves it null.
     */
    private CmsApplication app;

    HashMap<String, String> values = null;
    
    /**
     * New empty record of data 
     */
    public DataRecord(CmsApplication app) {
    	this.app = app;
    	values = new HashMap<String, String>();    	
    }
    
    /**
     * Adds all columns of the searchResult to the record
     * @param searchResult
     * @param rs
     * @throws SQLException
     */
    public DataRecord(SearchResult searchResult, ResultSet rs) throws SQLException {
    	this.app = searchResult.getApplication();
    	this.searchResult = searchResult;
        values = new HashMap<String, String>();
        String curValue;
        for (String c : searchResult.getColumns()) {
                curValue = rs.getString(c);
                if (curValue == null) {
                	// NULL is stored as "", so get never returns null for a loaded column, and
                	// nullColumns keeps the difference.
                	curValue = "";
                	nullColumns.add(c);
                }
                add(c, curValue);
        }

    }

    /** 
     * Copies this HashMap
     */
    public DataRecord(HashMap<String, String> values) {
    	// Copies the map, so later changes to the caller's map do not reach this record.
    	// searchResult and app stay null and nullColumns stays empty.
    	this.values = new HashMap<String, String>(values);
    }


    
    
    /**
     * Adds a column to this record
     * @param columnname
     * @param value
     */
    public void add(String columnname, String value) {
        values.put(columnname, value);
    }
    
    public void deleteColum(String columnname)
    {
        values.remove(columnname);
    }

	public String get(String column) {
		return values.get(column);
	}
    
    public Boolean getBoolean(String key) {
    	return getBoolean(key, false);
    }
    
    /**
     * A missing or empty value gives defaultValue. Any other text than t, true (any case) or 1
     * gives false, so "f", "0" and "yes" all give false.
     */
    public Boolean getBoolean(String key, Boolean defaultValue) {
    	if (isEmpty(key)) return defaultValue;
    	// MariaDB gives its boolean columns as 1 and 0
    	return ("t".equalsIgnoreCase(get(key)) || "true".equalsIgnoreCase(get(key)) || "1".equals(get(key)));
    }
    
    
    public int getDataType(String columnName) {
    	if (searchResult == null) return Types.OTHER;
    	return searchResult.getColumnType(columnName);
    }
    
    /**
     * Tries the SQL date-time format first, then the date-only format. If both fail, it logs at
     * SEVERE and returns defaultValue instead of throwing.
     */
    public Date getDate(String key, Date defaultValue, TimeZone timezone) {
    	if (isEmpty(key)) return defaultValue;
    	
    	Date date = null;
    	try {
	    	date = Util.parseDate(get(key), Util.DATETIME_SQL, timezone);
		} catch (ParseException ex) {
	    	try {
				date = Util.parseDate(get(key), Util.DATE_SQL, timezone);
			} catch (ParseException e) {
				app.getLogger().log(Level.SEVERE, "Cannot parse date '" + get(key) + "'");
				return defaultValue;
			}
		}
    	return date;    	
    }    
    
    
    public Date getDate(String key, TimeZone timezone) {
    	return getDate(key, null, timezone);
    }
    
    /**
     * Returns a string representation of the date. The format is defined by <code>simpleDateFormat</code>.
     * Empty String is returned if the date was <code>null</code>
     * @param key
     * @param timezone
     * @param simpleDateFormat
     * @return
     */
    public String getDateAsString(String key, TimeZone timezone, String simpleDateFormat) {
    	Date date = getDate(key, timezone);
    	if (date == null) return "";
    	return Util.formatDate(date, simpleDateFormat, timezone);    	
    }
    
    public Float getFloat(String key) {
    	return getFloat(key, null);
    }
        
    public Float getFloat(String key, Float defaultValue) {
    	if (isEmpty(key)) return defaultValue;
    	// Non-numeric text is not caught and throws NumberFormatException; this also holds for
    	// getInt and getLong.
    	return Float.parseFloat(get(key));
    }
    
    public Integer getInt(String key) {
    	return getInt(key, null);
    }
    
    public Integer getInt(String key, Integer defaultValue) {
    	if (isEmpty(key)) return defaultValue;
    	return Integer.parseInt(get(key));
    }
           
    public Long getLong(String key) {
    	// Unlike getInt and getFloat, whose default is null, a missing or empty value gives 0
    	// here.
    	return getLong(key, 0L);
    }
    
    public Long getLong(String key, Long defaultValue) {
    	if (isEmpty(key)) return defaultValue;
    	return Long.parseLong(get(key));
    }
    
    
    public String getString(String key) {
    	return getString(key, null);
    }
    
    public String getString(String key, String defaultValue) {
    	// Only a missing key gives the default; an empty string, including a SQL NULL, is returned
    	// as "".
    	if (get(key) != null) return get(key);
    	return defaultValue;
    }
    
    /**
     * Returns the values of this record in the order given by <code>columns</code>.
     * 
     * @return
     */
	public Object[] getValues(List<String> columns) {
		// Columns absent from the record give null entries, and the array follows the order of
		// columns.
		Object[] values = new Object[columns.size()]; 
		int i = 0;
		for (String c : columns) {
			values[i] = get(c);
			i++;
		}
		return values;
	}
    
    public boolean isEmpty(String key) {
    	String value = get(key);
    	// True both for missing keys and for SQL NULL columns, since those are stored as "".
    	return (value == null || "".equals(value));
    }
    
    public boolean isNull(String key)
    {
    	return nullColumns.contains(key);
    }
    
    public void put(String key, String value) {
    	values.put(key, value);
    }
    
    public void setMetaElementtype(String elementtype) {
        // Keys are collected first and renamed in a second loop, because changing the HashMap
        // while iterating its key set would throw ConcurrentModificationException.
        ArrayList<String> keysToRemove = new ArrayList<String>();
        for (String key : values.keySet()) {
            
            if (key.startsWith("meta_")) {
                keysToRemove.add(key);
            }
            else if (key.startsWith("idmeta")) {
                keysToRemove.add(key);
            }
        }
        
        for (String key : keysToRemove) {
            if (key.startsWith("meta_")) {
                // With elementtype "page", "meta_title" becomes "pagemeta_title".
                add(elementtype + key, values.get(key));
            }
            else if (key.startsWith("idmeta")) {
                // Drops the leading "id" before inserting the type, so "idmeta_x" becomes
                // "idpagemeta_x".
                add("id"+elementtype + key.substring(2), values.get(key));
            }
            
            // Removing after add leaves only the new name, as long as elementtype makes it differ
            // from the old one.
            values.remove(key);
        }
    }
    
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (Object key : values.keySet()) {
			// Prints "key = value, " for each column in HashMap order, including after the last
			// one.
			buf.append(key).append(" = ").append(get((String)key)).append(", ");
		}
		return buf.toString();
	}

}
