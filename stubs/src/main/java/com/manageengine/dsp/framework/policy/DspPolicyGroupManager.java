// Stand-in for the host's policy group manager: the profile group dropdown of a category (an "all" entry first).
package com.manageengine.dsp.framework.policy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DspPolicyGroupManager {
	public static JSONObject getGroupsDDForUI(Long moduleId, Long categoryId, Long selectedProfileGroup) throws DataAccessException {
		JSONArray list = new JSONArray().put(new JSONObject().put("name", I18NUtils.getInstance().getString("fap.common.all")).put("value", "all"));
		Criteria crit = categoryId == null ? null : new Criteria(Column.getColumn("DspPolicyProfileGroup", "POLICY_CATEGORY_ID"), categoryId, 0);
		Persistence.getInstance().get("DspPolicyProfileGroup", crit).getRowsAsStream("DspPolicyProfileGroup").forEach(r -> list.put(new JSONObject()
				.put("name", I18NUtils.getInstance().getString(r.getString("PROFILE_GROUP_NAME"))).put("value", r.getLong("PROFILE_GROUP_ID"))
				.put("selected", r.getLong("PROFILE_GROUP_ID").equals(selectedProfileGroup))));
		return new JSONObject().put("profile_group_list", list);
	}
}
