package com.solletia.nscreen.mobile.image.component;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most capacity entries; the least recently used one is dropped first.
 */
public class LruCache<K, V> {
	private final LinkedHashMap<K, V> mMap;

	public LruCache(final int capacity) {
		mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized V get(K key) {
		return mMap.get(key);
	}

	public synchronized V put(K key, V value) {
		return mMap.put(key, value);
	}

	public synchronized V removeBy(K key) {
		return mMap.remove(key);
	}

	public synchronized void clear() {
		mMap.clear();
	}
}
