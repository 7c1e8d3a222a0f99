/*
 * Runnable that builds a MapDB dataset for one job: it reads the inputs from the cache under the
 * job ID, passes them to MapDBGenerator, and drops the cache entry after doTask returns.
 */
package com.me.dsp.casb.op.threadjob.appmanager;

import com.manageengine.ads.fw.common.cache.CacheHandler;
import com.manageengine.dsp.casb.component.mapdb.MapDBGenerator;
import com.manageengine.dsp.casb.deploy.common.threadjob.appmanager.MapDBGeneratorThreadJob;
import com.manageengine.dsp.framework.zcp.utils.ThreadManager;

import java.util.HashMap;

public class PremMapDBGeneratorThreadJob implements Runnable {

	Long jobId;
	
	static {
		// Runs once at class load and registers the executor service under the pool name that
		// MapDBGeneratorThreadJob supplies.
		ThreadManager.setupExecutorService(MapDBGeneratorThreadJob.getInstance().getThreadPoolName(),1);
	}
	
	public PremMapDBGeneratorThreadJob (Long jobId)
	{
		this.jobId = jobId;
	}

	 @Override
	    public void run()
	    {
		 // The cache must already hold a map with table_name and version keys under this job ID.
		 // If doTask throws, removeCache is not reached.
		 HashMap<String, String> defaultInputs = (HashMap<String, String>) CacheHandler.get(jobId.toString());
		 MapDBGenerator mapDBGenerator = new MapDBGenerator(defaultInputs.get("table_name"),defaultInputs.get("version"));
	     mapDBGenerator.doTask();
	     CacheHandler.removeCache(jobId.toString());
	 }
}
