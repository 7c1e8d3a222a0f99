// Stand-in for the host's agent download adapter contract: what the module's AdapterCpAgentUtilOp implements.
package com.manageengine.dsp.casb.zcp.impl.base;

public interface AdapterCpAgentUtilBase {
    void checkAndDownloadAgent();

    int downloadStatus();

    String getDownloadUrl();
}
