// Stand-in for the host's gateway configuration: reads a gateway's DspWgServerConfig row.
package com.manageengine.dsp.casb.component.config.src.objects;

import com.adventnet.persistence.Row;

public class GatewayConfig {
    private final Row row;

    public GatewayConfig(Row row) {
        this.row = row;
    }

    private Long getLong(String col) {
        Object val = row.get(col);
        return val == null ? null : Long.valueOf(val.toString());
    }

    public Row row() {
        return row;
    }

    public Long sourceID() {
        return getLong("SOURCE_ID");
    }

    public String sourceName() {
        return (String) row.get("SOURCE_NAME");
    }

    public String alias() {
        return (String) row.get("ALIAS");
    }

    public String agentUID() {
        return (String) row.get("AGENT_UID");
    }

    public String encApiKey() {
        return (String) row.get("ENC_API_KEY");
    }

    public String hostOS() {
        return (String) row.get("HOST_OS");
    }

    public Long proxyPort() {
        return getLong("PROXY_PORT");
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(String.valueOf(row.get("IS_ENABLED")));
    }

    public Long statusLong() {
        return getLong("STATUS");
    }

    public Long agentStatusCode() {
        return getLong("AGENT_STATUS_CODE");
    }
}
