// Stand-in for the host's time formatting helpers: formats epoch milliseconds with a pattern and zone.
package com.manageengine.dsp.casb.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CasbTimeUtil {
    public static String formatDate(long timeInMs, TimeZone timeZone, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date(timeInMs));
    }

    public static String formatData(long timeInMs, String format) {
        return formatDate(timeInMs, TimeZone.getDefault(), format);
    }
}
