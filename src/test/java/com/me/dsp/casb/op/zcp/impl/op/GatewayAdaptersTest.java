/*
 * Tests the gateway adapters of the CASB Op layer, which are called either through console "call"
 * lines or directly through ImplSwitcher and the agent classes. setUp hooks one log handler onto
 * three loggers so that remote commands, TCP requests and server-removal notices all land in LOG.
 * It also starts the local agent download site and seeds gateways gw41 and gw42. Most checks
 * assert on the returned console text and on logged() lines, which match when one collected line
 * contains every given part. LOG and the seeded rows are shared by all tests in the class, so
 * credentials and tables written by one test stay visible to the next.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.mfw.AgentDownloadSite;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.component.crunch.uniquecrunch.CasbUCrunchUtil;
import com.manageengine.dsp.casb.constants.CasbPath;
import com.manageengine.dsp.casb.utils.CasbQueryUtil;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpCrunchUtilBase;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.me.dsp.casb.op.CasbTestBase;
import com.me.dsp.casb.op.component.agent.CasbAgentInstallerUtil;
import com.me.dsp.casb.op.component.agent.CasbAgentManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 48-54: the gateway adapters as the CASB core reaches them through ImplSwitcher and the console. */
public class GatewayAdaptersTest extends CasbTestBase {
	private static final List<String> LOG = new CopyOnWriteArrayList<>();
	/**
	 * Holds the loggers strongly; java.util.logging keeps loggers only weakly, so an unreferenced
	 * logger could be collected together with the handler added to it.
	 */
	private static final List<Logger> LOGGERS = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void setUp() throws Exception {
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				LOG.add(new java.util.logging.SimpleFormatter().formatMessage(r));
			}
			public void flush() {}
			public void close() {}
		};
		// One handler serves all three loggers, so every message lands in the same LOG.
		for (String name : new String[]{"CPLogger", "com.manageengine.dsp.framework.objects.remcom.RemComHandler", "com.manageengine.dsp.framework.component.notification.NotificationManager"}) {
			LOGGERS.add(Logger.getLogger(name));
			LOGGERS.get(LOGGERS.size() - 1).addHandler(handler);
		}
		// Starts the local download site only when none is set; the download test expects its URL
		// on 127.0.0.1.
		AgentDownloadSite.startIfUnset();
		// gw41 runs a 64-bit server OS and gw42 a 32-bit one, and the install test relies on that
		// difference; each gateway has an ENC_API_KEY that is passed to the installer.
		console("sql insert into DspWgServerConfig (SOURCE_ID, SOURCE_NAME, ALIAS, AGENT_UID, STATUS, HOST_OS, ENC_API_KEY) values (41, 'gw41.corp', 'gw41', 'uid-41', '5', 'Windows Server 2019 64-bit', 'k41'),"
				+ " (42, 'gw42.corp', 'gw42', 'uid-42', '0', 'Windows 7 32-bit', 'k42')");
	}

	private static boolean logged(String... parts) {
		return LOG.stream().anyMatch(l -> List.of(parts).stream().allMatch(l::contains));
	}

	private static String call(String line) {
		// Trimmed to drop the trailing newline of the console output.
		return console("call " + line).trim();
	}

	@Test
	public void serverUtilsNoticesTablesTimeAndStatus() throws Exception {
		assertEquals("true", call("AdapterCpServerUtilsBase.notifyGatewayServerDeletionToFW \"gw41\" 41"));
		// The removal notice carries the source id, the source name and module 6.
		assertTrue(LOG.toString(), logged("Server removed: 41 gw41.corp module 6"));
		console("sql insert into DspMetaTable values ('DspWgAuditData_41', 100, 200, 1, 9, 'DspWgAuditData_41_1', 'SUCCESS', false, true), ('DspWgAuditData_41', 300, 400, 10, 19, 'DspWgAuditData_41_2', 'SUCCESS', false, true)");
		// The range 150-250 overlaps the 100-200 table but not the 300-400 one.
		assertEquals("[DspWgAuditData_41_1]", call("AdapterCpServerUtilsBase.getMetaTableList 150 250 41 \"DspWgAuditData\""));
		assertEquals(java.util.TimeZone.getDefault().getID(), call("AdapterCpServerUtilsBase.getTechnicianTimeZone"));
		console("sql update DspSystemParams set PARAM_VALUE = 'dd/MM/yyyy' where PARAM_NAME = 'DATE_FORMAT'");
		assertEquals("dd/MM/yyyy", call("AdapterCpServerUtilsBase.getTechnicianDateFormat"));
		assertEquals("5", call("AdapterCpServerUtilsBase.getAdsStatusCodeFromFw \"gw41\""));
		// Creates both the audit and upload tables for source 41; the audit table then leads the
		// meta table list, ahead of the dated lookup table.
		call("AdapterCpServerUtilsBase.createReportsTable 41");
		assertEquals("2", sqlValue("select count(*) from information_schema.tables where table_name in ('dspwgauditdata_41', 'dspwgfileuploadauditdata_41')"));
		assertEquals("[DspWgAuditData_41, DspWgAuditData_41_1]", call("AdapterCpServerUtilsBase.getMetaTableList 150 250 41 \"DspWgAuditData\""));
	}

	@Test
	public void credentialsSavedReadBackAndValidated() throws Exception {
		// Domain source 90 is named CORP and has stored credentials dadmin/dpw, for the AUTH_TYPE
		// 1 case.
		console("sql insert into DspSources (SOURCE_ID, SOURCE_NAME, SOURCE_TYPE_ID) select 90, 'corp.local', SOURCE_TYPE_ID from DspSourceTypes where SOURCE_TYPE = 1");
		console("sql insert into DspDomainSource values (90, 'CORP', true)");
		console("sql insert into DspCredentials (SOURCE_ID, USER_NAME, PASSWORD) values (90, 'dadmin', 'dpw')");
		// AUTH_TYPE 2 stores the given user and password, which read back in clear text, and
		// registers gw41.corp as a type-2 source.
		call("AdapterCpServerCredentialBase.updateCred {\"IS_AUTHENTICATION_REQUIRED\":true,\"AUTH_TYPE\":2,\"USER_NAME\":\"admin@corp.local\",\"PASSWORD\":\"pw\"} \"gw41\"");
		JSONObject cred = new JSONObject(call("AdapterCpServerCredentialBase.credInfoAsJson \"gw41\""));
		assertTrue(cred.toString(), cred.getBoolean("IS_AUTHENTICATION_REQUIRED") && cred.getString("USER_NAME").equals("admin@corp.local") && cred.getString("PASSWORD").equals("pw"));
		assertEquals("gw41.corp", sqlValue("select s.SOURCE_NAME from DspSources s join DspSourceTypes t using (SOURCE_TYPE_ID) where SOURCE_ID = 41 and t.SOURCE_TYPE = 2"));
		// AUTH_TYPE 1 with a DOMAIN_ID takes the user, password and domain name from that domain
		// source.
		call("AdapterCpServerCredentialBase.updateCred {\"IS_AUTHENTICATION_REQUIRED\":true,\"AUTH_TYPE\":1,\"DOMAIN_ID\":90} \"gw41\"");
		cred = new JSONObject(call("AdapterCpServerCredentialBase.credInfoAsJson \"gw41\""));
		assertEquals(cred.toString(), "dadmin dpw CORP true", cred.get("USER_NAME") + " " + cred.get("PASSWORD") + " " + cred.get("DOMAIN_NAME") + " " + cred.get("IS_DOMAIN_AUTH_REQ"));
		assertEquals("true", call("AdapterCpServerCredentialBase.isAuthReq \"gw41\""));
		call("AdapterCpServerCredentialBase.updateCred {\"IS_AUTHENTICATION_REQUIRED\":false} \"gw41\"");
		assertEquals("false", call("AdapterCpServerCredentialBase.isAuthReq \"gw41\""));
		// Turning authentication off reduces the stored info to the flag and the source id.
		assertEquals("{\"IS_AUTHENTICATION_REQUIRED\":false,\"SOURCE_ID\":41}", call("AdapterCpServerCredentialBase.credInfoAsJson \"gw41\""));

		assertEquals("true", call("AdapterCpServerCredentialBase.validateCredentials \"admin@corp.local\" \"pw\" \"gw41.corp\" {}"));
		assertTrue(LOG.toString(), logged("\\\\gw41.corp", "/user:corp.local\\admin@corp.local", "ipconfig"));
		// With a DOMAIN_ID, the given user and password are ignored in favour of the domain's
		// stored ones.
		assertEquals("true", call("AdapterCpServerCredentialBase.validateCredentials \"ignored\" \"x\" \"gw41.corp\" {\"DOMAIN_ID\":90}"));
		assertTrue(LOG.toString(), logged("\\\\gw41.corp", "/user:CORP\\dadmin", "ipconfig"));
		// An unknown domain id returns error text that names it, rather than throwing.
		String out = call("AdapterCpServerCredentialBase.validateCredentials \"a\" \"b\" \"gw41.corp\" {\"DOMAIN_ID\":91}");
		assertTrue(out, out.startsWith("error") && out.contains("no domain source 91"));
	}

	private static String awaitDownload() throws InterruptedException {
		// Polls while the status reads "1", at most 100 times at 100 ms apart (about 10 seconds),
		// then returns the final status.
		for (int i = 0; i < 100 && call("AdapterCpAgentUtilBase.downloadStatus").equals("1"); i++) {
			Thread.sleep(100);
		}
		return call("AdapterCpAgentUtilBase.downloadStatus");
	}

	@Test
	public void agentDownloadChecksChecksum() throws Exception {
		String url = call("AdapterCpAgentUtilBase.getDownloadUrl");
		assertTrue(url, url.startsWith("http://127.0.0.1:"));
		byte[] installer = "installer bytes".getBytes();
		// Places the installer in the download site under the URL's last path segment, so the site
		// serves it.
		Files.write(new File(CasbPath.home + "download-site", url.substring(url.lastIndexOf('/') + 1)).toPath(), installer);
		// The expected SHA-256 is computed from different bytes, so the downloaded file fails the
		// check.
		System.setProperty("com.me.dsp.casb.gateway.checksum", DigestUtils.sha256Hex("other bytes"));
		call("AdapterCpAgentUtilBase.checkAndDownloadAgent");
		// After a mismatch the status ends at "3", no agent file is kept, and the download folder
		// is left empty.
		assertEquals("3", awaitDownload());
		assertFalse(new File(CasbAgentManager.agentFilePath()).exists());
		assertEquals(0, new File(CasbPath.agentDownloadFolder).list().length);
		// With the matching hash, the direct CasbAgentManager call ends at "2" and the agent file
		// holds the served bytes.
		System.setProperty("com.me.dsp.casb.gateway.checksum", DigestUtils.sha256Hex(installer));
		call("CasbAgentManager.downloadAgent");
		assertEquals("2", awaitDownload());
		assertEquals("installer bytes", Files.readString(new File(CasbAgentManager.agentFilePath()).toPath()));
	}

	@Test
	public void agentInstallUninstallServiceAndSync() throws Exception {
		// After Java and JSON escaping, the user name reaches the adapter as CORP\admin.
		call("AdapterCpServerCredentialBase.updateCred {\"IS_AUTHENTICATION_REQUIRED\":true,\"AUTH_TYPE\":2,\"USER_NAME\":\"CORP\\\\admin\",\"PASSWORD\":\"pw\"} \"gw41\"");
		call("AdapterCpServerCredentialBase.updateCred {\"IS_AUTHENTICATION_REQUIRED\":false} \"gw42\"");
		// InstallAgentJson is an inner class, so creating it needs an enclosing
		// CasbAgentInstallerUtil instance.
		CasbAgentInstallerUtil.InstallAgentJson json = new CasbAgentInstallerUtil().new InstallAgentJson();
		json.server_comm_url = "https://dsp.corp:8443";
		WebGateway gw41 = WebGatewayManager.getWebGatewayObjectByAlias("gw41");
		JSONObject result = CasbAgentInstallerUtil.installUninstallPackage(gw41, true, json);
		assertTrue(result.toString(), result.getBoolean("STATUS") && result.getString("MESSAGE").equals("fap_admin_gina_install_success"));
		// The install command logged for gw41 carries the UNC host, the agent file path, its API
		// key and the server URL.
		assertTrue(LOG.toString(), logged("\\\\gw41.corp", CasbAgentManager.agentFilePath(), "ENC_API_KEY=\"k41\"", "HOST_SERVER_URL=\"https://dsp.corp:8443\""));
		result = CasbAgentInstallerUtil.installUninstallPackage(gw41, false, json);
		assertTrue(result.toString(), result.getBoolean("STATUS") && result.getString("MESSAGE").equals("fap_admin_gina_uninstall_success"));
		try {
			// gw42 is 32-bit, so the install must throw, and the log check below confirms that no
			// remote command ran for it.
			CasbAgentInstallerUtil.installUninstallPackage(WebGatewayManager.getWebGatewayObjectByAlias("gw42"), true, json);
			fail("32-bit machine accepted");
		} catch (Exception e) {
			assertEquals("Not 64Bit Server", e.getMessage());
		}
		assertFalse(logged("\\\\gw42.corp", "/c"));
		// The machine description is passed as JSON text on the console line.
		JSONObject machine = new JSONObject("{\"SERVER_NAME\":\"gw41.corp\",\"IS_AUTHENTICATION_REQUIRED\":true,\"USER_NAME\":\"admin\",\"AGENT_ID\":7}");
		result = new JSONObject(call("CasbAgentInstallerUtil.agentServiceAction \"stop\" " + machine));
		// Stopping the agent reports SUCCESS, with STATUS 2 and the message AGENT_STOPPED.
		assertTrue(result.toString(), result.getBoolean("SUCCESS") && result.getInt("STATUS") == 2 && result.getString("MESSAGE").equals("AGENT_STOPPED"));
		assertEquals("true", call("CasbAgentInstallerUtil.syncDataToAgent " + machine + " {\"POLICY\":1} 12"));
	}

	@Test
	public void requestSyncAndDeleteServer() throws Exception {
		call("AdapterCpWgSyncUtilBase.requestSync \"gw41\"");
		// The requestSync payload carries server port 8443 and protocol https.
		assertTrue(LOG.toString(), logged("TcpClient - api/agent/webgateway/requestSync to gw41 : ", "\"SERVER_PORT\":8443", "\"SERVER_PROTOCOL\":\"https\""));
		call("AdapterCpWgSyncUtilBase.deleteServerSync \"gw41\"");
		// Polls the log, at most 50 times at 100 ms apart, since the delete request is expected to
		// arrive after the call returns.
		for (int i = 0; i < 50 && !logged("deleteServer to gw41"); i++) {
			Thread.sleep(100);
		}
		// The delete request sends only the gateway's AGENT_UID.
		assertTrue(LOG.toString(), logged("TcpClient - api/agent/webgateway/deleteServer to gw41 : {\"AGENT_UID\":\"uid-41\"}"));
	}

	@Test
	public void suggestedDefaultAndEnvironmentDomains() throws Exception {
		console("sql insert into CASBAuthorizedServices (SERVICE_NAME) values ('office.com'), ('e.example.com')");
		console("sql insert into CASBBannedServices (SERVICE_NAME) values ('mega.nz')");
		// Type "AA" and type "ab" each have their own list of default domains.
		assertEquals("outlook.com,google.com,salesforce.com,zoom.us,slack.com,github.com", call("AdapterCpAppManagerUtilBase.suggestDefaultDomains \"AA\""));
		assertEquals("thepiratebay.org,1337x.to,wetransfer.com", call("AdapterCpAppManagerUtilBase.suggestDefaultDomains \"ab\""));
		// With no crunch data yet, no environment domains are suggested.
		assertEquals("", call("AdapterCpAppManagerUtilBase.suggestEnvDomains \"CASBAuthorizedServices\""));
		Long wsHost = CasbQueryUtil.getUVHValues("CasbUniqueCrunchBy", "CasbUniqueCrunchBy:UNIQUE_CRUNCH_BY_ID:casb_1");
		// Creates two crunch tables, for times 1000 and 2000; only the later one is expected to
		// feed suggestions, so old.example.com never appears.
		String old = CasbUCrunchUtil.createUniqueCrunchTable("CpCrunch", 0L, wsHost, 2L, 1000L);
		String latest = CasbUCrunchUtil.createUniqueCrunchTable("CpCrunch", 0L, wsHost, 2L, 2000L);
		console("sql insert into " + old + " (SERVICE_NAME, MIN_REPUTATION, FINAL_IS_AUTHORIZED, FINAL_IS_BANNED, HIT_COUNT) values ('old.example.com', 90, 0, 0, 1)");
		console("sql insert into " + latest + " (SERVICE_NAME, MIN_REPUTATION, FINAL_IS_AUTHORIZED, FINAL_IS_BANNED, HIT_COUNT) values ('a.example.com', 80, 0, 0, 5), ('b.example.com', 90, 0, 0, 9),"
				+ " ('c.example.com', 20, 0, 0, 3), ('d.example.com', 80, 1, 0, 7), ('e.example.com', 80, 0, 0, 8), ('f.example.com', 50, 0, 0, 4)");
		// Among the latest rows, d is already marked authorized and e is already listed in
		// CASBAuthorizedServices, while c at 20 and f at 50 are left out; that leaves b
		// (reputation 90, 9 hits) ahead of a (80, 5 hits).
		assertEquals("b.example.com,a.example.com", call("AdapterCpAppManagerUtilBase.suggestEnvDomains \"CASBAuthorizedServices\""));
		// For banned services only c.example.com, at reputation 20, is suggested; f at 50 appears
		// in neither list.
		assertEquals("c.example.com", call("AdapterCpAppManagerUtilBase.suggestEnvDomains \"CASBBannedServices\""));
	}

	@Test
	public void crunchAndReportGraph() throws Exception {
		AdapterCpCrunchUtilBase crunch = ImplSwitcher.getInstance(AdapterCpCrunchUtilBase.class);
		// The crunch call is expected to log its target table, its source tables and the source
		// id.
		crunch.crunch(41L, List.of("DspWgAuditData_41"), "CpCrunch_41_1_2_1000", "DspWgAuditData", "SERVICE_NAME", 1000L, 2000L, 2L, 600301L);
		assertTrue(LOG.toString(), logged("crunch CpCrunch_41_1_2_1000 from [DspWgAuditData_41] for source 41"));
		HashMap<String, Object> criteria = new HashMap<>(java.util.Map.of("SOURCE_ID", 41));
		// For source 41 with a null third argument, the report graph comes back empty and the
		// criteria map is logged.
		assertTrue(crunch.getReportGraph(new com.manageengine.dsp.casb.framework.dashboard.CasbFWDashboardReportView(), criteria, null).isEmpty());
		assertTrue(LOG.toString(), logged("getReportGraph {SOURCE_ID=41}"));
	}
}
