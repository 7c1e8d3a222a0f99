// Stand-in for the host's metadata lookup: reads a table's definition from the live PostgreSQL catalog (null when the table is missing).
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MetaDataUtil {
	private static final String SQL = "SELECT a.attname, t.typname, format_type(a.atttypid, a.atttypmod), a.attnotnull, pg_get_expr(d.adbin, d.adrelid),"
			+ " EXISTS (SELECT 1 FROM pg_index i WHERE i.indrelid = a.attrelid AND i.indisprimary AND a.attnum = ANY (i.indkey))"
			+ " FROM pg_attribute a JOIN pg_type t ON t.oid = a.atttypid LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum"
			+ " WHERE a.attrelid = to_regclass(?) AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum";

	public static TableDefinition getTableDefinitionByName(String name) throws SQLException {
		TableDefinition td = new TableDefinition(name);
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(SQL)) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					td.cols.add(rs.getString(1).toUpperCase());
					td.types.add(rs.getString(2));
					td.formats.add(rs.getString(3));
					td.notNull.add(rs.getBoolean(4));
					td.defaults.add(rs.getString(5));
					td.pk.add(rs.getBoolean(6));
				}
			}
		}
		return td.cols.isEmpty() ? null : td;
	}
}
