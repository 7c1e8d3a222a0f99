// Stand-in for the host's report graph: its columns, criteria and the chart made from its data.
package com.manageengine.dsp.framework.objects.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphObject {
	private final Long graphID;
	private JSONArray chartData = new JSONArray();

	public GraphObject(Long graphID, Long userID) {
		this.graphID = graphID;
	}

	public List<String> getColumnList() {
		return new ArrayList<>();
	}

	public HashMap<String, Object> setGraphCriteria(HashMap<String, Object> criteria) {
		return criteria;
	}

	public void convertDataToHighChartFormat(ArrayList data) {
		chartData = new JSONArray(data == null ? new ArrayList<>() : data);
	}

	public JSONObject generateHighChartGraph() {
		return new JSONObject().put("GRAPH_ID", graphID).put("data", chartData);
	}
}
