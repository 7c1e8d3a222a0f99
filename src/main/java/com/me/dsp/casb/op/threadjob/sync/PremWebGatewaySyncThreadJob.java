/*
 * Runnable job that reads the inputs cached under its job id, finds the web gateway named by the
 * "alias" input and asks that gateway to sync, then removes the cache entry. When the class first
 * loads, a static block sets up an executor pool named after WebGatewaySyncThreadJob's pool, with
 * a size argument of 1.
 */
package com.me.dsp.casb.op.threadjob.sync;

import com.manageengine.ads.fw.common.cache.CacheHandler;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.deploy.common.threadjob.sync.WebGatewaySyncThreadJob;
import com.manageengine.dsp.framework.zcp.utils.ThreadManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PremWebGatewaySyncThreadJob implements Runnable {

    Long jobId;

    static {
        ThreadManager.setupExecutorService(WebGatewaySyncThreadJob.getInstance().getThreadPoolName(), 1);
    }

    public PremWebGatewaySyncThreadJob(Long jobId) {
        this.jobId = jobId;

    }
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    @Override
    public void run() {
        try {
           // The inputs must already be cached under this job id's string; if they are absent, the
           // alias lookup below throws and the catch only logs it.
           HashMap<String, String> defaultInputs = (HashMap<String, String>) CacheHandler.get(jobId.toString());
            LOGGER.log(Level.FINE, "PremWebGatewaySyncThreadJob : Sync started :: JobId :- {0}, DefaultInputs : {1}", new Object[]{jobId.toString(), defaultInputs});
            WebGateway webGateway = WebGatewayManager.getWebGatewayObjectByAlias(defaultInputs.get("alias"));
            webGateway.requestSync();
           // Only reached after requestSync returns, so on any exception the cached inputs stay in
           // the cache.
           CacheHandler.removeCache(jobId.toString());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "PremWebGatewaySyncThreadJob :: ", e);
        }
    }
}
