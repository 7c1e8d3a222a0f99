// Stand-in for the host's server utils: loads the local host's canonical name and host name once and keeps them; the port and protocol from DspSystemParams (SERVER_PORT, SERVER_PROTOCOL).
package com.manageengine.dsp.framework.zcp.impl.op;

import com.manageengine.dsp.framework.zcp.impl.base.AdapterServerUtilsBase;
import com.manageengine.fap.common.server.util.CommonUtil;

import java.net.InetAddress;

import org.json.JSONObject;

public class AdapterServerUtilsOp implements AdapterServerUtilsBase {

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

	@Override
	public JSONObject getPortAndProtocol() throws Exception {
		return new JSONObject().put("SERVER_PORT", Integer.parseInt(CommonUtil.getSystemParam("SERVER_PORT").orElseThrow().toString()))
				.put("SERVER_PROTOCOL", CommonUtil.getSystemParam("SERVER_PROTOCOL").orElseThrow());
	}
}
