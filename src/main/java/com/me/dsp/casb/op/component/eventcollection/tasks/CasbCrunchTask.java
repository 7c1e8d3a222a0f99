/*
 * Singleton CasbTask that reads the agent alias from the map's "locationData" entry and the row
 * list stored under PROCSSED_DATA, then looks up the web gateway for that alias.
 */
package com.me.dsp.casb.op.component.eventcollection.tasks;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CasbCrunchTask implements CasbTask {

	protected static final Logger LOGGER = Logger.getLogger("CPLogger");

	/**
	 * The single instance is created when getInstance first loads this holder class.
	 */
	private static final class InstanceHolder {

		public static final CasbTask INSTANCE = new CasbCrunchTask();
	}

	public static final CasbTask getInstance() {

		return InstanceHolder.INSTANCE;
	}

	@Override
	public void execute(Map<String, Object> dataMap) throws Exception {

		Map<String, Object> locationDataMap = (Map<String, Object>) dataMap.get("locationData");
		String alias = (String) locationDataMap.get("AGENT_ALIAS");
		List<Row> processedList = (List<Row>) dataMap.get(PROCSSED_DATA);
		WebGatewayManager.getWebGatewayObjectByAlias(alias);
	}
}
