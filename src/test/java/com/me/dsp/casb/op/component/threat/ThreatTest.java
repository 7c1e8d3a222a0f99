/*
 * Drives the threat feed poll task against a local feed server that serves TSV files from a
 * directory under the home folder, then checks the feed tables, stored lookups, popup data, store
 * compaction and API key reset. Tests run in name order and share all state. a2 sets the token
 * that b1 needs, and b1's move from version 1 to 2 gives c1 and c3 their data. d1 clears the token
 * before e1 sets it again and serves version 4. pointAt must run before a poll that targets a new
 * port.
 */
package com.me.dsp.casb.op.component.threat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.ThreatFeedServer;
import com.adventnet.taskengine.TaskContext;
import com.me.dsp.casb.op.CasbTestBase;
import com.me.dsp.casb.op.component.threat.data.ThreatFeedPoll;
import com.me.dsp.casb.op.component.threat.data.mapdb.MapDBThreatStore;
import com.me.dsp.casb.op.task.CasbThreatPollTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 and 16-20: feed poll against the local feed service, store lookups, popup data, compaction, API key reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThreatTest extends CasbTestBase {
	/**
	 * Every feed file and the popup file live here; the local server serves them by file name.
	 */
	private static final File FEEDS = new File(System.getProperty("casb.home", "casb-home"), "test-feeds");
	/**
	 * Started once for the class and stopped after the last test.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void startFeedService() throws Exception {
		FEEDS.mkdirs();
		// v1: 600 filler records (several parts), example.org and a domain only v1 knows
		StringBuilder v1 = new StringBuilder(header("{\"3\":\"Search\",\"7\":\"Storage\"}"));
		for (int i = 0; i < 600; i++) {
			// Each row is uppercase MD5 hash, reputation and comma-separated category ids,
			// tab-separated; 600 filler rows plus two more make 602 records in version 1.
			v1.append(hash("h" + i + ".example.com")).append("\t50\t3\n");
		}
		v1.append(hash("example.org")).append("\t81\t7,3\n").append(hash("old.example.net")).append("\t12\t3\n");
		feed("1_FULL.tsv", v1.toString());
		// Version 2 has only example.org, with reputation 85 and ids 12, 99 and 7; 99 has no name
		// in the mapping, and later lookups report only 12 and 7.
		feed("2_FULL.tsv", header("{\"7\":\"Cloud Storage\",\"12\":\"Webmail\"}") + hash("example.org") + "\t85\t12,99,7\n");
		// Port 0 lets the system pick a free port; tests read it from the server's address.
		server = ThreatFeedServer.start(0, FEEDS);
	}

	@AfterClass
	public static void stopFeedService() {
		server.stop(0);
	}

	private static String header(String mappings) {
		// The first line of a feed lists its columns; the CATEGORIES column carries the id-to-name
		// mapping.
		return "[{\"_NAME\":\"URLHASH\"},{\"_NAME\":\"REPUTATION\"},{\"_NAME\":\"CATEGORIES\",\"_MAPPINGS\":" + mappings + "}]\n";
	}

	private static String hash(String domain) {
		// Uppercase hex MD5, the same form the lookups return as URL_HASH.
		return DigestUtils.md5Hex(domain).toUpperCase();
	}

	private static void feed(String name, String content) throws Exception {
		Files.writeString(new File(FEEDS, name).toPath(), content);
	}

	private static void pointAt(int port) {
		console("call ThreatUtils.setThreatHost \"http://127.0.0.1:" + port + "\"");
		console("call ThreatProperties.resetProps");
	}

	private static void poll() throws Exception {
		// Runs the poll task on the test thread, so its effects are in the tables when the call
		// returns.
		new CasbThreatPollTask().executeTask(new TaskContext(1L));
	}

	private static JSONObject threatData(String url) {
		return new JSONObject(console("call AdapterThreatFeedsBase.getThreatDataFor \"" + url + "\"").trim());
	}

	@Test
	public void a1EmptyTokenPollDoesNothing() throws Exception {
		pointAt(server.getAddress().getPort());
		poll();
		// No token is set yet, so the poll fetches nothing: the version stays -1 and no activity
		// is written.
		assertEquals("-1", sqlValue("select FEED_VERSION from ThreatFeeds"));
		assertEquals("0", sqlValue("select count(*) from ThreatActivities"));
	}

	@Test
	public void a2ServiceDownPollEnds() throws Exception {
		// This token stays set for every later test until d1 resets it.
		console("call ThreatUtils.setThreatAuthToken \"1000.refresh\"");
		int closed;
		// Binds and then closes a socket to get a port that nothing listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		pointAt(closed);
		poll();
		// no metadata came back, so nothing is recorded; the poll is no longer running
		assertEquals("-1", sqlValue("select FEED_VERSION from ThreatFeeds"));
		assertEquals("0", sqlValue("select count(*) from ThreatActivities"));
		assertFalse(ThreatFeedPoll.isPollRunning());
	}

	@Test
	public void b1PollFullThenNewer() throws Exception {
		pointAt(server.getAddress().getPort());
		poll();
		// One poll takes versions 1 and 2 in turn: both activities succeed, both versions'
		// categories are kept, and version 2 becomes current.
		assertEquals("2\t2", console("sql select FEED_VERSION, FEED_CURRENT_FULL_VERSION from ThreatFeeds").split("\n")[1]);
		assertEquals("1,true;2,true", sqlValue("select string_agg(ACTIVITY_VERSION || ',' || ACTIVITY_STATUS, ';' order by ACTIVITY_ID) from ThreatActivities"));
		assertEquals("1:3,1:7,2:7,2:12", sqlValue("select string_agg(FEEDS_FULL_VERSION || ':' || CATEGORY_ID, ',' order by FEEDS_FULL_VERSION, CATEGORY_ID) from DspThreatCategory"));
		assertEquals(85, threatData("example.org").getInt("REPUTATION"));
		// old.example.net and the filler hosts were only in version 1, so the switch to version 2
		// drops them.
		assertFalse(threatData("old.example.net").getBoolean("IS_FOUND_DATA"));
		assertFalse(threatData("h1.example.com").getBoolean("IS_FOUND_DATA"));
		// nothing newer: one more successful activity at the same version
		poll();
		assertEquals("2", sqlValue("select count(*) from ThreatActivities where ACTIVITY_VERSION = 2 and ACTIVITY_STATUS"));
	}

	@Test
	public void b2BadFileRecordsFailedActivity() throws Exception {
		// The file lacks the CATEGORIES column; it is deleted right after the poll so later polls
		// do not see version 3.
		feed("3_FULL.tsv", "[{\"_NAME\":\"URLHASH\"},{\"_NAME\":\"REPUTATION\"}]\n" + hash("example.org") + "\t5\n");
		poll();
		new File(FEEDS, "3_FULL.tsv").delete();
		// The failed file leaves the version at 2 and records a failed activity at version 2, and
		// version 2's data still answers.
		assertEquals("2", sqlValue("select FEED_VERSION from ThreatFeeds"));
		assertEquals("2,false", sqlValue("select ACTIVITY_VERSION || ',' || ACTIVITY_STATUS from ThreatActivities order by ACTIVITY_ID desc limit 1"));
		assertEquals(85, threatData("example.org").getInt("REPUTATION"));
	}

	@Test
	public void c1LookupsThroughAdapter() {
		JSONObject found = threatData("https://a.example.org/x");
		// The subdomain is trimmed to example.org before hashing, which is how a.example.org finds
		// the stored record.
		assertEquals("example.org", found.getString("TRIMMED_URL"));
		assertEquals(hash("example.org"), found.getString("URL_HASH"));
		assertEquals(85, found.getInt("REPUTATION"));
		// The primary category is the first stored id, 12.
		assertEquals(12, found.getInt("PRIMARY_CATEGORY"));
		assertEquals("12,7", found.getString("CATEGORIES"));
		JSONObject unknown = threatData("https://nowhere.example.edu/y");
		assertEquals(-1, unknown.getInt("REPUTATION"));
		assertEquals("-1", unknown.getString("CATEGORIES"));
		// When nothing is found the hash covers the full URL as given, not a trimmed domain.
		assertEquals(hash("https://nowhere.example.edu/y"), unknown.getString("URL_HASH"));
		assertEquals("Webmail", console("call AdapterThreatFeedsBase.getStringForCategoryID \"12\"").trim());
		// An empty id gives "-" rather than a name.
		assertEquals("-", console("call AdapterThreatFeedsBase.getStringForCategoryID \"\"").trim());
		assertEquals("1000.refresh", console("call AdapterThreatFeedsBase.getThreatAuthToken").trim());
		// Ids may be numbers or strings; 99 has no name and is left out of the list.
		assertEquals("[\"Cloud Storage\",\"Webmail\"]", console("call ThreatManagementAPI.getCategoriesForCategoryIDs [7,\"12\",99]").trim());
	}

	@Test
	public void c2PopupData() throws Exception {
		// The popup data is served from this file; once it is deleted, a request yields "null".
		feed("popup-data.json", "{\"TOTAL_URLS\":3,\"HIGH_RISK\":1}");
		JSONObject popup = new JSONObject(console("call ThreatManagementAPI.getThreatAnalyticsPopupData {\"URL\":\"example.org\"}").trim());
		assertEquals(3, popup.getInt("TOTAL_URLS"));
		new File(FEEDS, "popup-data.json").delete();
		assertEquals("null", console("call ThreatManagementAPI.getThreatAnalyticsPopupData {}").trim());
	}

	@Test
	public void c3CompactionAfterClearedEntries() {
		// the v1 switch cleared 602 records from both trees
		assertEquals(1204, MapDBThreatStore.getThreatStore().getClearedEntries());
		console("call MapDBCompactHandler.checkAndCompactThreatStore");
		// Compaction sets the cleared-entry count back to 0, here from 1204, twice the 602
		// records.
		assertEquals(0, MapDBThreatStore.getThreatStore().getClearedEntries());
		// the store reopens after compaction and still answers
		assertEquals(85, threatData("example.org").getInt("REPUTATION"));
		assertEquals(new JSONArray("[\"12\",\"7\"]").toString(), console("call ThreatManagementAPI.getCategoryIDsForURLHash \"" + hash("example.org") + "\"").trim());
	}

	@Test
	public void c4PollAfterCompaction() throws Exception {
		// Marks the server as deleted before compacting again, so the next poll runs against a
		// freshly compacted store.
		console("call MapDBCompactHandler.setIsServerDeleted true");
		console("call MapDBCompactHandler.checkAndCompactThreatStore");
		String activities = sqlValue("select count(*) from ThreatActivities");
		// nothing newer, so no lookup reopens the store before the poll ends
		poll();
		assertFalse(ThreatFeedPoll.isPollRunning());
		// A poll with nothing newer still adds exactly one activity.
		assertEquals(Integer.parseInt(activities) + 1, Integer.parseInt(sqlValue("select count(*) from ThreatActivities")));
	}

	@Test
	public void d1ResetAPIKeyStopsPolling() throws Exception {
		console("call ThreatManagementAPI.resetAPIKey");
		// After the reset the token reads back as an empty string.
		assertEquals("", console("call AdapterThreatFeedsBase.getThreatAuthToken").trim());
		feed("4_FULL.tsv", header("{\"3\":\"Search\"}") + hash("example.org") + "\t10\t3\n");
		String activities = sqlValue("select count(*) from ThreatActivities");
		poll();
		// With no token the poll does nothing: version 4 is on the server, but the version stays
		// 2, no activity is added, and the stored data is still found.
		assertEquals("2", sqlValue("select FEED_VERSION from ThreatFeeds"));
		assertEquals(activities, sqlValue("select count(*) from ThreatActivities"));
		assertTrue(threatData("example.org").getBoolean("IS_FOUND_DATA"));
	}

	@Test
	public void e1PollRecordsWithoutCategoriesAndNonAsciiNames() throws Exception {
		// Sets the token again so this poll runs and picks up version 4.
		console("call ThreatUtils.setThreatAuthToken \"1000.refresh\"");
		// 200 localized category names: one of them spans two parts of the feed service
		JSONObject mappings = new JSONObject();
		for (int i = 1; i <= 200; i++) {
			// 200 names in non-ASCII text; the existing note says one of them spans two parts of
			// the served feed.
			mappings.put(String.valueOf(i), "カテゴリ " + i);
		}
		// Three records: an empty category field, no category field at all, and one with category
		// 200.
		feed("4_FULL.tsv", header(mappings.toString()) + hash("empty.example.net") + "\t40\t\n" + hash("none.example.net") + "\t30\n"
				+ hash("example.org") + "\t20\t200\n");
		poll();
		assertEquals("4", sqlValue("select FEED_VERSION from ThreatFeeds"));
		assertEquals("200", sqlValue("select count(*) from DspThreatCategory where FEEDS_FULL_VERSION = 4 and CATEGORY_NAME = 'カテゴリ ' || CATEGORY_ID"));
		// A record with an empty category field still stores its reputation.
		assertEquals("40", console("call ThreatManagementAPI.getReputationForURLHash \"" + hash("empty.example.net") + "\"").trim());
		// A record without a category field yields an empty id list.
		assertEquals("[]", console("call ThreatManagementAPI.getCategoryIDsForURLHash \"" + hash("none.example.net") + "\"").trim());
		assertEquals("カテゴリ 200", console("call AdapterThreatFeedsBase.getStringForCategoryID \"200\"").trim());
	}
}
