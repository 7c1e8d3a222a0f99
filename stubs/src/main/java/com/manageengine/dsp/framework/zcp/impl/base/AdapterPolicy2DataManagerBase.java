// Stand-in for the host's policy data manager contract: enabled policies and profiles per suite, service, object, activity and action.
package com.manageengine.dsp.framework.zcp.impl.base;

import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public interface AdapterPolicy2DataManagerBase {

	boolean isPolicyEnabled(String suite, String service, String object, String activity, String action) throws Exception;

	Map<Row, List<Row>> getEnabledPoliciesAndProfiles(String suite, String service, String object, String activity, String action) throws Exception;

	Set<Row> getEnabledProfiles(String suite, String service, String object, String activity, String action) throws Exception;

	void getCxParams(String suite, String service, String object, String activity, String action, JSONArray cxParams) throws Exception;
}
