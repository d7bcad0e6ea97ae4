package com.lanmeren.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map bounded to a maximum number of entries. Iteration runs from the least to the most recently
 * accessed entry; get and put both count as access. Once a put makes the map larger than the bound,
 * the least recently used entry is removed. Subclasses may override removeEldestEntry to act on the
 * entry before it goes, calling super to keep the bound.
 */
public class MostRecentlyUsedMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final int maxEntries;

	public MostRecentlyUsedMap(int maxEntries) {
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxEntries;
	}
}
