// Stand-in for the host's agent status codes: the states an agent service action reports.
package com.manageengine.dsp.framework.component.agent;

public enum AgentAndDriverStatus {
	AGENT_STARTING(1), AGENT_STOPPED(2);

	private final int value;

	AgentAndDriverStatus(int value) {
		this.value = value;
	}

	public Integer toValue() {
		return value;
	}
}
