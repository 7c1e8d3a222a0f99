/*
 * Lists data sources of one source type from DspSources, showing only their ID and name. getData
 * and getCount build the same filter: SOURCE_TYPE_ID equal to the type resolved from client input,
 * ANDed with the EmberTable's search criteria. getData adds sort and range for paging, while
 * getCount counts SOURCE_ID over all matches.
 */
package com.me.dsp.casb.op.component.embertable.sources;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.utils.query.DBObjectUtil;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;

public class CpSourcesEmberTable implements DefaultEmberTable {

	private static volatile CpSourcesEmberTable instance = null;

	public static CpSourcesEmberTable getInstance() {
		if (instance == null) {
			synchronized (CpSourcesEmberTable.class) {
				// Rechecked under the lock so only one instance is built even when threads race
				// past the first check.
				if (instance == null) {
					
						instance = new CpSourcesEmberTable();
					}
				
			}
		}
		return instance;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
		// The lower-case key source_type_id is turned into a lookup key for getUVHValues, so value
		// 3 becomes DspSourceTypes:SOURCE_TYPE_ID:3; without that key the ID stays null and the
		// equality criterion is built with null.
		Long source_type_id = emberTable.getClientInput().has("SOURCE_TYPE_ID".toLowerCase()) ? DBObjectUtil.getUVHValues("DspSourceTypes", "DspSourceTypes:SOURCE_TYPE_ID:" + emberTable.getClientInput().get("SOURCE_TYPE_ID".toLowerCase())) : null;
		Criteria sourceTypCrit  = new Criteria(Column.getColumn("DspSources", "SOURCE_TYPE_ID"), source_type_id, QueryConstants.EQUAL);
		Criteria selectCriteria = emberTable.getSearchCriteria("DspSources");
		// The type filter always applies; search is ANDed on only when the EmberTable reports one.
		selectCriteria = selectCriteria == null ? sourceTypCrit : sourceTypCrit.and(selectCriteria);
		SelectQuery selectQuery = new SelectQueryImpl(new Table("DspSources"));
		selectQuery.addSelectColumn(Column.getColumn("DspSources", "SOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DspSources", "SOURCE_NAME"));
		selectQuery.addSortColumn(emberTable.getSortColumn("DspSources"));
		selectQuery.setRange(emberTable.getRange());
		selectQuery.setCriteria(selectCriteria);
		DataObject dspSourceDataObject = DBUtils.getPersistence().get(selectQuery);
		// Fetched rows are read back through the search criteria again, then each is reduced to a
		// SOURCE_ID and SOURCE_NAME map.
		return dspSourceDataObject.getRowsAsStream("DspSources", emberTable.getSearchCriteria("DspSources")).map(row ->{
			HashMap<String, Object> source = new HashMap<>();
			source.put("SOURCE_ID", row.get("SOURCE_ID"));
			source.put("SOURCE_NAME", row.get("SOURCE_NAME"));
			return source;
		}).collect(Collectors.toCollection(ArrayList::new));
	}

	@Override
	public int getCount(EmberTable emberTable) throws Exception {
	
		// Resolves the type and search filters exactly as getData does, so the total matches the
		// rows paged through; no sort or range is set here.
		Long source_type_id = emberTable.getClientInput().has("SOURCE_TYPE_ID".toLowerCase()) ? DBObjectUtil.getUVHValues("DspSourceTypes", "DspSourceTypes:SOURCE_TYPE_ID:" + emberTable.getClientInput().get("SOURCE_TYPE_ID".toLowerCase())) : null;
		Criteria sourceTypCrit  = new Criteria(Column.getColumn("DspSources", "SOURCE_TYPE_ID"), source_type_id, QueryConstants.EQUAL);
		Criteria selectCriteria = emberTable.getSearchCriteria("DspSources");
		selectCriteria = selectCriteria == null ? sourceTypCrit : sourceTypCrit.and(selectCriteria);

		SelectQuery selectQuery = new SelectQueryImpl(new Table("DspSources"));
		selectQuery.addSelectColumn(Column.getColumn("DspSources", "SOURCE_ID").count());
		selectQuery.setCriteria(selectCriteria);
		
		return QueryUtil.getCount(selectQuery);
	}

}
