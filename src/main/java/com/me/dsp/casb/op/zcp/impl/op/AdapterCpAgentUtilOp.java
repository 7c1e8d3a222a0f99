/*
 * Implements the agent utility interface by forwarding each call unchanged to the matching static
 * method of CasbAgentManager, with no logic or error handling of its own.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpAgentUtilBase;
import com.me.dsp.casb.op.component.agent.CasbAgentManager;

public class AdapterCpAgentUtilOp implements AdapterCpAgentUtilBase {
	@Override
	public void checkAndDownloadAgent() {
		CasbAgentManager.checkAndDownloadAgent();
	}
	
	@Override
	public int downloadStatus() {
		return CasbAgentManager.downloadStatus();
	}

	@Override
	public String getDownloadUrl() {
		return CasbAgentManager.getDownloadUrl();
	}
}
