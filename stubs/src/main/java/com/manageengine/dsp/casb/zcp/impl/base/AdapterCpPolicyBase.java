// Stand-in for the host's CASB policy adapter: what the module's AdapterCpPolicyOp extends.
package com.manageengine.dsp.casb.zcp.impl.base;

import java.util.HashSet;
import org.json.JSONObject;

public abstract class AdapterCpPolicyBase {
    public abstract JSONObject createXml();

    public abstract HashSet<String> getFileUploadPoliciesList() throws Exception;
}
