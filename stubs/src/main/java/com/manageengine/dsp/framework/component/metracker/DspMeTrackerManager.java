// Stand-in for the host's usage tracker: keeps the modules' trackers in memory; feature rows and click counts in DspMETrackerClicks.
package com.manageengine.dsp.framework.component.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.manageengine.dsp.framework.objects.metracker.DspMeTracker;
import com.manageengine.dsp.framework.objects.metracker.DspMeTrackerClickObject;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DspMeTrackerManager {

	private static final Logger LOGGER = Logger.getLogger(DspMeTrackerManager.class.getName());
	private static final DspMeTrackerManager INSTANCE = new DspMeTrackerManager();
	private static final String TABLE = "DspMETrackerClicks";
	private final Map<Long, DspMeTracker> trackers = new ConcurrentHashMap<>();

	public static DspMeTrackerManager getInstance() {
		return INSTANCE;
	}

	public static String getURLString(HttpServletRequest request) {
		String query = request.getQueryString();
		return request.getRequestURI() + (query == null ? "" : "?" + query);
	}

	public void setMeTrackerObject(Long moduleId, DspMeTracker tracker) {
		trackers.put(moduleId, tracker);
	}

	public DspMeTracker getMeTrackerObject(Long moduleId) {
		return trackers.get(moduleId);
	}

	/** The module's DspMETrackerClicks rows matching the criteria: page id (UVH_VALUE) and feature. */
	public ArrayList<DspMeTrackerClickObject> getFeatureObject(Long moduleId, Criteria criteria) throws Exception {
		ArrayList<DspMeTrackerClickObject> list = new ArrayList<>();
		Criteria crit = new Criteria(Column.getColumn(TABLE, "MODULE_ID"), moduleId, 0);
		DBUtils.getPersistence().get(TABLE, criteria == null ? crit : criteria.and(crit)).getRowsAsStream(TABLE)
				.forEach(row -> list.add(new DspMeTrackerClickObject(row.getLong("UVH_VALUE"), row.getLong("FEATURE_ID"))));
		return list;
	}

	/** Counts one click on the module's feature. */
	public void updateUrlClickBasedOnParams(Long moduleId, Long featureId) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = RelationalAPI.prepare(con,
				"UPDATE DspMETrackerClicks SET CLICK_COUNT = COALESCE(CLICK_COUNT, 0) + 1 WHERE MODULE_ID = ? AND FEATURE_ID = ?", List.of(moduleId, featureId))) {
			ps.executeUpdate();
		}
		LOGGER.info("Click on feature " + featureId + " of module " + moduleId);
	}
}
