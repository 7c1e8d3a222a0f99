// Stand-in for the host's notification manager: keeps the modules' notification listeners in memory and logs notices.
package com.manageengine.dsp.framework.component.notification;

import com.manageengine.dsp.framework.objects.notification.Notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class NotificationManager {

	private static final Logger LOGGER = Logger.getLogger(NotificationManager.class.getName());
	private static final NotificationManager INSTANCE = new NotificationManager();
	private final List<NotificationListener> moduleNotifications = new CopyOnWriteArrayList<>();

	public static NotificationManager getInstance() {
		return INSTANCE;
	}

	public void addModuleNotification(NotificationListener listener) {
		if (!moduleNotifications.contains(listener)) {
			moduleNotifications.add(listener);
		}
	}

	public List<NotificationListener> getModuleNotifications() {
		return moduleNotifications;
	}

	public Notification getNotificationObject(Long notificationId) throws Exception {
		return null;
	}

	public void refreshNotification(Long notificationId) throws Exception {
		LOGGER.info("Refresh notification " + notificationId);
	}

	public void logAddedOrRemovedServerDetails(Long sourceId, String sourceName, Boolean isAdded, Long moduleId) throws Exception {
		LOGGER.info("Server " + (isAdded ? "added" : "removed") + ": " + sourceId + " " + sourceName + " module " + moduleId);
	}
}
