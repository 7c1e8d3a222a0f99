/*
 * Turns a batch of JSON events into database rows. execute resolves the web gateway from the agent
 * alias in "locationData", and processData converts each element of "Report_Data" with getRow. The
 * resulting list is stored under PROCSSED_DATA in the same map. CasbCrunchTask reads that key, so
 * it depends on this task running first on the same map. When no gateway matches the alias, an
 * empty list is stored, so the key is present either way.
 */
package com.me.dsp.casb.op.component.eventcollection.tasks;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.framework.component.eventvariables.EventVariablesProcessorManager;
import com.me.dsp.casb.op.framework.component.datatable.CasbFWMoveRecreateTableHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbRowConverterTask implements CasbTask {

protected static final Logger LOGGER = Logger.getLogger("CPLogger");

private static final class InstanceHolder {

	public static final CasbTask INSTANCE = new CasbRowConverterTask();
}

public static final CasbTask getInstance() {

	return InstanceHolder.INSTANCE;
}

@Override
public void execute(Map<String, Object> dataMap) throws Exception {

	Map<String, Object> locationDataMap = (Map<String, Object>) dataMap.get("locationData");
	String alias = (String) locationDataMap.get("AGENT_ALIAS");
	WebGateway gatewayObj = WebGatewayManager.getWebGatewayObjectByAlias(alias);
	JSONArray dataArr = (JSONArray) dataMap.get("Report_Data");
	String logType = (String) dataMap.get("LOG_TYPE");

	/* Convert each event into a Row of the gateway's repository table */
	if (gatewayObj != null) {
		List<Row> processedList = processData(gatewayObj, dataArr, logType);
		dataMap.put(PROCSSED_DATA, processedList);
	} else {
		LOGGER.log(Level.INFO, "CasbRowConverterTask :: execute : gatewayObj is null");
		dataMap.put(PROCSSED_DATA, new ArrayList<>());
	}
}

/**
 * Each event is handled on its own: a failure is logged with the event data and that event is
 * skipped. For example, with three events where the second throws, the list holds two rows.
 */
private List<Row> processData(WebGateway gatewayObj, JSONArray dataArr, String logType) throws Exception {

	List<Row> processedList = new ArrayList<>();
	JSONObject datajsn;

	for (int i = 0; i < dataArr.length(); i++) {
		datajsn = (JSONObject) dataArr.get(i);
		try {
			String tableName = null;
			// "casbraw" (any case) selects the gateway's raw repository table. Every other log
			// type selects the file-upload repository.
			if (logType.equalsIgnoreCase("casbraw")) {
				tableName = gatewayObj.getRepositoryName();
			}
			else {
				tableName = gatewayObj.getFileUploadRepositoryName();
			}

			if (tableName != null) {

					Row dataRow = getRow(tableName, gatewayObj, datajsn);
					processedList.add(dataRow);

			}
			else {
				// With no table for the chosen log type, the event is logged and left out of the
				// list.
				LOGGER.log(Level.INFO, "No table found for serverid : {0} :: serverName : {1}", new Object[]{gatewayObj.config().sourceID(), gatewayObj.config().sourceName()});
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception -> ", ex);
			LOGGER.log(Level.SEVERE, "Exception Event Data -> {0}", datajsn);
		}
	}
	return processedList;
}

/**
 * Builds one row: it takes a fresh row for the table and stamps the gateway's source id and name.
 * Then each column of the row is handed to EventVariablesProcessorManager, which fills it from the
 * event. An empty JSONObject is passed as the extra argument.
 */
private Row getRow(String tableName, WebGateway selectedGatewayObj, JSONObject datajsn) throws Exception
	{
	Row dataRow = CasbFWMoveRecreateTableHandler.checkAndGetTableRow(tableName);
		dataRow.set("PROXY_SERVER_ID", selectedGatewayObj.config().sourceID());
		dataRow.set("PROXY_SERVER_NAME", selectedGatewayObj.config().sourceName());
		List<String> columnList = dataRow.getColumns();

		for (String columnName : columnList)
		{
		EventVariablesProcessorManager.processEventVariables(dataRow, columnName, datajsn, new JSONObject());

		}

		return dataRow;
	}
}
