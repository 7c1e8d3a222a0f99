/*
 * Caches category id to name maps per feed type and full version, backed by the DspThreatCategory
 * table. setCurrentVersion for URL records the version that lookups use and loads that feed type's
 * rows for every version into the cache. add persists the mappings a version doesn't have yet and
 * then caches them. clear drops a version from the cache only. All lookups resolve ids against the
 * URL version last set.
 */
package com.me.dsp.casb.op.component.threat.data.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.aa.AppManager;
import com.manageengine.dsp.casb.constants.threat.ThreatFeedType;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreatCategories {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * The outer key is the map id built by getMapID; each inner map holds category id to name.
     */
    private static final Map<String, Map<Integer, String>> THREAT_CATEGORIES = new HashMap<>();
    /**
     * Until setCurrentVersion runs for URL, this is null and lookups use the map id "URL_null".
     */
    private static Long urlFullVersion;

    /**
     * Other feed types are ignored. init does not empty the cache first, so rows read from the
     * table overwrite any cached names with the same version and id.
     */
    public static void setCurrentVersion(ThreatFeedType threatFeedType, Long fullVersion) {
        if (threatFeedType == ThreatFeedType.URL) {
            urlFullVersion = fullVersion;
            init(threatFeedType);
        }
    }

    /**
     * For example, URL with version 42 gives "URL_42".
     */
    private static String getMapID(ThreatFeedType threatFeedType, Long fullVersion) {
        return threatFeedType.name() + "_" + fullVersion;
    }

    /**
     * Gets or creates the inner map. Even a read creates and keeps an empty map for an unseen id.
     */
    private static Map<Integer, String> getCategoryMap(String mapID) {
        Map<Integer, String> categories = THREAT_CATEGORIES.get(mapID);
        if (categories == null) {
            categories = new HashMap<>();
            THREAT_CATEGORIES.put(mapID, categories);
        }
        return categories;
    }

    /**
     * Rows of every version for this feed type are loaded, each into its own version map. A
     * failure is logged, and rows read before it stay cached.
     */
    private static void init(ThreatFeedType threatFeedType) {
        try {
            Criteria crit = new Criteria(Column.getColumn("DspThreatCategory", "FEEDS_TYPE"), threatFeedType.name(), QueryConstants.EQUAL);

            DataObject categoryDO = DBUtils.getPersistence().get("DspThreatCategory", crit);
            Iterator<Row> ite = categoryDO.getRows("DspThreatCategory");

            while (ite.hasNext()) {
                Row categoryRow = ite.next();
                Integer categoryID = Integer.parseInt(categoryRow.get("CATEGORY_ID").toString());
                String categoryName = categoryRow.get("CATEGORY_NAME").toString();
                Long fullVersion = Long.parseLong(categoryRow.get("FEEDS_FULL_VERSION").toString());
                String mapID = getMapID(threatFeedType, fullVersion);
                Map<Integer, String> categories = getCategoryMap(mapID);
                categories.put(categoryID, categoryName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Loading Threat Categories from DB. ", e);
        }
    }

    /**
     * New ids are judged against the cache, not the rows fetched below. An id that is already
     * cached keeps its old name even if the mapping now differs. For example, mappings
     * {"3":"A","7":"B"} with 3 cached write and cache only 7.
     */
    public static void add(Long fullVersion, ThreatFeedType threatFeedType, JSONObject categoryMappings) {
        try {
            String mapID = getMapID(threatFeedType, fullVersion);
            Map<Integer, String> categories = getCategoryMap(mapID);
            Map<Integer, String> addedCategories = new HashMap<>();
            boolean isUpdate = false;
            Criteria crit = new Criteria(Column.getColumn("DspThreatCategory", "FEEDS_TYPE"), threatFeedType.name(), QueryConstants.EQUAL);
            crit = crit.and(Column.getColumn("DspThreatCategory", "FEEDS_FULL_VERSION"), fullVersion, QueryConstants.EQUAL);

            DataObject categoryDO = DBUtils.getPersistence().get("DspThreatCategory", crit);

            Iterator<String> ite = categoryMappings.keys();
            while (ite.hasNext()) {
                String categoryIDStr = ite.next();
                String categoryName = categoryMappings.get(categoryIDStr).toString();
                // A key that is not an integer throws here. The catch logs it, and nothing from
                // this call is written, because the write comes after the loop.
                Integer categoryID = Integer.parseInt(categoryIDStr);
                if (!categories.containsKey(categoryID)) {
                    isUpdate = true;

                    Row categoryRow = new Row("DspThreatCategory");
                    categoryRow.set("FEEDS_TYPE", threatFeedType.name());
                    categoryRow.set("FEEDS_FULL_VERSION", fullVersion);
                    categoryRow.set("CATEGORY_ID", categoryID);
                    categoryRow.set("CATEGORY_NAME", categoryName);

                    categoryDO.addRow(categoryRow);
                    addedCategories.put(categoryID, categoryName);
                }
            }
            // The table is written once, and only when at least one new id was added. The new ids are
            // cached only after that write.
            if (isUpdate) {
                DBUtils.getPersistence().add(categoryDO);
                categories.putAll(addedCategories);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Updating Threat Categories to DB. ", e);
        }
    }

    /**
     * Only the cache is dropped. The table rows for that version remain and come back on the next
     * init.
     */
    public static void clear(ThreatFeedType threatFeedType, Long oldFullVersion) {
        THREAT_CATEGORIES.remove(getMapID(threatFeedType, oldFullVersion));
    }

    /**
     * A null id or the unknown-category id gives "-". Any other id gives its name under the
     * current URL version, or null if that version has no such id.
     */
    private static String getValueFromThreatFeeds(ThreatFeedType threatFeedType, Integer key) {
        if ((key == null) || (key == AppManager.UNKNOWN_CATEGORY)) {
            return "-";
        } else {
            String mapID = getMapID(threatFeedType, urlFullVersion);
            Map<Integer, String> categories = getCategoryMap(mapID);
            return categories.get(key);
        }
    }

    public static String getStringForCategoryID(Integer categoryID) throws JSONException {
        return getValueFromThreatFeeds(ThreatFeedType.URL, categoryID);
    }

    /**
     * A non-numeric string throws NumberFormatException before any lookup.
     */
    public static String getStringForCategoryID(String categoryID) throws JSONException {
        return getStringForCategoryID(Integer.parseInt(categoryID));
    }

    /**
     * Ids with no name are skipped, but the unknown-category id adds "-". For example, [5, 99]
     * where only 5 is named "P" gives ["P"].
     */
    public static JSONArray getCategoriesForCategoryIDs(int[] categoryIDArray) throws JSONException {
        JSONArray categories = new JSONArray();
        for (int i = 0; i < categoryIDArray.length; i++) {
            String category = ThreatCategories.getStringForCategoryID(categoryIDArray[i]);
            if (category != null) {
                categories.put(category);
            }
        }
        return categories;
    }
}
