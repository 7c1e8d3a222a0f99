// Stand-in for the host's policy UI helpers: shortens descriptions and shapes a profile for the editor.
package com.manageengine.dsp.framework.policy;

import org.json.JSONObject;

public class DspPolicyUIData {
	public static String descriptionShowMoreToolTip(String description, int maxLength) {
		return description.length() > maxLength ? description.substring(0, maxLength) + "..." : description;
	}

	public static JSONObject setProfileForUI(JSONObject profileJson) {
		return profileJson;
	}
}
