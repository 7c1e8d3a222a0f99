package com.me.dsp.casb.op.component.eventcollection;

import com.manageengine.dsp.casb.utils.CasbCommonUtils;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used as a Background thread to process the data collected from the agent.
 *
 */
public class CasbDataQueue extends Thread {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private CasbDataCollector casbDataCollector;

    /**
     * Creates instance to process the data collected from the agent.
     *
     * @param casbDataCollector
     */
    public CasbDataQueue(CasbDataCollector casbDataCollector) {
        this.casbDataCollector = casbDataCollector;
    }

    /**
     * Run method is used to process the data collected from the agent.
     */
    @Override
    public void run() {
        // The loop never ends; every exception is logged and the loop goes on, so one bad file
        // cannot stop the thread.
        while (true) {
            try {
                String fileName = null;

                // canExecuteTask() is checked before polling, so a file name is taken only while
                // the pool can accept a task.
                while ((casbDataCollector.canExecuteTask()) && ((fileName = casbDataCollector.pollDataList()) != null)) {
                    // readFromFile deletes the file once it is read; a file that does not parse
                    // gives a null map and is kept.
                    Map<String, Object> dataMap = CasbDumpToFile.readFromFile(fileName);
                    if (dataMap != null) {
                        CasbDataProcessTask task = new CasbDataProcessTask(dataMap, casbDataCollector);
                        this.casbDataCollector.executeTask(task);
                    }
                }
                // The thread sleeps one second between passes once the list is drained or the pool
                // is full.
                Thread.sleep(1000L);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);

            }

        }
    }

}
