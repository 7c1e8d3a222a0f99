// Stand-in for the host's policy listener contract: a module hears policy events and confirms deletions.
package com.manageengine.dsp.framework.policy.notification.objects;

import com.manageengine.dsp.framework.policy.notification.DspPolicyNotification;
import com.manageengine.dsp.framework.policy.notification.DspPolicyNotificationEnum;

import java.util.ArrayList;

public interface DspPolicyNotificationListener {
	Long getModuleId();

	String getModuleName();

	void policyNotification(DspPolicyNotificationEnum.PolicyNotificationEnums policyEvent, ArrayList<Long> idList);

	DspPolicyNotification.DspPolicyNotificationForModule getAffirmation(DspPolicyNotificationEnum.PolicyAffirmationEnums policyEvent, ArrayList<Long> idList);
}
