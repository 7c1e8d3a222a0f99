// Stand-in for the host's data-table helpers: rolled-over tables of a time range and whether a table rolls over (a source table of a DSPTablePrefixes prefix).
package com.manageengine.fap.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;

public class DataTableUtil {
	public static ArrayList<String> getDataTableList(Long from, long to, Long sourceId, String repositoryName) {
		return new ArrayList<>();
	}

	/** True for a source table (<prefix>_<sourceId>) whose prefix is a DSPTablePrefixes row stored in the database. */
	public static boolean isMetaTableRequired(String tableName) throws Exception {
		Criteria prefix = new Criteria(Column.getColumn("DSPTablePrefixes", "TABLE_PREFIX"), tableName.split("_")[0], 0);
		return tableName.contains("_") && !DBUtils.getPersistence().get("DSPTablePrefixes", prefix.and(new Criteria(Column.getColumn("DSPTablePrefixes", "STORAGE_TYPE"), "DB", 0))).isEmpty();
	}
}
