// Stand-in for the host's report-table maker: asked to create a source's report tables from their templates, it logs the request.
package com.manageengine.fap.common.server;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TemplateTableHandler {
	private static final Logger LOGGER = Logger.getLogger(TemplateTableHandler.class.getName());

	public static void createReportsTable(Long sourceId, List<Map<String, Object>> tableList) throws Exception {
		LOGGER.log(Level.INFO, "Create report tables of source {0}: {1}", new Object[]{sourceId, tableList});
	}
}
