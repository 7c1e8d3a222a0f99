// Stand-in for the host's ReviewDomainsThreadJob: names the thread pool its jobs run on.
package com.manageengine.dsp.casb.deploy.common.threadjob.appmanager;

public class ReviewDomainsThreadJob {
    private static final ReviewDomainsThreadJob INSTANCE = new ReviewDomainsThreadJob();

    public static ReviewDomainsThreadJob getInstance() {
        return INSTANCE;
    }

    public String getThreadPoolName() {
        return "ReviewDomainsThreadJob";
    }
}
