/*
 * Asks the UI table classes for rows the way the host UI does, with "table <name> <request JSON>".
 * That command prints one line per row followed by a "count: N" line. Filter and extra-value hooks
 * are run with "call", and rows are checked by "KEY=value" substrings. Tests that need a
 * threat-feed adapter are skipped through Assume when ImplSwitcher has none. All tests share one
 * database, so some first delete the table they count.
 */
package com.me.dsp.casb.op.component.embertable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.manageengine.dsp.casb.constants.CasbPath;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.me.dsp.casb.op.CasbTestBase;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

/** Jobs 21-29: the UI tables and their filter hooks, asked the way the host UI asks them. */
public class EmberTablesTest extends CasbTestBase {

	/** The rows a table command printed (without its count line). */
	private static List<String> rows(String out) {
		// String.split drops the trailing empty string, so "r1\nr2\ncount: 2\n" gives [r1, r2,
		// count: 2], and dropping the last element leaves the two rows.
		List<String> lines = Arrays.asList(out.split("\n"));
		return lines.subList(0, lines.size() - 1);
	}

	/**
	 * Uses the same split, whose last element is the count line.
	 */
	private static String count(String out) {
		String[] lines = out.split("\n");
		return lines[lines.length - 1];
	}

	/**
	 * Times are built relative to now, so expiry severities and "today" filters do not depend on
	 * the date the test runs.
	 */
	private static long now() {
		return System.currentTimeMillis();
	}

	@Test
	public void authorizedServicesArePagedSortedFilteredAndCounted() {
		console("sql insert into CASBAuthorizedServices (SERVICE_NAME, SERVICE_IP, PRIMARY_CATEGORY, REPUTATION) values"
				+ " ('b.example.org', '10.0.0.2', 3, 80), ('a.example.org', '10.0.0.1', null, 60), ('c.example.org', '10.0.0.3', 3, 90)");
		// Descending order is c, b, a. START_INDEX 2 with RANGE 1 returns only b, so the index
		// counts from one, while the count line still reports all three rows.
		String out = console("table WgAuthorizedServicesEmberTable {\"SORT_DATA\":{\"sortColumn\":\"SERVICE_NAME\",\"sortOrder\":\"desc\"},\"START_INDEX\":2,\"RANGE\":1}");
		assertEquals(1, rows(out).size());
		assertTrue(out, rows(out).get(0).contains("SERVICE_NAME=b.example.org"));
		assertEquals("count: 3", count(out));
		// Filter value -1 selects rows with no primary category, which is only a.example.org.
		out = console("table WgAuthorizedServicesEmberTable {\"FILTER_DATA\":{\"value\":\"-1\"}}");
		assertTrue(out, rows(out).size() == 1 && out.contains("a.example.org") && out.endsWith("count: 1\n"));
		out = console("table WgAuthorizedServicesEmberTable {\"FILTER_DATA\":{\"value\":3},\"SEARCH_DATA\":{\"SERVICE_IP\":\"0.3\"}}");
		assertTrue(out, rows(out).size() == 1 && out.contains("c.example.org") && out.endsWith("count: 1\n"));

		console("sql insert into CASBDomainsReviewList (REVIEW_ID, REVIEW_TYPE, REVIEW_STATUS, FAILURE_REASON) values (41, 'aa', 'FAILED', 'no feed')");
		out = console("call AppAuthorizedEmberUtil.getReviewStatus {\"reviewId\":\"41\"}");
		assertTrue(out, out.contains("\"REVIEW_STATUS\":\"FAILED\"") && out.contains("\"FAILURE_REASON\":\"no feed\""));
		// An unknown review id prints an empty object.
		assertEquals("{}\n", console("call AppAuthorizedEmberUtil.getReviewStatus {\"reviewId\":\"42\"}"));
	}

	@Test
	public void authorizedCategoriesForUi() {
		// Skipped unless a threat-feed adapter is registered.
		Assume.assumeNotNull(ImplSwitcher.getInstance(AdapterThreatFeedsBase.class));
		console("sql insert into CASBAuthorizedServices (SERVICE_NAME, PRIMARY_CATEGORY) values ('cat.example.org', 7), ('none.example.org', null)");
		String out = console("call AppAuthorizedEmberUtil.getCategoriesForUI {} {\"FILTER_DATA\":{\"value\":\"7\"}}");
		// The options hold "all", -1 for uncategorised and the stored category 7, and the
		// request's filter is echoed as the selected value.
		assertTrue(out, out.contains("value=all") && out.contains("value=-1") && out.contains("value=7"));
		assertTrue(out, out.contains("selectedValue={\"value\":\"7\"}") && out.contains("is_threatConf=false"));
	}

	@Test
	public void bannedServicesAndReviewMode() {
		console("sql insert into CASBBannedServices (SERVICE_NAME, SERVICE_IP) values ('bad.example.org', '10.1.0.1'), ('worse.example.org', '10.1.0.2')");
		console("sql insert into CASBDomainsReview (REVIEW_ID, SERVICE_NAME, PRIMARY_CATEGORY) values (51, 'r1.example.org', 2), (51, 'r2.example.org', null), (52, 'other.example.org', 2)");
		String out = console("table WgBannedServicesEmberTable {}");
		// Without a reviewId the table lists CASBBannedServices.
		assertTrue(out, rows(out).size() == 2 && out.contains("bad.example.org") && out.endsWith("count: 2\n"));
		// With reviewId 51 the table lists only review 51's rows from CASBDomainsReview, so review
		// 52 is not counted.
		out = console("table WgBannedServicesEmberTable {\"reviewId\":\"51\",\"SORT_DATA\":{\"sortColumn\":\"SERVICE_NAME\",\"sortOrder\":\"desc\"}}");
		assertTrue(out, rows(out).get(0).contains("r2.example.org") && rows(out).get(1).contains("r1.example.org"));
		assertEquals("count: 2", count(out));
		out = console("table WgBannedServicesEmberTable {\"reviewId\":\"51\",\"FILTER_DATA\":{\"value\":\"2\"}}");
		// r2 has no category, so filter 2 keeps only r1.
		assertTrue(out, rows(out).size() == 1 && out.contains("r1.example.org") && out.endsWith("count: 1\n"));
	}

	@Test
	public void caListWithMappedGatewaysAndExpirySeverity() {
		// Both tables are emptied first because the CA rows are counted and the gateways are
		// grouped per CA.
		console("sql delete from DspWgCACertList");
		console("sql delete from DspWgServerConfig");
		console("sql insert into DspWgCACertList (CA_ID, CA_NAME, CA_KEYSIZE, CA_SIGNATURE_ALGO_OBJ, CA_EXPIRY_DATE) values"
				+ " (901, 'Soon CA', 2048, 'SHA256withRSA', " + (now() + 5 * 86400000L) + "), (902, 'Later CA', 4096, 'SHA512withRSA', " + (now() + 20 * 86400000L) + ")");
		console("sql insert into DspWgServerConfig (SOURCE_ID, ALIAS, CA_ID) values (21, 'gwa', 901), (22, 'gwb', 901), (23, 'gwc', 902)");
		String out = console("table WgCaListEmberTable {\"SORT_DATA\":{\"sortColumn\":\"CA_NAME\",\"sortOrder\":\"asc\"}}");
		assertEquals("count: 2", count(out));
		String later = rows(out).get(0), soon = rows(out).get(1);
		// 20 days to expiry gives severity 1. AGENT_LIST holds the aliases of the gateways whose
		// CA_ID points at this CA.
		assertTrue(out, later.contains("CA_CERT_NAME=Later CA") && later.contains("AGENT_LIST=[gwc]") && later.contains("SEVERITY=1") && later.contains("CA_KEYSIZE=4096"));
		// 5 days to expiry gives severity 0, and both gwa and gwb map to CA 901.
		assertTrue(out, soon.contains("AGENT_LIST=[gwa, gwb]") && soon.contains("SEVERITY=0"));
	}

	@Test
	public void ckListWithCertTypeFilter() {
		// Only non-default certificates are removed, so the default row stays for the filter-true
		// check.
		console("sql delete from DspWgCKCertList where not IS_DEFAULT");
		console("sql insert into DspWgCKCertList (ALIAS, CERT_NAME, CERT_SERIAL_NUM, BEGINS_ON_M1, EXPIRES_ON_M1, IS_DEFAULT, IS_DELETED) values"
				+ " ('u1', 'User One', '01', 0, " + (now() + 100 * 86400000L) + ", false, false),"
				+ " ('u2', 'User Two', '02', 0, " + (now() - 86400000L) + ", false, false), ('u3', 'User Gone', '03', 0, 0, false, true)");
		String out = console("table WgCkListEmberTable {\"FILTER_DATA\":{\"value\":false},\"SORT_DATA\":{\"sortColumn\":\"ALIAS\",\"sortOrder\":\"asc\"}}");
		assertEquals("count: 2", count(out));
		// u1 expires in 100 days, giving severity -1; a user certificate shows IS_DEFAULT as
		// "User"; u3 is left out as deleted.
		assertTrue(out, rows(out).get(0).contains("ALIAS=u1") && rows(out).get(0).contains("IS_DEFAULT=User") && rows(out).get(0).contains("SEVERITY=-1"));
		// u2 expired a day ago, giving severity 0.
		assertTrue(out, rows(out).get(1).contains("ALIAS=u2") && rows(out).get(1).contains("SEVERITY=0"));
		out = console("table WgCkListEmberTable {\"FILTER_DATA\":{\"value\":true}}");
		assertTrue(out, rows(out).size() == 1 && out.contains("IS_DEFAULT=Default") && out.endsWith("count: 1\n"));
		out = console("table WgCkListEmberTable {\"SEARCH_DATA\":{\"CERT_NAME\":\"Two\"}}");
		assertTrue(out, rows(out).size() == 1 && out.contains("ALIAS=u2") && out.endsWith("count: 1\n"));
		out = console("call CkEmberUtil.getCertTypesForUI {} {\"FILTER_DATA\":{\"value\":false}}");
		assertTrue(out, out.contains("value=true") && out.contains("OBJECT_NAME=User, value=false") && out.contains("selectedValue={\"value\":false}"));
	}

	@Test
	public void ckListSavesTheDefaultKeystoreFirstWhenItIsNotOnDisk() {
		File keystore = new File(CasbPath.conf, "client.keystore");
		// Removes the keystore file and the default row, so listing default certificates has to
		// recreate both.
		keystore.delete();
		console("sql delete from DspWgCKCertList where IS_DEFAULT");
		String out = console("table WgCkListEmberTable {\"FILTER_DATA\":{\"value\":true}}");
		// The keystore file exists again after a single listing.
		assertTrue(keystore.exists());
		assertTrue(out, rows(out).size() == 1 && out.contains("IS_DEFAULT=Default") && out.endsWith("count: 1\n"));
	}

	@Test
	public void ccListWithHostSearchAndTrustedCa() {
		console("sql insert into DspWgCKCertList (ALIAS, CERT_NAME, IS_DEFAULT) values ('ca1', 'CN=Corp Issuing CA', false)");
		console("sql insert into DspWgClientCertList (ALIAS, HOST, CERT_NAME, ISSUER, EXPIRES_ON) values"
				+ " ('c1', 'mail.corp.example', 'Mail client', 'CN=Corp Issuing CA', " + now() + "),"
				+ " ('c2', 'files.corp.example', 'Files client', 'CN=Unknown CA', " + now() + "), ('c3', 'other.example', 'Other', null, null)");
		// The search "CORP" matches the lowercase corp hosts, so it ignores case; c3 does not
		// match the search.
		String out = console("table WgCcListEmberTable {\"SEARCH_DATA\":{\"HOST\":\"CORP\"},\"SORT_DATA\":{\"sortColumn\":\"ALIAS\",\"sortOrder\":\"asc\"}}");
		assertEquals("count: 2", count(out));
		// c1's issuer equals ca1's CERT_NAME, so c1 shows that CA as TRUSTED_CA with severity 3.
		assertTrue(out, rows(out).get(0).contains("TRUSTED_CA=CN=Corp Issuing CA") && rows(out).get(0).contains("SEVERITY=3"));
		assertTrue(out, rows(out).get(1).contains("ALIAS=c2") && rows(out).get(1).contains("SEVERITY=0"));
		out = console("call CcEmberUtil.setAdditionalValues {\"SEARCH_DATA\":{\"HOST\":\"CORP\"}} {\"tableHeadingList\":[{\"column_value\":\"HOST\"},{\"column_value\":\"ALIAS\"}]}");
		// The search value is copied into the matching heading, and the flag is false because c2
		// has no trusted CA.
		assertTrue(out, out.contains("{search_value=CORP, column_value=HOST}") && out.contains("isTrustedCaFoundForAllEntries=false"));
		console("table WgCcListEmberTable {\"SEARCH_DATA\":{\"HOST\":\"mail\"}}");
		// Called with an empty request, the hook still reports on the last listing (the mail host
		// only), so the flag carries over between calls.
		assertTrue(console("call CcEmberUtil.setAdditionalValues {} {}").contains("isTrustedCaFoundForAllEntries=true"));
	}

	@Test
	public void gatewayServersWithStatusAndTimes() {
		long synced = now() - 60000;
		// The table is emptied first so that only p1 and p2 are listed and counted.
		console("sql delete from DspWgServerConfig");
		console("sql insert into DspWgServerConfig (SOURCE_ID, SOURCE_NAME, ALIAS, PROXY_PORT, HOST_OS, STATUS, IS_ENABLED, LAST_SYNC_TIME, DATA_RCVD_TIME) values"
				+ " (31, 'proxy1.local', 'p1', 3128, 'Linux', '0', true, " + synced + ", 1700000100000), (32, 'proxy2.local', 'p2', 8080, 'Windows', '1', false, " + now() + ", null)");
		String out = console("table WgServersEmberTable {}");
		assertEquals("count: 2", count(out));
		String p1 = rows(out).get(0), p2 = rows(out).get(1);
		// SERVER joins the source name and the port. Status '0' is shown as Running with severity
		// 0.
		assertTrue(out, p1.contains("SERVER=proxy1.local : 3128") && p1.contains("STATUS=Running") && p1.contains("SEVERITY=0") && p1.contains("ENABLED_STATUS=true"));
		// The last sync time is shown through the same date formatter the table uses.
		assertTrue(out, p1.contains("LAST_SYNC_TIME=" + com.manageengine.dsp.casb.utils.CasbCommonUtils.convertToDateStr(synced)));
		// Status '1' is shown as "Agent stopped" with severity 2 and an action link. A null
		// DATA_RCVD_TIME is shown as "-".
		assertTrue(out, p2.contains("STATUS=Agent stopped") && p2.contains("SEVERITY=2") && p2.contains("link_type=action") && p2.contains("ENABLED_STATUS=false") && p2.contains("LAST_EVENT_TIME=-"));
	}

	@Test
	public void serverLogsByGatewayTimePeriodAndSearch() {
		console("sql insert into DspWgServerLogs (SOURCE_ID, ALIAS, LOGGED_TIME, STATUS, STATUS_CODE) values"
				+ " (41, 'l1', " + now() + ", 'Running', 0), (41, 'l1', " + (now() - 3 * 86400000L) + ", 'Agent stopped', 1), (42, 'l2', " + now() + ", 'Running', 0)");
		// The gateway may be given as a string or, in the next request, as a number; either way
		// l2's logs are excluded.
		String out = console("table WgServerLogsET {\"SELECTED_GATEWAY\":{\"value\":\"41\"}}");
		assertTrue(out, rows(out).size() == 2 && !out.contains("l2") && out.endsWith("count: 2\n"));
		out = console("table WgServerLogsET {\"SELECTED_GATEWAY\":{\"value\":41},\"TIME_PERIOD\":{\"value\":\"today\"}}");
		// "today" drops the log from three days ago.
		assertTrue(out, rows(out).size() == 1 && out.contains("STATUS=Running") && out.endsWith("count: 1\n"));
		out = console("table WgServerLogsET {\"SELECTED_GATEWAY\":{\"value\":\"all\"},\"TIME_PERIOD\":{\"value\":\"last_7_days\"},\"SEARCH_DATA\":{\"STATUS\":\"stopped\"}}");
		// The "all" gateway value includes l2, but the status search narrows the result to the
		// stopped entry.
		assertTrue(out, rows(out).size() == 1 && out.contains("STATUS_CODE=1") && out.endsWith("count: 1\n"));
	}

	@Test
	public void sourcesBySourceType() {
		// Two sources are added under SOURCE_TYPE 2 through a cross join with a VALUES list;
		// corp.example goes under type 1.
		console("sql insert into DspSources (SOURCE_NAME, SOURCE_TYPE_ID) select n, SOURCE_TYPE_ID from DspSourceTypes, (values ('alpha'), ('beta')) v(n) where SOURCE_TYPE = 2");
		console("sql insert into DspSources (SOURCE_NAME, SOURCE_TYPE_ID) select 'corp.example', SOURCE_TYPE_ID from DspSourceTypes where SOURCE_TYPE = 1");
		String out = console("table CpSourcesEmberTable {\"source_type_id\":2,\"SORT_DATA\":{\"sortColumn\":\"SOURCE_NAME\",\"sortOrder\":\"desc\"}}");
		assertTrue(out, rows(out).size() == 2 && rows(out).get(0).contains("beta") && out.endsWith("count: 2\n"));
		// The search "ALP" finds "alpha", so source search ignores case.
		out = console("table CpSourcesEmberTable {\"source_type_id\":2,\"SEARCH_DATA\":{\"SOURCE_NAME\":\"ALP\"}}");
		assertTrue(out, rows(out).size() == 1 && out.contains("alpha") && out.endsWith("count: 1\n"));
	}

	@Test
	public void cloudappFiltersAndReportGroups() {
		console("sql delete from DspWgServerConfig");
		console("sql insert into DspWgServerConfig (SOURCE_ID, ALIAS) values (61, 'c1')");
		// Source 61 has two type-1 tables with BY_ID 1 (floors 100 and 200), type-2 and type-3
		// tables, and one table with BY_ID 2.
		console("sql insert into CasbUniqueCrunchTable (TABLE_NAME, TABLE_PREFIX, SOURCE_ID, UNIQUE_CRUNCH_BY_ID, UNIQUE_CRUNCH_TYPE_ID, TIME_FLOOR) values"
				+ " ('CpCrunch_61_1_1_100', 'CpCrunch', 61, 1, 1, 100), ('CpCrunch_61_1_1_200', 'CpCrunch', 61, 1, 1, 200),"
				+ " ('CpCrunch_61_1_2_0', 'CpCrunch', 61, 1, 2, 0), ('CpCrunch_61_1_3_0', 'CpCrunch', 61, 1, 3, 0), ('CpCrunch_61_2_1_0', 'CpCrunch', 61, 2, 1, 0)");
		String out = console("call CloudappEmberUtil.getCloudappFilters {} {\"crunchByTypeId\":1,\"SERVER_ID_OBJ\":{\"value\":61}}");
		assertTrue(out, out.contains("\"serverID\":61") && out.contains("{\"OBJECT_NAME\":\"c1\",\"value\":61}"));
		assertTrue(out, out.contains("\"selectedValue\":{\"period\":\"dsp.webgateway.cloudapp.All_time\",\"OBJECT_NAME\":\"dsp.webgateway.cloudapp.upto"));
		// Of the type-1 tables only the later floor, 200, is offered, and the table with BY_ID 2
		// is left out.
		assertTrue(out, out.contains("\"value\":\"CpCrunch_61_1_1_200\"") && !out.contains("CpCrunch_61_1_1_100") && !out.contains("CpCrunch_61_2_1_0"));
		assertTrue(out, out.contains("CpCrunch_61_1_2_0") && out.contains("dsp.webgateway.cloudapp.to") && out.contains("CpCrunch_61_1_3_0"));
		out = console("call CloudappEmberUtil.getCloudappFilters {} {\"crunchByTypeId\":1}");
		// With no server selected, the report list is read-only and the server id is 0.
		assertTrue(out, out.contains("\"availableReports\":{\"readOnly\":true}") && out.contains("\"serverID\":0"));
		out = console("call CloudappEmberUtil.getReportsJson \"2\"");
		assertTrue(out, out.startsWith("{\"groupBy\":{\"OBJECT_NAME\":\"Categories\",\"value\":2}"));
	}

	@Test
	public void cloudappTopCategoriesOfACrunchTable() {
		// Skipped unless a threat-feed adapter is registered.
		Assume.assumeNotNull(ImplSwitcher.getInstance(AdapterThreatFeedsBase.class));
		console("sql create table CpCrunch_71_1_2_0 (like CasbUCrunchTemplate including all)");
		// g % 7 gives categories 0 to 6 four rows each.
		console("sql insert into CpCrunch_71_1_2_0 (SERVICE_NAME, PRIMARY_CATEGORY) select 's' || g, g % 7 from generate_series(1, 28) g");
		// The extra rows raise category 3 to 6 rows and category 5 to 5 rows.
		console("sql insert into CpCrunch_71_1_2_0 (SERVICE_NAME, PRIMARY_CATEGORY) values ('x1', 3), ('x2', 3), ('x3', 5)");
		String out = console("call CloudappEmberUtil.getCloudappCategories {} \"CpCrunch_71_1_2_0\"");
		// The selected list starts with the two largest categories, 3 then 5.
		assertTrue(out, out.contains("\"selectedCategoryList\":[\"3\",\"5\""));
		// split gives one more piece than there are matches, so minus one counts the "is_visible"
		// keys, expected to be 12.
		assertTrue(out, out.contains("\"count\":6") && out.split("\"is_visible\"").length - 1 == 7 + 5);
		assertFalse(out, out.contains("\"null\""));
	}
}
