/*
 * Keeps one constructed report and one view object per id and hands callers clones of them.
 */
package com.me.dsp.casb.op.framework.reports;

import com.adventnet.persistence.Row;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static per-id caches of reports and views, held in concurrent maps.
 */
public class CasbFWReportAndViewCache {

	private static final Map<Long, CasbFWReport> REPORT_MAP = new ConcurrentHashMap<>();

	private static final Map<Long, CasbFWReportView> REPORT_VIEW_MAP = new ConcurrentHashMap<>();

	/**
	 * Creates the view class named in CLASS_NAME through its public (Row, CasbFWReport)
	 * constructor and replaces any cached view with that id. It returns a clone of the newly
	 * stored view.
	 */
	protected static CasbFWReportView getReportView(Row reportViewRow, CasbFWReport report) throws Exception {
		Long viewId = (Long) reportViewRow.get("REPORT_VIEW_ID");
		String className = (String) reportViewRow.get("CLASS_NAME");
		Class<?> cls = Class.forName(className);
		Class<?>[] argTypes = {Row.class,CasbFWReport.class};
		Constructor<?> constructor = cls.getConstructor(argTypes);
		CasbFWReportView reportView = (CasbFWReportView)constructor.newInstance(reportViewRow,report);
		REPORT_VIEW_MAP.put(viewId,reportView);
		return CasbFWReportAndViewCache.getReportView(viewId);
	}

	/**
	 * Synchronized so that a report is built once per id. If the constructor throws, nothing is
	 * stored and the next call tries again.
	 */
	public static synchronized CasbFWReport getReport(Long reportID) throws Exception {
		if(!REPORT_MAP.containsKey(reportID)){
			REPORT_MAP.put(reportID,new CasbFWReport(reportID));
		}
		return REPORT_MAP.get(reportID).clone();
	}

	public static CasbFWReportView getReportView(Long viewId) throws Exception {
		return REPORT_VIEW_MAP.get(viewId).clone();
	}
}
