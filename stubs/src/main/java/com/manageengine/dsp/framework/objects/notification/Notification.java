// Stand-in for the host's notification base: keeps a notification's latest result and gives it back.
package com.manageengine.dsp.framework.objects.notification;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Notification {
	protected static final String tableStyle = "style=\"border-collapse:collapse\"";
	protected static final String th_td_style = "style=\"border:1px solid #ccc;padding:4px\"";
	private final Long notificationId;
	private JSONArray result = new JSONArray();
	private Boolean isEnabled = Boolean.FALSE;

	public Notification(Long notificationId) throws Exception {
		this.notificationId = notificationId;
	}

	public abstract String getNotificationForMailFormat(Boolean isHtml) throws Exception;

	public abstract Boolean refreshNotificationResult() throws Exception;

	public JSONObject getNotificationResult() throws Exception {
		return new JSONObject().put("NOTIFICATION_ID", notificationId).put("COUNT", getCount()).put("RESULT", result);
	}

	public JSONObject getNotificationDetailedResult() throws Exception {
		return getNotificationResult();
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
		return "";
	}
}
