// Stand-in for the host's web gateway object: one DspWgServerConfig row; a sync request goes through the subscribed AdapterCpWgSyncUtilBase; sync and TCP calls to the gateway are only logged.
package com.manageengine.dsp.casb.component.config.src;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.communication.tcp.TcpClient;
import com.manageengine.dsp.casb.component.config.src.objects.GatewayConfig;
import com.manageengine.dsp.casb.component.config.src.objects.GatewaySyncStatus;
import com.manageengine.dsp.casb.component.config.src.objects.GatewayVersion;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpWgSyncUtilBase;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import java.util.logging.Logger;

public class WebGateway {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private final Row row;

    public WebGateway(Row row) {
        this.row = row;
    }

    public GatewayConfig config() {
        return new GatewayConfig(row);
    }

    public GatewayVersion version() {
        return new GatewayVersion(row);
    }

    public GatewaySyncStatus syncStatus() {
        return new GatewaySyncStatus(row);
    }

    public Long sourceID() {
        return config().sourceID();
    }

    public String getRepositoryName() {
        return CasbCommonUtils.mergeBy_("DspWgAuditData", sourceID());
    }

    public String getFileUploadRepositoryName() {
        return CasbCommonUtils.mergeBy_("DspWgFileUploadAuditData", sourceID());
    }

    public TcpClient getTcpClient(String api) {
        return new TcpClient(api);
    }

    public void requestSync() throws Exception {
        ((AdapterCpWgSyncUtilBase) ImplSwitcher.getInstance(AdapterCpWgSyncUtilBase.class)).requestSync(this);
    }

    public void sync() {
        LOGGER.info("WebGateway - sync - " + config().alias());
        record("SYNC_REQUEST_TIME");
    }

    public void updatePolicy1Time() {
        LOGGER.info("WebGateway - updatePolicy1Time - " + config().alias());
        record("POLICY1_TIME");
    }

    public void updatePolicy2Time() {
        LOGGER.info("WebGateway - updatePolicy2Time - " + config().alias());
        record("POLICY2_TIME");
    }

    /** Sets the time column of this gateway's row to now. */
    private void record(String column) {
        try {
            WebGatewayUtil.updateServerObject(row, "CONFIG_ID", new String[]{column}, new Object[]{System.currentTimeMillis()});
        } catch (Exception ex) {
            throw new IllegalStateException(column, ex);
        }
    }

    public void disableGateway(Boolean isLicenseLimit) throws Exception {
        WebGatewayUtil.updateServerObject(row, "CONFIG_ID", new String[]{"IS_ENABLED"}, new Object[]{false});
        LOGGER.info("WebGateway - disableGateway - " + config().alias() + " licence limit : " + isLicenseLimit);
    }
}
