/*
 * Checks licence enforcement, disabled-gateway reporting, click tracking and technician auditing
 * through console calls, then reads the resulting rows back with sqlValue. The four gateways are
 * inserted once and shared by every test in the class, so each assertion is written to hold
 * whichever test runs first.
 */
package com.me.dsp.casb.op.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.manageengine.dsp.framework.component.base.ModuleInitializer;
import com.manageengine.dsp.framework.component.base.LicenseNotifier;
import com.me.dsp.casb.op.CasbTestBase;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 44-47: licence on the free edition, disabled servers, tracker clicks, technician audit. */
public class LicenseTrackerAuditTest extends CasbTestBase {

	/**
	 * JUnit runs the inherited startModule before this method, so these rows land in the freshly
	 * reset database.
	 */
	@BeforeClass
	public static void gateways() {
		console("sql insert into DspWgServerConfig (SOURCE_ID, ALIAS, IS_ENABLED) values (101, 'gw1', true), (102, 'gw2', false), (103, 'gw3', true), (104, 'gw4', true)");
	}

	@Test
	public void freeEditionKeepsTwoEnabledGateways() throws Exception {
		LicenseNotifier notifier = ModuleInitializer.getInstance().getLicenseNotifier(Long.valueOf(sqlValue("select UNIQUE_ID from DspModules where MODULE_ID = 6")));
		assertTrue(notifier.updateLicense());
		// the first two enabled in order stay; the disabled gw2 takes no place
		assertEquals("gw1,gw3", sqlValue("select string_agg(ALIAS, ',' order by CONFIG_ID) from DspWgServerConfig where IS_ENABLED"));
		// Expected state: two free slots, both in use, after gw4, the third enabled gateway, lost
		// its enabled flag.
		assertEquals("LicenseDetails{moduleId=6, type=COUNT, freeOrTrial=2, purchased=null, complementary=null, inUse=2}", notifier.getLicenseDetial().toString());
		// With both free slots taken, the adapter refuses to allow one more enabled gateway.
		assertEquals("false", console("call AdapterCpLicenseUtilBase.canAddOrEnabledOneMoreGatewayServer").trim());
	}

	@Test
	public void disabledServerDetails() {
		String out = console("call CASBProductNotification.getDisbaledServerDetails");
		// gw2 is reported by agentID 2, not by its SOURCE_ID 102.
		assertTrue(out, out.contains("{\"agentID\":2,\"agentName\":\"gw2\"}"));
		// Only gw1 is checked as absent, because gw4 may or may not already have been disabled by
		// the licence test.
		assertTrue(out, !out.contains("gw1"));
	}

	@Test
	public void reportAndDashboardClicksCounted() {
		// The leading space separates the JSON argument from the method name; the two %s slots
		// take the page name and the REPORT_ID.
		String report = " {\"url\":\"http://localhost:8080/webgateway/%s?REPORT_ID=%s\"}";
		console("call CASBMETracker.updateUrlsWithParams" + report.formatted("getReportInputParams", sqlValue("select REPORT_ID from DspReports where REPORT_NAME = 'casb_103'")));
		// The dashboard page id travels inside a JSON string nested in params, hence the doubled
		// escaping.
		console("call CASBMETracker.updateUrlsWithParams {\"url\":\"http://localhost:8080/webgateway/getDashBoardGraph\",\"params\":{\"jsonData\":\"{\\\"DASH_PAGE_ID\\\":\\\"2\\\"}\"}}");
		// a report with no feature and another page go uncounted
		console("call CASBMETracker.updateUrlsWithParams" + report.formatted("getReportInputParams", 999));
		console("call CASBMETracker.updateUrlsWithParams" + report.formatted("getServers", sqlValue("select REPORT_ID from DspReports where REPORT_NAME = 'casb_104'")));
		// Rows read FEATURE_ID:CLICK_COUNT. Only two of the four features rose to one, so neither
		// report 999 nor the getServers page added a click.
		assertEquals("6001:1,6002:0,6101:0,6102:1", sqlValue("select string_agg(FEATURE_ID || ':' || CLICK_COUNT, ',' order by FEATURE_ID) from DspMETrackerClicks"));
	}

	@Test
	public void technicianAuditEntries() {
		// Each call passes the audit JSON, then this URL argument, then the GENERAL category.
		String req = " {\"url\":\"http://localhost:8080/webgateway/saveServer\"} \"GENERAL\"";
		console("call AdapterCpTechnicianAuditBase.updateTechnicianAuditing {\"action\":\"Addition\",\"status\":\"Success\",\"message\":\"gw5 added\"}" + req);
		console("call AdapterCpTechnicianAuditBase.updateTechnicianAuditing {\"action\":\"Deletion\",\"status\":\"Failed\",\"message\":\"gw5 not deleted\"}" + req);
		console("call AdapterCpTechnicianAuditBase.updateTechnicianAuditing {\"action\":\"Modification\",\"status\":\"success\",\"message\":\"gw5 changed\"}" + req);
		// Rows are in insert order. Addition, Deletion and Modification store action ids 1, 6 and
		// 3. Failed gives severity 2, and the lowercase success still gives 1, the same as
		// Success. The URL keeps only its path.
		assertEquals("6 1 1 gw5 added admin /webgateway/saveServer|6 6 2 gw5 not deleted admin /webgateway/saveServer|6 3 1 gw5 changed admin /webgateway/saveServer",
				sqlValue("select string_agg(concat_ws(' ', MODULE_ID, ACTION_ID, SEVERITY, MESSAGE, TECHNICIAN, URL), '|' order by AUDIT_ID) from InternalAuditLog"));
	}
}
