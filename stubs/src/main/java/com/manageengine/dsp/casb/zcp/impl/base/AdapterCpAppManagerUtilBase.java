// Stand-in for the host's app manager adapter contract: what the module's AdapterCpAppManagerUtilOp implements.
package com.manageengine.dsp.casb.zcp.impl.base;

public interface AdapterCpAppManagerUtilBase {
    String suggestDefaultDomains(String reviewType) throws Exception;

    String suggestEnvDomains(String sourceTableName) throws Exception;
}
