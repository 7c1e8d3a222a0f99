// Stand-in for the host's common utils: the persistence service and the database server name.
package com.manageengine.dsp.framework.utils;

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

	public static Optional<Object> getSystemParam(String paramName) {
		return Optional.empty();
	}
}
