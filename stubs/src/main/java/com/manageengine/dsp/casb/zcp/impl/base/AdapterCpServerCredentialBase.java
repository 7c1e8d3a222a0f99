// Stand-in for the host's gateway credentials adapter contract: what the module's AdapterCpServerCredentialOp implements.
package com.manageengine.dsp.casb.zcp.impl.base;

import com.manageengine.dsp.casb.component.config.src.WebGateway;
import org.json.JSONObject;

public interface AdapterCpServerCredentialBase {
    void updateCred(JSONObject creds, WebGateway webGateway) throws Exception;

    boolean isAuthReq(WebGateway webGateway) throws Exception;

    JSONObject credInfoAsJson(WebGateway webGateway) throws Exception;

    boolean validateCredentials(String userName, String passWord, String machineName, JSONObject otherInfo) throws Exception;
}
