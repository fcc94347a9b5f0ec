package com.galvedex.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries; adding one more drops the entry that was
 * least recently read or written.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxEntries;

    public LRUCache(int maxEntries) {
        // The third argument, true, orders entries by access, so get also refreshes an entry. 16
        // and 0.75 are the usual defaults.
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after every put, so size never stays above maxEntries. With 0, nothing is kept.
        return size() > maxEntries;
    }
}
