// Stand-in for the host's usage tracker: keeps the modules' trackers in memory; click counting is plain here.
package com.manageengine.dsp.framework.component.metracker;

import com.adventnet.ds.query.Criteria;
import com.manageengine.dsp.framework.objects.metracker.DspMeTracker;
import com.manageengine.dsp.framework.objects.metracker.DspMeTrackerClickObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DspMeTrackerManager {

	private static final Logger LOGGER = Logger.getLogger(DspMeTrackerManager.class.getName());
	private static final DspMeTrackerManager INSTANCE = new DspMeTrackerManager();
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

	public ArrayList<DspMeTrackerClickObject> getFeatureObject(Long moduleId, Criteria criteria) throws Exception {
		return new ArrayList<>();
	}

	public void updateUrlClickBasedOnParams(Long moduleId, Long featureId) throws Exception {
		LOGGER.info("Click on feature " + featureId + " of module " + moduleId);
	}
}
