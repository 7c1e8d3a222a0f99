// Stand-in for the host's shared cache: an in-memory map of key to value.
package com.manageengine.ads.fw.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHandler {
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

	public static Object get(String key) {
		return CACHE.get(key);
	}

	public static void put(String key, Object value) {
		CACHE.put(key, value);
	}

	public static void removeCache(String key) {
		CACHE.remove(key);
	}
}
