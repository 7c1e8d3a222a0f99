/*
 * Real-time notification for gateway servers going down that holds no data of its own. Each
 * refresh stores an empty result array, no mail body is produced, and the detailed result is an
 * empty JSON object in place of the superclass's.
 */
package com.me.dsp.casb.op.framework.objects.notification;

import com.manageengine.dsp.framework.objects.notification.Notification;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayServerDownNotificationRealTime extends Notification {

	public GatewayServerDownNotificationRealTime(Long notificationId) throws Exception {
		super(notificationId);
	}

	@Override
	public String getNotificationForMailFormat(Boolean isHtml) throws Exception {
		return null;
	}

	@Override
	public JSONObject getNotificationResult() throws Exception {
		return super.getNotificationResult();
	}

	@Override
	public Boolean refreshNotificationResult() throws Exception {
		setResult(new JSONArray());
		return Boolean.TRUE;
	}

	@Override
	public JSONObject getNotificationDetailedResult() throws Exception {
		// Realtime notification keeps no detailed result
	    return new JSONObject();
	}

}
