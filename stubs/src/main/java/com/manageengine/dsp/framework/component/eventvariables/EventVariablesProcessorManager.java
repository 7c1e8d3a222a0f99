// Stand-in for the host's event variable processors: per template table and column (DspEventVariablesConfig), the configured processor fills the column from the event; a value that does not fit the column's type fails the event.
package com.manageengine.dsp.framework.component.eventvariables;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.objects.eventvariables.DefaultEventVariableProcessor;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EventVariablesProcessorManager {
	private static final Map<String, TableDefinition> TEMPLATES = new ConcurrentHashMap<>();
	private static final Map<String, DefaultEventVariableProcessor> PROCESSORS = new ConcurrentHashMap<>();

	/** Runs the processor of the row's template table (its name up to the first '_') and column; columns with none keep their value. */
	public static void processEventVariables(Row row, String columnName, JSONObject event, JSONObject context) throws Exception {
		String template = row.getTableName().split("_")[0];
		TableDefinition td = TEMPLATES.containsKey(template) ? TEMPLATES.get(template) : load(template);
		DefaultEventVariableProcessor processor = PROCESSORS.get(template + "." + columnName.toUpperCase());
		if (processor == null) {
			return;
		}
		processor.processEventVariables(row, event);
		String type = td.types.get(td.index(columnName));
		if (row.get(columnName) instanceof String && !type.equals("varchar") && !type.equals("text")) {
			throw new IllegalArgumentException("Event value " + row.get(columnName) + " does not fit column " + columnName + " (" + type + ")");
		}
	}

	private static synchronized TableDefinition load(String template) throws Exception {
		Criteria table = new Criteria(Column.getColumn("DspEventVariablesConfig", "TABLE_NAME"), template, 0);
		for (Iterator<Row> it = DBUtils.getPersistence().get("DspEventVariablesConfig", table).getRows("DspEventVariablesConfig"); it.hasNext();) {
			Row c = it.next();
			String cls = (String) c.get("PROCESSOR_CLASS");
			PROCESSORS.put(template + "." + c.get("COLUMN_NAME").toString().toUpperCase(), cls == null ? new DefaultEventVariableProcessor(c)
					: (DefaultEventVariableProcessor) Class.forName(cls).getConstructor(Row.class).newInstance(c));
		}
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(template);
		TEMPLATES.put(template, td);
		return td;
	}
}
