/*
 * Keeps per-version handles to string maps opened from the MapDB threat store. Writes go to the
 * version passed in, while contains and lookups always use the URL version set by
 * setCurrentVersion. If a map access fails with a closed stream or an IllegalAccessError, the map
 * is reopened from the store and the access is retried once. The reopened handle replaces the
 * cached one. clear empties an old version's maps, adds their sizes to the store's cleared-entry
 * count that drives compaction, and drops the version from the cache.
 */
package com.me.dsp.casb.op.component.threat.data.mapdb;

import com.manageengine.dsp.casb.constants.threat.MapDBMapName;
import com.manageengine.dsp.casb.constants.threat.ThreatFeedType;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.mapdb.DBException;

public class MapDBThreatContent {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Keyed by version id, then by map name, then by the entry key within the store map.
     */
    private static final Map<String, Map<String, Map<String, String>>> THREAT_FEEDS = new HashMap<>();
    /**
     * This stays null until setCurrentVersion runs for URL. Reads before that use the ids
     * "TA_null" and "TA_null_…".
     */
    private static Long urlFullVersion;

    public static void setCurrentVersion(ThreatFeedType threatFeedType, Long fullVersion) {
        if (threatFeedType == ThreatFeedType.URL) {
            urlFullVersion = fullVersion;
        }
    }

    private static String getThreatFeedsVersionId(Long firstFullVersion) {
        return "TA_" + firstFullVersion;
    }

    /**
     * For version 42 and a map name N, this gives "TA_42_N", the name of the map opened in the
     * store. The cache key is "TA_42".
     */
    private static String getThreatFeedsTreeName(Long firstFullVersion, String treeName) {
        return "TA_" + firstFullVersion + "_" + treeName;
    }

    private static Map<String, Map<String, String>> getThreatFeedsMap(String threatFeedsVersionId) {
        Map<String, Map<String, String>> threatFeedsMap = THREAT_FEEDS.get(threatFeedsVersionId);
        if (threatFeedsMap == null) {
            threatFeedsMap = new HashMap<>();
            THREAT_FEEDS.put(threatFeedsVersionId, threatFeedsMap);
        }
        return threatFeedsMap;
    }

    /**
     * treeName is the short cache key and dataType is the full store map name. A null from the
     * store is returned but not cached, so the next call tries to open the map again.
     */
    private static Map<String, String> getThreatFeedsContent(Map<String, Map<String, String>> threatFeedsMap, String treeName,
            String dataType) {
        Map<String, String> threatFeedsContent = threatFeedsMap.get(treeName);
        if (threatFeedsContent == null) {
            threatFeedsContent = MapDBThreatStore.getThreatStore().getThreatMapTA(dataType);
            if (threatFeedsContent != null) {
                threatFeedsMap.put(treeName, threatFeedsContent);
            }
        }
        return threatFeedsContent;
    }

    public static void add(Long fullVersion, MapDBMapName mapDBMapName, String key, String value) {
        // Null values are dropped without a write.
        if (value != null) {
            String treeName = mapDBMapName.toString();
            String threatFeedsVersionId = getThreatFeedsVersionId(fullVersion);
            String threatFeedsTreeName = getThreatFeedsTreeName(fullVersion, treeName);

            Map<String, Map<String, String>> threatFeedsMap = getThreatFeedsMap(threatFeedsVersionId);
            Map<String, String> threatFeedsContent = getThreatFeedsContent(threatFeedsMap, treeName, threatFeedsTreeName);
            try {
                threatFeedsContent.put(key, value);
            } catch (DBException.VolumeIOError e) {
                if ((e.getCause() != null) && (e.getCause() instanceof IOException) && ("Stream Closed".equals(e.getCause().getMessage()))) {
                    Map<String, String> reloadedContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                    reloadedContent.put(key, value);
                    threatFeedsMap.put(treeName, reloadedContent);
                } else {
                    throw e;
                }
            } catch (IllegalAccessError e) {
                Map<String, String> reloadedContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                reloadedContent.put(key, value);
                threatFeedsMap.put(treeName, reloadedContent);
            }
        }
    }

    /**
     * Reads from the current URL version, which can differ from the version that add is filling
     * during a load.
     */
    public static boolean contains(ThreatFeedType threatFeedType, MapDBMapName mapDBMapName, String key) {
        String treeName = mapDBMapName.toString();
        String threatFeedsVersionId = getThreatFeedsVersionId(urlFullVersion);
        String threatFeedsTreeName = getThreatFeedsTreeName(urlFullVersion, treeName);

        Map<String, Map<String, String>> threatFeedsMap = getThreatFeedsMap(threatFeedsVersionId);
        Map<String, String> threatFeedsContent = getThreatFeedsContent(threatFeedsMap, treeName, threatFeedsTreeName);
        try {
            return threatFeedsContent.containsKey(key);
        } catch (DBException.VolumeIOError e) {
            if ((e.getCause() != null) && (e.getCause() instanceof IOException) && ("Stream Closed".equals(e.getCause().getMessage()))) {
                Map<String, String> reloadedContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                threatFeedsMap.put(treeName, reloadedContent);
                return reloadedContent.containsKey(key);
            } else {
                throw e;
            }
        } catch (IllegalAccessError e) {
            Map<String, String> reloadedContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
            threatFeedsMap.put(treeName, reloadedContent);
            return reloadedContent.containsKey(key);
        }
    }

    /**
     * Returns null when the key is absent, and also in that case after a retry.
     */
    private static String getValueFromThreatFeeds(
            ThreatFeedType threatFeedType,
            MapDBMapName mapDBMapName,
            String key) {
        String treeName = mapDBMapName.toString();
        String threatFeedsVersionId = getThreatFeedsVersionId(urlFullVersion);
        String threatFeedsTreeName = getThreatFeedsTreeName(urlFullVersion, treeName);

        Map<String, Map<String, String>> threatFeedsMap = getThreatFeedsMap(threatFeedsVersionId);
        Map<String, String> threatFeedsContent = getThreatFeedsContent(threatFeedsMap, treeName, threatFeedsTreeName);
        try {
            return threatFeedsContent.get(key);
        } catch (DBException.VolumeIOError e) {
            if ((e.getCause() != null) && (e.getCause() instanceof IOException) && ("Stream Closed".equals(e.getCause().getMessage()))) {
                Map<String, String> reloadedContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                threatFeedsMap.put(treeName, reloadedContent);
                return reloadedContent.get(key);
            } else {
                throw e;
            }
        } catch (IllegalAccessError e) {
            Map<String, String> reloadedContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
            threatFeedsMap.put(treeName, reloadedContent);
            return reloadedContent.get(key);
        }
    }

    /**
     * Each map's size is counted before it is cleared. For example, maps of 500 and 300 entries
     * add 800 to the counter that MapDBCompactHandler compares with its minimum.
     */
    public static void clear(Long oldFullVersion) {

        String threatFeedsVersionId = getThreatFeedsVersionId(oldFullVersion);
        Map<String, Map<String, String>> taThreatContent = THREAT_FEEDS.get(threatFeedsVersionId);
        if(taThreatContent != null) {
            for (Map.Entry<String, Map<String, String>> entry : taThreatContent.entrySet()) {
                Map<String, String> threatContent = entry.getValue();
                if (threatContent != null) {
                    MapDBThreatStore.getThreatStore().incrementClearedEntries(threatContent.size());
                    // Store tree name of this entry, used when the map has to be reopened
                    String threatFeedsTreeName = getThreatFeedsTreeName(oldFullVersion, entry.getKey());
                    try {
                        threatContent.clear();
                    } catch (DBException.VolumeIOError e) {
                        if ((e.getCause() != null) && (e.getCause() instanceof IOException) && ("Stream Closed".equals(e.getCause().getMessage()))) {
                            Map<String, String> reloadedContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                            reloadedContent.clear();
                            // Putting to an existing key does not change the map's structure, so
                            // the loop over entrySet continues safely.
                            taThreatContent.put(entry.getKey(), reloadedContent);
                        } else {
                            throw e;
                        }
                    } catch (IllegalAccessError e) {
                        Map<String, String> reloadedContent = MapDBThreatStore.getThreatStore().getThreatMapTA(threatFeedsTreeName);
                        reloadedContent.clear();
                        taThreatContent.put(entry.getKey(), reloadedContent);
                    }
                }
            }
        }

        // The version is removed from the cache even when it was never loaded. The emptied maps
        // remain in the store.
        THREAT_FEEDS.remove(threatFeedsVersionId);
    }

    /**
     * Returns an empty array when the hash is unknown or the stored text is not a JSON array. A
     * parse failure is logged at INFO.
     */
    public static JSONArray getCategoryIDsForURLHash(String urlHash) {
        String categoryIDs = getValueFromThreatFeeds(ThreatFeedType.URL, MapDBMapName.URLHASH_CATEGORY_IDS, urlHash);
        JSONArray categJsonArray = new JSONArray();
        if (categoryIDs != null) {
            try {
                categJsonArray = new JSONArray(categoryIDs);
            } catch (JSONException e) {
                LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
            }
        }
        return categJsonArray;
    }

    /**
     * Returns null when the hash has no reputation under the current URL version.
     */
    public static String getReputationForURLHash(String urlHash) {
        return getValueFromThreatFeeds(ThreatFeedType.URL, MapDBMapName.URLHASH_REPUTATION, urlHash);
    }
}
