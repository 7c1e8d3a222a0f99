// Stand-in for the host's policy profile group: a DspPolicyProfileGroup row, its id and display name.
package com.manageengine.dsp.framework.policy.objects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonDBUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

/**
 * Wraps one row fetched by id and throws when the id is absent; the stored name is looked up as an
 * i18n key.
 */
public class DspPolicyProfileGroup {
	private final Row row;

	private DspPolicyProfileGroup(Row row) {
		this.row = row;
	}

	public static DspPolicyProfileGroup getFromDB(Long id) throws DataAccessException {
		Row row = CommonDBUtils.optDataFirstRow("DspPolicyProfileGroup", new Criteria(Column.getColumn("DspPolicyProfileGroup", "PROFILE_GROUP_ID"), id, 0));
		if (row == null) {
			throw new DataAccessException(new IllegalArgumentException("no profile group " + id));
		}
		return new DspPolicyProfileGroup(row);
	}

	public Long getId() {
		return row.getLong("PROFILE_GROUP_ID");
	}

	public String getProfileGroupDisplayName() {
		return I18NUtils.getInstance().getString(row.getString("PROFILE_GROUP_NAME"));
	}
}
