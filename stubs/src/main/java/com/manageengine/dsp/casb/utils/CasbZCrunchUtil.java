// Stand-in for the host's crunch engine: crunching is done by the host, here it is only logged.
package com.manageengine.dsp.casb.utils;

import java.util.List;
import java.util.logging.Logger;

public class CasbZCrunchUtil {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static void crunch(Long sourceId, List<String> tableList, String crunchTableName, String dataSource, String groupBy, Long from, Long to, Long ucTypeFixedID, Long cvId) {
        LOGGER.info("CasbZCrunchUtil - crunch " + crunchTableName + " from " + tableList + " for source " + sourceId);
    }

    public static boolean isDashGraph(Long reportID) {
        return false;
    }
}
