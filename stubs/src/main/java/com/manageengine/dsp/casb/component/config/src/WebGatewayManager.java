// Stand-in for the host's web gateway registry: the configured gateways are the rows of DspWgServerConfig.
package com.manageengine.dsp.casb.component.config.src;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebGatewayManager {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static List<WebGateway> getConfiguredServersList() {
        DataObject dObj;
        try {
            dObj = DBUtils.getPersistence().get("DspWgServerConfig", (Criteria) null);
        } catch (Exception ex) {
            throw new IllegalStateException("DspWgServerConfig", ex);
        }
        List<Row> rows = new ArrayList<>();
        for (Iterator<Row> it = dObj.getRows("DspWgServerConfig"); it.hasNext(); ) {
            rows.add(it.next());
        }
        rows.sort(Comparator.comparingLong(r -> Long.parseLong(r.get("CONFIG_ID").toString())));
        List<WebGateway> gateways = new ArrayList<>();
        for (Row row : rows) {
            gateways.add(new WebGateway(row));
        }
        return gateways;
    }

    public static Long[] getConfiguredServerIds() {
        return getConfiguredServersList().stream().map(WebGateway::sourceID).toArray(Long[]::new);
    }

    public static int getEnabledServersCount() {
        return (int) getConfiguredServersList().stream().filter(g -> g.config().isEnabled()).count();
    }

    public static WebGateway getWebGatewayObject(Long sourceID) {
        return getConfiguredServersList().stream().filter(g -> Objects.equals(g.sourceID(), sourceID)).findFirst().orElse(null);
    }

    public static WebGateway getWebGatewayObjectByAlias(String alias) {
        return getConfiguredServersList().stream().filter(g -> Objects.equals(g.config().alias(), alias)).findFirst().orElse(null);
    }

    public static JSONObject getServerListForDashboard(JSONObject serverIdJson, List<WebGateway> gateways) {
        JSONObject all = new JSONObject().put("value", "all").put("OBJECT_NAME", "All");
        JSONArray list = new JSONArray().put(all);
        for (WebGateway gateway : gateways) {
            list.put(new JSONObject().put("value", gateway.sourceID()).put("OBJECT_NAME", gateway.config().alias()));
        }
        return new JSONObject().put("list", list).put("selected_server", (serverIdJson != null && serverIdJson.has("value")) ? serverIdJson : all);
    }

    public static void syncAgent() {
        LOGGER.info("WebGatewayManager - syncAgent");
    }
}
