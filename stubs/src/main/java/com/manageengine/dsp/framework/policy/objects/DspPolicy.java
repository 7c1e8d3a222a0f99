// Stand-in for the host's policy object: adds a new profile to the default policy.
package com.manageengine.dsp.framework.policy.objects;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DspPolicy {
	private static final Logger LOGGER = Logger.getLogger(DspPolicy.class.getName());

	public static void addProfileToDefaultPolicy(Long profileId) throws Exception {
		LOGGER.log(Level.INFO, "Add profile {0} to the default policy", profileId);
	}
}
