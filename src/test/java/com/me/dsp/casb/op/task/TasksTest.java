/*
 * Tests the CASB scheduled tasks and thread jobs by running them through the console and checking
 * log lines, cache entries and table rows. A handler added once to the CPLogger logger collects
 * every formatted message into LOG, and logged() searches it for a line that holds all the given
 * parts. lookup() creates a dated lookup table together with its DspMetaTable row, and exists()
 * requires both, so retention tests can see which tables the daily task dropped. LOG is never
 * cleared, so a logged() check can also match a line left by an earlier test.
 */
package com.me.dsp.casb.op.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.manageengine.ads.fw.common.cache.CacheHandler;
import com.me.dsp.casb.op.CasbTestBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3-12 (7 is the threat poll's): schedules run through the console and the task engine, thread jobs, retention. */
public class TasksTest extends CasbTestBase {
	/**
	 * A thread-safe list, since records may be published from task threads while a test reads the
	 * list.
	 */
	private static final List<String> LOG = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void setUp() {
		Logger.getLogger("CPLogger").addHandler(new Handler() {
			public void publish(LogRecord r) {
				// formatMessage only fills in the message parameters, so entries hold no timestamp
				// or level.
				LOG.add(new java.util.logging.SimpleFormatter().formatMessage(r));
			}
			public void flush() {}
			public void close() {}
		});
		// Sources 31 to 33 become gateways gw31 to gw33, which the status, sync and retention
		// tests use.
		console("sql insert into DspWgServerConfig (SOURCE_ID, SOURCE_NAME, ALIAS, AGENT_UID, VERSION_SYNC_RESP) values (31, 'gw31.local', 'gw31', 'u31', 1), (32, 'gw32.local', 'gw32', 'u32', 1), (33, 'gw33.local', 'gw33', 'u33', 0)");
	}

	private static boolean logged(String... parts) {
		// True only when a single line contains every part, not when the parts are spread over
		// several lines.
		return LOG.stream().anyMatch(l -> List.of(parts).stream().allMatch(l::contains));
	}

	/** A lookup table of table whose data ended days ago, with its DspMetaTable row. */
	private static void lookup(String table, String lookup, int days) {
		// The end time is in epoch seconds; for days = 100 it is now minus 8,640,000, and the
		// stored range starts 60 seconds before that end.
		long end = System.currentTimeMillis() / 1000 - days * 86400L;
		console("sql create table " + lookup + " (UNIQUE_ID BIGINT)");
		console("sql insert into DspMetaTable values ('" + table + "', " + (end - 60) + ", " + end + ", 1, 9, '" + lookup + "', 'SUCCESS', false, true)");
	}

	private static boolean exists(String table) {
		// information_schema keeps unquoted names in lower case, so the name is lowered for that
		// query but not for the DspMetaTable lookup.
		return "1".equals(sqlValue("select count(*) from information_schema.tables where table_name = '" + table.toLowerCase() + "'"))
				&& "1".equals(sqlValue("select count(*) from DspMetaTable where LOOKUP_TABLENAME = '" + table + "'"));
	}

	@Test
	public void dailyTaskDropsExpiredLookupTablesOfEverySource() {
		lookup("DspWgAuditData_31", "DspWgAuditData_31_old", 100);
		lookup("DspWgAuditData_31", "DspWgAuditData_31_new", 5);
		lookup("DspWgFileUploadAuditData_32", "DspWgFileUploadAuditData_32_old", 100);
		lookup("DspWgFileUploadAuditData_32", "DspWgFileUploadAuditData_32_new", 5);
		// Source 99 has no gateway row, and the test expects its 100-day-old table to survive the
		// purge.
		lookup("DspWgAuditData_99", "DspWgAuditData_99_old", 100);
		// The console reply starts with "started" when it launches the task.
		assertTrue(console("task CasbDailyTask").startsWith("started"));
		assertTrue(logged("CasbCommonTask - executeCommonDailyTask"));
		assertTrue(!exists("DspWgAuditData_31_old") && !exists("DspWgFileUploadAuditData_32_old"));
		// At run time the pattern holds \_, which escapes the underscore in LIKE, so only names
		// ending in the literal "_old" match.
		assertEquals("0", sqlValue("select count(*) from DspMetaTable where LOOKUP_TABLENAME like '%\\_old' and TABLE_NAME <> 'DspWgAuditData_99'"));
		assertTrue(exists("DspWgAuditData_31_new") && exists("DspWgFileUploadAuditData_32_new") && exists("DspWgAuditData_99_old"));
	}

	@Test
	public void retentionSavedIsWhatTheDailyPurgeUses() throws Exception {
		// Keeps audit data for 10 days and upload data for 60; getData returns both values as
		// strings.
		console("call RetentionManager.saveData {\"AUDIT_DATA_PURGE\":10,\"UPLOAD_DATA_PURGE\":60}");
		String data = console("call RetentionManager.getData");
		assertTrue(data, data.contains("\"AUDIT_DATA_PURGE\":\"10\"") && data.contains("\"UPLOAD_DATA_PURGE\":\"60\""));
		lookup("DspWgAuditData_33", "DspWgAuditData_33_r20", 20);
		lookup("DspWgFileUploadAuditData_33", "DspWgFileUploadAuditData_33_r20", 20);
		console("task CasbDailyTask");
		// With 20-day-old data, 20 > 10 drops the audit lookup, while 20 < 60 keeps the upload
		// one.
		assertTrue(!exists("DspWgAuditData_33_r20") && exists("DspWgFileUploadAuditData_33_r20"));
		// Restores 30 days for both types after the check.
		console("call RetentionManager.saveData {\"AUDIT_DATA_PURGE\":30,\"UPLOAD_DATA_PURGE\":30}");
	}

	@Test
	public void weeklyTaskRunsTheCommonWeeklyWork() {
		console("task CasbWeeklyTask");
		// The weekly task logs itself as schedule 2.
		assertTrue(logged("CasbCommonTask - executeCommonWeeklyTask") && logged("CasbWeeklyTask :: Schedule ID - 2 :: Completed"));
	}

	@Test
	public void dashboardTaskCrunchesNow() {
		console("task CasbDashBoardTask");
		assertTrue(logged("CasbDashUtil - runCrunchNow") && logged("CasbDashBoardTask :: Schedule ID - 3 :: Completed"));
	}

	@Test
	public void updateLastDataTimeLogsCommunicationFailuresAndWritesEveryStatus() {
		long now = System.currentTimeMillis();
		// gw32 and gw33 last synced 70 minutes ago and gw31 40 minutes ago, and STATUS is cleared
		// so that every value checked below is written by the task.
		console("sql update DspWgServerConfig set STATUS = null, LAST_SYNC_TIME = " + (now - 70 * 60000L) + " where ALIAS in ('gw32', 'gw33')");
		console("sql update DspWgServerConfig set STATUS = null, LAST_SYNC_TIME = " + (now - 40 * 60000L) + " where ALIAS = 'gw31'");
		console("sql delete from DspWgServerLogs");
		// Cached data times per alias, copied into a mutable HashMap; the alias "gone" matches no
		// gateway.
		Map<String, Long> times = new HashMap<>(Map.of("gw31", now - 1000, "gw32", now - 2000, "gw33", now - 3000, "gone", now));
		CacheHandler.put("CasbUpdateLastDataTime", times);
		console("task CasbUpdateLastDataTime");
		// gw32's received time becomes its cached value, now minus 2000.
		assertEquals(String.valueOf(now - 2000), sqlValue("select DATA_RCVD_TIME from DspWgServerConfig where ALIAS = 'gw32'"));
		String logs = console("sql select ALIAS, STATUS_CODE from DspWgServerLogs order by ALIAS");
		// endsWith skips the header line that the console prints; gw31 and gw32 get log rows with
		// codes 5 and 6, while gw33 gets none even though its STATUS is still set to 6.
		assertTrue(logs, logs.endsWith("gw31\t5\ngw32\t6\n") && !logs.contains("gw33"));
		assertEquals("gw31:5,gw32:6,gw33:6", sqlValue("select string_agg(ALIAS || ':' || STATUS, ',' order by ALIAS) from DspWgServerConfig"));
	}

	@Test
	public void syncJobAsksTheGatewayAndClearsItsInputs() {
		// Job 7 with alias gw31 finishes, and its cached input under key "7" is removed.
		assertEquals("job 7 done\n", console("job PremWebGatewaySyncThreadJob 7 {\"alias\":\"gw31\"}"));
		assertTrue(logged("TcpClient - api/agent/webgateway/requestSync to gw31"));
		assertNull(CacheHandler.get("7"));
		// With an unknown alias, the input stays in the cache under "17".
		console("job PremWebGatewaySyncThreadJob 17 {\"alias\":\"nosuch\"}");
		assertNotNull(CacheHandler.get("17"));
	}

	@Test
	public void reviewJobGoesToTheManagerOfItsType() {
		console("sql insert into CASBDomainsReviewList (REVIEW_ID, REVIEW_TYPE, REVIEW_STATUS) values (61, 'aa', 'RUNNING'), (62, 'ab', 'RUNNING')");
		// domain_Ips lists comma-separated domains, each optionally followed by a colon and an IP.
		console("job PremReviewDomainsThreadJob 8 {\"review_type\":\"aa\",\"domain_Ips\":\"a.example.com:10.0.0.1,b.example.org\",\"reviewId\":\"61\"}");
		assertTrue(logged("AppAuthorizedManager - reviewDomains 61"));
		// Drops the header row with split(..., 2), then collapses whitespace; b.example.org was
		// given without an IP, so it shows as "-".
		assertEquals("a.example.com 10.0.0.1 b.example.org -", console("sql select SERVICE_NAME, SERVICE_IP from CASBDomainsReview where REVIEW_ID = 61 order by SERVICE_NAME").split("\n", 2)[1].replaceAll("\\s+", " ").trim());
		console("job PremReviewDomainsThreadJob 9 {\"review_type\":\"ab\",\"domain_Ips\":\"c.example.net\",\"reviewId\":\"62\"}");
		// Review type 'ab' goes to AppBannedManager, while 'aa' went to AppAuthorizedManager.
		assertTrue(logged("AppBannedManager - reviewDomains 62"));
		assertEquals("2", sqlValue("select count(*) from CASBDomainsReviewList where REVIEW_STATUS = 'SUCCESS' and REVIEW_ID in (61, 62)"));
		// Both jobs' inputs are removed from the cache once they have run.
		assertTrue(CacheHandler.get("8") == null && CacheHandler.get("9") == null);
	}

	@Test
	public void mapDBGeneratorJobGeneratesTheTable() {
		console("job PremMapDBGeneratorThreadJob 10 {\"table_name\":\"CASBAuthorizedServices\",\"version\":\"4\"}");
		assertTrue(logged("MapDBGenerator - doTask - CASBAuthorizedServices version 4"));
		// The generator job also removes its cached input.
		assertNull(CacheHandler.get("10"));
	}

	@Test
	public void scheduleRunNowRecordsItsLastRunTime() {
		// Schedule 4 has no recorded run yet, so it reports 0.
		assertEquals("0\n", console("call CasbOpCommonUtils.getScheduleLastRunTime \"Schedule:SCHEDULE_ID:4\""));
		long before = System.currentTimeMillis() - 1000;
		console("call CasbOpCommonUtils.initiateSchedule \"CasbDashBoardTask\"");
		assertTrue(logged("CasbDashBoardTask :: Schedule ID - 3 :: Completed"));
		// Running CasbDashBoardTask by name updates the last-run time of schedule 3, not schedule
		// 4.
		assertTrue(Long.parseLong(console("call CasbOpCommonUtils.getScheduleLastRunTime \"Schedule:SCHEDULE_ID:3\"").trim()) >= before);
	}
}
