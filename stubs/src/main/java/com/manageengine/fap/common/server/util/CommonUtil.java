// Stand-in for the host's common helpers: the persistence handle, the database server name and system params from DspSystemParams.
package com.manageengine.fap.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.Optional;

public class CommonUtil {
	public static Persistence getPersistence() {
		return Persistence.getInstance();
	}

	public static Persistence getPersistenceLite() {
		return Persistence.getInstance();
	}

	public static String getDBServerName() {
		return "postgres";
	}

	public static Optional<Object> getSystemParam(String name) throws Exception {
		DataObject dObj = getPersistence().get("DspSystemParams", new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), name, 0));
		return Optional.ofNullable(dObj.isEmpty() ? null : dObj.getFirstRow("DspSystemParams").get("PARAM_VALUE"));
	}
}
