// Stand-in for the host task engine's run context: carries the id of the schedule being run.
package com.adventnet.taskengine;

public class TaskContext {
	private final Long scheduleID;

	public TaskContext(Long scheduleID) {
		this.scheduleID = scheduleID;
	}

	public Long getScheduleID() {
		return scheduleID;
	}
}
