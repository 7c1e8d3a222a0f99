// Stand-in for the host's client keystore certificate types: the labels of default and user certificates.
package com.manageengine.dsp.casb.constants.enumeration;

public enum CKCertType {
    DEFAULT("Default"), USER("User");

    private final String certType;

    CKCertType(String certType) {
        this.certType = certType;
    }

    public String certType() {
        return certType;
    }
}
