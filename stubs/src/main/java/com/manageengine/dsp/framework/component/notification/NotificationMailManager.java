// Stand-in for the host's notification mailer: writes the mail it is asked to send to the log.
package com.manageengine.dsp.framework.component.notification;

import java.util.logging.Logger;

public class NotificationMailManager {

	private static final Logger LOGGER = Logger.getLogger(NotificationMailManager.class.getName());
	private static final NotificationMailManager INSTANCE = new NotificationMailManager();

	public static NotificationMailManager getInstance() {
		return INSTANCE;
	}

	public void sendMail(String message, String subject, String suffix) throws Exception {
		LOGGER.info("Mail: " + subject + "\n" + message + (suffix == null ? "" : "\n" + suffix));
	}
}
