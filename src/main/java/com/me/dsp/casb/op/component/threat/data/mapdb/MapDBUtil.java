/*
 * Static helpers that check a MapDB file for corruption, move a bad file aside, and open or create
 * the file with settings chosen by CPU architecture. They also commit and compact a store. On
 * 64-bit JVMs files are memory-mapped, and compaction runs on a fresh handle after the original is
 * closed.
 */
package com.me.dsp.casb.op.component.threat.data.mapdb;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;

public class MapDBUtil {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Matches any os.arch value containing 64, such as amd64 or aarch64.
     */
    private static boolean is64BitMachine() {
        String arch = System.getProperty("os.arch");
        return arch != null && arch.contains("64");
    }

    public static void commitAndCompactMapDBStore(DB store, String file) {
        // Both branches leave the store closed, and a store that is already closed is left
        // untouched. The 64-bit branch compacts through a second, non-mapped handle opened after
        // the first is closed.
        if (MapDBUtil.is64BitMachine()) {
            if (!store.isClosed()) {
                store.commit();
                store.close();
                DB temp_forCompact = DBMaker.fileDB(file).make();
                temp_forCompact.getStore().compact();
                temp_forCompact.close();
            }
        } else {
            if (!store.isClosed()) {
                store.commit();
                store.getStore().compact();
                store.close();
            }
        }
    }

    /**
     * Returns true if the file passes the check; otherwise it returns true only if the file no
     * longer exists. Example: a corrupt file with no backup yet, where the rename succeeds, gives
     * true; when a backup is already present nothing is moved and the result is false.
     */
    public static boolean checkAndResolveCorruption(File currentFile, File corruptFileBackup) {
        if (!MapDBUtil.checkMapDBConsistency(currentFile)) {
            if (currentFile.exists() && !corruptFileBackup.exists() && !currentFile.renameTo(corruptFileBackup)) {
                LOGGER.log(Level.INFO, "Cant move corrupted MapDB Store {0} to {1}", new Object[]{currentFile, corruptFileBackup});
                currentFile.deleteOnExit();
            }
            return !currentFile.exists();
        }
        return true;
    }

    private static boolean checkMapDBConsistency(File store) {
        try {
            // Opens the file with MapDB's file lock off and closes it at once, only to see whether
            // opening throws. A data-corruption error leads to a recovery attempt, and any other
            // error gives false.
            DBMaker.Maker maker = DBMaker.fileDB(store);
            maker.fileLockDisable();
            maker.make().close();
            return true;
        } catch (DBException.DataCorruption exception) {
            LOGGER.log(Level.WARNING, "MapDB header checksum broken. Wasn't closed properly.");
            return recoverFromCorruption(store);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error occurred during MapDB init", exception);
            return false;
        }
    }

    private static boolean recoverFromCorruption(File store) {
        try {
            // Bypasses the header checksum so the file opens, then commits and closes it; any
            // exception gives false.
            DB mapDB = DBMaker.fileDB(store).fileLockDisable().checksumHeaderBypass().make();
            mapDB.commit();
            mapDB.close();
            LOGGER.log(Level.INFO, "MapDB closed successfully.");
            return true;
        } catch (Exception exp) {
            return false;
        }
    }

    public static DB openMapDBFile(File requestedFile) {
        if (!requestedFile.exists()) {
            return null;
        }
        return createOrOpenMapDBFile(requestedFile);
    }

    private static DB createOrOpenMapDBFile(File file) {
        // cleanerHackEnable lets MapDB unmap the mapped buffers when the DB closes.
        if (is64BitMachine()) {
            return DBMaker.fileDB(file).fileMmapEnable().cleanerHackEnable()
                    .make();
        } else {
            return DBMaker.fileDB(file).make();
        }
    }

    public static DB createMapDB(File requestedFile) {
        if (requestedFile.exists()) {
            return null;
        }
        return createOrOpenMapDBFile(requestedFile);
    }

}
