// Stand-in for the host's usage-tracker contract: a module counts feature clicks from the requests it is shown.
package com.manageengine.dsp.framework.objects.metracker;

import javax.servlet.http.HttpServletRequest;

public interface DspMeTracker {
	void updateUrlsWithParams(HttpServletRequest servletrequest) throws Exception;
}
