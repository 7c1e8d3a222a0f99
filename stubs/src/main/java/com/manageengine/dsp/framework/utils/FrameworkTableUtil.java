// Stand-in for the host's UI table configuration: a report table's settings and columns (DspTableConfig, DspTableColumnConfig), navigation, search, sort and filter maps.
package com.manageengine.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Column configuration rows are read by TABLE_ID, keyed in lower case and sorted by
 * priority_order. The other helpers derive visible-column lists, comma-joined column strings,
 * data-type maps, search marks and trimmed data rows from that list. The userId and export-column
 * arguments are ignored, so every caller gets the same configuration, and both action lists come
 * back empty. Navigation starts at 1 and takes the page length and sort settings from the
 * DspTableConfig row, writing into the given Properties when there is one. A true sort flag maps
 * to ASC.
 */
public class FrameworkTableUtil {

	/** The table's columns in PRIORITY_ORDER, as maps with lower-case keys (column_value, column_name, is_visible, ...). */
	public static ArrayList<HashMap<String, Object>> getTableColumn(Long tableId) throws Exception {
		ArrayList<HashMap<String, Object>> columns = new ArrayList<>();
		DBUtils.getPersistence().get("DspTableColumnConfig", new Criteria(Column.getColumn("DspTableColumnConfig", "TABLE_ID"), tableId, 0)).getRows("DspTableColumnConfig").forEachRemaining(r -> {
			HashMap<String, Object> column = new HashMap<>();
			r.getColumns().forEach(c -> column.put(c.toLowerCase(), r.get(c)));
			columns.add(column);
		});
		columns.sort(Comparator.comparing(c -> (Integer) c.get("priority_order")));
		return columns;
	}

	public static ArrayList<HashMap<String, Object>> getTableColumn(Long tableId, Long userId) throws Exception {
		return getTableColumn(tableId);
	}

	public static ArrayList<HashMap<String, Object>> getExportTableColumn(Long tableId, Long userId, Object columns) throws Exception {
		return getTableColumn(tableId);
	}

	public static Row getTableInfo(Long tableId) throws Exception {
		return DBUtils.getPersistence().get("DspTableConfig", new Criteria(Column.getColumn("DspTableConfig", "TABLE_ID"), tableId, 0)).getFirstRow("DspTableConfig");
	}

	public static Properties getNavigationInfo(Long tableId, Properties navigation, int count) throws Exception {
		Row table = getTableInfo(tableId);
		Properties nav = navigation == null ? new Properties() : navigation;
		nav.put("total_count", count);
		nav.put("start_value", 1L);
		nav.put("start_range_value", ((Integer) table.get("PAGELENGTH")).longValue());
		nav.put("sort_column", table.get("SORTCOLUMN"));
		nav.put("sort_order", table.get("SORTORDER"));
		return nav;
	}

	public static void getNavigationActionInfo(Long tableId, Properties navigation) throws Exception {
	}

	/** Marks each searched column of the configuration with its search text. */
	public static void getSearchMap(JSONObject searchData, ArrayList<HashMap<String, Object>> tableConfigList) throws Exception {
		for (HashMap<String, Object> column : tableConfigList) {
			if (searchData.has((String) column.get("column_value"))) {
				column.put("search_value", searchData.get((String) column.get("column_value")).toString());
			}
		}
	}

	/** The rows with the configured columns only, in configuration order. */
	public static ArrayList getConfiguredDataList(ArrayList<HashMap<String, Object>> tableConfigList, ArrayList dataList, String selectColumn) throws Exception {
		ArrayList<Map<String, Object>> rows = new ArrayList<>();
		for (Object o : dataList) {
			Map<String, Object> data = (Map<String, Object>) o, row = new LinkedHashMap<>();
			row.put(selectColumn, data.get(selectColumn));
			tableConfigList.forEach(c -> row.put((String) c.get("column_value"), data.get((String) c.get("column_value"))));
			rows.add(row);
		}
		return rows;
	}

	public static ArrayList getDataActionsList(Long tableId) throws Exception {
		return new ArrayList();
	}

	public static ArrayList getActionsMethodList(Long tableId) throws Exception {
		return new ArrayList();
	}

	public static ArrayList getConfiguredColumnList(Long tableId, Long userId) throws Exception {
		return getTableColumn(tableId).stream().filter(c -> (Boolean) c.get("is_visible")).map(c -> c.get("column_value")).collect(Collectors.toCollection(ArrayList::new));
	}

	public static ArrayList<String> getColumeNameList(String[] columnNames) {
		return new ArrayList<>(Arrays.asList(columnNames));
	}

	/** Column -> value of the filter object, leaving out the module's own filter keys. */
	public static HashMap getFilterMap(JSONObject filterData) throws Exception {
		HashMap<String, Object> filter = new HashMap<>();
		List<String> own = List.of("REPUTATION_DATA", "INITIAL_STATUS", "CATEGORY_DATA");
		filterData.keySet().stream().filter(k -> !own.contains(k)).forEach(k -> filter.put(k, filterData.get(k).toString()));
		return filter;
	}

	public static HashMap<String, String> getOrderbyCriteriaMap(JSONObject sortData) throws Exception {
		HashMap<String, String> order = new HashMap<>();
		order.put("sortColumn", sortData.get("SORT_COLUMN").toString());
		order.put("sortOrder", sortData.getBoolean("SORT_ORDER") ? "ASC" : "DESC");
		return order;
	}

	public static String getColumnString(ArrayList<HashMap<String, Object>> tableConfigList) {
		return tableConfigList.stream().map(c -> (String) c.get("column_value")).collect(Collectors.joining(","));
	}

	public static String getVisibleColumnString(ArrayList<HashMap<String, Object>> tableConfigList) {
		return tableConfigList.stream().filter(c -> (Boolean) c.get("is_visible")).map(c -> (String) c.get("column_value")).collect(Collectors.joining(","));
	}

	public static HashMap getTableColumnReturnTypeMap(Long tableId, Long userId, Object columns) throws Exception {
		HashMap<String, Object> types = new HashMap<>();
		getTableColumn(tableId).forEach(c -> types.put((String) c.get("column_value"), c.get("data_type")));
		return types;
	}
}
