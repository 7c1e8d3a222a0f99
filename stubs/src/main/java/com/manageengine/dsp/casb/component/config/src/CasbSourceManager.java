// Stand-in for the host's source manager: source ids of the configured gateways; source details are kept by the host.
package com.manageengine.dsp.casb.component.config.src;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CasbSourceManager {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static List<Long> getAllSourceIds() {
        return Arrays.asList(WebGatewayManager.getConfiguredServerIds());
    }

    public static JSONObject getSourceDetails(Long sourceId) {
        return new JSONObject();
    }

    public static void addORUpdateSource(JSONObject sourceDetail) {
        LOGGER.info("CasbSourceManager - addORUpdateSource - " + sourceDetail.opt("SOURCE_ID"));
    }
}
