package kd.mmc.mds.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's cache: regions of text values by key, shared by the tasks of one server.
 */
public class MDSCacheManager {

    private static final MDSCacheManager INSTANCE = new MDSCacheManager();

    private final Map<String, Map<String, String>> regions = new ConcurrentHashMap<>();

    public static MDSCacheManager getInst() {
        return INSTANCE;
    }

    /**
     * Adds the entries to the region (a copy: the caller may clear its map afterwards).
     */
    public void putData(String region, Map<String, String> entries) {
        regions.computeIfAbsent(region, name -> new ConcurrentHashMap<>()).putAll(entries);
    }

    /**
     * The value of the key in the region, or null.
     */
    public String getData(String region, String key) {
        Map<String, String> entries = regions.get(region);
        return entries == null ? null : entries.get(key);
    }

    public void clearData(String region) {
        regions.remove(region);
    }
}
