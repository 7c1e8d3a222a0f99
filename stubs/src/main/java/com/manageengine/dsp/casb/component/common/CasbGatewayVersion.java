// Stand-in for the host's gateway agent version: the current agent version and installer checksum from system properties.
package com.manageengine.dsp.casb.component.common;

public class CasbGatewayVersion {
    private final String version;

    public CasbGatewayVersion(String version) {
        this.version = version;
    }

    public boolean isVersionMismatch() {
        return version != null && !version.equals(getCurrentVersion());
    }

    public static String getCurrentVersion() {
        return System.getProperty("com.me.dsp.casb.gateway.version", "1.0.0");
    }

    public static String getCheckSum() {
        return System.getProperty("com.me.dsp.casb.gateway.checksum", "");
    }
}
