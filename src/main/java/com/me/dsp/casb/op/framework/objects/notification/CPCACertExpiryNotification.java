/*
 * Builds the notification listing CA certificates that CAManager reports as about to expire, with
 * the gateway servers mapped to each. refreshNotificationResult turns each certificate map into a
 * JSON entry and stores the array with setResult. getNotificationForMailFormat later reads it back
 * through getResult and renders an HTML table or tab-separated text; when getCount is not positive
 * it shows the description and a localized none message instead. getNotificationDetailedResult
 * tags the superclass detail object as carrying CA certificate data.
 */
package com.me.dsp.casb.op.framework.objects.notification;

import com.manageengine.dsp.casb.component.config.ca.CAManager;
import com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr;
import com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.manageengine.dsp.framework.objects.notification.Notification;
import com.me.dsp.casb.op.constants.CasbNotificationConstants;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CPCACertExpiryNotification extends Notification {

	public CPCACertExpiryNotification(Long notificationID) throws Exception {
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
				sb.append("<table " + tableStyle + "><thead><tr><th " + th_td_style + ">"  + rb.getString("dsp.webgateway.notification.mail.expired_ca_cert_name") + "</th>");
				sb.append("<th " + th_td_style + ">"  + rb.getString("dsp.webgateway.notification.mail.mapped_gateway_servers") + "</th></thead><tbody>");
				for(int index=0;index<length; index++)
				{
					JSONObject resultObj = mailResult.getJSONObject(index);
						sb.append("<tr><td " + th_td_style + ">" + resultObj.get(CasbNotificationConstants.CA_CERT_NAME) + "</td>");
						sb.append("<td " + th_td_style + ">" + resultObj.get(CasbNotificationConstants.MAPPED_GATEWAY_SERVER_LIST) + "</td></tr>");
				}						
				sb.append("</tbody></table>");	
			}
			else
			{
				// Plain text output separates columns with two tabs and ends each row with a pipe
				// and a newline.
				sb.append(getDescription() + ":\n");
				sb.append(rb.getString("dsp.webgateway.notification.mail.expired_ca_cert_name")+"\t\t" );
				sb.append(rb.getString("dsp.webgateway.notification.mail.mapped_gateway_servers")+"\t\t|\n" );
				for(int index=0;index<length; index++)
				{
					JSONObject resultObj = mailResult.getJSONObject(index);
					sb.append(resultObj.get(CasbNotificationConstants.CA_CERT_NAME) + "\t\t|");
					sb.append(resultObj.get(CasbNotificationConstants.MAPPED_GATEWAY_SERVER_LIST) + "\t\t|\n");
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
		List<Map<String, Object>> expiredCaCerts = CAManager.getCertsAboutToExpire();
		JSONArray caCertExpiryList = new JSONArray();
		for(Map<String, Object> expiredCaCert : expiredCaCerts)
		{
			JSONObject caCertExpiryDetails = new JSONObject();
			caCertExpiryDetails.put(CasbNotificationConstants.CA_CERT_NAME, expiredCaCert.get("CA_NAME"));
			// AGENT_LIST must be present for every certificate, because toString is called on it
			// next.
			List<String> mappedGatewayServerList = (List<String>) expiredCaCert.get("AGENT_LIST");
			String gatewayServerListStr = mappedGatewayServerList.toString();
			// For a standard list, toString gives "[gw1, gw2]". Cutting the first and last
			// character leaves "gw1, gw2", and an empty list leaves an empty string.
			gatewayServerListStr = gatewayServerListStr.substring(1, gatewayServerListStr.length() - 1);
			caCertExpiryDetails.put(CasbNotificationConstants.MAPPED_GATEWAY_SERVER_LIST, gatewayServerListStr);

			caCertExpiryList.put(caCertExpiryDetails);
		}
		setResult(caCertExpiryList);
		return Boolean.TRUE;
	}

	@Override
	public JSONObject getNotificationDetailedResult() throws Exception {
		JSONObject resultObj = super.getNotificationDetailedResult();
		// The flag is added on top of whatever detail the superclass builds.
		resultObj.put(CasbNotificationConstants.IS_CP_CA_CERT_DETAIL, Boolean.TRUE);
		return resultObj;
	}


}
