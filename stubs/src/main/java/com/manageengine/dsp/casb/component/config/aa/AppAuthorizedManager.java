// Stand-in for the host's authorized apps manager: logs the domains it was asked to review and records the review (AppManager.recordReview).
package com.manageengine.dsp.casb.component.config.aa;

import java.util.logging.Logger;

public class AppAuthorizedManager {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private static final AppAuthorizedManager INSTANCE = new AppAuthorizedManager();

    public static AppAuthorizedManager getInstance() {
        return INSTANCE;
    }

    public void reviewDomains(String domains, Long reviewId, String reviewType) throws Exception {
        LOGGER.info("AppAuthorizedManager - reviewDomains " + reviewId + " (" + reviewType + ") : " + domains);
        AppManager.recordReview(domains, reviewId, reviewType);
    }
}
