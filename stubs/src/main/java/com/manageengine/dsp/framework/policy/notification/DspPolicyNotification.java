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

	/** Asks every listener to confirm an event (profiles about to be deleted): their answers by module id. */
	public HashMap<Long, DspPolicyNotificationForModule> getAffirmation(DspPolicyNotificationEnum.PolicyAffirmationEnums event, ArrayList<Long> idList) {
		HashMap<Long, DspPolicyNotificationForModule> answers = new HashMap<>();
		for (DspPolicyNotificationListener listener : listeners) {
			answers.put(listener.getModuleId(), listener.getAffirmation(event, idList));
		}
		return answers;
	}

	public static DspPolicyNotificationForModule getStatusObjectForModule(ArrayList<Long> idList) {
		return new DspPolicyNotificationForModule(idList);
	}

	/** A module's answer: the ids asked about and an error per id that failed. */
	public static class DspPolicyNotificationForModule {
		private final ArrayList<Long> idList;
		private final HashMap<Long, String> errors = new HashMap<>();

		DspPolicyNotificationForModule(ArrayList<Long> idList) {
			this.idList = idList;
		}

		public void addError(Long id, String message) {
			errors.put(id, message);
		}

		public HashMap<Long, String> getErrors() {
			return errors;
		}

		@Override
		public String toString() {
			return "ids " + idList + " errors " + errors;
		}
	}
}
