// Stand-in for the data engine's indexing node: logs each file handed to a repository and reports no errors.
package com.manageengine.dataengine.controller.datarepository;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NodeActions {
	private static final Logger LOGGER = Logger.getLogger(NodeActions.class.getName());

	public JSONObject addData(CtlrDataRepository repository, String fileName) {
		LOGGER.log(Level.INFO, "Data engine add to {0}: {1}", new Object[]{repository.getName(), fileName});
		return new JSONObject().put("error_count", 0);
	}
}
