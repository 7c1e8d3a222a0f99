/*
 * Lists policy actions, here only BLOCK with action value 0, pairing each numeric value with a
 * message key. It can look up a constant by that value or fetch the ACTION_ID of the matching
 * CasbPolicyAction database row.
 */
package com.me.dsp.casb.op.component.config.policy.constants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.utils.CommonDBUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

public enum POLICY_ACTION {

	BLOCK(0,"dsp.webgateway.config.gateway_server.block");

	private int action_value;
	private String action_method_name;

	POLICY_ACTION(int action_value, String action_method_name) {
		this.action_value = action_value;
		this.action_method_name =  action_method_name;
	}

	public int getActionValue(){
		return action_value;
	}

	/**
	 * The key is passed through I18NUtils on every call; the enum stores only the key, never the
	 * translated text.
	 */
	public String getActionName(){
		return I18NUtils.getInstance().getString(action_method_name);
	}

	/**
	 * With BLOCK as the only constant, any value other than 0 returns null.
	 */
	public static POLICY_ACTION fromActionValue(int action_value)
	{
		for (POLICY_ACTION action : POLICY_ACTION.values())
		{
			if (action.action_value == action_value)
			{
				return action;
			}
		}
		return null;
	}

	/**
	 * Takes the first CasbPolicyAction row whose ACTION column equals action_value and returns its
	 * ACTION_ID cast to Long, so the database key is separate from the enum's own numeric value.
	 */
	public static Long getUniqueIdFromDB(int action_value)
			throws DataAccessException {
		Criteria actionCriteria = new Criteria(Column.getColumn(
				"CasbPolicyAction", "ACTION"),
				action_value, QueryConstants.EQUAL);
		Row actionRow = CommonDBUtils.optDataFirstRow(
				"CasbPolicyAction",
				actionCriteria);
		return (Long) actionRow.get("ACTION_ID");
	}
}
