// Stand-in for the host's policy profile group: a group's id and display name.
package com.manageengine.dsp.framework.policy.objects;

import com.adventnet.persistence.DataAccessException;

public class DspPolicyProfileGroup {
	private final Long id;

	private DspPolicyProfileGroup(Long id) {
		this.id = id;
	}

	public static DspPolicyProfileGroup getFromDB(Long id) throws DataAccessException {
		return new DspPolicyProfileGroup(id);
	}

	public Long getId() {
		return id;
	}

	public String getProfileGroupDisplayName() {
		return "";
	}
}
