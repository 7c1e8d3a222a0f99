// Stand-in for the host's banned apps manager: logs the domains it was asked to review and records the review (AppManager.recordReview).
package com.manageengine.dsp.casb.component.config.ab;

import java.util.logging.Logger;

public class AppBannedManager {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private static final AppBannedManager INSTANCE = new AppBannedManager();

    public static AppBannedManager getInstance() {
        return INSTANCE;
    }

    public void reviewDomains(String domains, Long reviewId, String reviewType) throws Exception {
        LOGGER.info("AppBannedManager - reviewDomains " + reviewId + " (" + reviewType + ") : " + domains);
        com.manageengine.dsp.casb.component.config.aa.AppManager.recordReview(domains, reviewId, reviewType);
    }
}
