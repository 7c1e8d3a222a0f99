// Stand-in for the host task engine's error a task may throw.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {
}
