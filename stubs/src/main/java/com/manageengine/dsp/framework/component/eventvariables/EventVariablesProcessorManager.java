// Stand-in for the host's event variable processors: per template table and column (DspEventVariablesConfig), the configured processor fills the column from the event.
package com.manageengine.dsp.framework.component.eventvariables;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.objects.eventvariables.DefaultEventVariableProcessor;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EventVariablesProcessorManager {
	private static final Map<String, Optional<DefaultEventVariableProcessor>> PROCESSORS = new ConcurrentHashMap<>();

	/** The processor of the row's template table (its name up to the first '_') and column; columns with none keep their value. */
	public static void processEventVariables(Row row, String columnName, JSONObject event, JSONObject context) throws Exception {
		String template = row.getTableName().split("_")[0];
		if (!PROCESSORS.containsKey(template.toUpperCase())) {
			load(template);
		}
		Optional<DefaultEventVariableProcessor> processor = PROCESSORS.getOrDefault((template + "." + columnName).toUpperCase(), Optional.empty());
		if (processor.isPresent()) {
			processor.get().processEventVariables(row, event);
		}
	}

	private static synchronized void load(String template) throws Exception {
		DataObject config = DBUtils.getPersistence().get("DspEventVariablesConfig", new Criteria(Column.getColumn("DspEventVariablesConfig", "TABLE_NAME"), template, 0));
		for (Iterator<Row> it = config.getRows("DspEventVariablesConfig"); it.hasNext();) {
			Row c = it.next();
			String cls = (String) c.get("PROCESSOR_CLASS");
			DefaultEventVariableProcessor p = cls == null ? new DefaultEventVariableProcessor(c) : (DefaultEventVariableProcessor) Class.forName(cls).getConstructor(Row.class).newInstance(c);
			PROCESSORS.put((template + "." + c.get("COLUMN_NAME")).toUpperCase(), Optional.of(p));
		}
		PROCESSORS.put(template.toUpperCase(), Optional.empty());
	}
}
