// Stand-in for the host's stored SQL of a custom view: the DspCustomViewQuery text of the view with its ${...} placeholders filled (a list: its names joined by commas).
package com.manageengine.dsp.framework.objects.datatable.query.sql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlQuery {
	private final Long cvId;

	public SqlQuery(Long cvId) {
		this.cvId = cvId;
	}

	public String getSQLString(HashMap<String, Object> params) throws Exception {
		Row row = DBUtils.getPersistence().get("DspCustomViewQuery", new Criteria(Column.getColumn("DspCustomViewQuery", "CV_ID"), cvId, 0)).getFirstRow("DspCustomViewQuery");
		if (row == null) {
			throw new IllegalArgumentException("no stored query " + cvId);
		}
		String sql = (String) row.get("SQL_TEXT");
		for (Map.Entry<String, Object> e : params.entrySet()) {
			String key = e.getKey().startsWith("${") ? e.getKey() : "${" + e.getKey() + "}";
			Object v = e.getValue();
			sql = sql.replace(key, v instanceof List ? String.join(",", (List<String>) v) : String.valueOf(v));
		}
		return sql;
	}
}
