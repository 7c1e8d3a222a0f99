// Stand-in for the host's common utils: the persistence service, the database server name and system params (DspSystemParams).
package com.manageengine.dsp.framework.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

	/** PARAM_VALUE of the DspSystemParams row, empty when there is none. */
	public static Optional<Object> getSystemParam(String paramName) {
		try {
			return Optional.ofNullable(Persistence.getInstance().get("DspSystemParams", new Criteria(Column.getColumn("DspSystemParams", "PARAM_NAME"), paramName, 0)).getValue("DspSystemParams", "PARAM_VALUE", null));
		} catch (Exception e) {
			throw new IllegalStateException("DspSystemParams", e);
		}
	}
}
