// Stand-in for the host's common helpers: the persistence handle and system params, as the framework's CommonUtil gives them.
package com.manageengine.fap.common.server.util;

import com.adventnet.persistence.Persistence;

import java.util.Optional;

public class CommonUtil {
	public static Persistence getPersistence() {
		return Persistence.getInstance();
	}

	public static Optional<Object> getSystemParam(String name) throws Exception {
		return com.manageengine.dsp.framework.utils.CommonUtil.getSystemParam(name);
	}
}
