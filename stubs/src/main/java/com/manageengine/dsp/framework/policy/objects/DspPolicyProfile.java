// Stand-in for the host's policy profile: a DspPolicyProfile row, new or read, with its category and group.
package com.manageengine.dsp.framework.policy.objects;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class DspPolicyProfile {
	private Row profileRow;
	private final boolean fetched;

	protected DspPolicyProfile() throws DataAccessException {
		this.profileRow = new Row("DspPolicyProfile");
		this.fetched = false;
	}

	protected DspPolicyProfile(Long id) throws DataAccessException {
		this.profileRow = new Row("DspPolicyProfile");
		this.profileRow.set("PROFILE_ID", id);
		this.fetched = true;
	}

	protected DspPolicyProfile(Row row) {
		this.profileRow = row;
		this.fetched = true;
	}

	public static DspPolicyProfile newProfile(Long categoryId) throws DataAccessException {
		DspPolicyProfile profile = new DspPolicyProfile();
		profile.mapWithCategory(categoryId);
		return profile;
	}

	public static DspPolicyProfile getFromDB(Long id) throws DataAccessException {
		return new DspPolicyProfile(id);
	}

	public boolean mapWithCategory(Long categoryId) throws DataAccessException {
		profileRow.set("POLICY_CATEGORY_ID", categoryId);
		return true;
	}

	public boolean mapWithProfileGroup(Long profileGroupId) throws DataAccessException {
		profileRow.set("PROFILE_GROUP_ID", profileGroupId);
		return true;
	}

	public void changeProfileName(String name) throws DataAccessException {
		profileRow.set("PROFILE_NAME", name);
	}

	public void changeProfileDescription(String description) throws DataAccessException {
		profileRow.set("PROFILE_DESCRIPTION", description);
	}

	public boolean isFetchedRow() {
		return fetched;
	}

	public boolean save() throws Exception {
		return true;
	}

	public void reload() throws Exception {
	}

	public Row getPolicyProfileRow() {
		return profileRow;
	}

	public Long getId() {
		return (Long) profileRow.get("PROFILE_ID");
	}

	public Long getCategoryId() {
		return (Long) profileRow.get("POLICY_CATEGORY_ID");
	}

	public Long getProfileGroupId() {
		return (Long) profileRow.get("PROFILE_GROUP_ID");
	}

	public int getAppliedPolicyCount() {
		return 0;
	}

	public JSONObject getAsJson() {
		return new JSONObject().put("profile_id", getId()).put("policy_category_id", getCategoryId());
	}
}
