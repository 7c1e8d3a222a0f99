// Stand-in for the host's policy event names: changes sent to modules and deletions they are asked to confirm.
package com.manageengine.dsp.framework.policy.notification;

public class DspPolicyNotificationEnum {
	public enum PolicyNotificationEnums {
		POLICY_PROFILE_CREATED, POLICY_PROFILE_ENABLED, POLICY_PROFILE_DISABLED, POLICY_PROFILE_MODIFIED
	}

	public enum PolicyAffirmationEnums {
		POLICY_TO_BE_DELETED, POLICY_PROFILE_TO_BE_DELETED
	}
}
