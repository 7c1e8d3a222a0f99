// Stand-in for the host's report inputs: time-period options per set (DspTimePeriods), the chosen inputs as criteria, and the export header of the inputs.
package com.manageengine.dsp.framework.component.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.time.CasbDateFormat;
import com.manageengine.dsp.casb.component.time.CasbTechnicianTimeZone;
import com.manageengine.dsp.casb.utils.CasbTimeUtil;
import com.manageengine.dsp.framework.objects.reports.view.inputs.TimePeriodInput;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputManager {

	/** REPORT_INPUT.TIME_PERIOD (TIME_FROM/TIME_TO in seconds) becomes ${TIME_GENERATED} {FROM, TO}. */
	public static void setInputValue(JSONObject jsonData, HashMap<String, Object> customQuery) throws Exception {
		JSONObject timePeriod = jsonData.getJSONObject("REPORT_INPUT").optJSONObject("TIME_PERIOD");
		if (timePeriod != null) {
			JSONObject period = new JSONObject().put("FROM", timePeriod.getLong("TIME_FROM")).put("TO", timePeriod.getLong("TIME_TO"));
			HashMap<String, Object> inputMap = new HashMap<>();
			new TimePeriodInput().setInputValue(period, inputMap);
			customQuery.put("${TIME_GENERATED}", inputMap.get("TIME_PERIOD_MAP"));
		}
	}

	/** Header lines of an export: the time period of the view's input. */
	public static HashMap setExportHeader(JSONObject dataMap) throws Exception {
		HashMap<String, String> header = new HashMap<>();
		JSONObject timePeriod = dataMap == null || !dataMap.has("REPORT_INPUT") ? null : dataMap.getJSONObject("REPORT_INPUT").optJSONObject("TIME_PERIOD");
		if (timePeriod != null) {
			String format = CasbDateFormat.crunch() + " HH:mm:ss";
			header.put("Time Period", CasbTimeUtil.formatDate(timePeriod.getLong("TIME_FROM") * 1000L, CasbTechnicianTimeZone.get(), format) + " - "
					+ CasbTimeUtil.formatDate(timePeriod.getLong("TIME_TO") * 1000L, CasbTechnicianTimeZone.get(), format));
		}
		return header;
	}

	/** SET_ID -> its options in order; the days options carry TIME_FROM/TIME_TO (seconds) up to now. */
	public static JSONObject getTimePeriodMap() throws Exception {
		List<Row> rows = new ArrayList<>();
		DBUtils.getPersistence().get("DspTimePeriods", (Criteria) null).getRows("DspTimePeriods").forEachRemaining(rows::add);
		rows.sort(Comparator.comparing(r -> (Integer) r.get("PRIORITY_ORDER")));
		JSONObject sets = new JSONObject();
		long now = System.currentTimeMillis() / 1000L;
		for (Row r : rows) {
			Integer days = (Integer) r.get("DAYS");
			JSONObject option = new JSONObject().put("DISPLAY_NAME", r.get("DISPLAY_NAME")).put("INPUT_TYPE", "TIME_PERIOD")
					.put("IS_SELECTED", r.get("IS_SELECTED")).put("CUSTOM_TIME_PERIOD", days == null);
			if (days != null) {
				option.put("TIME_FROM", LocalDate.now().minusDays(days - 1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()).put("TIME_TO", now);
			}
			String set = r.get("SET_ID").toString();
			sets.put(set, sets.optJSONArray(set, new JSONArray()).put(option));
		}
		return sets;
	}

	public static Object getTimePeriodInput(String inputName) throws Exception {
		return new TimePeriodInput();
	}
}
