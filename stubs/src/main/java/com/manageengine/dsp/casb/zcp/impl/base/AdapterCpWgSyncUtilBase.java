// Stand-in for the host's gateway sync adapter contract: what the module's AdapterCpWgSyncUtilOp implements.
package com.manageengine.dsp.casb.zcp.impl.base;

import com.manageengine.dsp.casb.component.config.src.WebGateway;

public interface AdapterCpWgSyncUtilBase {
    void requestSync(WebGateway webgateway) throws Exception;

    void deleteServerSync(WebGateway webGateway) throws Exception;
}
