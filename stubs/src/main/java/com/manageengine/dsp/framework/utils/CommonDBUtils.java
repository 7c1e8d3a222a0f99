// Stand-in for the host's table helpers: read, add and update rows of a table (reading rows is real; the rest plain).
package com.manageengine.dsp.framework.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonDBUtils {

	public static Row addNewRow(Row row) throws DataAccessException {
		return row;
	}

	/** The matching rows of the table, each as a map of upper-case column name to value. */
	public static ArrayList<HashMap<String, Object>> getTableValues(String tableName, Criteria criteria) throws DataAccessException {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		DBUtils.getPersistence().get(tableName, criteria).getRowsAsStream(tableName).forEach(row -> {
			HashMap<String, Object> map = new HashMap<>();
			row.getColumns().forEach(col -> map.put(col.toUpperCase(), row.get(col)));
			list.add(map);
		});
		return list;
	}

	public static boolean isValueinTable(String tableName, String columnName, Object value) throws DataAccessException {
		return false;
	}

	public static Row optDataFirstRow(String tableName, Criteria criteria) throws DataAccessException {
		return null;
	}

	public static Row optDataFirstRow(DataObject dataObject, String tableName) throws DataAccessException {
		return null;
	}

	public static void updateTableColumn(String tableName, Criteria criteria, String columnName, Object value) throws DataAccessException {
	}

	public static void updateTableColumns(String tableName, Criteria criteria, HashMap<String, Object> values) throws DataAccessException {
	}
}
