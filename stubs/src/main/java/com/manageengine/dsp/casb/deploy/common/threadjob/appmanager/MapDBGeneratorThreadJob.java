// Stand-in for the host's MapDBGeneratorThreadJob: names the thread pool its jobs run on.
package com.manageengine.dsp.casb.deploy.common.threadjob.appmanager;

public class MapDBGeneratorThreadJob {
    private static final MapDBGeneratorThreadJob INSTANCE = new MapDBGeneratorThreadJob();

    public static MapDBGeneratorThreadJob getInstance() {
        return INSTANCE;
    }

    public String getThreadPoolName() {
        return "MapDBGeneratorThreadJob";
    }
}
