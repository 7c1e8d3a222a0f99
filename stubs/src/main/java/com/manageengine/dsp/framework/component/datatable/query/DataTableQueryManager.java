// Stand-in for the host's data table queries: the stored SQL of a custom view (DspCustomViewQuery) as a runnable query.
package com.manageengine.dsp.framework.component.datatable.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.objects.datatable.query.DataTableQuery;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

public class DataTableQueryManager {

	private static final DataTableQueryManager INSTANCE = new DataTableQueryManager();

	public static DataTableQueryManager getInstance() {
		return INSTANCE;
	}

	public DataTableQuery getCustomQuery(Long cvId) {
		try {
			Row row = DBUtils.getPersistence().get("DspCustomViewQuery", new Criteria(Column.getColumn("DspCustomViewQuery", "CV_ID"), cvId, 0)).getFirstRow("DspCustomViewQuery");
			return row == null ? null : new DataTableQuery((String) row.get("SQL_TEXT"));
		} catch (Exception ex) {
			throw new IllegalStateException("custom query " + cvId, ex);
		}
	}
}
