/*
 * Counts usage clicks for module 6 against feature IDs. When the singleton is built, it loads two
 * lookup maps from the tracker's click objects: one for the report group type and one for the
 * dashboard group type. Each map goes from a UVH value to a feature ID. For each request, the URL
 * picks which map applies, an ID read from the request parameters is looked up, and a click is
 * recorded only when a feature ID is found.
 */
package com.me.dsp.casb.op.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.manageengine.dsp.framework.component.metracker.DspMeTrackerManager;
import com.manageengine.dsp.framework.objects.metracker.DspMeTracker;
import com.manageengine.dsp.framework.objects.metracker.DspMeTrackerClickObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CASBMETracker implements DspMeTracker {

	private static Logger logger = Logger.getLogger("CPLogger");
	/**
	 * Volatile, so a thread that reads a non-null instance outside the lock also sees the maps the
	 * constructor filled.
	 */
	private static volatile CASBMETracker instance = null;
	
	/**
	 * Static, and written only by initialize, which runs once from the private constructor; after
	 * that the maps are only read.
	 */
	private static HashMap<Long,Long> reportFeatureIdMap = new HashMap<Long, Long>();
	private static HashMap<Long,Long> dashboardFeatureIdMap = new HashMap<Long, Long>();
	private static final Long MODULE_ID = 6L;
	
	private static final Long CASB_REPORTS_GROUP_TYPE = 600001L;
	private static final Long CASB_DASHBOARD_GROUP_TYPE = 600000L;
	
	public static CASBMETracker getInstance() {
		if(instance == null ) {
			synchronized(CASBMETracker.class) {
				if(instance == null ) {
					instance =  new CASBMETracker();
				}
			}
		}
		return instance;
	}
	
	private CASBMETracker(){
		initialize();
	}
	
	/**
	 * A failure in either query is logged and not retried, so the maps keep whatever rows were
	 * loaded before the failure, possibly none, for the life of the process.
	 */
	private void initialize() {
		try {
		
			ArrayList<DspMeTrackerClickObject> featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID,new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"),CASB_REPORTS_GROUP_TYPE,QueryConstants.EQUAL));
			for (DspMeTrackerClickObject obj : featureClickList) {
				reportFeatureIdMap.put(obj.getUvhValue(), obj.getFeatureID());
			}
			
			featureClickList = DspMeTrackerManager.getInstance().getFeatureObject(MODULE_ID,new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"),CASB_DASHBOARD_GROUP_TYPE,QueryConstants.EQUAL));
			
			for (DspMeTrackerClickObject obj : featureClickList) {
				dashboardFeatureIdMap.put(obj.getUvhValue(), obj.getFeatureID());
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error while loading Me tracker Id For CloudProtection module ", ex);
		}
	}
	

	@Override
	public void updateUrlsWithParams(HttpServletRequest servletrequest) throws Exception {
		String url = DspMeTrackerManager.getURLString(servletrequest);
			
		// The checks are substring matches on the full URL string, and the report endpoint is
		// tested first.
		if (url.contains("webgateway/getReportInputParams")) {
			updateClicks(url,servletrequest,reportFeatureIdMap, Boolean.TRUE);
		} else if (url.contains("webgateway/getDashBoardGraph")) {
			updateClicks(url,servletrequest,dashboardFeatureIdMap, Boolean.FALSE);
		}
	}
	
	/**
	 * If the expected parameter is missing, parseLong or the JSON constructor throws and the
	 * exception reaches the caller. An ID with no entry, for example REPORT_ID=42 absent from the
	 * map, leaves featureId null, so no click is recorded.
	 */
	private static void updateClicks(String url, HttpServletRequest servletrequest,HashMap<Long,Long> reportIdMap, Boolean isReport) throws Exception{
		Long featureId = null;
		if(isReport){
			Long reportID = Long.parseLong(servletrequest.getParameter("REPORT_ID"));
			featureId = reportIdMap.get(reportID);
		}else{
			JSONObject jsonData = new JSONObject(servletrequest.getParameter("jsonData"));
			Long dashPageID = Long.parseLong(jsonData.getString("DASH_PAGE_ID"));
			featureId = dashboardFeatureIdMap.get(dashPageID);
		}
		if (featureId != null) {
			DspMeTrackerManager.getInstance().updateUrlClickBasedOnParams(MODULE_ID, featureId);
		}
	}
}
