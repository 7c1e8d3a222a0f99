// Stand-in for the host's proxy settings: no proxy is configured here, so the settings are empty.
package com.manageengine.ads.fw.proxy;

import org.json.JSONObject;

public class ProxyHandler {
	public static JSONObject getProxySettings() {
		return new JSONObject();
	}
}
