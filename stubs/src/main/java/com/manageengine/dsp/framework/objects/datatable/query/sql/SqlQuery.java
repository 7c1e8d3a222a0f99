// Stand-in for the host's stored SQL of a custom view: gives the query text with its placeholders filled.
package com.manageengine.dsp.framework.objects.datatable.query.sql;

import java.util.HashMap;

public class SqlQuery {
	private final Long cvId;

	public SqlQuery(Long cvId) {
		this.cvId = cvId;
	}

	public String getSQLString(HashMap<String, Object> params) throws Exception {
		return "";
	}
}
