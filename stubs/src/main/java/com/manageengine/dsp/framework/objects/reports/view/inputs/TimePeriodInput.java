// Stand-in for the host's time-period report input: turns the client's period into FROM and TO seconds.
package com.manageengine.dsp.framework.objects.reports.view.inputs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TimePeriodInput {
	public void setInputValue(JSONObject timePeriod, Map<String, Object> inputMap) {
		Map<String, Long> period = new HashMap<>();
		long now = System.currentTimeMillis() / 1000L;
		period.put("FROM", timePeriod.optLong("FROM", now - 86400L));
		period.put("TO", timePeriod.optLong("TO", now));
		inputMap.put("TIME_PERIOD_MAP", period);
	}
}
