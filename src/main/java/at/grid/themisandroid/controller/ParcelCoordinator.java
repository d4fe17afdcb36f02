/*
 * Process-wide singleton that hands objects between screens by string key. A sender puts a list,
 * map, CmsElement or TwoLineIconItemWrapper under a key, and the receiver takes it back with the
 * matching remove call, which also drops it from the store. Each kind has its own map, so the same
 * key may be used in several at once. A put with an existing key replaces the earlier value, and a
 * remove for an absent key returns null.
 */
package at.grid.themisandroid.controller;

import at.grid.cms.element.CmsElement;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParcelCoordinator {

    private static final ParcelCoordinator INSTANCE = new ParcelCoordinator();

    private Map<String, List> parcelLists = new HashMap<>();
    private Map<String, Map> parcelMaps = new HashMap<>();
    private Map<String, CmsElement> parcelCmsElements = new HashMap<>();
    private Map<String, TwoLineIconItemWrapper> parcelWrappers = new HashMap<>();

    private ParcelCoordinator() {
    }

    public static ParcelCoordinator getInstance() {
        return INSTANCE;
    }

    public void putParcelCmsElement(String key, CmsElement element) {
        parcelCmsElements.put(key, element);
    }

    public void putParcelList(String key, List list) {
        parcelLists.put(key, list);
    }

    public void putParcelMap(String key, Map map) {
        parcelMaps.put(key, map);
    }

    public void putParcelWrapper(String key, TwoLineIconItemWrapper wrapper) {
        parcelWrappers.put(key, wrapper);
    }

    public CmsElement removeParcelCmsElement(String key) {
        return parcelCmsElements.remove(key);
    }

    public List removeParcelList(String key) {
        return parcelLists.remove(key);
    }

    public Map removeParcelMap(String key) {
        return parcelMaps.remove(key);
    }

    public TwoLineIconItemWrapper removeParcelWrapper(String key) {
        return parcelWrappers.remove(key);
    }

    /**
     * Empties the list, map and element stores; wrappers stay until they are removed one by one.
     */
    public void reset() {
        if (parcelLists != null) {
            parcelLists.clear();
        }
        if (parcelMaps != null) {
            parcelMaps.clear();
        }
        if (parcelCmsElements != null) {
            parcelCmsElements.clear();
        }
    }
}
