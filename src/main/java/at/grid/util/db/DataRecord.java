/*
 * Holds one database row as a map from column name to string value and converts those strings on
 * demand into Boolean, numeric and date values. When built from a SearchResult and a ResultSet, it
 * copies each listed column of the cursor's current row and keeps the SearchResult so column types
 * can be looked up. The typed getters share isEmpty: a missing or "" value yields the caller's
 * default; otherwise the string is parsed, and a bad number raises NumberFormatException.
 */
package at.grid.util.db;

import at.grid.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

/**
* This class represents a database record
*/
public class DataRecord {
	
	/**
	 * Stays null for records built from a map or with no arguments, which makes getDataType answer
	 * Types.OTHER.
	 */
	SearchResult searchResult = null;
	HashMap<String, String> values;	
	
	public DataRecord() {
		values = new HashMap<String, String>();
	}
	
	public DataRecord(SearchResult sr, ResultSet rs) throws SQLException {
		searchResult = sr;
		
		values = new HashMap<String, String>();
		for (String elt: sr.getColumns()) {
			// Reads the row the cursor is on now, so the caller must already have called next();
			// SQL NULL is stored as "".
			String value = rs.getString(elt);
			if (value == null) {
				value = "";
			}
			add (elt, value);
		}
	}
	
	public DataRecord(HashMap<String, String> map) { 		
		// Copies the entries, so later changes to the caller's map do not reach this record.
		values = new HashMap<String, String>(map);
	}

	public void add(String attr, String val) {
		values.put(attr, val);		
	}
	
	public String get (String attr) {
		return values.get(attr);
	}

	public Boolean getBoolean (String attr) {
		return getBoolean(attr, Boolean.FALSE);	
	}	

	
	public Boolean getBoolean (String attr, Boolean def) {
		if (isEmpty(attr)) return def;
		// Any other non-empty text gives false, so "1" or "yes" yields false.
		return "t".equalsIgnoreCase(get(attr)) || "true".equalsIgnoreCase(get(attr));
	}
	
	public int getDataType (String attr) {
		if (searchResult == null) return java.sql.Types.OTHER;
		return searchResult.getColumnType(attr);
	}
	
	public Date getDate (String attr, Date def, TimeZone tz) {
		if (isEmpty(attr)) return def;
		try {
			// The date-time format is tried first, then without milliseconds, then date only. If all
			// fail, the error is logged and def is returned.
			return Util.parseDate(get(attr), Util.DATETIME_SQL, tz);
		}
		catch (ParseException ex) {
			try {
				return Util.parseDate(get(attr), new String[] {Util.DATETIME_ISO_NO_MILI, Util.DATE_SQL}, tz);				
			}
			catch (ParseException ex1) {
				Util.getLogger(this.getClass().getName()).log(Level.SEVERE, "Cannot parse date '"+get(attr)+"'");
				return def;
			}
		}
	}
	
	public Date getDate(String attr, TimeZone tz) {
		return getDate(attr, null, tz);			
	}
	
	public String getDateAsString(String attr, TimeZone tz, String format) {
		Date original = getDate(attr, tz);
		if(original == null){
			return "";
		}			
		return Util.formatDate(original, format, tz);
	}

	public Double getDouble (String attr) {
		return getDouble(attr, null);	
	}
	
	public Double getDouble (String attr, Double def) {
		if (isEmpty(attr)) return def;
		return Double.parseDouble(get(attr));
	}

	public Float getFloat (String attr) {
		return getFloat(attr, null);	
	}
	
	public Float getFloat (String attr, Float def) {
		if (isEmpty(attr)) return def;
		return Float.parseFloat(get(attr));
	}
	public Integer getInt (String attr) {
		return getInt(attr, null);	
	}
	
	public Integer getInt (String attr, Integer def) {
		if (isEmpty(attr)) return def;
		return Integer.parseInt(get(attr));
	}

	public Long getLong (String attr) {
		// Unlike getInt, getFloat and getDouble, the default here is 0 rather than null.
		return getLong(attr, Long.valueOf(0L));	
	}
	
	public Long getLong (String attr, Long def) {
		if (isEmpty(attr)) return def;
		return Long.parseLong(get(attr));
	}
	
	public String getString (String attr) {
		return getString(attr, null);
	}
	
	
	public String getString (String attr, String def) {
		// Returns a stored "" as is; def is used only when the key is absent.
		if (get(attr) != null) return get(attr);
		return def;
	}
	
	public Object[] getValues(List<String> attr) {
		Object[] elt = new Object[attr.size()];
		int index = 0;
		for (String e:attr) {
			// Names without a value leave null at their position, keeping the array aligned with
			// the list.
			elt[index++] = get(e);
		}
		return elt;
	}
	
	public boolean isEmpty (String attr) {
		String value = get(attr);
		return value == null || "".equals(value);
	}
	
	/**
	 * Renames meta attributes ("meta_..." and "idmeta...") by inserting the given prefix
	 * @param prefix The prefix to insert
	 */
	public void setMetaElementtype(String prefix){
		// Keys are copied first because renaming while iterating the key set would throw
		// ConcurrentModificationException.
		ArrayList<String> deprecated = new ArrayList<String>();
		for (String entry : values.keySet()) {
			deprecated.add(entry);
		}
		for (String attr : deprecated) {
			String newAttr = "";
			if(attr.startsWith("meta_")){
				newAttr = prefix + attr;
			}else if(attr.startsWith("idmeta")){
				// With prefix "x", "idmeta_a" drops "id" and becomes "id" + "x" + "meta_a" =
				// "idxmeta_a"; "meta_a" becomes "xmeta_a".
				newAttr = "id" + prefix + attr.substring(2);
			}else{
				continue;
			}
			// An existing key with the new name is overwritten.
			add(newAttr, values.get(attr));
			values.remove(attr);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Pairs come in HashMap order, which is unspecified, and a trailing ", " remains.
		for (Object o: values.keySet()) {
			sb.append(o);
			sb.append(" = ");
			sb.append(get((String)o));
			sb.append(", ");
		}
		return sb.toString(); 
	}
}
