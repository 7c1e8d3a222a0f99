/*
 * Lists configured gateway servers whose agent is recorded as stopped, for scheduled notification.
 * refreshNotificationResult reads each gateway's stored agent status code, keeps the codes equal
 * to AGENT_STOPPED and saves their aliases with setResult. getNotificationForMailFormat renders
 * them from getResult as a one-column HTML table or as text lines. When getCount is not positive,
 * the mail shows the description and a localized none message instead. The detailed result carries
 * a flag marking it as gateway-server data.
 */
package com.me.dsp.casb.op.framework.objects.notification;

import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr;
import com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.manageengine.dsp.framework.objects.notification.Notification;
import com.me.dsp.casb.op.constants.CasbNotificationConstants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayServerDownNotificationSchedule extends Notification {

	public GatewayServerDownNotificationSchedule(Long notificationID) throws Exception {
		super(notificationID);
	}

	@Override
	public String getNotificationForMailFormat(Boolean isHtml) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		StringBuilder sb = new StringBuilder();
		if(getCount() > 0)
		{
			JSONArray mailResult = getResult();
			int length = mailResult.length();
			if(isHtml)
			{
				sb.append("<h4>" + getDescription() +":</h4>");
				sb.append("<table " + tableStyle + "><thead><tr><th " + th_td_style + ">"  + rb.getString("dsp.webgateway.notification.mail.gateway_server_name") + "</th></thead><tbody>");
				for(int index=0;index<length; index++)
				{
					JSONObject resultObj = mailResult.getJSONObject(index);
					// Each row shows the alias saved under GATEWAY_SERVER_NAME by
					// refreshNotificationResult.
					sb.append("<tr><td " + th_td_style + ">" + resultObj.get(CasbNotificationConstants.GATEWAY_SERVER_NAME) + "</td></tr>");
				}						
				sb.append("</tbody></table>");	
			}
			else
			{
				sb.append(getDescription() + ":\n");
				// Text output ends the header and every row with two tabs, a pipe and a newline.
				sb.append(rb.getString("dsp.webgateway.notification.mail.gateway_server_name")+"\t\t|\n" );
				for(int index=0;index<length; index++)
				{
					JSONObject resultObj = mailResult.getJSONObject(index);
					sb.append(resultObj.get(CasbNotificationConstants.GATEWAY_SERVER_NAME) + "\t\t|\n");
				}		
			}
		}
		else
		{
			if(isHtml)
			{
				sb.append("<h4>" + getDescription() +":</h4>");
				sb.append("<p>" + rb.getString("fap.alert.notification.mail.none") +"</p>");			
			}
			else
			{
				sb.append(getDescription() + ":\n");
				sb.append(rb.getString("fap.alert.notification.mail.none")+"\n\n\n" );		
			}
		}
		return sb.toString();
	}

	@Override
	public JSONObject getNotificationResult() throws Exception {
		return super.getNotificationResult();
	}

	@Override
	public Boolean refreshNotificationResult() throws Exception {
		List<WebGateway> gatewayObjList = WebGatewayManager.getConfiguredServersList();
		JSONArray gatewayServerDownList = new JSONArray();
		for(WebGateway gateway: gatewayObjList)
		{
			// The status comes from the gateway's stored configuration, unlike the disk-space
			// notification, which asks WebGatewayUtil per source ID.
			Long statusCode = gateway.config().agentStatusCode();

			// A gateway with no status code yet is skipped rather than compared.
			if(statusCode != null && statusCode.equals(CasbAdsStatusCodes.AGENT_STOPPED.id()))
			{
				JSONObject gatewayServerDownDetails = new JSONObject();
				gatewayServerDownDetails.put(CasbNotificationConstants.GATEWAY_SERVER_NAME, gateway.config().alias());
				gatewayServerDownList.put(gatewayServerDownDetails);
			}
		}
		
		setResult(gatewayServerDownList);
		return Boolean.TRUE;
	}

	@Override
	public JSONObject getNotificationDetailedResult() throws Exception {
		JSONObject resultObj = super.getNotificationDetailedResult();
		resultObj.put(CasbNotificationConstants.IS_CP_GATEWAY_SERVER_DETAIL, Boolean.TRUE);
		return resultObj;
	}

}
