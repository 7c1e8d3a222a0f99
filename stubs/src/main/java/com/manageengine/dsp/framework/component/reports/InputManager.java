// Stand-in for the host's report inputs: time period options and input values of reports (plain here).
package com.manageengine.dsp.framework.component.reports;

import com.manageengine.dsp.framework.objects.reports.view.inputs.TimePeriodInput;

import java.util.HashMap;

import org.json.JSONObject;

public class InputManager {

	public static void setInputValue(JSONObject jsonData, HashMap<String, Object> customQuery) throws Exception {
	}

	public static HashMap setExportHeader(JSONObject dataMap) throws Exception {
		return new HashMap();
	}

	public static JSONObject getTimePeriodMap() throws Exception {
		return new JSONObject();
	}

	public static Object getTimePeriodInput(String inputName) throws Exception {
		return new TimePeriodInput();
	}
}
