/*
 * Serves gateway server log rows from DspWgServerLogs to a table view, driven by the EmberTable's
 * client input. getCriteria ANDs up to three optional filters: case-insensitive search on any
 * column named in SEARCH_DATA, an exact SOURCE_ID match from SELECTED_GATEWAY, and a LOGGED_TIME
 * range from TIME_PERIOD. The static setSearchValue copies the same SEARCH_DATA values back into
 * the table heading configuration.
 */
package com.me.dsp.casb.op.component.embertable.listserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.component.reports.InputManager;
import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.objects.reports.view.inputs.TimePeriodInput;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists rows of DspWgServerLogs for a table view. getData and getCount both build their filter
 * through getCriteria, so the count always matches the rows being paged through.
 */
public class WgServerLogsET implements DefaultEmberTable {

	/**
	 * Lazily created shared instance; volatile so the double-checked locking in getInstance
	 * publishes a fully constructed object to other threads.
	 */
	private static volatile WgServerLogsET instance = null;

	public static WgServerLogsET getInstance() {
		if (instance == null) {
			synchronized (WgServerLogsET.class) {
				// Second check under the lock stops two threads that both saw null from each
				// building an instance.
				if (instance == null) {

					instance = new WgServerLogsET();
				}

			}
		}
		return instance;
	}

	/**
	 * Filters join in a fixed order (search, gateway, time period), and each starts the chain if
	 * nothing came before it; with none sent by the client the result is null.
	 */
	private Criteria getCriteria(EmberTable emberTable) throws Exception {
		JSONObject selectedGateway = emberTable.getClientInput().optJSONObject("SELECTED_GATEWAY");
		Criteria criteria = null;
		JSONObject searchData = emberTable.getClientInput().optJSONObject("SEARCH_DATA");
		criteria = getSearchCriteria("DspWgServerLogs", searchData);
		// Skipped when SELECTED_GATEWAY is missing, empty, or its value is the string all; a
		// non-empty object without a value key makes get throw. getLong also parses text, so
		// {"value":"12"} filters on SOURCE_ID 12.
		if(selectedGateway!=null && selectedGateway.length()!=0  && !selectedGateway.get("value").toString().equals("all")) {
			
			Long filterDataValue = selectedGateway.getLong("value");
			criteria = (criteria == null) ? new Criteria(Column.getColumn("DspWgServerLogs", "SOURCE_ID"), filterDataValue, QueryConstants.EQUAL)
					: criteria.and(new Criteria(Column.getColumn("DspWgServerLogs", "SOURCE_ID"), filterDataValue, QueryConstants.EQUAL));
		}

		Criteria timePeriodCrit = createTimePeriodCrit(emberTable);
		if (timePeriodCrit != null) {
			criteria = (criteria == null) ? timePeriodCrit : criteria.and(timePeriodCrit);
		}

		return criteria;
	}

	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
		ArrayList<HashMap<String, Object>> serverLogs = new ArrayList<HashMap<String, Object>>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspWgServerLogs"));
		selectQuery.setCriteria(getCriteria(emberTable));
		selectQuery.addSelectColumn(Column.getColumn("DspWgServerLogs", "*"));
		// Sort and range come from the EmberTable, so only the requested page is fetched, in the
		// requested order.
		selectQuery.addSortColumn(emberTable.getSortColumn("DspWgServerLogs"));
		selectQuery.setRange(emberTable.getRange());
		DataObject fsObj = DBUtils.getPersistence().get(selectQuery);
		Iterator<Row> rowIterator = fsObj.getRows("DspWgServerLogs");

		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			HashMap<String, Object> obj = new HashMap<String, Object>();
			obj.put("UNIQUE_ID", row.get("UNIQUE_ID"));
			obj.put("ALIAS", row.get("ALIAS"));
			obj.put("LOGGED_TIME", row.get("LOGGED_TIME"));
			obj.put("STATUS", row.get("STATUS"));
			obj.put("STATUS_CODE", row.get("STATUS_CODE"));
			serverLogs.add(obj);
		}
		return serverLogs;
	}

	@Override
	public int getCount(EmberTable emberTable) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DspWgServerLogs"));
		sq.setCriteria(getCriteria(emberTable));
		// Same criteria but no range, so this is the total across all pages.
		sq.addSelectColumn(new Column("DspWgServerLogs", "UNIQUE_ID").count());
		return QueryUtil.getCount(sq);
	}

	/**
	 * Sets search_value on each heading in tableHeadingList whose column_value entry names a
	 * non-empty SEARCH_DATA key. Every heading needs a column_value entry or toString throws;
	 * searchData and sortData are stored even when null.
	 */
	public static void setSearchValue(EmberTable emberTable, HashMap<Object, Object> returnListMap) throws Exception {
		ArrayList<HashMap<String, Object>> tableConfigList = (ArrayList<HashMap<String, Object>>) returnListMap.get("tableHeadingList");
		JSONObject clientInput = emberTable.getClientInput();
		JSONObject searchData = clientInput.optJSONObject("SEARCH_DATA");
		JSONObject sortData = clientInput.optJSONObject("SORT_DATA");
		if (searchData != null) {
			for (HashMap<String, Object> tableconfig : tableConfigList) {
				String column_value = tableconfig.get("COLUMN_VALUE".toLowerCase()).toString();
				if (searchData.has(column_value) && searchData.get(column_value).toString().length() > 0) {
					tableconfig.put("search_value", searchData.get(column_value).toString());
				}
			}
		}
		returnListMap.put("searchData", searchData);
		returnListMap.put("sortData", sortData);
	}

	private Criteria createTimePeriodCrit(EmberTable emberTable) throws Exception {
		Criteria criteria = null;
		JSONObject timePeriod = emberTable.getClientInput().optJSONObject("TIME_PERIOD");
		if (timePeriod != null) {
			Map<String, Object> reportInputMap = new HashMap<>();
			((TimePeriodInput) InputManager.getTimePeriodInput("TIME_PERIOD"))
					.setInputValue(timePeriod, reportInputMap);
			// setInputValue must leave TIME_PERIOD_MAP with FROM and TO in reportInputMap; if
			// either is missing, unboxing it below throws.
			Map<String, Long> timePeriodMap = (Map<String, Long>) reportInputMap.get("TIME_PERIOD_MAP");
			// the period is given in seconds, LOGGED_TIME is stored in milliseconds
			Long time_from = timePeriodMap.get("FROM") * 1000L;
			Long time_to = timePeriodMap.get("TO") * 1000L;
			// Example: FROM 100 and TO 160 become 100000 and 160000, the lower and upper bounds
			// for BETWEEN.
			criteria = new Criteria(Column.getColumn("DspWgServerLogs", "LOGGED_TIME"), new Long[] { time_from, time_to }, QueryConstants.BETWEEN);
		}
		return criteria;
	}

	/**
	 * Every SEARCH_DATA key becomes a case-insensitive contains match on the column of that name,
	 * joined with AND; {"ALIAS":"gw"} matches ALIAS values containing gw or GW. Null or empty
	 * search data yields null.
	 */
	private Criteria getSearchCriteria(String tableName, JSONObject searchData) {
		Criteria searchCrit = null;
		if (searchData != null) {
			for (String searchColumn : searchData.keySet()) {
				String searchValue = searchData.optString(searchColumn);
				Criteria crit = new Criteria(Column.getColumn(tableName, searchColumn), searchValue, QueryConstants.CONTAINS_IGNORE_CASE);
				searchCrit = (searchCrit == null) ? crit : searchCrit.and(crit);
			}
		}
		return searchCrit;
	}
}
