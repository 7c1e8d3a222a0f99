// Stand-in for the host's notification manager: the modules' notification listeners in memory; notifications built from their DspNotification rows, refreshed results kept there, mailed and detailed by id; server add/remove notices logged.
package com.manageengine.dsp.framework.component.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.objects.notification.Notification;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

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

	/** A new object of the class the notification's row names, holding its stored result. */
	public Notification getNotificationObject(Long notificationId) throws Exception {
		Row row = DBUtils.getPersistence().get("DspNotification", idCriteria(notificationId)).getFirstRow("DspNotification");
		if (row == null) {
			throw new IllegalArgumentException("no notification " + notificationId);
		}
		return (Notification) Class.forName(row.getString("CLASS_NAME")).getConstructor(Long.class).newInstance(notificationId);
	}

	/** Recomputes the notification and stores its result and refresh time in its row. */
	public void refreshNotification(Long notificationId) throws Exception {
		Notification notification = getNotificationObject(notificationId);
		notification.refreshNotificationResult();
		UpdateQuery query = new UpdateQueryImpl("DspNotification");
		query.setCriteria(idCriteria(notificationId));
		query.setUpdateColumn("RESULT", notification.getResult().toString());
		query.setUpdateColumn("LAST_REFRESH_TIME", System.currentTimeMillis());
		DBUtils.getPersistence().update(query);
		LOGGER.info("Refreshed notification " + notificationId + ": " + notification.getCount() + " entries");
	}

	/** Mails an enabled notification's kept result in its mail format (HTML or plain) through NotificationMailManager, its description as subject; the text mailed, or null: nothing sent (disabled, or no mail text). */
	public String sendNotificationMail(Long notificationId, Boolean isHtml) throws Exception {
		Notification notification = getNotificationObject(notificationId);
		String text = notification.getIsEnabled() ? notification.getNotificationForMailFormat(isHtml) : null;
		if (text != null) {
			NotificationMailManager.getInstance().sendMail(text, notification.getDescription(), null);
		}
		return text;
	}

	/** The notification's detailed result, as the host's detail view shows it. */
	public JSONObject getNotificationDetailedResult(Long notificationId) throws Exception {
		return getNotificationObject(notificationId).getNotificationDetailedResult();
	}

	private static Criteria idCriteria(Long notificationId) {
		return new Criteria(Column.getColumn("DspNotification", "NOTIFICATION_ID"), notificationId, 0);
	}

	public void logAddedOrRemovedServerDetails(Long sourceId, String sourceName, Boolean isAdded, Long moduleId) throws Exception {
		LOGGER.info("Server " + (isAdded ? "added" : "removed") + ": " + sourceId + " " + sourceName + " module " + moduleId);
	}
}
