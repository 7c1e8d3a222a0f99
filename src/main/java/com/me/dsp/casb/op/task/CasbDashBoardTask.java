/*
 * Scheduled task that triggers an immediate dashboard crunch through CasbDashUtil, between
 * Initiated and Completed log lines that carry the schedule ID.
 */
package com.me.dsp.casb.op.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.dsp.casb.component.dashboard.CasbDashUtil;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbDashBoardTask implements Task
{
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        Long scheduleId = taskContext.getScheduleID();
        LOGGER.log(Level.INFO, "{0} :: Schedule ID - {1} :: Initiated", new Object[]{CasbDashBoardTask.class.getSimpleName(), scheduleId});
        // An exception from the crunch is caught and logged at INFO with the common prefix text,
        // so the Completed line is still written and nothing propagates to the task engine.
        try{
            CasbDashUtil.runCrunchNow();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        LOGGER.log(Level.INFO, "{0} :: Schedule ID - {1} :: Completed", new Object[]{CasbDashBoardTask.class.getSimpleName(), scheduleId});
    }

    @Override
    public void stopTask() throws TaskExecutionException
    {
        // NO code required
    }
}
