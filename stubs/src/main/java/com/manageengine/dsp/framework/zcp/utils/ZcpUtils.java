// Stand-in for the host's deployment check: this is the on-premise server, not the cloud one.
package com.manageengine.dsp.framework.zcp.utils;

public class ZcpUtils {

	public static boolean isZcp() {
		return false;
	}
}
