/*
 * Reports the enabled gateways whose agent version CasbGatewayVersion marks as mismatched.
 * refreshNotificationResult stores one result object per such gateway, holding its alias, its
 * current agent version and the recommended version from CasbGatewayVersion.getCurrentVersion().
 * getNotificationForMailFormat renders those three fields as HTML table columns or as
 * tab-separated text, or as a localized "none" line when getCount() is not positive. The detailed
 * result is the base result plus a version-mismatch flag.
 */
package com.me.dsp.casb.op.framework.objects.notification;

import com.manageengine.dsp.casb.component.common.CasbGatewayVersion;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.framework.api.i18n.ResourceBundleMgr;
import com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.manageengine.dsp.framework.objects.notification.Notification;
import com.me.dsp.casb.op.constants.CasbNotificationConstants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CPAgentMismatchNotificationSchedule extends Notification {

    public CPAgentMismatchNotificationSchedule(Long notificationID) throws Exception {
        super(notificationID);
    }

    public String getNotificationForMailFormat(Boolean isHtml) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        StringBuilder sb = new StringBuilder();
        if (getCount() > 0) {
            JSONArray mailResult = getResult();
            int length = mailResult.length();
            if (isHtml) {
                sb.append("<h4>" + getDescription() + "</h4>");
                // The header has three columns, in the same order as the cells of each row below:
                // alias, current version, recommended version.
                sb.append("<table " + tableStyle + "><thead><tr>");
                sb.append("<th " + th_td_style + ">" + rb.getString("dsp.webgateway.notification.mail.gateway_server_list") + "</th>");
                sb.append("<th " + th_td_style + ">" + rb.getString("dsp.webgateway.notification.agent_version_mismatch.current_version") + "</th>");
                sb.append("<th " + th_td_style + ">" + rb.getString("dsp.webgateway.notification.agent_version_mismatch.recommend_version") + "</th>");
                sb.append("</tr></thead><tbody>");
                for (int index = 0; index < length; index++) {
                    JSONObject resultObj = mailResult.getJSONObject(index);
                    sb.append("<tr><td " + th_td_style + ">" + resultObj.get(CasbNotificationConstants.GATEWAY_SERVER_VERSION_MISMATCH_ALIAS) + "</td>");
                    sb.append("<td " + th_td_style + ">" + resultObj.get(CasbNotificationConstants.GATEWAY_SERVER_VERSION_MISMATCH_CURR_VERSION) + "</td>");
                    sb.append("<td " + th_td_style + ">" + resultObj.get(CasbNotificationConstants.GATEWAY_SERVER_VERSION_MISMATCH_RECOM_VERSION) + "</td></tr>");
                }
                sb.append("</tbody></table>");
            } else {
                // Each cell in plain text ends in tab-tab-pipe and each line in a newline. For
                // example, one gateway GW1 on 1.0 against 2.0 gives "GW1\t\t|1.0\t\t|2.0\t\t|\n".
                sb.append(getDescription() + ":\n");
                sb.append(rb.getString("dsp.webgateway.notification.mail.gateway_server_list") + "\t\t|");
                sb.append(rb.getString("dsp.webgateway.notification.agent_version_mismatch.current_version") + "\t\t|");
                sb.append(rb.getString("dsp.webgateway.notification.agent_version_mismatch.recommend_version") + "\t\t|\n");
                for (int index = 0; index < length; index++) {
                    JSONObject resultObj = mailResult.getJSONObject(index);
                    sb.append(resultObj.get(CasbNotificationConstants.GATEWAY_SERVER_VERSION_MISMATCH_ALIAS) + "\t\t|");
                    sb.append(resultObj.get(CasbNotificationConstants.GATEWAY_SERVER_VERSION_MISMATCH_CURR_VERSION) + "\t\t|");
                    sb.append(resultObj.get(CasbNotificationConstants.GATEWAY_SERVER_VERSION_MISMATCH_RECOM_VERSION) + "\t\t|\n");
                }
            }
        } else {
            if (isHtml) {
                // The empty-case heading ends with a colon after the description, unlike the
                // heading used when rows exist.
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
        List<WebGateway> configuredGateway = WebGatewayManager.getConfiguredServersList();
        JSONArray versionMismatch = new JSONArray();
        for (WebGateway gateway : configuredGateway) {
            // The mismatch test runs before isEnabled, so a CasbGatewayVersion is built for every
            // configured gateway, disabled ones included.
            if (new CasbGatewayVersion(gateway.version().agentVersion()).isVersionMismatch() && gateway.config().isEnabled()) {
                JSONObject mismatchGateway = new JSONObject();
                mismatchGateway.put(CasbNotificationConstants.GATEWAY_SERVER_VERSION_MISMATCH_ALIAS, gateway.config().alias());
                mismatchGateway.put(CasbNotificationConstants.GATEWAY_SERVER_VERSION_MISMATCH_CURR_VERSION, gateway.version().agentVersion());
                // Every row gets the same recommended version, because getCurrentVersion() does
                // not depend on the gateway.
                mismatchGateway.put(CasbNotificationConstants.GATEWAY_SERVER_VERSION_MISMATCH_RECOM_VERSION, CasbGatewayVersion.getCurrentVersion());
                versionMismatch.put(mismatchGateway);
            }
        }
        // With no mismatched enabled gateway an empty array is stored, and the result is still
        // reported as a success.
        setResult(versionMismatch);
        return Boolean.TRUE;
    }

    @Override
    public JSONObject getNotificationDetailedResult() throws Exception {
        JSONObject resultObj = super.getNotificationDetailedResult();
        // Unlike the access-key notification, this keeps the base result's fields and only adds
        // the flag.
        resultObj.put(CasbNotificationConstants.IS_CP_GATEWAY_SERVER_VERSION_MISMATCH, Boolean.TRUE);
        return resultObj;
    }

}
