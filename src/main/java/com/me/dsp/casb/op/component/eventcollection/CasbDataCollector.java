package com.me.dsp.casb.op.component.eventcollection;

import com.manageengine.dsp.casb.constants.CasbPath;
import com.manageengine.dsp.framework.component.eventcollection.EventCollector;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class is used to collect the data from agents and queue it for processing.
 *
 */
public class CasbDataCollector extends EventCollector {

    /**
     * Marks the instance field as volatile so that double-checked locking in getInstance() never
     * hands another thread a half-built collector.
     */
    protected static final Logger LOGGER = Logger.getLogger("CPLogger");
    private volatile static CasbDataCollector instance = null;
    private static Object casbLockObject = new Object();

    public static CasbDataCollector getInstance() throws Exception {
        if (CasbDataCollector.instance == null) {
            synchronized (CasbDataCollector.class) {
                if (CasbDataCollector.instance == null) {
                    // The instance is published only after its thread pool is set up, so no caller
                    // can get a collector that has no pool.
                    CasbDataCollector localInstance = new CasbDataCollector(CasbPath.rawData, CasbPath.casbProcessed, CasbPath.casbErrDumpProcessedData);
                    // A CasbDataQueue is created for this collector; it reads spooled files back
                    // and schedules them on this pool.
                    localInstance.initializeThreadPool("CasbEvent", casbLockObject, new CasbDataQueue(localInstance), 10);
                    instance = localInstance;
                }
            }
        }
        return instance;
    }

    public static void addToQueue(Map<String, Object> data) throws Exception {
        // The cast needs data to be a HashMap at runtime; any other Map type throws
        // ClassCastException here.
        getInstance().addEventsInQueue((HashMap) data);
    }

    /**
     * Creates instance to store the collected data in a file.
     *
     * @param tmpFolderPath
     * @param processedFolder
     * @param errDumpProcessedFolder
     * @throws Exception
     */
    private CasbDataCollector(final String tmpFolderPath, String processedFolder, String errDumpProcessedFolder) throws Exception {
        // Processed files are handed to the CasbDumpToDB singleton, which loads them into the
        // database.
        super(tmpFolderPath, "Casb_DataCollector", processedFolder, CasbDumpToDB.getInstance(), 1000);
    }

    /**
     * Processes the agent data in a separate thread.
     *
     * @param dataMap
     */
    @Override
    public void processEvent(HashMap dataMap) {
        // Processing runs on the collector's pool, not on the caller's thread.
        executeTask(new CasbDataProcessTask(dataMap, this));
    }

    /**
     * Stores agent data in file.
     *
     * @param dataMap
     * @return file name
     */
    @Override
    public String dumpEventToFile(HashMap dataMap) {
        // Null is returned when writing failed; the partial file is then deleted.
        return (CasbDumpToFile.writeToFile(dataMap, tmpFolder));
    }

}
