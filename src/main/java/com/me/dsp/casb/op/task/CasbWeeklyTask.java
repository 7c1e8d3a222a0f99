/*
 * Scheduled weekly task that passes all its work to CasbCommonTask.executeCommonWeeklyTask,
 * logging Initiated and Completed with the schedule ID around it.
 */
package com.me.dsp.casb.op.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.dsp.casb.task.CasbCommonTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbWeeklyTask implements Task {
    
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Long scheduleId = taskContext.getScheduleID();
        LOGGER.log(Level.INFO, "{0} :: Schedule ID - {1} :: Initiated", new Object[]{CasbWeeklyTask.class.getSimpleName(), scheduleId});
        // Nothing is caught here, so a runtime exception from the weekly work skips the Completed
        // log and propagates to the task engine.
        CasbCommonTask.executeCommonWeeklyTask();
        LOGGER.log(Level.INFO, "{0} :: Schedule ID - {1} :: Completed", new Object[]{CasbWeeklyTask.class.getSimpleName(), scheduleId});
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // No op
    }

}
