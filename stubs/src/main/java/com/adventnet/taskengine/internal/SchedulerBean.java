// Stand-in for the host scheduler: runs a schedule of table Schedule now, on a thread named Schedule_<name>: records a Schedule_Audit row, then creates the task class and calls executeTask.
package com.adventnet.taskengine.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerBean {
	private static final Logger LOGGER = Logger.getLogger(SchedulerBean.class.getName());

	public void executeAsynchronously(String scheduleName, long delay, Object userInfo, Row auditRow, int timeout) throws Exception {
		DataObject dObj = DBUtils.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
		if (dObj.isEmpty()) {
			throw new IllegalArgumentException("no schedule " + scheduleName);
		}
		Row schedule = dObj.getFirstRow("Schedule");
		Long scheduleId = ((Number) schedule.get("SCHEDULE_ID")).longValue();
		Task task = (Task) Class.forName((String) schedule.get("TASK_CLASS")).getDeclaredConstructor().newInstance();
		LOGGER.log(Level.INFO, "Run schedule now: {0} ({1})", new Object[]{scheduleName, scheduleId});
		new Thread(() -> {
			try {
				Row audit = auditRow != null ? auditRow : new Row("Schedule_Audit");
				audit.set("SCHEDULE_ID", scheduleId);
				audit.set("SCHEDULE_START_TIME", new Timestamp(System.currentTimeMillis()));
				DataObject auditDO = new WritableDataObject();
				auditDO.addRow(audit);
				DBUtils.getPersistence().add(auditDO);
				task.executeTask(new TaskContext(scheduleId));
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Schedule " + scheduleName + " failed", ex);
			}
		}, "Schedule_" + scheduleName).start();
	}
}
