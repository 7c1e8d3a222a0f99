/*
 * Reports the gateways whose agent status says the installation key was regenerated.
 * refreshNotificationResult scans the configured gateways and stores at most one result entry,
 * which holds all matching aliases joined into one string. getNotificationForMailFormat renders
 * that result as an HTML table or as tab-separated text, or as a localized "none" line when
 * getCount() is not positive. The detailed result adds an empty value array and a gateway-detail
 * flag.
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

public class CPAccessKeyRegenerateNotificationSchedule extends Notification {

    public CPAccessKeyRegenerateNotificationSchedule(Long notificationID) throws Exception {
        super(notificationID);
    }

    public String getNotificationForMailFormat(Boolean isHtml) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        StringBuilder sb = new StringBuilder();
        // Each result object becomes one row. With this class's refresh there is at most one row,
        // which carries every alias.
        if (getCount() > 0) {
            JSONArray mailResult = getResult();
            int length = mailResult.length();
            if (isHtml) {
                sb.append("<h4>" + getDescription() + "</h4>");
                // tableStyle and th_td_style are inherited from Notification. The table has the
                // single column headed by the gateway server list label.
                sb.append("<table " + tableStyle + "><thead><tr><th " + th_td_style + ">" + rb.getString("dsp.webgateway.notification.mail.gateway_server_list") + "</th></thead><tbody>");
                for (int index = 0; index < length; index++) {
                    JSONObject resultObj = mailResult.getJSONObject(index);
                    sb.append("<tr><td " + th_td_style + ">" + resultObj.get(CasbNotificationConstants.AK_REGENERATED_GATEWAY_SERVER_LIST) + "</td></tr>");
                }
                sb.append("</tbody></table>");
            } else {
                // Plain text gives the description line, a header ending in tab-tab-pipe, then one
                // such line per result object.
                sb.append(getDescription() + ":\n");
                sb.append(rb.getString("dsp.webgateway.notification.mail.gateway_server_list") + "\t\t|\n");
                for (int index = 0; index < length; index++) {
                    JSONObject resultObj = mailResult.getJSONObject(index);
                    sb.append(resultObj.get(CasbNotificationConstants.AK_REGENERATED_GATEWAY_SERVER_LIST) + "\t\t|\n");
                }
            }
        } else {
            if (isHtml) {
                sb.append("<h4>" + getDescription() + ":</h4>");
                sb.append("<p>" + rb.getString("fap.alert.notification.mail.none") + "</p>");
            } else {
                sb.append(getDescription() + ":\n");
                sb.append(rb.getString("fap.alert.notification.mail.none") + "\n\n\n");
            }
        }
        return sb.toString();
    }

    @Override
    public JSONObject getNotificationResult() throws Exception {
        return super.getNotificationResult();
    }

    public Boolean refreshNotificationResult() throws Exception {
        List<WebGateway> gatewayList = WebGatewayManager.getConfiguredServersList();
        JSONArray cpAccessKeyRegeneratedList = new JSONArray();
        JSONObject cpServerDetails = new JSONObject();
        String gatewayServerListStr = "";
        for (WebGateway gateway : gatewayList) {
            Long statusCode = gateway.config().agentStatusCode();
            // Gateways with a null status code are skipped; only the key-regenerated status code
            // adds an alias.
            if (statusCode != null && statusCode.equals(CasbAdsStatusCodes.AGENT_INSTALLATION_KEY_REGENERATED.id())) {
                gatewayServerListStr += gateway.config().alias() + ", ";
            }
        }
        if (!gatewayServerListStr.equalsIgnoreCase("")) {
            // The trailing ", " is cut and a period added. For example, aliases A and B build "A,
            // B, ", which becomes "A, B.". With no match the string stays empty and an empty array
            // is stored.
            gatewayServerListStr = gatewayServerListStr.substring(0, (gatewayServerListStr.length()-2)) + ".";
            cpServerDetails.put(CasbNotificationConstants.AK_REGENERATED_GATEWAY_SERVER_LIST, gatewayServerListStr);
            cpAccessKeyRegeneratedList.put(cpServerDetails);
        }
        setResult(cpAccessKeyRegeneratedList);
        return Boolean.TRUE;
    }

    @Override
    public JSONObject getNotificationDetailedResult() throws Exception {

        JSONObject resultObj = super.getNotificationDetailedResult();
        // "value" is set to an empty array whatever the base result held.
        resultObj.put("value", new JSONArray());
        resultObj.put(CasbNotificationConstants.IS_CP_GATEWAY_SERVER_DETAIL, Boolean.TRUE);
        return resultObj;
    }
}
