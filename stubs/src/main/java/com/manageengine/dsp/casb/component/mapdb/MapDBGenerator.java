// Stand-in for the host's MapDB generator: logs the table and version it was asked to generate a store for.
package com.manageengine.dsp.casb.component.mapdb;

import java.util.logging.Logger;

public class MapDBGenerator {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private final String tableName;
    private final String version;

    public MapDBGenerator(String tableName, String version) {
        this.tableName = tableName;
        this.version = version;
    }

    public void doTask() {
        LOGGER.info("MapDBGenerator - doTask - " + tableName + " version " + version);
    }
}
