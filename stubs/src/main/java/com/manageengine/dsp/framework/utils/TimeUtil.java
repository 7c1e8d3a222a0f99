// Stand-in for the host's time settings: the server's time zone and the date format of DspSystemParams row DATE_FORMAT.
package com.manageengine.dsp.framework.utils;

import com.manageengine.fap.common.server.util.CommonUtil;

import java.util.TimeZone;

public class TimeUtil {

	public static String getTimeZoneStr() {
		return TimeZone.getDefault().getID();
	}

	public static String getDateFormat() {
		try {
			return (String) CommonUtil.getSystemParam("DATE_FORMAT").orElse(null);
		} catch (Exception ex) {
			throw new IllegalStateException("DATE_FORMAT", ex);
		}
	}
}
