// Stand-in for the host's gateway sync status: sync and data times kept in the gateway's DspWgServerConfig row; status code from the sync time.
package com.manageengine.dsp.casb.component.config.src.objects;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.src.WebGatewayUtil;
import com.manageengine.dsp.casb.constants.enumeration.CasbAdsStatusCodes;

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

    /** No sync for 65 minutes: communication error, for 35 minutes: warning; otherwise, or never synced, the stored status (the gateway's own last report). */
    public Long calculateStatusCode() {
        long sinceSync = System.currentTimeMillis() - lastsyncTime();
        if (lastsyncTime() == 0 || sinceSync < 2100000L) {
            return getLong("STATUS");
        }
        return (sinceSync >= 3900000L ? CasbAdsStatusCodes.GATEWAY_COMMUNICATION_FAILURE_ERROR : CasbAdsStatusCodes.GATEWAY_COMMUNICATION_FAILURE_WARNING).id();
    }

    public void updateLastDataTime(Long time) throws Exception {
        WebGatewayUtil.updateServerObject(row, "CONFIG_ID", new String[]{"DATA_RCVD_TIME"}, new Object[]{time});
    }
}
