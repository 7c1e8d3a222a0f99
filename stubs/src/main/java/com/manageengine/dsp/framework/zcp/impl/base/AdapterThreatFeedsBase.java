// Stand-in for the host's threat feed adapter contract: threat data of a URL and category names.
package com.manageengine.dsp.framework.zcp.impl.base;

import org.json.JSONObject;

public interface AdapterThreatFeedsBase {

	JSONObject getThreatDataFor(String url) throws Exception;

	String getStringForCategoryID(String categoryId) throws Exception;

	String getThreatAuthToken() throws Exception;
}
