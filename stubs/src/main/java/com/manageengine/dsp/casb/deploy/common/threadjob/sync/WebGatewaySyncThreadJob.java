// Stand-in for the host's WebGatewaySyncThreadJob: names the thread pool its jobs run on.
package com.manageengine.dsp.casb.deploy.common.threadjob.sync;

public class WebGatewaySyncThreadJob {
    private static final WebGatewaySyncThreadJob INSTANCE = new WebGatewaySyncThreadJob();

    public static WebGatewaySyncThreadJob getInstance() {
        return INSTANCE;
    }

    public String getThreadPoolName() {
        return "WebGatewaySyncThreadJob";
    }
}
