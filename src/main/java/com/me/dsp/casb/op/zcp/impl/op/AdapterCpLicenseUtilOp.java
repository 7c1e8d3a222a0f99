/*
 * Allows one more gateway server to be added or enabled only while the licensed count exceeds the
 * number of enabled servers.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpLicenseUtilBase;
import com.me.dsp.casb.op.component.base.CASBLicenseNotifier;

public class AdapterCpLicenseUtilOp implements AdapterCpLicenseUtilBase {
    public boolean canAddOrEnabledOneMoreGatewayServer() throws Exception {
        int enabledCount = WebGatewayManager.getEnabledServersCount();
        int licenseCount = CASBLicenseNotifier.getInstance().getLicenseCount();
        // Strictly greater: with 3 licenses and 3 enabled servers the result is false, and with 2
        // enabled it is true.
        if (licenseCount>enabledCount) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }

    }
}
