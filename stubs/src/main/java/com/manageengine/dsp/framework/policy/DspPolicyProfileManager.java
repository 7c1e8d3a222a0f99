// Stand-in for the host's policy profile manager: saves a profile from the editor's JSON and answers questions about profiles.
package com.manageengine.dsp.framework.policy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.policy.objects.DspPolicyProfile;
import com.manageengine.dsp.framework.utils.CommonDBUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class DspPolicyProfileManager {

	/** The UNIQUE_ID of the DspPolicyCategory named by the request's category_name. */
	public static Long getCategoryIdFromName(JSONObject requestJSON) throws DataAccessException {
		Row row = CommonDBUtils.optDataFirstRow("DspPolicyCategory", new Criteria(Column.getColumn("DspPolicyCategory", "CATEGORY_NAME"), requestJSON.optString("category_name"), 0));
		return row == null ? null : row.getLong("UNIQUE_ID");
	}

	/** True when any of the profiles is mapped to a policy. */
	public static boolean isMappedProfile(ArrayList<Long> profileIds) throws DataAccessException {
		return !Persistence.getInstance().get("DspPolicyToProfileMapping", new Criteria(Column.getColumn("DspPolicyToProfileMapping", "PROFILE_ID"), profileIds.toArray(new Long[0]), 8)).isEmpty();
	}

	/** profile_id "new" (with policy_category_id) or a stored id; profile_group.value, profile_name, profile_description. */
	public static DspPolicyProfile saveProfile(JSONObject profileConfig) throws Exception {
		Object id = profileConfig.get("profile_id");
		DspPolicyProfile profile = "new".equals(id) ? DspPolicyProfile.newProfile(Long.valueOf(profileConfig.get("policy_category_id").toString())) : DspPolicyProfile.getFromDB(Long.valueOf(id.toString()));
		if (profile == null) {
			throw new IllegalArgumentException("unknown policy category " + profileConfig.opt("policy_category_id"));
		}
		if (!profile.mapWithProfileGroup(Long.valueOf(profileConfig.getJSONObject("profile_group").get("value").toString()))) {
			throw new IllegalArgumentException("unknown profile group " + profileConfig.getJSONObject("profile_group").get("value"));
		}
		profile.changeProfileName(profileConfig.getString("profile_name"));
		profile.changeProfileDescription(profileConfig.optString("profile_description"));
		profile.save();
		return profile;
	}

	public static void updateModificationTime(Long profileId) throws DataAccessException {
		CommonDBUtils.updateTableColumn("DspPolicyProfile", new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_ID"), profileId, 0), "MODIFIED_TIME", System.currentTimeMillis());
	}
}
