// Stand-in for the host's policy group manager: the profile group dropdown of a module and category.
package com.manageengine.dsp.framework.policy;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspPolicyGroupManager {
	public static JSONObject getGroupsDDForUI(Long moduleId, Long categoryId, Long selectedProfileGroup) {
		return new JSONObject().put("profile_group_list", new JSONArray());
	}
}
