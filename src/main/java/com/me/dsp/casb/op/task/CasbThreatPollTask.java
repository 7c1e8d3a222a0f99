/*
 * Scheduled task that runs one threat feed poll through ThreatFeedPoll.startPoll and logs the
 * schedule ID before and after it.
 */
package com.me.dsp.casb.op.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.me.dsp.casb.op.component.threat.data.ThreatFeedPoll;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Threat Feed Poll Task
 *
 */
public class CasbThreatPollTask implements Task {
    
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Long scheduleId = taskContext.getScheduleID();
        LOGGER.log(Level.INFO, "ThreatFeed Poll Task Initiated :: Schedule ID - {0}", scheduleId);
        // Nothing is caught here: if the poll throws at runtime, the Completed line is skipped and
        // the exception reaches the task engine.
        ThreatFeedPoll.startPoll();
        LOGGER.log(Level.INFO, "ThreatFeed Poll Task Completed :: Schedule ID - {0}", scheduleId);
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    	// NO code required
    }
}
