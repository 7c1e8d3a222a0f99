// Stand-in for the host's data-table helpers: a source's tables for a time range (its base table when it exists, and the rolled-over tables DspMetaTable records for the range) and whether a table rolls over (a source table of a DSPTablePrefixes prefix).
package com.manageengine.fap.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class DataTableUtil {
	public static ArrayList<String> getDataTableList(Long from, long to, Long sourceId, String repositoryName) {
		String table = repositoryName + "_" + sourceId;
		ArrayList<String> tables = new ArrayList<>();
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = RelationalAPI.prepare(c, "SELECT LOOKUP_TABLENAME FROM DspMetaTable WHERE lower(TABLE_NAME) = lower(?) AND START_TIME <= ? AND END_TIME >= ? ORDER BY START_TIME", List.of(table, to, from));
				ResultSet rs = ps.executeQuery()) {
			if (DBUtils.isTableExists(table)) {
				tables.add(table);
			}
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
		} catch (Exception ex) {
			throw new IllegalStateException("tables of " + table, ex);
		}
		return tables;
	}

	/** True for a source table (<prefix>_<sourceId>) whose prefix is a DSPTablePrefixes row stored in the database. */
	public static boolean isMetaTableRequired(String tableName) throws Exception {
		Criteria prefix = new Criteria(Column.getColumn("DSPTablePrefixes", "TABLE_PREFIX"), tableName.split("_")[0], 0);
		return tableName.contains("_") && !DBUtils.getPersistence().get("DSPTablePrefixes", prefix.and(new Criteria(Column.getColumn("DSPTablePrefixes", "STORAGE_TYPE"), "DB", 0))).isEmpty();
	}
}
