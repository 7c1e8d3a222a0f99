// Stand-in for the host's CASB system parameter names: the PARAM_NAME keys of table CasbSystemParams.
package com.manageengine.dsp.casb.constants.enumeration;

public enum CasbSystemParams {
    AUDIT_DATA_PURGE, UPLOAD_DATA_PURGE, IS_NEW_CRUNCH_UPDATED
}
