/*
 * Scheduled task that keeps gateway sync state current. It takes a cached map of gateway alias to
 * last data time and writes each time into the matching gateway's sync status. For gateways whose
 * version sync response is non-zero, it runs a time-based communication failure check. Afterwards
 * it writes the status of every configured gateway to the database through the
 * AdapterCpServerUtilsBase implementation from ImplSwitcher.
 */
package com.me.dsp.casb.op.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.ads.fw.common.cache.CacheHandler;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.constants.enumeration.CasbAdsStatusCodes;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpServerUtilsBase;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbUpdateLastDataTime implements Task {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.log(Level.SEVERE, "CasbUpdateLastDataTime : Schedule Initiated ");
        Map<String, Long> sourceLastDataTime=new HashMap<String, Long>();
        
        try {

            // The cache entry maps gateway alias to last data time. When it is absent the gateway
            // loop is skipped and only the database step below runs.
            sourceLastDataTime = (Map<String, Long>) CacheHandler.get("CasbUpdateLastDataTime");

            if (sourceLastDataTime != null) {
                Iterator itr = sourceLastDataTime.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry pair = (Map.Entry) itr.next();
                    // Aliases with no matching gateway are skipped without any log entry.
                    WebGateway gatewayObj = WebGatewayManager.getWebGatewayObjectByAlias((String) pair.getKey());
                    if (gatewayObj != null) {
                       // Update syncStatus Object
                       	gatewayObj.syncStatus().updateLastDataTime((Long) pair.getValue());

                        //Check if any response failure from server and failure alert if Error occurred continuously
                        long versionSyncResp = gatewayObj.syncStatus().versionSyncResp();
                        if (versionSyncResp != 0) {
                            checkGatewayServerCommFailure(gatewayObj);
                        }
                    }
                }
            }

            // Status is written for every configured gateway, not only for those present in the
            // cached map.
            List<WebGateway> gatewayObjList = WebGatewayManager.getConfiguredServersList();
            for (WebGateway gatewayObj : gatewayObjList) {
                ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).setStatusToDB(gatewayObj);
            }
            LOGGER.log(Level.SEVERE, "CasbUpdateLastDataTime : Schedule Completed ");
        } catch (Exception ex) {
            // An exception anywhere stops the remaining gateways, and the cached map's contents
            // are logged with it.
            LOGGER.log(Level.SEVERE, "CasbUpdateLastDataTime : Error in Updating Last Event Time DB " + sourceLastDataTime, ex);
        }
    }

    /**
     * Error is tested before warning, so a gap past both limits logs only the error code. For
     * example, a last sync 40 minutes ago gives 2400000 ms, which is below 3900000 but at least
     * 2100000, so the warning code is logged; a 70-minute gap logs only the error. Exceptions are
     * logged and swallowed, so a failure for one gateway does not break the caller's loop.
     */
    public static void checkGatewayServerCommFailure(WebGateway gatewayObj) {
        try {
        	// error after 65 minutes without sync, warning after 35 minutes
        	if(System.currentTimeMillis()-gatewayObj.syncStatus().lastsyncTime() >= 3900000L) {
              	 ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).updateWgServerLog(gatewayObj,
                        				CasbAdsStatusCodes.GATEWAY_COMMUNICATION_FAILURE_ERROR.id());
            }
            else if(System.currentTimeMillis()-gatewayObj.syncStatus().lastsyncTime() >= 2100000L) {
				ImplSwitcher.getInstance(AdapterCpServerUtilsBase.class).updateWgServerLog(gatewayObj,
				                CasbAdsStatusCodes.GATEWAY_COMMUNICATION_FAILURE_WARNING.id());
            }
          }
         catch (Exception ex) {
             LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
 // No code required
    }
}
