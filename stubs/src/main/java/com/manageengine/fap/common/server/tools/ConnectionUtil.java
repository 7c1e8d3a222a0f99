// Stand-in for the host's database adapter lookup: hands out the adapter of the host database.
package com.manageengine.fap.common.server.tools;

import com.adventnet.db.adapter.DBAdapter;

public class ConnectionUtil {
	public static DBAdapter getDBAdapter(String dbServerName) throws Exception {
		return new DBAdapter();
	}
}
