// Stand-in for the host's licence details: holds the counts a module's licence notifier reports.
package com.manageengine.dsp.framework.component.base;

public class LicenseDetails {

	private final Long moduleId;
	private final LicenseType type;
	private Long freeOrTrial, purchased, complementary, inUse;

	public LicenseDetails(Long moduleId, LicenseType type) {
		this.moduleId = moduleId;
		this.type = type;
	}

	public void setValueforFreeOrTrialEdn(Long value) {
		freeOrTrial = value;
	}

	public void setPurchasedValue(Long value) {
		purchased = value;
	}

	public void setComplementaryValueForRegisteredEdn(Long value) {
		complementary = value;
	}

	public void setInUseValue(Long value) {
		inUse = value;
	}

	@Override
	public String toString() {
		return "LicenseDetails{moduleId=" + moduleId + ", type=" + type + ", freeOrTrial=" + freeOrTrial + ", purchased=" + purchased + ", complementary=" + complementary + ", inUse=" + inUse + "}";
	}
}
