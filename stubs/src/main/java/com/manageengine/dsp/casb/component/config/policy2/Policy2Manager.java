// Stand-in for the host's policy manager: notes that policies changed (logged).
package com.manageengine.dsp.casb.component.config.policy2;

import java.util.logging.Logger;

public class Policy2Manager {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static void updatePolicy2Time() {
        LOGGER.info("Policy2Manager - updatePolicy2Time");
    }
}
