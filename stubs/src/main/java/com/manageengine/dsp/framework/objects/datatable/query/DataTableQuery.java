// Stand-in for the host's report query of a custom view: fills the stored SQL's ${...} placeholders from the criteria map (values as parameters) and runs it for table rows with count, chart data and export.
package com.manageengine.dsp.framework.objects.datatable.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.manageengine.dsp.framework.objects.datatable.export.DspCsvExporter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DataTableQuery {
	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");
	private static final int COUNT = 0, ORDERED = 1, PAGE = 2;
	private final String sql;

	public DataTableQuery(String sql) {
		this.sql = sql;
	}

	/** TotalCount (Integer) and reportList (a page of rows, column -> value). */
	public HashMap<String, Object> getTableDataWithCount(HashMap<String, Object> criteria, List<String> columns) throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		List<HashMap<String, Object>> count = run(criteria, COUNT, List.of("COUNT"));
		result.put("TotalCount", count.isEmpty() ? 0 : ((Number) count.get(0).get("COUNT")).intValue());
		result.put("reportList", run(criteria, PAGE, columns));
		return result;
	}

	public ArrayList<HashMap<String, Object>> getChartData(HashMap<String, Object> criteria, List<String> columns) throws Exception {
		return run(criteria, PAGE, columns);
	}

	/** All rows the criteria select (no page limit), handed to the export interface in the map. */
	public void getExportData(HashMap<String, Object> exportParams, List<String> columns) throws Exception {
		((DspCsvExporter) exportParams.get("ExportInterface")).export(columns, run(exportParams, ORDERED, columns));
	}

	private ArrayList<HashMap<String, Object>> run(HashMap<String, Object> criteria, int mode, List<String> keys) throws Exception {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
		if (((List<?>) criteria.get("TABLE_LIST")).isEmpty()) {
			return rows;
		}
		List<Object> params = new ArrayList<>();
		Matcher m = PLACEHOLDER.matcher(sql);
		StringBuilder query = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(query, Matcher.quoteReplacement(part(m.group(1), criteria.get(m.group()), mode, criteria, params)));
		}
		m.appendTail(query);
		LOGGER.fine("DataTableQuery: " + query + " " + params);
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = RelationalAPI.prepare(c, query.toString(), params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				HashMap<String, Object> row = new HashMap<>();
				for (int i = 0; i < keys.size(); i++) {
					row.put(keys.get(i).trim(), rs.getObject(i + 1));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private static String part(String key, Object v, int mode, HashMap<String, Object> criteria, List<Object> params) {
		switch (key) {
			case "COLUMNS":
				return mode == COUNT ? "COUNT(*)" : v == null ? "*" : names((String) v);
			case "SELECT_COLUMN":
			case "GROUP_BY":
				return names((String) v);
			case "TABLE_LIST":
				return ((List<String>) criteria.get("TABLE_LIST")).stream().map(t -> "SELECT * FROM " + names(t)).collect(Collectors.joining(" UNION ALL ", "(", ") T"));
			case "ORDER_BY":
				Map<String, String> order = (Map<String, String>) v;
				return mode == COUNT || order == null ? "" : "ORDER BY " + names(order.get("sortColumn")) + ("DESC".equalsIgnoreCase(order.get("sortOrder")) ? " DESC" : " ASC");
			case "LIMIT":
				Map<String, String> limit = (Map<String, String>) v;
				if (mode != PAGE || limit == null) {
					return "";
				}
				params.add(Long.parseLong(limit.get("pageSize")));
				params.add(Long.parseLong(limit.get("rowNumber")) - 1);
				return "LIMIT ? OFFSET ?";
			case "TIME_GENERATED":
				if (v == null) {
					return "TRUE";
				}
				params.add(Long.parseLong(((Map<?, ?>) v).get("FROM").toString()));
				params.add(Long.parseLong(((Map<?, ?>) v).get("TO").toString()));
				return "TIME_GENERATED BETWEEN ? AND ?";
			case "reportViewCriteria":
				return v == null ? "TRUE" : "(" + v + ")";
			case "tableFilterCriteria":
				return v == null ? "TRUE" : ((Criteria) v).toSQL(params, false);
			case "searchCriteria":
			case "filterCriteria":
				StringBuilder cond = new StringBuilder("TRUE");
				for (Map.Entry<String, Object> e : v == null ? List.<Map.Entry<String, Object>>of() : ((Map<String, Object>) v).entrySet()) {
					boolean search = key.equals("searchCriteria");
					cond.append(" AND CAST(").append(names(e.getKey())).append(" AS TEXT)").append(search ? " ILIKE ?" : " = ?");
					params.add(search ? "%" + e.getValue() + "%" : e.getValue().toString());
				}
				return cond.toString();
			default:
				return "TRUE";
		}
	}

	/** Column or table names as given, checked to be plain names. */
	private static String names(String list) {
		for (String name : list.split(",")) {
			if (!name.trim().matches("\\w+")) {
				throw new IllegalArgumentException("not a column or table name: " + name);
			}
		}
		return list;
	}
}
