/*
 * Runnable that carries out a queued domain review. It reads the job's inputs from the cache by
 * job ID and sends the domain list and review ID to the authorized-app or banned-app manager,
 * chosen by review type. It then removes the cache entry.
 */
package com.me.dsp.casb.op.threadjob.appmanager;

import com.manageengine.ads.fw.common.cache.CacheHandler;
import com.manageengine.dsp.casb.component.config.aa.AppAuthorizedManager;
import com.manageengine.dsp.casb.component.config.ab.AppBannedManager;
import com.manageengine.dsp.casb.deploy.common.threadjob.appmanager.ReviewDomainsThreadJob;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.zcp.utils.ThreadManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PremReviewDomainsThreadJob  implements Runnable {

	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	
	Long jobId;
	
	static {
		// Registers the executor service under ReviewDomainsThreadJob's pool name once, when this
		// class first loads.
		ThreadManager.setupExecutorService(ReviewDomainsThreadJob.getInstance().getThreadPoolName(),1);
	}
	
	public PremReviewDomainsThreadJob (Long jobId)
	{
		this.jobId = jobId;
	}

	 @Override
	    public void run()
	    {
		 try {
			 HashMap<String, String> defaultInputs = (HashMap<String, String>) CacheHandler.get(jobId.toString());
			 String reviewType = defaultInputs.get("review_type");
			 // Only review_type "aa", in any letter case, goes to AppAuthorizedManager, and every
			 // other value goes to AppBannedManager. A non-numeric reviewId makes Long.parseLong
			 // throw; the exception is caught below and the cache entry stays in place.
			 if(reviewType.equalsIgnoreCase("aa"))
				 AppAuthorizedManager.getInstance().reviewDomains(defaultInputs.get("domain_Ips"),Long.parseLong(defaultInputs.get("reviewId")),reviewType);
			 else
				 AppBannedManager.getInstance().reviewDomains(defaultInputs.get("domain_Ips"),Long.parseLong(defaultInputs.get("reviewId")),reviewType);	
			 CacheHandler.removeCache(jobId.toString());
		 }
		 catch (Exception ex) {
	            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
	        }
	 }
}
