// Stand-in for the host's usage-tracker click entry: a page's UVH value and the feature it counts for.
package com.manageengine.dsp.framework.objects.metracker;

public class DspMeTrackerClickObject {
	private final Long uvhValue;
	private final Long featureID;

	public DspMeTrackerClickObject(Long uvhValue, Long featureID) {
		this.uvhValue = uvhValue;
		this.featureID = featureID;
	}

	public Long getUvhValue() {
		return uvhValue;
	}

	public Long getFeatureID() {
		return featureID;
	}
}
