/*
 * Checks that JSON batches uploaded through the host console end up in per-gateway audit tables,
 * each named after the gateway's SOURCE_ID. Each test registers a gateway, writes a batch file and
 * submits it with "upload", then polls SQL until the expected row count appears, because the
 * console only queues the batch. All tests share one host and database started once by the class
 * setup. Each test uses its own source id, so tables and meta rows from one test never meet
 * another's. Threat store entries and the sink switch are the other shared state tests touch.
 */
package com.me.dsp.casb.op.component.eventcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.HostConsole;
import com.manageengine.dataengine.controller.DE;
import com.manageengine.dsp.casb.constants.threat.MapDBMapName;
import com.manageengine.dsp.casb.constants.threat.ThreatFeedType;
import com.me.dsp.casb.op.CasbTestBase;
import com.me.dsp.casb.op.component.threat.ThreatManagementAPI;
import com.me.dsp.casb.op.component.threat.data.mapdb.MapDBThreatContent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 13-15: gateway batches uploaded through the console land in the gateways' audit tables. */
public class EventCollectionTest extends CasbTestBase {

	/** Shadows the base start: the row limit is set before the module starts, as the host is configured before its start. */
	@BeforeClass
	public static void startModule() throws Exception {
		// Removes the home directory left by an earlier run, so the host starts from empty files;
		// "casb-home" is used when the property is unset.
		FileUtils.deleteDirectory(new File(System.getProperty("casb.home", "casb-home")));
		HostConsole.resetDatabase();
		// The rollover test depends on a limit this small: a few events are enough to move a
		// table.
		console("sql update DspSystemParams set PARAM_VALUE = '3' where PARAM_NAME = 'MAX_TABLE_ROW_COUNT'");
		HostConsole.launch();
		// Blocks until the host's start threads finish, so the first upload does not race its
		// startup.
		HostConsole.awaitStartThreads();
	}

	/**
	 * The SOURCE_ID doubles as the table suffix the tests query, for example 11 gives
	 * DspWgAuditData_11.
	 */
	private static void gateway(long sourceId, String alias) {
		console("sql insert into DspWgServerConfig (SOURCE_ID, SOURCE_NAME, ALIAS) values (" + sourceId + ", '" + alias + "-host', '" + alias + "')");
	}

	private static JSONObject event(long time, String host, Object user) {
		// The user is an Object so a caller can put any JSON value there; the URL is always built
		// from the host.
		return new JSONObject().put("time_generated", time).put("host", host).put("url", "https://" + host + "/x").put("user_name", user).put("request_method", "GET").put("response_status_code", 200);
	}

	private static void upload(String alias, String logType, JSONObject... events) throws Exception {
		// serverid is always 1, yet rows land with PROXY_SERVER_ID 11 for gw1, so the gateway id
		// the rows carry comes from the alias and not from this field.
		upload(new JSONObject().put("AGENT_ALIAS", alias).put("AGENT_VERSION", "1.0").put("servername", alias + "-host").put("serverid", 1), logType, events);
	}

	private static void upload(JSONObject locationData, String logType, JSONObject... events) throws Exception {
		// The events are wrapped with LOG_TYPE and locationData in one JSON object, the shape the
		// console's upload command reads from a file.
		JSONObject batch = new JSONObject().put("LOG_TYPE", logType).put("Report_Data", new JSONArray(events)).put("locationData", locationData);
		File file = File.createTempFile("batch", ".json");
		Files.writeString(file.toPath(), batch.toString());
		// "queued" only means accepted; rows appear later, which is why callers follow each upload
		// with await.
		assertTrue(console("upload " + file).startsWith("queued"));
	}

	/**
	 * Compares string forms so an Integer such as 2 matches the "2" that sqlValue returns.
	 */
	private static void await(Object expected, Supplier<Object> actual) throws InterruptedException {
		// Up to 150 tries 200 ms apart, about 30 seconds; the loop ends early once the values
		// match.
		for (int i = 0; i < 150 && !String.valueOf(expected).equals(String.valueOf(actual.get())); i++) {
			Thread.sleep(200);
		}
		// Asserts again after the loop so a timeout fails with both values in the message.
		assertEquals(String.valueOf(expected), String.valueOf(actual.get()));
	}

	@Test
	public void uploadCreatesGatewayTableAndFillsDomainColumns() throws Exception {
		MapDBThreatContent.setCurrentVersion(ThreatFeedType.URL, 5L);
		String hash = ThreatManagementAPI.getURLHash("example.com");
		MapDBThreatContent.add(5L, MapDBMapName.URLHASH_REPUTATION, hash, "85");
		MapDBThreatContent.add(5L, MapDBMapName.URLHASH_CATEGORY_IDS, hash, "[12,7]");
		gateway(11, "gw1");
		upload("gw1", "casbraw", event(1700000000, "mail.example.com", "alice"), event(1700000060, "www.example.com", "bob"));
		await(2, () -> sqlValue("select count(*) from DspWgAuditData_11"));
		assertEquals("2", sqlValue("select count(*) from DspWgAuditData_11 where PROXY_SERVER_ID = 11 and PROXY_SERVER_NAME = 'gw1-host' and DOMAIN_HASH = '" + hash
				+ "' and DOMAIN_REPUTATION = 85 and DOMAIN_PRIMARY_CATEGORY = 12 and DOMAIN_CATEGORIES = '12,7'"));
		// DOMAIN_NAME keeps the full host of the event, not the domain used for the hash.
		assertEquals("mail.example.com", sqlValue("select DOMAIN_NAME from DspWgAuditData_11 where USER_NAME = 'alice' and TIME_GENERATED = 1700000000"));
	}

	@Test
	public void batchWithOnlyTheAliasLands() throws Exception {
		gateway(16, "gw6");
		// locationData carries nothing but the alias, and the row still gets PROXY_SERVER_ID 16
		// from the gateway row.
		upload(new JSONObject().put("AGENT_ALIAS", "gw6"), "casbraw", event(1700000000, "n.example.com", "kim"));
		await(1, () -> sqlValue("select count(*) from DspWgAuditData_16 where USER_NAME = 'kim' and PROXY_SERVER_ID = 16"));
	}

	@Test
	public void otherLogTypeGoesToFileUploadTable() throws Exception {
		gateway(12, "gw2");
		// The casbfileupload type routes to DspWgFileUploadAuditData_12; the event also carries a
		// tag in extra_nchar_2.
		upload("gw2", "casbfileupload", event(1700000000, "drive.example.net", "carol").put("extra_nchar_2", "casb_fileupload,dropbox"));
		await(1, () -> sqlValue("select count(*) from DspWgFileUploadAuditData_12 where USER_NAME = 'carol' and PROXY_SERVER_ID = 12"));
		// The table name is lower-case because the database stores unquoted identifiers folded to
		// lower case; a count of 0 shows no audit table was made for this gateway.
		assertEquals("0", sqlValue("select count(*) from information_schema.tables where table_name = 'dspwgauditdata_12'"));
	}

	@Test
	public void tablePastRowLimitRollsOver() throws Exception {
		gateway(13, "gw3");
		// Trace with limit 3: two batches of 2 give 4 rows and no meta row yet. The third batch
		// moves those 4 rows to a table named DspWgAuditData_13 plus a 13-digit suffix. Its meta
		// row records the moved rows' min and max TIME_GENERATED and UNIQUE_ID, SUCCESS and count
		// 4, and fay's row starts the new base table.
		upload("gw3", "casbraw", event(1700000100, "a.example.org", "dan"), event(1700000200, "b.example.org", "dan"));
		await(2, () -> sqlValue("select count(*) from DspWgAuditData_13"));
		upload("gw3", "casbraw", event(1700000300, "c.example.org", "erin"), event(1700000400, "d.example.org", "erin"));
		await(4, () -> sqlValue("select count(*) from DspWgAuditData_13"));
		assertEquals("0", sqlValue("select count(*) from DspMetaTable"));
		upload("gw3", "casbraw", event(1700000500, "e.example.org", "fay"));
		await(1, () -> sqlValue("select count(*) from DspMetaTable where TABLE_NAME = 'DspWgAuditData_13'"));
		String moved = sqlValue("select LOOKUP_TABLENAME from DspMetaTable where TABLE_NAME = 'DspWgAuditData_13'");
		assertTrue(moved, moved.matches("DspWgAuditData_13_\\d{13}"));
		// Both sides are built as one space-joined string so a single equality checks all six meta
		// values against the moved table.
		assertEquals(sqlValue("select concat_ws(' ', min(TIME_GENERATED), max(TIME_GENERATED), min(UNIQUE_ID), max(UNIQUE_ID), 'SUCCESS', count(*)) from " + moved),
				sqlValue("select concat_ws(' ', START_TIME, END_TIME, START_INDEX, END_INDEX, STATUS, 4) from DspMetaTable"));
		await(1, () -> sqlValue("select count(*) from DspWgAuditData_13 where USER_NAME = 'fay'"));
		// the ids of the new table's rows go on from the moved table's
		upload("gw3", "casbraw", IntStream.range(0, 5).mapToObj(i -> event(1700000600 + i, "f.example.org", "gus")).toArray(JSONObject[]::new));
		await(6, () -> sqlValue("select count(*) from DspWgAuditData_13"));
		assertEquals("1", sqlValue("select count(*) from DspMetaTable"));
	}

	@Test
	public void dataEngineSinkIndexesProcessedFiles() throws Exception {
		gateway(14, "gw4");
		// Swaps the database sink for the data-engine sink; the finally block swaps back so later
		// tests write to SQL again.
		CasbDumpToDB.getInstance().stop();
		CasbDumpToDE.getInstance().start();
		try {
			upload("gw4", "casbraw", event(1700000000, "x.example.com", "frank"), event(1700000001, "y.example.com", "grace"));
			List<String> rows = DE.DR().getDataRepository("DspWgAuditData_14").rows();
			await(2, rows::size);
			assertTrue(rows.get(0) + rows.get(1), String.join("\n", rows).contains("frank") && String.join("\n", rows).contains("grace"));
			// With the database sink stopped, the base table stays empty even though the data
			// engine holds both rows.
			assertEquals("0", sqlValue("select count(*) from DspWgAuditData_14"));
		} finally {
			CasbDumpToDE.getInstance().stop();
			CasbDumpToDB.getInstance().start();
		}
	}

	@Test
	public void unknownAliasAndBadEventLandNothing() throws Exception {
		gateway(15, "gw5");
		// "nosuch" matches no gateway row, so its event must land nowhere.
		upload("nosuch", "casbraw", event(1700000000, "ghost.example.com", "ghost"));
		// ivan's event has a non-numeric status code: it is dropped while heidi and judy in the
		// same batch still land.
		upload("gw5", "casbraw", event(1700000000, "ok.example.com", "heidi"), event(1700000001, "bad.example.com", "ivan").put("response_status_code", "many"),
				event(1700000002, "ok.example.com", "judy"));
		await(2, () -> sqlValue("select count(*) from DspWgAuditData_15"));
		assertEquals("heidi,judy", sqlValue("select string_agg(USER_NAME, ',' order by USER_NAME) from DspWgAuditData_15"));
		// Builds a UNION ALL over every audit and file-upload table; the backslash makes the LIKE
		// match a literal underscore before the suffix.
		String tables = sqlValue("select string_agg('select USER_NAME from ' || table_name, ' union all ') from information_schema.tables where table_name like 'dspwg%auditdata\\_%'");
		assertEquals("0", sqlValue("select count(*) from (" + tables + ") t where USER_NAME = 'ghost'"));
	}
}
