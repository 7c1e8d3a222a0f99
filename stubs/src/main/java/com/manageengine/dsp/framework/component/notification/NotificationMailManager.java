// Stand-in for the host's notification mailer: sends nothing; appends each mail it is asked to send to <casb.home>/logs/mail.log.
package com.manageengine.dsp.framework.component.notification;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.logging.Logger;

public class NotificationMailManager {

	private static final Logger LOGGER = Logger.getLogger(NotificationMailManager.class.getName());
	private static final NotificationMailManager INSTANCE = new NotificationMailManager();

	public static NotificationMailManager getInstance() {
		return INSTANCE;
	}

	public synchronized void sendMail(String message, String subject, String suffix) throws Exception {
		File log = new File(System.getProperty("casb.home", "casb-home"), "logs" + File.separator + "mail.log");
		log.getParentFile().mkdirs();
		String mail = "Date: " + new Date() + "\nSubject: " + subject + "\n\n" + message + (suffix == null ? "" : "\n" + suffix) + "\n----\n";
		Files.writeString(log.toPath(), mail, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		LOGGER.info("Mail logged to " + log + ": " + subject);
	}
}
