// Stand-in for the host's event-variable processor: made from its config row, copies the event's value for its key into its column.
package com.manageengine.dsp.framework.objects.eventvariables;

import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class DefaultEventVariableProcessor {
	protected String eventKey;
	protected String columnName;

	public DefaultEventVariableProcessor(Row row) {
		this.eventKey = (String) row.get("EVENT_KEY");
		this.columnName = (String) row.get("COLUMN_NAME");
	}

	public boolean processEventVariables(Row dataRow, JSONObject eventObject) {
		dataRow.set(columnName, eventObject.opt(eventKey));
		return true;
	}
}
