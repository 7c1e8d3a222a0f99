/*
 * Loads name/value pairs from the ThreatParams table into a static map when the class initialises
 * and serves them as strings. Its getters parse a few numeric settings and fall back to defaults.
 * resetProps clears and reloads the map, and fixed URI paths are also supplied here.
 */
package com.me.dsp.casb.op.component.threat.properties;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ThreatProperties {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Filled by init; it stays empty or partly filled if the read fails, and getProperty then
     * returns null for missing keys.
     */
    private static final Map<String, String> THREAT_PARAMS = new HashMap<>();
    /**
     * Matches the longest run of characters before the first dot; ThreatDC uses its first match as
     * the token prefix.
     */
    public  static final Pattern KEY_PREFIX_PATTERN = Pattern.compile("[^\\.]*", Pattern.CASE_INSENSITIVE);

    static {
        ThreatProperties.init();
    }

    public static String getProperty(String key) { return THREAT_PARAMS.get(key);}

    private static void init() {

        try {
            DataObject dataObject = DBUtils.getPersistence().get("ThreatParams", (Criteria) null);
            Iterator<Row> ite = dataObject.getRows("ThreatParams");
            while (ite.hasNext()) {
                Row paramRow = ite.next();
                // A later row with the same PARAM_NAME overwrites an earlier one. Values go
                // through toString, so a null column throws, ends the loop and is logged by the
                // catch below.
                THREAT_PARAMS.put(paramRow.get("PARAM_NAME").toString(), paramRow.get("PARAM_VALUE").toString());
                LOGGER.log(Level.INFO, "Casb Threat Param : {0} = {1}", new Object[]{paramRow.get("PARAM_NAME"), paramRow.get("PARAM_VALUE")});
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

    /**
     * The clear runs before the reload, so getProperty can see an empty map while init is reading
     * the table.
     */
    public static void resetProps(){
        THREAT_PARAMS.clear();
        ThreatProperties.init();
    }

    /**
     * Null when threat.host.url is absent from the table.
     */
    public static String getThreatHost() {
        return ThreatProperties.getProperty("threat.host.url");
    }

    public static String getThreatTokenURI() {
        return "/getAccessToken";
    }

    public static String getThreatURI() {
        return "/getThreatAnalyticsFeedUpdates";
    }

    public static String getThreatDynamicURI() {
        return "/getThreatAnalyticsDynamicData";
    }

    /**
     * A missing or non-numeric mapdb.compact.entries.min leaves the default of 1000, and the parse
     * error is swallowed.
     */
    public static long getDefaultMapdbCompactMinRemovedEntries() {
        long default_mapdb_compact_min_removed_entries = 1000L;
        String mapDBCompactMinRemovedEntries = ThreatProperties.getProperty("mapdb.compact.entries.min");
        if (mapDBCompactMinRemovedEntries != null) {
            try {
                default_mapdb_compact_min_removed_entries = Long.valueOf(mapDBCompactMinRemovedEntries);
            } catch (Exception ex) {
            }
        }
        return default_mapdb_compact_min_removed_entries;
    }

    public static long getDefaultMapdbCompactTimeperiod() {

        String mapDBCompactTimeLimit = ThreatProperties.getProperty("mapdb.compact.timeperiod");
        // 4 * 60 * 60 * 1000 = 14,400,000 ms, four hours, used when mapdb.compact.timeperiod is
        // absent or can't be parsed.
        long default_mapdb_compact_timeperiod = 4 * 60 * 60 * 1000L;
        if (mapDBCompactTimeLimit != null) {
            try {
                default_mapdb_compact_timeperiod = Long.valueOf(mapDBCompactTimeLimit);
            } catch (Exception ex) {
            }
        }
        return default_mapdb_compact_timeperiod;
    }

    public static long getDefaultReDiscoverTimePeriod() {
        // 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; the fallback rules are the same as for the
        // compaction getters.
        long default_feeds_rediscovery_timeperiod = 60 * 60 * 24 * 1000L;
        String feedRediscoverTimeLimit = ThreatProperties.getProperty("feeds.rediscovery.timeperiod");
        if (feedRediscoverTimeLimit != null) {
                try {
                        default_feeds_rediscovery_timeperiod = Long.valueOf(feedRediscoverTimeLimit);
                    } catch (Exception ex) {
                    }
            }
        return default_feeds_rediscovery_timeperiod;
    }

}
