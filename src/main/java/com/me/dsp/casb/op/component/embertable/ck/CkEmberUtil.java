/*
 * Builds the paged list and total count of client keystore certificate rows for an ember table,
 * plus the certificate-type filter options and the search and sort data sent back to the client.
 * The list query and the count query share getSearchCriteria, so a page and its total always apply
 * the same deleted, name and type filters. getCertTypesForUI offers the values "all", true and
 * false, and getSearchCriteria reads that same "value" back from FILTER_DATA. Before querying, the
 * list method writes a default keystore if none is found in the file system, then tags each row
 * with an expiry severity.
 */
package com.me.dsp.casb.op.component.embertable.ck;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.ck.CKManager;
import com.manageengine.dsp.casb.constants.enumeration.CKCertType;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Lazy holder singleton: the nested class is initialised on the first getInstance call, and the
 * JVM's class initialisation creates exactly one instance without explicit locking.
 */
public class CkEmberUtil {
	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	public static CkEmberUtil getInstance(){
		return InstanceHolder.INSTANCE;
	}
	private static class InstanceHolder {
		public static final CkEmberUtil INSTANCE = new CkEmberUtil();
	}
	
	/**
	 * @param emberTable
	 * @return
	 * Search Criteria for client Keystore list entries
	 */
	private Criteria getSearchCriteria(EmberTable emberTable) {
		String certName = null;
		JSONObject clientInput = emberTable.getClientInput();
		// Every query starts from this condition, so rows flagged IS_DELETED never appear in the
		// list or the count.
		Criteria criteria = new Criteria(Column.getColumn("DspWgCKCertList", "IS_DELETED"), false, QueryConstants.EQUAL);
		JSONObject searchData = clientInput.optJSONObject("SEARCH_DATA");
		if(searchData != null) {
			// The name filter is added whenever a SEARCH_DATA object is present, and it matches
			// CERT_NAME by substring rather than by exact value.
			certName = searchData.optString("CERT_NAME");
			criteria = criteria.and(Column.getColumn("DspWgCKCertList", "CERT_NAME"),certName,QueryConstants.CONTAINS);
		}
		JSONObject filterObj = emberTable.getClientInput().optJSONObject("FILTER_DATA");
		// "all" leaves the type unrestricted. Any other value is read as a boolean against
		// IS_DEFAULT: true keeps default certificates and false keeps user ones, matching the
		// options built in getCertTypesForUI. getBoolean throws if the value is neither a boolean
		// nor "true"/"false".
		if(filterObj != null && !filterObj.get("value").toString().equals("all")) {
			if(criteria == null) {
				 criteria = new Criteria(Column.getColumn("DspWgCKCertList", "IS_DEFAULT"), filterObj.getBoolean("value"), QueryConstants.EQUAL);
			} else {
				criteria = criteria.and(new Criteria(Column.getColumn("DspWgCKCertList", "IS_DEFAULT"), filterObj.getBoolean("value"), QueryConstants.EQUAL));
			}
		}
		return criteria;
	}
	
	/**
	 * @param returnListMap
	 * @param emberTable
	 * @throws Exception
	 * Available certificate types are default and user
	 */
	public void getCertTypesForUI(HashMap<Object, Object>returnListMap,EmberTable emberTable) throws Exception {
		AdapterI18NBase rb = I18NUtils.getInstance();
		HashMap<String,Object> certTypes = new HashMap<String,Object>();
		ArrayList<HashMap<String,Object>> certTypeList = new ArrayList<HashMap<String,Object>>();
		
		// The "all" entry comes first in the list and is the selection used when the client sends
		// no FILTER_DATA.
		HashMap<String,Object> certTypeAll = new HashMap<String,Object>();
		certTypeAll.put("value","all");
		certTypeAll.put("OBJECT_NAME",rb.getString("fap.common.all"));
		certTypeList.add(certTypeAll);
		
		HashMap<String,Object> certType = new HashMap<String,Object>();
		// The value true or false is exactly what getSearchCriteria compares with IS_DEFAULT,
		// while OBJECT_NAME carries only the display label.
		certType.put("value",true);
		certType.put("OBJECT_NAME",CKCertType.DEFAULT.certType());
		certTypeList.add(certType);
		certType = new HashMap<String,Object>();
		certType.put("value",false);
		certType.put("OBJECT_NAME",CKCertType.USER.certType());
		certTypeList.add(certType);
				
		certTypes.put("list", certTypeList);
		
		// The client's own FILTER_DATA object is echoed back, so the dropdown keeps whatever the
		// user last chose.
		JSONObject selectedValue = emberTable.getClientInput().optJSONObject("FILTER_DATA");
		if(selectedValue == null) {
			certTypes.put("selectedValue",certTypeAll);
		} else {
			certTypes.put("selectedValue",selectedValue);
		}
		returnListMap.put("certTypes",certTypes);
	}
	
	/**
	 * @param emberTable
	 * @return
	 * @throws Exception
	 * Client Keystore entry list is retrieved with required details for showing in UI
	 */
	public ArrayList<HashMap<String, Object>> getClientKeystoreEntryList(EmberTable emberTable) throws Exception {
		ArrayList<HashMap<String, Object>> retArray = new ArrayList<HashMap<String, Object>>();
		// Any exception in here is logged and swallowed, so the caller gets an empty or partly
		// filled list instead of an error. getCKListCount has no such guard.
		try {
			// When the keystore file is missing, the default keystore is saved to both the file
			// system and the database before the query runs, so the default entry can appear in
			// the list.
			if(!CKManager.isCkKsAvailableInFS()) {
				CKManager.saveDefaultCkKsToFSAndDB();
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspWgCKCertList"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			// This is the same criteria that getCKListCount uses, which keeps the page contents
			// consistent with the reported total.
			selectQuery.setCriteria(getSearchCriteria(emberTable));
			selectQuery.addSortColumn(emberTable.getSortColumn("DspWgCKCertList"));
			// The sort column and row range come from the ember table, which gives server-side
			// paging.
			selectQuery.setRange(emberTable.getRange());
			DataObject fsObj = DBUtils.getPersistence().get(selectQuery);
			Iterator it = fsObj.getRows("DspWgCKCertList");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Boolean is_default = Boolean.parseBoolean(row.get("IS_DEFAULT").toString());
				String cert_type = is_default ? CKCertType.DEFAULT.certType() : CKCertType.USER.certType();
				HashMap<String, Object> obj = new HashMap<String, Object>();
				obj.put("ALIAS", row.get("ALIAS").toString());
				obj.put("CERT_NAME", row.get("CERT_NAME").toString());
				obj.put("SERIAL_NUM", row.get("CERT_SERIAL_NUM").toString());
				// BEGINS_ON_M1 and EXPIRES_ON_M1 hold epoch milliseconds and are parsed from their
				// string form before formatting.
				Long startDateInMs = Long.parseLong(row.get("BEGINS_ON_M1").toString());
				obj.put("BEGINS_ON_M1", CasbCommonUtils.convertToDateStr(startDateInMs));
				Long endDateInMs = Long.parseLong(row.get("EXPIRES_ON_M1").toString());
				// Both bounds are recomputed for every row from the current time and scaled by
				// 1000 so they can be compared with the millisecond expiry.
				Long dayAft30 = CasbCommonUtils.timeFloorBefAft(System.currentTimeMillis(), 30, false, false) * 1000L;
				Long dayAft10 = CasbCommonUtils.timeFloorBefAft(System.currentTimeMillis(), 10, false, false) * 1000L;
				// Severity 0 when expiry is at or before dayAft10 (this includes already expired
				// certificates); 1 when it is after dayAft10 but at or before dayAft30; -1 when it
				// is after dayAft30. For example, an expiry between the two bounds gets 1.
				if (endDateInMs <= dayAft30) {
					if (endDateInMs <= dayAft10) {
						obj.put("SEVERITY", 0);
					} else {
						obj.put("SEVERITY", 1);
					}
				} else {
					obj.put("SEVERITY", -1);
				}
				obj.put("EXPIRES_ON_M1", CasbCommonUtils.convertToDateStr(endDateInMs));
				// Under the IS_DEFAULT key the UI receives the display label for the type, not a
				// boolean.
				obj.put("IS_DEFAULT", cert_type);
				retArray.add(obj);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, CasbCommonUtils.getExLoggerPrefixText(),ex);
		}
		return retArray;
	}
	/**
	 * @param emberTable
	 * @return
	 * @throws Exception
	 * Returns the count of client Keystore list
	 */
	public int getCKListCount(EmberTable emberTable) throws Exception {
		// Counts UNIQUE_ID under the shared search criteria without any range, so it returns the
		// full total for paging. Query errors propagate to the caller.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DspWgCKCertList"));
		sq.setCriteria(getSearchCriteria(emberTable));
		sq.addSelectColumn(new Column("DspWgCKCertList", "UNIQUE_ID").count());
		return QueryUtil.getCount(sq);
	}
	/**
	 * @param emberTable
	 * @param returnListMap
	 * @throws Exception
	 * Sets the search values on the table headings and adds the search and sort data to the map
	 */
	public static void setSearchValue(EmberTable emberTable, HashMap<Object, Object> returnListMap)throws Exception{
		// Expects the caller to have already put "tableHeadingList" into the map. Each heading is
		// a map keyed by the lowercase "column_value".
		ArrayList<HashMap<String,Object>> tableConfigList = (ArrayList<HashMap<String, Object>>) returnListMap.get("tableHeadingList");
		JSONObject clientInput = emberTable.getClientInput();
		JSONObject searchData = clientInput.optJSONObject("SEARCH_DATA");
		JSONObject sortData = clientInput.optJSONObject("SORT_DATA");
		if(searchData != null) {
			for (HashMap<String,Object> tableconfig:tableConfigList) {
				// A heading without a "column_value" entry throws a NullPointerException here.
				String column_value = tableconfig.get("COLUMN_VALUE".toLowerCase()).toString();
				if(searchData.has(column_value)) {
					// Only non-empty search text is copied onto the matching heading as
					// search_value, so a cleared field leaves that heading unmarked.
					if(searchData.get(column_value).toString().length() > 0) {
						tableconfig.put("search_value", searchData.get(column_value).toString());
					}
				}
			}
		}
		// Both entries are stored even when the client sent no search or sort data, in which case
		// their value is null.
		returnListMap.put("searchData", searchData);
		returnListMap.put("sortData", sortData);
	}
}
