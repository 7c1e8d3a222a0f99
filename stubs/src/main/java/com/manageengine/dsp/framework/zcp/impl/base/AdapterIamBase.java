// Stand-in for the host's sign-in adapter contract: the user that reports run as.
package com.manageengine.dsp.framework.zcp.impl.base;

public interface AdapterIamBase {

	Long getUserIdForDspReports() throws Exception;
}
