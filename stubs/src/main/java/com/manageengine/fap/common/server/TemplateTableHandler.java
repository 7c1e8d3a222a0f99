// Stand-in for the host's report-table maker: creates a source's tables <prefix>_<sourceId> from their template tables (primary key <table>_PK).
package com.manageengine.fap.common.server;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For each entry, a table copying the template's columns, types, formats, defaults, not-null flags
 * and key is created in PostgreSQL; missing templates and existing tables are skipped.
 */
public class TemplateTableHandler {
	private static final Logger LOGGER = Logger.getLogger(TemplateTableHandler.class.getName());

	public static synchronized void createReportsTable(Long sourceId, List<Map<String, Object>> tableList) throws Exception {
		for (Map<String, Object> prefix : tableList) {
			String name = prefix.get("TABLE_PREFIX") + "_" + sourceId;
			TableDefinition template = MetaDataUtil.getTableDefinitionByName((String) prefix.get("TEMPLATE_TABLE_NAME"));
			if (template == null || MetaDataUtil.getTableDefinitionByName(name) != null) {
				continue;
			}
			TableDefinition td = new TableDefinition(name);
			td.cols.addAll(template.cols);
			td.types.addAll(template.types);
			td.formats.addAll(template.formats);
			td.defaults.addAll(template.defaults);
			td.notNull.addAll(template.notNull);
			td.pk.addAll(template.pk);
			try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
				st.execute(new PostgresSQLGenerator().getSQLForCreateTable(td));
			}
			LOGGER.log(Level.INFO, "Created report table {0} of source {1}", new Object[]{name, sourceId});
		}
	}
}
