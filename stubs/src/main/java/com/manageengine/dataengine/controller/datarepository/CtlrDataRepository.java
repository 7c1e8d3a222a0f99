// Stand-in for a data-engine repository: known by its name, keeps the rows indexed into it.
package com.manageengine.dataengine.controller.datarepository;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CtlrDataRepository {
	private final String name;
	private final List<String> rows = new CopyOnWriteArrayList<>();

	public CtlrDataRepository(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The rows indexed so far, one processed-file line each. */
	public List<String> rows() {
		return rows;
	}
}
