// Stand-in for the host's table helpers: read, add and update rows of a table (plain here).
package com.manageengine.dsp.framework.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonDBUtils {

	public static Row addNewRow(Row row) throws DataAccessException {
		return row;
	}

	public static ArrayList<HashMap<String, Object>> getTableValues(String tableName, Criteria criteria) throws DataAccessException {
		return new ArrayList<>();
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
