// Stand-in for the host task engine's task contract: a scheduled task class runs through executeTask.
package com.adventnet.taskengine;

public interface Task {
	void executeTask(TaskContext taskContext) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}
