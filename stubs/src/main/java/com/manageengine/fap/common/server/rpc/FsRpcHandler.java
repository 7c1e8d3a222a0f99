// Stand-in for the host's agent RPC channel: logs each message meant for an agent and reports it delivered.
package com.manageengine.fap.common.server.rpc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FsRpcHandler {
	private static final Logger LOGGER = Logger.getLogger(FsRpcHandler.class.getName());

	public static boolean notifyAgent(Long agentID, String serverName, String userName, String password, String domainName, FsRpcMsgType msgType, String message, boolean waitForReply) {
		LOGGER.log(Level.INFO, "Notify agent {0} on {1}, type {2}: {3}", new Object[]{agentID, serverName, msgType, message});
		return true;
	}
}
