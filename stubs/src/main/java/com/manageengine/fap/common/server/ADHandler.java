// Stand-in for the host's remote Windows service control: logs each start, stop or delete and reports success (0).
package com.manageengine.fap.common.server;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Credentials and domain are ignored; nothing is contacted, and every call returns 0.
 */
public class ADHandler {
	private static final Logger LOGGER = Logger.getLogger(ADHandler.class.getName());

	private static int log(String action, String serverName, String serviceName) {
		LOGGER.log(Level.INFO, "{0} service {1} on {2}", new Object[]{action, serviceName, serverName});
		return 0;
	}

	public static int startService(String serverName, String userName, String password, String serviceName, String domainName) {
		return log("Start", serverName, serviceName);
	}

	public static int stopService(String serverName, String userName, String password, String serviceName, String domainName) {
		return log("Stop", serverName, serviceName);
	}

	public static int deleteService(String serverName, String userName, String password, String serviceName, String domainName) {
		return log("Delete", serverName, serviceName);
	}
}
