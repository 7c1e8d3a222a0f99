// Stand-in for the host's gateway version info: the agent version stored in the gateway's DspWgServerConfig row.
package com.manageengine.dsp.casb.component.config.src.objects;

import com.adventnet.persistence.Row;

public class GatewayVersion {
    private final Row row;

    public GatewayVersion(Row row) {
        this.row = row;
    }

    public String agentVersion() {
        return (String) row.get("AGENT_VERSION");
    }
}
