/*
 * Holds a named, serializable map of search term strings keyed by field name, filled by put and
 * read back by get and hasValue. toString gives only the name and term count, while toFullString
 * lists every pair.
 */
package at.grid.cms.search;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SearchForm implements Serializable {
	Map<String, String> terms = new HashMap<String, String>();
	String name;
	public SearchForm(String name) {
		this.name = name;
	}
	public void clear() {
		terms.clear();
	}
	public String get(String key) {
		return terms.get(key);
	}
	/**
	 * The default is used only when the key is absent; a stored empty or null value is returned as
	 * is.
	 */
	public String get(String key, String defaultValue) {
		if (terms.containsKey(key)) {
			return terms.get(key);
		} else {
			return defaultValue;
		}
	}
	public Set<String> getKeys() {
		return terms.keySet();
	}
	/**
	 * A key stored with a null value also counts as having a value, since only the empty string is
	 * excluded.
	 */
	public boolean hasValue(String key) {
		return terms.containsKey(key) && !"".equals(terms.get(key));
	}
	public void put(String key, String value) {
		terms.put(key, value);
	}
        
	/**
	 * Pairs appear in HashMap iteration order, not insertion order.
	 */
	public String toFullString() {
		StringBuilder retour = new StringBuilder();
		for (Map.Entry<String, String> entry:terms.entrySet()) {
			retour.append(entry.getKey()).append(" = ").append(entry.getValue()).append("  ");
		}
		return retour.toString();
        }
	@Override
	public String toString() {
		return "SearchForm '" + name + "' with " + terms.size() + " search terms";
	}
}
