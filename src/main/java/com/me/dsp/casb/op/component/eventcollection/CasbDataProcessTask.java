package com.me.dsp.casb.op.component.eventcollection;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.me.dsp.casb.op.component.eventcollection.tasks.CasbRowConverterTask;
import com.me.dsp.casb.op.component.eventcollection.tasks.CasbTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to process the collected data from the agents.
 *
 */
public class CasbDataProcessTask implements Runnable {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    /**
     * The list is static and filled once when the class loads, so every run, on every thread,
     * shares the same task objects.
     */
    private static final List<CasbTask> TASK_LIST = new ArrayList();

    static {
        TASK_LIST.add(CasbRowConverterTask.getInstance());
    }

    protected Map<String, Object> dataMap;
    protected CasbDataCollector casbDataCollector;

    /**
     * Creates an instance to process the data collected from the agent and hand the rows to the collector's file writer
     *
     * @param dataMap
     * @param casbDataCollector
     */
    public CasbDataProcessTask(Map<String, Object> dataMap, final CasbDataCollector casbDataCollector) {
        this.dataMap = dataMap;
        this.casbDataCollector = casbDataCollector;
    }

    /**
     * Run method is used to process the data collected from the agents.
     */
    @Override
    public void run() {
        try {
            // Tasks run in list order and change dataMap in place; a later task or the read below
            // sees what earlier tasks put in it.
            for (CasbTask task : TASK_LIST) {
                task.execute(dataMap);
            }
            ArrayList<Row> processedList = (ArrayList) dataMap.get(CasbTask.PROCSSED_DATA);
            this.addRowsToFileWriter(processedList);
        } catch (Exception e) {
            // An exception from any task ends processing of this map; the map is logged and not
            // retried.
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);

        }
    }

    /**
     * This always returns null.
     */
    protected String addRowsToFileWriter(ArrayList<Row> processList) {
        this.casbDataCollector.getFileWriterObject().addRows(processList);
        return null;
    }

    /**
     * The method must be synchronized because wait() throws IllegalMonitorStateException unless
     * the caller holds this monitor. A t of 0 waits until notified.
     */
    public synchronized void waitForUpdate(final long t) {
        try {
            super.wait(t);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

}
