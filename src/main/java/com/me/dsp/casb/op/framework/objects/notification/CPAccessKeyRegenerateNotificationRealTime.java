/*
 * A real-time access-key regeneration notification that carries no data. A refresh stores an empty
 * result, the mail text is null, the detailed result is an empty object, and the plain result
 * comes from Notification.
 */
package com.me.dsp.casb.op.framework.objects.notification;

import com.manageengine.dsp.framework.objects.notification.Notification;

import org.json.JSONArray;
import org.json.JSONObject;

public class CPAccessKeyRegenerateNotificationRealTime extends Notification {

    public CPAccessKeyRegenerateNotificationRealTime(Long notificationID) throws Exception {
        super(notificationID);
    }

    public String getNotificationForMailFormat(Boolean isHtml) throws Exception {
        return null;
    }

    @Override
    public JSONObject getNotificationResult() throws Exception {
        return super.getNotificationResult();
    }

    /**
     * Clears the result to an empty array and always reports success.
     */
    public Boolean refreshNotificationResult() throws Exception {
        setResult(new JSONArray());
        return Boolean.TRUE;
    }

    @Override
    public JSONObject getNotificationDetailedResult() throws Exception {
        return new JSONObject();
    }
}
