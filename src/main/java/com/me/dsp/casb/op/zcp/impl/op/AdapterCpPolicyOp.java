/*
 * Implements the policy adapter by delegating to static helpers: the policy XML as a JSON object
 * comes from CasbPolicyXML, and the file-upload policy names come from CasbDspPolicyManager.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpPolicyBase;
import com.me.dsp.casb.op.component.config.policy.CasbDspPolicyManager;
import com.me.dsp.casb.op.component.config.policy.CasbPolicyXML;

import java.util.HashSet;

import org.json.JSONObject;

public class AdapterCpPolicyOp extends AdapterCpPolicyBase {
    @Override
    public JSONObject createXml() {
        return CasbPolicyXML.createXml();
    }

    @Override
   public HashSet<String> getFileUploadPoliciesList() throws Exception {
        return CasbDspPolicyManager.getFileUploadPoliciesList();
    }

}
