// Stand-in for the host's report graph: its settings (DspGraphConfig), the criteria grouping by its X column, and the chart JSON made from the counted rows.
package com.manageengine.dsp.framework.objects.graph;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphObject {
	private final Long graphID;
	private final Row graphRow;
	private final JSONArray categories = new JSONArray(), values = new JSONArray();

	public GraphObject(Long graphID, Long userID) throws Exception {
		this.graphID = graphID;
		this.graphRow = DBUtils.getPersistence().get("DspGraphConfig", new Criteria(Column.getColumn("DspGraphConfig", "GRAPH_ID"), graphID, 0)).getFirstRow("DspGraphConfig");
	}

	/** The columns of a chart row: the group's label and its count. */
	public List<String> getColumnList() {
		return List.of("LABEL", "VALUE");
	}

	public HashMap<String, Object> setGraphCriteria(HashMap<String, Object> criteria) {
		criteria.put("${SELECT_COLUMN}", graphRow.get("X_COLUMN"));
		criteria.put("${GROUP_BY}", graphRow.get("X_COLUMN"));
		return criteria;
	}

	public void convertDataToHighChartFormat(ArrayList data) {
		for (Object o : data) {
			categories.put(String.valueOf(((Map<?, ?>) o).get("LABEL")));
			values.put(((Map<?, ?>) o).get("VALUE"));
		}
	}

	public JSONObject generateHighChartGraph() {
		return new JSONObject().put("GRAPH_ID", graphID).put("chart", new JSONObject().put("type", graphRow.get("GRAPH_TYPE")))
				.put("title", new JSONObject().put("text", graphRow.get("TITLE"))).put("xAxis", new JSONObject().put("categories", categories))
				.put("series", new JSONArray().put(new JSONObject().put("name", graphRow.get("SERIES_NAME")).put("data", values)));
	}
}
