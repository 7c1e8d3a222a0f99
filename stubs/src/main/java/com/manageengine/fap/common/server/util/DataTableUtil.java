// Stand-in for the host's data-table helpers: rolled-over tables of a time range and whether a table rolls over.
package com.manageengine.fap.common.server.util;

import java.util.ArrayList;

public class DataTableUtil {
	public static ArrayList<String> getDataTableList(Long from, long to, Long sourceId, String repositoryName) {
		return new ArrayList<>();
	}

	public static boolean isMetaTableRequired(String tableName) {
		return false;
	}
}
