/*
 * Scheduler helpers: one starts a named schedule class asynchronously, optionally with an audit
 * row, and the other reads the latest start time recorded for a schedule in Schedule_Audit. Both
 * log exceptions instead of throwing them, and the lookup returns 0 when it finds nothing.
 */
package com.me.dsp.casb.op.utills;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.casb.utils.CasbQueryUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbOpCommonUtils {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Passes a null audit row to the two-argument overload.
     */
    public static void initiateSchedule(String className){
        try{
            initiateSchedule(className, null);
        } catch (Exception ex){
            LOGGER.log(Level.SEVERE,CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    public static void initiateSchedule(String className, Row auditRow){
        try{
            SchedulerBean sb = new SchedulerBean();
            sb.executeAsynchronously(className, 0L, null, auditRow, -1);
        } catch (Exception ex){
            LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }

    //Retrives last run time from schedule audit table based on the schedule ID
    public static Long getScheduleLastRunTime(String scheduleIDPattern){
        // Stays 0 when there is no audit row for the schedule or when any step throws, so a caller
        // gets the same value for a schedule that never ran and for a failed lookup.
        Long lastRunTime=0L;
        try {
            // Resolves the pattern to the numeric SCHEDULE_ID used in the criteria below.
            Long scheduleID= CasbQueryUtil.getUVHValues("Schedule",scheduleIDPattern);
            SelectQuery scheduleLastRunSq = new SelectQueryImpl(new Table("Schedule_Audit"));
            Criteria scheduleIdCrit = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
            // The sort flag is false, so rows come back newest start time first.
            SortColumn scheduleTimeSort = new SortColumn(Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"),false);
            scheduleLastRunSq.setCriteria(scheduleIdCrit);
            scheduleLastRunSq.addSelectColumn(Column.getColumn(null,"*"));
            scheduleLastRunSq.addSortColumn(scheduleTimeSort);
            // Only a small window of the sorted rows is fetched, and the code treats the first of
            // them as the latest run.
            scheduleLastRunSq.setRange(new Range(1,10));
            DataObject dObj = DBUtils.getPersistence().get(scheduleLastRunSq);
            if(dObj!=null && !dObj.isEmpty()) {
                Row latestScheduleRow = dObj.getFirstRow("Schedule_Audit");
                if (latestScheduleRow!=null) {
                    // Converted to epoch milliseconds; a null timestamp throws here and the method
                    // returns 0.
                    lastRunTime = latestScheduleRow.getTimestamp("SCHEDULE_START_TIME").getTime();
                }
            }
        } catch (Exception e) {
           LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
        return lastRunTime;
    }
}
