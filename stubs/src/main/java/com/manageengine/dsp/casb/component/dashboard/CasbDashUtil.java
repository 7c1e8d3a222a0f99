// Stand-in for the host's dashboard crunching: crunching is done by the host, here it is only logged.
package com.manageengine.dsp.casb.component.dashboard;

import java.util.logging.Logger;

public class CasbDashUtil {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static void runCrunchNow() {
        LOGGER.info("CasbDashUtil - runCrunchNow");
    }
}
