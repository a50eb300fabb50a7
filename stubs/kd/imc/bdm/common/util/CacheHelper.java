package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for module kd.imc.bdm: an in-memory cache, entries with optional expiry. */
public class CacheHelper {
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    /** The value, null when absent or expired. */
    public static String get(String key) {
        Object[] entry = CACHE.get(key);
        if (entry != null && (Long) entry[1] < System.currentTimeMillis()) {
            CACHE.remove(key, entry);
            return null;
        }
        return entry == null ? null : (String) entry[0];
    }

    public static void put(String key, String value) {
        CACHE.put(key, new Object[]{value, Long.MAX_VALUE});
    }

    public static void put(String key, String value, int seconds) {
        CACHE.put(key, new Object[]{value, System.currentTimeMillis() + seconds * 1000L});
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
