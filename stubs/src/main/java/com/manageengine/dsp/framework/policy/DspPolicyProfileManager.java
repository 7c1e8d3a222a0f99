// Stand-in for the host's policy profile manager: saves profiles and answers questions about them.
package com.manageengine.dsp.framework.policy;

import com.adventnet.persistence.DataAccessException;
import com.manageengine.dsp.framework.policy.objects.DspPolicyProfile;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DspPolicyProfileManager {
	private static final Logger LOGGER = Logger.getLogger(DspPolicyProfileManager.class.getName());

	public static Long getCategoryIdFromName(JSONObject requestJSON) throws DataAccessException {
		return null;
	}

	public static boolean isMappedProfile(ArrayList<Long> profileIds) throws DataAccessException {
		return false;
	}

	public static DspPolicyProfile saveProfile(JSONObject profileConfig) throws Exception {
		return null;
	}

	public static void updateModificationTime(Long profileId) throws DataAccessException {
		LOGGER.log(Level.INFO, "Profile modified: {0}", profileId);
	}
}
