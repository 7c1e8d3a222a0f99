// Stand-in for the host's schedule adapter contract: runs a named schedule now.
package com.manageengine.dsp.framework.zcp.impl.base;

public interface AdapterScheduleBase {

	void doScheduledTask(String scheduleName) throws Exception;
}
