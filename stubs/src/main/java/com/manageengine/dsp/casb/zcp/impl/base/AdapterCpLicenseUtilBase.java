// Stand-in for the host's licence adapter contract: what the module's AdapterCpLicenseUtilOp implements.
package com.manageengine.dsp.casb.zcp.impl.base;

public interface AdapterCpLicenseUtilBase {
    boolean canAddOrEnabledOneMoreGatewayServer() throws Exception;
}
