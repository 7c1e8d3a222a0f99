/*
 * Implements the threat-feed adapter by passing each call unchanged to static helpers and
 * returning their result. URL lookups and category names go to ThreatManagementAPI, and the auth
 * token comes from ThreatUtils. It keeps no state of its own.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import com.manageengine.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.me.dsp.casb.op.component.threat.ThreatManagementAPI;
import com.me.dsp.casb.op.component.threat.utils.ThreatUtils;

import org.json.JSONObject;

public class AdapterThreatFeedsOp implements AdapterThreatFeedsBase {

    public JSONObject getThreatDataFor(String url) throws Exception {
        return ThreatManagementAPI.getThreatDataFor(url);
    }

    public String getStringForCategoryID(String categoryId) throws Exception {
        return ThreatManagementAPI.getStringForCategoryID(categoryId);
    }

    public String getThreatAuthToken() throws Exception {
        return ThreatUtils.getThreatAuthToken();
    }
}
