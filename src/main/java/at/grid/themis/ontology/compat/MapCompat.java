package at.grid.themis.ontology.compat;

import java.util.Map;

/**
 * Helper similar to {@code Map.getOrDefault}: returns the mapped value (also
 * if it is {@code null}) when the key is present, the default value when the
 * key is absent, and {@code null} when the map itself is {@code null}.
 */
public class MapCompat {

	public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
		if (map == null) {
			return null;
		}
		V value = map.get(key);
		// The containsKey check keeps a key mapped to null apart from an absent key, so only the
		// absent key gets the default.
		return (value != null || map.containsKey(key)) ? value : defaultValue;
	}
}
