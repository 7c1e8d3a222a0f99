// Stand-in for the host's gateway status kinds: which status of a gateway is asked for.
package com.manageengine.dsp.casb.constants.enumeration;

public enum CPStatus {
    AGENT_DISK_SPACE_STATUS
}
