// Stand-in for the host's server properties: read from the JVM's system properties.
package com.manageengine.dsp.framework.zcp.impl.utils;

public class ServerUtils {

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
