// Stand-in for the host's time settings: the server's time zone; the date format is plain here.
package com.manageengine.dsp.framework.utils;

import java.util.TimeZone;

public class TimeUtil {

	public static String getTimeZoneStr() {
		return TimeZone.getDefault().getID();
	}

	public static String getDateFormat() {
		return null;
	}
}
