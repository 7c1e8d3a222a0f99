// Stand-in for the host's table helpers: read, add and update rows of a table, over the persistence stand-in.
package com.manageengine.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every helper goes through the persistence singleton. getTableValues copies each row into a plain
 * map with upper-case column names. The single-column update funnels into updateTableColumns,
 * which sends no query when it is given no values.
 */
public class CommonDBUtils {

	/** Inserts the row; returns it as stored (generated values filled). */
	public static Row addNewRow(Row row) throws DataAccessException {
		DataObject d = new WritableDataObject();
		d.addRow(row);
		Persistence.getInstance().add(d);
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
		return !Persistence.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, 0)).isEmpty();
	}

	public static Row optDataFirstRow(String tableName, Criteria criteria) throws DataAccessException {
		return optDataFirstRow(Persistence.getInstance().get(tableName, criteria), tableName);
	}

	public static Row optDataFirstRow(DataObject dataObject, String tableName) throws DataAccessException {
		return dataObject.getFirstRow(tableName);
	}

	public static void updateTableColumn(String tableName, Criteria criteria, String columnName, Object value) throws DataAccessException {
		HashMap<String, Object> values = new HashMap<>();
		values.put(columnName, value);
		updateTableColumns(tableName, criteria, values);
	}

	public static void updateTableColumns(String tableName, Criteria criteria, HashMap<String, Object> values) throws DataAccessException {
		if (values.isEmpty()) {
			return;
		}
		UpdateQueryImpl query = new UpdateQueryImpl(tableName);
		values.forEach(query::setUpdateColumn);
		query.setCriteria(criteria);
		Persistence.getInstance().update(query);
	}
}
