// Stand-in for the host's notification base: built from its DspNotification row (enabled flag, description, last result); keeps the latest result.
package com.manageengine.dsp.framework.objects.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Notification {
	protected static final String tableStyle = "style=\"border-collapse:collapse\"";
	protected static final String th_td_style = "style=\"border:1px solid #ccc;padding:4px\"";
	private final Long notificationId;
	private JSONArray result = new JSONArray();
	private Boolean isEnabled;
	private final String description;

	public Notification(Long notificationId) throws Exception {
		this.notificationId = notificationId;
		Row row = DBUtils.getPersistence().get("DspNotification", new Criteria(Column.getColumn("DspNotification", "NOTIFICATION_ID"), notificationId, 0)).getFirstRow("DspNotification");
		if (row == null) {
			throw new IllegalArgumentException("no notification " + notificationId);
		}
		isEnabled = Boolean.TRUE.equals(row.getBoolean("IS_ENABLED"));
		description = ResourceBundleMgr.getInstance().getBundle().getString(row.getString("DESCRIPTION"));
		if (row.get("RESULT") != null) {
			result = new JSONArray(row.getString("RESULT"));
		}
	}

	public abstract String getNotificationForMailFormat(Boolean isHtml) throws Exception;

	public abstract Boolean refreshNotificationResult() throws Exception;

	public JSONObject getNotificationResult() throws Exception {
		return new JSONObject().put("NOTIFICATION_ID", notificationId).put("DESCRIPTION", description).put("COUNT", getCount()).put("RESULT", result);
	}

	public JSONObject getNotificationDetailedResult() throws Exception {
		return new JSONObject().put("NOTIFICATION_ID", notificationId).put("DESCRIPTION", description).put("COUNT", getCount()).put("value", result);
	}

	public JSONArray getResult() {
		return result;
	}

	public void setResult(JSONArray result) {
		this.result = result;
	}

	public Long getCount() {
		return (long) result.length();
	}

	public Boolean getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public String getDescription() {
		return description;
	}
}
