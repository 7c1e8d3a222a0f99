// Stand-in for the host's banned apps manager: logs the domains it was asked to review.
package com.manageengine.dsp.casb.component.config.ab;

import java.util.logging.Logger;

public class AppBannedManager {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private static final AppBannedManager INSTANCE = new AppBannedManager();

    public static AppBannedManager getInstance() {
        return INSTANCE;
    }

    public void reviewDomains(String domains, Long reviewId, String reviewType) {
        LOGGER.info("AppBannedManager - reviewDomains " + reviewId + " (" + reviewType + ") : " + domains);
    }
}
