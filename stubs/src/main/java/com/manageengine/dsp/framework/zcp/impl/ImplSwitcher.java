// Stand-in for the host's adapter registry: maps an adapter base class to the implementation subscribed for it.
package com.manageengine.dsp.framework.zcp.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImplSwitcher {

	private static final Map<Class<?>, Object> IMPLS = new ConcurrentHashMap<>();

	public static <T> void subscribe(Class<T> base, T impl) {
		IMPLS.put(base, impl);
	}

	public static <T> T getInstance(Class<T> base) {
		return base.cast(IMPLS.get(base));
	}

	public static <T> T getNewInstance(Class<T> base) throws Exception {
		Object impl = IMPLS.get(base);
		return impl == null ? null : base.cast(impl.getClass().getDeclaredConstructor().newInstance());
	}
}
