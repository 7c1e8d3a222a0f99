// Stand-in for the data engine's repository controller: repositories by name and the node actions on them.
package com.manageengine.dataengine.controller.datarepository;

public class DataRepositoryController {
	private final NodeActions nodeActions = new NodeActions();

	public CtlrDataRepository getDataRepository(String name) {
		return new CtlrDataRepository(name);
	}

	public NodeActions nodeActions() {
		return nodeActions;
	}
}
