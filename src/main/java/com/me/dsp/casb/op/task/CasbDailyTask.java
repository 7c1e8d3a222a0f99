/*
 * Runs the daily scheduled work: it logs the start, runs the shared daily routine from
 * CasbCommonTask, then purges old rows from each source's audit and file-upload audit tables, and
 * logs completion. For each table family the purge reads a retention day count from
 * RetentionManager and turns it into a time ceiling. It then asks CasbFWMetaTableHandler to purge
 * the table that belongs to each source ID from CasbSourceManager.
 */
package com.me.dsp.casb.op.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.dsp.casb.component.config.src.CasbSourceManager;
import com.manageengine.dsp.casb.constants.enumeration.CasbSystemParams;
import com.manageengine.dsp.casb.task.CasbCommonTask;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.me.dsp.casb.op.component.config.retention.RetentionManager;
import com.me.dsp.casb.op.framework.component.datatable.CasbFWMetaTableHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Casb Daily Task
 *
 */
public class CasbDailyTask implements Task {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * The purge starts only after the common daily task returns. purgeAuditData catches its own
     * exceptions, so a purge failure does not stop the Completed log line.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Long scheduleId = taskContext.getScheduleID();
        LOGGER.log(Level.INFO, "{0} :: Schedule ID - {1} :: Initiated", new Object[]{CasbDailyTask.class.getSimpleName(), scheduleId});
        // common daily-tasks
        CasbCommonTask.executeCommonDailyTask();
        //purge log tables(audit,upload)
        purgeAuditData();
        LOGGER.log(Level.INFO, "{0} :: Schedule ID - {1} :: Completed", new Object[]{CasbDailyTask.class.getSimpleName(), scheduleId});
    }

    @Override
    public void stopTask() throws TaskExecutionException {
 // No code required
    }
    
    /**
     * Loops over table families first and sources second, so each family's time ceiling is
     * computed once and shared by all sources. Any exception stops the remaining families and
     * sources and is logged at INFO.
     */
    public void purgeAuditData() {
        List<String> purgedTables = new ArrayList<String>();
        try {
            LOGGER.info("Casb - Purge Audit Data : started - " + System.currentTimeMillis());
            Integer noOfDays = null;

            List<Long> allSourceId = CasbSourceManager.getAllSourceIds();

            List<String> tablePrefixList = new ArrayList<String>();
            tablePrefixList.add("DspWgAuditData");
            tablePrefixList.add("DspWgFileUploadAuditData");

            for (String tablePrefix : tablePrefixList) {
               
                // Each prefix in the list maps to its own retention parameter here, and noOfDays
                // carries over between iterations, so every prefix added to the list relies on
                // having a case.
                switch (tablePrefix) {
                    case "DspWgAuditData":
                        noOfDays = RetentionManager.getInstance().getData().getInt(CasbSystemParams.AUDIT_DATA_PURGE.name());
                        break;
                    case "DspWgFileUploadAuditData":
                        noOfDays = RetentionManager.getInstance().getData().getInt(CasbSystemParams.UPLOAD_DATA_PURGE.name());
                        break;
                }
                
                // One day beyond the retention count is passed: with 30 days configured, timeCeil
                // receives -31.
                Long timeCeil = CasbCommonUtils.timeCeil(-(noOfDays + 1), false);
                for (Long sourceId : allSourceId) {
                    
                    // Tables are per source, so the base name combines the prefix with the source
                    // ID, and the names that purge returns accumulate into purgedTables.
                    String baseTableName = CasbCommonUtils.mergeBy_(tablePrefix, sourceId);
                    List<String> tables = CasbFWMetaTableHandler.purge(baseTableName,timeCeil);
                    purgedTables.addAll(tables);
                }
            }
            LOGGER.info("Casb - Purge Audit Data : completed - " + System.currentTimeMillis());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - Purge Audit Data - Error : ", ex);
        }
        
    }
}
