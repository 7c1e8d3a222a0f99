// Stand-in for the host's CASB notification adapter: what the module's AdapterCpNotificationOp extends.
package com.manageengine.dsp.casb.zcp.impl.base;

public abstract class AdapterCpNotificationBase {
    public abstract void refreshCPNotification(Long adsStatusCode, Object gatewayObj);
}
