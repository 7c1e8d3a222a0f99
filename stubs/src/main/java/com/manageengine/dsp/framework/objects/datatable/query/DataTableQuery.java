// Stand-in for the host's report query of a custom view: table rows with count, chart data and export.
package com.manageengine.dsp.framework.objects.datatable.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataTableQuery {
	public HashMap<String, Object> getTableDataWithCount(HashMap<String, Object> criteria, List<String> columns) throws Exception {
		return new HashMap<>();
	}

	public ArrayList<HashMap<String, Object>> getChartData(HashMap<String, Object> criteria, List<String> columns) throws Exception {
		return new ArrayList<>();
	}

	public void getExportData(HashMap<String, Object> exportParams, List<String> columns) throws Exception {
	}
}
