// Stand-in for the host's policy profile: a DspPolicyProfile row, new or read, saved with its category, group and times.
package com.manageengine.dsp.framework.policy.objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonDBUtils;

import org.json.JSONObject;

public class DspPolicyProfile {
	private Row profileRow;

	protected DspPolicyProfile() throws DataAccessException {
		this.profileRow = new Row("DspPolicyProfile");
	}

	protected DspPolicyProfile(Long id) throws DataAccessException {
		this.profileRow = read(id);
	}

	protected DspPolicyProfile(Row row) {
		this.profileRow = row;
	}

	private static Row read(Long id) throws DataAccessException {
		Row row = CommonDBUtils.optDataFirstRow("DspPolicyProfile", new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_ID"), id, 0));
		if (row == null) {
			throw new DataAccessException(new IllegalArgumentException("no policy profile " + id));
		}
		return row;
	}

	public static DspPolicyProfile newProfile(Long categoryId) throws DataAccessException {
		DspPolicyProfile profile = new DspPolicyProfile();
		return profile.mapWithCategory(categoryId) ? profile : null;
	}

	public static DspPolicyProfile getFromDB(Long id) throws DataAccessException {
		return new DspPolicyProfile(id);
	}

	public boolean mapWithCategory(Long categoryId) throws DataAccessException {
		if (categoryId == null || !CommonDBUtils.isValueinTable("DspPolicyCategory", "UNIQUE_ID", categoryId)) {
			return false;
		}
		profileRow.set("POLICY_CATEGORY_ID", categoryId);
		return true;
	}

	public boolean mapWithProfileGroup(Long profileGroupId) throws DataAccessException {
		if (profileGroupId == null || !CommonDBUtils.isValueinTable("DspPolicyProfileGroup", "PROFILE_GROUP_ID", profileGroupId)) {
			return false;
		}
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
		return !profileRow.hasUVGColInPK();
	}

	/** Inserts a new profile (created and modified now) or writes the changed columns of a stored one. */
	public boolean save() throws Exception {
		long now = System.currentTimeMillis();
		if (!isFetchedRow()) {
			profileRow.set("CREATED_TIME", now);
		}
		profileRow.set("MODIFIED_TIME", now);
		DataObject d = new DataObject();
		if (isFetchedRow()) {
			d.updateRow(profileRow);
		} else {
			d.addRow(profileRow);
		}
		Persistence.getInstance().update(d);
		return true;
	}

	public void reload() throws Exception {
		profileRow = read(getId());
	}

	public Row getPolicyProfileRow() {
		return profileRow;
	}

	public Long getId() {
		return profileRow.getLong("PROFILE_ID");
	}

	public Long getCategoryId() {
		return profileRow.getLong("POLICY_CATEGORY_ID");
	}

	public Long getProfileGroupId() {
		return profileRow.getLong("PROFILE_GROUP_ID");
	}

	/** Number of policies the profile is mapped to. */
	public int getAppliedPolicyCount() throws DataAccessException {
		return Persistence.getInstance().get("DspPolicyToProfileMapping", new Criteria(Column.getColumn("DspPolicyToProfileMapping", "PROFILE_ID"), getId(), 0)).size("DspPolicyToProfileMapping");
	}

	/** The row's columns under lower-case keys; "new" as profile_id until saved. */
	public JSONObject getAsJson() {
		JSONObject json = profileRow.getAsJSON();
		if (!isFetchedRow()) {
			json.put("profile_id", "new");
		}
		return json;
	}
}
