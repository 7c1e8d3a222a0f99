// Stand-in for the host's policy object: maps a new profile to the default policy of its category.
package com.manageengine.dsp.framework.policy.objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonDBUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DspPolicy {
	private static final Logger LOGGER = Logger.getLogger(DspPolicy.class.getName());

	public static void addProfileToDefaultPolicy(Long profileId) throws Exception {
		DspPolicyProfile profile = DspPolicyProfile.getFromDB(profileId);
		Criteria crit = new Criteria(Column.getColumn("DspPolicy", "IS_DEFAULT"), true, 0).and(new Criteria(Column.getColumn("DspPolicy", "POLICY_CATEGORY_ID"), profile.getCategoryId(), 0));
		Row policy = CommonDBUtils.optDataFirstRow("DspPolicy", crit);
		if (policy == null) {
			LOGGER.log(Level.INFO, "No default policy for the category of profile {0}", profileId);
			return;
		}
		Row mapping = new Row("DspPolicyToProfileMapping");
		mapping.set("POLICY_ID", policy.get("POLICY_ID"));
		mapping.set("PROFILE_ID", profileId);
		CommonDBUtils.addNewRow(mapping);
		LOGGER.log(Level.INFO, "Profile {0} added to the default policy {1}", new Object[]{profileId, policy.get("POLICY_ID")});
	}
}
