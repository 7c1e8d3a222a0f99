// Stand-in for the host's data table queries: the custom query of a view (plain here).
package com.manageengine.dsp.framework.component.datatable.query;

import com.manageengine.dsp.framework.objects.datatable.query.DataTableQuery;

public class DataTableQueryManager {

	private static final DataTableQueryManager INSTANCE = new DataTableQueryManager();

	public static DataTableQueryManager getInstance() {
		return INSTANCE;
	}

	public DataTableQuery getCustomQuery(Long cvId) {
		return null;
	}
}
