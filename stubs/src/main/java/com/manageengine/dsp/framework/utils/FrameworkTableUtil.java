// Stand-in for the host's UI table configuration: columns, navigation and actions of a report table (plain here).
package com.manageengine.dsp.framework.utils;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class FrameworkTableUtil {

	public static ArrayList<HashMap<String, Object>> getTableColumn(Long tableId) throws Exception {
		return new ArrayList<>();
	}

	public static ArrayList<HashMap<String, Object>> getTableColumn(Long tableId, Long userId) throws Exception {
		return new ArrayList<>();
	}

	public static ArrayList<HashMap<String, Object>> getExportTableColumn(Long tableId, Long userId, Object columns) throws Exception {
		return new ArrayList<>();
	}

	public static Row getTableInfo(Long tableId) throws Exception {
		return null;
	}

	public static Properties getNavigationInfo(Long tableId, Properties navigation, int count) throws Exception {
		return new Properties();
	}

	public static void getNavigationActionInfo(Long tableId, Properties navigation) throws Exception {
	}

	public static void getSearchMap(JSONObject searchData, ArrayList<HashMap<String, Object>> tableConfigList) throws Exception {
	}

	public static ArrayList getConfiguredDataList(ArrayList<HashMap<String, Object>> tableConfigList, ArrayList dataList, String selectColumn) throws Exception {
		return new ArrayList();
	}

	public static ArrayList getDataActionsList(Long tableId) throws Exception {
		return new ArrayList();
	}

	public static ArrayList getActionsMethodList(Long tableId) throws Exception {
		return new ArrayList();
	}

	public static ArrayList getConfiguredColumnList(Long tableId, Long userId) throws Exception {
		return new ArrayList();
	}

	public static ArrayList<String> getColumeNameList(String[] columnNames) {
		return new ArrayList<>(Arrays.asList(columnNames));
	}

	public static HashMap getFilterMap(JSONObject filterData) throws Exception {
		return new HashMap();
	}

	public static HashMap<String, String> getOrderbyCriteriaMap(JSONObject sortData) throws Exception {
		return new HashMap<>();
	}

	public static String getColumnString(ArrayList<HashMap<String, Object>> tableConfigList) {
		return "";
	}

	public static String getVisibleColumnString(ArrayList<HashMap<String, Object>> tableConfigList) {
		return "";
	}

	public static HashMap getTableColumnReturnTypeMap(Long tableId, Long userId, Object columns) throws Exception {
		return new HashMap();
	}
}
