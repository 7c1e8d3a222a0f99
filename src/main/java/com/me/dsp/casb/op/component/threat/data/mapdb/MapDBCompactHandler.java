/*
 * Decides whether to compact the MapDB threat store and, if so, compacts it. A run stops early if
 * the thread is interrupted or checkCompactStatus rejects it. Otherwise it commits and compacts
 * the store, checks the store file against its backup, and logs the result. It then resets the
 * cleared-entry counter and the server-deleted flag. Compaction is approved only when the store
 * file exists and either that flag is set or enough entries have been cleared.
 */
package com.me.dsp.casb.op.component.threat.data.mapdb;

import com.manageengine.dsp.casb.constants.threat.ThreatConstants;
import com.me.dsp.casb.op.component.threat.properties.ThreatProperties;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapDBCompactHandler {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * Once set through setIsServerDeleted, this forces the next compaction request through
     * regardless of the cleared-entry count. Every completed run resets it.
     */
    private static final AtomicBoolean IS_SERVER_DELETED = new AtomicBoolean(false);

    public static void checkAndCompactThreatStore() {
        //Check for interrupted flag set before proceeding further.
        if (Thread.interrupted()) {
            LOGGER.log(Level.INFO, "Scheduled Compact process interrupted. Did not start");
            return;
        }

        if (!checkCompactStatus()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        MapDBThreatStore.getThreatStore().commitAndCompactMapDBStore();

        File mapDBFile = new File(ThreatConstants.getThreatStorePath());
        File mapDBBackupFile = new File(ThreatConstants.getThreatStoreBackupFilePath());

        if (MapDBUtil.checkAndResolveCorruption(mapDBFile, mapDBBackupFile)) {
            LOGGER.log(Level.INFO, "ThreatManagement Compact process successful, timeTaken: {0}", System.currentTimeMillis() - startTime);
        } else {
            LOGGER.log(Level.INFO, "ThreatManagement Compact process failed, timeTaken: {0}", System.currentTimeMillis() - startTime);
        }
        // The counter and flag are reset whether or not the corruption check succeeded.
        MapDBThreatStore.getThreatStore().resetClearedEntries();
        setIsServerDeleted(false);
    }

    private static boolean checkCompactStatus() {
        MapDBThreatStore mapDBThreatStore = MapDBThreatStore.getThreatStore();
        
        File mapDBFile = new File(ThreatConstants.getThreatStorePath());
        
        if(!mapDBFile.exists()) {
            LOGGER.log(Level.INFO, "ThreatManagement Compact request rejected, File not found");
            return false;
        }
        
        if (IS_SERVER_DELETED.get()) {
            LOGGER.log(Level.INFO, "ThreatManagement Compact process request approved, server deleted");
            return true;
        }

        // The comparison is strict. With a minimum of 1000, 1000 cleared entries are rejected and
        // 1001 are approved.
        if (ThreatProperties.getDefaultMapdbCompactMinRemovedEntries() < mapDBThreatStore.getClearedEntries()) {
            LOGGER.log(Level.INFO, "Compact request approved, filelength {0}, clearedentries {1}", new Object[] { mapDBFile.length(),
                    mapDBThreatStore.getClearedEntries() });
            return true;
        }
        LOGGER.log(Level.INFO, "Compact request rejected - No valid condition found");

        return false;
    }

    public static void setIsServerDeleted(boolean value) {
        IS_SERVER_DELETED.set(value);
    }
}
