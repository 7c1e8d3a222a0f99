// Stand-in for the host's event variable processors: fills a column of an event row (plain here).
package com.manageengine.dsp.framework.component.eventvariables;

import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class EventVariablesProcessorManager {

	public static void processEventVariables(Row row, String columnName, JSONObject event, JSONObject context) throws Exception {
	}
}
