/*
 * Keeps one process-wide MapDB file store for threat data and hands out named string sets and long
 * or string tree maps kept in it. Every accessor and maintenance method takes the same
 * ReentrantLock. Each getter first reopens the file when the DB is null or closed, so a compaction
 * that closes the DB is followed by a reopen on the next access. A JVM shutdown hook commits and
 * closes the store, and an atomic counter tracks cleared entries separately.
 */
package com.me.dsp.casb.op.component.threat.data.mapdb;

import com.manageengine.dsp.casb.constants.threat.ThreatConstants;

import java.io.File;
import java.io.IOException;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.Serializer;

public class MapDBThreatStore {

    /**
     * Lazily created single instance; volatile so the double-checked read in getThreatStore sees a
     * fully built object.
     */
    private static volatile MapDBThreatStore threatStore = null;
    /**
     * Replaced by createOrOpenMapdb on every reopen; it can be null, which isMapDbClosed treats as
     * closed.
     */
    private DB mapDB;
    private final ReentrantLock commitCompactLock = new ReentrantLock();
    /**
     * Raised before lock() and lowered after unlock() in each locked method; tryCommitCompactLock
     * reads it without taking the lock.
     */
    private final AtomicBoolean commitCompactLockState = new AtomicBoolean(false);
    private final AtomicLong clearedEntries = new AtomicLong(0);
    private final Logger logger = Logger.getLogger("CPLogger");

    public static MapDBThreatStore getThreatStore() {
        // The unsynchronized null test skips the monitor once the instance exists; the second test
        // inside it stops two racing threads from each building a store.
        if (threatStore == null) {
            synchronized (MapDBThreatStore.class) {
                if (threatStore == null) {
                    threatStore = new MapDBThreatStore();
                }
            }
        }
        return threatStore;
    }

    static {
        // Registered when the class is initialised, so the hook is in place before the first
        // instance is built; at JVM exit it commits and closes the file under the lock.
        Thread shutDownHook = new Thread(new Runnable() {
            @Override
            public void run() {
                MapDBThreatStore.getThreatStore().commitAndCloseMapDBStore();
            }
        }, MapDBThreatStore.class.getSimpleName() + " ShutdownHook");
        Runtime.getRuntime().addShutdownHook(shutDownHook);
    }

    private MapDBThreatStore() {
        createOrOpenMapdb();
    }

    /**
     * Reads both paths from ThreatConstants on each call. A true corruption-check result leads to
     * opening the file and a false one to creating it. Each MapDBUtil call returns null when the
     * file's presence doesn't suit it, leaving mapDB null.
     */
    private void createOrOpenMapdb() {
        File dbFile = new File(ThreatConstants.getThreatStorePath());
        File dbBackupFile = new File(ThreatConstants.getThreatStoreBackupFilePath());
        if (MapDBUtil.checkAndResolveCorruption(dbFile, dbBackupFile)) {
            this.mapDB = MapDBUtil.openMapDBFile(dbFile);
        } else {
            this.mapDB = MapDBUtil.createMapDB(dbFile);
        }
    }

    private boolean isMapDbClosed() {
        return mapDB == null || mapDB.isClosed();
    }

    /**
     * An IllegalAccessError is taken to mean a closed DB. The file is reopened under the lock and
     * the lookup is retried once, still under it. A null mapDB gives a NullPointerException, which
     * is reported as false.
     */
    public boolean exists(String treeName) {
        try {
            return mapDB.exists(treeName);
        } catch (IllegalAccessError e) {
            commitCompactLockState.set(true);
            commitCompactLock.lock();
            try {
                if (isMapDbClosed()) {
                    createOrOpenMapdb();
                }
                return mapDB.exists(treeName);
            } finally {
                commitCompactLock.unlock();
                commitCompactLockState.set(false);
            }
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Returns the named string hash set, creating it when absent; the reopen check and
     * createOrOpen both run under the lock, so no commit, close or compaction can run between
     * them.
     */
    Set<String> getThreatSet(String treeSetName) {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (isMapDbClosed()) {
                createOrOpenMapdb();
            }
            return mapDB.hashSet(treeSetName).serializer(Serializer.STRING).createOrOpen();
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    /**
     * Long-to-long tree map with values stored outside the B-tree nodes; it takes the same lock
     * and reopen steps as getThreatSet.
     */
    NavigableMap<Long, Long> getThreatMap(String treeMapName) {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (isMapDbClosed()) {
                createOrOpenMapdb();
            }
            return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG)
                    .valueSerializer(Serializer.LONG).createOrOpen();
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    /**
     * Same map as getThreatMap, plus one retry when MapDB throws a VolumeIOError whose cause is an
     * IOException with the message Stream Closed.
     */
    NavigableMap<Long, Long> getThreatMapTA1(String treeMapName) {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (isMapDbClosed()) {
                createOrOpenMapdb();
            }
            return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG)
                    .valueSerializer(Serializer.LONG).createOrOpen();
        } catch (DBException.VolumeIOError e) {
            if (e.getCause() != null && e.getCause() instanceof IOException
                     && "Stream Closed".equals(e.getCause().getMessage())) {
                // Reopens without first testing isMapDbClosed, then retries once; the lock is
                // still held because finally runs after this return.
                createOrOpenMapdb();
                return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.LONG)
                        .valueSerializer(Serializer.LONG).createOrOpen();
            } else {
                throw e;
            }
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    /**
     * String-to-string variant of getThreatMapTA1 with the same Stream Closed retry.
     */
    NavigableMap<String, String> getThreatMapTA(String treeMapName) {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (isMapDbClosed()) {
                createOrOpenMapdb();
            }
            return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.STRING)
                    .valueSerializer(Serializer.STRING).createOrOpen();
        } catch (DBException.VolumeIOError e) {
            if (e.getCause() != null && e.getCause() instanceof IOException
                     && "Stream Closed".equals(e.getCause().getMessage())) {
                createOrOpenMapdb();
                return mapDB.treeMap(treeMapName).valuesOutsideNodesEnable().keySerializer(Serializer.STRING)
                        .valueSerializer(Serializer.STRING).createOrOpen();
            } else {
                throw e;
            }
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    /**
     * Commits pending changes under the lock; a null or closed DB is only logged and is not
     * reopened.
     */
    public void commitMapDBStore() {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (!isMapDbClosed()) {
                mapDB.commit();
            } else {
                logger.log(Level.INFO, "Trying to commit null or closed mapdb");
            }
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    /**
     * Runs from the shutdown hook. Afterwards mapDB is closed, so any later getter call would
     * reopen the file.
     */
    private void commitAndCloseMapDBStore() {
        logger.log(Level.INFO, "Commit and close threatStore, shutdown started");
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (!isMapDbClosed()) {
                mapDB.commit();
                mapDB.close();
            } else {
                logger.log(Level.INFO, "Trying to commit and close empty or closed mapdb");
            }
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    /**
     * MapDBUtil commits, compacts and closes the DB if it is open, so mapDB is left closed and the
     * next getter reopens it. A closed but non-null DB is still passed on, and MapDBUtil then does
     * nothing.
     */
    public void commitAndCompactMapDBStore() {
        commitCompactLockState.set(true);
        commitCompactLock.lock();
        try {
            if (mapDB != null) {
                MapDBUtil.commitAndCompactMapDBStore(mapDB, ThreatConstants.getThreatStorePath());
            } else {
                logger.log(Level.INFO, "Trying to close empty mapdb");
            }
        } finally {
            commitCompactLock.unlock();
            commitCompactLockState.set(false);
        }
    }

    public void incrementClearedEntries(int size) {
        clearedEntries.addAndGet(size);
    }

    public void incrementClearedEntries() {
        clearedEntries.incrementAndGet();
    }

    public long getClearedEntries() {
        return clearedEntries.get();
    }

    public void resetClearedEntries() {
        clearedEntries.getAndSet(0L);
    }

    /**
     * Returns true while the flag is lowered; it never acquires the lock, so callers get an answer
     * without blocking.
     */
    public boolean tryCommitCompactLock() {
        return !commitCompactLockState.get();
    }

}
