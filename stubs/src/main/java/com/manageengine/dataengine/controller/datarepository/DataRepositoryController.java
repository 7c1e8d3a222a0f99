// Stand-in for the data engine's repository controller: repositories by name (made on first use) and the node actions on them.
package com.manageengine.dataengine.controller.datarepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataRepositoryController {
	private final NodeActions nodeActions = new NodeActions();
	private final Map<String, CtlrDataRepository> repositories = new ConcurrentHashMap<>();

	public CtlrDataRepository getDataRepository(String name) {
		return repositories.computeIfAbsent(name, CtlrDataRepository::new);
	}

	public NodeActions nodeActions() {
		return nodeActions;
	}
}
