// Stand-in for the host's server utils: loads the local host's canonical name and host name once and keeps them.
package com.manageengine.dsp.framework.zcp.impl.op;

import java.net.InetAddress;

public class AdapterServerUtilsOp {

	private static String canonicalName, serverName;

	public static synchronized String dspServerCanonicalName() throws Exception {
		if (canonicalName == null) {
			canonicalName = InetAddress.getLocalHost().getCanonicalHostName();
		}
		return canonicalName;
	}

	public static synchronized String dspServerName() throws Exception {
		if (serverName == null) {
			serverName = InetAddress.getLocalHost().getHostName();
		}
		return serverName;
	}
}
