// Stand-in for the host's thread pools: named fixed-size executor pools of daemon threads.
package com.manageengine.dsp.framework.zcp.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One pool per name: later setup calls return it and ignore the size.
 */
public class ThreadManager {

	private static final Map<String, ThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

	public static ThreadPoolExecutor setupExecutorService(String poolName, int size) {
		return POOLS.computeIfAbsent(poolName, n -> new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
			Thread t = new Thread(r, n);
			t.setDaemon(true);
			return t;
		}));
	}

	public static ThreadPoolExecutor getExecutorService(String poolName) {
		return POOLS.get(poolName);
	}
}
