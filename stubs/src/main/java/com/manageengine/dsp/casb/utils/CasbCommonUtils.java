// Stand-in for the host's CASB common helpers: system params in table CasbSystemParams, time, format and close helpers.
package com.manageengine.dsp.casb.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.casb.constants.enumeration.CasbSystemParams;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

public class CasbCommonUtils {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static String getExLoggerPrefixText() {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        return "Casb - " + caller.getClassName() + " - " + caller.getMethodName() + " - Exception : ";
    }

    public static void checkAndClose(Object closeable) {
        try {
            if (closeable != null) {
                closeable.getClass().getMethod("close").invoke(closeable);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "checkAndClose", ex);
        }
    }

    private static Criteria paramCrit(CasbSystemParams param) {
        return new Criteria(Column.getColumn("CasbSystemParams", "PARAM_NAME"), param.name(), 0);
    }

    public static String getSysParams(CasbSystemParams param, Object defaultValue) throws Exception {
        DataObject dObj = DBUtils.getPersistence().get("CasbSystemParams", paramCrit(param));
        return dObj.isEmpty() ? String.valueOf(defaultValue) : String.valueOf(dObj.getFirstRow("CasbSystemParams").get("PARAM_VALUE"));
    }

    public static void updateSysParams(CasbSystemParams param, Object value) throws Exception {
        DataObject dObj = DBUtils.getPersistence().get("CasbSystemParams", paramCrit(param));
        if (dObj.isEmpty()) {
            Row row = new Row("CasbSystemParams");
            row.set("PARAM_NAME", param.name());
            row.set("PARAM_VALUE", String.valueOf(value));
            dObj = new WritableDataObject();
            dObj.addRow(row);
            DBUtils.getPersistence().add(dObj);
        } else {
            Row row = dObj.getFirstRow("CasbSystemParams");
            row.set("PARAM_VALUE", String.valueOf(value));
            dObj.updateRow(row);
            DBUtils.getPersistence().update(dObj);
        }
    }

    /** Seconds at the start of the day that is days away from today. */
    private static long dayStart(int days) {
        return LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /** Seconds at the end of the day that is days away from today (the next day's start). */
    public static Long timeCeil(int days, boolean inMillis) {
        long sec = dayStart(days + 1);
        return inMillis ? sec * 1000L : sec;
    }

    /** Seconds at the start of the day that is days before (or after) the day of timeInMs. */
    public static Long timeFloorBefAft(long timeInMs, int days, boolean isBefore, boolean inMillis) {
        LocalDate day = new Date(timeInMs).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        long sec = day.plusDays(isBefore ? -days : days).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        return inMillis ? sec * 1000L : sec;
    }

    public static String mergeBy_(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(sb.length() > 0 ? "_" : "").append(part);
        }
        return sb.toString();
    }

    public static String convertToDateStr(Long timeInMs) {
        return timeInMs == null ? "-" : new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(timeInMs));
    }

    public static boolean isNumeric(String str) {
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }

    public static String hideToSecure(String str) {
        return (str == null || str.length() < 4) ? "****" : str.substring(0, 4) + "****";
    }

    public static String convertJSONArrayToCommaString(JSONArray array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            sb.append(i > 0 ? "," : "").append(array.get(i));
        }
        return sb.toString();
    }

    public static String formatValue(double value) {
        return new DecimalFormat("#,##0.##").format(value);
    }
}
