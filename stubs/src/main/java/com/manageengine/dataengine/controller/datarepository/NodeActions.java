// Stand-in for the data engine's indexing node: indexes a processed file's rows into a repository; a line whose field count differs from the first line's is an error.
package com.manageengine.dataengine.controller.datarepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NodeActions {
	private static final Logger LOGGER = Logger.getLogger(NodeActions.class.getName());

	public JSONObject addData(CtlrDataRepository repository, String fileName) throws Exception {
		List<String> lines = Files.readAllLines(Path.of(fileName));
		int fields = lines.isEmpty() ? 0 : lines.get(0).split("\t", -1).length, errors = 0;
		for (String line : lines) {
			if (line.split("\t", -1).length == fields) {
				repository.rows().add(line);
			} else {
				errors++;
			}
		}
		LOGGER.log(Level.INFO, "Data engine indexed {0} rows of {1} into {2}, {3} errors", new Object[]{lines.size() - errors, fileName, repository.getName(), errors});
		return new JSONObject().put("error_count", errors);
	}
}
