/*
 * Checks the report manager's categories, input parameters, table and graph views and CSV export
 * over audit rows for three gateways, called through the console's "call CasbReportManager."
 * command with JSON replies. The class setup builds all the data once. gw1 gets three events by
 * upload, one ten days old, plus a rolled-over table with a meta row. gw2 has only its base table
 * with two rows, gw3 has no table, and file-upload rows and a tag input are added for report
 * casb_709. NOW is fixed once when the class loads, so every row time and the RANGE window agree.
 * view always loads a report's inputs before asking for a view.
 */
package com.me.dsp.casb.op.component.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.dsp.casb.op.CasbTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 38-41: report categories, input parameters, view results and export, on audit rows of two gateways. */
public class ReportsTest extends CasbTestBase {
	/**
	 * Epoch seconds, taken once so inserted times and the query window line up across all tests.
	 */
	static final long NOW = System.currentTimeMillis() / 1000L;
	/**
	 * The window runs from an hour before NOW to a minute after; the event at NOW - 864000 (ten
	 * days back) falls outside it.
	 */
	static final String RANGE = "{\"TIME_PERIOD\":{\"TIME_FROM\":" + (NOW - 3600) + ",\"TIME_TO\":" + (NOW + 60) + "}}";

	@BeforeClass
	public static void auditRows() throws Exception {
		// gw3 is registered but never gets a table, which the empty-view test relies on.
		console("sql INSERT INTO DspWgServerConfig (SOURCE_ID, SOURCE_NAME, ALIAS) VALUES (1, 'gw1', 'gw1'), (2, 'gw2', 'gw2'), (3, 'gw3', 'gw3')");
		// gw1's events come through the upload, which creates its table
		JSONArray events = new JSONArray().put(event(NOW, "alice", "CONNECT", 200)).put(event(NOW, "bob", "GET", 503)).put(event(NOW - 864000, "old", "CONNECT", 200));
		Path batch = Files.createTempFile("batch", ".json");
		Files.writeString(batch, new JSONObject().put("LOG_TYPE", "casbraw").put("Report_Data", events).put("locationData", new JSONObject().put("AGENT_ALIAS", "gw1").put("AGENT_VERSION", "1.0").put("servername", "gw1").put("serverid", 1)).toString());
		console("upload " + batch);
		// Waits up to about 30 seconds for the three uploaded rows without asserting; if they
		// never arrive, the tests that read them fail instead.
		for (int i = 0; i < 150 && !"3".equals(sqlValue("SELECT COUNT(*) FROM DspWgAuditData_1")); i++) {
			Thread.sleep(200);
		}
		for (String t : new String[]{"DspWgAuditData_1_100", "DspWgAuditData_2", "DspWgFileUploadAuditData_1"}) {
			// The regex strips every "_digits" group, so DspWgAuditData_1_100 and DspWgAuditData_2
			// copy DspWgAuditData, and DspWgFileUploadAuditData_1 copies DspWgFileUploadAuditData.
			// INCLUDING ALL also copies defaults, constraints and indexes.
			console("sql CREATE TABLE " + t + " (LIKE " + t.replaceAll("_\\d+", "") + " INCLUDING ALL)");
		}
		// A format string with the table name as its one placeholder; callers append the VALUES
		// tuples.
		String cols = "sql INSERT INTO %s (TIME_GENERATED, PROXY_SERVER_NAME, USER_NAME, REQUEST_METHOD, DOMAIN_NAME, RESPONSE_STATUS_CODE, CLIENT_FAILURE_REASON, EXTRA_NCHAR_2) VALUES ";
		// a rolled-over table of gw1 that covers the last hour, and gw2 with its base table only
		console(String.format(cols, "DspWgAuditData_1_100") + "(" + (NOW - 1800) + ", 'gw1', 'carol', 'CONNECT', 'a.example', 200, NULL, NULL)");
		// The meta row maps base table DspWgAuditData_1 to DspWgAuditData_1_100 with start and end
		// time NOW - 1800 and index 1 to 1, so an hour's window reaches carol's row.
		console("sql INSERT INTO DspMetaTable (TABLE_NAME, START_TIME, END_TIME, START_INDEX, END_INDEX, LOOKUP_TABLENAME, STATUS, IS_REGENERATE_DATA, ACTIVE_TABLE) VALUES ('DspWgAuditData_1', "
				+ (NOW - 1800) + ", " + (NOW - 1800) + ", 1, 1, 'DspWgAuditData_1_100', 'SUCCESS', false, true)");
		// erin has no status code but a failure reason, and dave makes a CONNECT request; this
		// puts gw2 in both the failed and the connect reports.
		console(String.format(cols, "DspWgAuditData_2") + "(" + (NOW - 60) + ", 'gw2', 'dave', 'CONNECT', 'd.example', 200, NULL, NULL), (" + NOW + ", 'gw2', 'erin', 'GET', 'e.example', NULL, 'TLS handshake failed', NULL)");
		// the upload report also takes a tag filter, with its own default and custom values
		console("sql INSERT INTO DspReportInputs (INPUT_TYPE, JAVA_CLASS_NAME) VALUES ('CP_TAG_FILTER', 'com.manageengine.dsp.framework.component.reports.InputManager')");
		// Maps the tag input to casb_709 at priority 2 by looking up both ids by name, so no id is
		// hard-coded.
		console("sql INSERT INTO DspReportInputMapping (REPORT_ID, REPORT_INPUT_ID, PRIORITY_ORDER, DEFAULT_VALUE, CUSTOM_VALUE) SELECT r.REPORT_ID, i.REPORT_INPUT_ID, 2, '{\"value\":\"zoho\"}', '{\"value\":\"box\"}'"
				+ " FROM DspReports r, DspReportInputs i WHERE r.REPORT_NAME = 'casb_709' AND i.INPUT_TYPE = 'CP_TAG_FILTER'");
		// Only frank has both the tag and POST: gina has the tag but uses GET, and hal uses POST
		// with no tag.
		console(String.format(cols, "DspWgFileUploadAuditData_1") + "(" + NOW + ", 'gw1', 'frank', 'POST', 'f.example', 200, NULL, 'casb_fileupload,dropbox'), (" + NOW
				+ ", 'gw1', 'gina', 'GET', 'f.example', 200, NULL, 'casb_fileupload'), (" + NOW + ", 'gw1', 'hal', 'POST', 'f.example', 200, NULL, NULL)");
	}

	static JSONObject event(long time, String user, String method, int status) {
		// The host is the user's first letter plus ".example", so alice gives a.example and dave
		// gives d.example, the domains the graph and export checks expect.
		return new JSONObject().put("time_generated", time).put("host", user.charAt(0) + ".example").put("user_name", user).put("request_method", method).put("response_status_code", status);
	}

	static long reportId(String name) {
		// An empty result makes Long.parseLong throw, so an unknown report name fails at once.
		return Long.parseLong(sqlValue("SELECT REPORT_ID FROM DspReports WHERE REPORT_NAME = '" + name + "'"));
	}

	static long viewId(String name, int returnType) {
		// returnType selects the view kind: 1 is read as a table view (tableDataList) and 2 as a
		// graph view (xAxis and series).
		return Long.parseLong(sqlValue("SELECT REPORT_VIEW_ID FROM DspReportViews WHERE REPORT_VIEW_NAME = '" + name + "' AND RETURN_TYPE = " + returnType));
	}

	static JSONObject call(String line) {
		// The reply is trimmed and parsed as JSON, so an "error:" reply throws; callers that
		// expect an error use console directly.
		return new JSONObject(console("call CasbReportManager." + line).trim());
	}

	/** Loads the report (as the UI does before asking its views) and returns the view result. */
	static JSONObject view(String report, int returnType, String extra) {
		call("getReportInputParams " + reportId(report) + " null");
		// extra is raw JSON spliced after REPORT_INPUT, so any non-empty value must begin with a
		// comma.
		return call("getViewResult {\"VIEW_ID\":" + viewId(report, returnType) + ",\"REPORT_INPUT\":" + RANGE + extra + "}");
	}

	static String column(JSONArray rows, String column) {
		StringBuilder s = new StringBuilder();
		// optString gives "" for a missing column, and the joined values are space-separated and
		// trimmed.
		rows.forEach(r -> s.append(((JSONObject) r).optString(column)).append(' '));
		return s.toString().trim();
	}

	@Test
	public void categoriesOfATabWithTheirReports() {
		// The method name is spelled as the console exposes it; tab 1 has two categories and tab 2
		// has none.
		JSONArray categories = call("getCatgoriesDetail 1").getJSONArray("CATEGORY_LIST");
		assertEquals(2, categories.length());
		assertEquals("Web Traffic", categories.getJSONObject(0).getString("CATEGORY_NAME"));
		assertEquals("Connect Requests Failed Requests", column(categories.getJSONObject(0).getJSONArray("REPORT_LIST"), "REPORT_DISPLAY_NAME"));
		assertEquals("All File Uploads", column(categories.getJSONObject(1).getJSONArray("REPORT_LIST"), "REPORT_DISPLAY_NAME"));
		assertTrue(call("getCatgoriesDetail 2").getJSONArray("CATEGORY_LIST").isEmpty());
	}

	@Test
	public void inputParametersOfAReport() {
		// The argument is a JSON string quoted and escaped for the console, picking the "Last 30
		// Days" period.
		JSONObject params = call("getReportInputParams " + reportId("casb_103") + " \"{\\\"TIME_PERIOD_STR\\\":\\\"Last 30 Days\\\"}\"");
		assertEquals("casb_103", params.getString("selectedViewName"));
		assertEquals(2, params.getJSONObject("viewParams").getJSONArray("casb_103").length());
		JSONObject input = params.getJSONObject("input");
		assertEquals("TIME_PERIOD", input.getJSONArray("inputList").getString(0));
		assertEquals("Today Last 7 Days Last 30 Days Custom Range", column(input.getJSONObject("inputs").getJSONArray("TIME_PERIOD"), "DISPLAY_NAME"));
		JSONObject selected = input.getJSONObject("inputObject").getJSONObject("TIME_PERIOD");
		assertEquals("Last 30 Days", selected.getString("DISPLAY_NAME"));
		// The 90000-second delta accepts any TIME_FROM within about a day of NOW minus 30 days.
		assertEquals(NOW - 30 * 86400, selected.getLong("TIME_FROM"), 90000);
		// Report id 999 does not exist; the reply is error text, not JSON, so console is used
		// directly.
		assertTrue(console("call CasbReportManager.getReportInputParams 999 null").startsWith("error:"));
	}

	@Test
	public void eachInputOfAReportKeepsItsOwnValues() {
		// "addtionalData" is the key as the reply spells it.
		JSONObject data = call("getReportInputParams " + reportId("casb_709") + " null").getJSONObject("input").getJSONObject("addtionalData");
		// TIME_PERIOD has a default but no custom value, while the tag input carries both, each
		// kept under its own key.
		assertEquals("{\"SET_ID\":1}", data.getJSONObject("TIME_PERIOD").getJSONObject("DEFAULT_VALUE").toString());
		assertFalse(data.getJSONObject("TIME_PERIOD").has("CUSTOM_VALUE"));
		assertEquals("zoho", data.getJSONObject("CP_TAG_FILTER").getJSONObject("DEFAULT_VALUE").getString("value"));
		assertEquals("box", data.getJSONObject("CP_TAG_FILTER").getJSONObject("CUSTOM_VALUE").getString("value"));
	}

	@Test
	public void tableViewReadsOnlyTheRowsItsCriteriaSelect() {
		// gw1's base table and its rolled-over table for the range, gw2's base table (no meta rows), gw3 with no table yet
		JSONObject connect = view("casb_103", 1, "");
		// Count 3 is alice from gw1's base table, dave from gw2 and carol from the rolled-over
		// table. bob is a GET and "old" lies outside the window.
		assertEquals(3, connect.getJSONObject("navigationObject").getInt("total_count"));
		assertEquals("alice dave carol", column(connect.getJSONArray("tableDataList"), "USER_NAME"));
		assertEquals(NOW - 3600, connect.getLong("reportsAvailableFrom"));
		JSONObject failed = view("casb_104", 1, ",\"SORT_DATA\":{\"SORT_COLUMN\":\"USER_NAME\",\"SORT_ORDER\":true}");
		// SORT_ORDER true sorts ascending; bob has status 503 and erin a failure reason.
		assertEquals("bob erin", column(failed.getJSONArray("tableDataList"), "USER_NAME"));
		// Descending order gives erin, bob; startValue 2 with rangeValue 1 returns the second row,
		// bob, so startValue counts from 1. total_count still reports both rows.
		JSONObject page = view("casb_104", 1, ",\"SORT_DATA\":{\"SORT_COLUMN\":\"USER_NAME\",\"SORT_ORDER\":false},\"PAGE_CRITERIA\":{\"rangeValue\":1,\"startValue\":2,\"totalCount\":2}");
		assertEquals("bob", column(page.getJSONArray("tableDataList"), "USER_NAME"));
		assertEquals(2, page.getJSONObject("navigationObject").getInt("total_count"));
		JSONObject search = view("casb_104", 1, ",\"SEARCH_DATA\":{\"CLIENT_FAILURE_REASON\":\"tls\"}");
		// The search term "tls" matches "TLS handshake failed" despite the different case.
		assertEquals("erin", column(search.getJSONArray("tableDataList"), "USER_NAME"));
		// an empty reputation filter filters nothing
		assertEquals(3, view("casb_103", 1, ",\"FILTER_DATA\":{\"REPUTATION_DATA\":{}}").getJSONObject("navigationObject").getInt("total_count"));
		// the upload view reads the file-upload tables, its tag criterion and its rule set (POST or PUT)
		assertEquals("frank", column(view("casb_709", 1, "").getJSONArray("tableDataList"), "USER_NAME"));
	}

	@Test
	public void viewOfGatewaysWithNoTableIsEmpty() {
		// Leaves only gw3, which has no table; the finally block restores gw1 and gw2 for the
		// other tests.
		console("sql DELETE FROM DspWgServerConfig WHERE SOURCE_ID <> 3");
		try {
			JSONObject empty = view("casb_103", 1, "");
			assertTrue(empty.getBoolean("tableNoData"));
			assertEquals(0, empty.getJSONObject("navigationObject").getInt("total_count"));
		} finally {
			console("sql INSERT INTO DspWgServerConfig (SOURCE_ID, SOURCE_NAME, ALIAS) VALUES (1, 'gw1', 'gw1'), (2, 'gw2', 'gw2')");
		}
	}

	@Test
	public void graphViewCountsByDomain() {
		// a.example counts alice and carol (2), d.example counts dave (1); bob's b.example is not
		// a CONNECT and is absent.
		JSONObject graph = view("casb_103", 2, "");
		assertEquals("[\"a.example\",\"d.example\"]", graph.getJSONObject("xAxis").getJSONArray("categories").toString());
		assertEquals("[2,1]", graph.getJSONArray("series").getJSONObject(0).getJSONArray("data").toString());
	}

	@Test
	public void csvExportWritesTheViewRows() throws Exception {
		// The export file goes in a fresh temporary directory, so the read below cannot pick up an
		// older file.
		Path file = Files.createTempDirectory("casb-export").resolve("connect.csv");
		call("getReportInputParams " + reportId("casb_103") + " null");
		// TABLE_LIST names only gw1's base table, so carol in the rolled-over table and everything
		// of gw2 are left out.
		String out = console("call CasbReportManager.exportView null null {\"VIEW_ID\":" + viewId("casb_103", 1) + ",\"FILE_FORMAT\":\"csv\",\"STORAGE_PATH\":\"" + file + "\",\"REPORT_INPUT\":"
				+ RANGE + ",\"TABLE_LIST\":[\"DspWgAuditData_1\"]}");
		assertFalse(out, out.contains("error:"));
		String csv = Files.readString(file);
		assertTrue(csv, csv.startsWith("Report,Connect Requests\n"));
		// Client IP and URL are empty because the inserted events never set them.
		assertTrue(csv, csv.contains("\nTime,User,Client IP,Method,Domain,URL,Status Code,Failure Reason,Gateway\n" + NOW + ",alice,,CONNECT,a.example,,200,,gw1\n"));
		assertFalse(csv, csv.contains("bob") || csv.contains("carol") || csv.contains("old"));
		// A graph view cannot be exported as CSV; the reply carries the refusal text.
		assertTrue(console("call CasbReportManager.exportView null null {\"VIEW_ID\":" + viewId("casb_103", 2) + ",\"FILE_FORMAT\":\"csv\",\"REPORT_INPUT\":" + RANGE + "}").contains("not supported for graph view"));
	}

	@Test
	public void demoDataOffAndOn() {
		// Without the demo property the reply is the text "null".
		assertEquals("null", console("call CasbReportManager.getDemoData {}").trim());
		System.setProperty("demo.isDemo", "true");
		try {
			JSONObject demo = call("getDemoData {}");
			assertEquals("true", demo.getString("isDemo"));
			assertEquals(1638297000L, demo.getJSONObject("TIME_PERIOD").getLong("TIME_FROM"));
			// A non-numeric end time makes the demo data come back as "null" again.
			System.setProperty("dsp.cp.demo.reports.totime", "soon");
			assertEquals("null", console("call CasbReportManager.getDemoData {}").trim());
		} finally {
			// Clears both properties so later tests see the non-demo behaviour.
			System.clearProperty("demo.isDemo");
			System.clearProperty("dsp.cp.demo.reports.totime");
		}
	}
}
