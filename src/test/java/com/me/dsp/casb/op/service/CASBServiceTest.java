/*
 * Tests the CloudProtection service start-up and the static maintenance steps on CASBService.
 * assertStarted checks the module registration, the singleton notifiers and trackers, the
 * ImplSwitcher adapter bindings, and the rows and tables seeded at start. It runs both before and
 * after a second start, so start must be repeatable without adding duplicates. The remaining tests
 * each alter one table or flag, call one CASBService method directly, and read the outcome back
 * through SQL or reflection. The stop test starts the service again at its end.
 */
package com.me.dsp.casb.op.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adventnet.mfw.HostConsole;
import com.manageengine.dsp.casb.utils.CasbQueryUtil;
import com.manageengine.dsp.casb.zcp.impl.base.*;
import com.manageengine.dsp.framework.component.base.ModuleInitializer;
import com.manageengine.dsp.framework.component.metracker.DspMeTrackerManager;
import com.manageengine.dsp.framework.component.notification.NotificationManager;
import com.manageengine.dsp.framework.policy.notification.DspPolicyNotification;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.me.dsp.casb.op.CasbTestBase;
import com.me.dsp.casb.op.component.base.CASBLicenseNotifier;
import com.me.dsp.casb.op.component.base.CASBPolicyNotification;
import com.me.dsp.casb.op.component.base.CASBProductNotification;
import com.me.dsp.casb.op.component.threat.data.mapdb.MapDBThreatContent;
import com.me.dsp.casb.op.metracker.CASBMETracker;
import com.me.dsp.casb.op.zcp.impl.op.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class CASBServiceTest extends CasbTestBase {

	private static void assertStarted() throws Exception {
		// Module id of the DspModules row found by its unique-value key; every registry below is
		// looked up with this id.
		Long moduleId = CasbQueryUtil.getUVHValues("DspModules", "DspModules:UNIQUE_ID:6");
		assertEquals("CloudProtection", ModuleInitializer.getInstance().getModuleName(moduleId));
		// assertSame requires the registered object to be the very singleton, not an equal copy.
		assertSame(CASBLicenseNotifier.getInstance(), ModuleInitializer.getInstance().getLicenseNotifier(moduleId));
		assertTrue(NotificationManager.getInstance().getModuleNotifications().contains(CASBProductNotification.getInstance()));
		assertSame(CASBMETracker.getInstance(), DspMeTrackerManager.getInstance().getMeTrackerObject(moduleId));
		assertTrue(DspPolicyNotification.getInstance().getPolicyNotificationListeners().contains(CASBPolicyNotification.getInstance()));
		// Each pair holds a base adapter class and the Op class that ImplSwitcher is expected to
		// hand out for it.
		Class<?>[][] adapters = {{AdapterCpServerUtilsBase.class, AdapterCpServerUtilsOp.class}, {AdapterCpWgSyncUtilBase.class, AdapterCpWgSyncUtilOp.class},
				{AdapterCpCrunchUtilBase.class, AdapterCpCrunchUtilOp.class}, {AdapterCpLicenseUtilBase.class, AdapterCpLicenseUtilOp.class},
				{AdapterCpServerCredentialBase.class, AdapterCpServerCredentialOp.class}, {AdapterCpAppManagerUtilBase.class, AdapterCpAppManagerUtilOp.class},
				{AdapterCpAgentUtilBase.class, AdapterCpAgentUtilOp.class}, {AdapterCpTechnicianAuditBase.class, AdapterCpTechnicianAuditOp.class},
				{AdapterCpNotificationBase.class, AdapterCpNotificationOp.class}, {AdapterCpPolicyBase.class, AdapterCpPolicyOp.class},
				{com.manageengine.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase.class, AdapterThreatFeedsOp.class}};
		// Checked apart from the loop through getNewInstance, and its expected class sits outside
		// the Op adapter package.
		assertTrue(ImplSwitcher.getNewInstance(com.manageengine.dsp.framework.zcp.impl.base.AdapterPolicy2DataManagerBase.class) instanceof com.me.dsp.casb.op.component.config.policy2.Policy2DataManager);
		for (Class<?>[] adapter : adapters) {
			// The base class's simple name is the failure message, so a failure names the binding
			// that is wrong.
			assertTrue(adapter[0].getSimpleName(), adapter[1].isInstance(ImplSwitcher.getInstance(adapter[0])));
		}
		// Start-up seeding means one default CA, one default CK certificate, the crunch table
		// under its lower-case name, no unique-crunch configs, and the migration flag set to true;
		// counts of exactly 1 also catch duplicate rows after a second start.
		assertEquals("1", sqlValue("select count(*) from DspWgCACertList where CA_NAME = 'ManageEngineSelfGeneratedCACertificate'"));
		assertEquals("1", sqlValue("select count(*) from DspWgCKCertList where IS_DEFAULT"));
		assertEquals("1", sqlValue("select count(*) from information_schema.tables where table_name = 'cpcrunch_0_0_0_0'"));
		assertEquals("0", sqlValue("select count(*) from CasbUCServerConfig"));
		assertEquals("true", sqlValue("select PARAM_VALUE from CasbSystemParams where PARAM_NAME = 'IS_NEW_CRUNCH_UPDATED'"));
	}

	private static Long urlFeedVersion() throws Exception {
		// Reads the private static field by reflection, and get(null) works because the field is
		// static.
		Field field = MapDBThreatContent.class.getDeclaredField("urlFullVersion");
		field.setAccessible(true);
		return (Long) field.get(null);
	}

	@Test
	public void startRegistersTheModuleAndASecondStartChangesNothing() throws Exception {
		assertStarted();
		HostConsole.SERVICE.start();
		// Waits for the threads that start launched, so the second assertStarted sees their
		// finished work.
		HostConsole.awaitStartThreads();
		assertStarted();
	}

	@Test
	public void crunchMigrationRunsOnlyWhileItsFlagIsUnset() throws Exception {
		// With the flag already true from start-up, the migration must leave this row in place.
		console("sql insert into CasbUCServerConfig (SOURCE_ID, TABLE_NAME) values (1, 'x')");
		CASBService.cpNewCrunch();
		assertEquals("1", sqlValue("select count(*) from CasbUCServerConfig"));
		// Once the flag reads 'false', cpNewCrunch empties CasbUCServerConfig and sets the flag
		// back to 'true'.
		console("sql update CasbSystemParams set PARAM_VALUE = 'false' where PARAM_NAME = 'IS_NEW_CRUNCH_UPDATED'");
		CASBService.cpNewCrunch();
		assertEquals("0", sqlValue("select count(*) from CasbUCServerConfig"));
		assertEquals("true", sqlValue("select PARAM_VALUE from CasbSystemParams where PARAM_NAME = 'IS_NEW_CRUNCH_UPDATED'"));
	}

	@Test
	public void appManagerResetFailsOnlyRunningReviews() {
		// Row 'aa' is RUNNING and must turn FAILED, while 'ab' is SUCCESS and must stay unchanged.
		console("sql insert into CASBDomainsReviewList (REVIEW_TYPE, REVIEW_STATUS) values ('aa', 'RUNNING'), ('ab', 'SUCCESS')");
		CASBService.appManagerReset();
		assertEquals("FAILED", sqlValue("select REVIEW_STATUS from CASBDomainsReviewList where REVIEW_TYPE = 'aa'"));
		assertEquals("SUCCESS", sqlValue("select REVIEW_STATUS from CASBDomainsReviewList where REVIEW_TYPE = 'ab'"));
	}

	@Test
	public void threatFeedVersionComesFromThreatFeedsOrIsMinusOne() throws Exception {
		// The loaded URL feed version is 7 here, and it becomes -1 once ThreatFeeds has no rows.
		console("sql update ThreatFeeds set FEED_CURRENT_FULL_VERSION = 7 where FEED_TYPE = 'URL'");
		CASBService.loadThreatFeedVerison();
		assertEquals(Long.valueOf(7), urlFeedVersion());
		console("sql delete from ThreatFeeds");
		CASBService.loadThreatFeedVerison();
		assertEquals(Long.valueOf(-1), urlFeedVersion());
	}

	@Test
	public void stopEndsTheDumpWorker() throws Exception {
		HostConsole.SERVICE.stop();
		// Stop must leave no live thread named Casb_DumpToDB.
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Casb_DumpToDB") && t.isAlive()));
		// Starts the service again so that it is running for later tests.
		HostConsole.SERVICE.start();
	}
}
