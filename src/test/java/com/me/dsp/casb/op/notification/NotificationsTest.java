/*
 * Tests the CASB notifications against gateway and CA certificate rows that are seeded once for
 * the class. Each check refreshes a notification by name through NotificationManager, then reads
 * its result, count, plain and HTML mail text, and detailed result. The last two tests drive
 * AdapterCpNotificationBase.refreshCPNotification through the console and compare the mail log
 * before and after, so they depend only on the text that gets appended. Tests that reset RESULT or
 * IS_ENABLED in DspNotification change shared rows that later tests in the class also read.
 */
package com.me.dsp.casb.op.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.manageengine.dsp.framework.component.notification.NotificationManager;
import com.manageengine.dsp.framework.objects.notification.Notification;
import com.me.dsp.casb.op.CasbTestBase;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 42-43: the module's notifications over gateways in the states they look for. */
public class NotificationsTest extends CasbTestBase {

	/**
	 * Mail log path under the casb.home system property, or under a relative "casb-home" folder
	 * when that property is unset.
	 */
	private static final File MAIL_LOG = new File(System.getProperty("casb.home", "casb-home"), "logs/mail.log");

	@BeforeClass
	public static void gateways() {
		// Times are epoch milliseconds, so one day is 86,400,000, soonCA expires 432,000,000 ms
		// from now, and laterCA expires 7,776,000,000 ms from now.
		long day = 86400000L, now = System.currentTimeMillis();
		// The CA expiry check below expects soonCA alone, so the two expiry dates fall on opposite
		// sides of the window that notification reports.
		console("sql insert into DspWgCACertList (CA_NAME, CA_EXPIRY_DATE) values ('soonCA', " + (now + 5 * day) + "), ('laterCA', " + (now + 90 * day) + ")");
		// gw1 agent stopped on soonCA; gw2 key regenerated, old agent; gw3 low on disk; gw4 disabled, old agent
		console("sql insert into DspWgServerConfig (SOURCE_ID, ALIAS, IS_ENABLED, AGENT_STATUS_CODE, AGENT_VERSION, AGENT_DISK_SPACE_STATUS, CA_ID) values"
				+ " (101, 'gw1', true, 1, '1.0.0', 0, (select CA_ID from DspWgCACertList where CA_NAME = 'soonCA')),"
				+ " (102, 'gw2', true, 2, '0.9', 0, null), (103, 'gw3', true, 0, '1.0.0', 3, null), (104, 'gw4', false, 0, '0.8', 0, null)");
	}

	private static Long id(String name) {
		// Looks up the id by name on every call, so refreshed() runs this query twice; the name is
		// pasted into the SQL as is.
		return Long.valueOf(sqlValue("select NOTIFICATION_ID from DspNotification where NOTIFICATION_NAME = '" + name + "'"));
	}

	private static Notification refreshed(String name) throws Exception {
		// The refresh must come before the read so that the returned object carries a result
		// computed from the seeded gateway rows.
		NotificationManager.getInstance().refreshNotification(id(name));
		return NotificationManager.getInstance().getNotificationObject(id(name));
	}

	private static String mails() throws Exception {
		// A missing log counts as empty, so a test can take the mail text added by a call as the
		// suffix past the earlier length.
		return MAIL_LOG.exists() ? Files.readString(MAIL_LOG.toPath()) : "";
	}

	@Test
	public void notificationsRefreshFromGatewayState() throws Exception {
		Notification down = refreshed("GatewayServerDownNotificationSchedule");
		// Only gw1 is expected as down, even though gw2 has a different status code and gw4 is
		// disabled.
		assertEquals("[{\"gatewayServerName\":\"gw1\"}]", down.getResult().toString());
		// Passing false selects the plain-text layout: a heading, a header row and one row per
		// gateway, with each cell followed by two tabs and a pipe; passing true gives the HTML
		// table checked next.
		assertEquals("Gateway servers down:\nGateway server\t\t|\ngw1\t\t|\n", down.getNotificationForMailFormat(false));
		assertTrue(down.getNotificationForMailFormat(true).contains(">gw1</td>"));
		assertTrue(down.getNotificationDetailedResult().getBoolean("isCPGatewayServerDetail"));

		Notification key = refreshed("CPAccessKeyRegenerateNotificationSchedule");
		// The regenerated-key list is one string with a trailing period, not a JSON array of
		// names.
		assertEquals("gw2.", key.getResult().getJSONObject(0).get("akRegeneratedGatewayServerList"));
		assertTrue(key.getNotificationForMailFormat(false).contains("gw2.\t\t|"));
		// The detailed result's "value" array stays empty even though the result names gw2.
		assertEquals(0, key.getNotificationDetailedResult().getJSONArray("value").length());

		Notification disk = refreshed("CPDiskSpaceLowNotification");
		assertEquals("[{\"gatewayServerName\":\"gw3\"}]", disk.getResult().toString());
		// Unlike the down notification, the low-disk one yields no HTML mail text.
		assertNull(disk.getNotificationForMailFormat(true));

		Notification version = refreshed("CPAgentMismatchNotificationSchedule");
		// Both gw2 and gw4 run older agents, but only one mismatch is counted, and the row below
		// names gw2 with 0.9 against 1.0.0.
		assertEquals(1, version.getCount().longValue());
		assertTrue(version.getNotificationForMailFormat(false).contains("gw2\t\t|0.9\t\t|1.0.0\t\t|\n"));
		assertTrue(version.getNotificationDetailedResult().getBoolean("isCpGatewayServerVersionMismatch"));

		Notification ca = refreshed("CPCACertExpiryNotification");
		// similar() compares the JSON by content, ignoring key order, and the actual result string
		// is the failure message.
		assertTrue(ca.getResult().toString(), ca.getResult().similar(new JSONArray("[{\"caCertName\":\"soonCA\",\"mappedGatewayServerList\":\"gw1\"}]")));
		assertTrue(ca.getNotificationDetailedResult().getBoolean("isCpCaCertDetail"));

		// The real-time variants are expected to stay empty after a refresh, with a zero count, no
		// mail text and an empty detailed result.
		for (String realTime : new String[]{"GatewayServerDownNotificationRealTime", "CPAccessKeyRegenerateNotificationRealTime"}) {
			Notification n = refreshed(realTime);
			assertEquals(0, n.getCount().longValue());
			assertNull(n.getNotificationForMailFormat(false));
			assertTrue(n.getNotificationDetailedResult().isEmpty());
		}
	}

	@Test
	public void emptyNotificationMailSaysNone() throws Exception {
		// Clears the stored result of every notification, not only the one read below.
		console("sql update DspNotification set RESULT = null");
		Notification down = NotificationManager.getInstance().getNotificationObject(id("GatewayServerDownNotificationSchedule"));
		// Read without a refresh, an empty result renders as "None" under the heading, followed by
		// blank lines.
		assertEquals("Gateway servers down:\nNone\n\n\n", down.getNotificationForMailFormat(false));
	}

	@Test
	public void refreshCPNotificationMailsPerStatusCode() throws Exception {
		// Enabling every notification and clearing every result first keeps this test independent
		// of what earlier tests left in DspNotification.
		console("sql update DspNotification set IS_ENABLED = true, RESULT = null");
		String before = mails();
		// Status codes 1 to 4 are sent in order; codes 1 and 3 name a gateway alias, while 2 and 4
		// pass null.
		console("call AdapterCpNotificationBase.refreshCPNotification 1 \"gw1\"");
		console("call AdapterCpNotificationBase.refreshCPNotification 2 null");
		console("call AdapterCpNotificationBase.refreshCPNotification 3 \"gw3\"");
		console("call AdapterCpNotificationBase.refreshCPNotification 4 null");
		// Only the text appended by the four calls is checked.
		String sent = mails().substring(before.length());
		assertTrue(sent, sent.contains("Subject: Gateway server down\n\nThe agent of gateway server gw1 has stopped."));
		assertTrue(sent, sent.contains("Agent installation key regenerated by the technician admin"));
		assertTrue(sent, sent.contains("Gateway server gw3 is low on disk space."));
		// The appended text must split into exactly three pieces on the separator line; Java's
		// split drops trailing empty strings, so a separator at the very end adds no piece.
		assertEquals(sent, 3, sent.split("----\n").length);
		// low disk and version mismatch also refresh and keep their notification's result
		assertTrue(sqlValue("select RESULT from DspNotification where NOTIFICATION_NAME = 'CPDiskSpaceLowNotification'").contains("gw3"));
		assertTrue(sqlValue("select RESULT from DspNotification where NOTIFICATION_NAME = 'CPAgentMismatchNotificationSchedule'").contains("gw2"));
	}

	@Test
	public void disabledNotificationSendsNoMail() throws Exception {
		// The boolean expression disables only GatewayServerDownNotificationSchedule and enables
		// every other notification.
		console("sql update DspNotification set IS_ENABLED = (NOTIFICATION_NAME <> 'GatewayServerDownNotificationSchedule')");
		String before = mails();
		console("call AdapterCpNotificationBase.refreshCPNotification 1 \"gw1\"");
		assertEquals(before, mails());
		// Re-enabling and sending again must change the log, which shows that the earlier
		// unchanged log came from the disabled flag.
		console("sql update DspNotification set IS_ENABLED = true");
		console("call AdapterCpNotificationBase.refreshCPNotification 1 \"gw1\"");
		assertFalse(before.equals(mails()));
	}
}
