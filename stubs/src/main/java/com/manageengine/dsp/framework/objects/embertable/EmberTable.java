// Stand-in for the host UI's table request: the client input and the range, sort (default: the table's first column) and search it asks for.
package com.manageengine.dsp.framework.objects.embertable;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;

import org.json.JSONObject;

public class EmberTable {
	private final JSONObject clientInput;

	public EmberTable(JSONObject clientInput) {
		this.clientInput = clientInput;
	}

	public JSONObject getClientInput() {
		return clientInput;
	}

	public Range getRange() {
		return new Range(clientInput.optInt("START_INDEX", 1), clientInput.optInt("RANGE", 25));
	}

	public SortColumn getSortColumn(String tableName) {
		JSONObject sortData = clientInput.optJSONObject("SORT_DATA");
		if (sortData == null || !sortData.has("sortColumn")) {
			try {
				return new SortColumn(Column.getColumn(tableName, MetaDataUtil.getTableDefinitionByName(tableName).cols.get(0)), true);
			} catch (Exception e) {
				throw new IllegalArgumentException("unknown table " + tableName, e);
			}
		}
		return new SortColumn(Column.getColumn(tableName, sortData.getString("sortColumn")), !"desc".equalsIgnoreCase(sortData.optString("sortOrder")));
	}

	public Criteria getSearchCriteria(String tableName) {
		JSONObject searchData = clientInput.optJSONObject("SEARCH_DATA");
		Criteria criteria = null;
		if (searchData != null) {
			for (String column : searchData.keySet()) {
				Criteria crit = new Criteria(Column.getColumn(tableName, column), searchData.optString(column), 22);
				criteria = (criteria == null) ? crit : criteria.and(crit);
			}
		}
		return criteria;
	}
}
