// Stand-in for the host's time-period report input: turns the client's period ({"value": today, yesterday, last_7_days, last_30_days} or {"FROM", "TO"} in seconds) into FROM and TO seconds.
package com.manageengine.dsp.framework.objects.reports.view.inputs;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TimePeriodInput {
	public void setInputValue(JSONObject timePeriod, Map<String, Object> inputMap) {
		Map<String, Long> period = new HashMap<>();
		long now = System.currentTimeMillis() / 1000L;
		LocalDate today = LocalDate.now();
		int days = switch (timePeriod.optString("value")) {
			case "today" -> 0;
			case "yesterday" -> 1;
			case "last_7_days" -> 6;
			case "last_30_days" -> 29;
			default -> -1;
		};
		ZoneId zone = ZoneId.systemDefault();
		long from = days < 0 ? timePeriod.optLong("FROM", now - 86400L) : today.minusDays(days).atStartOfDay(zone).toEpochSecond();
		long to = days < 0 ? timePeriod.optLong("TO", now) : today.plusDays(days == 1 ? 0 : 1).atStartOfDay(zone).toEpochSecond() - 1;
		period.put("FROM", from);
		period.put("TO", to);
		inputMap.put("TIME_PERIOD_MAP", period);
	}
}
