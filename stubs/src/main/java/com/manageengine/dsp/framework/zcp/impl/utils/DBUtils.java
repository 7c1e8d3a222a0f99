// Stand-in for the host's database access: the persistence service, the relational API and the live catalog.
package com.manageengine.dsp.framework.zcp.impl.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.Persistence;
import com.manageengine.dsp.framework.utils.query.QueryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Row counts are a COUNT select over the named column, read through QueryUtil.getCount. The
 * existence check matches the table name case-insensitively in the current schema.
 */
public class DBUtils {

	public static Persistence getPersistence() {
		return Persistence.getInstance();
	}

	public static RelationalAPI getRelationAPI() {
		return RelationalAPI.getInstance();
	}

	public static void PersistenceUpdate(Persistence persistence, UpdateQuery query) throws Exception {
		persistence.update(query);
	}

	public static long getTableRowCount(String tableName, String columnName, Criteria criteria) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, columnName).count());
		sq.setCriteria(criteria);
		return QueryUtil.getCount(sq);
	}

	public static boolean isTableExists(String tableName) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() AND lower(table_name) = lower(?)")) {
			ps.setString(1, tableName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}
}
