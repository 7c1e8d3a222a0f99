// Stand-in for the host's gateway sync status: sync and data times kept in the gateway's DspWgServerConfig row.
package com.manageengine.dsp.casb.component.config.src.objects;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.src.WebGatewayUtil;

public class GatewaySyncStatus {
    private final Row row;

    public GatewaySyncStatus(Row row) {
        this.row = row;
    }

    private long getLong(String col) {
        Object val = row.get(col);
        return val == null ? 0L : Long.parseLong(val.toString());
    }

    public long lastsyncTime() {
        return getLong("LAST_SYNC_TIME");
    }

    public Long dataRcvdTime() {
        return row.get("DATA_RCVD_TIME") == null ? null : getLong("DATA_RCVD_TIME");
    }

    public long versionSyncResp() {
        return getLong("VERSION_SYNC_RESP");
    }

    public Long calculateStatusCode() {
        return getLong("STATUS");
    }

    public void updateLastDataTime(Long time) throws Exception {
        WebGatewayUtil.updateServerObject(row, "CONFIG_ID", new String[]{"DATA_RCVD_TIME"}, new Object[]{time});
    }
}
