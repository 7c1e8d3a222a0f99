// Stand-in for the host's policy event hub: keeps the registered module listeners and passes policy events to them.
package com.manageengine.dsp.framework.policy.notification;

import com.manageengine.dsp.framework.policy.notification.DspPolicyNotificationEnum.PolicyNotificationEnums;
import com.manageengine.dsp.framework.policy.notification.objects.DspPolicyNotificationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DspPolicyNotification {
	private static final DspPolicyNotification INSTANCE = new DspPolicyNotification();
	private final List<DspPolicyNotificationListener> listeners = new CopyOnWriteArrayList<>();

	public static DspPolicyNotification getInstance() {
		return INSTANCE;
	}

	public void addPolicyNotificationListener(DspPolicyNotificationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public List<DspPolicyNotificationListener> getPolicyNotificationListeners() {
		return listeners;
	}

	public void notifyModules(PolicyNotificationEnums event, ArrayList<Long> idList) {
		for (DspPolicyNotificationListener listener : listeners) {
			listener.policyNotification(event, idList);
		}
	}

	public static DspPolicyNotificationForModule getStatusObjectForModule(ArrayList<Long> idList) {
		return new DspPolicyNotificationForModule();
	}

	public static class DspPolicyNotificationForModule {
		private final HashMap<Long, String> errors = new HashMap<>();

		public void addError(Long id, String message) {
			errors.put(id, message);
		}
	}
}
