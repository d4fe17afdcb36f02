package org.geotools.util;

import java.util.LinkedHashMap;

/**
 * Stand-in for geotools' LRULinkedHashMap (geotools is not served by the registry). Only the
 * no-argument constructor that the code calls: a map that keeps its entries in insertion order and,
 * without a size limit, drops none of them.
 */
public class LRULinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    public LRULinkedHashMap() {
        super();
    }
}
