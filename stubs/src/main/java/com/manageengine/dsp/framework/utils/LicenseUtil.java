// Stand-in for the host's licence: always the free edition, with no licence properties.
package com.manageengine.dsp.framework.utils;

public class LicenseUtil {

	public static boolean isFreeEdition() {
		return true;
	}

	public static boolean isTrialEdition() {
		return false;
	}

	public static String getLicenseProperty(String component, String property) {
		return null;
	}
}
