// Stand-in for the host's client certificate manager: the issuer of a client certificate (none known here).
package com.manageengine.dsp.casb.component.config.cc;

public class CCManager {
    private static final CCManager INSTANCE = new CCManager();

    public static CCManager getInstance() {
        return INSTANCE;
    }

    public String getIssuerOfClientCertificate(String alias) {
        return null;
    }
}
