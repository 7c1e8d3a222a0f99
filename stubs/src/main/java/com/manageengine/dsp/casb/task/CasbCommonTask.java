// Stand-in for the host's common CASB tasks: the daily and weekly work shared by all editions, only logged here.
package com.manageengine.dsp.casb.task;

import java.util.logging.Logger;

public class CasbCommonTask {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static void executeCommonDailyTask() {
        LOGGER.info("CasbCommonTask - executeCommonDailyTask");
    }

    public static void executeCommonWeeklyTask() {
        LOGGER.info("CasbCommonTask - executeCommonWeeklyTask");
    }
}
