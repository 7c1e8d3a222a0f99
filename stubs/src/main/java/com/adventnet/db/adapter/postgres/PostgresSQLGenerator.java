// Stand-in for the host's PostgreSQL SQL generator: CREATE TABLE from a TableDefinition, primary key constraint named <table>_PK.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.ArrayList;
import java.util.List;

public class PostgresSQLGenerator implements SQLGenerator {
	@Override
	public String getSQLForCreateTable(TableDefinition td) {
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(td.name).append(" (");
		List<String> pk = new ArrayList<>();
		int serial = td.serialIndex();
		for (int i = 0; i < td.cols.size(); i++) {
			String col = td.cols.get(i);
			sb.append(i == 0 ? "" : ", ").append(col).append(' ');
			if (i == serial) {
				sb.append("int8".equals(td.types.get(i)) ? "BIGSERIAL" : "SERIAL");
			} else {
				sb.append(td.formats.get(i));
				if (td.defaults.get(i) != null) {
					sb.append(" DEFAULT ").append(td.defaults.get(i));
				}
				if (td.notNull.get(i)) {
					sb.append(" NOT NULL");
				}
			}
			if (td.pk.get(i)) {
				pk.add(col);
			}
		}
		if (!pk.isEmpty()) {
			sb.append(", CONSTRAINT ").append(td.name).append("_PK PRIMARY KEY (").append(String.join(", ", pk)).append(')');
		}
		return sb.append(')').toString();
	}
}
