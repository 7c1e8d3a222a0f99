/*
 * Lifecycle service for the CloudProtection module. On start it looks up the module ID and
 * registers the module's license notifier, product notification, usage tracker and policy listener
 * with the framework. It then binds each adapter base class to its Op implementation, updates the
 * license and starts the event dump to the database. Last, it launches one-shot startup tasks,
 * each on its own thread, by naming a public static no-argument method of this class. Stop only
 * stops the event dump.
 */
package com.me.dsp.casb.op.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.common.CasbSecureParams;
import com.manageengine.dsp.casb.component.config.aa.AppManager;
import com.manageengine.dsp.casb.component.config.ca.CAManager;
import com.manageengine.dsp.casb.component.config.ca.CertManager;
import com.manageengine.dsp.casb.component.config.ck.CKManager;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.component.crunch.uniquecrunch.CasbUCrunchUtil;
import com.manageengine.dsp.casb.constants.enumeration.CasbSystemParams;
import com.manageengine.dsp.casb.constants.threat.ThreatFeedType;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.casb.utils.CasbQueryUtil;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCasbTempProcessBase;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpAgentUtilBase;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpAppManagerUtilBase;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpCrunchUtilBase;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpLicenseUtilBase;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpNotificationBase;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpPolicyBase;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpServerCredentialBase;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpTechnicianAuditBase;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpWgSyncUtilBase;
import com.manageengine.dsp.framework.component.base.ModuleInitializer;
import com.manageengine.dsp.framework.component.metracker.DspMeTrackerManager;
import com.manageengine.dsp.framework.component.notification.NotificationManager;
import com.manageengine.dsp.framework.policy.notification.DspPolicyNotification;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterPolicy2DataManagerBase;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.manageengine.dsp.framework.zcp.impl.op.AdapterServerUtilsOp;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.fap.common.server.util.CommonUtil;
import com.me.dsp.casb.op.component.base.CASBLicenseNotifier;
import com.me.dsp.casb.op.component.base.CASBPolicyNotification;
import com.me.dsp.casb.op.component.base.CASBProductNotification;
import com.me.dsp.casb.op.component.config.policy2.Policy2DataManager;
import com.me.dsp.casb.op.component.eventcollection.CasbDumpToDB;
import com.me.dsp.casb.op.component.threat.data.db.ThreatCategories;
import com.me.dsp.casb.op.component.threat.data.mapdb.MapDBThreatContent;
import com.me.dsp.casb.op.metracker.CASBMETracker;
import com.me.dsp.casb.op.zcp.impl.op.AdapterCpAgentUtilOp;
import com.me.dsp.casb.op.zcp.impl.op.AdapterCpAppManagerUtilOp;
import com.me.dsp.casb.op.zcp.impl.op.AdapterCpCrunchUtilOp;
import com.me.dsp.casb.op.zcp.impl.op.AdapterCpLicenseUtilOp;
import com.me.dsp.casb.op.zcp.impl.op.AdapterCpNotificationOp;
import com.me.dsp.casb.op.zcp.impl.op.AdapterCpPolicyOp;
import com.me.dsp.casb.op.zcp.impl.op.AdapterCpServerCredentialOp;
import com.me.dsp.casb.op.zcp.impl.op.AdapterCpServerUtilsOp;
import com.me.dsp.casb.op.zcp.impl.op.AdapterCpTechnicianAuditOp;
import com.me.dsp.casb.op.zcp.impl.op.AdapterCpWgSyncUtilOp;
import com.me.dsp.casb.op.zcp.impl.op.AdapterThreatFeedsOp;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CASBService implements Service {

	private static final Logger SERVICE_LOGGER = Logger.getLogger("CPLogger");

	@Override
	public void create(DataObject dataObject) {
		SERVICE_LOGGER.log(Level.INFO, "CASB Service - Creating...");
	}

	@Override
	public void destroy() {
		SERVICE_LOGGER.log(Level.INFO, "CASB Service - Destroying...");

	}

	@Override
	public void start() throws Exception {
		SERVICE_LOGGER.log(Level.INFO, "CASB Service - Starting...");
		// Every registration below takes this ID, so a failed lookup here stops start before
		// anything is registered.
		Long moduleID = CasbQueryUtil.getUVHValues("DspModules", "DspModules:UNIQUE_ID:6");
		ModuleInitializer.getInstance().initializeModule(moduleID, "CloudProtection");
		ModuleInitializer.getInstance().setLicenseNotifier(moduleID, CASBLicenseNotifier.getInstance());
		NotificationManager.getInstance().addModuleNotification(CASBProductNotification.getInstance());
		DspMeTrackerManager.getInstance().setMeTrackerObject(moduleID, CASBMETracker.getInstance());
		DspPolicyNotification.getInstance().addPolicyNotificationListener(CASBPolicyNotification.getInstance());
		// The adapters are bound before any background task is launched, so those tasks start with
		// the bindings already in place.
		subscribeImplClasses();
		CASBLicenseNotifier.getInstance().updateLicense();
		CasbDumpToDB.getInstance().start();
		CasbSecureParams.getDSPKey();
		// Each call returns once its thread starts, so start does not wait for these tasks. They
		// may run in any order, and a failure in one is logged on its own thread without affecting
		// the others.
		callMethodInThread("appManagerReset");
		callMethodInThread("copyClientKeystore");
		callMethodInThread("loadThreatFeedVerison");
		callMethodInThread("loadDSPServerName");
		callMethodInThread("createDefaultCACertificate");
		callMethodInThread("syncAgent");		
		// update Crunch Table
		callMethodInThread("cpNewCrunch");
		
		SERVICE_LOGGER.log(Level.INFO, "CASB Service - Started....");
	}

	/**
	 * The subscriptions share one try, so a failure skips every subscription after it; only the
	 * reflective load below has a try of its own.
	 */
	private static void subscribeImplClasses() {

		try {
			ImplSwitcher.subscribe(AdapterCpServerUtilsBase.class, new AdapterCpServerUtilsOp());
			ImplSwitcher.subscribe(AdapterCpWgSyncUtilBase.class, new AdapterCpWgSyncUtilOp());
			ImplSwitcher.subscribe(AdapterCpCrunchUtilBase.class, new AdapterCpCrunchUtilOp());
			ImplSwitcher.subscribe(AdapterCpLicenseUtilBase.class, new AdapterCpLicenseUtilOp());
			ImplSwitcher.subscribe(AdapterCpServerCredentialBase.class, new AdapterCpServerCredentialOp());
			ImplSwitcher.subscribe(AdapterCpAppManagerUtilBase.class, new AdapterCpAppManagerUtilOp());
			ImplSwitcher.subscribe(AdapterCpAgentUtilBase.class, new AdapterCpAgentUtilOp());
			ImplSwitcher.subscribe(AdapterThreatFeedsBase.class, new AdapterThreatFeedsOp());
			// This class is resolved only at runtime, so if it is absent the exception is thrown
			// here and caught by its own try; the subscriptions after it still run.
			try {
				ImplSwitcher.subscribe(AdapterCasbTempProcessBase.class, (AdapterCasbTempProcessBase) Class.forName("com.manageengine.dsp.client.zcp.impl.op.AdapterCasbTempProcessOp").newInstance());
			} catch (Exception e) {
				SERVICE_LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
			}
			ImplSwitcher.subscribe(AdapterCpTechnicianAuditBase.class, new AdapterCpTechnicianAuditOp());
			ImplSwitcher.subscribe(AdapterCpNotificationBase.class, new AdapterCpNotificationOp());
			ImplSwitcher.subscribe(AdapterCpPolicyBase.class, new AdapterCpPolicyOp());
			ImplSwitcher.subscribe(AdapterPolicy2DataManagerBase.class, new Policy2DataManager());
		} catch (Exception e) {
			SERVICE_LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);		}

	}

	/**
	 * getMethod finds only public methods, and invoke(null) works only for static ones, so each
	 * task name must exactly match a public static no-argument method here, including its
	 * spelling. Any exception from the lookup or from the method itself is caught inside run and
	 * logged at INFO, so nothing escapes the thread. Each thread is named CASBService_ plus the
	 * method name, such as CASBService_syncAgent.
	 */
	private static void callMethodInThread(final String methodName) {
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Class<?> cls = CASBService.class;
						Class<?>[] argTypes = new Class[] {};
						Method method = cls.getMethod(methodName, argTypes);
						method.invoke(null);
					} catch (Exception e) {
						SERVICE_LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
					}
				}
			}, CASBService.class.getSimpleName() + "_" + methodName);
			thread.start();
		} catch (Exception e) {
			SERVICE_LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
	}

	public static void copyClientKeystore() {
		try {
			CKManager.getCkKsFromFS();
		} catch (Exception e) {
			SERVICE_LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
	}

	public static void loadDSPServerName() {
		try {
			AdapterServerUtilsOp.dspServerCanonicalName();
			AdapterServerUtilsOp.dspServerName();
		} catch (Exception e) {
			SERVICE_LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
	}

	public static void loadThreatFeedVerison() {
		// -1 stands for an unknown version and is kept when the ThreatFeeds table has no rows.
		Long urlFullVersion = -1L;
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ThreatFeeds", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Criteria urlFeedCrit = new Criteria(Column.getColumn("ThreatFeeds", "FEED_TYPE"), ThreatFeedType.URL.name(), QueryConstants.EQUAL);
				Row urlFeedRow = dataObject.getRow("ThreatFeeds", urlFeedCrit);
				urlFullVersion = (Long) urlFeedRow.get("FEED_CURRENT_FULL_VERSION");
			}
		} catch (Exception e) {
			urlFullVersion = -1L;
		} finally {
			// Set in finally, so both holders always receive the same value, whether it came from
			// the database or from the fallback.
			MapDBThreatContent.setCurrentVersion(ThreatFeedType.URL, urlFullVersion);
			ThreatCategories.setCurrentVersion(ThreatFeedType.URL, urlFullVersion);
		}
	}

	public static void syncAgent() {
		WebGatewayManager.syncAgent();
	}

	public static void appManagerReset() {
		AppManager.setRunningReviewsAsFailed();
	}

	public static void createDefaultCACertificate() {
		
		try {
			// The duplicate check uses the name in the returned defaults, so a CA already created
			// under that name on an earlier start is not created again.
			JSONObject defaultCACertJson = CAManager.getInstance().getDefaultValuesForNewCA("ManageEngineSelfGeneratedCACertificate");
			if( CAManager.isDupCaName(defaultCACertJson) == false) {
				SERVICE_LOGGER.log(Level.INFO, "CASB Service - createDefaultCACertificate - Creating Default Certificate...");
				CertManager cacert = new CertManager();
				// The keystore is created from the same defaults before the CA certificate is
				// made, and only the certificate built by createCACert is saved to the database.
				cacert.createCertKeystore(defaultCACertJson);
				Long caID = CAManager.addCAEntryinDB(cacert.createCACert(defaultCACertJson));
				SERVICE_LOGGER.log(Level.INFO, "CASB Service - createDefaultCACertificate - Successfully created Default CA Certificate with id - {0}", new Object[] {caID});
			} else {
				SERVICE_LOGGER.log(Level.INFO, "CASB Service - createDefaultCACertificate - Default CA certificate already present, Skiping Default Certificate Creation");
			}
		} catch (Exception e) {
			// Any failure is only logged, so the next start repeats the duplicate check and the
			// creation.
			SERVICE_LOGGER.log(Level.INFO, "CASB Service - createDefaultCACertificate -Exception", e);
		}
	}

	@Override
	public void stop() throws Exception {
		SERVICE_LOGGER.log(Level.INFO, "CASB Service - Stopping...");
		// The module and adapter registrations made in start are not undone here.
		CasbDumpToDB.getInstance().stop();
		SERVICE_LOGGER.log(Level.INFO, "CASB Service - Stopped....");
	}

	public static void cpNewCrunch() throws Exception {

		// The system flag makes this run once. It is set only at the end, so an exception anywhere
		// before that leaves it unset and the whole step runs again on the next start, where it is
		// caught and logged by the thread that runs it.
		if (!Boolean.valueOf(CasbCommonUtils.getSysParams(CasbSystemParams.IS_NEW_CRUNCH_UPDATED, false))) {
			String customPrefix = "CpCrunch";
			String tableSuffix = "0_0_0_0";
			// The check uses the name CpCrunch_0_0_0_0, built from the same prefix and the four
			// zero IDs passed to the create call, so an existing table is not created twice.
			if (!DBUtils.isTableExists(customPrefix+"_"+tableSuffix)) {
				String newTableName = CasbUCrunchUtil.createUniqueCrunchTable(customPrefix, 0L, 0L, 0L, 0L);
				SERVICE_LOGGER.log(Level.INFO, newTableName+" created ");
			}
			// A null value with NOT_EQUAL selects every row whose UNIQUE_ID is not null.
			Criteria crit = new Criteria(new Column("CasbUCServerConfig", "UNIQUE_ID"), null, QueryConstants.NOT_EQUAL);
			// Removes the stored server config rows before the flag is set, so a repeat run after
			// a failure deletes them again.
			DBUtils.getPersistence().delete(crit);
			CasbCommonUtils.updateSysParams(CasbSystemParams.IS_NEW_CRUNCH_UPDATED, true);
		}
	}
}
