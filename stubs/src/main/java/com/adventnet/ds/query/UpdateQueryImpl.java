// Stand-in for the host's update query: renders UPDATE <table> SET ... WHERE ... with values as parameters.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
	final String table;
	final Map<String, Object> values = new LinkedHashMap<>();
	Criteria criteria;

	public UpdateQueryImpl(String table) {
		this.table = table;
	}

	@Override
	public void setUpdateColumn(String column, Object value) {
		values.put(column, value);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public String toSQL(List<Object> params) {
		StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
		String sep = "";
		for (Map.Entry<String, Object> e : values.entrySet()) {
			sb.append(sep).append(e.getKey()).append(" = ?");
			params.add(e.getValue());
			sep = ", ";
		}
		return criteria == null ? sb.toString() : sb.append(" WHERE ").append(criteria.toSQL(params, false)).toString();
	}
}
