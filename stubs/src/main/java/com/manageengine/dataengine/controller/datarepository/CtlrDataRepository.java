// Stand-in for a data-engine repository: known by its name.
package com.manageengine.dataengine.controller.datarepository;

public class CtlrDataRepository {
	private final String name;

	public CtlrDataRepository(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
