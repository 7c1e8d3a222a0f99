// Stand-in for the host's MSSQL helper: the bulk insert statement for a file (never run on PostgreSQL).
package com.manageengine.dsp.framework.utils;

public class MssqlUtil {

	public static String getInsertQuery(String tableName, String filePath) {
		return "BULK INSERT " + tableName + " FROM '" + filePath + "'";
	}
}
