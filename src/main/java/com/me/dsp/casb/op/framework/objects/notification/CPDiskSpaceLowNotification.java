/*
 * Collects the configured gateway servers whose disk-space status is reported as low and stores
 * their aliases as the notification result. refreshNotificationResult asks WebGatewayUtil for each
 * gateway's AGENT_DISK_SPACE_STATUS code by source ID, keeps only DISK_SPACE_LOW and hands the
 * array to setResult. The detailed result is tagged as gateway-server data.
 * getNotificationForMailFormat returns null, so no mail body is built.
 */
package com.me.dsp.casb.op.framework.objects.notification;

import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.component.config.src.WebGatewayUtil;
import com.manageengine.dsp.casb.constants.enumeration.CPStatus;
import com.manageengine.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.manageengine.dsp.framework.objects.notification.Notification;
import com.me.dsp.casb.op.constants.CasbNotificationConstants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CPDiskSpaceLowNotification extends Notification {

	public CPDiskSpaceLowNotification(Long notificationID) throws Exception {
		super(notificationID);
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
		List<WebGateway> gatewayObjList = WebGatewayManager.getConfiguredServersList();
		JSONArray diskSpaceLowList = new JSONArray();
		for(WebGateway gateway: gatewayObjList)
		{
			CasbAdsStatusCodes statusCodeEnum = WebGatewayUtil.getStatusCode(CPStatus.AGENT_DISK_SPACE_STATUS,gateway.sourceID());

			// A gateway with no recorded disk status gives null and is skipped. Codes are compared
			// by id rather than by enum identity.
			if(statusCodeEnum != null && statusCodeEnum.id().equals(CasbAdsStatusCodes.DISK_SPACE_LOW.id()))
			{
				JSONObject diskSpaceLowDetails = new JSONObject();
				diskSpaceLowDetails.put(CasbNotificationConstants.GATEWAY_SERVER_NAME, gateway.config().alias());
				diskSpaceLowList.put(diskSpaceLowDetails);
			}
		}
		
		setResult(diskSpaceLowList);
		return Boolean.TRUE;
	}

	@Override
	public JSONObject getNotificationDetailedResult() throws Exception {
		JSONObject resultObj = super.getNotificationDetailedResult();
		// This is the same flag that the scheduled server-down notification sets.
		resultObj.put(CasbNotificationConstants.IS_CP_GATEWAY_SERVER_DETAIL, Boolean.TRUE);
		return resultObj;
	}

}
