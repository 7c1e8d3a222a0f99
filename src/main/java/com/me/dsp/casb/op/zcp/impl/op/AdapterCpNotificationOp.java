/*
 * Turns a gateway status code into an email alert. The four notification ids are resolved once,
 * when the class loads. Each call reads whether each notification is enabled, takes the branch
 * that matches the status code, fills in localized message, subject and suffix text, and sends one
 * mail if a message was set. The disk-space-low and version-mismatch codes also refresh their
 * notification, and version mismatch sends no mail. Failures inside the main block are logged, not
 * thrown.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpNotificationBase;
import com.manageengine.dsp.framework.component.notification.NotificationMailManager;
import com.manageengine.dsp.framework.component.notification.NotificationManager;
import com.manageengine.dsp.framework.utils.query.DBObjectUtil;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AdapterCpNotificationOp extends AdapterCpNotificationBase {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Resolved once at class load from the quoted patterns into the ids passed to
     * NotificationManager.
     */
    private static final Long GATEWAY_SERVER_DOWN_NOTIFICATION_ID = DBObjectUtil.getUVHValues("DspNotification", "DspNotification:NOTIFICATION_ID:17");
    private static final Long GATEWAY_SERVER_ACCESSKEY_REGENERATED_NOTIFICATION_ID = DBObjectUtil.getUVHValues("DspNotification", "DspNotification:NOTIFICATION_ID:18");
    private static final Long GATEWAY_SERVER_DISK_SPACE_LOW_NOTIFICATION_ID = DBObjectUtil.getUVHValues("DspNotification", "DspNotification:NOTIFICATION_ID:15");
    private static final Long GATEWAY_SERVER_VERSION_MISMATCH_NOTIFICATION_ID = DBObjectUtil.getUVHValues("DspNotification", "DspNotification:NOTIFICATION_ID:20");

    @Override
    public void refreshCPNotification(Long adsStatusCode, Object gatewayObj) {
        AdapterI18NBase rb = I18NUtils.getInstance();
        // The cast is outside the try, so a non-null object that is not a WebGateway throws to the
        // caller instead of being logged.
        WebGateway gateway = (gatewayObj != null) ? (WebGateway) gatewayObj : null;
        String mail_message = null, mail_subject = null, mail_suffix = null;
        try {
            // All four enabled flags are read on every call, even though at most one branch is
            // taken.
            Boolean isGatewayServerStopMailEnabled = NotificationManager.getInstance().getNotificationObject(GATEWAY_SERVER_DOWN_NOTIFICATION_ID).getIsEnabled();
            Boolean isGatewayServerAKRegenerateMailEnabled = NotificationManager.getInstance().getNotificationObject(GATEWAY_SERVER_ACCESSKEY_REGENERATED_NOTIFICATION_ID).getIsEnabled();
            Boolean isLowDiskSpaceMailEnabled = NotificationManager.getInstance().getNotificationObject(GATEWAY_SERVER_DISK_SPACE_LOW_NOTIFICATION_ID).getIsEnabled();
            Boolean isGatewayServerVersionMismatchEnabled = NotificationManager.getInstance().getNotificationObject(GATEWAY_SERVER_VERSION_MISMATCH_NOTIFICATION_ID).getIsEnabled();
            // Each branch needs both the matching status code and an enabled notification; when
            // none applies, mail_message stays null and no mail is sent.
            if (adsStatusCode.equals(CasbAdsStatusCodes.AGENT_STOPPED.id()) && isGatewayServerStopMailEnabled) {
                // Needs a non-null gateway for its alias; with a null gateway this throws and the
                // catch only logs it.
                mail_message = rb.getString("dsp.webgateway.notification.mail.gateway_server_down.message", new String[]{gateway.config().alias()});
                mail_subject = rb.getString("dsp.webgateway.notification.mail.gateway_server_down");
                mail_suffix = rb.getString("dsp.webgateway.notification.mail.gateway_server_down.suffix");
            } else if (adsStatusCode.equals(CasbAdsStatusCodes.AGENT_INSTALLATION_KEY_REGENERATED.id()) && isGatewayServerAKRegenerateMailEnabled) {
                // The message appends the current user's login name and does not need a gateway.
                mail_message = rb.getString("dsp.webgateway.status.agent_installation_key_regenerated") + " by the technician " + AuthUtil.getUserCredential().getLoginName();
                mail_subject = rb.getString("dsp.webgateway.status.agent_installation_key_regenerated");
                mail_suffix = rb.getString("dsp.webgateway.notification.mail.cp_access_key_regenerate.suffix");
            } else if (adsStatusCode.equals(CasbAdsStatusCodes.DISK_SPACE_LOW.id()) && isLowDiskSpaceMailEnabled) {
                // The refresh runs before the message is built, so it still happens if the alias
                // lookup after it fails.
                NotificationManager.getInstance().refreshNotification(GATEWAY_SERVER_DISK_SPACE_LOW_NOTIFICATION_ID);
                mail_message = rb.getString("dsp.webgateway.notification.mail.cp_low_disk_space.message", new String[]{gateway.config().alias()});
                mail_subject = rb.getString("dsp.webgateway.status.low_disk_space");
                mail_suffix = rb.getString("dsp.webgateway.notification.mail.cp_low_disk_space.suffix");
            } else if (adsStatusCode.equals(CasbAdsStatusCodes.GATEWAY_VERSION_MISMATCH.id()) && isGatewayServerVersionMismatchEnabled) {
                // Only refreshes the notification; mail_message stays null, so no mail is sent.
                NotificationManager.getInstance().refreshNotification(GATEWAY_SERVER_VERSION_MISMATCH_NOTIFICATION_ID);
            }
            // mail_message is set only by the branches that send mail, so it also serves as the
            // send flag.
            if (mail_message != null) {
                NotificationMailManager.getInstance().sendMail(mail_message, mail_subject, mail_suffix);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }

    }

}
