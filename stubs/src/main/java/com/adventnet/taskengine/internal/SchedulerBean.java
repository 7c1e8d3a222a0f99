// Stand-in for the host scheduler: asked to run a schedule now, it logs the request.
package com.adventnet.taskengine.internal;

import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerBean {
	private static final Logger LOGGER = Logger.getLogger(SchedulerBean.class.getName());

	public void executeAsynchronously(String className, long delay, Object userInfo, Row auditRow, int timeout) throws Exception {
		LOGGER.log(Level.INFO, "Run schedule now: {0}", className);
	}
}
