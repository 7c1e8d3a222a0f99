// Stand-in for the host's web gateway helpers: the table prefixes of DSPTablePrefixes, updates DspWgServerConfig columns, reads a gateway's status codes there and lists a CA's agents.
package com.manageengine.dsp.casb.component.config.src;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.constants.enumeration.CPStatus;
import com.manageengine.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WebGatewayUtil {
    public static void updateServerObject(Row row, String keyColumn, String[] columns, Object[] values) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("DspWgServerConfig");
        query.setCriteria(new Criteria(Column.getColumn("DspWgServerConfig", keyColumn), row.get(keyColumn), 0));
        for (int i = 0; i < columns.length; i++) {
            query.setUpdateColumn(columns[i], values[i]);
            row.set(columns[i], values[i]);
        }
        DBUtils.getPersistence().update(query);
    }

    public static List<String> getAgentList(Long caId) {
        List<String> agents = new ArrayList<>();
        for (WebGateway gateway : WebGatewayManager.getConfiguredServersList()) {
            if (Objects.equals(String.valueOf(gateway.config().row().get("CA_ID")), String.valueOf(caId))) {
                agents.add(gateway.config().alias());
            }
        }
        return agents;
    }

    /** The code kept in the gateway's DspWgServerConfig column named after the status kind; null when unset. */
    public static CasbAdsStatusCodes getStatusCode(CPStatus status, Long sourceId) {
        WebGateway gateway = WebGatewayManager.getWebGatewayObject(sourceId);
        Object code = gateway == null ? null : gateway.config().row().get(status.name());
        return code == null ? null : CasbAdsStatusCodes.getStatusCodeEnum(Long.valueOf(code.toString()));
    }

    /** The DSPTablePrefixes rows of the prefix (all rows when null), column -> value. */
    public static List<Map<String, Object>> getTablePrefixList(String prefix) throws Exception {
        Criteria crit = prefix == null ? null : new Criteria(Column.getColumn("DSPTablePrefixes", "TABLE_PREFIX"), prefix, 0);
        List<Map<String, Object>> list = new ArrayList<>();
        for (java.util.Iterator<Row> it = DBUtils.getPersistence().get("DSPTablePrefixes", crit).getRows("DSPTablePrefixes"); it.hasNext(); ) {
            Row row = it.next();
            Map<String, Object> map = new java.util.HashMap<>();
            for (String col : new String[]{"PREFIX_ID", "TABLE_PREFIX", "TEMPLATE_TABLE_NAME", "STORAGE_TYPE"}) {
                map.put(col, row.get(col));
            }
            list.add(map);
        }
        return list;
    }
}
