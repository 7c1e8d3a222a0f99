// Stand-in for the host's data-engine entry point: hands out its data-repository controller.
package com.manageengine.dataengine.controller;

import com.manageengine.dataengine.controller.datarepository.DataRepositoryController;

public class DE {
	private static final DataRepositoryController DR = new DataRepositoryController();

	public static DataRepositoryController DR() {
		return DR;
	}
}
